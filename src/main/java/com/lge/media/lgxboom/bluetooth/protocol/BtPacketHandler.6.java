package com.lge.media.lgxboom.bluetooth.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.multijukebox.JukeboxEntry;
import com.lge.media.lgxboom.device.multijukebox.MultiJukeboxInfo;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.playback.BasePlaybackService.RepeatMode;
import com.lge.media.lgxboom.util.AppUtils;

import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

// Handles incoming SPP packets from the speaker and the boot-wait timeout.
public class BtPacketHandler
{
	private final BTControllerService	controller;
	private final Handler			handler;
    private boolean busy = false;
    private int currentMode = 0;

	private int lastMode = 0;

    private int bufferSize = 65536;
	private byte[] buffer = new byte[65536];

	private boolean active = false;

	private static boolean bootWaiting;
	private static int sequence;

	private Timer timer;

    private void inputProcess2(int recvBytes, byte[] packet) {
        Message msg;
        switch(packet[3]) {
            case 3:
                if(packet.length < 22) {
                    return;
                }
                if((packet[6] & 1) == 1) {
                    this.controller.getConnectedDevice().setBtStatusFlag(true);
                } else {
                    this.controller.getConnectedDevice().setBtStatusFlag(false);
                }
                this.controller.getConnectedDevice().setBtStatus(packet[7]);
                this.controller.getConnectedDevice().setBtSubStatus(packet[8]);
                this.controller.getConnectedDevice().setBtStatusExtra(0);
                msg = this.handler.obtainMessage(56);
                break;
            case 5:
                Logger.getInstance().log(0, "***********************************************************************");
                Logger.getInstance().log(0, "SppServer : inputProcess(), MAJOR_TYPE_BLUETOOTH, MINOR_TYPE_NEXT_TRACK");
                Logger.getInstance().log(0, "***********************************************************************");
                msg = this.handler.obtainMessage(84);
                msg.arg1 = 5;
                break;
            case 6:
                Logger.getInstance().log(0, "***********************************************************************");
                Logger.getInstance().log(0, "SppServer : inputProcess(), MAJOR_TYPE_BLUETOOTH, MINOR_TYPE_PREVIOUS_TRACK");
                Logger.getInstance().log(0, "***********************************************************************");
                msg = this.handler.obtainMessage(84);
                msg.arg1 = 6;
                break;
            case 10:
                Logger.getInstance().log(0, "***********************************************************************");
                Logger.getInstance().log(0, "SppServer : inputProcess(), MAJOR_TYPE_BLUETOOTH, MINOR_TYPE_PLAY");
                Logger.getInstance().log(0, "***********************************************************************");
                msg = this.handler.obtainMessage(84);
                msg.arg1 = 10;
                break;
            case 11:
                Logger.getInstance().log(0, "***********************************************************************");
                Logger.getInstance().log(0, "SppServer : inputProcess(), MAJOR_TYPE_BLUETOOTH, MINOR_TYPE_PAUSE");
                Logger.getInstance().log(0, "***********************************************************************");
                msg = this.handler.obtainMessage(84);
                msg.arg1 = 11;
                break;
            case 12:
                Logger.getInstance().log(0, "***********************************************************************");
                Logger.getInstance().log(0, "SppServer : inputProcess(), MAJOR_TYPE_BLUETOOTH, MINOR_TYPE_STOP");
                Logger.getInstance().log(0, "***********************************************************************");
                msg = this.handler.obtainMessage(84);
                msg.arg1 = 12;
                break;
            case 62:
                byte[] sendData;
                byte[] tempBytes;
                int jukeboxIndex;
                MultiJukeboxInfo multiInfo;
                int pos;
                int p;
                int q;
                StringBuilder strBuilder;
                int x;
                int tempLength;
                String stringTemp;
                if(packet.length >= 6 && (255 & packet[4]) >= 1) {
                    String decodingData;
                    switch(packet[5]) {
                        case 0:
                            if(!hasBytes(packet, 7)) {
                                return;
                            }
                            this.controller.getConnectedDevice().setMultiJukeboxMode(packet[6] == 1);
                            msg = this.handler.obtainMessage(102, packet[6], 0);
                            this.handler.sendMessage(msg);
                            return;
                        case 1:
                            if(!hasBytes(packet, 7)) {
                                return;
                            }
                            switch(packet[6]) {
                                case 0:
                                    if(!hasBytes(packet, 8)) {
                                        return;
                                    }
                                    this.controller.getConnectedDevice().setListReceiving(true);
                                    this.controller.getConnectedDevice().setListTotalCount(255 & packet[7]);
                                    if(this.controller.getConnectedDevice().getListTotalCount() == 0) {
                                        this.controller.getConnectedDevice().setListReceiving(false);
                                        this.controller.getConnectedDevice().setListUpdating(false);
                                        this.controller.getConnectedDevice().setListReady(true);
                                        sendData = new byte[]{};
                                        this.controller.sendSppData(this.controller.getConnectedDevice().getDeviceId(), 62, 2, sendData);
                                    } else {
                                        sendData = new byte[]{};
                                        this.controller.sendSppData(this.controller.getConnectedDevice().getDeviceId(), 62, 3, sendData);
                                    }

                                    msg = this.handler.obtainMessage(98, 1, 0);
                                    this.handler.sendMessage(msg);
                                    return;
                                case 1:
                                    if(!hasBytes(packet, 10)) {
                                        return;
                                    }
                                    jukeboxIndex = 255 & packet[7];
                                    if(jukeboxIndex != this.controller.getConnectedDevice().getJukeEnd()) {
                                        // Unexpected index: ask the speaker to send the list again
                                        if(!this.controller.getConnectedDevice().isResendRequested()) {
                                            this.controller.getConnectedDevice().setResendRequested(true);
                                            this.controller.getConnectedDevice().resetListReceive();
                                            this.controller.sendSppRequest(this.controller.getConnectedDevice().getDeviceId(), 62, 4);
                                        }
                                        return;
                                    }

                                    this.controller.getConnectedDevice().setResendRequested(false);
                                    multiInfo = new MultiJukeboxInfo();
                                    multiInfo.index = 255 & packet[7];
                                    pos = 255 & packet[9];
                                    if(!hasBytes(packet, pos + 12)) {
                                        return;
                                    }
                                    tempBytes = new byte[pos];
                                    System.arraycopy(packet, 10, tempBytes, 0, pos);
                                    switch(packet[8]) {
                                        case 0:
                                        case 2:
                                            multiInfo.title = new String(tempBytes, Charset.forName("UTF-8"));
                                            break;
                                        case 1:
                                            multiInfo.title = AppUtils.decodeUnicodeRange(packet, 10, pos + 10);
                                            break;
                                    }

                                    pos = 10 + pos;
                                    p = 255 & packet[pos + 1];
                                    if(!hasBytes(packet, pos + 2 + p + 15)) {
                                        return;
                                    }
                                    tempBytes = new byte[p];
                                    System.arraycopy(packet, pos + 2, tempBytes, 0, p);
                                    switch(packet[pos]) {
                                        case 0:
                                        case 2:
                                            stringTemp = new String(tempBytes, Charset.forName("UTF-8"));
                                            multiInfo.artist = stringTemp;
                                            break;
                                        case 1:
                                            stringTemp = AppUtils.decodeUnicodeRange(packet, pos + 2, pos + 2 + p);
                                            multiInfo.artist = stringTemp;
                                            break;
                                    }

                                    pos = pos + 2 + p;
                                    strBuilder = new StringBuilder();

                                    for(q = pos; q < pos + 6; ++q) {
                                        strBuilder.append(String.format("", new Object[]{Integer.valueOf(255 & packet[q])}));
                                        if(q < pos + 5) {
                                            strBuilder.append(":");
                                        }
                                    }

                                    multiInfo.address = strBuilder.toString();
                                    p = pos + 6;

                                    // 8-byte big-endian value
                                    for(x = 0; x < 8; ++x) {
                                        multiInfo.trackId |= (long) (packet[p + x] & 255) << (7 - x) * 8;
                                    }

                                    q = p + 8;
                                    multiInfo.trackType = packet[q] & 255;
                                    ++q;
                                    tempLength = packet.length - q;
                                    tempBytes = new byte[tempLength];
                                    System.arraycopy(packet, q, tempBytes, 0, tempLength);
                                    stringTemp = new String(tempBytes, Charset.forName("UTF-8"));
                                    multiInfo.path = stringTemp;
                                    if(this.controller.getConnectedDevice().getJukeTrack(jukeboxIndex) == null && jukeboxIndex < this.controller.getConnectedDevice().getListTotalCount()) {
                                        this.controller.getConnectedDevice().addJukeTrack(multiInfo);
                                        this.controller.getConnectedDevice().setJukeEnd(this.controller.getConnectedDevice().getJukeEnd() + 1);
                                    }

                                    if(this.controller.getConnectedDevice().getJukeEnd() == this.controller.getConnectedDevice().getListTotalCount()) {
                                        this.controller.getConnectedDevice().setListReceiving(false);
                                        this.controller.getConnectedDevice().setListUpdating(false);
                                        this.controller.getConnectedDevice().setListReady(true);
                                        msg = this.handler.obtainMessage(98, 1, 0);
                                        this.handler.sendMessage(msg);
                                        sendData = new byte[]{3, 0};
                                        this.controller.sendSppData(this.controller.getConnectedDevice().getDeviceId(), 62, 2, sendData);
                                    }

                                    return;
                                case 2:
                                    if(this.controller.getConnectedDevice().isListResetPending()) {
                                        this.controller.getConnectedDevice().setListResetPending(false);
                                        sendData = new byte[]{};
                                        this.controller.sendSppData(this.controller.getConnectedDevice().getDeviceId(), 62, 2, sendData);
                                    }

                                    if(this.controller.getConnectedDevice().isListUpdateAllowed()) {
                                        if(!hasBytes(packet, 10)) {
                                            return;
                                        }
                                        this.controller.getConnectedDevice().setListReceiving(true);
                                        this.controller.getConnectedDevice().clearUpdateTracks();
                                        this.controller.getConnectedDevice().resetUpdateProgress();
                                        this.controller.getConnectedDevice().setUpdateStart(packet[7] & 255);
                                        this.controller.getConnectedDevice().setUpdateCount(packet[8] & 255);
                                        this.controller.getConnectedDevice().setUpdateTotal(packet[9] & 255);
                                        if(this.controller.getConnectedDevice().getUpdateCount() == 0) {
                                            this.controller.getConnectedDevice().setListReceiving(false);
                                            this.controller.getConnectedDevice().setListUpdating(false);
                                            jukeboxIndex = this.controller.getConnectedDevice().getUpdateStart() + this.controller.getConnectedDevice().getUpdateCount();
                                            tempLength = this.controller.getConnectedDevice().getUpdateTotal() - this.controller.getConnectedDevice().getUpdateCount() + jukeboxIndex - 1;
                                            this.controller.getConnectedDevice().removeJukeTracks(jukeboxIndex, tempLength);
                                            this.controller.getConnectedDevice().finishListUpdate();
                                        } else {
                                            sendData = new byte[]{1, 3, (byte)(this.controller.getConnectedDevice().getUpdateStart() + this.controller.getConnectedDevice().getUpdateReceived())};
                                            this.controller.sendSppData(this.controller.getConnectedDevice().getDeviceId(), 62, 3, sendData);
                                        }

                                        msg = this.handler.obtainMessage(98, 1, 0);
                                        this.handler.sendMessage(msg);
                                        return;
                                    }

                                    if(!this.controller.getConnectedDevice().isResendRequested()) {
                                        this.controller.getConnectedDevice().setResendRequested(true);
                                        this.controller.getConnectedDevice().resetListReceive();
                                        this.controller.sendSppRequest(this.controller.getConnectedDevice().getDeviceId(), 62, 4);
                                    }
                                    return;
                                case 3:
                                    if(!hasBytes(packet, 10)) {
                                        return;
                                    }
                                    jukeboxIndex = 255 & packet[7];
                                    if(this.controller.getConnectedDevice().isListUpdateAllowed() && jukeboxIndex == this.controller.getConnectedDevice().getUpdateStart() + this.controller.getConnectedDevice().getUpdateReceived()) {
                                        multiInfo = new MultiJukeboxInfo();
                                        multiInfo.index = 255 & packet[7];
                                        pos = 255 & packet[9];
                                        if(!hasBytes(packet, pos + 12)) {
                                            return;
                                        }
                                        tempBytes = new byte[pos];
                                        System.arraycopy(packet, 10, tempBytes, 0, pos);
                                        switch(packet[8]) {
                                            case 0:
                                            case 2:
                                                multiInfo.title = new String(tempBytes, Charset.forName("UTF-8"));
                                                break;
                                            case 1:
                                                multiInfo.title = AppUtils.decodeUnicodeRange(packet, 10, pos + 10);
                                                break;
                                        }

                                        pos = 10 + pos;
                                        p = 255 & packet[pos + 1];
                                        if(!hasBytes(packet, pos + 2 + p + 15)) {
                                            return;
                                        }
                                        tempBytes = new byte[p];
                                        System.arraycopy(packet, pos + 2, tempBytes, 0, p);
                                        switch(packet[pos]) {
                                            case 0:
                                            case 2:
                                                stringTemp = new String(tempBytes, Charset.forName("UTF-8"));
                                                multiInfo.artist = stringTemp;
                                                break;
                                            case 1:
                                                stringTemp = AppUtils.decodeUnicodeRange(packet, pos + 2, pos + 2 + p);
                                                multiInfo.artist = stringTemp;
                                                break;
                                        }

                                        pos = pos + 2 + p;
                                        strBuilder = new StringBuilder();

                                        for(q = pos; q < pos + 6; ++q) {
                                            strBuilder.append(String.format("", new Object[]{Integer.valueOf(packet[q] & 255)}));
                                            if(q < pos + 5) {
                                                strBuilder.append(":");
                                            }
                                        }

                                        multiInfo.address = strBuilder.toString();
                                        p = pos + 6;

                                        // 8-byte big-endian value
                                        for(x = 0; x < 8; ++x) {
                                            multiInfo.trackId |= (long) (packet[p + x] & 255) << (7 - x) * 8;
                                        }

                                        q = p + 8;
                                        multiInfo.trackType = packet[q] & 255;
                                        ++q;
                                        tempLength = packet.length - q;
                                        tempBytes = new byte[tempLength];
                                        System.arraycopy(packet, q, tempBytes, 0, tempLength);
                                        stringTemp = new String(tempBytes, Charset.forName("UTF-8"));
                                        multiInfo.path = stringTemp;
                                        if(jukeboxIndex >= this.controller.getConnectedDevice().getJukeTrackCount()) {
                                            this.controller.getConnectedDevice().appendJukeTrack(multiInfo);
                                        } else {
                                            this.controller.getConnectedDevice().setJukeTrack(jukeboxIndex, multiInfo);
                                        }

                                        this.controller.getConnectedDevice().setUpdateReceived(this.controller.getConnectedDevice().getUpdateReceived() + 1);
                                        if(this.controller.getConnectedDevice().getUpdateReceived() != this.controller.getConnectedDevice().getUpdateCount()) {
                                            return;
                                        }

                                        this.controller.getConnectedDevice().setListReceiving(false);
                                        this.controller.getConnectedDevice().setListUpdating(false);
                                        jukeboxIndex = this.controller.getConnectedDevice().getUpdateStart() + this.controller.getConnectedDevice().getUpdateCount();
                                        tempLength = this.controller.getConnectedDevice().getUpdateTotal() - this.controller.getConnectedDevice().getUpdateCount() + jukeboxIndex - 1;
                                        this.controller.getConnectedDevice().removeJukeTracks(jukeboxIndex, tempLength);
                                        this.controller.getConnectedDevice().finishListUpdate();
                                        msg = this.handler.obtainMessage(98, 1, 0);
                                        this.handler.sendMessage(msg);
                                        return;
                                    }

                                    if(!this.controller.getConnectedDevice().isResendRequested()) {
                                        this.controller.getConnectedDevice().setResendRequested(true);
                                        this.controller.getConnectedDevice().resetListReceive();
                                        this.controller.sendSppRequest(this.controller.getConnectedDevice().getDeviceId(), 62, 4);
                                    }
                                    return;
                                case 4:
                                    if(this.controller.getConnectedDevice().getJukeboxOption() != null) {
                                        sendData = new byte[]{1, 4, (byte)this.controller.getConnectedDevice().getJukeboxOption().param1, (byte)this.controller.getConnectedDevice().getJukeboxOption().param2, (byte)this.controller.getConnectedDevice().getJukeboxOption().param3};
                                        this.controller.sendSppData(this.controller.getConnectedDevice().getDeviceId(), 62, 5, sendData);
                                    }

                                    return;
                                case 5:
                                    if(this.controller.getConnectedDevice().getJukeboxOption() != null && hasBytes(packet, 8)) {
                                        jukeboxIndex = 255 & packet[7];
                                        msg = this.handler.obtainMessage(98, 0, jukeboxIndex);
                                        this.handler.sendMessage(msg);
                                    }
                                    return;
                                default:
                                    return;
                            }
                        case 2:
                            byte[] iconName;
                            byte[] nameBytes;
                            if(!hasBytes(packet, 7)) {
                                return;
                            }
                            switch(packet[6]) {
                                case 0:
                                    if(!hasBytes(packet, 8)) {
                                        return;
                                    }
                                    jukeboxIndex = 255 & packet[7];
                                    this.controller.getConnectedDevice().clearJukeboxEntries();
                                    pos = 8;

                                    for(x = 0; x < jukeboxIndex; ++x) {
                                        if(!hasBytes(packet, pos + 9)) {
                                            break;
                                        }
                                        strBuilder = new StringBuilder();

                                        for(p = pos; p < pos + 6; ++p) {
                                            strBuilder.append(String.format("", new Object[]{Integer.valueOf(packet[p] & 255)}));
                                            if(p < pos + 5) {
                                                strBuilder.append(":");
                                            }
                                        }

                                        p = packet[pos + 8] & 255;
                                        if(!hasBytes(packet, pos + 9 + p)) {
                                            break;
                                        }
                                        iconName = new byte[p];
                                        System.arraycopy(packet, pos + 9, iconName, 0, p);
                                        decodingData = "";
                                        switch(packet[pos + 7]) {
                                            case 0:
                                            case 2:
                                                decodingData = new String(iconName, Charset.forName("UTF-8"));
                                                break;
                                            case 1:
                                                decodingData = AppUtils.decodeUnicodeRange(packet, pos + 9, pos + 9 + p);
                                                break;
                                        }

                                        this.controller.getConnectedDevice().addJukeboxEntry(new JukeboxEntry(strBuilder.toString(), packet[pos + 6], decodingData));
                                        pos += p + 9;
                                    }

                                    msg = this.handler.obtainMessage(100);
                                    this.handler.sendMessage(msg);
                                    return;
                                case 1:
                                    nameBytes = AppUtils.truncateUnicodeBytes(this.controller.getBluetoothAdapter().getName(), "unicode", 20);
                                    int packetLength = nameBytes.length + 3 + 9;
                                    sendData = new byte[packetLength];
                                    sendData[0] = 2;
                                    sendData[1] = 1;
                                    sendData[2] = -1;
                                    pos = 0;

                                    // Hex pairs of the "XX:XX:..." address
                                    for(jukeboxIndex = 0; jukeboxIndex < 6; ++jukeboxIndex) {
                                        if(this.controller.getConnectedDevice().getAddress().charAt(pos) >= 48 && this.controller.getConnectedDevice().getAddress().charAt(pos) <= 57) {
                                            sendData[jukeboxIndex + 3] = (byte)((this.controller.getConnectedDevice().getAddress().charAt(pos) - 48) * 16);
                                        } else {
                                            sendData[jukeboxIndex + 3] = (byte)((this.controller.getConnectedDevice().getAddress().charAt(pos) + -65 + 10) * 16);
                                        }

                                        if(this.controller.getConnectedDevice().getAddress().charAt(pos + 1) >= 48 && this.controller.getConnectedDevice().getAddress().charAt(pos + 1) <= 57) {
                                            sendData[jukeboxIndex + 3] += (byte)(this.controller.getConnectedDevice().getAddress().charAt(pos + 1) - 48);
                                        } else {
                                            sendData[jukeboxIndex + 3] += (byte)(this.controller.getConnectedDevice().getAddress().charAt(pos + 1) + -65 + 10);
                                        }

                                        pos += 3;
                                    }

                                    sendData[9] = (byte)this.controller.getSharedPreferences("shared_prefs", 0).getInt("icon_save_key", 0);
                                    sendData[10] = 1;
                                    sendData[11] = (byte)nameBytes.length;

                                    for(pos = 12; pos < nameBytes.length + 12; ++pos) {
                                        sendData[pos] = nameBytes[pos - 12];
                                    }

                                    this.controller.sendSppData(this.controller.getConnectedDevice().getDeviceId(), 62, sendData.length, sendData);
                                    return;
                                default:
                                    return;
                            }
                        case 3:
                            if(!hasBytes(packet, 7)) {
                                return;
                            }
                            switch(packet[6]) {
                                case 0:
                                    if(!hasBytes(packet, 9)) {
                                        return;
                                    }
                                    msg = this.handler.obtainMessage(99);
                                    this.controller.getConnectedDevice().setPlayState(255 & packet[8]);
                                    if(LgxBoomBaseActivity.isPlayModeSyncSupported() && hasBytes(packet, 11)) {
                                        switch(packet[7]) {
                                            case 0:
                                                this.controller.getConnectedDevice().setShuffle(false);
                                                this.controller.getConnectedDevice().setRandomPlay(false);
                                                break;
                                            case 1:
                                                this.controller.getConnectedDevice().setShuffle(true);
                                                this.controller.getConnectedDevice().setRandomPlay(false);
                                                break;
                                            case 5:
                                                this.controller.getConnectedDevice().setShuffle(false);
                                                this.controller.getConnectedDevice().setRandomPlay(true);
                                                break;
                                            case 6:
                                                this.controller.getConnectedDevice().setShuffle(true);
                                                this.controller.getConnectedDevice().setRandomPlay(false);
                                                msg.arg1 = 1;
                                                break;
                                        }

                                        switch(packet[9]) {
                                            case 0:
                                                this.controller.getConnectedDevice().setRepeatMode(RepeatMode.NONE);
                                                this.controller.getConnectedDevice().setRepeatOverride(false);
                                                break;
                                            case 1:
                                                this.controller.getConnectedDevice().setRepeatMode(RepeatMode.ONE);
                                                this.controller.getConnectedDevice().setRepeatOverride(false);
                                                break;
                                            case 2:
                                                this.controller.getConnectedDevice().setRepeatMode(RepeatMode.FOLDER);
                                                this.controller.getConnectedDevice().setRepeatOverride(false);
                                                break;
                                            case 4:
                                                this.controller.getConnectedDevice().setRepeatMode(RepeatMode.ALL);
                                                this.controller.getConnectedDevice().setRepeatOverride(false);
                                                break;
                                        }

                                        switch(packet[10]) {
                                            case 0:
                                                this.controller.getConnectedDevice().setRepeatOverride(false);
                                                break;
                                            case 1:
                                                this.controller.getConnectedDevice().setRepeatOverride(true);
                                                this.controller.getConnectedDevice().setRepeatMode(RepeatMode.NONE);
                                                break;
                                        }
                                    }

                                    this.handler.sendMessage(msg);
                                    return;
                                case 1:
                                case 3:
                                case 4:
                                default:
                                    return;
                                case 2:
                                    stringTemp = new String(packet, 0, recvBytes, Charset.forName("UTF-8"));
                                    if(stringTemp.length() < 7) {
                                        return;
                                    }
                                    String msgData = stringTemp.substring(7, stringTemp.length());
                                    this.controller.getConnectedDevice().setJukeboxMessage(msgData);
                                    msg = this.handler.obtainMessage(104);
                                    this.handler.sendMessage(msg);
                                    return;
                            }
                        case 4:
                            sendData = new byte[]{1, 0};
                            this.controller.sendSppData(this.controller.getConnectedDevice().getDeviceId(), 62, 2, sendData);
                            return;
                        case 5:
                            msg = this.handler.obtainMessage(103, this.controller.getConnectedDevice().getJukeboxStatus(), 0);
                            this.handler.sendMessage(msg);
                            return;
                        case 6:
                            if(!hasBytes(packet, 7)) {
                                return;
                            }
                            msg = this.handler.obtainMessage(101, packet[6] & 255, 0);
                            this.handler.sendMessage(msg);
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }

        this.handler.sendMessage(msg);
    }

    private static boolean hasBytes(byte[] packet, int end) {
        return end >= 0 && end <= packet.length;
    }

    private void startBootWaitTimer() {
        TimerTask task = new TimerTask() {
            public void run() {
                if (BtPacketHandler.this.timer != null && BtPacketHandler.bootWaiting) {
                    BtPacketHandler.this.timer.cancel();
                    BtPacketHandler.this.timer = null;
                    Logger.getInstance().logInfo(1, "mtk boot wait timeout");
                    BtPacketHandler.this.controller.sendSppPacket(0, 255, 0);
                    BtPacketHandler.this.controller.getSppClient().init2();
                    LgxBoomBaseActivity.onReconnectLimit(LgxBoomBaseActivity.maxReconnectAttempts);
                    Message message = BtPacketHandler.this.handler.obtainMessage(52);
                    Bundle bundle = new Bundle();
                    bundle.putString("last_deviceaddress", BtPacketHandler.this.controller.getDeviceAddress());
                    bundle.putString("last_devicename", BtPacketHandler.this.controller.getDeviceName());
                    message.setData(bundle);
                    BtPacketHandler.this.handler.sendMessage(message);
                }
            }
        };
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer = null;
        }
        this.timer = new Timer();
        this.timer.schedule(task, 20000);
    }
}
