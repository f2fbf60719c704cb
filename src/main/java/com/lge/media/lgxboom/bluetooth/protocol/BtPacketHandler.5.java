/*
 * Decodes response packets received over a Bluetooth SPP link and writes the decoded fields into
 * the device model held by the controller service. handleResponse reads the command byte at index
 * 3 and the payload byte count at index 4, and checks the array size against that count. It then
 * updates controller.getDevice() and finally posts one Message to the Handler, whose what code
 * groups the kind of change. Some commands also send follow-up requests through the controller's
 * sendSpp methods, and the replies to those arrive back through this same method. Any branch that
 * rejects a packet, or needs no notification, returns before the post, so the Handler receives
 * nothing for it.
 */
package com.lge.media.lgxboom.bluetooth.protocol;
import android.os.Handler;
import android.os.Message;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.ProtocolTypes;
import com.lge.media.lgxboom.device.djmode.DjModeEntry;
import com.lge.media.lgxboom.device.djmode.DjModeItem;
import com.lge.media.lgxboom.device.soundeffect.EqBand;
import com.lge.media.lgxboom.device.soundeffect.EqPreset;
import com.lge.media.lgxboom.device.soundeffect.SoundEffectItem;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Decoded state is kept in the controller's device model rather than in this object, so a repeated
 * or later packet simply overwrites the values an earlier one stored.
 */
public class BtPacketHandler {

    private boolean active = false;
    private static int sequence = 0;
    /**
     * Supplies the device model that every branch reads and writes, and the sendSppData,
     * sendSppCommand and sendSppCommand2 calls used for follow-up requests.
     */
    private final BTControllerService controller;
    /**
     * Receives at most one Message per packet. The what code (0x38, 0x3F, 0x45, 0x48, 0x49, 0x4C,
     * 0x56, 0x5E, 0x69 or 0x6A) separates groups of updates, and arg1, arg2 or obj carry extra
     * detail for a few commands.
     */
    private final Handler handler;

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
                    controller.getDevice().setDjEffectMode(data[5] & 0xFF);
                    controller.getDevice().setDjEffectValue(0, data[6] & 0xFF);
                    controller.getDevice().setDjEffectValue(1, data[7] & 0xFF);
                    controller.getDevice().setDjEffectValue(2, data[8] & 0xFF);
                    controller.getDevice().setDjEffectValue(3, data[9] & 0xFF);
                    // Copies the freshly stored values into whichever effect slot objects exist,
                    // so each slot's value field matches the model. Empty slots are skipped.
                    if (controller.getDevice().getDjEffectSlot(0) != null) {
                        controller.getDevice().getDjEffectSlot(0).value = controller.getDevice().getDjEffectValue(0);
                    }
                    if (controller.getDevice().getDjEffectSlot(1) != null) {
                        controller.getDevice().getDjEffectSlot(1).value = controller.getDevice().getDjEffectValue(1);
                    }
                    if (controller.getDevice().getDjEffectSlot(2) != null) {
                        controller.getDevice().getDjEffectSlot(2).value = controller.getDevice().getDjEffectValue(2);
                    }
                    if (controller.getDevice().getDjEffectSlot(3) != null) {
                        controller.getDevice().getDjEffectSlot(3).value = controller.getDevice().getDjEffectValue(3);
                    }
                } else return;
                message = handler.obtainMessage(0x49);
                break;
            case 0x2B:
                // Two-byte payload. Only data[5] is read, as the colour index.
                if ((data[4] & 0xFF) == 2 && data.length == 7) {
                    controller.getDevice().setColorIndex(data[5] & 0xFF);
                    // When the folder count is known (not -1), this replies with command 0x2B
                    // carrying the max level and a single bit at the folder-count position. For
                    // example, a folder count of 3 gives 0x08. The karaoke slot is then reset to
                    // -1. This command never posts a notification.
                    if (controller.getDevice().getFolderCount() != -1) {
                        byte[] extra = new byte[2];
                        extra[0] = (byte) controller.getDevice().getMaxLevelValue();
                        extra[1] = (byte) (0x1 << controller.getDevice().getFolderCount());
                        controller.sendSppData(controller.getDevice().getDeviceId(), 0x2B, 2, extra);
                        controller.getDevice().setKaraokeSlot(-1);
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
                    controller.getDevice().setPrimaryLevel(data[5] & 0xFF);
                    controller.getDevice().setSecondaryLevel(data[6] & 0xFF);
                    if (!controller.getDevice().isAdjusting()) {
                        if (controller.getDevice().isActive()) {
                            if (controller.getDevice().getPendingPrimaryLevel() != 0xFF
                                    && controller.getDevice().getPendingPrimaryLevel() == controller.getDevice().getPrimaryLevel()) {
                                controller.getDevice().setPendingPrimaryLevel(0xFF);
                                controller.getDevice().setActive(false);
                                // A matched primary level posts its own 0x49 at once,
                                // independently of the secondary check below.
                                Message primaryMessage = handler.obtainMessage(0x49);
                                handler.sendMessage(primaryMessage);
                            }
                            // The general 0x49 is posted only if the pending secondary level also
                            // matched. Otherwise the method returns, so a primary-only match
                            // yields just the one message above.
                            if (controller.getDevice().getPendingSecondaryLevel() != 0xFF
                                    && controller.getDevice().getPendingSecondaryLevel() == controller.getDevice().getSecondaryLevel()) {
                                controller.getDevice().setPendingSecondaryLevel(0xFF);
                                controller.getDevice().setActive(false);
                            } else return;
                        }
                        message = handler.obtainMessage(0x49);
                        break;
                    }
                }
                return;
            case 0x2F:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    // data[5] == 1 sets the loop flag, and any other value clears it. Posts 0x49.
                    controller.getDevice().setLoopFlag(data[5] == 1);
                } else return;
                message = handler.obtainMessage(0x49);
                break;
            case 0x44:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    if (data[5] == 1) {
                        controller.getDevice().setSelectedFlag(true);
                    } else controller.getDevice().setSelectedFlag(false);
                } else return;
                message = handler.obtainMessage(0x49);
                break;
            case 0x45:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    // The device reports the level 1-based, and subtracting 1 stores it 0-based.
                    // For example, 3 becomes 2, and a reported 0 becomes -1.
                    controller.getDevice().setStandbyLevel((data[5] & 0xFF) - 1);
                    if (!controller.getDevice().isAdjusting()) {
                        if (controller.getDevice().isActive()) {
                            // A request counts as confirmed when the pending standby level equals
                            // the standby time. On a match, max level is set to the 0xFF marker
                            // and active is cleared. On a mismatch, the packet posts nothing.
                            if (controller.getDevice().getPendingStandbyLevel() == controller.getDevice().getStandbyTime()) {
                                controller.getDevice().setMaxLevel(0xFF);
                                controller.getDevice().setActive(false);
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
                        controller.getDevice().setEqFlag(true);
                    } else controller.getDevice().setEqFlag(false);
                    // The eq flag change posts 0x45 rather than the 0x49 most other single-flag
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
                        controller.getDevice().setSoundFlag(true);
                        if (data[6] == 0) {
                            controller.getDevice().setAlarmValue(true);
                        } else controller.getDevice().setAlarmValue(false);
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
                                        // data to AppUtils.bytesToString. Any other encoding, or a
                                        // zero-length name, keeps the previous display name.
                                        controller.getDevice().setDisplayName(new String(nameBytes, Charset.forName("UTF-8")));
                                        break;
                                    case 1:
                                        controller.getDevice().setDisplayName(AppUtils.bytesToString(data, 9, nameLength + 9));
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
                                for (int j = 0; j < controller.getDevice().getDjModeItemCount(); j++) {
                                    // value is the sign-extended byte. For bit 7 of a byte such as
                                    // 0x80 (-128), the shift gives -1, whose low bit is still 1,
                                    // so that bit reads as set.
                                    int value = data[nameLength + 9 - (j / 8)];
                                    int shiftedValue = value >> (j % 8);
                                    if ((shiftedValue & 0x1) == 1) {
                                        controller.getDevice().setKaraokeChecked(j, true);
                                    } else controller.getDevice().setKaraokeChecked(j, false);
                                }
                                // One more byte, data[nameLength + 10], is read only when karaoke
                                // info exists, band 2 is set, and both the count and the array
                                // reach that far. A 0 there means enabled.
                                if (controller.getDevice().getKaraokeInfo() != null && controller.getDevice().isBandSet(2)
                                        && (data[4] & 0xFF) > nameLength + 5 && data.length > nameLength + 10) {
                                    controller.getDevice().setEnabledState(data[nameLength + 9 + 1] == 0);
                                }
                            }
                        }
                    } else {
                        // Any data[5] other than 1 resets the lighting and skips every other
                        // field, but the packet still posts 0x48.
                        controller.getDevice().resetLighting();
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
                            controller.getDevice().setGroupA(data[6] & 0xFF);
                            // After storing group A, a lighting index of 0x16, 0x17 or 0x1A sends
                            // a request for sub-command 0x03, 0x04 or 0x07. The replies to those
                            // requests are decoded by the cases below.
                            switch (controller.getDevice().getLightingIndex()) {
                                case 0x16:
                                    controller.sendSppCommand(controller.getDevice().getDeviceId(), 0x49, 0x03);
                                    break;
                                case 0x17:
                                    controller.sendSppCommand(controller.getDevice().getDeviceId(), 0x49, 0x04);
                                    break;
                                case 0x1A:
                                    controller.sendSppCommand(controller.getDevice().getDeviceId(), 0x49, 0x07);
                                    break;
                                default:
                                    break;
                            }
                        } else return;
                        message = handler.obtainMessage(0x56, 1, 0);
                        break;
                    case 0x01:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            int bN = data[4] & 0xFF;
                            // Walks only the last (count - 1) * 8 lighting indices. For example, a
                            // lighting count of 20 with a payload count of 3 gives i from 4 to 19.
                            // Index i takes bit i % 8 of data[13 - i / 8], so indices 0–7 read
                            // data[13], 8–15 read data[12] and 16–23 read data[11].
                            for (int i = controller.getDevice().getLightingCount() - (bN - 1) * 8; i < controller.getDevice().getLightingCount(); i++) {
                                int value = data[13 - (i / 8)];
                                int shiftedValue = value >> (i % 8);
                                if ((shiftedValue & 0x1) == 1) {
                                    controller.getDevice().setLightingChecked(i, true);
                                } else controller.getDevice().setLightingChecked(i, false);
                            }
                        } else return;
                        message = handler.obtainMessage(0x56, 0, 0);
                        break;
                    case 0x02:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            // Clears the browse list, then appends every payload byte after the
                            // sub-command. A payload count of n adds n - 1 entries, read unsigned
                            // from data[6] onward.
                            controller.getDevice().clearBrowse();
                            for (int i = 1; i < (data[4] & 0xFF); i++)
                                controller.getDevice().addLightingSelection(data[i + 5] & 0xFF);
                        } else return;
                        message = handler.obtainMessage(0x56, 0, 0);
                        break;
                    case 0x03:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            controller.getDevice().setTrackC(data[6] & 0xFF);
                        } else return;
                        message = handler.obtainMessage(0x56, 1, 0);
                        break;
                    case 0x04:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            controller.getDevice().setTrackA(data[6] & 0xFF);
                            // data[7] == 1 sets the power flag. The theme tab bitmap starts at
                            // data[8] and runs forward: tab i takes bit i % 8 of data[8 + i / 8].
                            controller.getDevice().setPowerFlag(data[7] == 1);
                            boolean isTurnOff = true;
                            int defaultIndex = -1;
                            for (int i = 0; i < controller.getDevice().getThemeTabCount(); i++) {
                                if (controller.getDevice().getThemeTabItem(i).id == 0xFF) defaultIndex = i;
                                int value = data[i / 8 + 8];
                                int shiftedValue = value >> (i % 8);
                                if ((shiftedValue & 0x1) == 1) {
                                    controller.getDevice().getThemeTabItem(i).selected = true;
                                    isTurnOff = false;
                                } else controller.getDevice().getThemeTabItem(i).selected = false;
                            }
                            // If no tab's bit was set, one tab is still marked selected. That is
                            // the tab with id 0xFF when there is one (the last such tab if
                            // several), or otherwise tab 0. An empty tab list leaves nothing
                            // selected.
                            if (isTurnOff && controller.getDevice().getThemeTabCount() > 0) {
                                if (defaultIndex != -1)
                                    controller.getDevice().getThemeTabItem(defaultIndex).selected = true;
                                else controller.getDevice().getThemeTabItem(0).selected = true;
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
                                        controller.getDevice().clearThemeTabsD();
                                        for (int k = start; k < start + size; k++)
                                            controller.getDevice().addThemeEntry(data[k] & 0xFF);
                                        break;
                                    case 0x15:
                                        controller.getDevice().clearThemeTabsB();
                                        for (int k = start; k < start + size; k++)
                                            controller.getDevice().addThemeTab(data[k] & 0xFF);
                                        break;
                                    case 0x17:
                                        controller.getDevice().clearThemeTabsA();
                                        for (int k = start; k < start + size; k++)
                                            controller.getDevice().addThemeItem(data[k] & 0xFF);
                                        break;
                                    case 0x1A:
                                        controller.getDevice().clearThemeTabsC();
                                        for (int k = start; k < start + size; k++)
                                            controller.getDevice().addThemeSelection(data[k] & 0xFF);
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
                            controller.getDevice().setTrackB(data[6] & 0xFF);
                            controller.getDevice().setStateFlag(data[7] == 1);
                            boolean isTurnOff = true;
                            int defaultIndex = -1;
                            for (int i = 0; i < controller.getDevice().getThemeItemCount(); i++) {
                                if (controller.getDevice().getThemeEntry(i).id == 0x19) defaultIndex = i;
                                if (data[8] == controller.getDevice().getThemeEntry(i).id) {
                                    controller.getDevice().getThemeEntry(i).selected = true;
                                    isTurnOff = false;
                                } else controller.getDevice().getThemeEntry(i).selected = false;
                            }
                            // With no match, the entry with id 0x19 is selected (the last such
                            // entry if several), or entry 0 if there is none. An empty list
                            // selects nothing.
                            if (isTurnOff && controller.getDevice().getThemeItemCount() > 0) {
                                if (defaultIndex != -1)
                                    controller.getDevice().getThemeEntry(defaultIndex).selected = true;
                                else controller.getDevice().getThemeEntry(0).selected = true;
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
                // data[5] == 1 enables lighting, and any other value disables it. Posts 0x3F.
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    if (data[5] == 1) {
                        controller.getDevice().setLightingEnabled(true);
                    } else controller.getDevice().setLightingEnabled(false);
                    message = handler.obtainMessage(0x3F);
                    break;
                } else return;
            case 0x4B:
                if ((data[4] & 0xFF) == 5 && data.length == 10) {
                    controller.getDevice().setMultiOffset(data[5] & 0xff);
                    // 32-bit big-endian value
                    controller.getDevice().setMultiSlot(((data[6] & 0xff) << 24) | ((data[7] & 0xff) << 16) | ((data[8] & 0xff) << 8) | (data[9] & 0xff));
                    // The offset and the assembled 32-bit slot value are both stored before 0x5E
                    // is posted.
                    message = handler.obtainMessage(0x5E);
                    break;
                } else return;
            case 0x4C:
                if ((data[4] & 0xFF) == 4 && data.length == 9) {
                    // The same big-endian assembly: bytes 00 00 01 2C give 300. The elapsed time
                    // is stored without any notification.
                    controller.getDevice().setElapsedTime(((data[5] & 0xff) << 24) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 8) | (data[8] & 0xff));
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
                    controller.getDevice().clearDjSounds();
                    controller.getDevice().clearDjPadEntries();
                    controller.getDevice().clearDjEffects();
                    controller.getDevice().setDjPadMode(data[5] & 0xFF);
                    // Each matched sound gets one pad entry per step. The device's step count is
                    // used when it is positive, and 6 otherwise. For example, 2 matched sounds
                    // with 6 steps add 12 entries, with pad indexes 0 and 1.
                    int stepCount = controller.getDevice().getDjPadStepCount() > 0 ? controller.getDevice().getDjPadStepCount() : 6;
                    int padIndex = 0;
                    for (int i = 0; i < soundCount; i++) {
                        for (int j = 0; j < controller.getDevice().getDjSoundCount(); j++) {
                            // Ids are compared as signed bytes against the catalog ids. An id
                            // missing from the catalog is dropped and does not consume a pad
                            // index.
                            if (data[i + 7] == controller.getDevice().getDjSound(j).id) {
                                controller.getDevice().addSelectedDjSound(new DjModeItem(controller.getDevice()
                                        .getDjSound(j).name, controller.getDevice().getDjSound(j).id, true));
                                for (int step = 0; step < stepCount; step++) {
                                    controller.getDevice().addDjPadEntry(new DjModeEntry(controller.getDevice().getDjSound(j).name,
                                            controller.getDevice().getDjSound(j).id, false, padIndex, step));
                                }
                                padIndex++;
                            }
                        }
                    }
                    int effectCount = data[effectOffset] & 0xFF;
                    for (int i = 0; i < effectCount; i++) {
                        for (int j = 0; j < controller.getDevice().getDjItemCount(); j++) {
                            if (data[effectOffset + 1 + i] == controller.getDevice().getDjItemA(j).id) {
                                controller.getDevice().addSelectedDjEffect(new DjModeItem(controller.getDevice()
                                        .getDjItemA(j).name, controller.getDevice().getDjItemA(j).id, true));
                            }
                        }
                    }
                    // Refreshes the slot values from the stored effect values, as command 0x2A
                    // does.
                    if (controller.getDevice().getDjEffectSlot(0) != null) {
                        controller.getDevice().getDjEffectSlot(0).value = controller.getDevice().getDjEffectValue(0);
                    }
                    if (controller.getDevice().getDjEffectSlot(1) != null) {
                        controller.getDevice().getDjEffectSlot(1).value = controller.getDevice().getDjEffectValue(1);
                    }
                    if (controller.getDevice().getDjEffectSlot(2) != null) {
                        controller.getDevice().getDjEffectSlot(2).value = controller.getDevice().getDjEffectValue(2);
                    }
                    if (controller.getDevice().getDjEffectSlot(3) != null) {
                        controller.getDevice().getDjEffectSlot(3).value = controller.getDevice().getDjEffectValue(3);
                    }
                } else return;
                message = handler.obtainMessage(0x49);
                break;
            case 0x4E:
                if ((data[4] & 0xFF) == 3 && data.length == 8) {
                    // Count, min and max are stored as raw signed bytes.
                    controller.getDevice().setDjCount(data[5]);
                    controller.getDevice().setDjMin(data[6]);
                    controller.getDevice().setDjMax(data[7]);
                    if (!controller.getDevice().isAdjusting()) {
                        if (controller.getDevice().isActive()) {
                            // Confirmation compares the pending dj volume (0xFF meaning none) with
                            // the dj index. A match clears it and posts 0x69, and a mismatch posts
                            // nothing.
                            if (controller.getDevice().getDjVolume() != 0xFF && controller.getDevice().getDjVolume() == controller.getDevice().getDjIndex()) {
                                controller.getDevice().setDjVolume(0xFF);
                                controller.getDevice().setActive(false);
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
                    controller.getDevice().setTimerFlag((data[5] & 0xFF) == 1);
                } else return;
                message = handler.obtainMessage(0x69);
                break;
            case 0x52:
                if ((data[4] & 0xFF) == 1 && data.length == 6) {
                    // Stores the slot unsigned and posts 0x6A.
                    controller.getDevice().setDjSlot(data[5] & 0xFF);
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
                                // flags 0–7. From flag 8 on, it grows by i / 8 at each step, so
                                // flags 8 and 9 use offsets 1 and 2.
                                if (i / 8 >= 1) offset += i / 8;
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
                        for (int i = 0; i < controller.getDevice().getRecordCount(); i++) {
                            if (controller.getDevice().getRuleFlags(i).type == 4) {
                                if (controller.getDevice().getRuleFlags(i).index == 0)
                                    controller.getDevice().setRuleFlag(i, true);
                            } else {
                                for (int j = 0; j < totalLength; j++) {
                                    if (controller.getDevice().getRuleFlags(i).index == j)
                                        controller.getDevice().setRuleFlag(i, true);
                                }
                            }
                        }
                        controller.getDevice().setPresetData(currentPosition, totalLength, presetData);
                        message = handler.obtainMessage(0x49);
                        break;
                    }
                }
                return;
            case 0x55:
                if ((data[4] & 0xFF) == 4 && data.length == 9) {
                    // The same 32-bit big-endian assembly as 0x4C. The stream position is stored
                    // without any notification.
                    controller.getDevice().setStreamPosition(((data[5] & 0xff) << 24) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 8) | (data[8] & 0xff));
                }
                return;
            case 0x56:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    if (data[5] == 1) {
                        controller.getDevice().setSleepFlag(true);
                    } else controller.getDevice().setSleepFlag(false);
                    // arg1 carries the command number 0x56, which separates this 0x49 from the
                    // other 0x49 posts.
                    message = handler.obtainMessage(0x49, 0x56, 0);
                    break;
                } else return;
            case 0x57:
                if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                    // Both offsets are stored as raw signed bytes. Posts 0x69.
                    controller.getDevice().setDjOffset(data[5]);
                    controller.getDevice().setKaraokeOffset(data[6]);
                } else return;
                message = handler.obtainMessage(0x69);
                break;
            case 0x58:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    controller.getDevice().setScanOffset(data[5]);
                } else return;
                message = handler.obtainMessage(0x69);
                break;
            case 0x59:
                // Both known sub-commands post 0x69, and other sub-commands post nothing.
                switch (data[5]) {
                    case 0x00:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            controller.getDevice().setScanIndex(data[6] & 0xFF);
                        } else return;
                        break;
                    case 0x01:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            for (int i = 0; i < controller.getDevice().getKaraokeCount(); i++) {
                                // Uses the same right-aligned bitmap as lighting sub-command 0x01:
                                // index i takes bit i % 8 of data[13 - i / 8].
                                int value = data[13 - (i / 8)];
                                int shiftedValue = value >> (i % 8);
                                if ((shiftedValue & 0x1) == 1) {
                                    controller.getDevice().setScanFlag(i, true);
                                } else controller.getDevice().setScanFlag(i, false);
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
                        controller.getDevice().setVoiceFlag(true);
                    } else controller.getDevice().setVoiceFlag(false);
                    // arg1 carries the command number 0x5A, separating this 0x49 from the others.
                    message = handler.obtainMessage(0x49, 0x5A, 0);
                    break;
                } else return;
            case 0x5B:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    controller.getDevice().setFadeFlag(data[5] == 1);
                    message = handler.obtainMessage(0x6A);
                    break;
                } else return;
            case 0x5C:
                switch (data[5]) {
                    case 0x00:
                        if ((data[4] & 0xFF) >= 2 && data.length >= 7) {
                            for (int i = 0; i < controller.getDevice().getSoundEffectCount(); i++) {
                                // Bit i of data[6] enables sound effect i, so 0x05 enables effects
                                // 0 and 2. Effects from index 8 upward always end up disabled,
                                // because the unsigned byte has no bits above 7.
                                controller.getDevice().getSoundEffect(i).enabled = (data[6] & 0xFF & (1 << i)) != 0;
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
                            controller.getDevice().clearSoundEffects();
                            for (int i = 1; i < (data[4] & 0xFF); i++) {
                                int position = i + 5;
                                if ((data[position] & 0xFF) < modeNames.length) {
                                    controller.getDevice().addSoundEffect(new SoundEffectItem(modeNames[data[position] & 0xFF],
                                            data[position] & 0xFF, true));
                                }
                            }
                            controller.sendSppCommand(controller.getDevice().getDeviceId(), 0x5C, 2);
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
                    controller.getDevice().setSyncFlag((data[5] & 0xFF) == 1);
                    message = handler.obtainMessage(0x48);
                    break;
                } else return;
            case 0x5E:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    controller.getDevice().setSyncMode(data[5] & 0xFF);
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
                                controller.getDevice().setFirstSlotSaved(true);
                                controller.getDevice().setFirstSlotName(text.substring(7, text.length()));
                            } else {
                                controller.getDevice().setSecondSlotSaved(true);
                                controller.getDevice().setSecondSlotName(text.substring(7, text.length()));
                            }
                            message = handler.obtainMessage(0x49, 0x60, 1, Integer.valueOf(data[6] & 0xFF));
                            break;
                        case 0x02:
                            // A delete clears the saved flag of the same slot chosen by data[6].
                            // The names are left unchanged.
                            if ((data[6] & 0xFF) == 0) {
                                controller.getDevice().setFirstSlotSaved(false);
                            } else controller.getDevice().setSecondSlotSaved(false);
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
                            // Sub-command 0 stores data[6] == 1 as the song-selected flag.
                            controller.getDevice().setSongSelected(data[6] == 1);
                            break;
                        case 0x01:
                            controller.getDevice().clearCheckedStates();

                            for (int r = 0; r < 8; r++) {
                                if (((data[6] >> (r % 8)) & 0x1) == 1) {
                                    controller.getDevice().setSelectGrid(true);
                                } else
                                    controller.getDevice().setSelectGrid(false);
                            }

                            // For each selected radio item, index 0 sends requests 0x62 and 0x63,
                            // and index 1 sends 0x60. Their replies are decoded by the cases with
                            // those numbers in this method.
                            for (int r = 0; r < controller.getDevice().getDjModeTotal(); r++) {
                                if (controller.getDevice().isRadioSelected(r)) {
                                    switch (r) {
                                        case 0:
                                            controller.sendSppCommand2(controller.getDevice().getDeviceId(), 0x62);
                                            controller.sendSppCommand2(controller.getDevice().getDeviceId(), 0x63);
                                            break;
                                        case 1:
                                            controller.sendSppCommand2(controller.getDevice().getDeviceId(), 0x60);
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
                    controller.getDevice().clearDjItemsE();
                    controller.getDevice().clearDjValues();
                    for (int g = 0; g < (data[4] & 0xFF); g++) {
                        for (int h = 0; h < controller.getDevice().getDjItemCount(); h++) {
                            if (data[g + 5] == controller.getDevice().getDjItemA(h).id) {
                                controller.getDevice().addDjItemE(new DjModeItem(controller.getDevice()
                                        .getDjItemA(h).name, controller.getDevice().getDjItemA(h).id, true));
                                controller.getDevice().setDjItemState(0);
                            }
                        }
                    }
                } else return;
                message = handler.obtainMessage(0x49);
                break;
            case 0x63:
                if ((data[4] & 0xFF) >= 1 && data.length >= 6) {
                    controller.getDevice().setDjLevel(data[5] & 0xFF);
                    // Values for getDjLevelCount() levels are read unsigned from data[6] onward,
                    // so the array must hold that many bytes there.
                    for (int i = 0; i < controller.getDevice().getDjLevelCount(); i++)
                        controller.getDevice().setEqValue2(i, data[i + 6] & 0xFF);

                    if (!controller.getDevice().isAdjusting()) {
                        if (controller.getDevice().isActive()) {
                            // Finds the first level k whose item D id equals the current dj mode
                            // item index. The request is confirmed only if the boolean count (0xFF
                            // meaning none) equals that level's value. No matching k, or a
                            // mismatch, returns without posting.
                            int k = 0;
                            while (true) {
                                if (k >= controller.getDevice().getDjLevelCount()) return;
                                if (controller.getDevice().getDjItemD(k).id == controller.getDevice().getDjModeItemIndex()) {
                                    if (controller.getDevice().getBooleanCount() != 0xFF
                                            && controller.getDevice().getBooleanCount() == controller.getDevice().getDjValue(k)) {
                                        controller.getDevice().setDwLevel(0xFF);
                                        controller.getDevice().setActive(false);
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
                    controller.getDevice().setYOffset(data[5]);
                    controller.getDevice().setWidth(data[6]);
                    if ((data[4] & 0xFF) >= 3 && controller.getDevice().getCurrentPosition() == 0x10 || controller.getDevice().getCurrentPosition() == 0x18) {
                        controller.getDevice().setPeak(data[7]);
                    } else controller.getDevice().setPeak(0);
                    if (!controller.getDevice().isAdjusting()) {
                        if (controller.getDevice().isActive()) {
                            // Confirmation here compares balance with track count. On a match, the
                            // alarm amount takes the current volume level. Posts 0x38.
                            if (controller.getDevice().getBalance() == controller.getDevice().getTrackCount()) {
                                controller.getDevice().setAlarmAmount(controller.getDevice().getVolumeLevel());
                                controller.getDevice().setActive(false);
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
                        controller.getDevice().setReadyFlag(false);
                    } else controller.getDevice().setReadyFlag(true);
                    message = handler.obtainMessage(0x38);
                    break;
                } else return;
            case 0x1F:
                // All known sub-commands post 0x3F, and unknown ones post nothing.
                switch (data[5]) {
                    case 0x00:
                        if ((data[4] & 0xFF) == 2 && data.length == 7) {
                            controller.getDevice().setAlarmLevel(data[6] & 0xFF);
                            message = handler.obtainMessage(0x3F);
                        } else return;
                        break;
                    case 0x01:
                        if ((data[4] & 0xFF) == 4 && data.length == 9) {
                            // Three signed band values. Confirmation needs all three to equal the
                            // requested bands, after which the request array is replaced by 0xFF
                            // markers.
                            controller.getDevice().setEqValue(0, data[6]);
                            controller.getDevice().setEqValue(1, data[7]);
                            controller.getDevice().setEqValue(2, data[8]);
                            if (!controller.getDevice().isAdjusting()) {
                                if (controller.getDevice().isActive()) {
                                    if (controller.getDevice().getEqBands()[0] == controller.getDevice().getEqValue(0)
                                            && controller.getDevice().getEqBands()[1] == controller.getDevice().getEqValue(1)
                                            && controller.getDevice().getEqBands()[2] == controller.getDevice().getEqValue(2)) {
                                        controller.getDevice().setEqBands(new int[]{0xFF, 0xFF, 0xFF});
                                        controller.getDevice().setActive(false);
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
                            for (int j = 0; j < controller.getDevice().getSoundEffectCount(); j++) {
                                int value = data[13 - (j / 8)];
                                int shiftedValue = value >> (j % 8);
                                if ((shiftedValue & 0x1) == 1) {
                                    controller.getDevice().setFolderChecked(j, true);
                                    if (controller.getDevice().getSoundEffect(j).id == 0x91) {
                                        controller.sendSppCommand(controller.getDevice().getDeviceId(), 0x67,
                                                ProtocolTypes.ControlCommand.CURRENT_STATUS.getCode());
                                    }
                                } else
                                    controller.getDevice().setFolderChecked(j, false);
                            }
                        } else return;
                        message = handler.obtainMessage(0x3F);
                        break;
                    case 0x03:
                        if ((data[4] & 0xFF) == 3 && data.length == 8) {
                            // A two-band form of the check in sub-command 0x01. After a match, it
                            // resets a two-element request array to 0xFF markers.
                            controller.getDevice().setEqTemp(0, data[6]);
                            controller.getDevice().setEqTemp(1, data[7]);
                            if (!controller.getDevice().isAdjusting()) {
                                if (controller.getDevice().isActive()) {
                                    if (controller.getDevice().getEqBands()[0] == controller.getDevice().getEqTemp(0)
                                            && controller.getDevice().getEqBands()[1] == controller.getDevice().getEqTemp(1)) {
                                        controller.getDevice().setEqBands(new int[]{0xFF, 0xFF});
                                        controller.getDevice().setActive(false);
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
                            controller.getDevice().setEqMin(0, data[6]);
                            controller.getDevice().setEqMax(0, data[7]);
                            controller.getDevice().setEqMin(1, data[8]);
                            controller.getDevice().setEqMax(1, data[9]);
                            controller.getDevice().setEqMin(2, data[10]);
                            controller.getDevice().setEqMax(2, data[11]);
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
                    controller.getDevice().setCacheIndex(((data[5] & 0xff) << 24) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 8) | (data[8] & 0xff));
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
                            controller.getDevice().addEqPreset(new EqPreset(bandCount));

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

                                controller.getDevice().getEqPreset().getBands().put(freq, EqBand.builder(freq, minValue, maxValue)
                                        .value(level)
                                        .enabled(enabled)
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
                            EqBand eqBand = (EqBand) controller.getDevice().getEqPreset().getBands().get(freq);
                            if (eqBand != null) {
                                eqBand.setValue(data[8]);
                                eqBand.setEnabled(data[9] == ProtocolTypes.EqualizerMode.DEFAULT.getValue());

                                if (!controller.getDevice().isAdjusting()) {
                                    if (controller.getDevice().isActive()) {
                                        // For a band, a stored value of -128 marks no pending
                                        // request. A match resets it to -128, and a mismatch posts
                                        // nothing.
                                        if (eqBand.getStoredValue() == eqBand.getValue()) {
                                            eqBand.setStoredValue(-128);
                                            controller.getDevice().setActive(false);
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
                            for (int p = 0; p < controller.getDevice().getEqPreset().getPresetId(); p++) {
                                int offset = 6 + (4 * p);
                                if (offset + 3 >= data.length) break;
                                int freq = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
                                EqBand eqBand = (EqBand) controller.getDevice().getEqPreset().getBands().get(freq);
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
}
