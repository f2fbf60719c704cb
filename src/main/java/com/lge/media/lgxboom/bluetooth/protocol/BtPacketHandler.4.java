/*
 * Decodes status replies from a connected speaker into the speaker-device state that the
 * controller service holds, then tells the UI through an Android Handler. handleStateReply picks a
 * branch by the sub-code in byte 3, checks the payload length in byte 4 against the array size,
 * and copies payload bytes from index 5 onward into setters on the speaker device. Malformed or
 * unknown frames are dropped silently, with no state change and no message. Some branches post
 * their own message code and return; the rest break out of the switch and share one final message,
 * 69.
 */
package com.lge.media.lgxboom.bluetooth.protocol;

import android.os.Handler;
import android.os.Message;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.settings.alarmnsleep.AlarmInfo;

public class BtPacketHandler {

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

    private static int sequence;
    private int lastMode = 0;
    /**
     * Source of the speaker device that every branch writes into; state is always set before any
     * message is posted, so a receiver sees the updated values.
     */
    private final BTControllerService controller;
    private final Handler handler;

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
                    this.controller.getSpeakerDevice().setCountFlag(true);
                    break;
                }
                this.controller.getSpeakerDevice().setCountFlag(false);
                break;
            case 7:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                if (data[5] == 1) {
                    this.controller.getSpeakerDevice().setMenuFlag(true);
                    break;
                }
                this.controller.getSpeakerDevice().setMenuFlag(false);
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
                    this.controller.getSpeakerDevice().setLoopFlagValue(true);
                    break;
                }
                this.controller.getSpeakerDevice().setLoopFlagValue(false);
                break;
            case 12:
                // Fixed 8-byte payload, 13 bytes in total. Bytes 6 to 11 are read, and bytes 5 and
                // 12 are not used.
                if ((data[MID_FRAME_SIZE] & 255) != 8 || data.length != 13) {
                    return;
                }
                this.controller.getSpeakerDevice().setYOffset(data[10]);
                this.controller.getSpeakerDevice().addAlarmItem(new AlarmInfo(data[7] & 255, data[8] & 255, data[11] & 255, data[6] == 1, data[9] & 255));
                break;
            case 13:
                // Variable-length list. Pressed flags are cleared only when the count is above
                // zero, so an empty list leaves the earlier flags as they were.
                if ((data[MID_FRAME_SIZE] & 255) > 0) {
                    this.controller.getSpeakerDevice().clearPressedFlags();
                }
                // The loop stops at whichever comes first, the stated count or the end of the
                // array; a count of 10 in a 7-byte frame reads only bytes 5 and 6.
                for (int i3 = 0; i3 < (data[MID_FRAME_SIZE] & 255) && 5 + i3 < data.length; i3++) {
                    switch (data[5 + i3]) {
                        // Negative labels match bytes 0x81 to 0x83, because Java bytes are signed.
                        // Codes with no label are skipped.
                        case -127:
                            this.controller.getSpeakerDevice().setRuleFlag(10, true);
                            break;
                        case -126:
                            this.controller.getSpeakerDevice().setRuleFlag(11, true);
                            break;
                        case -125:
                            this.controller.getSpeakerDevice().setRuleFlag(12, true);
                            break;
                        case 16:
                            this.controller.getSpeakerDevice().setRuleFlag(1, true);
                            break;
                        case 48:
                            this.controller.getSpeakerDevice().setRuleFlag(3, true);
                            break;
                        case 64:
                            this.controller.getSpeakerDevice().setRuleFlag(4, true);
                            break;
                        case 65:
                            this.controller.getSpeakerDevice().setRuleFlag(5, true);
                            break;
                        case 80:
                            this.controller.getSpeakerDevice().setRuleFlag(6, true);
                            break;
                        case 81:
                            this.controller.getSpeakerDevice().setRuleFlag(7, true);
                            break;
                        case 82:
                            this.controller.getSpeakerDevice().setRuleFlag(17, true);
                            break;
                        case 96:
                            this.controller.getSpeakerDevice().setRuleFlag(8, true);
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
                // When byte 5 is 1, source 1 is the default and byte 6 can override it. For
                // example, byte 6 of 0 gives source 3, 1 gives source 2, and 5 gives track 5 with
                // source 1.
                if (data[5] == 1) {
                    this.controller.getSpeakerDevice().setTrackIndex(data[6] & 255);
                    this.controller.getSpeakerDevice().setSourceIndex(1);
                    if (data[6] == 0) {
                        this.controller.getSpeakerDevice().setSourceIndex(3);
                    } else if (data[6] == 1) {
                        this.controller.getSpeakerDevice().setSourceIndex(2);
                    }
                } else {
                    // Any other value of byte 5 resets both track and source to 0.
                    this.controller.getSpeakerDevice().setTrackIndex(0);
                    this.controller.getSpeakerDevice().setSourceIndex(0);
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
                    this.controller.getSpeakerDevice().setPlayFlag(true);
                } else {
                    this.controller.getSpeakerDevice().setPlayFlag(false);
                }
                this.controller.getSpeakerDevice().setJukeIndex(data[6] & 255);
                this.controller.getSpeakerDevice().setJukeCount(data[7] & 255);
                message = this.handler.obtainMessage(LCD_NOTICE_JUKEBOX_ORDER);
                this.handler.sendMessage(message);
                return;
            case 25:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                if (data[5] == 1) {
                    this.controller.getSpeakerDevice().setCompleteFlag(true);
                    break;
                }
                this.controller.getSpeakerDevice().setCompleteFlag(false);
                break;
            case 26:
                if ((data[MID_FRAME_SIZE] & 255) != i2 || data.length != 8) {
                    return;
                }
                // Values are stored before the confirm checks, so they are kept even when the
                // branch returns early without a message.
                this.controller.getSpeakerDevice().setMultiVolume(data[5] & 255);
                this.controller.getSpeakerDevice().setMultiBalance(data[6] & 255);
                this.controller.getSpeakerDevice().setSoundMode(data[7] & 255);
                // While settings are being applied, the state is updated but no notice is sent.
                if (!this.controller.getSpeakerDevice().isApplyingSettings()) {
                    // When a confirm is pending, the notice goes out only if the pending value is
                    // not 255 and equals the reported one. The pending value is then reset to 255
                    // and the ready flag is cleared. For example, pending 4 with reported 4 posts
                    // 69; reported 3 returns silently.
                    if (this.controller.getSpeakerDevice().isWaitingForConfirm()) {
                        if (this.controller.getSpeakerDevice().getFxValue() == 255 || this.controller.getSpeakerDevice().getFxValue() != this.controller.getSpeakerDevice().getReportedFxValue()) {
                            return;
                        }
                        this.controller.getSpeakerDevice().setFxValue(255);
                        this.controller.getSpeakerDevice().setReadyFlag(false);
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
                this.controller.getSpeakerDevice().setAmbienceLevel(data[5]);
                this.controller.getSpeakerDevice().setSongValue(data[6]);
                this.controller.getSpeakerDevice().setGridValue(data[7]);
                if (!this.controller.getSpeakerDevice().isApplyingSettings()) {
                    if (this.controller.getSpeakerDevice().isWaitingForConfirm()) {
                        // Same confirm rule as code 26, with -128 as the value that the pending
                        // subwoofer level is reset to and that blocks the notice.
                        if (this.controller.getSpeakerDevice().getSubwooferLevel() == -128 || this.controller.getSpeakerDevice().getSubwooferLevel() != this.controller.getSpeakerDevice().getReportedSubwooferLevel()) {
                            return;
                        }
                        this.controller.getSpeakerDevice().setSubwooferLevel(-128);
                        this.controller.getSpeakerDevice().setReadyFlag(false);
                    }
                    break;
                }
                return;
            case 28:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getSpeakerDevice().setSortFlag(data[5] == 1);
                break;
            case 29:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getSpeakerDevice().setBusyFlag(data[5] == 1);
                break;
            case 30:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getSpeakerDevice().setDirtyFlag(data[5] == 1);
                break;
            case 32:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                // Posts the open notice instead of 69 and returns.
                this.controller.getSpeakerDevice().setOpenFlag(data[5] == 1);
                message = this.handler.obtainMessage(LCD_OPENNOTICE);
                this.handler.sendMessage(message);
                return;
            case 33:
                if ((data[MID_FRAME_SIZE] & 255) != i2 || data.length != 8) {
                    return;
                }
                this.controller.getSpeakerDevice().setKaraokeCount(data[5]);
                this.controller.getSpeakerDevice().setKaraokeMin(data[6]);
                this.controller.getSpeakerDevice().setKaraokeBass(data[7]);
                if (!this.controller.getSpeakerDevice().isApplyingSettings()) {
                    if (this.controller.getSpeakerDevice().isWaitingForConfirm()) {
                        // Same confirm rule, applied to the karaoke gain with -128 as its reset
                        // value.
                        if (this.controller.getSpeakerDevice().getKaraokeGain() == -128 || this.controller.getSpeakerDevice().getKaraokeGain() != this.controller.getSpeakerDevice().getReportedKaraokeGain()) {
                            return;
                        }
                        this.controller.getSpeakerDevice().setKaraokeGain(-128);
                        this.controller.getSpeakerDevice().setReadyFlag(false);
                    }
                    break;
                }
                return;
            case 34:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getSpeakerDevice().setTrackFlag(data[5] == 1);
                break;
            case 37:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getSpeakerDevice().setSeekStateFlag(data[5] == 1);
                break;
            case 38:
                if ((data[MID_FRAME_SIZE] & 255) != i2 || data.length != 8) {
                    return;
                }
                this.controller.getSpeakerDevice().setKaraokeHigh(data[5]);
                this.controller.getSpeakerDevice().setKaraokeMid(data[6]);
                this.controller.getSpeakerDevice().setKaraokeLow(data[7]);
                if (!this.controller.getSpeakerDevice().isApplyingSettings()) {
                    if (this.controller.getSpeakerDevice().isWaitingForConfirm()) {
                        // Same confirm rule, applied to the karaoke floor with -128 as its reset
                        // value.
                        if (this.controller.getSpeakerDevice().getKaraokeFloor() == -128 || this.controller.getSpeakerDevice().getKaraokeFloor() != this.controller.getSpeakerDevice().getReportedKaraokeFloor()) {
                            return;
                        }
                        this.controller.getSpeakerDevice().setKaraokeFloor(-128);
                        this.controller.getSpeakerDevice().setReadyFlag(false);
                    }
                    break;
                }
                return;
            case 39:
                if ((data[MID_FRAME_SIZE] & 255) != i2 || data.length != 8) {
                    return;
                }
                this.controller.getSpeakerDevice().setKaraokeRef(data[5]);
                this.controller.getSpeakerDevice().setKaraokeTreble(data[6]);
                this.controller.getSpeakerDevice().setKaraokeAir(data[7]);
                if (!this.controller.getSpeakerDevice().isApplyingSettings()) {
                    if (this.controller.getSpeakerDevice().isWaitingForConfirm()) {
                        // Same confirm rule, applied to the karaoke top with -128 as its reset
                        // value.
                        if (this.controller.getSpeakerDevice().getKaraokeTop() == -128 || this.controller.getSpeakerDevice().getKaraokeTop() != this.controller.getSpeakerDevice().getReportedKaraokeTop()) {
                            return;
                        }
                        this.controller.getSpeakerDevice().setKaraokeTop(-128);
                        this.controller.getSpeakerDevice().setReadyFlag(false);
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
                this.controller.getSpeakerDevice().setSubwooferFlag(data[5] == 1);
                message = this.handler.obtainMessage(LCD_NOTICE_SUBWOOFERLEVEL);
                this.handler.sendMessage(message);
                return;
            case 45:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                this.controller.getSpeakerDevice().setFolderLoaded(data[5] == 1);
                break;
            case 46:
                if ((data[MID_FRAME_SIZE] & 255) != 1 || data.length != 6) {
                    return;
                }
                // The slot depends on the current play mode. In mode 1, a byte 5 of 0 gives slot 3
                // and any other value gives 5. In mode 2 the choice is 4 or 5. Other modes leave
                // the slot unchanged, but the notice is still posted.
                if (this.controller.getSpeakerDevice().getPlayMode() == 1) {
                    this.controller.getSpeakerDevice().setDwSlot(data[5] == 0 ? 3 : 5);
                } else if (this.controller.getSpeakerDevice().getPlayMode() == 2) {
                    this.controller.getSpeakerDevice().setDwSlot(data[5] == 0 ? 4 : 5);
                }
                message = this.handler.obtainMessage(LCD_NOTICE_TRACK_VALIDITY);
                this.handler.sendMessage(message);
                return;
            // Unknown sub-codes are ignored, with no state change and no message.
            default:
                return;
        }
        // Reached only through a break in the switch, so every branch that returns early skips
        // this shared notice.
        message = this.handler.obtainMessage(69);
        this.handler.sendMessage(message);
    }
}
