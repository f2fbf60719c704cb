/*
 * Turns source codes reported by a connected audio device into localized navigation labels, and
 * tells whether a given source is usable. Every lookup goes through the controller service: it
 * supplies both the connected device, whose feature flags and source status steer the choices, and
 * the Android context used to read string resources. The constructor also stores a Handler and
 * allocates a byte buffer, and the class declares flags, timers and counters for request and reply
 * tracking, which the frame parser below uses. Both lookups check the controller and
 * the device first, so they can be called before any device is connected.
 */
package com.lge.media.lgxboom.bluetooth.protocol;

import android.os.Handler;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.log.Logger;
import android.os.Bundle;
import android.os.Message;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.device.djmode.DjModeItem;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.settings.firmware.AlarmItem;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.settings.alarmnsleep.AlarmInfo;
import com.lge.media.lgxboom.bluetooth.controller.ProtocolTypes;
import com.lge.media.lgxboom.device.djmode.DjModeEntry;
import com.lge.media.lgxboom.device.soundeffect.EqBand;
import com.lge.media.lgxboom.device.soundeffect.EqPreset;
import com.lge.media.lgxboom.device.soundeffect.SoundEffectItem;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.device.multijukebox.JukeboxEntry;
import com.lge.media.lgxboom.device.multijukebox.MultiJukeboxInfo;
import com.lge.media.lgxboom.playback.BasePlaybackService.RepeatMode;
import com.lge.media.lgxboom.device.filelist.DeviceFileItem;
import com.lge.media.lgxboom.device.folderlist.FolderItem;
import android.provider.Settings;
import com.lge.media.lgxboom.MediaApplication;
import com.lge.media.lgxboom.device.radio.RadioPreset;
import com.lge.media.lgxboom.device.radio.RadioStation;
import com.lge.media.lgxboom.device.FileTransfer;
import com.lge.media.lgxboom.settings.firmware.UpdateState;
import com.lge.media.lgxboom.bluetooth.protocol.FirmwareSendQueue.QueuedMessage;

import java.util.Timer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.Calendar;

public class BtPacketHandler {

    private static final byte ALARM_FRAME = 0x20;
    private static final byte ALARM_INFO = 0x22;
    private static final byte BATTERY_FRAME = 0x07;
    private static final byte EXT_INFO = 0x21;
    private static final byte LEVEL_FRAME = 0x19;
    private static final byte MAC_FRAME = 0x14;
    private static final byte PAIR_FRAME = 0x16;
    private static final byte PG_COMMAND = 0x0b;
    private static final byte SOE_COMMAND = 0x02;
    private static final byte TITLE_DOT = 0x11;
    private static final int UNSIGNED_MAX = 255;
    private static final byte VERSION_INFO = 0x01;
    private static final byte VOLUME_FRAME = 0x10;

    /**
     * Message codes posted to the handler for particular replies, instead of the shared code 69
     * used at the end of handleStateReply.
     */
    public static final int LCD_NOTICE_JUKEBOX_ORDER = 82;
    public static final int LCD_NOTICE_SUBWOOFERLEVEL = 63;
    public static final int LCD_NOTICE_TRACK_VALIDITY = 110;
    public static final int LCD_OPENNOTICE = 105;
    /**
     * Used as the index of the payload-length byte; the payload starts one byte later, so a frame
     * with a one-byte payload is 6 bytes long.
     */
    public static final int MID_FRAME_SIZE = 4;

    /**
     * Set once in the constructor. Both lookups test it for null before use, because a null
     * controller would otherwise fail on the first device call.
     *
     * Source of the speaker device that every branch writes into; state is always set before any
     * message is posted, so a receiver sees the updated values.
     *
     * Supplies the device model that every branch reads and writes, and the sendSppData,
     * sendSppCommand and sendSppCommand2 calls used for follow-up requests.
     *
     * Provides the connected device that receives every decoded value, and sends the abort command
     * through sendSppCommand.
     *
     * Supplies the connected-device model that every handler reads and writes, the Android context
     * for settings, and the outgoing send methods; being final, it is assigned once per instance.
     */
    private final BTControllerService controller;

    /**
     * Queue thread created and started by start and shut down by stop.
     */
    private FirmwareSendQueue callback;
    /**
     * Receives at most one Message per packet. The what code (0x38, 0x3F, 0x45, 0x48, 0x49, 0x4C,
     * 0x56, 0x5E, 0x69 or 0x6A) separates groups of updates, and arg1, arg2 or obj carry extra
     * detail for a few commands.
     *
     * Every update ends with a message posted here. Because sendMessage only queues it, listeners
     * run later on the handler's own thread, never inside handleFrame.
     *
     * Target for every notification; messages are built with obtainMessage, so they come from the
     * Handler's pool with this handler already set as their target.
     */
    private final Handler handler;
    private Timer timer;
    /**
     * Shared by both retry timers, so starting one cancels whichever is pending; the retry tasks
     * treat a null value as "stop".
     */
    private Timer responseTimer;
    private BufferWatcher receiver;


    /**
     * Static, so this flag and the sequence counter below are shared by every instance in the
     * process, not kept per connection.
     *
     * Static, so it is shared by every instance; it gates both retry tasks and the parseResponse
     * call in processInputMessage.
     */
    private static boolean bootWaiting = false;
    /**
     * Static, so one counter is shared by every instance in the process rather than kept per
     * handler.
     *
     * Static step number, printed when the handshake times out and reset to 0 by stop.
     */
    private static int sequence = 0;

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
    private volatile int count = 0;

    /**
     * Sets the length of the buffer allocated in the constructor. The array is created once there,
     * so changing this value later does not resize it.
     *
     * 64 * 1024 is 65536 bytes.
     *
     * Free space left in the ring; grows as checkPacket consumes bytes and is clamped at 0 by
     * writeBuffer.
     */
    private int bufferSize = 0x10000; // 64 KiB
    private byte[] buffer;

    /**
     * Set when a folder entry (sub 2) arrives out of order. When the abort is acknowledged, this
     * flag is checked first and selects the first resend; all three flags are then cleared
     * together.
     */
    private boolean awaitingFolderReply = false;
    /**
     * Set when a folder-file entry (sub 7) does not match the selected folder's next index. On
     * acknowledgement it selects sendFolderInfo in the main branch or sendDjFolderInfo in the
     * secondary branch.
     */
    private boolean awaitingFileReply = false;
    /**
     * Set when a device-wide file entry (sub 3) arrives out of order. Only the main branch's
     * acknowledgement reads it, and it then selects sendSoundEffectRequest.
     */
    private boolean awaitingSubReply = false;
    /**
     * True while one throttling thread is pending, so a burst of station packets starts only one
     * thread; later packets in the burst still update the search text.
     */
    private boolean awaitingReply = false;
    /**
     * Wall-clock time of the last throttled station update; the worker threads in
     * handleRadioMessage wait until 200 ms or 1000 ms have passed since this time, then overwrite
     * it.
     */
    private long lastTimestamp = 0;
    /**
     * Set when a preset-list entry shows that the device count differs from the reported index and
     * a re-request was sent; the completion packet (data[5] == 15) reads and clears it to decide
     * whether to follow up with sendEqualizerRequest.
     */
    private boolean active = false;
    private boolean closed = false;
    private boolean cancelled = false;

    /**
     * The buffer is allocated before the references are stored, so every instance starts with a
     * zero-filled array of bufferSize bytes.
     */
    public BtPacketHandler(Handler handler, BTControllerService controller) {

        buffer = new byte[bufferSize];
        this.controller = controller;
        this.handler = handler;
    }

    // Maps a source code to its display name; "" for unknown codes, null without a device or on error.
    private String getSourceName(byte name) {
        // Starts as the empty string, so a code that matches no case below returns "" rather than
        // null. Callers can then tell an unknown code apart from a missing device.
        String result = "";
        // Without a controller or a connected device, the method skips the switch and reaches the
        // final return null.
        if (controller != null && controller.getConnectedDevice() != null) {
            try {
                // Byte is signed in Java, so any code above 127 arrives negative. For example,
                // 0xD0 is matched by case -48 and 0x90 by case -112.
                switch (name) {
                    case 64:
                        // The connected device's feature flags decide between a numbered label and
                        // the generic USB label. Code 64 checks feature 5 and code 65 checks
                        // feature 4.
                        if (controller.getConnectedDevice().isFlagAt(5)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_usb1);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_usb);
                        }

                        break;
                    case 65:
                        if (controller.getConnectedDevice().isFlagAt(4)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_usb2);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_usb);
                        }

                        break;
                    case 48:
                        // Context.getString reads the same resource as getResources().getString,
                        // so this shorter form gives the same text as the other cases.
                        result = controller.getContext().getString(R.string.navigation_sd);
                        break;
                    case 32:
                        result = controller.getContext().getResources().getString(R.string.navigation_ipod);
                        break;
                    case 7:
                        result = controller.getContext().getResources().getString(R.string.navigation_bluetooth);
                        break;
                    case 8:
                        result = controller.getContext().getResources().getString(R.string.navigation_app);
                        break;
                    case 9:
                        result = controller.getContext().getResources().getString(R.string.navigation_lgtv);
                        break;
                    case 10:
                        result = controller.getContext().getResources().getString(R.string.navigation_soundcapsule);
                        break;
                    case 16:
                        if (controller.getConnectedDevice().isDvdSupported()) {
                            // Goes through the getResourceString helper, which does the same
                            // context lookup.
                            result = getResourceString(R.string.navigation_dvd_cd);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_cd);
                        }
                        break;
                    case -48:
                        // usesLgOptical is tested before the feature flag, so a device that
                        // reports it always gets the navigation_lg_opt label, whatever feature 22
                        // says.
                        if (controller.getConnectedDevice().usesLgOptical()) {
                            result = controller.getContext().getResources().getString(R.string.navigation_lg_opt);
                        } else if (controller.getConnectedDevice().isFlagAt(22)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_opt1);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_opt);
                        }
                        break;
                    case -47:
                        if (controller.getConnectedDevice().usesLgOptical()) {
                            result = controller.getContext().getResources().getString(R.string.navigation_lg_opt);
                        } else if (controller.getConnectedDevice().isFlagAt(21)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_opt2);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_opt);
                        }
                        break;
                    case -32:
                        result = controller.getContext().getResources().getString(R.string.navigation_coax);
                        break;
                    case -64:
                        // Each HDMI code shows its numbered label only when the device reports one
                        // of the other two HDMI features. Traced: code -63 with feature 18 gives
                        // navigation_hdmi2, and the same code without feature 18 or 20 gives plain
                        // navigation_hdmi.
                        if (controller.getConnectedDevice().isFlagAt(19)
                                || controller.getConnectedDevice().isFlagAt(20)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi1);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi);
                        }
                        break;
                    case -63:
                        if (controller.getConnectedDevice().isFlagAt(18)
                                || controller.getConnectedDevice().isFlagAt(20)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi2);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi);
                        }
                        break;
                    case -62:
                        if (controller.getConnectedDevice().isFlagAt(18)
                                || controller.getConnectedDevice().isFlagAt(19)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi3);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_hdmi);
                        }
                        break;
                    case -61:
                        result = controller.getContext().getResources().getString(R.string.navigation_arc);
                        break;
                    case 96:
                        // A device without aux input labels code 96 as navigation_portable. With
                        // aux input, feature 6 or 17 picks the numbered aux1 label.
                        if (controller.getConnectedDevice().hasAuxInput()) {
                            if (controller.getConnectedDevice().isFlagAt(6) || controller.getConnectedDevice().isFlagAt(17)) {
                                result = controller.getContext().getResources().getString(R.string.navigation_aux1);
                            } else {
                                result = controller.getContext().getResources().getString(R.string.navigation_aux);
                            }
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_portable);
                        }

                        break;
                    case 82:
                        // Traced: features 8 and 6 together with aux input give aux3. Feature 8
                        // and aux input without 6 give aux2, and feature 6 alone also gives aux2.
                        // Any other combination gives plain aux.
                        if (controller.getConnectedDevice().isFlagAt(8) && controller.getConnectedDevice().hasAuxInput()) {
                            if (controller.getConnectedDevice().isFlagAt(6)) {
                                result = controller.getContext().getResources().getString(R.string.navigation_aux3);
                            } else {
                                result = controller.getContext().getResources().getString(R.string.navigation_aux2);
                            }
                        } else if (controller.getConnectedDevice().isFlagAt(6)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_aux2);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_aux);
                        }

                        break;
                    case 80:
                        // Feature 8 with aux input wins over feature 17, so a device that has both
                        // gets navigation_aux2, not aux1.
                        if (controller.getConnectedDevice().isFlagAt(8) && controller.getConnectedDevice().hasAuxInput()) {
                            result = controller.getContext().getResources().getString(R.string.navigation_aux2);
                        } else if (controller.getConnectedDevice().isFlagAt(17)) {
                            result = controller.getContext().getResources().getString(R.string.navigation_aux1);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_aux);
                        }
                        break;
                    case 81:
                        result = controller.getContext().getResources().getString(R.string.navigation_aux_mic);
                        break;
                    case -112:
                        result = controller.getContext().getResources().getString(R.string.navigation_airplay);
                        break;
                    case -79:
                        result = controller.getContext().getResources().getString(R.string.navigation_tv_woofer);
                        break;
                    case -80:
                        result = controller.getContext().getResources().getString(R.string.navigation_tv_rear);
                        break;
                    case -125:
                        result = controller.getContext().getResources().getString(R.string.navigation_dab);
                        break;
                    case -127:
                        // Only model type 32 gets the navigation_fm label. Every other model type
                        // gets navigation_fm_radio.
                        if (controller.getConnectedDevice().getModelCode() == 32) {
                            result = controller.getContext().getResources().getString(R.string.navigation_fm);
                        } else {
                            result = controller.getContext().getResources().getString(R.string.navigation_fm_radio);
                        }
                        break;
                    case -126:
                        result = controller.getContext().getResources().getString(R.string.navigation_am_radio);
                        break;
                    case -96:
                        result = controller.getContext().getResources().getString(R.string.navigation_android);
                        break;
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                result = null;

            }
            return result;
        }
        return null;
    }

    /**
     * Reads the string through the controller's context and does not check the controller for
     * null. Unlike getSourceName, it throws if the controller is missing.
     */
    private String getResourceString(int resId) {
        return controller.getContext().getString(resId);
    }

    /**
     * Fills the resource's format arguments with param through Context.getString(int, Object...).
     * For a resource whose text holds one %s, param replaces that placeholder.
     */
    private String getFormattedString(int resId, String param) {
        return controller.getContext().getString(resId, param);
    }

    /**
     * Returns false whenever no device is connected, so an absent device never makes a source look
     * usable.
     */
    private boolean isSourceAvailable(byte source) {
        if (controller != null && controller.getConnectedDevice() != null) {
            // Only status 2 or status 4 counts as available, and every other status returns false.
            // The status is read twice, once for each comparison.
            return controller.getConnectedDevice().getSourceValue(source) == 2
                    || controller.getConnectedDevice().getSourceValue(source) == 4;
        }
        return false;
    }

    // Handles a packet received from the speaker; buffer[3] holds the command id.
    private void handlePacket(int frame, byte[] buffer) {
        switch (buffer[3]) {
            case VERSION_INFO /*1*/:
            case PG_COMMAND /*11*/:
                if ((buffer[4] & UNSIGNED_MAX) == 1 && buffer.length == 6) {
                    switch (buffer[5]) {
                        case 7:
                            this.controller.getConnectedDevice().setCodecType((byte) 7);
                            this.controller.getConnectedDevice().setPosition(0);
                            break;
                        case 8:
                            this.controller.getConnectedDevice().setCodecType((byte) 8);
                            this.controller.getConnectedDevice().setPosition(0);
                            break;
                        case 9:
                            this.controller.getConnectedDevice().setCodecType((byte) 9);
                            this.controller.getConnectedDevice().setPosition(25);
                            break;
                        case 10:
                            this.controller.getConnectedDevice().setCodecType((byte) 10);
                            this.controller.getConnectedDevice().setPosition(9);
                            break;
                        case 16:
                            this.controller.getConnectedDevice().setCodecType((byte) 16);
                            this.controller.getConnectedDevice().setPosition(1);
                            break;
                        case 32:
                            this.controller.getConnectedDevice().setCodecType((byte) 32);
                            this.controller.getConnectedDevice().setPosition(2);
                            break;
                        case 48:
                            this.controller.getConnectedDevice().setCodecType((byte) 48);
                            this.controller.getConnectedDevice().setPosition(3);
                            break;
                        case 64:
                            this.controller.getConnectedDevice().setCodecType((byte) 64);
                            this.controller.getConnectedDevice().setPosition(4);
                            break;
                        case 65:
                            this.controller.getConnectedDevice().setCodecType((byte) 65);
                            this.controller.getConnectedDevice().setPosition(5);
                            break;
                        case 80:
                            this.controller.getConnectedDevice().setCodecType((byte) 80);
                            this.controller.getConnectedDevice().setPosition(6);
                            break;
                        case 81:
                            this.controller.getConnectedDevice().setCodecType((byte) 81);
                            this.controller.getConnectedDevice().setPosition(7);
                            break;
                        case 82:
                            this.controller.getConnectedDevice().setCodecType((byte) 82);
                            this.controller.getConnectedDevice().setPosition(17);
                            break;
                        case 96:
                            this.controller.getConnectedDevice().setCodecType((byte) 96);
                            this.controller.getConnectedDevice().setPosition(8);
                            break;
                        case -127:
                            this.controller.getConnectedDevice().setCodecType((byte) -127);
                            this.controller.getConnectedDevice().setPosition(10);
                            if (this.controller.getConnectedDevice().isCellSet(10, 21)) {
                                this.controller.sendSppRequest(this.controller.getConnectedDevice().getCodecType(), 53);
                                break;
                            }
                            break;
                        case -126:
                            this.controller.getConnectedDevice().setCodecType((byte) -126);
                            this.controller.getConnectedDevice().setPosition(11);
                            break;
                        case -125:
                            this.controller.getConnectedDevice().setCodecType((byte) -125);
                            this.controller.getConnectedDevice().setPosition(12);
                            break;
                        case -112:
                            this.controller.getConnectedDevice().setCodecType((byte) -112);
                            this.controller.getConnectedDevice().setPosition(13);
                            break;
                        case -96:
                            this.controller.getConnectedDevice().setCodecType((byte) -96);
                            this.controller.getConnectedDevice().setPosition(15);
                            break;
                        case -80:
                            this.controller.getConnectedDevice().setCodecType((byte) -80);
                            this.controller.getConnectedDevice().setPosition(16);
                            break;
                        case -79:
                            this.controller.getConnectedDevice().setCodecType((byte) -79);
                            this.controller.getConnectedDevice().setPosition(24);
                            break;
                        case -64:
                            this.controller.getConnectedDevice().setCodecType((byte) -64);
                            this.controller.getConnectedDevice().setPosition(18);
                            break;
                        case -63:
                            this.controller.getConnectedDevice().setCodecType((byte) -63);
                            this.controller.getConnectedDevice().setPosition(19);
                            break;
                        case -62:
                            this.controller.getConnectedDevice().setCodecType((byte) -62);
                            this.controller.getConnectedDevice().setPosition(20);
                            break;
                        case -61:
                            this.controller.getConnectedDevice().setCodecType((byte) -61);
                            this.controller.getConnectedDevice().setPosition(26);
                            break;
                        case -48:
                            this.controller.getConnectedDevice().setCodecType((byte) -48);
                            this.controller.getConnectedDevice().setPosition(21);
                            this.controller.sendSppRequest(this.controller.getConnectedDevice().getCodecType(), 63);
                            this.controller.sendSppRequest(this.controller.getConnectedDevice().getCodecType(), 95);
                            break;
                        case -47:
                            this.controller.getConnectedDevice().setCodecType((byte) -47);
                            this.controller.getConnectedDevice().setPosition(22);
                            this.controller.sendSppRequest(this.controller.getConnectedDevice().getCodecType(), 63);
                            this.controller.sendSppRequest(this.controller.getConnectedDevice().getCodecType(), 95);
                            break;
                        case -32:
                            this.controller.getConnectedDevice().setCodecType((byte) -32);
                            this.controller.getConnectedDevice().setPosition(23);
                            break;
                    }
                    this.controller.getConnectedDevice().setFrameTag(getSourceName(buffer[5]));
                    this.controller.getConnectedDevice().resetTimes();
                    this.controller.getConnectedDevice().clearSongs();
                    this.controller.getConnectedDevice().clearBrowseFolders();
                    this.controller.getConnectedDevice().resetRadio();
                    this.controller.getConnectedDevice().resetRadioStations();
                    this.controller.getConnectedDevice().setShuffleFlag(false);
                    this.awaitingFolderReply = false;
                    this.awaitingFileReply = false;
                    this.awaitingSubReply = false;
                    this.awaitingReply = false;
                    this.controller.sendSppRequest(this.controller.getConnectedDevice().getCodecType(), 3);
                    this.handler.sendMessage(this.handler.obtainMessage(57));
                    return;
                }
                return;
            case SOE_COMMAND /*2*/:
                this.controller.sendRawPacket(new byte[]{this.controller.getConnectedDevice().getCodecType(), 2, 0});
                return;
            case BATTERY_FRAME /*7*/:
                if ((buffer[4] & UNSIGNED_MAX) >= 2 && buffer.length >= 7) {
                    byte mode = buffer[5];
                    if (mode == 16) {
                        if (buffer[6] == 5 && this.controller.getConnectedDevice().getCodecType() == 16) {
                            if (!this.controller.getConnectedDevice().isDemoOn() && !this.controller.getConnectedDevice().isRecordFlag()) {
                                this.controller.getConnectedDevice().clearSongs();
                            }
                        } else {
                            this.controller.getConnectedDevice().setSourceValue(buffer[5], buffer[6]);
                            if ((buffer[4] & UNSIGNED_MAX) == 3 && buffer.length >= 8
                                    && (this.controller.getConnectedDevice().getSourceValue(buffer[5]) == 2
                                    || this.controller.getConnectedDevice().getSourceValue(buffer[5]) == 4
                                    || this.controller.getConnectedDevice().getSourceValue(buffer[5]) == 1)) {
                                if (this.controller.getConnectedDevice().getSourceValue(buffer[5]) == 1) {
                                    this.controller.getConnectedDevice().setDiscType((byte) -2);
                                } else {
                                    this.controller.getConnectedDevice().setDiscType(buffer[7]);
                                }
                            }
                        }
                        this.controller.getConnectedDevice().setFrameTag(getSourceName(this.controller.getConnectedDevice().getCodecType()));
                    } else if (mode == 48 || mode == 64) {
                        if ((buffer[6] == 5 || buffer[6] == 6) && this.controller.getConnectedDevice().getCodecType() == buffer[5]) {
                            if (!this.controller.getConnectedDevice().isDemoOn() && !this.controller.getConnectedDevice().isRecordFlag()) {
                                this.controller.getConnectedDevice().clearSongs();
                            }
                        } else {
                            this.controller.getConnectedDevice().setSourceValue(buffer[5], buffer[6]);
                        }
                    } else if (mode == 65) {
                        if (this.controller.getConnectedDevice().isAlbumFlag()) {
                            if (buffer[6] != 5 && buffer[6] != 6) {
                                this.controller.getConnectedDevice().setSourceValue(buffer[5], buffer[6]);
                                if (buffer[6] == 0 || buffer[6] == 1) {
                                    this.controller.getConnectedDevice().clearBrowseFolders();
                                    if (this.controller.getConnectedDevice().getCodecType() == 65) {
                                        this.controller.getConnectedDevice().clearSongs();
                                    }
                                }
                            } else if (!this.controller.getConnectedDevice().isDemoOn() && !this.controller.getConnectedDevice().isRecordFlag()) {
                                this.controller.getConnectedDevice().clearBrowseFolders();
                                if (this.controller.getConnectedDevice().getCodecType() == 65) {
                                    this.controller.getConnectedDevice().clearSongs();
                                }
                            }
                        } else if ((buffer[6] != 5 && buffer[6] != 6) || this.controller.getConnectedDevice().getCodecType() != buffer[5]) {
                            this.controller.getConnectedDevice().setSourceValue(buffer[5], buffer[6]);
                        } else if (!this.controller.getConnectedDevice().isDemoOn() && !this.controller.getConnectedDevice().isRecordFlag()) {
                            this.controller.getConnectedDevice().clearSongs();
                        }
                    } else if (mode == 66) {
                        this.controller.getConnectedDevice().setSourceValue(buffer[5], buffer[6]);
                    }
                    if ((buffer[6] == 0 || buffer[6] == 1) && this.controller.getConnectedDevice().getCodecType() == buffer[5]) {
                        this.controller.getConnectedDevice().clearSongs();
                        if (buffer[6] == 0 && this.controller.getConnectedDevice().getCodecType() == 16) {
                            this.controller.getConnectedDevice().clearSongs();
                        }
                    }
                    this.handler.sendMessage(this.handler.obtainMessage(62, 4, buffer[5]));
                    return;
                }
                return;
            case VOLUME_FRAME /*16*/:
                if ((buffer[4] & UNSIGNED_MAX) >= 8 && buffer.length >= 13) {
                    String data = new String(buffer, 0, frame, Charset.forName("UTF-8"));
                    this.controller.getConnectedDevice().setLockState(buffer[7] & UNSIGNED_MAX);
                    switch (buffer[7]) {
                        case -4:
                        case -3:
                        case -1:
                            this.controller.getConnectedDevice().setLocked(false);
                            this.controller.getConnectedDevice().setRecordFlag(false);
                            break;
                        case -2:
                        case 1:
                            String amStr = data.substring(8, buffer.length);
                            this.controller.getConnectedDevice().setLocked(true);
                            this.controller.getConnectedDevice().setRecordFlag(true);
                            this.controller.getConnectedDevice().setAmText(amStr);
                            break;
                    }
                    this.handler.sendMessage(this.handler.obtainMessage(71));
                    return;
                }
                return;
            case TITLE_DOT /*17*/:
                if ((buffer[4] & UNSIGNED_MAX) == 9 && buffer.length == 14) {
                    String folderName = null;
                    String songSub = null;
                    if ((((buffer[12] & UNSIGNED_MAX) << 8) + (buffer[13] & UNSIGNED_MAX)) > 1) {
                        folderName = (((buffer[10] & UNSIGNED_MAX) << 8) + (buffer[11] & UNSIGNED_MAX)) + "/" + (((buffer[12] & UNSIGNED_MAX) << 8) + (buffer[13] & UNSIGNED_MAX)) + " " + this.controller.getContext().getString(R.string.copying_dialog_songs_text);
                        songSub = this.controller.getContext().getString(R.string.label_player_copy_number_songs, new Object[]{Integer.valueOf(((buffer[12] & UNSIGNED_MAX) << 8) + (buffer[13] & UNSIGNED_MAX)), Integer.valueOf(((buffer[10] & UNSIGNED_MAX) << 8) + (buffer[11] & UNSIGNED_MAX))});
                    } else {
                        folderName = (((buffer[10] & UNSIGNED_MAX) << 8) + (buffer[11] & UNSIGNED_MAX)) + "/" + (((buffer[12] & UNSIGNED_MAX) << 8) + (buffer[13] & UNSIGNED_MAX)) + " " + this.controller.getContext().getString(R.string.copying_dialog_song_text);
                        songSub = this.controller.getContext().getString(R.string.label_player_copy_number_song, new Object[]{Integer.valueOf(((buffer[12] & UNSIGNED_MAX) << 8) + (buffer[13] & UNSIGNED_MAX)), Integer.valueOf(((buffer[10] & UNSIGNED_MAX) << 8) + (buffer[11] & UNSIGNED_MAX))});
                    }
                    int index = buffer[8] & UNSIGNED_MAX;
                    int offset = buffer[9] & UNSIGNED_MAX;
                    if (buffer[8] == 1) {
                        this.controller.getConnectedDevice().setDemoOn(true);
                        this.controller.getConnectedDevice().setCopyProgress(index);
                        if (folderName.compareToIgnoreCase(this.controller.getConnectedDevice().getFolderName()) != 0) {
                            this.controller.getConnectedDevice().setFolderName(folderName);
                            this.controller.getConnectedDevice().setFileName(songSub);
                            this.controller.getConnectedDevice().setCopyPercent(0);
                        }
                        if (offset >= this.controller.getConnectedDevice().getCopyPercent()) {
                            this.controller.getConnectedDevice().setCopyPercent(offset);
                        }
                        if (buffer[2] == 65) {
                            this.controller.getConnectedDevice().setHeaderFlag(false);
                            this.controller.getConnectedDevice().setFlagValue(true);
                        } else {
                            this.controller.getConnectedDevice().setRunFlag(false);
                            this.controller.getConnectedDevice().setHoldFlag(true);
                        }
                        this.handler.sendMessage(this.handler.obtainMessage(109));
                    } else {
                        if (this.controller.getConnectedDevice().isRecordFlag()) {
                            if (folderName.compareToIgnoreCase(this.controller.getConnectedDevice().getFolderName()) != 0) {
                                this.controller.getConnectedDevice().setFolderName(folderName);
                                this.controller.getConnectedDevice().setCopyPercent(0);
                            }
                            if (offset >= this.controller.getConnectedDevice().getCopyPercent()) {
                                this.controller.getConnectedDevice().setCopyPercent(offset);
                            }
                        }
                        this.controller.getConnectedDevice().setDemoOn(false);
                        this.controller.getConnectedDevice().setCopyProgress(index);
                    }
                    this.handler.sendMessage(this.handler.obtainMessage(70));
                    return;
                }
                return;
            case MAC_FRAME /*20*/:
                if ((buffer[4] & UNSIGNED_MAX) == 6 && buffer.length == 11) {
                    StringBuilder cacheTag = new StringBuilder();
                    for (int macItem = 5; macItem < (buffer[4] & UNSIGNED_MAX) + 5; macItem++) {
                        cacheTag.append(String.format("%02X", new Object[]{Integer.valueOf(buffer[macItem] & UNSIGNED_MAX)}));
                        if (macItem < 10) {
                            cacheTag.append(":");
                        }
                    }
                    Logger.getInstance().logInfo(1, "My MAC : " + this.controller.getConnectedDevice().getVirtualAddress());
                    Logger.getInstance().logInfo(1, "Main APP MAC : " + cacheTag.toString());
                    if (this.controller.getConnectedDevice().getVirtualAddress().equalsIgnoreCase(cacheTag.toString())) {
                        this.controller.getConnectedDevice().setConnected(true);
                    } else if (this.controller.getConnectedDevice().getVirtualAddress().equalsIgnoreCase("")) {
                        if (!this.closed) {
                            this.callback.enqueue(new FirmwareSendQueue.QueuedMessage(0, 32, 0, new byte[0]));
                        }
                        this.closed = true;
                        return;
                    } else {
                        this.controller.getConnectedDevice().setConnected(false);
                    }
                    this.handler.sendMessage(this.handler.obtainMessage(77));
                    return;
                }
                return;
            case PAIR_FRAME /*22*/:
                if ((buffer[4] & UNSIGNED_MAX) == 1 && buffer.length == 6) {
                    if (buffer[5] == 1) {
                        this.controller.getConnectedDevice().setPaired(true);
                        this.controller.sendRawPacket(new byte[]{0, 0x0B, 0});
                        this.handler.sendMessage(this.handler.obtainMessage(83));
                        return;
                    }
                    this.controller.getConnectedDevice().setPaired(false);
                    return;
                }
                return;
            case LEVEL_FRAME /*25*/:
                if ((buffer[4] & UNSIGNED_MAX) == 1 && buffer.length == 6) {
                    this.controller.getConnectedDevice().setSurroundLevel(buffer[5] & UNSIGNED_MAX);
                    this.controller.getConnectedDevice().setLevelReported(true);
                    this.handler.sendMessage(this.handler.obtainMessage(69));
                    return;
                }
                return;
            case ALARM_FRAME /*32*/:
                if (buffer[4] == 6 && buffer.length == 11) {
                    StringBuilder macStr = new StringBuilder();
                    for (int i = 5; i < buffer[4] + 5; i++) {
                        macStr.append(String.format("%02X", new Object[]{Integer.valueOf(buffer[i] & UNSIGNED_MAX)}));
                        if (i < 10) {
                            macStr.append(":");
                        }
                    }
                    this.controller.getConnectedDevice().setVirtualAddress(macStr.toString());
                    if (this.closed) {
                        this.closed = false;
                        this.handler.sendMessage(this.handler.obtainMessage(108));
                        return;
                    }
                    return;
                }
                return;
            case EXT_INFO /*33*/:
                if (buffer[4] >= VERSION_INFO && buffer.length >= 6) {
                    this.controller.getConnectedDevice().setExtInfoCount(buffer[5] & UNSIGNED_MAX);
                    return;
                }
                return;
            case ALARM_INFO /*34*/:
                if (buffer[4] >= VERSION_INFO && buffer.length >= 6) {
                    this.controller.getConnectedDevice().setModeIndex(buffer[5] & UNSIGNED_MAX);
                    return;
                }
                return;
            default:
                return;
        }
    }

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
                    controller.sendSppRequest(0, 0x16);
                    controller.sendSppCommand(0, 0x17, 0x0F);
                    startResponseTimer((byte) 0x00, (byte) 0x0B);
                    break;
            }
        }

        // Advance through the handshake sequence
        if (timer == null) {
            if (packet[3] == (byte) 3 && sequence == 1
                    && !controller.getConnectedDevice().isClearFlag()) {
                startResponseTimer((byte) 0x00, (byte) 0x04);
                sequence++;
            }

            switch (packet[2]) {
                case (byte) 0x00:
                    switch (packet[3]) {
                        case (byte) 1:
                        case (byte) 11:
                            if (sequence == 0 && !controller.getConnectedDevice().isClearFlag()) {
                                startResponseTimer(controller.getConnectedDevice().getCodecType(), (byte) 3);
                                sequence++;
                                controller.sendSppRequest(0, 0x19);
                            }
                            break;

                        case (byte) 4: // Supported mode response
                            if (sequence == 2 && !controller.getConnectedDevice().isClearFlag()
                                    && (packet[4] & 0xFF) >= 1) {
                                Logger.getInstance().logInfo(0, "General supported mode success");
                                controller.getConnectedDevice().clearFlags();
                                byte[] tempBuf = new byte[4];

                                for (int i = 0; i < (packet[4] & 0xFF); i++) {
                                    switch (packet[i + 5]) {
                                        case (byte) 7:
                                            controller.getConnectedDevice().setFlagAt(0, true);
                                            break;
                                        case (byte) 9:
                                            controller.getConnectedDevice().setFlagAt(25, true);
                                            controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x52);
                                            break;
                                        case (byte) 16:
                                            controller.getConnectedDevice().setFlagAt(1, true);
                                            tempBuf[0] = (byte) 0;
                                            tempBuf[1] = (byte) 7;
                                            tempBuf[2] = (byte) 1;
                                            tempBuf[3] = packet[5 + i];
                                            controller.sendRawPacket(tempBuf);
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
                                            controller.sendRawPacket(tempBuf);
                                            break;
                                        case (byte) 64:
                                            controller.getConnectedDevice().setFlagAt(4, true);
                                            tempBuf[0] = (byte) 0;
                                            tempBuf[1] = (byte) 7;
                                            tempBuf[2] = (byte) 1;
                                            tempBuf[3] = packet[5 + i];
                                            controller.sendRawPacket(tempBuf);
                                            break;
                                        case (byte) 65:
                                            controller.getConnectedDevice().setFlagAt(5, true);
                                            tempBuf[0] = (byte) 0;
                                            tempBuf[1] = (byte) 7;
                                            tempBuf[2] = (byte) 1;
                                            tempBuf[3] = packet[5 + i];
                                            controller.sendRawPacket(tempBuf);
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
                                            controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x5B);
                                            break;
                                        case (byte) 177:
                                            controller.getConnectedDevice().setFlagAt(24, true);
                                            controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x5B);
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
                                            controller.sendRawPacket(tempBuf);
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
                                        getSourceName(controller.getConnectedDevice().getCodecType()));
                                Message eventMsg = handler.obtainMessage(54);
                                handler.sendMessage(eventMsg);
                                startResponseTimer((byte) 0x00, (byte) 0x06);
                                sequence++;
                            }
                            break;

                        case (byte) 6: // Supported feature lists response
                            if ((packet[4] & 0xFF) < 0x41) break;
                            if (packet.length < 70) break;
                            if (sequence != 3 || controller.getConnectedDevice().isClearFlag()) break;

                            Logger.getInstance().logInfo(0, "General supported feature lists success");
                            if ((packet[5] & 1) == 1) {
                                controller.getConnectedDevice().setExtendedInfo(true);
                            } else {
                                controller.getConnectedDevice().setExtendedInfo(false);
                            }
                            if ((packet[5] & 0x04) == 4) {
                                controller.getConnectedDevice().setModuleInfo(true);
                            } else {
                                controller.getConnectedDevice().setModuleInfo(false);
                            }
                            if ((packet[5] & 0x08) == 8) {
                                controller.getConnectedDevice().setReady(true);
                            } else {
                                controller.getConnectedDevice().setReady(false);
                            }
                            if (packet[6] == 1) {
                                controller.getConnectedDevice().setRecordOn(true);
                            } else {
                                controller.getConnectedDevice().setRecordOn(false);
                            }
                            if (packet[7] == 1) {
                                controller.getConnectedDevice().setTimeDisplaySupported(true);
                            } else {
                                controller.getConnectedDevice().setTimeDisplaySupported(false);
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

                            controller.getConnectedDevice().clearChannelMatrix();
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
                                    controller.getConnectedDevice().setDjModeSupported(true);
                                }
                                if (controller.getConnectedDevice().isCellSet(curRowIdx, 0x15)) {
                                    controller.getConnectedDevice().setKaraokeSupported(true);
                                }
                                if (controller.getConnectedDevice().isCellSet(curRowIdx, 0x16)) {
                                    controller.getConnectedDevice().setLightingSupported(true);
                                }
                                if (controller.getConnectedDevice().isCellSet(curRowIdx, 0x17)) {
                                    controller.getConnectedDevice().setJukeboxSupported(true);
                                }
                                if (controller.getConnectedDevice().isTimeDisplaySupported()
                                        || controller.getConnectedDevice().isKaraokeOn()
                                        || controller.getConnectedDevice().isFxSupported()) {
                                    controller.getConnectedDevice().setEqSupported(true);
                                }
                                if (controller.getConnectedDevice().isCellSet(curRowIdx, 0x06)) {
                                    controller.getConnectedDevice().setFxSupported(true);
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
                                controller.getConnectedDevice().setOpticalInput(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x15, 0x19)
                                    || controller.getConnectedDevice().isCellSet(0x16, 0x19)) {
                                controller.getConnectedDevice().setDjModeOnOptical(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x15, 0x1A)
                                    || controller.getConnectedDevice().isCellSet(0x16, 0x1A)) {
                                controller.getConnectedDevice().setKaraokeOnOptical(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x15, 0x1B)
                                    || controller.getConnectedDevice().isCellSet(0x16, 0x1B)) {
                                controller.getConnectedDevice().setOpticalExtra(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x01, 0x18)) {
                                controller.getConnectedDevice().setDvdSupported(true);
                            }
                            if (controller.getConnectedDevice().isCellSet(0x08, 0x18)) {
                                controller.getConnectedDevice().setAuxInput(true);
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
                                controller.sendRawPacket(tempBuf);
                            }

                            controller.sendRawPacket(new byte[]{0x0D, 0x0C, 0});
                            controller.sendRawPacket(new byte[]{0x0D, 0x0D, 0});

                            if (controller.getConnectedDevice().isRecordOn()) {
                                controller.getConnectedDevice().clearDjExtraItems();
                                controller.getConnectedDevice().addDjExtraItem(new DjModeItem(getResourceString(R.string.dj_mode_flanger), 0, true));
                                controller.getConnectedDevice().addDjExtraItem(new DjModeItem(getResourceString(R.string.dj_mode_phaser), 1, true));
                                controller.getConnectedDevice().addDjExtraItem(new DjModeItem(getResourceString(R.string.dj_mode_chorus), 2, true));
                                controller.getConnectedDevice().addDjExtraItem(new DjModeItem(getResourceString(R.string.dj_mode_delay), 3, true));
                                controller.getConnectedDevice().getDjExtraItem(0).value = controller.getConnectedDevice().getLevelBand(0);
                                controller.getConnectedDevice().getDjExtraItem(1).value = controller.getConnectedDevice().getLevelBand(1);
                                controller.getConnectedDevice().getDjExtraItem(2).value = controller.getConnectedDevice().getLevelBand(2);
                                controller.getConnectedDevice().getDjExtraItem(3).value = controller.getConnectedDevice().getLevelBand(3);
                                controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x4D);
                                controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x53);
                            }

                            if (controller.getConnectedDevice().isReady()) {
                                controller.sendSppRequest(0x10, 0x18);
                            }

                            Message addrMsg = handler.obtainMessage(55);
                            handler.sendMessage(addrMsg);
                            if (controller.getConnectedDevice().isExtendedInfo()) {
                                startResponseTimer((byte) 0x00, (byte) 0x08);
                                sequence++;
                            } else if (!controller.getConnectedDevice().isModuleInfo()) {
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
                                    getSourceName(controller.getConnectedDevice().getCodecType()));
                            break;

                        case (byte) 8:
                            if ((packet[4] & 0xFF) <= 10 || sequence != 4
                                    || controller.getConnectedDevice().isClearFlag()) break;

                            controller.getConnectedDevice().setGroupIndex(0, 0);
                            int rowIdx = 1;
                            for (int i = 1; i < controller.getConnectedDevice().getGroupIndexCount(); ++i) {
                                if (controller.getConnectedDevice().isFlagAt(i)) {
                                    controller.getConnectedDevice().setGroupIndex(i, rowIdx);
                                    rowIdx++;
                                }
                            }
                            if (rowIdx > 0) {
                                controller.getConnectedDevice().initGroupMatrix(rowIdx);
                            }

                            int byteCount = 0;
                            if (controller.getConnectedDevice().isFlagAt(25)) {
                                byteCount = (controller.getConnectedDevice().getGridRowCount() - 1) * 3;
                            } else {
                                byteCount = controller.getConnectedDevice().getGridRowCount() * 3;
                            }

                            curRowIdx = 0;
                            curNibble = 0;
                            int drumGridSet = 0;
                            int drumVisibleSet = 0;

                            for (int s = 0; s < byteCount; ++s) {
                                if ((packet[s + 15] & 0x80) == 0x80) {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 1, true);
                                } else {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 1, false);
                                }
                                if ((packet[s + 15] & 0x40) == 0x40) {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 2, true);
                                } else {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 2, false);
                                }
                                if ((packet[s + 15] & 0x20) == 0x20) {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 3, true);
                                } else {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 3, false);
                                }
                                if ((packet[s + 15] & 0x10) == 0x10) {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 4, true);
                                } else {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 4, false);
                                }
                                if ((packet[s + 15] & 0x08) == 0x08) {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 5, true);
                                } else {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 5, false);
                                }
                                if ((packet[s + 15] & 0x04) == 0x04) {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 6, true);
                                } else {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 6, false);
                                }
                                if ((packet[s + 15] & 0x02) == 0x02) {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 7, true);
                                } else {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 7, false);
                                }
                                if ((packet[s + 15] & 0x01) == 0x01) {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 8, true);
                                } else {
                                    controller.getConnectedDevice().setGroupCell(curRowIdx, (3 - curNibble) * 8 - 8, false);
                                }

                                if (controller.getConnectedDevice().isGroupCellSet(curRowIdx, 4) && drumGridSet == 0) {
                                    controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x4E);
                                    controller.getConnectedDevice().setKeyChanger(true);
                                    drumGridSet = 1;
                                }
                                if (controller.getConnectedDevice().isGroupCellSet(curRowIdx, 5) && drumVisibleSet == 0) {
                                    controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x51);
                                    controller.getConnectedDevice().setDjPad(true);
                                    drumVisibleSet = 1;
                                }
                                if (controller.getConnectedDevice().isGroupCellSet(curRowIdx, 1)) {
                                    controller.getConnectedDevice().setClockSupported(true);
                                }
                                if (controller.getConnectedDevice().isGroupCellSet(curRowIdx, 7)) {
                                    controller.getConnectedDevice().setAutoPlay(true);
                                }
                                if (controller.getConnectedDevice().isGroupCellSet(curRowIdx, 9)) {
                                    controller.getConnectedDevice().setSoundEnabled(true);
                                }
                                if (controller.getConnectedDevice().isGroupCellSet(curRowIdx, 10)) {
                                    controller.getConnectedDevice().setAlbumFlag(true);
                                }
                                if (controller.getConnectedDevice().isGroupCellSet(curRowIdx, 8)) {
                                    controller.getConnectedDevice().setFxSupported(true);
                                }

                                curNibble++;
                                if (curNibble == 3) {
                                    curRowIdx++;
                                    curNibble = 0;
                                }
                            }

                            for (int s = 0; s < controller.getConnectedDevice().getSlotCount(); ++s) {
                                for (int b = 0; b < 8; ++b) {
                                    if ((packet[s + 5] & (1 << b)) == (1 << b)) {
                                        controller.getConnectedDevice().setSlotGroupFlag(s * 8 + b, true);
                                    } else {
                                        controller.getConnectedDevice().setSlotGroupFlag(s * 8 + b, false);
                                    }
                                }
                            }

                            if (controller.getConnectedDevice().isLightingSupported()) {
                                controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x61);
                                controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 0x61, 1);
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(1)) {
                                callback.enqueue(new QueuedMessage(0x0D, 6, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(3)) {
                                callback.enqueue(new QueuedMessage(0x0D, 7, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(4)) {
                                callback.enqueue(new QueuedMessage(0x0D, 9, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(5)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x20, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(6)) {
                                if (controller.getConnectedDevice().getVirtualAddress().equalsIgnoreCase("")
                                        && !closed) {
                                    callback.enqueue(new QueuedMessage(0, 0x20, 0, new byte[0]));
                                }
                            } else {
                                controller.getConnectedDevice().generateDeviceId(controller.getContext());
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(24)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x19, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(25)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x1A, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(26)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x1B, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(27)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x1C, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(28)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x1D, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(29)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x1E, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(31)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x21, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(40)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x22, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(41)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x5C, 1, new byte[]{1}));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(42)
                                    || controller.getConnectedDevice().isSlotGroupFlagSet(13)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 72, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(43)
                                    || controller.getConnectedDevice().isSlotGroupFlagSet(44)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 72, 0, new byte[0]));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 93, 0, new byte[0]));
                                callback.enqueue(new QueuedMessage(0, 34, 0, new byte[0]));
                                if (controller.getConnectedDevice().isSlotGroupFlagSet(44)) {
                                    callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x5E, 0, new byte[0]));
                                    callback.enqueue(new QueuedMessage(0, 0x21, 0, new byte[0]));
                                }
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(45)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x24, 1, new byte[]{1}));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(47)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x26, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(46)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x27, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(9)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x44, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(10)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x45, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(12)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x47, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(14)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 0, new byte[0]));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 1, new byte[]{1}));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 1, new byte[]{2}));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(15)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x4A, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(16)) {
                                if (controller.getConnectedDevice().getCacheCount() == -1) {
                                    controller.getConnectedDevice().setCacheCount(3);
                                }
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(17)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x3E, 1, new byte[]{0}));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(18)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x4C, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(20)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 1, new byte[]{2}));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 1, new byte[]{5}));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x49, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(23)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x55, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(32)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x57, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(33)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x58, 0, new byte[0]));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(34)) {
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x59, 0, new byte[0]));
                                callback.enqueue(new QueuedMessage(controller.getConnectedDevice().getCodecType(), 0x59, 1, new byte[]{1}));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(36)) {
                                controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x65);
                            }
                            if (controller.getConnectedDevice().getPosition() == 10
                                    && controller.getConnectedDevice().isCellSet(10, 21)) {
                                controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x35);
                            }
                            if (!controller.getConnectedDevice().isSlotGroupFlagSet(48)) {
                                controller.getConnectedDevice().setFxSupported(true);
                            }

                            for (String appName : BluetoothConstants.rlModelNames) {
                                if (controller.getConnectedDevice().getBluetoothName().contains(appName)) {
                                    controller.getConnectedDevice().setSlotGroupFlag(0x31, true);
                                }
                            }

                            if (controller.getConnectedDevice().getModelCode() == -1) {
                                controller.getConnectedDevice().setLevelReported(false);
                                controller.getConnectedDevice().updateModelCode();
                            }

                            if (!controller.getConnectedDevice().isSlotGroupFlagSet(49) && !controller.getConnectedDevice().isSlotGroupFlagSet(50)) {
                                int multiFade = controller.getConnectedDevice().getModelCode();
                                if (multiFade == 0x00 || multiFade == 0x01 || multiFade == 0x02
                                        || multiFade == 0xF0) {
                                    controller.getConnectedDevice().setSlotGroupFlag(49, true);
                                } else if (multiFade == 0x10 || multiFade == 0x11 || multiFade == 0x12
                                        || multiFade == 0x13) {
                                    controller.getConnectedDevice().setSlotGroupFlag(50, true);
                                } else if (multiFade == 0x50 || multiFade == 0x51) {
                                    controller.getConnectedDevice().setSlotGroupFlag(49, true);
                                }
                            }

                            if (!controller.getConnectedDevice().isSlotGroupFlagSet(49) && !controller.getConnectedDevice().isSlotGroupFlagSet(50)) {
                                controller.sendSppPacket(0, 255, 0);
                                controller.getSppClient().init();
                                Message handshakeCompleted = handler.obtainMessage(52);
                                Bundle bd = new Bundle();
                                bd.putString("last_deviceaddress", controller.getDeviceAddress());
                                bd.putString("last_devicename", controller.getDeviceName());
                                handshakeCompleted.setData(bd);
                                handler.sendMessage(handshakeCompleted);
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(51)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x28, 1, new byte[]{2}));
                            }
                            if (controller.getConnectedDevice().isSlotGroupFlagSet(57)) {
                                callback.enqueue(new QueuedMessage(0x0D, 0x2D, 0, new byte[0]));
                            }

                            Message postLoadSettle = handler.obtainMessage(55);
                            handler.sendMessage(postLoadSettle);
                            if (!controller.getConnectedDevice().isModuleInfo()) {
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
                            if ((sequence == 4 || sequence == 5 || controller.getConnectedDevice().isClearFlag())
                                    && (packet[4] & 0xFF) == 3 && packet.length == 8) {
                                controller.getConnectedDevice().resetAlarms();
                                controller.getConnectedDevice().setBrightness(packet[5] & 0xFF);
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
                                    if (!controller.getConnectedDevice().isOverlayFlag()) {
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
                                        if (!controller.getConnectedDevice().isOverlayFlag()) {
                                            controller.getConnectedDevice().addAlarmItem(new AlarmItem(alarmName, i));
                                        } else if (controller.getConnectedDevice().isOverlayFlag() && i != 6) {
                                            controller.getConnectedDevice().addAlarmItem(new AlarmItem(alarmName, i));
                                        }
                                    }
                                }

                                if (controller.getConnectedDevice().getAlarmItemCount() > 0) {
                                    sequence++;
                                    tempBuf = new byte[]{(byte) controller.getConnectedDevice()
                                            .getAlarmItem(controller.getConnectedDevice().getLoadedAlarmCount()).id, (byte) 7};
                                    startRetryTimer((byte) 0x0C, (byte) 1, 2, tempBuf);
                                } else if (controller.getConnectedDevice().isClearFlag()) {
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
                            if ((sequence == 5 || sequence == 6 || controller.getConnectedDevice().isClearFlag())
                                    && packet.length > 104) {
                                int targetId = packet[5] & 0xFF;
                                boolean idMatch = false;

                                for (int i = 0; i < controller.getConnectedDevice().getAlarmItemCount(); ++i) {
                                    if (controller.getConnectedDevice().getAlarmItem(i).id == targetId
                                            && controller.getConnectedDevice().getAlarmItem(i).deviceId == null) {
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

                                    if (controller.getConnectedDevice().isOverlayFlag()) {
                                        controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getLoadedAlarmCount()).labelText = trackNameText;
                                    }

                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getLoadedAlarmCount()).productId = titleText;
                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getLoadedAlarmCount()).modelName = artistText;
                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getLoadedAlarmCount()).fwType = albumText;
                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getLoadedAlarmCount()).imageVersion = trackNameText;
                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getLoadedAlarmCount()).deviceId = alarmLabelText;
                                    controller.getConnectedDevice().getAlarmItem(controller.getConnectedDevice().getLoadedAlarmCount()).countryCode = playlistNameText;
                                    controller.getConnectedDevice().setEchoFlag(packet[104] == 1);

                                    controller.getConnectedDevice().incrementLoadedAlarmCount();

                                    if (controller.getConnectedDevice().getLoadedAlarmCount() == controller.getConnectedDevice().getAlarmItemCount()) {
                                        controller.getConnectedDevice().setFileFlag(true);
                                        Message alarmComplete = handler.obtainMessage(66);
                                        handler.sendMessage(alarmComplete);
                                        if (responseTimer != null) {
                                            responseTimer.cancel();
                                            responseTimer = null;
                                        }
                                        if (!controller.getConnectedDevice().isClearFlag()) {
                                            sendClockSync();
                                            bootWaiting = false;
                                            Message connectedMsg = handler.obtainMessage(53);
                                            handler.sendMessage(connectedMsg);
                                        }
                                    } else {
                                        tempBuf = new byte[]{(byte) controller.getConnectedDevice()
                                                .getAlarmItem(controller.getConnectedDevice().getLoadedAlarmCount()).id, (byte) 7};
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

    /*
     * Decodes status replies from a connected speaker into the speaker-device state that the
     * controller service holds, then tells the UI through an Android Handler. handleStateReply picks a
     * branch by the sub-code in byte 3, checks the payload length in byte 4 against the array size,
     * and copies payload bytes from index 5 onward into setters on the speaker device. Malformed or
     * unknown frames are dropped silently, with no state change and no message. Some branches post
     * their own message code and return; the rest break out of the switch and share one final message,
     * 69.
     */
    // Applies a status reply to the device state; most replies then notify the UI with message 69.
    private void handleStateReply(int i, byte[] data) {
        Message message;
        // Expected payload length for the three-byte replies (codes 26, 27, 33, 38 and 39), each
        // of which must then be exactly 8 bytes long.
        int i2 = 3;
        // Frames of 5 bytes or fewer carry no payload; rejecting them here lets every branch read
        // index 3 and index 4 without a bounds check.
        if (data.length <= MID_FRAME_SIZE) {
            return;
        }
        // The length byte is always read as data[MID_FRAME_SIZE] & 255, so lengths from 128 to 255
        // compare as positive numbers rather than as negative bytes.
        switch (data[3]) {
            case 6:
                // One-byte boolean reply: length 1 and 6 bytes in total; only a payload of exactly
                // 1 sets the flag, and any other value clears it.
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                if (data[5] == 1) {
                    this.controller.getConnectedDevice().setCountFlag(true);
                    break;
                }
                this.controller.getConnectedDevice().setCountFlag(false);
                break;
            case 7:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                if (data[5] == 1) {
                    this.controller.getConnectedDevice().setBatterySaving(true);
                    break;
                }
                this.controller.getConnectedDevice().setBatterySaving(false);
                break;
            case 8:
                // Needs at least two payload bytes, both equal to 1; extra bytes are allowed. A
                // clock sync is sent and the method returns without posting message 69.
                if ((data[MID_FRAME_SIZE] & 255) < 2 || data.length < 7 || data[5] != 1 || data[6] != 1) {
                    return;
                }
                sendClockSync();
                return;
            case 9:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                if (data[5] == 1) {
                    this.controller.getConnectedDevice().setDrc(true);
                    break;
                }
                this.controller.getConnectedDevice().setDrc(false);
                break;
            case 12:
                // Fixed 8-byte payload, 13 bytes in total. Bytes 6 to 11 are read, and bytes 5 and
                // 12 are not used.
                if ((data[MID_FRAME_SIZE] & 255) != 8 || data.length != 13) {
                    return;
                }
                this.controller.getConnectedDevice().setAlarmSource(data[10]);
                this.controller.getConnectedDevice().setAlarmInfo(new AlarmInfo(data[7] & 255, data[8] & 255, data[11] & 255, data[6] == 1, data[9] & 255));
                this.controller.getConnectedDevice().setAlarmSupported(true);
                break;
            case 13:
                // Variable-length list. Pressed flags are cleared only when the count is above
                // zero, so an empty list leaves the earlier flags as they were.
                if ((data[MID_FRAME_SIZE] & 255) > 0) {
                    this.controller.getConnectedDevice().clearAlarmSlots();
                }
                // The loop stops at whichever comes first, the stated count or the end of the
                // array; a count of 10 in a 7-byte frame reads only bytes 5 and 6.
                for (int i3 = 0; i3 < (data[MID_FRAME_SIZE] & 255) && 5 + i3 < data.length; i3++) {
                    switch (data[5 + i3]) {
                        // Negative labels match bytes 0x81 to 0x83, because Java bytes are signed.
                        // Codes with no label are skipped.
                        case -127:
                            this.controller.getConnectedDevice().setAlarmSlot(10, true);
                            break;
                        case -126:
                            this.controller.getConnectedDevice().setAlarmSlot(11, true);
                            break;
                        case -125:
                            this.controller.getConnectedDevice().setAlarmSlot(12, true);
                            break;
                        case 16:
                            this.controller.getConnectedDevice().setAlarmSlot(1, true);
                            break;
                        case 48:
                            this.controller.getConnectedDevice().setAlarmSlot(3, true);
                            break;
                        case 64:
                            this.controller.getConnectedDevice().setAlarmSlot(4, true);
                            break;
                        case 65:
                            this.controller.getConnectedDevice().setAlarmSlot(5, true);
                            break;
                        case 80:
                            this.controller.getConnectedDevice().setAlarmSlot(6, true);
                            break;
                        case 81:
                            this.controller.getConnectedDevice().setAlarmSlot(7, true);
                            break;
                        case 82:
                            this.controller.getConnectedDevice().setAlarmSlot(17, true);
                            break;
                        case 96:
                            this.controller.getConnectedDevice().setAlarmSlot(8, true);
                            break;
                        default:
                            break;
                    }
                }
                // Returns without posting any message after the rule flags are updated.
                return;
            case 20:
                if ((data[MID_FRAME_SIZE] & 255) != 2 || data.length != 7) {
                    return;
                }
                this.controller.getConnectedDevice().setSleepSupported(true);
                // When byte 5 is 1, source 1 is the default and byte 6 can override it. For
                // example, byte 6 of 0 gives source 3, 1 gives source 2, and 5 gives track 5 with
                // source 1.
                if (data[5] == 1) {
                    this.controller.getConnectedDevice().setTrackIndex(data[6] & 255);
                    this.controller.getConnectedDevice().setSourceIndex(1);
                    if (data[6] == 0) {
                        this.controller.getConnectedDevice().setSourceIndex(3);
                    } else if (data[6] == 1) {
                        this.controller.getConnectedDevice().setSourceIndex(2);
                    }
                } else {
                    // Any other value of byte 5 resets both track and source to 0.
                    this.controller.getConnectedDevice().setTrackIndex(0);
                    this.controller.getConnectedDevice().setSourceIndex(0);
                }
                break;
            case 22:
                // Needs at least three payload bytes, and extra bytes are ignored. Byte 5 sets the
                // play flag, and bytes 6 and 7 are read unsigned. Posts the jukebox notice instead
                // of 69.
                if ((data[MID_FRAME_SIZE] & 255) < 3 || data.length < 8) {
                    return;
                }
                if (data[5] == 1) {
                    this.controller.getConnectedDevice().setPlayFlag(true);
                } else {
                    this.controller.getConnectedDevice().setPlayFlag(false);
                }
                this.controller.getConnectedDevice().setJukeIndex(data[6] & 255);
                this.controller.getConnectedDevice().setJukeCount(data[7] & 255);
                message = this.handler.obtainMessage(LCD_NOTICE_JUKEBOX_ORDER);
                this.handler.sendMessage(message);
                return;
            case 25:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                if (data[5] == 1) {
                    this.controller.getConnectedDevice().setTvRemocon(true);
                    break;
                }
                this.controller.getConnectedDevice().setTvRemocon(false);
                break;
            case 26:
                if ((data[MID_FRAME_SIZE] & 255) != i2 || data.length != 8) {
                    return;
                }
                // Values are stored before the confirm checks, so they are kept even when the
                // branch returns early without a message.
                this.controller.getConnectedDevice().setMultiVolume(data[5] & 255);
                this.controller.getConnectedDevice().setMultiBalance(data[6] & 255);
                this.controller.getConnectedDevice().setMultiFade(data[7] & 255);
                // While settings are being applied, the state is updated but no notice is sent.
                if (!this.controller.getConnectedDevice().isApplyingSettings()) {
                    // When a confirm is pending, the notice goes out only if the pending value is
                    // not 255 and equals the reported one. The pending value is then reset to 255
                    // and the ready flag is cleared. For example, pending 4 with reported 4 posts
                    // 69; reported 3 returns silently.
                    if (this.controller.getConnectedDevice().isWaitingForConfirm()) {
                        if (this.controller.getConnectedDevice().getMultiMax() == 255 || this.controller.getConnectedDevice().getMultiMax() != this.controller.getConnectedDevice().getMultiVolume()) {
                            return;
                        }
                        this.controller.getConnectedDevice().setMultiMax(255);
                        this.controller.getConnectedDevice().setWaitingForConfirm(false);
                    }
                    break;
                }
                return;
            case 27:
                if ((data[MID_FRAME_SIZE] & 255) != i2 || data.length != 8) {
                    return;
                }
                // These three bytes are passed signed (no & 255), so payload values above 127
                // reach the setters as negative numbers, unlike those in code 26.
                this.controller.getConnectedDevice().setMultiMin(data[5]);
                this.controller.getConnectedDevice().setMultiBass(data[6]);
                this.controller.getConnectedDevice().setMultiTreble(data[7]);
                if (!this.controller.getConnectedDevice().isApplyingSettings()) {
                    if (this.controller.getConnectedDevice().isWaitingForConfirm()) {
                        // Same confirm rule as code 26, with -128 as the value that the pending
                        // subwoofer level is reset to and that blocks the notice.
                        if (this.controller.getConnectedDevice().getMultiGain() == -128 || this.controller.getConnectedDevice().getMultiGain() != this.controller.getConnectedDevice().getMultiMin()) {
                            return;
                        }
                        this.controller.getConnectedDevice().setMultiGain(-128);
                        this.controller.getConnectedDevice().setWaitingForConfirm(false);
                    }
                    break;
                }
                return;
            case 28:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getConnectedDevice().setImprovedOutput(data[5] == 1);
                break;
            case 29:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getConnectedDevice().setAutoPower(data[5] == 1);
                break;
            case 30:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getConnectedDevice().setNightMode(data[5] == 1);
                break;
            case 32:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                // Posts the open notice instead of 69 and returns.
                this.controller.getConnectedDevice().setMicConnected(data[5] == 1);
                message = this.handler.obtainMessage(LCD_OPENNOTICE);
                this.handler.sendMessage(message);
                return;
            case 33:
                if ((data[MID_FRAME_SIZE] & 255) != i2 || data.length != 8) {
                    return;
                }
                this.controller.getConnectedDevice().setMicGain(data[5]);
                this.controller.getConnectedDevice().setMicGainMin(data[6]);
                this.controller.getConnectedDevice().setMicGainMax(data[7]);
                if (!this.controller.getConnectedDevice().isApplyingSettings()) {
                    if (this.controller.getConnectedDevice().isWaitingForConfirm()) {
                        // Same confirm rule, applied to the karaoke gain with -128 as its reset
                        // value.
                        if (this.controller.getConnectedDevice().getMicGainTarget() == -128 || this.controller.getConnectedDevice().getMicGainTarget() != this.controller.getConnectedDevice().getMicGain()) {
                            return;
                        }
                        this.controller.getConnectedDevice().setMicGainTarget(-128);
                        this.controller.getConnectedDevice().setWaitingForConfirm(false);
                    }
                    break;
                }
                return;
            case 34:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getConnectedDevice().setTrackSetting(data[5] == 1);
                break;
            case 37:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getConnectedDevice().setSeekSetting(data[5] == 1);
                break;
            case 38:
                if ((data[MID_FRAME_SIZE] & 255) != i2 || data.length != 8) {
                    return;
                }
                this.controller.getConnectedDevice().setEchoGain(data[5]);
                this.controller.getConnectedDevice().setEchoGainMin(data[6]);
                this.controller.getConnectedDevice().setEchoGainMax(data[7]);
                if (!this.controller.getConnectedDevice().isApplyingSettings()) {
                    if (this.controller.getConnectedDevice().isWaitingForConfirm()) {
                        // Same confirm rule, applied to the karaoke floor with -128 as its reset
                        // value.
                        if (this.controller.getConnectedDevice().getEchoGainTarget() == -128 || this.controller.getConnectedDevice().getEchoGainTarget() != this.controller.getConnectedDevice().getEchoGain()) {
                            return;
                        }
                        this.controller.getConnectedDevice().setEchoGainTarget(-128);
                        this.controller.getConnectedDevice().setWaitingForConfirm(false);
                    }
                    break;
                }
                return;
            case 39:
                if ((data[MID_FRAME_SIZE] & 255) != i2 || data.length != 8) {
                    return;
                }
                this.controller.getConnectedDevice().setVocalGain(data[5]);
                this.controller.getConnectedDevice().setVocalGainMin(data[6]);
                this.controller.getConnectedDevice().setVocalGainMax(data[7]);
                if (!this.controller.getConnectedDevice().isApplyingSettings()) {
                    if (this.controller.getConnectedDevice().isWaitingForConfirm()) {
                        // Same confirm rule, applied to the karaoke top with -128 as its reset
                        // value.
                        if (this.controller.getConnectedDevice().getVocalGainTarget() == -128 || this.controller.getConnectedDevice().getVocalGainTarget() != this.controller.getConnectedDevice().getVocalGain()) {
                            return;
                        }
                        this.controller.getConnectedDevice().setVocalGainTarget(-128);
                        this.controller.getConnectedDevice().setWaitingForConfirm(false);
                    }
                    break;
                }
                return;
            case 40:
                // Accepts one or more payload bytes and reads only byte 5. Posts the subwoofer
                // notice instead of 69.
                if ((data[MID_FRAME_SIZE] & 255) < 1 || data.length < 6) {
                    return;
                }
                this.controller.getConnectedDevice().setSubwooferConnected(data[5] == 1);
                message = this.handler.obtainMessage(LCD_NOTICE_SUBWOOFERLEVEL);
                this.handler.sendMessage(message);
                return;
            case 45:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getConnectedDevice().setApd(data[5] == 1);
                break;
            case 46:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                // The slot depends on the current play mode. In mode 1, a byte 5 of 0 gives slot 3
                // and any other value gives 5. In mode 2 the choice is 4 or 5. Other modes leave
                // the slot unchanged, but the notice is still posted.
                if (this.controller.getConnectedDevice().getStatus() == 1) {
                    this.controller.getConnectedDevice().setTrackValidity(data[5] == 0 ? 3 : 5);
                } else if (this.controller.getConnectedDevice().getStatus() == 2) {
                    this.controller.getConnectedDevice().setTrackValidity(data[5] == 0 ? 4 : 5);
                }
                message = this.handler.obtainMessage(LCD_NOTICE_TRACK_VALIDITY);
                this.handler.sendMessage(message);
                return;
            case 74:
                // Night mode, the connect query's reply; the reply to setting it comes on the
                // source's group and is read by handleResponse.
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getConnectedDevice().setLedOn(data[5] == 1);
                break;
            // Unknown sub-codes are ignored, with no state change and no message.
            default:
                return;
        }
        // Reached only through a break in the switch, so every branch that returns early skips
        // this shared notice.
        message = this.handler.obtainMessage(69);
        this.handler.sendMessage(message);
    }

    /*
     * Decodes response packets received over a Bluetooth SPP link and writes the decoded fields into
     * the device model held by the controller service. handleResponse reads the command byte at index
     * 3 and the payload byte count at index 4, and checks the array size against that count. It then
     * updates controller.getConnectedDevice() and finally posts one Message to the Handler, whose what code
     * groups the kind of change. Some commands also send follow-up requests through the controller's
     * sendSpp methods, and the replies to those arrive back through this same method. Any branch that
     * rejects a packet, or needs no notification, returns before the post, so the Handler receives
     * nothing for it.
     */
    /**
     * Decoded state is kept in the controller's device model rather than in this object, so a repeated
     * or later packet simply overwrites the values an earlier one stored.
     */
    /**
     * Expects one complete packet: data[3] is the command, data[4] the payload byte count, and the
     * payload starts at data[5]. Most branches require data.length == data[4] + 5, so a payload
     * count of 5 means a 10-byte array. length is read only by command 0x60, as the number of
     * bytes to decode as text. The array must hold at least five bytes for the switch and the
     * count checks.
     */
    private void handleResponse(int length, byte[] data) {
        // Stays null on every path that returns early, and every path that reaches the final send
        // assigns it first.
        Message message = null;
        byte command = data[3];
        switch (command) {
            case 0x2A:
                // Five-byte payload: the effect mode at data[5], then four effect values at
                // data[6..9], all read unsigned.
                if ((data[4] & 0xFF) == 5 && data.length == 10) {
                    controller.getConnectedDevice().setDjEffect(data[5] & 0xFF);
                    controller.getConnectedDevice().setLevelBand(0, data[6] & 0xFF);
                    controller.getConnectedDevice().setLevelBand(1, data[7] & 0xFF);
                    controller.getConnectedDevice().setLevelBand(2, data[8] & 0xFF);
                    controller.getConnectedDevice().setLevelBand(3, data[9] & 0xFF);
                    // Copies the freshly stored values into whichever effect slot objects exist,
                    // so each slot's value field matches the model. Empty slots are skipped.
                    if (controller.getConnectedDevice().getDjExtraItem(0) != null) {
                        controller.getConnectedDevice().getDjExtraItem(0).value = controller.getConnectedDevice().getLevelBand(0);
                    }
                    if (controller.getConnectedDevice().getDjExtraItem(1) != null) {
                        controller.getConnectedDevice().getDjExtraItem(1).value = controller.getConnectedDevice().getLevelBand(1);
                    }
                    if (controller.getConnectedDevice().getDjExtraItem(2) != null) {
                        controller.getConnectedDevice().getDjExtraItem(2).value = controller.getConnectedDevice().getLevelBand(2);
                    }
                    if (controller.getConnectedDevice().getDjExtraItem(3) != null) {
                        controller.getConnectedDevice().getDjExtraItem(3).value = controller.getConnectedDevice().getLevelBand(3);
                    }
                } else return;
                message = handler.obtainMessage(0x49);
                break;
            case 0x2B:
                // Two-byte payload. Only data[5] is read: the pad type the speaker took.
                if ((data[4] & 0xFF) == 2 && data.length == 7) {
                    controller.getConnectedDevice().setColorIndex(data[5] & 0xFF);
                    // When a pad tapped on another type waits (karaoke slot not -1), this plays
                    // it: command 0x2B with that type and a single bit at the pad's position. For
                    // example, pad 3 gives 0x08. The karaoke slot is then reset to
                    // -1. This command never posts a notification.
                    if (controller.getConnectedDevice().getKaraokeSlot() != -1) {
                        byte[] extra = new byte[2];
                        extra[0] = (byte) controller.getConnectedDevice().getColorIndex();
                        extra[1] = (byte) (0x1 << controller.getConnectedDevice().getKaraokeSlot());
                        controller.sendSppData(controller.getConnectedDevice().getCodecType(), 0x2B, 2, extra);
                        controller.getConnectedDevice().setKaraokeSlot(-1);
                    }
                }
                return;
            case 0x2E:
                // Primary and secondary levels come from data[5] and data[6]. While the user is
                // adjusting, nothing is posted. When a change is in flight (active), a pending
                // level of 0xFF means nothing is pending for that level. A pending level equal to
                // the reported one is reset to 0xFF and active is dropped. With nothing in flight,
                // the update posts 0x49 directly.
                if ((data[4] & 0xFF) == 2 && data.length == 7) {
                    controller.getConnectedDevice().setDjTempo(data[5] & 0xFF);
                    controller.getConnectedDevice().setDjPitch(data[6] & 0xFF);
                    if (!controller.getConnectedDevice().isAdjusting()) {
                        if (controller.getConnectedDevice().isActive()) {
                            if (controller.getConnectedDevice().getHighLevel() != 0xFF
                                    && controller.getConnectedDevice().getHighLevel() == controller.getConnectedDevice().getDjTempo()) {
                                controller.getConnectedDevice().setHighLevel(0xFF);
                                controller.getConnectedDevice().setActive(false);
                                // A matched primary level posts its own 0x49 at once,
                                // independently of the secondary check below.
                                Message primaryMessage = handler.obtainMessage(0x49);
                                handler.sendMessage(primaryMessage);
                            }
                            // The general 0x49 is posted only if the pending secondary level also
                            // matched. Otherwise the method returns, so a primary-only match
                            // yields just the one message above.
                            if (controller.getConnectedDevice().getTopLevel() != 0xFF
                                    && controller.getConnectedDevice().getTopLevel() == controller.getConnectedDevice().getDjPitch()) {
                                controller.getConnectedDevice().setTopLevel(0xFF);
                                controller.getConnectedDevice().setActive(false);
                            } else return;
                        }
                        message = handler.obtainMessage(0x49);
                        break;
                    }
                }
                return;
            case 0x2F:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    // data[5] == 1 sets the auto sync flag, and any other value clears it. Posts 0x49.
                    controller.getConnectedDevice().setAutoSync(data[5] == 1);
                } else return;
                message = handler.obtainMessage(0x49);
                break;
            case 0x44:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    if (data[5] == 1) {
                        controller.getConnectedDevice().setMixOn(true);
                    } else controller.getConnectedDevice().setMixOn(false);
                } else return;
                message = handler.obtainMessage(0x49);
                break;
            case 0x45:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    // The device reports the cross fader 1-based, and subtracting 1 stores it
                    // 0-based. For example, 3 becomes 2, and a reported 0 becomes -1.
                    controller.getConnectedDevice().setCrossFader((data[5] & 0xFF) - 1);
                    if (!controller.getConnectedDevice().isAdjusting()) {
                        if (controller.getConnectedDevice().isActive()) {
                            // A request counts as confirmed when the pending cross fader equals
                            // the reported one. On a match, the pending value is set to the 0xFF
                            // marker and active is cleared. On a mismatch, the packet posts nothing.
                            if (controller.getConnectedDevice().getPendingCrossFader() == controller.getConnectedDevice().getCrossFader()) {
                                controller.getConnectedDevice().setPendingCrossFader(0xFF);
                                controller.getConnectedDevice().setActive(false);
                            } else return;
                        }
                        message = handler.obtainMessage(0x49);
                        break;
                    }
                }
                return;
            case 0x46:
                // Needs only one payload byte. data[5] is forwarded unsigned as arg1 of message
                // 0x4C without touching the device model.
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    message = handler.obtainMessage(0x4C);
                    message.arg1 = data[5] & 0xFF;
                    break;
                }
                return;
            case 0x47:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    if (data[5] == 1) {
                        controller.getConnectedDevice().setPartyMode(true);
                    } else controller.getConnectedDevice().setPartyMode(false);
                    // The party mode change posts 0x45 rather than the 0x49 most other single-flag
                    // commands use.
                    message = handler.obtainMessage(0x45);
                    break;
                }
                return;
            case 0x48:
                // data[5] == 1 turns the sound flag on, and alarm value is then true exactly when
                // data[6] is 0. Payload counts above 4 add further fields: the text encoding at
                // data[7], the name length at data[8], and the name bytes from data[9]. Both
                // bounds checks below return without posting, and the sound and alarm flags set
                // just before them stay in place.
                if ((data[4] & 0xFF) >= 2) {
                    if (data[5] == 1) {
                        controller.getConnectedDevice().setSoundFlag(true);
                        if (data[6] == 0) {
                            controller.getConnectedDevice().setAlarmValue(true);
                        } else controller.getConnectedDevice().setAlarmValue(false);
                        if ((data[4] & 0xFF) > 4) {
                            if (data.length < 9) return;
                            int nameLength = data[8] & 0xFF;
                            // For example, a name length of 6 needs at least 15 bytes: the 9 bytes
                            // up to and including the length field, plus the name.
                            if (nameLength + 9 > data.length) return;
                            byte[] nameBytes = new byte[nameLength];
                            System.arraycopy(data, 9, nameBytes, 0, nameLength);
                            if (nameLength > 0) {
                                // data[7] selects the text encoding of the name
                                switch (data[7]) {
                                    case 0:
                                    case 2:
                                        // Encodings 0 and 2 decode the copied bytes as UTF-8.
                                        // Encoding 1 passes the index range 9 to nameLength + 9 of
                                        // data to AppUtils.decodeUnicodeRange. Any other encoding, or a
                                        // zero-length name, keeps the previous display name.
                                        controller.getConnectedDevice().setPairedName(new String(nameBytes, Charset.forName("UTF-8")));
                                        break;
                                    case 1:
                                        controller.getConnectedDevice().setPairedName(AppUtils.decodeUnicodeRange(data, 9, nameLength + 9));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // A karaoke bitmap is read when the payload count exceeds nameLength +
                            // 4. Item j takes bit j % 8 of data[nameLength + 9 - j / 8]. So items
                            // 0–7 read data[nameLength + 9], and items 8–15 read the byte one
                            // index earlier.
                            if ((data[4] & 0xFF) > nameLength + 4 && data.length > nameLength + 9) {
                                for (int j = 0; j < controller.getConnectedDevice().getBandCount(); j++) {
                                    // value is the sign-extended byte. For bit 7 of a byte such as
                                    // 0x80 (-128), the shift gives -1, whose low bit is still 1,
                                    // so that bit reads as set.
                                    int value = data[nameLength + 9 - (j / 8)];
                                    int shiftedValue = value >> (j % 8);
                                    if ((shiftedValue & 0x1) == 1) {
                                        controller.getConnectedDevice().setBandFlag(j, true);
                                    } else controller.getConnectedDevice().setBandFlag(j, false);
                                }
                                // One more byte, data[nameLength + 10], is read only when karaoke
                                // info exists, band 2 is set, and both the count and the array
                                // reach that far. A 0 there means enabled.
                                if (controller.getConnectedDevice().getPairedName() != null && controller.getConnectedDevice().isBandSet(2)
                                        && (data[4] & 0xFF) > nameLength + 5 && data.length > nameLength + 10) {
                                    controller.getConnectedDevice().setEnabledState(data[nameLength + 9 + 1] == 0);
                                }
                            }
                        }
                    } else {
                        // Any data[5] other than 1 resets the lighting and skips every other
                        // field, but the packet still posts 0x48.
                        controller.getConnectedDevice().resetPairedInfo();
                    }
                    message = handler.obtainMessage(0x48);
                    break;
                }
                return;
            case 0x49:
                // The sub-command is at data[5]. Replies post 0x56 with arg1 1 (0x00, 0x03, 0x04,
                // 0x07), 0 (0x01, 0x02, 0x05) or 2 (0x06). Unknown sub-commands post nothing.
                switch (data[5]) {
                    case 0x00:
                        if ((data[4] & 0xFF) == 2 && data.length == 7) {
                            controller.getConnectedDevice().setLedPatternId(data[6] & 0xFF);
                            // After storing group A, a lighting index of 0x16, 0x17 or 0x1A sends
                            // a request for sub-command 0x03, 0x04 or 0x07. The replies to those
                            // requests are decoded by the cases below.
                            switch (controller.getConnectedDevice().getGroupId()) {
                                case 0x16:
                                    controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 0x49, 0x03);
                                    break;
                                case 0x17:
                                    controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 0x49, 0x04);
                                    break;
                                case 0x1A:
                                    controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 0x49, 0x07);
                                    break;
                                default:
                                    break;
                            }
                        } else return;
                        message = handler.obtainMessage(0x56, 1, 0);
                        break;
                    case 0x01:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 14) {
                            int bN = data[4] & 0xFF;
                            // Walks only the last (count - 1) * 8 lighting indices. For example, a
                            // lighting count of 20 with a payload count of 3 gives i from 4 to 19.
                            // Index i takes bit i % 8 of data[13 - i / 8], so indices 0–7 read
                            // data[13], 8–15 read data[12] and 16–23 read data[11].
                            for (int i = controller.getConnectedDevice().getLightingCount() - (bN - 1) * 8; i < controller.getConnectedDevice().getLightingCount(); i++) {
                                int value = data[13 - (i / 8)];
                                int shiftedValue = value >> (i % 8);
                                if ((shiftedValue & 0x1) == 1) {
                                    controller.getConnectedDevice().setLedPatternChecked(i, true);
                                } else controller.getConnectedDevice().setLedPatternChecked(i, false);
                            }
                        } else return;
                        message = handler.obtainMessage(0x56, 0, 0);
                        break;
                    case 0x02:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            // Clears the browse list, then appends every payload byte after the
                            // sub-command. A payload count of n adds n - 1 entries, read unsigned
                            // from data[6] onward.
                            controller.getConnectedDevice().clearBrowse();
                            for (int i = 1; i < (data[4] & 0xFF); i++)
                                controller.getConnectedDevice().selectLedPattern(data[i + 5] & 0xFF);
                        } else return;
                        message = handler.obtainMessage(0x56, 0, 0);
                        break;
                    case 0x03:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            controller.getConnectedDevice().setThemeColorIndex(data[6] & 0xFF);
                        } else return;
                        message = handler.obtainMessage(0x56, 1, 0);
                        break;
                    case 0x04:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            controller.getConnectedDevice().setThemeSpeedIndex(data[6] & 0xFF);
                            // data[7] == 1 sets the power flag. The theme tab bitmap starts at
                            // data[8] and runs forward: tab i takes bit i % 8 of data[8 + i / 8].
                            controller.getConnectedDevice().setPowerFlag(data[7] == 1);
                            boolean isTurnOff = true;
                            int defaultIndex = -1;
                            for (int i = 0; i < controller.getConnectedDevice().getThemeTabCount(); i++) {
                                if (controller.getConnectedDevice().getDefaultTheme(i).id == 0xFF) defaultIndex = i;
                                int value = data[i / 8 + 8];
                                int shiftedValue = value >> (i % 8);
                                if ((shiftedValue & 0x1) == 1) {
                                    controller.getConnectedDevice().getDefaultTheme(i).selected = true;
                                    isTurnOff = false;
                                } else controller.getConnectedDevice().getDefaultTheme(i).selected = false;
                            }
                            // If no tab's bit was set, one tab is still marked selected. That is
                            // the tab with id 0xFF when there is one (the last such tab if
                            // several), or otherwise tab 0. An empty tab list leaves nothing
                            // selected.
                            if (isTurnOff && controller.getConnectedDevice().getThemeTabCount() > 0) {
                                if (defaultIndex != -1)
                                    controller.getConnectedDevice().getDefaultTheme(defaultIndex).selected = true;
                                else controller.getConnectedDevice().getDefaultTheme(0).selected = true;
                            }
                        } else return;
                        message = handler.obtainMessage(0x56, 1, 0);
                        break;
                    case 0x05:
                        if ((data[4] & 0xFF) >= 5 && data.length >= 10) {
                            // Entries: type byte, size byte, then size values
                            int n = 6;
                            // The loop ends at data[4] + 5, one past the last payload byte. Each
                            // pass consumes a type byte, a size byte and size values. For example,
                            // type 0x15 with size 3 at n = 6 fills three tabs from data[8..10] and
                            // moves n to 11.
                            while (n < (data[4] & 0xFF) + 5) {
                                if (n + 1 >= data.length) return;
                                // size is a signed byte, so a value of 0x80 or above is negative
                                // and rejects the packet, as does an entry that runs past the
                                // array. In both cases the entries already stored remain, but
                                // nothing is posted.
                                int size = data[n + 1];
                                int start = n + 2;
                                if (size < 0 || start + size > data.length) return;
                                int bl = data[n];
                                // Each known type clears its own list and refills it. Unknown
                                // types are stepped over using their size, so later entries are
                                // still parsed.
                                switch (bl) {
                                    case 0x16:
                                        controller.getConnectedDevice().clearMystyleThemeTabs();
                                        for (int k = start; k < start + size; k++)
                                            controller.getConnectedDevice().addThemeEntry(data[k] & 0xFF);
                                        break;
                                    case 0x15:
                                        controller.getConnectedDevice().clearPresetThemeTabs();
                                        for (int k = start; k < start + size; k++)
                                            controller.getConnectedDevice().addPresetTheme(data[k] & 0xFF);
                                        break;
                                    case 0x17:
                                        controller.getConnectedDevice().clearDefaultThemeTabs();
                                        for (int k = start; k < start + size; k++)
                                            controller.getConnectedDevice().addDefaultTheme(data[k] & 0xFF);
                                        break;
                                    case 0x1A:
                                        controller.getConnectedDevice().clearRhythmThemeTabs();
                                        for (int k = start; k < start + size; k++)
                                            controller.getConnectedDevice().addThemeSelection(data[k] & 0xFF);
                                        break;
                                    default:
                                        break;
                                }
                                n += 2 + size;
                            }
                            message = handler.obtainMessage(0x56, 0, 0);
                            break;
                        } else return;
                    case 0x06:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            // Changes no device state. data[6] travels unsigned to the receiver as
                            // arg2, with arg1 set to 2.
                            message = handler.obtainMessage(0x56, 2, data[6] & 0xFF);
                            break;
                        } else return;
                    case 0x07:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            // data[7] == 1 sets the state flag. Every entry whose id equals the
                            // signed byte data[8] is selected, and all others are deselected.
                            controller.getConnectedDevice().setThemeModeIndex(data[6] & 0xFF);
                            controller.getConnectedDevice().setStateFlag(data[7] == 1);
                            boolean isTurnOff = true;
                            int defaultIndex = -1;
                            for (int i = 0; i < controller.getConnectedDevice().getThemeItemCount(); i++) {
                                if (controller.getConnectedDevice().getThemeEntry(i).id == 0x19) defaultIndex = i;
                                if (data[8] == controller.getConnectedDevice().getThemeEntry(i).id) {
                                    controller.getConnectedDevice().getThemeEntry(i).selected = true;
                                    isTurnOff = false;
                                } else controller.getConnectedDevice().getThemeEntry(i).selected = false;
                            }
                            // With no match, the entry with id 0x19 is selected (the last such
                            // entry if several), or entry 0 if there is none. An empty list
                            // selects nothing.
                            if (isTurnOff && controller.getConnectedDevice().getThemeItemCount() > 0) {
                                if (defaultIndex != -1)
                                    controller.getConnectedDevice().getThemeEntry(defaultIndex).selected = true;
                                else controller.getConnectedDevice().getThemeEntry(0).selected = true;
                            }
                        } else return;
                        message = handler.obtainMessage(0x56, 1, 0);
                        break;
                    default:
                        return;
                }
                // Leaves the outer switch with the message the sub-command chose. Every
                // sub-command path either assigned one or returned.
                break;
            case 0x4A:
                // data[5] == 1 turns night mode on, and any other value off. Posts 0x3F.
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    if (data[5] == 1) {
                        controller.getConnectedDevice().setLedOn(true);
                    } else controller.getConnectedDevice().setLedOn(false);
                    message = handler.obtainMessage(0x3F);
                    break;
                } else return;
            case 0x4B:
                if ((data[4] & 0xFF) == 5 && data.length == 10) {
                    controller.getConnectedDevice().setMultiOffset(data[5] & 0xff);
                    // 32-bit big-endian value
                    controller.getConnectedDevice().setMultiSlot(((data[6] & 0xff) << 24) | ((data[7] & 0xff) << 16) | ((data[8] & 0xff) << 8) | (data[9] & 0xff));
                    // The offset and the assembled 32-bit slot value are both stored before 0x5E
                    // is posted.
                    message = handler.obtainMessage(0x5E);
                    break;
                } else return;
            case 0x4C:
                if ((data[4] & 0xFF) == 4 && data.length == 9) {
                    // The same big-endian assembly: bytes 00 00 01 2C give 300. The elapsed time
                    // is stored without any notification.
                    controller.getConnectedDevice().setElapsedTime(((data[5] & 0xff) << 24) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 8) | (data[8] & 0xff));
                }
                return;
            case 0x4D:
                if ((data[4] & 0xFF) >= 3 && data.length >= 7) {
                    // Layout: pad mode at data[5], sound count at data[6], and sound ids from
                    // data[7]. Next comes an effect count byte at effectOffset = soundCount + 7,
                    // followed by that many effect ids. For example, 2 sounds put the effect count
                    // at data[9] and the effects from data[10]. This check runs before any list is
                    // cleared. Because effectOffset must lie inside the array, every sound id
                    // before it is in bounds too.
                    int soundCount = data[6] & 0xFF;
                    int effectOffset = soundCount + 6 + 1;
                    if (effectOffset >= data.length
                            || effectOffset + 1 + (data[effectOffset] & 0xFF) > data.length) return;
                    controller.getConnectedDevice().clearDjCrowdItems();
                    controller.getConnectedDevice().clearDjEntries();
                    controller.getConnectedDevice().clearDjExtraItems();
                    controller.getConnectedDevice().setDjPadMode(data[5] & 0xFF);
                    // Each matched sound gets one pad entry per step. The pad type (count) is
                    // used when it is positive, and 6 otherwise. For example, 2 matched sounds
                    // with 6 steps add 12 entries, with pad indexes 0 and 1.
                    int stepCount = controller.getConnectedDevice().getLoadedPadSet() > 0 ? controller.getConnectedDevice().getLoadedPadSet() : 6;
                    int padIndex = 0;
                    for (int i = 0; i < soundCount; i++) {
                        for (int j = 0; j < controller.getConnectedDevice().getDjReactionItemCount(); j++) {
                            // Ids are compared as signed bytes against the catalog ids. An id
                            // missing from the catalog is dropped and does not consume a pad
                            // index.
                            if (data[i + 7] == controller.getConnectedDevice().getDjReactionItem(j).id) {
                                controller.getConnectedDevice().addDjCrowdItem(new DjModeItem(controller.getConnectedDevice()
                                        .getDjReactionItem(j).name, controller.getConnectedDevice().getDjReactionItem(j).id, true));
                                for (int step = 0; step < stepCount; step++) {
                                    controller.getConnectedDevice().addDjEntryItem(new DjModeEntry(controller.getConnectedDevice().getDjReactionItem(j).name,
                                            controller.getConnectedDevice().getDjReactionItem(j).id, false, padIndex, step));
                                }
                                padIndex++;
                            }
                        }
                    }
                    int effectCount = data[effectOffset] & 0xFF;
                    for (int i = 0; i < effectCount; i++) {
                        for (int j = 0; j < controller.getConnectedDevice().getDjItemCount(); j++) {
                            if (data[effectOffset + 1 + i] == controller.getConnectedDevice().getDjItem(j).id) {
                                controller.getConnectedDevice().addDjExtraItem(new DjModeItem(controller.getConnectedDevice()
                                        .getDjItem(j).name, controller.getConnectedDevice().getDjItem(j).id, true));
                            }
                        }
                    }
                    // Refreshes the slot values from the stored effect values, as command 0x2A
                    // does.
                    if (controller.getConnectedDevice().getDjExtraItem(0) != null) {
                        controller.getConnectedDevice().getDjExtraItem(0).value = controller.getConnectedDevice().getLevelBand(0);
                    }
                    if (controller.getConnectedDevice().getDjExtraItem(1) != null) {
                        controller.getConnectedDevice().getDjExtraItem(1).value = controller.getConnectedDevice().getLevelBand(1);
                    }
                    if (controller.getConnectedDevice().getDjExtraItem(2) != null) {
                        controller.getConnectedDevice().getDjExtraItem(2).value = controller.getConnectedDevice().getLevelBand(2);
                    }
                    if (controller.getConnectedDevice().getDjExtraItem(3) != null) {
                        controller.getConnectedDevice().getDjExtraItem(3).value = controller.getConnectedDevice().getLevelBand(3);
                    }
                } else return;
                message = handler.obtainMessage(0x49);
                break;
            case 0x4E:
                if ((data[4] & 0xFF) == 3 && data.length == 8) {
                    // Count, min and max are stored as raw signed bytes.
                    controller.getConnectedDevice().setDjIndex(data[5]);
                    controller.getConnectedDevice().setDjMin(data[6]);
                    controller.getConnectedDevice().setDjMax(data[7]);
                    if (!controller.getConnectedDevice().isAdjusting()) {
                        if (controller.getConnectedDevice().isActive()) {
                            // Confirmation compares the pending dj volume (0xFF meaning none) with
                            // the dj index. A match clears it and posts 0x69, and a mismatch posts
                            // nothing.
                            if (controller.getConnectedDevice().getDjVolume() != 0xFF && controller.getConnectedDevice().getDjVolume() == controller.getConnectedDevice().getDjIndex()) {
                                controller.getConnectedDevice().setDjVolume(0xFF);
                                controller.getConnectedDevice().setActive(false);
                            } else return;
                        }
                        message = handler.obtainMessage(0x69);
                        break;
                    }
                }
                return;
            case 0x51:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    // Only an unsigned 1 sets the timer flag. Posts 0x69.
                    controller.getConnectedDevice().setVoiceCanceller((data[5] & 0xFF) == 1);
                } else return;
                message = handler.obtainMessage(0x69);
                break;
            case 0x52:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    // Stores the slot unsigned and posts 0x6A.
                    controller.getConnectedDevice().setDjSlot(data[5] & 0xFF);
                    message = handler.obtainMessage(0x6A);
                    break;
                } else return;
            case 0x53:
                if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                    // data[5] is the number of preset records and data[6] the number of flags per
                    // record. Each record is an id byte followed by flagSize bitmap bytes, where
                    // flagSize = ceil(totalLength / 8); for example, 10 flags need 2 bytes. Record
                    // x starts at 7 + x * (flagSize + 1). Its id sits at that index and its bitmap
                    // begins at the next one.
                    int currentPosition = data[5] & 0xFF;
                    int totalLength = data[6] & 0xFF;
                    if (currentPosition >= 0 && totalLength >= 0) {
                        HashMap<Integer, boolean[]> presetData = new HashMap<>();
                        int flagSize = totalLength / 8 + (totalLength % 8 != 0 ? 1 : 0);
                        for (int x = 0; x < currentPosition; x++) {
                            boolean[] presetFlags = new boolean[totalLength];
                            int offset = 0;
                            for (int i = 0; i < totalLength; i++) {
                                // offset selects the byte within the record's bitmap. It is 0 for
                                // flags 0–7, 1 for flags 8–15, and so on.
                                if (i / 8 >= 1) offset = i / 8;
                                else offset = 0;
                                int valueIndex = x + 8 + (x * flagSize) + offset;
                                // An index past the array abandons the whole packet. The partly
                                // built map is dropped, and neither the rules nor the preset data
                                // are updated.
                                if (valueIndex >= data.length) return;
                                byte value = data[valueIndex];
                                int bitMask = 1 << (i % 8);
                                presetFlags[i] = (value & bitMask & bitMask) != 0;
                            }
                            if (x + 7 + (x * flagSize) >= data.length) return;
                            // The map is keyed by the unsigned preset id, so a repeated id keeps
                            // only the last record's flags.
                            presetData.put(data[x + 7 + (x * flagSize)] & 0xFF, presetFlags);
                        }
                        // Before the data is stored, every rule of type 4 with index 0 is flagged,
                        // and so is every other rule whose index is below totalLength. Flags are
                        // only set here, never cleared.
                        for (int i = 0; i < controller.getConnectedDevice().getDjEntryCount(); i++) {
                            if (controller.getConnectedDevice().getDjEntry(i).id == 4) {
                                if (controller.getConnectedDevice().getDjEntry(i).level == 0)
                                    controller.getConnectedDevice().setDjEntryChecked(i, true);
                            } else {
                                for (int j = 0; j < totalLength; j++) {
                                    if (controller.getConnectedDevice().getDjEntry(i).level == j)
                                        controller.getConnectedDevice().setDjEntryChecked(i, true);
                                }
                            }
                        }
                        controller.getConnectedDevice().setPresetData(currentPosition, totalLength, presetData);
                        message = handler.obtainMessage(0x49);
                        break;
                    }
                }
                return;
            case 0x55:
                if ((data[4] & 0xFF) == 4 && data.length == 9) {
                    // The same 32-bit big-endian assembly as 0x4C. The stream position is stored
                    // without any notification.
                    controller.getConnectedDevice().setStreamPosition(((data[5] & 0xff) << 24) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 8) | (data[8] & 0xff));
                }
                return;
            case 0x56:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    if (data[5] == 1) {
                        controller.getConnectedDevice().setMicEcho(true);
                    } else controller.getConnectedDevice().setMicEcho(false);
                    // arg1 carries the command number 0x56, which separates this 0x49 from the
                    // other 0x49 posts.
                    message = handler.obtainMessage(0x49, 0x56, 0);
                    break;
                } else return;
            case 0x57:
                if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                    // Both offsets are stored as raw signed bytes. Posts 0x69.
                    controller.getConnectedDevice().setMicVolume(data[5]);
                    controller.getConnectedDevice().setMaxMicVolume(data[6]);
                } else return;
                message = handler.obtainMessage(0x69);
                break;
            case 0x58:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    controller.getConnectedDevice().setEchoMode(data[5]);
                } else return;
                message = handler.obtainMessage(0x69);
                break;
            case 0x59:
                // Both known sub-commands post 0x69, and other sub-commands post nothing.
                switch (data[5]) {
                    case 0x00:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            controller.getConnectedDevice().setKaraokeIndex(data[6] & 0xFF);
                        } else return;
                        break;
                    case 0x01:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 14) {
                            for (int i = 0; i < controller.getConnectedDevice().getVocalEffectCount(); i++) {
                                // Uses the same right-aligned bitmap as lighting sub-command 0x01:
                                // index i takes bit i % 8 of data[13 - i / 8].
                                int value = data[13 - (i / 8)];
                                int shiftedValue = value >> (i % 8);
                                if ((shiftedValue & 0x1) == 1) {
                                    controller.getConnectedDevice().setVocalEffectChecked(i, true);
                                } else controller.getConnectedDevice().setVocalEffectChecked(i, false);
                            }
                        } else return;
                        break;
                    default:
                        return;
                }
                message = handler.obtainMessage(0x69);
                break;
            case 0x5A:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    if (data[5] == 1) {
                        controller.getConnectedDevice().setDjSynced(true);
                    } else controller.getConnectedDevice().setDjSynced(false);
                    // arg1 carries the command number 0x5A, separating this 0x49 from the others.
                    message = handler.obtainMessage(0x49, 0x5A, 0);
                    break;
                } else return;
            case 0x5B:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    controller.getConnectedDevice().setDjStar(data[5] == 1);
                    message = handler.obtainMessage(0x6A);
                    break;
                } else return;
            case 0x5C:
                switch (data[5]) {
                    case 0x00:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            for (int i = 0; i < controller.getConnectedDevice().getSoundEffectCount(); i++) {
                                // Bit i of data[6] enables sound effect i, so 0x05 enables effects
                                // 0 and 2. Effects from index 8 upward always end up disabled,
                                // because the unsigned byte has no bits above 7.
                                controller.getConnectedDevice().getSoundEffect(i).selected = (data[6] & 0xFF & (1 << i)) != 0;
                            }
                            message = handler.obtainMessage(0x3F);
                        } else return;
                        break;
                    case 0x01:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            // Rebuilds the sound effect list from the mode ids after the
                            // sub-command. Each id indexes the eq_on_off_mode_array string
                            // resource for its name, and ids beyond that array are skipped. The
                            // list is then followed by command 0x5C with argument 2 sent to the
                            // device.
                            String[] modeNames = controller.getContext().getResources()
                                    .getStringArray(R.array.eq_on_off_mode_array);
                            controller.getConnectedDevice().clearSoundEffects();
                            for (int i = 1; i < (data[4] & 0xFF); i++) {
                                int position = i + 5;
                                if ((data[position] & 0xFF) < modeNames.length) {
                                    controller.getConnectedDevice().addSoundEffect(new SoundEffectItem(modeNames[data[position] & 0xFF],
                                            data[position] & 0xFF, true));
                                }
                            }
                            controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 0x5C, 2);
                            message = handler.obtainMessage(0x3F);
                        } else return;
                        break;
                    default:
                        return;
                }
                break;
            case 0x5D:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    // Only an unsigned 1 sets the sync flag. This and 0x5E post 0x48.
                    controller.getConnectedDevice().setAutoSync((data[5] & 0xFF) == 1);
                    message = handler.obtainMessage(0x48);
                    break;
                } else return;
            case 0x5E:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    controller.getConnectedDevice().setSyncMode(data[5] & 0xFF);
                    message = handler.obtainMessage(0x48);
                    break;
                } else return;
            case 0x60:
                if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                    // text decodes the first length bytes, header included, as UTF-8. When those
                    // first seven bytes are all below 0x80, each becomes one character, so
                    // substring(7) starts at the name bytes from data[7]. length must not exceed
                    // data.length.
                    String text = new String(data, 0, length, Charset.forName("UTF-8"));
                    switch (data[5] & 0xFF) {
                        case 0x00:
                            // Sub-command 0 passes the slot number from data[6] as an Integer obj,
                            // with arg1 0x60 and arg2 0.
                            message = handler.obtainMessage(0x49, 0x60, 0, Integer.valueOf(data[6] & 0xFF));
                            break;
                        case 0x01:
                            // Slot 0 is saved as the first slot, and any other slot number as the
                            // second. arg2 1 marks the save in the message.
                            if ((data[6] & 0xFF) == 0) {
                                controller.getConnectedDevice().setFirstSlotSaved(true);
                                controller.getConnectedDevice().setFirstSlotName(text.substring(7, text.length()));
                            } else {
                                controller.getConnectedDevice().setSecondSlotSaved(true);
                                controller.getConnectedDevice().setSecondSlotName(text.substring(7, text.length()));
                            }
                            message = handler.obtainMessage(0x49, 0x60, 1, Integer.valueOf(data[6] & 0xFF));
                            break;
                        case 0x02:
                            // A delete clears the saved flag of the same slot chosen by data[6].
                            // The names are left unchanged.
                            if ((data[6] & 0xFF) == 0) {
                                controller.getConnectedDevice().setFirstSlotSaved(false);
                            } else controller.getConnectedDevice().setSecondSlotSaved(false);
                            message = handler.obtainMessage(0x49);
                            break;
                        default:
                            message = handler.obtainMessage(0x49);
                            break;
                    }
                    break;
                } else return;
            case 0x61:
                if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                    switch (data[5] & 0xFF) {
                        case 0x00:
                            // Sub-command 0 stores data[6] == 1 as the Real DJ flag.
                            controller.getConnectedDevice().setRealDj(data[6] == 1);
                            break;
                        case 0x01:
                            controller.getConnectedDevice().clearCheckedStates();

                            for (int r = 0; r < 8; r++) {
                                if (((data[6] >> (r % 8)) & 0x1) == 1) {
                                    controller.getConnectedDevice().addCheckedState(true);
                                } else
                                    controller.getConnectedDevice().addCheckedState(false);
                            }

                            // For each selected radio item, index 0 sends requests 0x62 and 0x63,
                            // and index 1 sends 0x60. Their replies are decoded by the cases with
                            // those numbers in this method.
                            for (int r = 0; r < controller.getConnectedDevice().getCheckedStateCount(); r++) {
                                if (controller.getConnectedDevice().getCheckedState(r)) {
                                    switch (r) {
                                        case 0:
                                            controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x62);
                                            controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x63);
                                            break;
                                        case 1:
                                            controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 0x60);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every sub-command, known or not, posts 0x49 with arg1 0x61.
                    message = handler.obtainMessage(0x49, 0x61, 0);
                } else return;
                break;
            case 0x62:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    // Replaces the E list and the dj values with the catalog items whose ids match
                    // any of the data[4] payload bytes from data[5]. Each match also resets the
                    // item state to 0.
                    controller.getConnectedDevice().clearDjArtistItems();
                    controller.getConnectedDevice().clearLevels();
                    for (int g = 0; g < (data[4] & 0xFF); g++) {
                        for (int h = 0; h < controller.getConnectedDevice().getDjItemCount(); h++) {
                            if (data[g + 5] == controller.getConnectedDevice().getDjItem(h).id) {
                                controller.getConnectedDevice().addDjArtistItem(new DjModeItem(controller.getConnectedDevice()
                                        .getDjItem(h).name, controller.getConnectedDevice().getDjItem(h).id, true));
                                controller.getConnectedDevice().addLevel(0);
                            }
                        }
                    }
                } else return;
                message = handler.obtainMessage(0x49);
                break;
            case 0x63:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    controller.getConnectedDevice().setDjLevel(data[5] & 0xFF);
                    // Values for getDjLevelCount() levels are read unsigned from data[6] onward,
                    // so the array must hold that many bytes there.
                    for (int i = 0; i < controller.getConnectedDevice().getDjArtistItemCount(); i++)
                        controller.getConnectedDevice().setLevel(i, data[i + 6] & 0xFF);

                    if (!controller.getConnectedDevice().isAdjusting()) {
                        if (controller.getConnectedDevice().isActive()) {
                            // Finds the first level k whose item D id equals the current dj mode
                            // item index. The request is confirmed only if the boolean count (0xFF
                            // meaning none) equals that level's value. No matching k, or a
                            // mismatch, returns without posting.
                            int k = 0;
                            while (true) {
                                if (k >= controller.getConnectedDevice().getDjArtistItemCount()) return;
                                if (controller.getConnectedDevice().getDjArtistItem(k).id == controller.getConnectedDevice().getDjLevel()) {
                                    if (controller.getConnectedDevice().getOutputLevel() != 0xFF
                                            && controller.getConnectedDevice().getOutputLevel() == controller.getConnectedDevice().getLevel(k)) {
                                        controller.getConnectedDevice().setOutputLevel(0xFF);
                                        controller.getConnectedDevice().setActive(false);
                                        break;
                                    }
                                    return;
                                }
                                k++;
                            }
                        }
                        message = handler.obtainMessage(0x49);
                        break;
                    }
                }
                return;
            case 0x02:
                if ((data[4] & 0xFF) >= 2) {
                    // Y offset and width are stored from data[5] and data[6]. Peak takes data[7]
                    // when the payload has at least 3 bytes and the current position is 0x10, or
                    // whenever the current position is 0x18. Otherwise peak is set to 0.
                    controller.getConnectedDevice().setVolumeFlags(data[5]);
                    controller.getConnectedDevice().setVolume(data[6]);
                    if (data.length >= 8 && ((data[4] & 0xFF) >= 3 && controller.getConnectedDevice().getPosition() == 0x10 || controller.getConnectedDevice().getPosition() == 0x18)) {
                        controller.getConnectedDevice().setVolumeStep(data[7]);
                    } else controller.getConnectedDevice().setVolumeStep(0);
                    if (!controller.getConnectedDevice().isAdjusting()) {
                        if (controller.getConnectedDevice().isActive()) {
                            // Confirmation here compares balance with track count. On a match, the
                            // alarm amount takes the current volume level. Posts 0x38.
                            if (controller.getConnectedDevice().getBalance() == controller.getConnectedDevice().getVolumeLevel()) {
                                controller.getConnectedDevice().setAlarmAmount(controller.getConnectedDevice().getVolumeLevel());
                                controller.getConnectedDevice().setActive(false);
                            } else return;
                        }
                        message = handler.obtainMessage(0x38);
                        break;
                    }
                }
                return;
            case 0x1D:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    // data[5] == 0 clears the ready flag, and any other value sets it. Posts 0x38.
                    if (data[5] == 0) {
                        controller.getConnectedDevice().setRepeatFlag(false);
                    } else controller.getConnectedDevice().setRepeatFlag(true);
                    message = handler.obtainMessage(0x38);
                    break;
                } else return;
            case 0x1F:
                // All known sub-commands post 0x3F, and unknown ones post nothing.
                switch (data[5]) {
                    case 0x00:
                        if ((data[4] & 0xFF) == 2 && data.length == 7) {
                            controller.getConnectedDevice().setSoundEffectIndex(data[6] & 0xFF);
                            message = handler.obtainMessage(0x3F);
                        } else return;
                        break;
                    case 0x01:
                        if ((data[4] & 0xFF) == 4 && data.length == 9) {
                            // Three signed band values. Confirmation needs all three to equal the
                            // requested bands, after which the request array is replaced by 0xFF
                            // markers.
                            controller.getConnectedDevice().setEqValue(0, data[6]);
                            controller.getConnectedDevice().setEqValue(1, data[7]);
                            controller.getConnectedDevice().setEqValue(2, data[8]);
                            if (!controller.getConnectedDevice().isAdjusting()) {
                                if (controller.getConnectedDevice().isActive()) {
                                    if (controller.getConnectedDevice().getChannelLevels()[0] == controller.getConnectedDevice().getEqValue(0)
                                            && controller.getConnectedDevice().getChannelLevels()[1] == controller.getConnectedDevice().getEqValue(1)
                                            && controller.getConnectedDevice().getChannelLevels()[2] == controller.getConnectedDevice().getEqValue(2)) {
                                        controller.getConnectedDevice().setEqBands(new int[]{0xFF, 0xFF, 0xFF});
                                        controller.getConnectedDevice().setActive(false);
                                    } else return;
                                }
                                message = handler.obtainMessage(0x3F);
                                break;
                            }
                        }
                        return;
                    case 0x02:
                        // Nine-byte payload: the sub-command plus an eight-byte bitmap ending at
                        // data[13]. Effect j takes bit j % 8 of data[13 - j / 8]. Setting the flag
                        // of an effect whose id is 0x91 also sends command 0x67 with
                        // CURRENT_STATUS, whose reply is decoded by case 0x67.
                        if ((data[4] & 0xFF) == 9 && data.length == 14) {
                            for (int j = 0; j < controller.getConnectedDevice().getSoundEffectCount(); j++) {
                                int value = data[13 - (j / 8)];
                                int shiftedValue = value >> (j % 8);
                                if ((shiftedValue & 0x1) == 1) {
                                    controller.getConnectedDevice().setSoundEffectChecked(j, true);
                                    if (controller.getConnectedDevice().getSoundEffect(j).id == 0x91) {
                                        controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 0x67,
                                                ProtocolTypes.ControlCommand.CURRENT_STATUS.getCode());
                                    }
                                } else
                                    controller.getConnectedDevice().setSoundEffectChecked(j, false);
                            }
                        } else return;
                        message = handler.obtainMessage(0x3F);
                        break;
                    case 0x03:
                        if ((data[4] & 0xFF) == 3 && data.length == 8) {
                            // A two-band form of the check in sub-command 0x01. After a match, it
                            // resets a two-element request array to 0xFF markers.
                            controller.getConnectedDevice().setEqTemp(0, data[6]);
                            controller.getConnectedDevice().setEqTemp(1, data[7]);
                            if (!controller.getConnectedDevice().isAdjusting()) {
                                if (controller.getConnectedDevice().isActive()) {
                                    if (controller.getConnectedDevice().getChannelLevels()[0] == controller.getConnectedDevice().getEqTemp(0)
                                            && controller.getConnectedDevice().getChannelLevels()[1] == controller.getConnectedDevice().getEqTemp(1)) {
                                        controller.getConnectedDevice().setEqBands(new int[]{0xFF, 0xFF});
                                        controller.getConnectedDevice().setActive(false);
                                    } else return;
                                }
                                message = handler.obtainMessage(0x3F);
                                break;
                            }
                        }
                        return;
                    case 0x04:
                        if ((data[4] & 0xFF) >= 7) {
                            // Min and max pairs for three bands, taken from data[6..11] and stored
                            // as signed bytes.
                            controller.getConnectedDevice().setEqMinLevel(0, data[6]);
                            controller.getConnectedDevice().setEqMaxLevel(0, data[7]);
                            controller.getConnectedDevice().setEqMinLevel(1, data[8]);
                            controller.getConnectedDevice().setEqMaxLevel(1, data[9]);
                            controller.getConnectedDevice().setEqMinLevel(2, data[10]);
                            controller.getConnectedDevice().setEqMaxLevel(2, data[11]);
                            message = handler.obtainMessage(0x3F);
                        } else return;
                        break;
                    default:
                        return;
                }
                break;
            case 0x65:
                if ((data[4] & 0xFF) == 4 && data.length == 9) {
                    // The same 32-bit big-endian assembly. The cache index is stored without any
                    // notification.
                    controller.getConnectedDevice().setCacheIndex(((data[5] & 0xff) << 24) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 8) | (data[8] & 0xff));
                }
                return;
            case 0x67:
                // The sub-command byte is mapped through ProtocolTypes.ControlCommand.fromCode.
                // Unmatched values fall to the default and post nothing.
                switch (ProtocolTypes.ControlCommand.fromCode(data[5])) {
                    case CURRENT_STATUS:
                        if ((data[4] & 0xFF) >= 8 && data.length >= 7) {
                            // Each band takes 6 bytes starting at data[7], so the check needs 7 +
                            // 6 * bandCount bytes; for example, 3 bands need 25. A new EqPreset is
                            // added first. The bands are then written into the preset returned by
                            // getEqPreset(), keyed by frequency, so a repeated frequency
                            // overwrites the earlier band.
                            int bandCount = data[6] & 0xFF;
                            if (7 + (6 * bandCount) > data.length) return;
                            controller.getConnectedDevice().setEqPreset(new EqPreset(bandCount));

                            for (int o = 0; o < bandCount; o++) {
                                // Each band: frequency (2 bytes), level, two range bytes, mode
                                int offset = 7 + (6 * o);
                                // The frequency is big-endian unsigned 16-bit, so 0x03 0xE8 gives
                                // 1000. Level, min and max stay signed bytes.
                                int freq = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
                                byte level = data[offset + 2];
                                byte minValue = data[offset + 3];
                                byte maxValue = data[offset + 4];
                                // A band counts as enabled only when its mode byte equals the
                                // value of EqualizerMode.DEFAULT.
                                boolean enabled = data[offset + 5] == ProtocolTypes.EqualizerMode.DEFAULT.getValue();

                                controller.getConnectedDevice().getEqPreset().getBands().put(freq, EqBand.builder(freq, minValue, maxValue)
                                        .withValue(level)
                                        .withEnabled(enabled)
                                        .build());
                            }

                            message = handler.obtainMessage(0x3F);
                        } else return;
                        break;
                    case CHANGE_SPECIFIC_BAND_LEVEL:
                        if ((data[4] & 0xFF) >= 5) {
                            // Looks up the band by the same 16-bit frequency. An unknown frequency
                            // posts nothing.
                            int freq = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
                            EqBand eqBand = (EqBand) controller.getConnectedDevice().getEqPreset().getBands().get(freq);
                            if (eqBand != null) {
                                eqBand.setValue(data[8]);
                                eqBand.setEnabled(data[9] == ProtocolTypes.EqualizerMode.DEFAULT.getValue());

                                if (!controller.getConnectedDevice().isAdjusting()) {
                                    if (controller.getConnectedDevice().isActive()) {
                                        // For a band, a stored value of -128 marks no pending
                                        // request. A match resets it to -128, and a mismatch posts
                                        // nothing.
                                        if (eqBand.getStoredValue() == eqBand.getValue()) {
                                            eqBand.setStoredValue(-128);
                                            controller.getConnectedDevice().setActive(false);
                                        } else return;
                                    }
                                    message = handler.obtainMessage(0x3F);
                                    break;
                                }
                            }
                        }
                        return;
                    case RESET:
                        if ((data[4] & 0xFF) >= 6) {
                            // Loops getPresetId() times over 4-byte records from data[6]:
                            // frequency (2 bytes), level and mode. It stops early when a record
                            // would run past the array, and skips frequencies not in the preset.
                            // Either way, it still posts 0x3F.
                            for (int p = 0; p < controller.getConnectedDevice().getEqPreset().getPresetId(); p++) {
                                int offset = 6 + (4 * p);
                                if (offset + 3 >= data.length) break;
                                int freq = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
                                EqBand eqBand = (EqBand) controller.getConnectedDevice().getEqPreset().getBands().get(freq);
                                if (eqBand != null) {
                                    eqBand.setValue(data[offset + 2]);
                                    eqBand.setEnabled(data[offset + 3] == ProtocolTypes.EqualizerMode.DEFAULT.getValue());
                                }
                            }
                            message = handler.obtainMessage(0x3F);
                        } else return;
                        break;
                    default:
                        return;
                }
                break;
            default:
                // Commands not listed above are ignored, with no state change and no notification.
                return;
        }
        // The single notification point. It is reached only after a branch has assigned message.
        handler.sendMessage(message);
    }

    // Handles incoming SPP packets from the speaker and the boot-wait timeout.
    private void inputProcess(int recvBytes, byte[] packet) {
        Message msg;
        switch(packet[3]) {
            case 3:
                if(packet.length < 22) {
                    return;
                }
                if((packet[6] & 1) == 1) {
                    this.controller.getConnectedDevice().setCharging(true);
                } else {
                    this.controller.getConnectedDevice().setCharging(false);
                }
                this.controller.getConnectedDevice().setBatteryLevel(packet[7]);
                this.controller.getConnectedDevice().setBatteryMax(packet[8]);
                this.controller.getConnectedDevice().setBatteryState(0);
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
                            this.controller.getConnectedDevice().setMultiOn(packet[6] == 1);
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
                                        this.controller.getConnectedDevice().setPending(false);
                                        this.controller.getConnectedDevice().setListReady(true);
                                        sendData = new byte[]{3, 0};
                                        this.controller.sendSppData(this.controller.getConnectedDevice().getCodecType(), 62, 2, sendData);
                                    } else {
                                        sendData = new byte[]{1, 1, 0};
                                        this.controller.sendSppData(this.controller.getConnectedDevice().getCodecType(), 62, 3, sendData);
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
                                        if(!this.controller.getConnectedDevice().isMultiReady()) {
                                            this.controller.getConnectedDevice().setMultiReady(true);
                                            this.controller.getConnectedDevice().resetJukeQueue();
                                            this.controller.sendSppCommand(this.controller.getConnectedDevice().getCodecType(), 62, 4);
                                        }
                                        return;
                                    }

                                    this.controller.getConnectedDevice().setMultiReady(false);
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
                                            multiInfo.subtitle = stringTemp;
                                            break;
                                        case 1:
                                            stringTemp = AppUtils.decodeUnicodeRange(packet, pos + 2, pos + 2 + p);
                                            multiInfo.subtitle = stringTemp;
                                            break;
                                    }

                                    pos = pos + 2 + p;
                                    strBuilder = new StringBuilder();

                                    for(q = pos; q < pos + 6; ++q) {
                                        strBuilder.append(String.format("%02X", new Object[]{Integer.valueOf(255 & packet[q])}));
                                        if(q < pos + 5) {
                                            strBuilder.append(":");
                                        }
                                    }

                                    multiInfo.address = strBuilder.toString();
                                    p = pos + 6;

                                    // 8-byte big-endian value
                                    for(x = 0; x < 8; ++x) {
                                        multiInfo.mediaId |= (long) (packet[p + x] & 255) << (7 - x) * 8;
                                    }

                                    q = p + 8;
                                    multiInfo.duplicateIndex = packet[q] & 255;
                                    ++q;
                                    tempLength = packet.length - q;
                                    tempBytes = new byte[tempLength];
                                    System.arraycopy(packet, q, tempBytes, 0, tempLength);
                                    stringTemp = new String(tempBytes, Charset.forName("UTF-8"));
                                    multiInfo.duration = stringTemp;
                                    if(this.controller.getConnectedDevice().getJukeTrack(jukeboxIndex) == null && jukeboxIndex < this.controller.getConnectedDevice().getListTotalCount()) {
                                        this.controller.getConnectedDevice().addJukeTrack(multiInfo);
                                        this.controller.getConnectedDevice().setJukeEnd(this.controller.getConnectedDevice().getJukeEnd() + 1);
                                    }

                                    if(this.controller.getConnectedDevice().getJukeEnd() == this.controller.getConnectedDevice().getListTotalCount()) {
                                        this.controller.getConnectedDevice().setListReceiving(false);
                                        this.controller.getConnectedDevice().setPending(false);
                                        this.controller.getConnectedDevice().setListReady(true);
                                        msg = this.handler.obtainMessage(98, 1, 0);
                                        this.handler.sendMessage(msg);
                                        sendData = new byte[]{3, 0};
                                        this.controller.sendSppData(this.controller.getConnectedDevice().getCodecType(), 62, 2, sendData);
                                    }

                                    return;
                                case 2:
                                    if(this.controller.getConnectedDevice().isListResetPending()) {
                                        this.controller.getConnectedDevice().setListResetPending(false);
                                        sendData = new byte[]{6, 0};
                                        this.controller.sendSppData(this.controller.getConnectedDevice().getCodecType(), 62, 2, sendData);
                                    }

                                    if(this.controller.getConnectedDevice().isListReady()) {
                                        if(!hasBytes(packet, 10)) {
                                            return;
                                        }
                                        this.controller.getConnectedDevice().setListReceiving(true);
                                        this.controller.getConnectedDevice().resetJukeQueue();
                                        this.controller.getConnectedDevice().copyTracksToQueue();
                                        this.controller.getConnectedDevice().setUpdateStart(packet[7] & 255);
                                        this.controller.getConnectedDevice().setUpdateCount(packet[8] & 255);
                                        this.controller.getConnectedDevice().setUpdateTotal(packet[9] & 255);
                                        if(this.controller.getConnectedDevice().getUpdateCount() == 0) {
                                            this.controller.getConnectedDevice().setListReceiving(false);
                                            this.controller.getConnectedDevice().setPending(false);
                                            jukeboxIndex = this.controller.getConnectedDevice().getUpdateStart() + this.controller.getConnectedDevice().getUpdateCount();
                                            tempLength = this.controller.getConnectedDevice().getUpdateTotal() - this.controller.getConnectedDevice().getUpdateCount() + jukeboxIndex - 1;
                                            this.controller.getConnectedDevice().removeJukeQueueRange(jukeboxIndex, tempLength);
                                            this.controller.getConnectedDevice().copyQueueToTracks();
                                        } else {
                                            sendData = new byte[]{1, 3, (byte)(this.controller.getConnectedDevice().getUpdateStart() + this.controller.getConnectedDevice().getUpdateReceived())};
                                            this.controller.sendSppData(this.controller.getConnectedDevice().getCodecType(), 62, 3, sendData);
                                        }

                                        msg = this.handler.obtainMessage(98, 1, 0);
                                        this.handler.sendMessage(msg);
                                        return;
                                    }

                                    if(!this.controller.getConnectedDevice().isMultiReady()) {
                                        this.controller.getConnectedDevice().setMultiReady(true);
                                        this.controller.getConnectedDevice().resetJukeQueue();
                                        this.controller.sendSppCommand(this.controller.getConnectedDevice().getCodecType(), 62, 4);
                                    }
                                    return;
                                case 3:
                                    if(!hasBytes(packet, 10)) {
                                        return;
                                    }
                                    jukeboxIndex = 255 & packet[7];
                                    if(this.controller.getConnectedDevice().isListReady() && jukeboxIndex == this.controller.getConnectedDevice().getUpdateStart() + this.controller.getConnectedDevice().getUpdateReceived()) {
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
                                                multiInfo.subtitle = stringTemp;
                                                break;
                                            case 1:
                                                stringTemp = AppUtils.decodeUnicodeRange(packet, pos + 2, pos + 2 + p);
                                                multiInfo.subtitle = stringTemp;
                                                break;
                                        }

                                        pos = pos + 2 + p;
                                        strBuilder = new StringBuilder();

                                        for(q = pos; q < pos + 6; ++q) {
                                            strBuilder.append(String.format("%02X", new Object[]{Integer.valueOf(packet[q] & 255)}));
                                            if(q < pos + 5) {
                                                strBuilder.append(":");
                                            }
                                        }

                                        multiInfo.address = strBuilder.toString();
                                        p = pos + 6;

                                        // 8-byte big-endian value
                                        for(x = 0; x < 8; ++x) {
                                            multiInfo.mediaId |= (long) (packet[p + x] & 255) << (7 - x) * 8;
                                        }

                                        q = p + 8;
                                        multiInfo.duplicateIndex = packet[q] & 255;
                                        ++q;
                                        tempLength = packet.length - q;
                                        tempBytes = new byte[tempLength];
                                        System.arraycopy(packet, q, tempBytes, 0, tempLength);
                                        stringTemp = new String(tempBytes, Charset.forName("UTF-8"));
                                        multiInfo.duration = stringTemp;
                                        if(jukeboxIndex >= this.controller.getConnectedDevice().getJukeTrackCount()) {
                                            this.controller.getConnectedDevice().addJukeQueueTrack(multiInfo);
                                        } else {
                                            this.controller.getConnectedDevice().setJukeboxTrack(jukeboxIndex, multiInfo);
                                        }

                                        this.controller.getConnectedDevice().setUpdateReceived(this.controller.getConnectedDevice().getUpdateReceived() + 1);
                                        if(this.controller.getConnectedDevice().getUpdateReceived() != this.controller.getConnectedDevice().getUpdateCount()) {
                                            return;
                                        }

                                        this.controller.getConnectedDevice().setListReceiving(false);
                                        this.controller.getConnectedDevice().setPending(false);
                                        jukeboxIndex = this.controller.getConnectedDevice().getUpdateStart() + this.controller.getConnectedDevice().getUpdateCount();
                                        tempLength = this.controller.getConnectedDevice().getUpdateTotal() - this.controller.getConnectedDevice().getUpdateCount() + jukeboxIndex - 1;
                                        this.controller.getConnectedDevice().removeJukeQueueRange(jukeboxIndex, tempLength);
                                        this.controller.getConnectedDevice().copyQueueToTracks();
                                        msg = this.handler.obtainMessage(98, 1, 0);
                                        this.handler.sendMessage(msg);
                                        return;
                                    }

                                    if(!this.controller.getConnectedDevice().isMultiReady()) {
                                        this.controller.getConnectedDevice().setMultiReady(true);
                                        this.controller.getConnectedDevice().resetJukeQueue();
                                        this.controller.sendSppCommand(this.controller.getConnectedDevice().getCodecType(), 62, 4);
                                    }
                                    return;
                                case 4:
                                    if(this.controller.getConnectedDevice().getJukeListener() != null) {
                                        sendData = new byte[]{1, 4, (byte)this.controller.getConnectedDevice().getJukeListener().pageIndex, (byte)this.controller.getConnectedDevice().getJukeListener().pageSize, (byte)this.controller.getConnectedDevice().getJukeListener().totalCount};
                                        this.controller.sendSppData(this.controller.getConnectedDevice().getCodecType(), 62, 5, sendData);
                                    }

                                    return;
                                case 5:
                                    if(this.controller.getConnectedDevice().getJukeListener() != null && hasBytes(packet, 8)) {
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
                                    this.controller.getConnectedDevice().clearJukeEntries();
                                    pos = 8;

                                    for(x = 0; x < jukeboxIndex; ++x) {
                                        if(!hasBytes(packet, pos + 9)) {
                                            break;
                                        }
                                        strBuilder = new StringBuilder();

                                        for(p = pos; p < pos + 6; ++p) {
                                            strBuilder.append(String.format("%02X", new Object[]{Integer.valueOf(packet[p] & 255)}));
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

                                        this.controller.getConnectedDevice().addJukeEntry(new JukeboxEntry(strBuilder.toString(), packet[pos + 6], decodingData));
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
                                        if(this.controller.getConnectedDevice().getVirtualAddress().charAt(pos) >= 48 && this.controller.getConnectedDevice().getVirtualAddress().charAt(pos) <= 57) {
                                            sendData[jukeboxIndex + 3] = (byte)((this.controller.getConnectedDevice().getVirtualAddress().charAt(pos) - 48) * 16);
                                        } else {
                                            sendData[jukeboxIndex + 3] = (byte)((this.controller.getConnectedDevice().getVirtualAddress().charAt(pos) + -65 + 10) * 16);
                                        }

                                        if(this.controller.getConnectedDevice().getVirtualAddress().charAt(pos + 1) >= 48 && this.controller.getConnectedDevice().getVirtualAddress().charAt(pos + 1) <= 57) {
                                            sendData[jukeboxIndex + 3] += (byte)(this.controller.getConnectedDevice().getVirtualAddress().charAt(pos + 1) - 48);
                                        } else {
                                            sendData[jukeboxIndex + 3] += (byte)(this.controller.getConnectedDevice().getVirtualAddress().charAt(pos + 1) + -65 + 10);
                                        }

                                        pos += 3;
                                    }

                                    sendData[9] = (byte)this.controller.getSharedPreferences("shared_prefs", 0).getInt("icon_save_key", 0);
                                    sendData[10] = 1;
                                    sendData[11] = (byte)nameBytes.length;

                                    for(pos = 12; pos < nameBytes.length + 12; ++pos) {
                                        sendData[pos] = nameBytes[pos - 12];
                                    }

                                    this.controller.sendSppData(this.controller.getConnectedDevice().getCodecType(), 62, sendData.length, sendData);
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
                                    this.controller.getConnectedDevice().setJukeMode(255 & packet[8]);
                                    if(LgxBoomBaseActivity.isMultiJukeboxMode() && hasBytes(packet, 11)) {
                                        switch(packet[7]) {
                                            case 0:
                                                this.controller.getConnectedDevice().setJukeShuffle(false);
                                                this.controller.getConnectedDevice().setRandomPlay(false);
                                                break;
                                            case 1:
                                                this.controller.getConnectedDevice().setJukeShuffle(true);
                                                this.controller.getConnectedDevice().setRandomPlay(false);
                                                break;
                                            case 5:
                                                this.controller.getConnectedDevice().setJukeShuffle(false);
                                                this.controller.getConnectedDevice().setRandomPlay(true);
                                                break;
                                            case 6:
                                                this.controller.getConnectedDevice().setJukeShuffle(true);
                                                this.controller.getConnectedDevice().setRandomPlay(false);
                                                msg.arg1 = 1;
                                                break;
                                        }

                                        switch(packet[9]) {
                                            case 0:
                                                this.controller.getConnectedDevice().setRepeatModeValue(RepeatMode.NONE);
                                                this.controller.getConnectedDevice().setOverrideFlag(false);
                                                break;
                                            case 1:
                                                this.controller.getConnectedDevice().setRepeatModeValue(RepeatMode.ONE);
                                                this.controller.getConnectedDevice().setOverrideFlag(false);
                                                break;
                                            case 2:
                                                this.controller.getConnectedDevice().setRepeatModeValue(RepeatMode.FOLDER);
                                                this.controller.getConnectedDevice().setOverrideFlag(false);
                                                break;
                                            case 4:
                                                this.controller.getConnectedDevice().setRepeatModeValue(RepeatMode.ALL);
                                                this.controller.getConnectedDevice().setOverrideFlag(false);
                                                break;
                                        }

                                        switch(packet[10]) {
                                            case 0:
                                                this.controller.getConnectedDevice().setOverrideFlag(false);
                                                break;
                                            case 1:
                                                this.controller.getConnectedDevice().setOverrideFlag(true);
                                                this.controller.getConnectedDevice().setRepeatModeValue(RepeatMode.NONE);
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
                            this.controller.sendSppData(this.controller.getConnectedDevice().getCodecType(), 62, 2, sendData);
                            return;
                        case 5:
                            msg = this.handler.obtainMessage(103, this.controller.getConnectedDevice().getJukeMode(), 0);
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
                    BtPacketHandler.this.controller.getSppClient().init();
                    LgxBoomBaseActivity.setReconnectAttempts(LgxBoomBaseActivity.maxReconnectAttempts);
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

    /*
     * Incoming speaker frames update the device object held by the controller, and numbered messages
     * are posted to the Handler for listeners to read back. handleFrame uses byte 3 to pick the
     * message kind, and for most kinds it uses byte 2 to choose between the main and the secondary
     * speaker's setters. Folder and file lists arrive one entry per frame and must come in index
     * order. An out-of-order entry sends one abort command, and the three awaiting flags remember
     * which request to reissue when the abort is acknowledged. The abort-pending state lives on the
     * device object, so both speakers' branches share it. Progress is posted every ten entries and
     * when a list completes, not for every entry.
     */
    // Decodes an incoming packet by its message type and applies the result to the connected
    // speaker state and to the handler queue.
    /**
     * Dispatches on byte 3, handles one branch, and returns nothing; all effects go to the device
     * object and the handler queue. The length argument bounds only the String decoding of text
     * fields, while every size test uses packet.length. So length must not exceed packet.length,
     * or the String constructor throws. Several paths read bytes 2 to 5 before any size test, so
     * callers must pass at least 6 bytes.
     */
    private void handleFrame(final int length, final byte[] packet) {
        // Type 3 carries a whole status snapshot in one frame. Anything shorter than 22 bytes is
        // dropped without a message, because bytes up to 15 are read below.
        if (packet[3] == 3) {
            if (packet.length >= 22) {
                // Byte 2 decides whose play state changes: 65 updates the secondary flags, 32
                // leaves both untouched, and any other value updates the main flags. Byte 5 maps 0
                // to paused, 1 to playing and 2 to stopped (neither playing nor paused); other
                // values change nothing.
                if (packet[2] == 65) {
                    switch (packet[5]) {
                        case 0:
                            controller.getConnectedDevice().setDjStarted(false);
                            controller.getConnectedDevice().setDjPaused(true);
                            break;
                        case 1:
                            controller.getConnectedDevice().setDjStarted(true);
                            controller.getConnectedDevice().setDjPaused(false);
                            break;
                        case 2:
                            controller.getConnectedDevice().setDjStarted(false);
                            controller.getConnectedDevice().setDjPaused(false);
                            break;
                        default:
                            break;
                    }
                } else if (packet[2] != 32) {
                    switch (packet[5]) {
                        case 0:
                            controller.getConnectedDevice().setPlaying(false);
                            controller.getConnectedDevice().setPaused(true);
                            break;
                        case 1:
                            controller.getConnectedDevice().setPlaying(true);
                            controller.getConnectedDevice().setPaused(false);
                            break;
                        case 2:
                            controller.getConnectedDevice().setPlaying(false);
                            controller.getConnectedDevice().setPaused(false);
                            break;
                        default:
                            break;
                    }
                }
                // Message 60 is posted even when byte 2 was 32 or byte 5 was unknown, so listeners
                // re-read play state after every snapshot.
                handler.sendMessage(handler.obtainMessage(60));
                // Only bit 0 of byte 6 means mute, so 0x03 mutes and 0x02 unmutes. Volume and
                // maximum come from bytes 7 and 8 as signed Java bytes, so raw values above 127
                // are passed on as negative numbers. The offset is reset to 0 on every snapshot.
                if ((packet[6] & 1) == 1) {
                    controller.getConnectedDevice().setRepeatFlag(true);
                } else {
                    controller.getConnectedDevice().setRepeatFlag(false);
                }
                controller.getConnectedDevice().setVolume(packet[7]);
                controller.getConnectedDevice().setMaxVolume(packet[8]);
                controller.getConnectedDevice().setVolumeStep(0);
                handler.sendMessage(handler.obtainMessage(56));
                // Byte 13 sets repeat: 0 none, 1 one, 2 folder, 4 all. The value 3 and any other
                // value leave both repeat and shuffle as they were. Every recognised repeat value
                // also clears shuffle.
                switch (packet[13]) {
                    case 0:
                        controller.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.NONE);
                        controller.getConnectedDevice().setJukeShuffle(false);
                        break;
                    case 1:
                        controller.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.ONE);
                        controller.getConnectedDevice().setJukeShuffle(false);
                        break;
                    case 2:
                        controller.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.FOLDER);
                        controller.getConnectedDevice().setJukeShuffle(false);
                        break;
                    case 4:
                        controller.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.ALL);
                        controller.getConnectedDevice().setJukeShuffle(false);
                        break;
                    default:
                        break;
                }
                // Byte 14 is applied after byte 13, so it wins: shuffle 1 forces repeat back to
                // NONE. Example: byte 13 = 4 and byte 14 = 1 end with shuffle on and repeat NONE,
                // not ALL.
                switch (packet[14]) {
                    case 0:
                        controller.getConnectedDevice().setJukeShuffle(false);
                        break;
                    case 1:
                        controller.getConnectedDevice().setJukeShuffle(true);
                        controller.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.NONE);
                        break;
                    default:
                        break;
                }
                // A single message 58 covers repeat and shuffle together. It is sent only after
                // both bytes are applied, so listeners never read a half-updated pair.
                handler.sendMessage(handler.obtainMessage(58));
                // The sound effect in byte 15 is taken only from frames whose byte 2 is 16; any
                // other source keeps the previous effect.
                if (packet[2] == 16) {
                    controller.getConnectedDevice().setSoundEffectIndex(packet[15]);
                }
            }
        } else {
            // Every other type is a single-purpose update that checks its own size and returns.
            switch (packet[3]) {
                // Type 10 needs byte 4 equal to 1 and exactly 6 bytes. Only a status byte of 0
                // marks playing. Any other status leaves the flags alone, but message 60 is still
                // posted.
                case 10: {
                    if ((packet[4] & 0xff) != 1 || packet.length != 6) {
                        return;
                    }
                    if (packet[5] == 0) {
                        if (packet[2] == 65) {
                            controller.getConnectedDevice().setDjStarted(true);
                            controller.getConnectedDevice().setDjPaused(false);
                        } else {
                            controller.getConnectedDevice().setPlaying(true);
                            controller.getConnectedDevice().setPaused(false);
                        }
                    }
                    handler.sendMessage(handler.obtainMessage(60));
                    return;
                }
                // Type 11 mirrors type 10: status byte 1 sets the stopped state (neither playing
                // nor paused), and other values only trigger message 60.
                case 11: {
                    if ((packet[4] & 0xff) != 1 || packet.length != 6) {
                        return;
                    }
                    if (packet[5] == 1) {
                        if (packet[2] == 65) {
                            controller.getConnectedDevice().setDjStarted(false);
                            controller.getConnectedDevice().setDjPaused(false);
                        } else {
                            controller.getConnectedDevice().setPlaying(false);
                            controller.getConnectedDevice().setPaused(false);
                        }
                    }
                    handler.sendMessage(handler.obtainMessage(60));
                    return;
                }
                // Type 12 sets paused with no size or status check; it reads only byte 2 to choose
                // main or secondary.
                case 12: {
                    if (packet[2] == 65) {
                        controller.getConnectedDevice().setDjStarted(false);
                        controller.getConnectedDevice().setDjPaused(true);
                    } else {
                        controller.getConnectedDevice().setPlaying(false);
                        controller.getConnectedDevice().setPaused(true);
                    }
                    handler.sendMessage(handler.obtainMessage(60));
                    return;
                }
                // Type 21 carries list transfers, and byte 5 is the sub-command. codeType is read
                // once here, so every branch below compares against the same value for this frame.
                case 21: {
                    byte codeType = controller.getConnectedDevice().getCodecType();
                    // With no secondary speaker connected, the test compares 255 with 65, so the
                    // main branch always runs whatever byte 2 holds. Example: with a secondary
                    // connected and byte 2 = 65, the test is 65 != 65, which is false, so the
                    // secondary branch runs.
                    if ((controller.getConnectedDevice().isMixOn() ? packet[2] : 255) != 65) {
                        switch (packet[5]) {
                            case 15: {
                                // Abort acknowledged: retry the request that was out of sequence
                                if (packet.length != 6) {
                                    return;
                                }
                                // Clearing abortRequested reopens the sub 2, 3 and 7 handlers,
                                // which drop entries while it is set. The flags are tested in a
                                // fixed order: folder, then file, then sub. All three are cleared
                                // before the single resend, so a repeated acknowledgement finds
                                // none set and does nothing.
                                controller.getConnectedDevice().setAbortRequested(false);
                                controller.getConnectedDevice().setPending(false);
                                if (awaitingFolderReply) {
                                    awaitingFolderReply = false;
                                    awaitingFileReply = false;
                                    awaitingSubReply = false;
                                    sendTrackRequest();
                                    return;
                                }
                                if (awaitingFileReply) {
                                    awaitingFolderReply = false;
                                    awaitingFileReply = false;
                                    awaitingSubReply = false;
                                    sendFolderInfo();
                                    return;
                                }
                                if (awaitingSubReply) {
                                    awaitingFolderReply = false;
                                    awaitingFileReply = false;
                                    awaitingSubReply = false;
                                    sendSoundEffectRequest();
                                    return;
                                }
                                return;
                            }
                            case 0: {
                                if (packet.length >= 8) {
                                    // The total is a big-endian 16-bit value from bytes 6 and 7.
                                    // Masking each byte with 0xff stops sign extension, so bytes
                                    // 0x01 0x2C give 300 instead of a negative number. A frame
                                    // shorter than 8 bytes leaves the total unchanged.
                                    controller.getConnectedDevice().setFolderPosition((packet[6] & 0xff) << 8 | packet[7] & 0xff);
                                }
                                return;
                            }
                            case 1: {
                                if (packet.length >= 8) {
                                    // Same encoding as sub 0, but this sets the device-wide file
                                    // total that sub 3 entries are counted against.
                                    controller.getConnectedDevice().setFileFolderIndex((packet[6] & 0xff) << 8 | packet[7] & 0xff);
                                }
                                return;
                            }
                            // Sub 2 delivers one folder. Its index must equal the number of
                            // folders received so far, so folders must arrive as 0, 1, 2 and so
                            // on. The 13-byte minimum makes bytes up to 12 readable before the
                            // name length in byte 11 is trusted.
                            case 2: {
                                if (packet.length < 13) {
                                    return;
                                }
                                int folderId = (packet[6] & 0xff) << 8 | packet[7] & 0xff;
                                // A folder entry clears the other two awaiting flags, so after its
                                // abort only awaitingFolderReply can still be set when the
                                // acknowledgement arrives.
                                awaitingFileReply = false;
                                awaitingSubReply = false;
                                if (folderId != controller.getConnectedDevice().getFolderOffset()) {
                                    // Out of sequence: abort the transfer and retry once the abort is acknowledged
                                    if (!controller.getConnectedDevice().isAbortRequested()) {
                                        controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 21, 15);
                                        controller.getConnectedDevice().setAbortRequested(true);
                                        awaitingFolderReply = true;
                                    }
                                    return;
                                }
                                // An in-order entry that arrives while an abort is pending is also
                                // discarded, so nothing is stored between the abort and its
                                // acknowledgement.
                                if (controller.getConnectedDevice().isAbortRequested()) {
                                    return;
                                }
                                FolderItem folder = new FolderItem();
                                folder.setIndex((packet[6] & 0xff) << 8 | packet[7] & 0xff);
                                folder.setCurrentIndex((packet[8] & 0xff) << 8 | packet[9] & 0xff);
                                int nameLength = packet[11] & 0xff;
                                // After byte 11 the layout is: the name from byte 12, a path
                                // charset byte at 12+n, a path length at 13+n, and the path from
                                // 14+n. The first test makes byte 13+n readable; the second makes
                                // the whole path fit. Example: n = 5 and a path length of 3 need 5
                                // + 14 + 3 = 22 bytes, with the path in bytes 19 to 21.
                                if (packet.length < nameLength + 14 || packet.length < nameLength + 14 + (packet[nameLength + 13] & 0xff)) {
                                    return;
                                }
                                byte[] nameBytes = new byte[nameLength];
                                System.arraycopy(packet, 12, nameBytes, 0, nameLength);
                                // Byte 10 is the name's charset. Values 0 and 2 decode as UTF-8, 1
                                // goes to AppUtils.decodeUnicodeRange over bytes 12 up to 12+n,
                                // and any other value leaves the name unset.
                                switch (packet[10]) {
                                    case 0:
                                    case 2:
                                        folder.setTitle(new String(nameBytes, Charset.forName("UTF-8")));
                                        break;
                                    case 1:
                                        folder.setTitle(AppUtils.decodeUnicodeRange(packet, 12, nameLength + 12));
                                        break;
                                    default:
                                        break;
                                }
                                int pathCharsetOffset = nameLength + 12;
                                int pathOffset = pathCharsetOffset + 2;
                                int pathLength = packet[pathCharsetOffset + 1] & 0xff;
                                byte[] pathBytes = new byte[pathLength];
                                System.arraycopy(packet, pathOffset, pathBytes, 0, pathLength);
                                // The path charset byte at 12+n follows the same three-way rule as
                                // the name.
                                switch (packet[pathCharsetOffset]) {
                                    case 0:
                                    case 2:
                                        folder.setPath(new String(pathBytes, Charset.forName("UTF-8")));
                                        break;
                                    case 1:
                                        folder.setPath(AppUtils.decodeUnicodeRange(packet, pathOffset, pathLength + pathOffset));
                                        break;
                                    default:
                                        break;
                                }
                                // A folder is stored only if its slot is still empty and its index
                                // is below the announced total. Otherwise it is not added, and the
                                // received count stays the same.
                                if (controller.getConnectedDevice().getFolder(folderId) == null && folderId < controller.getConnectedDevice().getFolderPosition()) {
                                    // File indexes run across all folders: each folder starts
                                    // right after the previous folder's last index. Example:
                                    // folder 0 with 4 files covers 0 to 3, so folder 1 with 6
                                    // files gets first 4, next 4 and last 9. This reads folder
                                    // folderId - 1, which the in-order rule expects to be stored
                                    // already.
                                    if (folderId != 0) {
                                        int firstFileIndex = controller.getConnectedDevice().getFolder(folderId - 1).getPageCount() + 1;
                                        folder.setFileTotal(firstFileIndex);
                                        folder.setFolderId(firstFileIndex);
                                    } else {
                                        folder.setFolderId(0);
                                        folder.setFileTotal(0);
                                    }
                                    // An empty folder gets a last index of first - 1. Example:
                                    // first 4 and 0 files give last 3, so the next folder also
                                    // starts at 4.
                                    folder.setPageCount(folder.getFileTotal() + folder.getCurrentIndex() - 1);
                                    controller.getConnectedDevice().addFolder(folder);
                                    controller.getConnectedDevice().setFolderOffset(controller.getConnectedDevice().getFolderOffset() + 1);
                                }
                                // Report progress every 10 entries and when the list is complete
                                if (controller.getConnectedDevice().getFolderOffset() != controller.getConnectedDevice().getFolderPosition() && controller.getConnectedDevice().getFolderOffset() % 10 != 0) {
                                    return;
                                }
                                // Progress message 62 carries 0 in arg1 for the folder list and
                                // the codec type in arg2.
                                handler.sendMessage(handler.obtainMessage(62, 0, controller.getConnectedDevice().getCodecType()));
                                return;
                            }
                            // Sub 3 delivers one entry of the device-wide file list, checked in
                            // order against getReceivedFileCount. A mismatch aborts once and sets
                            // awaitingSubReply.
                            case 3: {
                                if (packet.length < 10) {
                                    return;
                                }
                                int songIndex = (packet[6] & 0xff) << 8 | packet[7] & 0xff;
                                awaitingFolderReply = false;
                                awaitingFileReply = false;
                                if (songIndex != controller.getConnectedDevice().getFileOffset()) {
                                    if (!controller.getConnectedDevice().isAbortRequested()) {
                                        controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 21, 15);
                                        controller.getConnectedDevice().setAbortRequested(true);
                                        awaitingSubReply = true;
                                    }
                                    return;
                                }
                                if (controller.getConnectedDevice().isAbortRequested()) {
                                    return;
                                }
                                // The name is cut from the whole frame decoded with length, not
                                // packet.length, starting at character 9, so the header is dropped
                                // by character position. For charset 1, decodeUnicodeFrom starts
                                // at byte 9 instead. Other charset values leave the name unset,
                                // but the entry is still stored.
                                String name = new String(packet, 0, length, Charset.forName("UTF-8"));
                                DeviceFileItem file = new DeviceFileItem();
                                file.setDeviceId((packet[6] & 0xff) << 8 | packet[7] & 0xff);
                                switch (packet[8]) {
                                    case 0:
                                    case 2:
                                        file.setDeviceName(name.substring(9, name.length()));
                                        break;
                                    case 1:
                                        file.setDeviceName(AppUtils.decodeUnicodeFrom(packet, 9));
                                        break;
                                    default:
                                        break;
                                }
                                // Storing follows the same rule as folders: the slot must be empty
                                // and the index below getFileCount.
                                if (controller.getConnectedDevice().getFileItem(songIndex) == null && songIndex < controller.getConnectedDevice().getFileFolderIndex()) {
                                    controller.getConnectedDevice().addFileEntry(file);
                                    controller.getConnectedDevice().setFileOffset(controller.getConnectedDevice().getFileOffset() + 1);
                                }
                                // Example with 25 files: message 62 with arg1 2 is posted only
                                // after the 10th, 20th and 25th stored entries.
                                if (controller.getConnectedDevice().getFileOffset() != controller.getConnectedDevice().getFileFolderIndex() && controller.getConnectedDevice().getFileOffset() % 10 != 0) {
                                    return;
                                }
                                handler.sendMessage(handler.obtainMessage(62, 2, controller.getConnectedDevice().getCodecType()));
                                return;
                            }
                            case 7: {
                                if (packet.length < 10) {
                                    return;
                                }
                                int songIndex = (packet[6] & 0xff) << 8 | packet[7] & 0xff;
                                awaitingFolderReply = false;
                                awaitingSubReply = false;
                                // Sub 7 fills the selected folder's files. With no folder selected
                                // (-1), an abort is sent but no awaiting flag is set, so its
                                // acknowledgement resends nothing.
                                if (controller.getConnectedDevice().getSelectedFolderIndex() == -1) {
                                    if (!controller.getConnectedDevice().isAbortRequested()) {
                                        controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 21, 15);
                                        controller.getConnectedDevice().setAbortRequested(true);
                                        awaitingFileReply = false;
                                    }
                                    return;
                                }
                                FolderItem folder1 = controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSelectedFolderIndex());
                                // songIndex is a device-wide index and must equal the folder's
                                // nextFileIndex. It is stored in the folder-relative slot
                                // songIndex - firstFileIndex. Example: a folder starting at 40
                                // expects index 40 first, stores it in slot 0 and moves next to
                                // 41.
                                if (folder1 != null && songIndex == folder1.getFolderId()) {
                                    if (controller.getConnectedDevice().isAbortRequested()) {
                                        return;
                                    }
                                    String name2 = new String(packet, 0, length, Charset.forName("UTF-8"));
                                    DeviceFileItem file2 = new DeviceFileItem();
                                    file2.setDeviceId(songIndex);
                                    switch (packet[8]) {
                                        case 0:
                                        case 2:
                                            file2.setDeviceName(name2.substring(9, name2.length()));
                                            break;
                                        case 1:
                                            file2.setDeviceName(AppUtils.decodeUnicodeFrom(packet, 9));
                                            break;
                                        default:
                                            break;
                                    }
                                    // The upper bound first + count keeps entries out of the next
                                    // folder's range. A filled slot leaves nextFileIndex
                                    // unchanged.
                                    if (folder1.getFile(songIndex - folder1.getFileTotal()) == null
                                            && songIndex < folder1.getFileTotal() + folder1.getCurrentIndex()) {
                                        controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSelectedFolderIndex()).addFile(file2);
                                        int nextFileIndex = folder1.getFolderId();
                                        controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSelectedFolderIndex()).setFolderId(nextFileIndex + 1);
                                    }
                                    // Progress is counted relative to the folder. Example: with
                                    // first 40 and 12 files, message 62 with arg1 1 is posted when
                                    // next reaches 50 (10 stored) and 52 (all 12).
                                    if (folder1.getFolderId() - folder1.getFileTotal() != folder1.getCurrentIndex()
                                            && (folder1.getFolderId() - folder1.getFileTotal()) % 10 != 0) {
                                        return;
                                    }
                                    handler.sendMessage(handler.obtainMessage(62, 1, controller.getConnectedDevice().getCodecType()));
                                    return;
                                }
                                // Any other index, or a selected folder that is not stored yet,
                                // sends one abort and sets awaitingFileReply, so the
                                // acknowledgement calls sendFolderInfo.
                                if (!controller.getConnectedDevice().isAbortRequested()) {
                                    controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 21, 15);
                                    controller.getConnectedDevice().setAbortRequested(true);
                                    awaitingFileReply = true;
                                }
                                return;
                            }
                            // Sub 8 gives the playing folder in bytes 6-7 and the playing file in
                            // bytes 8-9. Each is stored minus one, so a wire value of 1 becomes
                            // index 0 and 0 becomes -1. Each half is applied only if the frame is
                            // long enough, but message 62 with arg1 3 is always posted.
                            case 8: {
                                if (packet.length >= 10) {
                                    controller.getConnectedDevice().setSongIndex(((packet[8] & 0xff) << 8 | packet[9] & 0xff) - 1);
                                }
                                if (packet.length >= 8) {
                                    controller.getConnectedDevice().setAlbumIndex(((packet[6] & 0xff) << 8 | packet[7] & 0xff) - 1);
                                }
                                handler.sendMessage(handler.obtainMessage(62, 3, controller.getConnectedDevice().getCodecType()));
                                return;
                            }
                            default:
                                return;
                        }
                    } else {
                        // This branch fills the secondary lists. When codeType is 65 it also
                        // copies counts, folders and folder files into the main lists. Aborts here
                        // always pass 65 as the first argument instead of the codec type.
                        switch (packet[5]) {
                            case 0: {
                                if (packet.length < 8) {
                                    return;
                                }
                                controller.getConnectedDevice().setFolderSlot((packet[6] & 0xff) << 8 | packet[7] & 0xff);
                                // Sub 0 always sets the secondary total and copies it into the
                                // main total only when codeType is 65. Sub 1 and sub 3 have no
                                // case in this branch, so they fall to the default and change
                                // nothing.
                                if (codeType != 65) {
                                    return;
                                }
                                controller.getConnectedDevice().setFolderPosition((packet[6] & 0xff) << 8 | packet[7] & 0xff);
                                return;
                            }
                            case 15: {
                                if (packet.length != 6) {
                                    return;
                                }
                                // The acknowledgement works as in the main branch, but the resends
                                // are sendDjRequest and sendDjFolderInfo. awaitingSubReply is
                                // cleared here only when one of the other two flags was set.
                                controller.getConnectedDevice().setAbortRequested(false);
                                controller.getConnectedDevice().setPending(false);
                                if (awaitingFolderReply) {
                                    awaitingFolderReply = false;
                                    awaitingFileReply = false;
                                    awaitingSubReply = false;
                                    sendDjRequest();
                                    return;
                                }
                                if (awaitingFileReply) {
                                    awaitingFolderReply = false;
                                    awaitingFileReply = false;
                                    awaitingSubReply = false;
                                    sendDjFolderInfo();
                                    return;
                                }
                                return;
                            }
                            case 2: {
                                if (packet.length < 13) {
                                    return;
                                }
                                int folderId = (packet[6] & 0xff) << 8 | packet[7] & 0xff;
                                awaitingFileReply = false;
                                awaitingSubReply = false;
                                // The order check uses the secondary received count, so the
                                // secondary list advances on its own, separately from the main
                                // count.
                                if (folderId != controller.getConnectedDevice().getFolderGroup()) {
                                    if (!controller.getConnectedDevice().isAbortRequested()) {
                                        controller.sendSppCommand(65, 21, 15);
                                        controller.getConnectedDevice().setAbortRequested(true);
                                        awaitingFolderReply = true;
                                    }
                                    return;
                                }
                                if (controller.getConnectedDevice().isAbortRequested()) {
                                    return;
                                }
                                FolderItem folder = new FolderItem();
                                folder.setIndex((packet[6] & 0xff) << 8 | packet[7] & 0xff);
                                folder.setCurrentIndex((packet[8] & 0xff) << 8 | packet[9] & 0xff);
                                int nameLength = packet[11] & 0xff;
                                if (packet.length < nameLength + 14 || packet.length < nameLength + 14 + (packet[nameLength + 13] & 0xff)) {
                                    return;
                                }
                                byte[] nameBytes = new byte[nameLength];
                                System.arraycopy(packet, 12, nameBytes, 0, nameLength);
                                switch (packet[10]) {
                                    case 0:
                                    case 2:
                                        folder.setTitle(new String(nameBytes, Charset.forName("UTF-8")));
                                        break;
                                    case 1:
                                        folder.setTitle(AppUtils.decodeUnicodeRange(packet, 12, nameLength + 12));
                                        break;
                                    default:
                                        break;
                                }
                                int pathCharsetOffset = nameLength + 12;
                                int pathOffset = pathCharsetOffset + 2;
                                int pathLength = packet[pathCharsetOffset + 1] & 0xff;
                                byte[] pathBytes = new byte[pathLength];
                                System.arraycopy(packet, pathOffset, pathBytes, 0, pathLength);
                                switch (packet[pathCharsetOffset]) {
                                    case 0:
                                    case 2:
                                        folder.setPath(new String(pathBytes, Charset.forName("UTF-8")));
                                        break;
                                    case 1:
                                        folder.setPath(AppUtils.decodeUnicodeRange(packet, pathOffset, pathLength + pathOffset));
                                        break;
                                    default:
                                        break;
                                }
                                if (controller.getConnectedDevice().getBrowseFolder(folderId) == null && folderId < controller.getConnectedDevice().getFolderSlot()) {
                                    // Unlike the main branch, a missing previous secondary folder
                                    // makes this folder start at 0 instead of being read from.
                                    if (folderId > 0) {
                                        int previousId = folderId - 1;
                                        if (controller.getConnectedDevice().getBrowseFolder(previousId) != null) {
                                            int firstFileIndex = controller.getConnectedDevice().getBrowseFolder(previousId).getPageCount() + 1;
                                            folder.setFileTotal(firstFileIndex);
                                            folder.setFolderId(firstFileIndex);
                                        } else {
                                            folder.setFolderId(0);
                                            folder.setFileTotal(0);
                                        }
                                    } else {
                                        folder.setFolderId(0);
                                        folder.setFileTotal(0);
                                    }
                                    folder.setPageCount(folder.getFileTotal() + folder.getCurrentIndex() - 1);
                                    controller.getConnectedDevice().addBrowseFolder(folder);
                                    controller.getConnectedDevice().setFolderGroup(controller.getConnectedDevice().getFolderGroup() + 1);
                                }
                                // The secondary speaker's list also fills the main list when it is the active device
                                if (codeType == 65 && controller.getConnectedDevice().getFolder(folderId) == null && folderId < controller.getConnectedDevice().getFolderPosition()) {
                                    if (folderId != 0) {
                                        int firstFileIndex = controller.getConnectedDevice().getFolder(folderId - 1).getPageCount() + 1;
                                        folder.setFileTotal(firstFileIndex);
                                        folder.setFolderId(firstFileIndex);
                                    } else {
                                        folder.setFolderId(0);
                                        folder.setFileTotal(0);
                                    }
                                    folder.setPageCount(folder.getFileTotal() + folder.getCurrentIndex() - 1);
                                    controller.getConnectedDevice().addFolder(folder);
                                    controller.getConnectedDevice().setFolderOffset(controller.getConnectedDevice().getFolderOffset() + 1);
                                }
                                // Progress is posted when the list chosen by codeType reaches a
                                // multiple of 10 or its total. Trace with codeType 65 and a main
                                // count of 20 out of 25: the first clause is false, so the whole
                                // test fails and message 62 is sent. With any other codeType, the
                                // first clause is true and the second clause checks the secondary
                                // count instead.
                                if ((codeType != 65
                                        || controller.getConnectedDevice().getFolderOffset() != controller.getConnectedDevice().getFolderPosition() && controller.getConnectedDevice().getFolderOffset() % 10 != 0)
                                        && (codeType == 65
                                        || controller.getConnectedDevice().getFolderGroup() != controller.getConnectedDevice().getFolderSlot() && controller.getConnectedDevice().getFolderGroup() % 10 != 0)) {
                                    return;
                                }
                                handler.sendMessage(handler.obtainMessage(62, 0, 65));
                                return;
                            }
                            case 7: {
                                if (packet.length < 10) {
                                    return;
                                }
                                int songIndex = (packet[6] & 0xff) << 8 | packet[7] & 0xff;
                                awaitingFolderReply = false;
                                awaitingSubReply = false;
                                // The same sequence rule as the main sub 7, checked against the
                                // secondary selected folder.
                                if (controller.getConnectedDevice().getBrowseIndex() == -1) {
                                    if (!controller.getConnectedDevice().isAbortRequested()) {
                                        controller.sendSppCommand(65, 21, 15);
                                        controller.getConnectedDevice().setAbortRequested(true);
                                        awaitingFileReply = false;
                                    }
                                    return;
                                }
                                FolderItem folder1 = controller.getConnectedDevice().getBrowseFolder(controller.getConnectedDevice().getBrowseIndex());
                                if (folder1 != null && songIndex == folder1.getFolderId()) {
                                    if (!controller.getConnectedDevice().isAbortRequested()) {
                                        String name2 = new String(packet, 0, length, Charset.forName("UTF-8"));
                                        DeviceFileItem file2 = new DeviceFileItem();
                                        file2.setDeviceId(songIndex);
                                        switch (packet[8]) {
                                            case 0:
                                            case 2:
                                                file2.setDeviceName(name2.substring(9, name2.length()));
                                                break;
                                            case 1:
                                                file2.setDeviceName(AppUtils.decodeUnicodeFrom(packet, 9));
                                                break;
                                            default:
                                                break;
                                        }
                                        if (folder1.getFile(songIndex - folder1.getFileTotal()) == null
                                                && songIndex < folder1.getFileTotal() + folder1.getCurrentIndex()) {
                                            folder1.addFile(file2);
                                            int nextFileIndex = folder1.getFolderId() + 1;
                                            folder1.setFolderId(nextFileIndex);
                                            // When codeType is 65, the same entry and next index
                                            // are also written into the main folder at the
                                            // secondary selected index, so the two copies advance
                                            // together.
                                            if (codeType == 65) {
                                                controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getBrowseIndex()).addFile(file2);
                                                controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getBrowseIndex()).setFolderId(nextFileIndex);
                                            }
                                        }
                                        // Progress uses the main folder's counts when codeType is
                                        // 65 and the secondary folder's counts otherwise, with the
                                        // same every-10-or-complete rule. arg2 is always 65 here.
                                        if (codeType == 65 && (controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getBrowseIndex()).getFolderId()
                                                - controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getBrowseIndex()).getFileTotal()
                                                == controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getBrowseIndex()).getFileCount()
                                                || (controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getBrowseIndex()).getFolderId()
                                                - controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getBrowseIndex()).getFileTotal()) % 10 == 0)
                                                || codeType != 65 && (folder1.getFolderId() - folder1.getFileTotal() == folder1.getCurrentIndex()
                                                || (folder1.getFolderId() - folder1.getFileTotal()) % 10 == 0)) {
                                            handler.sendMessage(handler.obtainMessage(62, 1, 65));
                                        }
                                    }
                                    return;
                                }
                                controller.sendSppCommand(65, 21, 15);
                                controller.getConnectedDevice().setAbortRequested(true);
                                awaitingFileReply = true;
                                return;
                            }
                            case 8: {
                                if (packet.length >= 10) {
                                    // The same decoding as the main sub 8, written to the
                                    // secondary playing indexes.
                                    controller.getConnectedDevice().setPresetGroup(((packet[8] & 0xff) << 8 | packet[9] & 0xff) - 1);
                                }
                                if (packet.length >= 8) {
                                    controller.getConnectedDevice().setPresetSlot(((packet[6] & 0xff) << 8 | packet[7] & 0xff) - 1);
                                }
                                handler.sendMessage(handler.obtainMessage(62, 3, 65));
                                return;
                            }
                            default:
                                return;
                        }
                    }
                }
                // Type 22 is the play time. Unlike most types, the secondary copy is used only
                // when a secondary speaker is connected and byte 2 is 65. Byte 4 selects the form:
                // 1 resets to "00:00", 6 takes characters 5 to 10, 9 takes characters 5 to 13, and
                // other values change nothing. Characters outside \p{Print} are removed before
                // storing.
                case 22: {
                    if (packet.length < 9) {
                        return;
                    }
                    if (controller.getConnectedDevice().isMixOn() && packet[2] == 65) {
                        if ((packet[4] & 0xff) == 1) {
                            controller.getConnectedDevice().setBrowseTimeText("00:00");
                        } else if ((packet[4] & 0xff) == 6) {
                            String name1 = new String(packet, 0, length, Charset.forName("UTF-8"));
                            controller.getConnectedDevice().setBrowseTimeText(name1.substring(5, 11).replaceAll("[^\\p{Print}]", ""));
                        } else if ((packet[4] & 0xff) == 9) {
                            String name1 = new String(packet, 0, length, Charset.forName("UTF-8"));
                            controller.getConnectedDevice().setBrowseTimeText(name1.substring(5, 14).replaceAll("[^\\p{Print}]", ""));
                        }
                    } else {
                        if ((packet[4] & 0xff) == 1) {
                            controller.getConnectedDevice().setTimeText("00:00");
                        } else if ((packet[4] & 0xff) == 6) {
                            String name1 = new String(packet, 0, length, Charset.forName("UTF-8"));
                            controller.getConnectedDevice().setTimeText(name1.substring(5, 11).replaceAll("[^\\p{Print}]", ""));
                        } else if ((packet[4] & 0xff) == 9) {
                            String name1 = new String(packet, 0, length, Charset.forName("UTF-8"));
                            controller.getConnectedDevice().setTimeText(name1.substring(5, 14).replaceAll("[^\\p{Print}]", ""));
                        }
                    }
                    // Message 89 is posted after every frame that passes the 9-byte check,
                    // including ones whose byte 4 matched no form.
                    handler.sendMessage(handler.obtainMessage(89));
                    return;
                }
                case 23: {
                    if (packet.length < 6) {
                        return;
                    }
                    // Type 23 is a title starting at character 6 of the decoded frame, or at byte
                    // 6 for charset 1. Byte 5 is the charset: 0 or 2 take the UTF-8 text, 1 uses
                    // decodeUnicodeFrom, and others leave the title unchanged. Byte 2 of 65 writes
                    // the secondary title.
                    String title = new String(packet, 0, length, Charset.forName("UTF-8"));
                    switch (packet[5]) {
                        case 0:
                        case 2:
                            if (packet[2] == 65) {
                                controller.getConnectedDevice().setSubName(title.substring(6, title.length()));
                            } else {
                                controller.getConnectedDevice().setSourceText(title.substring(6, title.length()));
                            }
                            break;
                        case 1:
                            if (packet[2] == 65) {
                                controller.getConnectedDevice().setSubName(AppUtils.decodeUnicodeFrom(packet, 6));
                            } else {
                                controller.getConnectedDevice().setSourceText(AppUtils.decodeUnicodeFrom(packet, 6));
                            }
                            break;
                        default:
                            break;
                    }
                    // Message 59 is posted even when the charset was unknown and no title changed.
                    handler.sendMessage(handler.obtainMessage(59));
                    return;
                }
                case 24: {
                    if ((packet[4] & 0xff) < 1 || packet.length < 6) {
                        return;
                    }
                    // Byte 4 only has to be at least 1. A byte 5 of exactly 1 shows the playlist;
                    // any other value hides it.
                    controller.getConnectedDevice().setFolderBrowsing(packet[5] == 1);
                    handler.sendMessage(handler.obtainMessage(107));
                    return;
                }
                case 35: {
                    // The clock is set only from frames with byte 2 of 16, byte 4 of 2 and exactly
                    // 7 bytes, and only while clock mode is 0; otherwise the clock text is kept.
                    if ((packet[4] & 0xff) != 2 || packet.length != 7 || packet[2] != 16 || controller.getConnectedDevice().getDiscType() != 0) {
                        return;
                    }
                    // Hour and minute are read as unsigned bytes. Example: 9 and 5 give "09:05",
                    // and 13 and 45 give "13:45".
                    int hour = packet[5] & 0xff;
                    int minute = packet[6] & 0xff;
                    // Zero-padded "HH:MM"
                    String time = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
                    controller.getConnectedDevice().setClockTimeText(time);
                    // The clock update shares message 59 with the title update.
                    handler.sendMessage(handler.obtainMessage(59));
                    return;
                }
                case 37: {
                    // Type 37 is a stand-alone repeat update using the same byte map as the status
                    // snapshot. The value 3 and unknown values change nothing, yet message 58 is
                    // still sent.
                    if ((packet[4] & 0xff) != 1 || packet.length != 6) {
                        return;
                    }
                    switch (packet[5]) {
                        case 0:
                            controller.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.NONE);
                            controller.getConnectedDevice().setJukeShuffle(false);
                            break;
                        case 1:
                            controller.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.ONE);
                            controller.getConnectedDevice().setJukeShuffle(false);
                            break;
                        case 2:
                            controller.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.FOLDER);
                            controller.getConnectedDevice().setJukeShuffle(false);
                            break;
                        case 4:
                            controller.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.ALL);
                            controller.getConnectedDevice().setJukeShuffle(false);
                            break;
                        default:
                            break;
                    }
                    handler.sendMessage(handler.obtainMessage(58));
                    return;
                }
                case 38: {
                    // Type 38 is a stand-alone shuffle update. Turning shuffle on also resets
                    // repeat to NONE, while turning it off leaves repeat as it was.
                    if ((packet[4] & 0xff) != 1 || packet.length != 6) {
                        return;
                    }
                    switch (packet[5]) {
                        case 0:
                            controller.getConnectedDevice().setJukeShuffle(false);
                            break;
                        case 1:
                            controller.getConnectedDevice().setJukeShuffle(true);
                            controller.getConnectedDevice().setRepeatModeValue(BasePlaybackService.RepeatMode.NONE);
                            break;
                        default:
                            break;
                    }
                    handler.sendMessage(handler.obtainMessage(58));
                    return;
                }
                // Unknown types are dropped without posting any message.
                default:
                    return;
            }
        }
    }

    /*
     * Turns raw packets from the connected speaker into updates on the controller's connected-device
     * model, then posts numbered messages to a UI Handler so other code can refresh. Each of the three
     * handlers switches on data[3] as the command byte, checks the length fields, reads flags and text
     * from fixed byte offsets and writes them into controller.getConnectedDevice(). Most cases then
     * end with one handler.sendMessage call; cases that post on their own, or must stay silent, return
     * early. Radio frequencies arrive as ASCII digits and are reformatted into MHz or KHz strings,
     * chosen by the device codec type. Station-change packets are throttled through awaitingReply and
     * lastTimestamp, and the preset path uses active to pair a re-request it sends with the later
     * completion packet.
     */
    // Handles status, clock and radio/preset packets received from the speaker.
    /**
     * Stops any scheduled tasks and drops the reference, so a second call does nothing and a new
     * Timer must be created before scheduling again.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Handles general status packets. data[4] is checked together with the total length (1 with 6
     * bytes), so it counts the payload after a five-byte header. Unknown command bytes, or packets
     * that fail a check, return without posting anything.
     */
    private void handleStatus(int arg1, byte[] data) {
        Message message;
        switch (data[3]) {
            case 0x03:
                // Offsets up to data[9] are read below; the 22-byte minimum keeps them in range.
                if (data.length < 22) {
                    return;
                }

                // Only bit 0 of data[6] matters; for example, 0x03 and 0x01 both set the ready
                // flag.
                if ((data[6] & 1) == 1) {
                    controller.getConnectedDevice().setRepeatFlag(true);
                } else {
                    controller.getConnectedDevice().setRepeatFlag(false);
                }

                controller.getConnectedDevice().setVolume(data[7]);
                controller.getConnectedDevice().setMaxVolume(data[8]);

                // Only when data[2] is 0xb0 or 0xb1 does data[9] carry a peak; any other value
                // resets the peak to 0 so a stale value is not shown.
                if (data[2] == (byte) 0xb0 || data[2] == (byte) 0xb1) {
                    controller.getConnectedDevice().setVolumeStep(data[9]);
                } else {
                    controller.getConnectedDevice().setVolumeStep(0);
                }

                message = handler.obtainMessage(56);
                break;
            case 0x3f:
                // The packet must come from 0xd0 or 0xd1 and be exactly six bytes with a one-byte
                // payload, so data[5] is the only value read.
                if ((data[2] != (byte) 0xd0 && data[2] != (byte) 0xd1) || (data[4] & 0xff) != 1
                        || data.length != 6) {
                    return;
                }

                // Any payload other than exactly 1 clears the flag.
                controller.getConnectedDevice().setLgOptical(data[5] == 1);
                // The frame tag is recomputed from the current codec type each time this packet
                // arrives.
                controller.getConnectedDevice().setFrameTag(getSourceName(controller.getConnectedDevice().getCodecType()));
                message = handler.obtainMessage(57);
                break;
            case 0x5f:
                if ((data[2] != (byte) 0xd0 && data[2] != (byte) 0xd1) || (data[4] & 0xff) != 1
                        || data.length != 6) {
                    return;
                }

                controller.getConnectedDevice().setLabelFlag(data[5] == 1);
                message = handler.obtainMessage(57);
                break;
            default:
                return;
        }
        // Reached only from cases that built a message; every early return skips the notification.
        handler.sendMessage(message);
    }

    /**
     * Builds a ten-byte time packet and hands it to controller.handleSppPacket. Bytes 0 to 5 are a
     * fixed header; bytes 6 to 8 carry the local hour (0–23), minute and second, and byte 9 the
     * 12/24-hour mode from getTimeDisplayMode. At 14:05:30 with a 24-hour setting, the tail is 14,
     * 5, 30, 2.
     */
    private void sendClockSync() {
        byte[] bytes = new byte[10];

        long currentMillis = System.currentTimeMillis();

        // Calendar.getInstance uses the default time zone, so the hour sent is local time, not
        // UTC.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentMillis);

        bytes[0] = 13;
        bytes[1] = 8;
        bytes[2] = 7;
        bytes[3] = 0;
        bytes[4] = 1;
        bytes[5] = 0;
        bytes[6] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        bytes[7] = (byte) calendar.get(Calendar.MINUTE);
        bytes[8] = (byte) calendar.get(Calendar.SECOND);
        bytes[9] = (byte) getTimeDisplayMode();

        controller.sendRawPacket(bytes);
    }

    /**
     * Handles radio packets. Frequencies arrive as ASCII digits inside the packet, and the text is
     * decoded from the same bytes, so for single-byte characters a string index equals the byte
     * index. A leading '0' (0x30) digit is dropped by starting the substring one position later.
     * Codec type -127 yields MHz text and -126 yields KHz text.
     */
    private void handleRadioMessage(int arg1, byte[] data) {
        Message message;
        switch (data[3]) {
            case 0x03:
                if (data.length < 22) {
                    return;
                }

                if ((data[6] & 1) == 1) {
                    controller.getConnectedDevice().setRepeatFlag(true);
                } else {
                    controller.getConnectedDevice().setRepeatFlag(false);
                }

                controller.getConnectedDevice().setVolume(data[7]);
                controller.getConnectedDevice().setMaxVolume(data[8]);
                // Unlike in handleStatus, the peak is always reset here.
                controller.getConnectedDevice().setVolumeStep(0);

                // Posted right away, before the frequency is parsed, so the ready/size update goes
                // out separately from the frequency message.
                Message readyMessage = handler.obtainMessage(56);
                handler.sendMessage(readyMessage);

                // Decodes arg1 bytes from the start of the packet; the substring offsets below
                // count from byte 0, header included.
                String sourceName = new String(data, 0, arg1, Charset.forName("UTF-8"));
                String searchText = "";

                if (controller.getConnectedDevice().getCodecType() == -127) {
                    String prefix;
                    // Characters 16–18 hold the integer part and 19–20 the decimals. Example:
                    // bytes "09850" at 16–20 give "98." then "50", so "98.50 MHz"; with track
                    // index 100 only one decimal is kept, giving "98.5 MHz".
                    if (data[16] == 0x30) {
                        prefix = sourceName.substring(17, 19) + ".";
                    } else {
                        prefix = sourceName.substring(16, 19) + ".";
                    }

                    if (controller.getConnectedDevice().getTrackIndex() == 100) {
                        searchText = prefix + sourceName.substring(19, 20) + " MHz";
                    } else {
                        searchText = prefix + sourceName.substring(19, 21) + " MHz";
                    }
                } else {
                    String prefix;
                    // Characters 18–21 hold the AM frequency; "0999" becomes "999 KHz" and "1530"
                    // stays "1530 KHz".
                    if (data[18] == 0x30) {
                        prefix = "" + sourceName.substring(19, 22);
                    } else {
                        prefix = "" + sourceName.substring(18, 22);
                    }
                    searchText = prefix + " KHz";
                }

                // Guards against replacing the shown text with an empty value; in this branch both
                // paths always produce text.
                if (!searchText.isEmpty()) {
                    controller.getConnectedDevice().setSearchText(searchText);
                }
                // Sets arg1 to 1 on message 61; the preset-list cases post 61 with arg1 0.
                message = handler.obtainMessage(61, 1, 0);
                break;
            case 0x13: {
                // Needs a payload of at least one byte so that data[5] exists.
                if ((data[4] & 0xff) < 1 || data.length < 6) {
                    return;
                }

                controller.getConnectedDevice().setFmStereo(data[5] == 1);
                // Posts 61 with no arguments before 60, so receivers see them in that order.
                Message radioMessage = handler.obtainMessage(61);
                handler.sendMessage(radioMessage);
                message = handler.obtainMessage(60);
                break;
            }
            case 0x31:
            case 0x33:
            case 0x34:
                // Requires exactly eight payload bytes in a 13-byte packet; the frequency digits
                // sit at characters 7–11 and the station slot in data[6].
                if ((data[4] & 0xff) != 8 || data.length != 13) {
                    return;
                }

                String unicodeText = new String(data, 0, arg1, Charset.forName("UTF-8"));
                String stationText = "";

                // data[5] == 0 means no stored station matches, recorded as index -1; otherwise
                // data[6] is the slot, read unsigned.
                if (data[5] == 0) {
                    controller.getConnectedDevice().setStationIndex(-1);
                } else {
                    controller.getConnectedDevice().setStationIndex(data[6] & 0xff);
                }

                switch (controller.getConnectedDevice().getCodecType()) {
                    case -127:
                        String part1;
                        // Same digit layout as the 0x03 case, shifted to start at character 7:
                        // "09850" at 7–11 gives "98.50 MHz", or "98.5 MHz" when the track index is
                        // 100.
                        if (data[7] == 0x30) {
                            part1 = unicodeText.substring(8, 10) + ".";
                        } else {
                            part1 = unicodeText.substring(7, 10) + ".";
                        }

                        if (controller.getConnectedDevice().getTrackIndex() == 100) {
                            stationText = part1 + unicodeText.substring(10, 11) + " MHz";
                            break;
                        } else {
                            stationText = part1 + unicodeText.substring(10, 12) + " MHz";
                            break;
                        }
                    case -126:
                        String part2;
                        // AM digits sit at characters 9–12; a leading '0' is skipped, so "0999"
                        // gives "999 KHz".
                        if (data[9] == 0x30) {
                            part2 = "" + unicodeText.substring(10, 13);
                        } else {
                            part2 = "" + unicodeText.substring(9, 13);
                        }
                        stationText = part2 + " KHz";
                        break;
                }

                // For codec types other than -127 and -126 no text is built, and the previous
                // search text stays.
                if (!stationText.isEmpty()) {
                    controller.getConnectedDevice().setSearchText(stationText);
                }

                // A pending thread will post the update, so this packet only refreshes the search
                // text.
                if (awaitingReply) {
                    return;
                }

                awaitingReply = true;

                // The foreground state picks the throttle: 200 ms polled every 50 ms in the
                // foreground, 1000 ms polled every 100 ms in the background.
                if (MediaApplication.isForeground()) {
                    new Thread() {
                        @Override
                        public void run() {
                            while (true) {
                                try {
                                    if (controller == null || controller.getConnectedDevice() == null) {
                                        break;
                                    }

                                    int codec = controller.getConnectedDevice().getCodecType();
                                    // Stops waiting early when the codec leaves the two radio
                                    // types; otherwise it waits out the interval since
                                    // lastTimestamp.
                                    if ((codec != -127 && codec != -126) || System.currentTimeMillis() - lastTimestamp >= 200L) {
                                        break;
                                    }

                                    Thread.sleep(50L);
                                } catch (InterruptedException ignored) {
                                    return;
                                }
                            }

                            // Cleared before stamping and posting, so a packet arriving after this
                            // point starts a fresh thread.
                            awaitingReply = false;
                            lastTimestamp = System.currentTimeMillis();

                            Message msg = handler.obtainMessage(61, 1, 0);
                            handler.sendMessage(msg);
                        }
                    }.start();
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            while (true) {
                                try {
                                    if (controller == null || controller.getConnectedDevice() == null) {
                                        break;
                                    }

                                    int codec = controller.getConnectedDevice().getCodecType();
                                    // Same exit rules as the foreground thread, but with a 1000 ms
                                    // interval.
                                    if ((codec != -127 && codec != -126) || System.currentTimeMillis() - lastTimestamp >= 1000L) {
                                        break;
                                    }

                                    Thread.sleep(100L);
                                } catch (InterruptedException ignored) {
                                    return;
                                }
                            }

                            awaitingReply = false;
                            lastTimestamp = System.currentTimeMillis();

                            Message msg = handler.obtainMessage(61, 1, 0);
                            handler.sendMessage(msg);
                        }
                    }.start();
                }
                // Returns instead of breaking, because the worker thread posts message 61; nothing
                // is sent here.
                return;
            case 0x32:
                if ((data[4] & 0xff) < 2) {
                    return;
                }

                if (data[5] == 1) {
                    String presetText = new String(data, 0, arg1, Charset.forName("UTF-8"));
                    // The low six bits of data[6] are the preset slot, and bit 0x40 marks AM; 0x45
                    // gives slot 5 on AM, 0x05 gives slot 5 on FM.
                    int presetIndex = data[6] & 0x3f;
                    boolean isAm = (data[6] & 0x40) == 0x40;

                    String displayText;
                    if (isAm) {
                        // AM text runs from character 9 (or 10 when it starts with '0') to the end
                        // of the packet, as measured by data.length.
                        String prefix = data[9] == 0x30 ? presetText.substring(10, data.length) : presetText.substring(9, data.length);
                        displayText = prefix + " KHz";
                    } else {
                        String prefix;
                        if (data[7] == 0x30) {
                            prefix = presetText.substring(8, 10) + ".";
                        } else {
                            prefix = presetText.substring(7, 10) + ".";
                        }

                        if (controller.getConnectedDevice().getTrackIndex() == 100) {
                            displayText = prefix + presetText.substring(10, 11) + " MHz";
                        } else {
                            displayText = prefix + presetText.substring(10, 12) + " MHz";
                        }
                    }

                    // FM is stored as the inverse of the AM bit.
                    controller.getConnectedDevice().addRadioPreset(new RadioPreset(!isAm, presetIndex, displayText));
                }

                // Sent even when data[5] is not 1, so the list refreshes even though no preset was
                // added.
                message = handler.obtainMessage(61, 0, 0);
                break;
            case 0x35:
                if ((data[4] & 0xff) < 1) {
                    return;
                }

                // The flag is set when data[5] is 0 and cleared otherwise.
                controller.getConnectedDevice().setFolderFlag(data[5] == 0);
                message = handler.obtainMessage(61, 0, 0);
                break;
            case 0x36: {
                if ((data[4] & 0xff) < 2) {
                    return;
                }

                StringBuilder statusBuilder = new StringBuilder();
                // Result code: 0 means saved, 1 means the list is full, and anything else is an
                // unknown failure; the chosen text goes into the device name and is announced with
                // message 74.
                switch (data[5]) {
                    case 0:
                        statusBuilder.append(getFormattedString(R.string.preset_save_success, String.valueOf(data[6])));

                        // A payload over two bytes also carries the station digits, so the new
                        // preset is added locally without waiting for a list refresh.
                        if ((data[4] & 0xff) > 2) {
                            int presetId = data[6] & 0x3f;
                            String stationText2 = new String(data, 0, arg1, Charset.forName("UTF-8"));
                            String presetLabel = "";
                            boolean isFm = false;

                            // For codec types other than -127 and -126, the preset is added with
                            // an empty label and isFm false.
                            switch (controller.getConnectedDevice().getCodecType()) {
                                case -127: {
                                    String prefix;
                                    if (data[7] == 0x30) {
                                        prefix = stationText2.substring(8, 10) + ".";
                                    } else {
                                        prefix = stationText2.substring(7, 10) + ".";
                                    }

                                    if (controller.getConnectedDevice().getTrackIndex() == 100) {
                                        presetLabel = prefix + stationText2.substring(10, 11) + " MHz";
                                    } else {
                                        presetLabel = prefix + stationText2.substring(10, 12) + " MHz";
                                    }

                                    isFm = true;
                                    break;
                                }
                                case -126: {
                                    String prefix;
                                    if (data[9] == 0x30) {
                                        prefix = "" + stationText2.substring(10, 13);
                                    } else {
                                        prefix = "" + stationText2.substring(9, 13);
                                    }
                                    presetLabel = prefix + " KHz";
                                    break;
                                }
                            }

                            controller.getConnectedDevice().addRadioPreset(new RadioPreset(isFm, presetId, presetLabel));
                        }
                        break;
                    case 1:
                        statusBuilder.append(getResourceString(R.string.preset_save_fail_full));
                        break;
                    default:
                        statusBuilder.append(getResourceString(R.string.preset_save_fail_unknown));
                        break;
                }

                controller.getConnectedDevice().setPresetMessage(statusBuilder.toString());
                Message nameMessage = handler.obtainMessage(74);
                handler.sendMessage(nameMessage);
                message = handler.obtainMessage(61, 1, 0);
                break;
            }
            case 0x37:
                if ((data[4] & 0xff) != 1 || data.length != 6) {
                    return;
                }

                // On success the local preset list is emptied to match the device; the pause flag
                // is cleared on both outcomes.
                if (data[5] == 0) {
                    controller.getConnectedDevice().setPresetMessage(getResourceString(R.string.preset_clear_all_success));
                    controller.getConnectedDevice().clearRadioPresets();
                } else {
                    controller.getConnectedDevice().setPresetMessage(getResourceString(R.string.preset_clear_all_fail));
                }

                controller.getConnectedDevice().setPauseFlag(false);
                Message clearMessage = handler.obtainMessage(74);
                handler.sendMessage(clearMessage);
                message = handler.obtainMessage(61, 1, 0);
                break;
            case 0x40: {
                // Packets shorter than seven bytes, or with fewer than two payload bytes, fall
                // through to the return below without posting.
                if ((data[4] & 0xff) >= 2 && data.length >= 7) {
                    if (data[5] == 0) {
                        int presetSlot = data[6] & 0xff;
                        controller.getConnectedDevice().setPresetMessage(getFormattedString(R.string.delete_preset_success, String.valueOf(presetSlot)));
                        // Removal happens only when the device reports result 0; the slot is read
                        // unsigned from data[6].
                        controller.getConnectedDevice().removeRadioPreset(presetSlot);
                        Message deleteMessage = handler.obtainMessage(74);
                        handler.sendMessage(deleteMessage);
                    }

                    controller.getConnectedDevice().setPauseFlag(false);
                    message = handler.obtainMessage(61, 1, 0);
                    break;
                }
                return;
            }
            case 0x50: {
                if (data.length < 27) {
                    return;
                }

                String presetJson = new String(data, 0, arg1, Charset.forName("UTF-8"));
                // Stores the text from character 27 to data.length as the preset text.
                controller.getConnectedDevice().setPresetText(presetJson.substring(27, data.length));
                message = handler.obtainMessage(61, 1, 0);
                break;
            }
            default:
                return;
        }
        handler.sendMessage(message);
    }

    /**
     * Maps the system "time_12_24" setting to 1 for 12-hour and 2 for 24-hour; any other value, or
     * a missing setting, leaves 0 and logs it.
     */
    private int getTimeDisplayMode() {
        int mode = 0;
        try {
            int value = Settings.System.getInt(controller.getContext().getContentResolver(), "time_12_24");
            if (value == 12) {
                mode = 1;
            } else if (value == 24) {
                mode = 2;
            } else {
                Logger.getInstance().logInfo(1, "Get Time Display mode Success, But neither 12 nor 24");
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.getInstance().logInfo(1, "Get Time Display mode Failed");
            e.printStackTrace();
        }
        return mode;
    }

    /**
     * Handles preset and station-list packets whose labels are length-prefixed: an encoding byte,
     * a length byte, then the text. Encoding 0 or 2 is decoded as UTF-8 and 1 through
     * AppUtils.decodeUnicodeRange; other values leave the label empty.
     */
    private void handlePresetMessage(int arg1, byte[] data) {
        Message message;
        switch (data[3]) {
            case 0x03:
                if ((data[6] & 1) == 1) {
                    controller.getConnectedDevice().setRepeatFlag(true);
                } else {
                    controller.getConnectedDevice().setRepeatFlag(false);
                }
                controller.getConnectedDevice().setVolume(data[7]);
                controller.getConnectedDevice().setMaxVolume(data[8]);
                message = handler.obtainMessage(56);
                break;
            case 0x32: {
                switch (data[5]) {
                    case 0:
                        controller.getConnectedDevice().setRadioFrequency(data[6] & 0xff);
                        // After the play mode is recorded, the sendEqualizerRequest call below
                        // runs only when no hardware version is set and a positive maximum preset
                        // count is known.
                        if (controller.getConnectedDevice().isRadioManual() || controller.getConnectedDevice().getRadioFrequency() <= 0) {
                            return;
                        }
                        break;
                    case 1:
                        int presetNum = data[6] & 0xff;
                        active = false;
                        // A count mismatch while the folder is closed triggers a re-request and
                        // sets active, so the later completion packet (data[5] == 15) knows to
                        // follow up.
                        if (presetNum != controller.getConnectedDevice().getRadioStationCount() && !controller.getConnectedDevice().isFolderOpen()) {
                            controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 50, 15);
                            controller.getConnectedDevice().setShuffleFlag(true);
                            active = true;
                        }
                        if (controller.getConnectedDevice().isFolderOpen()) {
                            return;
                        }
                        // Layout from here: data[7] is the folder slot, data[8] the encoding,
                        // data[9] the text length, and the text starts at byte 10.
                        if (data.length < 10) {
                            return;
                        }
                        int folderSlot = data[7] & 0xff;
                        String presetText = "";
                        int textLen = data[9] & 0xff;
                        // Keeps the copy inside the packet; with 15 bytes, a length up to 5 is
                        // accepted.
                        if (textLen > data.length - 10) {
                            return;
                        }
                        byte[] textBytes = new byte[textLen];
                        System.arraycopy(data, 10, textBytes, 0, textLen);
                        switch (data[8]) {
                            case 0:
                            case 2:
                                presetText = new String(textBytes, Charset.forName("UTF-8"));
                                break;
                            case 1:
                                presetText = AppUtils.decodeUnicodeRange(data, 10, textLen + 10);
                                break;
                        }
                        // A station is added only for a slot not yet held and below the maximum;
                        // when the count reaches the maximum, the folder is marked closed.
                        if (controller.getConnectedDevice().getRadioStation(presetNum) == null && presetNum < controller.getConnectedDevice().getRadioFrequency()) {
                            Logger.getInstance().logInfo(1, "dab preset added, dab preset index : " + folderSlot);
                            controller.getConnectedDevice().addRadioStation(new RadioStation(presetNum, folderSlot, presetText));
                            int currentSize = controller.getConnectedDevice().getRadioStationCount();
                            controller.getConnectedDevice().setRadioStep(currentSize + 1);
                            if (controller.getConnectedDevice().getRadioFrequency() == controller.getConnectedDevice().getRadioStationCount()) {
                                controller.getConnectedDevice().setRadioManual(false);
                            }
                        }
                        message = handler.obtainMessage(61, 0, 0);
                        handler.sendMessage(message);
                        return;
                    default:
                        // Only the value 15 ends a list transfer; it clears shuffle and
                        // folder-open, and sends the equalizer request only if this handler itself
                        // started a re-request.
                        if (data[5] != 15) {
                            return;
                        }
                        controller.getConnectedDevice().setShuffleFlag(false);
                        controller.getConnectedDevice().setRadioManual(false);
                        controller.getConnectedDevice().setDabRequesting(false);
                        if (!active) {
                            return;
                        }
                        active = false;
                }
                // Reached from case 0 and from the completion case when active was set.
                sendEqualizerRequest();
                return;
            }
            case 0x36: {
                if ((data[4] & 0xff) < 2) {
                    return;
                }

                StringBuilder feedbackBuilder = new StringBuilder();
                switch (data[5]) {
                    case 0:
                        feedbackBuilder.append(getFormattedString(R.string.preset_save_success, String.valueOf(data[6])));

                        if ((data[4] & 0xff) > 2) {
                            // Layout: data[6] is the slot, data[7] the encoding, data[8] the text
                            // length, and the text starts at byte 9; the length check keeps the
                            // copy inside the packet.
                            if (data.length < 9) {
                                return;
                            }
                            int presetId = data[6] & 0xff;
                            String presetText = "";
                            int textLength = data[8] & 0xff;
                            if (textLength > data.length - 9) {
                                return;
                            }

                            // A zero length leaves the label empty without decoding.
                            if (textLength > 0) {
                                byte[] labelBytes = new byte[textLength];
                                System.arraycopy(data, 9, labelBytes, 0, textLength);
                                switch (data[7]) {
                                    case 0:
                                    case 2:
                                        presetText = new String(labelBytes, Charset.forName("UTF-8"));
                                        break;
                                    case 1:
                                        presetText = AppUtils.decodeUnicodeRange(data, 9, textLength + 9);
                                        break;
                                }
                            }

                            // Added with -1 as the first argument, whereas list entries pass the
                            // preset number.
                            controller.getConnectedDevice().addRadioStation(new RadioStation(-1, presetId, presetText));
                        }
                        break;
                    case 1:
                        feedbackBuilder.append(getResourceString(R.string.preset_save_fail_full));
                        break;
                    default:
                        feedbackBuilder.append(getResourceString(R.string.preset_save_fail_unknown));
                        break;
                }

                controller.getConnectedDevice().setPresetMessage(feedbackBuilder.toString());
                Message presetMessage = handler.obtainMessage(74);
                handler.sendMessage(presetMessage);
                message = handler.obtainMessage(61, 1, 0);
                break;
            }
            case 0x37:
                if ((data[4] & 0xff) != 1 || data.length != 6) {
                    return;
                }

                // Both outcomes post 74 then 61; only success empties the local station list.
                if (data[5] == 0) {
                    controller.getConnectedDevice().setPresetMessage(getResourceString(R.string.preset_clear_all_success));
                    controller.getConnectedDevice().clearRadioStations();
                    Message clearMessage = handler.obtainMessage(74);
                    handler.sendMessage(clearMessage);
                    message = handler.obtainMessage(61, 1, 0);
                    break;
                }

                controller.getConnectedDevice().setPresetMessage(getResourceString(R.string.preset_clear_all_fail));
                Message clearFailMessage = handler.obtainMessage(74);
                handler.sendMessage(clearFailMessage);
                message = handler.obtainMessage(61, 1, 0);
                break;
            case 0x3b:
                // Track mode is stored from data[5] before the switch, so it is kept even for
                // values with no further handling.
                controller.getConnectedDevice().setDabScanState(data[5] & 0xff);
                switch (data[5]) {
                    case 1:
                        controller.getConnectedDevice().setDabScanResultCount(data[6] & 0xff);
                        // Scan done: the device is asked for its station count through
                        // sendSppCommand with 50 and 0.
                        controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 50, 0);
                        break;
                    case 0:
                        controller.getConnectedDevice().setDabScanResultCount(0);
                        // Scanning: data[6] is the progress in percent.
                        controller.getConnectedDevice().setDabScanProgress(data[6] & 0xff);
                        break;
                    case 3:
                        break;
                    default:
                        break;
                }
                message = handler.obtainMessage(61, 1, 0);
                break;
            case 0x3c: {
                // Two labels follow the five-byte header and the station fields in data[5..6]; the
                // first label has its encoding at 7, its length at 8 and its text from 9.
                if (data.length < 9) {
                    return;
                }
                int stationIndex;
                if (data[5] == 0) {
                    stationIndex = -1;
                } else {
                    stationIndex = data[6] & 0xff;
                }
                controller.getConnectedDevice().setStationIndex(stationIndex);

                String amLabel = "";
                int amLength = data[8] & 0xff;
                // Subtracting 11 rather than 9 also keeps the second label's encoding and length
                // bytes, at amLength + 9 and amLength + 10, inside the packet; with 20 bytes, the
                // first label may be at most 9 long.
                if (amLength > data.length - 11) {
                    return;
                }
                byte[] amBytes = new byte[amLength];
                System.arraycopy(data, 9, amBytes, 0, amLength);

                switch (data[7]) {
                    case 0:
                    case 2:
                        amLabel = new String(amBytes, Charset.forName("UTF-8"));
                        break;
                    case 1:
                        amLabel = AppUtils.decodeUnicodeRange(data, 9, amLength + 9);
                        break;
                }

                controller.getConnectedDevice().setDabServiceName(amLabel);

                // The second label's header follows the first text directly: with amLength 4, the
                // encoding is at 13, the length at 14 and the text from 15.
                int fmOffset = amLength + 9;
                String fmLabel = "";
                int fmStart = fmOffset + 2;
                int fmLength = data[fmOffset + 1] & 0xff;
                // Ensures the second copy ends inside the packet; if this check fails, the first
                // label has already been stored.
                if (fmLength > data.length - fmStart) {
                    return;
                }
                byte[] fmBytes = new byte[fmLength];
                System.arraycopy(data, fmStart, fmBytes, 0, fmLength);

                switch (data[fmOffset]) {
                    case 0:
                    case 2:
                        fmLabel = new String(fmBytes, Charset.forName("UTF-8"));
                        break;
                    case 1:
                        fmLabel = AppUtils.decodeUnicodeRange(data, fmStart, fmLength + fmStart);
                        break;
                }

                controller.getConnectedDevice().setFmText(fmLabel);
                message = handler.obtainMessage(61, 1, 0);
                break;
            }
            case 0x40:
                // A station deleted [result, slot]: read as the FM and AM lists read it.
                if ((data[4] & 0xff) < 2 || data.length < 7) {
                    return;
                }
                if (data[5] == 0) {
                    controller.getConnectedDevice().setPresetMessage(getFormattedString(R.string.delete_preset_success, String.valueOf(data[6] & 0xff)));
                    controller.getConnectedDevice().removeRadioStation(data[6] & 0xff);
                    handler.sendMessage(handler.obtainMessage(74));
                }
                controller.getConnectedDevice().setPauseFlag(false);
                message = handler.obtainMessage(61, 1, 0);
                break;
            default:
                return;
        }
        handler.sendMessage(message);
    }

    /*
     * Reassembles framed packets from a Bluetooth serial byte stream and routes each one to code that
     * updates the connected device's state or posts Android Handler messages. writeBuffer appends
     * incoming bytes to a 64 KiB ring buffer, and a BufferWatcher thread polls every 10 ms, calling
     * checkPacket to find a header, verify the checksum and pass the packet to processInputMessage.
     * processInputMessage dispatches on byte 2 (the group) and byte 3 (the command) to per-group
     * handlers or to message codes. While the static bootWaiting flag is set, startResponseTimer and
     * startRetryTimer resend a command every 3 s and post a reconnect message after the last retry.
     * start begins polling, and stop ends the watcher and firmware queue and resets the handshake
     * state.
     */
    /**
     * Returns -1 when there is no controller or no connected device.
     */
    private byte getDeviceType() {
        return controller != null && controller.getConnectedDevice() != null ? controller.getConnectedDevice().getCodecType() : (byte) -1;
    }

    /**
     * Requests the next page of the track list starting at the device's current index. Only one
     * list request may be outstanding: it returns without sending while isListRequesting is true
     * and sets the flag before sending. It sends for the first page (index 0), when the total is
     * still unknown (-1), or while the index is below the total.
     */
    private void sendTrackRequest() {
        if (controller != null && controller.getConnectedDevice() != null) {
            if (this.isSourceAvailable(controller.getConnectedDevice().getCodecType()) && !controller.getConnectedDevice().isPending()) {
                int trackIdx = controller.getConnectedDevice().getFolderOffset();
                if (trackIdx == 0 || controller.getConnectedDevice().getFolderPosition() == -1 || trackIdx < controller.getConnectedDevice().getFolderPosition()) {
                    controller.getConnectedDevice().setPending(true);
                    // Subtype 2 followed by the index big-endian; for example, index 300 gives
                    // bytes 0x02, 0x01, 0x2C.
                    byte[] payload = new byte[]{(byte) 2, (byte) (trackIdx >> 8), (byte) (trackIdx & 0xFF)};
                    this.controller.sendSppData(controller.getConnectedDevice().getCodecType(), 0x15, 0x03, payload);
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
            if (this.isSourceAvailable(controller.getConnectedDevice().getCodecType()) && !controller.getConnectedDevice().isPending()) {
                FolderItem folder = controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSelectedFolderIndex());
                if (folder != null) {
                    int page = folder.getFolderId();
                    if (page == 0 || page <= folder.getPageCount()) {
                        controller.getConnectedDevice().setPending(true);
                        // Subtype 7, then the folder index and the page, each as two big-endian
                        // bytes; folder 1, page 3 gives 07 00 01 00 03.
                        byte[] payload = new byte[]{7, (byte) (controller.getConnectedDevice().getSelectedFolderIndex() >> 8), (byte) (controller.getConnectedDevice().getSelectedFolderIndex() & 0xFF), (byte) (page >> 8), (byte) (page & 0xFF)};
                        this.controller.sendSppData(controller.getConnectedDevice().getCodecType(), 0x15, 0x05, payload);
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
            if (this.isSourceAvailable(controller.getConnectedDevice().getCodecType()) && !controller.getConnectedDevice().isPending()) {
                int idx = controller.getConnectedDevice().getFileOffset();
                if (idx == 0 || idx < controller.getConnectedDevice().getFileFolderIndex()) {
                    controller.getConnectedDevice().setPending(true);
                    byte[] payload = new byte[]{3, (byte) (idx >> 8), (byte) (idx & 0xFF)};
                    this.controller.sendSppData(controller.getConnectedDevice().getCodecType(), 0x15, 0x03, payload);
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
            if (this.isSourceAvailable((byte) 0x41) && !controller.getConnectedDevice().isPending()) {
                int idx = controller.getConnectedDevice().getFolderGroup();
                if (idx == 0 || idx < controller.getConnectedDevice().getFolderSlot()) {
                    controller.getConnectedDevice().setPending(true);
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
            if (this.isSourceAvailable((byte) 0x41) && !controller.getConnectedDevice().isPending()) {
                FolderItem folder = controller.getConnectedDevice().getBrowseFolder(controller.getConnectedDevice().getBrowseIndex());
                if (folder != null) {
                    int page = folder.getFolderId();
                    if (page == 0 || page <= folder.getPageCount()) {
                        controller.getConnectedDevice().setPending(true);
                        byte[] payload = new byte[]{7, (byte) (controller.getConnectedDevice().getBrowseIndex() >> 8), (byte) (controller.getConnectedDevice().getBrowseIndex() & 0xFF), (byte) (page >> 8), (byte) (page & 0xFF)};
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
            if (!controller.getConnectedDevice().isDabRequesting()) {
                int idx = controller.getConnectedDevice().getRadioStep();
                if (idx == 0 || idx < controller.getConnectedDevice().getRadioFrequency()) {
                    controller.getConnectedDevice().setDabRequesting(true);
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
    public void start() {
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
                        controller.getSppClient().init();
                        LgxBoomBaseActivity.setReconnectAttempts(LgxBoomBaseActivity.maxReconnectAttempts);
                        Message msg = handler.obtainMessage(52);
                        Bundle data = new Bundle();
                        data.putString("last_deviceaddress", controller.getDeviceAddress());
                        data.putString("last_devicename", controller.getDeviceName());
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        ++retries;
                        controller.sendSppRequest(devType, msgId);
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
                        controller.getSppClient().init();
                        LgxBoomBaseActivity.setReconnectAttempts(LgxBoomBaseActivity.maxReconnectAttempts);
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
        synchronized (this) {
            this.count = this.count + len;
            Logger.getInstance().logInfo(1, "MainView : writeBufferRequest() => writtenBufferCount : " + this.count);
            if (this.count > 65536) {
                this.count = 65536;
            }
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
                    this.inputProcess(len, data);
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
                                    switch (controller.getFirmwareInfo().getKind()) {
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
                    this.handleStateReply(len, data);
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

                    synchronized (this) {
                        this.count = this.count - (length + 6);
                    }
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
            synchronized (this) {
                --this.count;
            }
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
