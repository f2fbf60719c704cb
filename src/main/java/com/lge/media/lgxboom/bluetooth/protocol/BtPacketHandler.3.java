package com.lge.media.lgxboom.bluetooth.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.bluetooth.protocol.FirmwareSendQueue.QueuedMessage;
import com.lge.media.lgxboom.device.djmode.DjModeItem;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.settings.firmware.AlarmItem;
import com.lge.media.lgxboom.util.AppUtils;

import java.nio.charset.Charset;
import java.util.Timer;

public class BtPacketHandler {
    private int bufferSize = 65536;
    private byte[] buffer = new byte[65536];
    private final BTControllerService controller;
    private FirmwareSendQueue callback;
    private final Handler handler;
    private static boolean bootWaiting;
    private boolean awaitingReply = false;
    private boolean active = false;
    private boolean closed = false;
    private Timer timer;
    private Timer responseTimer;
    private static int sequence;
    private int currentMode = 0;
    private int lastMode = 0;
    private boolean awaitingFolderReply = false;
    private boolean awaitingSubReply = false;
    private boolean busy = false;
    private long lastReceiveTime = 0L;
    private boolean cancelled = false;

    private static boolean textFieldsFit(byte[] packet) {
        for (int lenIndex = 8; lenIndex <= 88; lenIndex += 16) {
            int len = packet[lenIndex];
            if (len < 0 || lenIndex + 1 + len > packet.length) {
                return false;
            }
        }
        return true;
    }

    private void parseResponse(int mode, byte[] packet) {
        // Handshake status response
        if (packet[2] == (byte) 0x00 && packet[3] == (byte) 0x18
                && (packet[4] & 0xFF) == 1 && packet.length == 6) {
            switch (packet[5]) {
                case (byte) 0x00:
                    if (responseTimer != null) {
                        responseTimer.cancel();
                        responseTimer = null;
                    }
                    startBootWaitTimer();
                    break;
                case (byte) 0x01:
                    sequence = 0;
                    cancelTimer();
                    startResponseTimer((byte) 0x00, (byte) 0x15);
                    controller.sendSppCommand2(0, 0x16);
                    controller.sendSppCommand(0, 0x17, 0x0F);
                    startResponseTimer((byte) 0x00, (byte) 0x0B);
                    break;
            }
        }

        // Advance through the handshake sequence
        if (timer == null) {
            if (packet[3] == (byte) 3 && sequence == 1
                    && !controller.getConnectedDevice().isShuffleOn()) {
                startResponseTimer((byte) 0x00, (byte) 0x04);
                sequence++;
            }

            switch (packet[2]) {
                case (byte) 0x00:
                    switch (packet[3]) {
                        case (byte) 1:
                        case (byte) 11:
                            if (sequence == 0 && !controller.getConnectedDevice().isShuffleOn()) {
                                startResponseTimer(controller.getConnectedDevice().getCodecType(), (byte) 3);
                                sequence++;
                                controller.sendSppCommand2(0, 0x19);
                            }
                            break;

                        case (byte) 4: // Supported mode response
                            if (sequence == 2 && !controller.getConnectedDevice().isShuffleOn()
                                    && (packet[4] & 0xFF) >= 1) {
                                Logger.getInstance().logInfo(0, "General supported mode success");
                                controller.getConnectedDevice().clearSelection();
                                byte[] tempBuf = new byte[4];

                                for (int i = 0; i < (packet[4] & 0xFF); i++) {
                                    switch (packet[i + 5]) {
                                        case (byte) 7:
                                            controller.getConnectedDevice().setFlagAt(0, true);
                                            break;
                                        case (byte) 9:
                                            controller.getConnectedDevice().setFlagAt(25, true);
                                            controller.sendSppCommand2(controller.getConnectedDevice().getCodecType(), 0x52);
                                            break;
                                        case (byte) 16:
                                            controller.getConnectedDevice().setFlagAt(1, true);
                                            tempBuf[0] = (byte) 0;
                                            tempBuf[1] = (byte) 7;
                                            tempBuf[2] = (byte) 1;
                                            tempBuf[3] = packet[5 + i];
                                            controller.handleSppPacket(tempBuf);
                                            break;
                                        case (byte) 32:
                                            controller.getConnectedDevice().setFlagAt(2, true);
                                            break;
                                        case (byte) 48:
                                            controller.getConnectedDevice().setFlagAt(3, true);
                                            tempBuf[0] = (byte) 0;
                                            tempBuf[1] = (byte) 7;
                                            tempBuf[2] = (byte) 1;
                                            tempBuf[3] = packet[5 + i];
                                            controller.handleSppPacket(tempBuf);
                                            break;
                                        case (byte) 64:
                                            controller.getConnectedDevice().setFlagAt(4, true);
                                            tempBuf[0] = (byte) 0;
                                            tempBuf[1] = (byte) 7;
                                            tempBuf[2] = (byte) 1;
                                            tempBuf[3] = packet[5 + i];
                                            controller.handleSppPacket(tempBuf);
                                            break;
                                        case (byte) 65:
                                            controller.getConnectedDevice().setFlagAt(5, true);
                                            tempBuf[0] = (byte) 0;
                                            tempBuf[1] = (byte) 7;
                                            tempBuf[2] = (byte) 1;
                                            tempBuf[3] = packet[5 + i];
                                            controller.handleSppPacket(tempBuf);
                                            break;
                                        case (byte) 80:
                                            controller.getConnectedDevice().setFlagAt(6, true);
                                            break;
                                        case (byte) 81:
                                            controller.getConnectedDevice().setFlagAt(7, true);
                                            break;
                                        case (byte) 82:
                                            controller.getConnectedDevice().setFlagAt(17, true);
                                            break;
                                        case (byte) 96:
                                            controller.getConnectedDevice().setFlagAt(8, true);
                                            break;
                                        case (byte) 176:
                                            controller.getConnectedDevice().setFlagAt(16, true);
                                            controller.sendSppCommand2(controller.getConnectedDevice().getCodecType(), 0x5B);
                                            break;
                                        case (byte) 177:
                                            controller.getConnectedDevice().setFlagAt(24, true);
                                            controller.sendSppCommand2(controller.getConnectedDevice().getCodecType(), 0x5B);
                                            break;
                                        case (byte) 129:
                                            controller.getConnectedDevice().setFlagAt(10, true);
                                            break;
                                        case (byte) 130:
                                            controller.getConnectedDevice().setFlagAt(11, true);
                                            break;
                                        case (byte) 131:
                                            controller.getConnectedDevice().setFlagAt(12, true);
                                            break;
                                        case (byte) 10:
                                            controller.getConnectedDevice().setFlagAt(9, true);
                                            tempBuf[0] = (byte) 10;
                                            tempBuf[1] = (byte) 75;
                                            tempBuf[2] = (byte) 0;
                                            controller.handleSppPacket(tempBuf);
                                            break;
                                        case (byte) 144:
                                            controller.getConnectedDevice().setFlagAt(13, true);
                                            break;
                                        case (byte) 160:
                                            controller.getConnectedDevice().setFlagAt(15, true);
                                            break;
                                        case (byte) 192:
                                            controller.getConnectedDevice().setFlagAt(18, true);
                                            break;
                                        case (byte) 193:
                                            controller.getConnectedDevice().setFlagAt(19, true);
                                            break;
                                        case (byte) 194:
                                            controller.getConnectedDevice().setFlagAt(20, true);
                                            break;
                                        case (byte) 195:
                                            controller.getConnectedDevice().setFlagAt(26, true);
                                            break;
                                        case (byte) 208:
                                            controller.getConnectedDevice().setFlagAt(21, true);
                                            break;
                                        case (byte) 209:
                                            controller.getConnectedDevice().setFlagAt(22, true);
                                            break;
                                        case (byte) 224:
                                            controller.getConnectedDevice().setFlagAt(23, true);
                                            break;
                                    }
                                }

                                controller.getConnectedDevice().setFrameTag(
                                        getDeviceTypeName(controller.getConnectedDevice().getCodecType()));
                                Message eventMsg = handler.obtainMessage(54);
                                handler.sendMessage(eventMsg);
                                startResponseTimer((byte) 0x00, (byte) 0x06);
                                sequence++;
                            }
                            break;

                        case (byte) 6: // Supported feature lists response
                            if ((packet[4] & 0xFF) < 0x41) break;
                            if (packet.length < 70) break;
                            if (sequence != 3 || controller.getConnectedDevice().isShuffleOn()) break;

                            Logger.getInstance().logInfo(0, "General supported feature lists success");
                            if ((packet[5] & 1) == 1) {
                                controller.getConnectedDevice().setFeatureE(true);
                            } else {
                                controller.getConnectedDevice().setFeatureE(false);
                            }
                            if ((packet[5] & 0x04) == 4) {
                                controller.getConnectedDevice().setFeatureF(true);
                            } else {
                                controller.getConnectedDevice().setFeatureF(false);
                            }
                            if ((packet[5] & 0x08) == 8) {
                                controller.getConnectedDevice().setFeatureG(true);
                            } else {
                                controller.getConnectedDevice().setFeatureG(false);
                            }
                            if (packet[6] == 1) {
                                controller.getConnectedDevice().setFeatureH(true);
                            } else {
                                controller.getConnectedDevice().setFeatureH(false);
                            }
                            if (packet[7] == 1) {
                                controller.getConnectedDevice().setFeatureI(true);
                            } else {
                                controller.getConnectedDevice().setFeatureI(false);
                            }

                            controller.getConnectedDevice().setRepeatFlag(BasePlaybackService.RepeatMode.NONE, true);
                            for (int j = 0; j + 1 < BasePlaybackService.RepeatMode.values().length; ++j) {
                                if (((packet[8] >> j) & 1) == 1) {
                                    controller.getConnectedDevice().setRepeatFlag(
                                            BasePlaybackService.RepeatMode.fromValue(j + 1), true);
                                } else {
                                    controller.getConnectedDevice().setRepeatFlag(
                                            BasePlaybackService.RepeatMode.fromValue(j + 1), false);
                                }
                            }

                            int channelCount = 0;
                            if ((packet[4] & 0xFF) <= 0x41) {
                                channelCount = 0x3C;
                            } else if ((packet[4] & 0xFF) <= 0x45) {
                                channelCount = 0x40;
                            } else if ((packet[4] & 0xFF) <= 0x49) {
                                channelCount = 0x44;
                            } else if ((packet[4] & 0xFF) <= 0x4D) {
                                channelCount = 0x48;
                            } else if ((packet[4] & 0xFF) <= 0x65) {
                                channelCount = 0x60;
                            } else if ((packet[4] & 0xFF) <= 0x69) {
                                channelCount = 0x64;
                            }

                            controller.getConnectedDevice().clearSelectGrid();
                            int curRowIdx = 0;
                            int curNibble = 0;

                            for (int s = 0; s < channelCount; ++s) {
                                if ((packet[s + 10] & 0x80) == 0x80) {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 1, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 1, false);
                                }
                                if ((packet[s + 10] & 0x40) == 0x40) {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 2, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 2, false);
                                }
                                if ((packet[s + 10] & 0x20) == 0x20) {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 3, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 3, false);
                                }
                                if ((packet[s + 10] & 0x10) == 0x10) {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 4, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 4, false);
                                }
                                if ((packet[s + 10] & 0x08) == 0x08) {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 5, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 5, false);
                                }
                                if ((packet[s + 10] & 4) == 4) {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 6, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 6, false);
                                }
                                if ((packet[s + 10] & 2) == 2) {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 7, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 7, false);
                                }
                                if ((packet[s + 10] & 1) == 1) {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 8, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValue(curRowIdx, (4 - curNibble) * 8 - 8, false);
                                }

                                if (controller.getConnectedDevice().isCellSet(curRowIdx, 0x14)) {
                                    controller.getConnectedDevice().setFeatureJ(true);
                                }
                                if (controller.getConnectedDevice().isCellSet(curRowIdx, 0x15)) {
                                    controller.getConnectedDevice().setFeatureL(true);
                                }
                                if (controller.getConnectedDevice().isCellSet(curRowIdx, 0x16)) {
                                    controller.getConnectedDevice().setFeatureM(true);
                                }
                                if (controller.getConnectedDevice().isCellSet(curRowIdx, 0x17)) {
                                    controller.getConnectedDevice().setFeatureN(true);
                                }
                                if (controller.getConnectedDevice().getTimeDisplayMode()
                                        || controller.getConnectedDevice().isKaraokeOn()
                                        || controller.getConnectedDevice().isFxOn()) {
                                    controller.getConnectedDevice().setFeatureK(true);
                                }
                                if (controller.getConnectedDevice().isCellSet(curRowIdx, 0x06)) {
                                    controller.getConnectedDevice().setBrandFlag(true);
                                }

                                curNibble++;
                                if (curNibble == 4) {
                                    curRowIdx++;
                                    curNibble = 0;
                                }
                            }

                            for (int s = 0; s < 0x20; ++s) {
                                controller.getConnectedDevice().setChannelMatrixValue(0x19, s,
                                        controller.getConnectedDevice().isCellSet(0, s));
                            }

                            if (packet[0x32] == 0x64) {
                                controller.getConnectedDevice().setVolumeLevel(100);
                            } else if (packet[0x32] == 0x32) {
                                controller.getConnectedDevice().setVolumeLevel(50);
                            }

                            if (controller.getConnectedDevice().isCellSet(0x15, 0x18)
                                    || controller.getConnectedDevice().isCellSet(0x16, 0x18)) {
                                controller.getConnectedDevice().setFeatureP(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x15, 0x19)
                                    || controller.getConnectedDevice().isCellSet(0x16, 0x19)) {
                                controller.getConnectedDevice().setFeatureQ(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x15, 0x1A)
                                    || controller.getConnectedDevice().isCellSet(0x16, 0x1A)) {
                                controller.getConnectedDevice().setFeatureR(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x15, 0x1B)
                                    || controller.getConnectedDevice().isCellSet(0x16, 0x1B)) {
                                controller.getConnectedDevice().setFeatureS(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x01, 0x18)) {
                                controller.getConnectedDevice().setSettingsFlag(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x08, 0x18)) {
                                controller.getConnectedDevice().setMuteFlag(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x01, 0x13)
                                    || controller.getConnectedDevice().isCellSet(0x03, 0x13)
                                    || controller.getConnectedDevice().isCellSet(0x04, 0x13)
                                    || controller.getConnectedDevice().isCellSet(0x05, 0x13)) {
                                byte[] tempBuf = new byte[5];
                                if (controller.getConnectedDevice().isCellSet(0x01, 0x13)) {
                                    tempBuf[0] = (byte) 16;
                                } else if (controller.getConnectedDevice().isCellSet(0x04, 0x13)) {
                                    tempBuf[0] = (byte) 64;
                                } else if (controller.getConnectedDevice().isCellSet(0x05, 0x13)) {
                                    tempBuf[0] = (byte) 65;
                                } else {
                                    tempBuf[0] = getDeviceType();
                                }
                                tempBuf[1] = (byte) 39;
                                tempBuf[2] = (byte) 2;
                                tempBuf[3] = (byte) 0;
                                tempBuf[4] = (byte) 255;
                                controller.handleSppPacket(tempBuf);
                            }

                            controller.handleSppPacket(new byte[]{});
                            controller.handleSppPacket(new byte[]{});

                            if (controller.getConnectedDevice().isRecordOn()) {
                                controller.getConnectedDevice().clearDjItemsC();
                                controller.getConnectedDevice().addDjItemC(new DjModeItem(getResourceString(R.string.dj_mode_flanger), 0, true));
                                controller.getConnectedDevice().addDjItemC(new DjModeItem(getResourceString(R.string.dj_mode_phaser), 1, true));
                                controller.getConnectedDevice().addDjItemC(new DjModeItem(getResourceString(R.string.dj_mode_chorus), 2, true));
                                controller.getConnectedDevice().addDjItemC(new DjModeItem(getResourceString(R.string.dj_mode_delay), 3, true));
                                controller.getConnectedDevice().getDjItemC(0).mode = controller.getConnectedDevice().getLevelBand(0);
                                controller.getConnectedDevice().getDjItemC(1).mode = controller.getConnectedDevice().getLevelBand(1);
                                controller.getConnectedDevice().getDjItemC(2).mode = controller.getConnectedDevice().getLevelBand(2);
                                controller.getConnectedDevice().getDjItemC(3).mode = controller.getConnectedDevice().getLevelBand(3);
                                controller.sendSppCommand2(controller.getConnectedDevice().getCodecType(), 0x4D);
                                controller.sendSppCommand2(controller.getConnectedDevice().getCodecType(), 0x53);
                            }

                            if (controller.getConnectedDevice().isReady()) {
                                controller.sendSppCommand2(0x10, 0x18);
                            }

                            Message addrMsg = handler.obtainMessage(55);
                            handler.sendMessage(addrMsg);
                            if (controller.getConnectedDevice().isMicOn()) {
                                startResponseTimer((byte) 0x00, (byte) 0x08);
                                sequence++;
                            } else if (!controller.getConnectedDevice().isScanOn()) {
                                sendClockSync();
                                bootWaiting = false;
                                if (responseTimer != null) {
                                    responseTimer.cancel();
                                    responseTimer = null;
                                }
                                Message connMsg = handler.obtainMessage(53);
                                handler.sendMessage(connMsg);
                            } else {
                                startResponseTimer((byte) 0x0C, (byte) 0x00);
                                sequence++;
                            }

                            controller.getConnectedDevice().setFrameTag(
                                    getDeviceTypeName(controller.getConnectedDevice().getCodecType()));
                            break;

                        case (byte) 8:
                            if ((packet[4] & 0xFF) <= 10 || sequence != 4
                                    || controller.getConnectedDevice().isShuffleOn()) break;

                            controller.getConnectedDevice().setRowValue(0, 0);
                            int rowIdx = 1;
                            for (int i = 1; i < controller.getConnectedDevice().getFileOffset(); ++i) {
                                if (controller.getConnectedDevice().isSlotSet(i)) {
                                    controller.getConnectedDevice().setRowValue(i, rowIdx);
                                    rowIdx++;
                                }
                            }
                            if (rowIdx > 0) {
                                controller.getConnectedDevice().resetGrid(rowIdx);
                            }

                            int byteCount = 0;
                            if (controller.getConnectedDevice().isSlotSet(25)) {
                                byteCount = (controller.getConnectedDevice().getFileCount() - 1) * 3;
                            } else {
                                byteCount = controller.getConnectedDevice().getFileCount() * 3;
                            }

                            curRowIdx = 0;
                            curNibble = 0;
                            int drumGridSet = 0;
                            int drumVisibleSet = 0;

                            for (int s = 0; s < byteCount; ++s) {
                                if ((packet[s + 15] & 0x80) == 0x80) {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 1, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 1, false);
                                }
                                if ((packet[s + 15] & 0x40) == 0x40) {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 2, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 2, false);
                                }
                                if ((packet[s + 15] & 0x20) == 0x20) {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 3, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 3, false);
                                }
                                if ((packet[s + 15] & 0x10) == 0x10) {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 4, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 4, false);
                                }
                                if ((packet[s + 15] & 0x08) == 0x08) {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 5, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 5, false);
                                }
                                if ((packet[s + 15] & 0x04) == 0x04) {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 6, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 6, false);
                                }
                                if ((packet[s + 15] & 0x02) == 0x02) {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 7, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 7, false);
                                }
                                if ((packet[s + 15] & 0x01) == 0x01) {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 8, true);
                                } else {
                                    controller.getConnectedDevice().setChannelMatrixValueAt(curRowIdx, (3 - curNibble) * 8 - 8, false);
                                }

                                if (controller.getConnectedDevice().isFlagSet(curRowIdx, 4) && drumGridSet == 0) {
                                    controller.sendSppCommand2(controller.getConnectedDevice().getCodecType(), 0x4E);
                                    controller.getConnectedDevice().setResetFlag(true);
                                    drumGridSet = 1;
                                }
                                if (controller.getConnectedDevice().isFlagSet(curRowIdx, 5) && drumVisibleSet == 0) {
                                    controller.sendSppCommand2(controller.getConnectedDevice().getCodecType(), 0x51);
                                    controller.getConnectedDevice().setVisibleState(true);
                                    drumVisibleSet = 1;
                                }
                                if (controller.getConnectedDevice().isFlagSet(curRowIdx, 1)) {
                                    controller.getConnectedDevice().setFeatureO(true);
                                }
                                if (controller.getConnectedDevice().isFlagSet(curRowIdx, 7)) {
                                    controller.getConnectedDevice().setAutoPlayFlag(true);
                                }
                                if (controller.getConnectedDevice().isFlagSet(curRowIdx, 9)) {
                                    controller.getConnectedDevice().setSoundEnabledFlag(true);
                                }
                                if (controller.getConnectedDevice().isFlagSet(curRowIdx, 10)) {
                                    controller.getConnectedDevice().setAlbumFlag(true);
                                }
                                if (controller.getConnectedDevice().isFlagSet(curRowIdx, 8)) {
                                    controller.getConnectedDevice().setBrandFlag(true);
                                }

                                curNibble++;
                                if (curNibble == 3) {
                                    curRowIdx++;
                                    curNibble = 0;
                                }
                            }

                            for (int s = 0; s < controller.getConnectedDevice().getFlagByteCount(); ++s) {
                                for (int b = 0; b < 8; ++b) {
                                    if ((packet[s + 5] & (1 << b)) == (1 << b)) {
                                        controller.getConnectedDevice().setSlotFlag(s * 8 + b, true);
                                    } else {
                                        controller.getConnectedDevice().setSlotFlag(s * 8 + b, false);
                                    }
                                }
                            }

                            if (controller.getConnectedDevice().isRepeatOne()) {
                                controller.sendSppCommand2(controller.getConnectedDevice().getCodecType(), 0x61);
                                controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 0x61, 1);
                            }
                            if (controller.getConnectedDevice().isEnabledAt(1)) {
                                callback.enqueue(new QueuedMessage(0x0D, 6, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(3)) {
                                callback.enqueue(new QueuedMessage(0x0D, 7, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(4)) {
                                callback.enqueue(new QueuedMessage(0x0D, 9, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(5)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x20, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(6)) {
                                if (controller.getConnectedDevice().getMacAddress().equalsIgnoreCase("")
                                        && !closed) {
                                    callback.enqueue(new QueuedMessage(0, 0x20, 0, new byte[0]));
                                }
                            } else {
                                controller.getConnectedDevice().generateDeviceId(controller.getContext());
                            }
                            if (controller.getConnectedDevice().isEnabledAt(24)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x19, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(25)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x1A, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(26)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x1B, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(27)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x1C, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(28)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x1D, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(29)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x1E, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(31)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x21, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(40)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x22, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(41)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x5C, 1, new byte[]{1}));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(42)
                                    || controller.getConnectedDevice().isEnabledAt(13)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 72, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(43)
                                    || controller.getConnectedDevice().isEnabledAt(44)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 72, 0, new byte[0]));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 93, 0, new byte[0]));
                                callback.enqueue(new QueuedMessage(0, 34, 0, new byte[0]));
                                if (controller.getConnectedDevice().isEnabledAt(44)) {
                                    callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x5E, 0, new byte[0]));
                                    callback.enqueue(new QueuedMessage(0, 0x21, 0, new byte[0]));
                                }
                            }
                            if (controller.getConnectedDevice().isEnabledAt(45)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x24, 1, new byte[]{1}));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(47)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x26, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(46)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x27, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(9)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x44, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(10)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x45, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(12)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x47, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(14)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 0, new byte[0]));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 1, new byte[]{1}));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 1, new byte[]{2}));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(15)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x4A, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(16)) {
                                if (controller.getConnectedDevice().getJukeboxSequence() == -1) {
                                    controller.getConnectedDevice().setCacheCount(3);
                                }
                            }
                            if (controller.getConnectedDevice().isEnabledAt(17)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x3E, 1, new byte[]{0}));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(18)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x4C, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(20)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 1, new byte[]{2}));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 1, new byte[]{5}));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(23)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x55, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(32)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x57, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(33)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x58, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(34)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x59, 0, new byte[0]));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x59, 1, new byte[]{1}));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(36)) {
                                controller.sendSppCommand2(controller.getConnectedDevice().getCodecType(), 0x65);
                            }
                            if (controller.getConnectedDevice().getGridSize() == 10
                                    && controller.getConnectedDevice().isGridSet(10, 21)) {
                                controller.sendSppCommand2(controller.getConnectedDevice().getCodecType(), 0x35);
                            }
                            if (!controller.getConnectedDevice().isEnabledAt(48)) {
                                controller.getConnectedDevice().setBrandFlag(true);
                            }

                            for (String appName : BluetoothConstants.rlModelNames) {
                                if (controller.getConnectedDevice().getDeviceLabel().contains(appName)) {
                                    controller.getConnectedDevice().setSlotFlag(0x31, true);
                                }
                            }

                            if (controller.getConnectedDevice().getMultiFade() == -1) {
                                controller.getConnectedDevice().setSelectionFlag(false);
                                controller.getConnectedDevice().refreshModelCode();
                            }

                            if (!controller.getConnectedDevice().isEnabledAt(49) && !controller.getConnectedDevice().isEnabledAt(50)) {
                                int multiFade = controller.getConnectedDevice().getMultiFade();
                                if (multiFade == 0x00 || multiFade == 0x01 || multiFade == 0x02
                                        || multiFade == 0xF0) {
                                    controller.getConnectedDevice().setSlotFlag(49, true);
                                } else if (multiFade == 0x10 || multiFade == 0x11 || multiFade == 0x12
                                        || multiFade == 0x13) {
                                    controller.getConnectedDevice().setSlotFlag(50, true);
                                } else if (multiFade == 0x50 || multiFade == 0x51) {
                                    controller.getConnectedDevice().setSlotFlag(49, true);
                                }
                            }

                            if (!controller.getConnectedDevice().isEnabledAt(49) && !controller.getConnectedDevice().isEnabledAt(50)) {
                                controller.sendSppPacket(0, 255, 0);
                                controller.getSppClient().init2();
                                Message handshakeCompleted = handler.obtainMessage(52);
                                Bundle bd = new Bundle();
                                bd.putString("last_deviceaddress", controller.getDeviceAddress());
                                bd.putString("last_devicename", controller.getDeviceName());
                                handshakeCompleted.setData(bd);
                                handler.sendMessage(handshakeCompleted);
                            }
                            if (controller.getConnectedDevice().isEnabledAt(51)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x28, 1, new byte[]{2}));
                            }
                            if (controller.getConnectedDevice().isEnabledAt(57)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x2D, 0, new byte[0]));
                            }

                            Message postLoadSettle = handler.obtainMessage(55);
                            handler.sendMessage(postLoadSettle);
                            if (!controller.getConnectedDevice().isScanOn()) {
                                sendClockSync();
                                bootWaiting = false;
                                if (responseTimer != null) {
                                    responseTimer.cancel();
                                    responseTimer = null;
                                }
                                Message deviceConnected = handler.obtainMessage(53);
                                handler.sendMessage(deviceConnected);
                            } else {
                                startResponseTimer((byte) 0x0C, (byte) 0x00);
                                sequence++;
                            }
                            break;
                    }
                    break;

                case (byte) 12:
                    byte[] tempBuf;
                    switch (packet[3]) {
                        case (byte) 0:
                            if ((sequence == 4 || sequence == 5 || controller.getConnectedDevice().isShuffleOn())
                                    && (packet[4] & 0xFF) == 3 && packet.length == 8) {
                                controller.getConnectedDevice().resetAlarms();
                                controller.getConnectedDevice().setBrightnessA(packet[5] & 0xFF);
                                if ((packet[6] & 0x40) != 0x00) {
                                    controller.getConnectedDevice().setOverlayFlag(true);
                                }
                                if (packet[7] == 1) {
                                    controller.getConnectedDevice().setAlarmFlag(true);
                                } else {
                                    controller.getConnectedDevice().setAlarmFlag(false);
                                }

                                for (int i = 0; i < 8; ++i) {
                                    String alarmName = null;
                                    if (!controller.getConnectedDevice().isFolderSlotSet()) {
                                        switch (i) {
                                            case 0:
                                                alarmName = "";
                                                break;
                                            case 1:
                                                alarmName = "TOUCH";
                                                break;
                                            case 2:
                                                alarmName = "";
                                                break;
                                            case 3:
                                                alarmName = "SUB";
                                                break;
                                            case 4:
                                                alarmName = "DJ Sound";
                                                break;
                                            case 5:
                                                alarmName = "MICOM";
                                                break;
                                            case 6:
                                                alarmName = "";
                                                break;
                                            case 7:
                                                alarmName = "MAIN";
                                                break;
                                        }
                                    }

                                    if ((packet[6] & (1 << i)) != 0x00) {
                                        if (!controller.getConnectedDevice().isFolderSlotSet()) {
                                            controller.getConnectedDevice().addAlarmItem(new AlarmItem(alarmName, i));
                                        } else if (controller.getConnectedDevice().isFolderSlotSet() && i != 6) {
                                            controller.getConnectedDevice().addAlarmItem(new AlarmItem(alarmName, i));
                                        }
                                    }
                                }

                                if (controller.getConnectedDevice().getAlarmTotal() > 0) {
                                    sequence++;
                                    tempBuf = new byte[]{(byte) controller.getConnectedDevice()
                                            .getAlarmItem(controller.getConnectedDevice().getAlarmCount()).id, (byte) 7};
                                    startRetryTimer((byte) 0x0C, (byte) 1, 2, tempBuf);
                                } else if (controller.getConnectedDevice().isShuffleOn()) {
                                    Message keepAlive = handler.obtainMessage(88);
                                    handler.sendMessage(keepAlive);
                                    bootWaiting = false;
                                    if (responseTimer != null) {
                                        responseTimer.cancel();
                                        responseTimer = null;
                                    }
                                    Message connectedMsg = handler.obtainMessage(53);
                                    handler.sendMessage(connectedMsg);
                                } else {
                                    controller.getConnectedDevice().setFileFlag(true);
                                    Message fileListUpdated = handler.obtainMessage(66);
                                    handler.sendMessage(fileListUpdated);
                                    sendClockSync();
                                    bootWaiting = false;
                                    if (responseTimer != null) {
                                        responseTimer.cancel();
                                        responseTimer = null;
                                    }
                                    Message connectedMsg = handler.obtainMessage(53);
                                    handler.sendMessage(connectedMsg);
                                }
                            }
                            break;

                        case (byte) 1:
                            if ((sequence == 5 || sequence == 6 || controller.getConnectedDevice().isShuffleOn())
                                    && packet.length > 104) {
                                int targetId = packet[5] & 0xFF;
                                boolean idMatch = false;

                                for (int i = 0; i < controller.getConnectedDevice().getAlarmTotal(); ++i) {
                                    if (controller.getConnectedDevice().getAlarmItem(i).id == targetId
                                            && controller.getConnectedDevice().getAlarmItem(i).text4 == null) {
                                        idMatch = true;
                                        break;
                                    }
                                }

                                if (idMatch && packet[6] == 0x07 && textFieldsFit(packet)) {
                                    String titleText = "";
                                    String artistText = "";
                                    String albumText = "";
                                    String trackNameText = "";
                                    String alarmLabelText = "";
                                    String playlistNameText = "";

                                    switch (packet[7]) {
                                        case 0x00:
                                        case 0x02:
                                            tempBuf = new byte[packet[8]];
                                            byte[] tempBuf2 = new byte[packet[24]];
                                            byte[] tempBuf3 = new byte[packet[40]];
                                            byte[] tempBuf4 = new byte[packet[56]];
                                            byte[] tempBuf5 = new byte[packet[72]];
                                            byte[] tempBuf6 = new byte[packet[88]];

                                            System.arraycopy(packet, 9, tempBuf, 0, packet[8]);
                                            System.arraycopy(packet, 25, tempBuf2, 0, packet[24]);
                                            System.arraycopy(packet, 41, tempBuf3, 0, packet[40]);
                                            System.arraycopy(packet, 57, tempBuf4, 0, packet[56]);
                                            System.arraycopy(packet, 73, tempBuf5, 0, packet[72]);
                                            System.arraycopy(packet, 89, tempBuf6, 0, packet[88]);

                                            titleText = new String(tempBuf, Charset.forName("UTF-8"));
                                            artistText = new String(tempBuf2, Charset.forName("UTF-8"));
                                            albumText = new String(tempBuf3, Charset.forName("UTF-8"));
                                            trackNameText = new String(tempBuf4, Charset.forName("UTF-8"));
                                            alarmLabelText = new String(tempBuf5, Charset.forName("UTF-8"));
                                            playlistNameText = new String(tempBuf6, Charset.forName("UTF-8"));
                                            break;

                                        case 0x01:
                                            titleText = AppUtils.decodeUnicodeRange(packet, 9, packet[8] + 9);
                                            artistText = AppUtils.decodeUnicodeRange(packet, 25, packet[24] + 25);
                                            albumText = AppUtils.decodeUnicodeRange(packet, 41, packet[40] + 41);
                                            trackNameText = AppUtils.decodeUnicodeRange(packet, 57, packet[56] + 57);
                                            alarmLabelText = AppUtils.decodeUnicodeRange(packet, 73, packet[72] + 73);
                                            playlistNameText = AppUtils.decodeUnicodeRange(packet, 89, packet[88] + 89);
                                            break;
                                    }

                                    if (controller.getConnectedDevice().isFolderSlotSet()) {
                                        controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getAlarmCount()).labelText = trackNameText;
                                    }

                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getAlarmCount()).title = titleText;
                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getAlarmCount()).artist = artistText;
                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getAlarmCount()).album = albumText;
                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getAlarmCount()).trackName = trackNameText;
                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getAlarmCount()).text4 = alarmLabelText;
                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getAlarmCount()).playlistName = playlistNameText;
                                    controller.getConnectedDevice().setEchoFlag(packet[104] == 1);

                                    controller.getConnectedDevice().incrementAlarmIndex();

                                    if (controller.getConnectedDevice().getAlarmCount() == controller.getConnectedDevice().getAlarmTotal()) {
                                        controller.getConnectedDevice().setFileFlag(true);
                                        Message alarmComplete = handler.obtainMessage(66);
                                        handler.sendMessage(alarmComplete);
                                        if (responseTimer != null) {
                                            responseTimer.cancel();
                                            responseTimer = null;
                                        }
                                        if (!controller.getConnectedDevice().isShuffleOn()) {
                                            sendClockSync();
                                            bootWaiting = false;
                                            Message connectedMsg = handler.obtainMessage(53);
                                            handler.sendMessage(connectedMsg);
                                        }
                                    } else {
                                        tempBuf = new byte[]{(byte) controller.getConnectedDevice()
                                                .getAlarmItem(controller.getConnectedDevice().getAlarmCount()).id, (byte) 7};
                                        startRetryTimer((byte) 0x0C, (byte) 1, 2, tempBuf);
                                    }
                                }
                            }
                            break;
                    }
                    break;
            }
        }
    }
}
