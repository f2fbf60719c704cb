/*
 * Reassembles framed packets from a Bluetooth serial byte stream and routes each one to code that
 * updates the connected device's state or posts Android Handler messages. writeBuffer appends
 * incoming bytes to a 64 KiB ring buffer, and a BufferWatcher thread polls every 10 ms, calling
 * checkPacket to find a header, verify the checksum and pass the packet to processInputMessage.
 * processInputMessage dispatches on byte 2 (the group) and byte 3 (the command) to per-group
 * handlers or to message codes. While the static bootWaiting flag is set, startResponseTimer and
 * startRetryTimer resend a command every 3 s and post a reconnect message after the last retry.
 * start2 begins polling, and stop ends the watcher and firmware queue and resets the handshake
 * state.
 */
package com.lge.media.lgxboom.bluetooth.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.FileTransfer;
import com.lge.media.lgxboom.device.folderlist.FolderItem;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.settings.firmware.UpdateState;
import java.util.Timer;
import java.util.TimerTask;

public class BtPacketHandler {
    private final Handler handler;
    private final BTControllerService controller;
    private Timer timer;
    private BufferWatcher receiver;

    /**
     * Cleared while writeBuffer copies bytes and set again afterwards; the watcher only scans when
     * it is true, and checkPacket sets it true again before returning.
     */
    private boolean busy = false;
    /**
     * Write index into the ring buffer; wraps to 0 at 65536.
     */
    private int currentMode = 0;
    /**
     * Read index where the next header scan starts; advanced by checkPacket as bytes are consumed
     * or skipped.
     */
    private int lastMode = 0;
    /**
     * Number of written but not yet consumed bytes, capped at 65536.
     */
    private int count = 0;
    /**
     * Free space left in the ring; grows as checkPacket consumes bytes and is clamped at 0 by
     * writeBuffer.
     */
    private int bufferSize = 65536;
    private byte[] buffer = new byte[65536];
    private boolean awaitingFolderReply = false;
    private boolean awaitingFileReply = false;
    private boolean awaitingSubReply = false;
    private boolean replyPending = false;
    private long lastTimestamp = 0L;

    /**
     * Shared by both retry timers, so starting one cancels whichever is pending; the retry tasks
     * treat a null value as "stop".
     */
    private Timer responseTimer;
    /**
     * Static step number, printed when the handshake times out and reset to 0 by stop.
     */
    private static int sequence;
    /**
     * Static, so it is shared by every instance; it gates both retry tasks and the parseResponse
     * call in processInputMessage.
     */
    private static boolean bootWaiting;
    /**
     * Queue thread created and started by start2 and shut down by stop.
     */
    private FirmwareSendQueue callback;

    /**
     * Returns -1 when there is no controller or no connected device.
     */
    private byte getDeviceType() {
        return controller != null && controller.getConnectedDevice() != null ? controller.getConnectedDevice().getDeviceType() : (byte) -1;
    }

    /**
     * Requests the next page of the track list starting at the device's current index. Only one
     * list request may be outstanding: it returns without sending while isListRequesting is true
     * and sets the flag before sending. It sends for the first page (index 0), when the total is
     * still unknown (-1), or while the index is below the total.
     */
    private void sendTrackRequest() {
        if (controller != null && controller.getConnectedDevice() != null) {
            if (this.isSourceAvailable(controller.getConnectedDevice().getDeviceType()) && !controller.getConnectedDevice().isListRequesting()) {
                int trackIdx = controller.getConnectedDevice().getTrackListIndex();
                if (trackIdx == 0 || controller.getConnectedDevice().getTrackListTotal() == -1 || trackIdx < controller.getConnectedDevice().getTrackListTotal()) {
                    controller.getConnectedDevice().setListRequesting(true);
                    // Subtype 2 followed by the index big-endian; for example, index 300 gives
                    // bytes 0x02, 0x01, 0x2C.
                    byte[] payload = new byte[]{(byte) 2, (byte) (trackIdx >> 8), (byte) (trackIdx & 0xFF)};
                    this.controller.sendSppData(controller.getConnectedDevice().getDeviceType(), 0x15, 0x03, payload);
                }
            }
        }
    }

    /**
     * Requests a page of the current folder, using the folder item's id as the page number. Unlike
     * the track list, the bound is inclusive (page <= page count). Nothing is sent when the device
     * has no folder at the current index.
     */
    private void sendFolderInfo() {
        if (controller != null && controller.getConnectedDevice() != null) {
            if (this.isSourceAvailable(controller.getConnectedDevice().getDeviceType()) && !controller.getConnectedDevice().isListRequesting()) {
                FolderItem folder = controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getCurrentFolderIndex());
                if (folder != null) {
                    int page = folder.getFolderId();
                    if (page == 0 || page <= folder.getPageCount()) {
                        controller.getConnectedDevice().setListRequesting(true);
                        // Subtype 7, then the folder index and the page, each as two big-endian
                        // bytes; folder 1, page 3 gives 07 00 01 00 03.
                        byte[] payload = new byte[]{7, (byte) (controller.getConnectedDevice().getCurrentFolderIndex() >> 8), (byte) (controller.getConnectedDevice().getCurrentFolderIndex() & 0xFF), (byte) (page >> 8), (byte) (page & 0xFF)};
                        this.controller.sendSppData(controller.getConnectedDevice().getDeviceType(), 0x15, 0x05, payload);
                    }
                }
            }
        }
    }

    /**
     * Same request shape as the track list but with subtype 3. There is no unknown-total case, so
     * a total of 0 allows only the index-0 request.
     */
    private void sendSoundEffectRequest() {
        if (controller != null && controller.getConnectedDevice() != null) {
            if (this.isSourceAvailable(controller.getConnectedDevice().getDeviceType()) && !controller.getConnectedDevice().isListRequesting()) {
                int idx = controller.getConnectedDevice().getSoundEffectListIndex();
                if (idx == 0 || idx < controller.getConnectedDevice().getSoundEffectListTotal()) {
                    controller.getConnectedDevice().setListRequesting(true);
                    byte[] payload = new byte[]{3, (byte) (idx >> 8), (byte) (idx & 0xFF)};
                    this.controller.sendSppData(controller.getConnectedDevice().getDeviceType(), 0x15, 0x03, payload);
                }
            }
        }
    }

    /**
     * Addresses device type 0x41 directly instead of the connected device's type, and checks
     * source availability for that type.
     */
    private void sendDjRequest() {
        if (controller != null && controller.getConnectedDevice() != null) {
            if (this.isSourceAvailable((byte) 0x41) && !controller.getConnectedDevice().isListRequesting()) {
                int idx = controller.getConnectedDevice().getDjListIndex();
                if (idx == 0 || idx < controller.getConnectedDevice().getDjListTotal()) {
                    controller.getConnectedDevice().setListRequesting(true);
                    byte[] payload = new byte[]{2, (byte) (idx >> 8), (byte) (idx & 0xFF)};
                    this.controller.sendSppData(0x41, 0x15, 0x03, payload);
                }
            }
        }
    }

    /**
     * Folder-page request like sendFolderInfo, but it reads the DJ folder list and always targets
     * device type 0x41.
     */
    private void sendDjFolderInfo() {
        if (controller != null && controller.getConnectedDevice() != null) {
            if (this.isSourceAvailable((byte) 0x41) && !controller.getConnectedDevice().isListRequesting()) {
                FolderItem folder = controller.getConnectedDevice().getDjFolder(controller.getConnectedDevice().getCurrentDjFolderIndex());
                if (folder != null) {
                    int page = folder.getFolderId();
                    if (page == 0 || page <= folder.getPageCount()) {
                        controller.getConnectedDevice().setListRequesting(true);
                        byte[] payload = new byte[]{7, (byte) (controller.getConnectedDevice().getCurrentDjFolderIndex() >> 8), (byte) (controller.getConnectedDevice().getCurrentDjFolderIndex() & 0xFF), (byte) (page >> 8), (byte) (page & 0xFF)};
                        this.controller.sendSppData(0x41, 0x15, 0x05, payload);
                    }
                }
            }
        }
    }

    /**
     * Uses its own equalizer in-flight flag, so it can run while a list request is pending.
     */
    private void sendEqualizerRequest() {
        if (controller != null && controller.getConnectedDevice() != null) {
            if (!controller.getConnectedDevice().isEqualizerRequesting()) {
                int idx = controller.getConnectedDevice().getEqualizerListIndex();
                if (idx == 0 || idx < controller.getConnectedDevice().getEqualizerListTotal()) {
                    controller.getConnectedDevice().setEqualizerRequesting(true);
                    // Only the low byte of the index is sent, so index 260 goes out as 0x04; the
                    // trailing byte is always 0.
                    byte[] payload = new byte[]{0x01, (byte) (idx & 0xFF), 0};
                    this.controller.sendSppData(131, 50, 2, payload);
                }
            }
        }
    }

    /**
     * Calls stop first so any previous watcher and queue end before new ones start. Constructing a
     * BufferWatcher also resets the ring buffer, which discards unread bytes. running is set
     * before start so the loop does not exit at once.
     */
    public void start2() {
        this.stop();
        this.receiver = new BufferWatcher();
        this.receiver.setActive(true);
        this.receiver.start();
        this.callback = new FirmwareSendQueue();
        this.callback.start();
    }

    /**
     * Sends the two-byte command immediately (delay 0) and then every 3000 ms. A send happens at
     * 0, 3 and 6 s, and the run at 9 s finds retries at 3 and gives up. While bootWaiting is false
     * each run does nothing, but the timer keeps firing until it is replaced.
     */
    public void startResponseTimer(final byte devType, final byte msgId) {
        // Resends the command every 3 seconds; gives up after three retries without a response.
        TimerTask task = new TimerTask() {
            int retries = 0;

            @Override
            public void run() {
                if (responseTimer != null && BtPacketHandler.bootWaiting) {
                    if (retries > 2) {
                        responseTimer.cancel();
                        responseTimer = null;
                        Logger.getInstance().logInfo(1, "init process error : NO RESPONSE, step " + sequence);
                        // On give-up it sends a 0x00/0xFF/0x00 packet, re-initialises the serial
                        // client, marks the connection state with the maximum reconnect attempts,
                        // and posts message 52 carrying the last device address and name.
                        controller.sendSppPacket(0x00, 0xFF, 0x00);
                        controller.getSppClient().init2();
                        LgxBoomBaseActivity.setConnectionState(LgxBoomBaseActivity.maxReconnectAttempts);
                        Message msg = handler.obtainMessage(52);
                        Bundle data = new Bundle();
                        data.putString("last_deviceaddress", controller.getDeviceAddress());
                        data.putString("last_devicename", controller.getDeviceName());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        ++retries;
                        controller.sendSppCommand2(devType, msgId);
                    }
                }
            }
        };
        // Cancels any earlier timer so only one retry sequence runs; this also replaces one
        // started by startRetryTimer.
        if (this.responseTimer != null) {
            this.responseTimer.cancel();
            this.responseTimer = null;
        }

        this.responseTimer = new Timer();
        this.responseTimer.schedule(task, 0L, 3000L);
    }

    /**
     * Same retry and give-up schedule as startResponseTimer, but each attempt resends a full data
     * command with its payload. It shares responseTimer, so calling either method replaces the
     * other's pending sequence.
     */
    public void startRetryTimer(final byte devType, final byte group, final int cmdId, final byte[] payload) {
        TimerTask task = new TimerTask() {
            int retries = 0;

            @Override
            public void run() {
                if (responseTimer != null && BtPacketHandler.bootWaiting) {
                    if (retries > 2) {
                        responseTimer.cancel();
                        responseTimer = null;
                        Logger.getInstance().logInfo(1, "init process error : NO RESPONSE, step " + sequence);
                        controller.sendSppPacket(0x00, 0xFF, 0x00);
                        controller.getSppClient().init2();
                        LgxBoomBaseActivity.setConnectionState(LgxBoomBaseActivity.maxReconnectAttempts);
                        Message msg = handler.obtainMessage(52);
                        Bundle data = new Bundle();
                        data.putString("last_deviceaddress", controller.getDeviceAddress());
                        data.putString("last_devicename", controller.getDeviceName());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        ++retries;
                        controller.sendSppData(devType, group, cmdId, payload);
                    }
                }
            }
        };
        if (this.responseTimer != null) {
            this.responseTimer.cancel();
            this.responseTimer = null;
        }

        this.responseTimer = new Timer();
        this.responseTimer.schedule(task, 0L, 3000L);
    }

    /**
     * Copies the first len bytes of data into the ring at currentMode, wrapping at 65536; data
     * must hold at least len bytes. If more than 65536 unread bytes build up, the oldest unread
     * bytes are overwritten while count stays capped.
     */
    public void writeBuffer(int len, byte[] data) {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "MainView : writeBufferRequest()");
        Logger.getInstance().logInfo(1, "MainView : writeBufferRequest() => size_of_RcvData : " + len);
        this.busy = false;

        for (int i = 0; i < len; ++i) {
            this.buffer[this.currentMode++] = data[i];
            if (this.currentMode == 65536) {
                this.currentMode = 0;
            }
        }

        // For example, with 65,530 unread bytes and 10 new ones, count becomes 65,540 and is then
        // clamped to 65,536.
        this.count = this.count + len;
        Logger.getInstance().logInfo(1, "MainView : writeBufferRequest() => writtenBufferCount : " + this.count);
        if (this.count > 65536) {
            this.count = 65536;
        }

        // Free space shrinks by len and stops at 0 rather than going negative.
        this.bufferSize = this.bufferSize - len;
        Logger.getInstance().logInfo(1, "MainView : writeBufferRequest() => remainedBufferCount : " + this.bufferSize);
        if (this.bufferSize < 0) {
            this.bufferSize = 0;
        }

        // Signals the watcher thread that new bytes are ready to scan.
        this.busy = true;
        Logger.getInstance().logInfo(0, "***********************************************************************");
    }

    /**
     * Sets the static handshake flag; true enables retry sends and the parseResponse pass for
     * every instance.
     */
    public void setActive(boolean wait) {
        BtPacketHandler.bootWaiting = wait;
    }

    /**
     * Stops the watcher by clearing its running flag and interrupting its sleep. responseTimer is
     * left running, but its task does nothing once bootWaiting is false here.
     */
    public void stop() {
        if (this.receiver != null) {
            this.receiver.setActive(false);
            this.receiver.interrupt();
            this.receiver = null;
        }

        bootWaiting = false;
        sequence = 0;
        if (this.callback != null) {
            this.callback.shutdown();
            this.callback = null;
        }
    }

    /**
     * Layout relied on: byte 2 is the group, byte 3 the command, byte 4 the payload length and the
     * payload starts at byte 5. Packets of 4 bytes or fewer, or arriving with no connected device,
     * are ignored.
     */
    public void processInputMessage(int len, byte[] data) {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "MainView : InputMessage_Process() ");
        Logger.getInstance().logInfo(0, "***********************************************************************");
        if (controller != null && controller.getConnectedDevice() != null && data.length > 4) {
            Message msg;
            // Negative labels are group bytes above 0x7F read as signed Java bytes; for example,
            // -96 matches 0xA0.
            switch (data[2]) {
                case 0:
                    this.handlePacket(len, data);
                    break;
                case 7:
                case 8:
                case 9:
                case -96:
                    this.inputProcess2(len, data);
                    break;
                case 10:
                case 16:
                case 32:
                case 48:
                case 64:
                case 65:
                    this.handleFrame(len, data);
                    break;
                case 12:
                    // Group 12 command 2 reports a byte chosen by subtype; 3 reports an update
                    // error; 4 posts message 81; 5 reports a progress byte; 6 sets the transfer
                    // chunk size.
                    switch (data[3]) {
                        case 2:
                            if (data.length < 6) {
                                break;
                            }
                            switch (data[5]) {
                                case 2:
                                    if (data.length < 7) {
                                        break;
                                    }
                                    // Sources 0, 1 and 3 post message 78, and sources 2 and 4 post
                                    // message 95, each with byte 6 as an unsigned value; any other
                                    // source posts nothing.
                                    switch (controller.getConnectedDevice().getPlaybackSource()) {
                                        case 0:
                                        case 1:
                                        case 3:
                                            msg = handler.obtainMessage(78);
                                            msg.arg1 = data[6] & 0xFF;
                                            handler.sendMessage(msg);
                                            break;
                                        case 2:
                                        case 4:
                                            msg = handler.obtainMessage(95);
                                            msg.arg1 = data[6] & 0xFF;
                                            handler.sendMessage(msg);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    handler.sendEmptyMessage(79);
                                    break;
                                case 4:
                                    if (data.length < 7) {
                                        break;
                                    }
                                    msg = handler.obtainMessage(80);
                                    msg.arg1 = data[6] & 0xFF;
                                    handler.sendMessage(msg);
                                    break;
                            }
                            break;
                        case 3:
                            if (controller.getFirmwareInfo() != null) {
                                // Defaults to 1 when the length byte is zero or byte 5 is missing;
                                // bytes are masked, so 0xFF reads as 255.
                                int reason = 1;
                                if (data[4] > 0 && data.length > 5) {
                                    reason = data[5] & 0xFF;
                                }

                                // Reason 2 always sets LOW_BATTERY. Otherwise the failure state
                                // depends on the current phase: downloading maps to CDN_FAILED,
                                // and transferring or flashing maps to BT_TRANSFER_FAILED. Any
                                // other status is left as it is.
                                if (reason == 2) {
                                    controller.getFirmwareInfo().setStatus(UpdateState.UpdateStatus.LOW_BATTERY);
                                } else if (controller.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.CDN_DOWNLOADING) {
                                    controller.getFirmwareInfo().setStatus(UpdateState.UpdateStatus.CDN_FAILED);
                                } else if (controller.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.BT_TRANSFERRING ||
                                    controller.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.FLASHING) {
                                    controller.getFirmwareInfo().setStatus(UpdateState.UpdateStatus.BT_TRANSFER_FAILED);
                                }

                                // The reason goes in the message object as an Integer, not in
                                // arg1.
                                msg = handler.obtainMessage(87, Integer.valueOf(reason));
                                handler.sendMessage(msg);
                            }
                            break;
                        case 4:
                            handler.sendEmptyMessage(81);
                            break;
                        case 5:
                            if (controller.getFirmwareInfo() != null && data.length > 6) {
                                msg = handler.obtainMessage(96);
                                msg.arg1 = data[6] & 0xFF;
                                handler.sendMessage(msg);
                            }
                            break;
                        case 6:
                            if (controller.getFirmwareInfo() != null && controller.getFirmwareTransfer() != null && data.length > 6) {
                                // Big-endian chunk size from bytes 5–6; bytes 0x02, 0x00 give 512.
                                // Resetting the waiting state to 0 follows the new size.
                                int size = (data[5] & 255) << 8 | data[6] & 255;
                                controller.getFirmwareTransfer().setChunkSize(size);
                                controller.getFirmwareTransfer().setWaitingState(0);
                            }
                            break;
                    }
                    break;
                case 13:
                    this.handlePacket2(len, data);
                    break;
                case 14: {
                    // Result of a file push; stays null when no status is to be reported.
                    FileTransfer.TransferResult result = null;
                    // Commands 0 and 1 need exactly one payload byte (total length 6). Status 0
                    // means success and 1 means failure, except that success for command 0 posts
                    // message 91 and sets no result.
                    switch (data[3]) {
                        case 0:
                            if ((data[4] & 255) == 1 && data.length == 6 && controller.getDeviceInfo() != null) {
                                switch (data[5]) {
                                    case 0:
                                        handler.sendEmptyMessage(91);
                                        break;
                                    case 1:
                                        if (controller.getDeviceInfo() != null) {
                                            result = FileTransfer.TransferResult.OPP_FAILED;
                                        }
                                        break;
                                }
                            }
                            break;
                        case 1:
                            if ((data[4] & 255) == 1 && data.length == 6) {
                                switch (data[5]) {
                                    case 0:
                                        if (controller.getDeviceInfo() != null) {
                                            result = FileTransfer.TransferResult.COMPLETE;
                                        }
                                        break;
                                    case 1:
                                        if (controller.getDeviceInfo() != null) {
                                            result = FileTransfer.TransferResult.OPP_FAILED;
                                        }
                                        break;
                                }
                            }
                            break;
                        case 2:
                            if (controller.getDeviceInfo() != null) {
                                // A status byte of 1 with at least one payload byte selects the
                                // unsupported-format failure; anything else, including an empty
                                // payload, is a generic failure.
                                if ((data[4] & 255) >= 1 && data.length > 5 && data[5] == 1) {
                                    result = FileTransfer.TransferResult.OPP_FAILED_NOT_SUPPORT_FORMAT;
                                } else {
                                    result = FileTransfer.TransferResult.OPP_FAILED;
                                }
                            }
                            break;
                    }

                    // result is only assigned after getDeviceInfo was checked non-null, so the
                    // setState call here has a device info object.
                    if (result != null) {
                        controller.getDeviceInfo().setState(result);
                        msg = handler.obtainMessage(92);
                        handler.sendMessage(msg);
                    }
                    break;
                }
                case -112:
                case -80:
                case -79:
                case -64:
                case -63:
                case -62:
                case -61:
                case -48:
                case -47:
                case -32:
                case 80:
                case 81:
                case 82:
                case 96:
                    this.handleStatus(len, data);
                    break;
                case -127:
                case -126:
                    this.handleRadioMessage(len, data);
                    break;
                case -125:
                    this.handlePresetMessage(len, data);
                    break;
            }

            // Second pass, run for every packet after the dispatch above: groups other than 0, 12
            // and 13 also go to handleResponse, and during the handshake every packet, including
            // those groups, also goes to parseResponse.
            byte packetType = data[2];
            switch (packetType) {
                default:
                    if (packetType != 0) {
                        switch (packetType) {
                            case 0xC:
                            case 0xD:
                                break;
                            default:
                                this.handleResponse(len, data);
                                break;
                        }
                    }

                    if (BtPacketHandler.bootWaiting) {
                        this.parseResponse(len, data);
                    }
            }

        }
    }

    /**
     * Consumes at most one frame per call and then returns; the watcher calls again on its next
     * tick. Bytes that do not start a header are dropped one at a time. If a header is found but
     * the whole frame has not arrived, it returns with lastMode still on the header, so the scan
     * resumes there once more bytes arrive.
     */
    public void checkPacket() {
        Logger.getInstance().logInfo(0, "************************************START Check_Packet******************************************");
        Logger.getInstance().logInfo(0, "MainView : WatchBufferThread => Check_Packet()");
        Logger.getInstance().logInfo(1, "MainView : WatchBufferThread => Check_Packet() => writtenBufferCount : " + this.count);

        // Scans the ring buffer for an "AT" header; byte 4 is the payload length and the
        // last byte is the two's-complement checksum over the length byte and payload.
        for (int i = 0; i < this.count - 5; ++i) {
            Logger.getInstance().logInfo(0, "******************Loop Start******************* => " + (this.count - 5));
            if (this.buffer[this.lastMode] == 65 && this.buffer[(this.lastMode + 1) % 65536] == 84) {
                // The length byte is signed; masking gives the range 0–255, so 0x90 (-112) becomes
                // 144.
                int length = this.buffer[(this.lastMode + 4) % 65536];
                if ((length & 128) > 0) {
                    length &= 255;
                }

                // A frame is two header bytes, the group and command bytes, the length byte, the
                // payload and one checksum byte, which is length + 6 bytes in all.
                if (length + 6 <= this.count) {
                    byte checkSum = 0;

                    // Sums the length byte and the payload; for length 2 with payload 0x10, 0x05
                    // the sum is 0x17, and negating gives 0xE9, which must equal the last byte.
                    for (int pos = 0; pos < length + 1; ++pos) {
                        checkSum = (byte) (checkSum + this.buffer[(this.lastMode + 4 + pos) % 65536]);
                    }

                    checkSum = (byte) (~checkSum + 1);
                    Logger.getInstance().logInfo(1, "MainView : WatchBufferThread => Check_Packet() => CheckSum : " + checkSum);
                    byte receivedCheckSum = this.buffer[(this.lastMode + length + 6 - 1) % 65536];
                    Logger.getInstance().logInfo(1, "MainView : WatchBufferThread => Check_Packet() => Received_CheckSum : " + receivedCheckSum);
                    if (checkSum == receivedCheckSum) {
                        // The copied packet omits the checksum byte, so it is length + 5 bytes
                        // long and starts at the header.
                        byte[] packet = new byte[length + 6 - 1];

                        for (int pos = 0; pos < packet.length; ++pos) {
                            packet[pos] = this.buffer[(this.lastMode + pos) % 65536];
                        }

                        Logger.getInstance().logInfo(0, "**************************************Received Data***************************************");
                        StringBuilder sb = new StringBuilder();

                        for (int pos = 0; pos < packet.length; ++pos) {
                            sb.append(Integer.toHexString(packet[pos] & 0xFF));
                            sb.append(" ");
                        }
                        Logger.getInstance().logInfo(1, "MainView : WatchBufferThread => Check_Packet() => packet_buffer : " + sb.toString());
                        Logger.getInstance().logInfo(0, "******************************************************************************************");
                        this.processInputMessage(length + 6 - 1, packet);
                    }

                    // Advances past the whole frame even when the checksum does not match, so a
                    // corrupt frame is dropped rather than scanned again.
                    this.lastMode += length + 6;
                    Logger.getInstance().logInfo(2, "MainView : WatchBufferThread => Check_Packet() => ptrReadBuffer : " + this.lastMode);
                    if (this.lastMode >= 65536) {
                        this.lastMode %= 65536;
                    }

                    this.count = this.count - (length + 6);
                    this.bufferSize = this.bufferSize + (length + 6);
                    this.busy = true;
                    return;
                } else {
                    this.busy = true;
                    return;
                }
            }

            // No header at lastMode: one byte is discarded and the read index moves forward with
            // wrap-around.
            --this.count;
            ++this.bufferSize;
            ++this.lastMode;
            if (this.lastMode >= 65536) {
                this.lastMode %= 65536;
            }

            Logger.getInstance().logInfo(0, "******************Loop End*******************");
        }

        Logger.getInstance().logInfo(0, "**********************************END OF Check_Packet*************************************");
    }

    /**
     * Reports the static handshake flag, not whether the watcher thread is running.
     */
    public boolean isRunning() {
        return bootWaiting;
    }

    public Timer getTimer() {
        return this.timer;
    }

    /**
     * Polling thread whose constructor resets the outer ring-buffer indices, counters and storage.
     * Creating one therefore discards any bytes not yet consumed.
     */
    class BufferWatcher extends Thread {
        boolean running;

        public BufferWatcher() {
            BtPacketHandler.this.busy = false;
            BtPacketHandler.this.currentMode = 0;
            BtPacketHandler.this.lastMode = 0;
            BtPacketHandler.this.count = 0;
            BtPacketHandler.this.bufferSize = 65536;
            BtPacketHandler.this.buffer = new byte[65536];
        }

        public void setActive(boolean enabled) {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "MainView : WatchBufferThread => Running()");
            Logger.getInstance().logInfo(0, "***********************************************************************");
            this.running = enabled;
        }

        @Override
        public void run() {
            Logger.getInstance().logInfo(0, "***********************************************************************");
            Logger.getInstance().logInfo(0, "MainView : WatchBufferThread => run()");
            Logger.getInstance().logInfo(0, "***********************************************************************");

            while (this.running) {
                try {
                    // At least 6 bytes are needed, the size of a frame with an empty payload, and
                    // scanning waits until writeBuffer has finished a chunk.
                    if (BtPacketHandler.this.count >= 6 && BtPacketHandler.this.busy) {
                        BtPacketHandler.this.checkPacket();
                    }

                    sleep(10L);
                } catch (InterruptedException e) {
                    Logger.getInstance().logInfo(1, e.toString());
                }
            }

        }
    }
}
