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
package com.lge.media.lgxboom.bluetooth.protocol;

import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.lge.media.lgxboom.MediaApplication;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.radio.RadioPreset;
import com.lge.media.lgxboom.device.radio.RadioStation;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.util.AppUtils;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Timer;

// Handles status, clock and radio/preset packets received from the speaker.
public class BtPacketHandler {
    /**
     * 64 * 1024 is 65536 bytes.
     */
    private int bufferSize = 64 * 1024;

    /**
     * Supplies the connected-device model that every handler reads and writes, the Android context
     * for settings, and the outgoing send methods; being final, it is assigned once per instance.
     */
    private final BTControllerService controller;
    /**
     * Target for every notification; messages are built with obtainMessage, so they come from the
     * Handler's pool with this handler already set as their target.
     */
    private final Handler handler;

    /**
     * Set when a preset-list entry shows that the device count differs from the reported index and
     * a re-request was sent; the completion packet (data[5] == 15) reads and clears it to decide
     * whether to follow up with sendEqualizerRequest.
     */
    private boolean active = false;
    private Timer timer;

    /**
     * Static, so one counter is shared by every instance in the process rather than kept per
     * handler.
     */
    private static int sequence = 0;

    /**
     * Wall-clock time of the last throttled station update; the worker threads in
     * handleRadioMessage wait until 200 ms or 1000 ms have passed since this time, then overwrite
     * it.
     */
    private long lastTimestamp = 0L;
    private int lastMode = 0;
    private int currentMode = 0;

    /**
     * True while one throttling thread is pending, so a burst of station packets starts only one
     * thread; later packets in the burst still update the search text.
     */
    private boolean awaitingReply = false;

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
                    controller.getConnectedDevice().setReadyFlag(true);
                } else {
                    controller.getConnectedDevice().setReadyFlag(false);
                }

                controller.getConnectedDevice().setYOffset(data[7]);
                controller.getConnectedDevice().setWidth(data[8]);

                // Only when data[2] is 0xb0 or 0xb1 does data[9] carry a peak; any other value
                // resets the peak to 0 so a stale value is not shown.
                if (data[2] == (byte) 0xb0 || data[2] == (byte) 0xb1) {
                    controller.getConnectedDevice().setPeak(data[9]);
                } else {
                    controller.getConnectedDevice().setPeak(0);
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
                controller.getConnectedDevice().setPresetFlag(data[5] == 1);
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

        controller.handleSppPacket(bytes);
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
                    controller.getConnectedDevice().setReadyFlag(true);
                } else {
                    controller.getConnectedDevice().setReadyFlag(false);
                }

                controller.getConnectedDevice().setYOffset(data[7]);
                controller.getConnectedDevice().setWidth(data[8]);
                // Unlike in handleStatus, the peak is always reset here.
                controller.getConnectedDevice().setPeak(0);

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

                controller.getConnectedDevice().setRadioFlag(data[5] == 1);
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

                controller.getConnectedDevice().setDeviceName(statusBuilder.toString());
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
                    controller.getConnectedDevice().setDeviceName(getResourceString(R.string.preset_clear_all_success));
                    controller.getConnectedDevice().clearRadioPresets();
                } else {
                    controller.getConnectedDevice().setDeviceName(getResourceString(R.string.preset_clear_all_fail));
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
                        controller.getConnectedDevice().setDeviceName(getFormattedString(R.string.delete_preset_success, String.valueOf(presetSlot)));
                        // Removal happens only when the device reports result 0; the slot is read
                        // unsigned from data[6].
                        controller.getConnectedDevice().removeRadioPreset(presetSlot);
                    }

                    controller.getConnectedDevice().setPauseFlag(false);
                    Message deleteMessage = handler.obtainMessage(74);
                    handler.sendMessage(deleteMessage);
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
                    controller.getConnectedDevice().setReadyFlag(true);
                } else {
                    controller.getConnectedDevice().setReadyFlag(false);
                }
                controller.getConnectedDevice().setYOffset(data[7]);
                controller.getConnectedDevice().setWidth(data[8]);
                message = handler.obtainMessage(56);
                break;
            case 0x32: {
                switch (data[5]) {
                    case 0:
                        controller.getConnectedDevice().setPlayMode(data[6] & 0xff);
                        // After the play mode is recorded, the sendEqualizerRequest call below
                        // runs only when no hardware version is set and a positive maximum preset
                        // count is known.
                        if (controller.getConnectedDevice().isHwVersionSet() || controller.getConnectedDevice().getMaxPresets() <= 0) {
                            return;
                        }
                        break;
                    case 1:
                        int presetNum = data[6] & 0xff;
                        active = false;
                        // A count mismatch while the folder is closed triggers a re-request and
                        // sets active, so the later completion packet (data[5] == 15) knows to
                        // follow up.
                        if (presetNum != controller.getConnectedDevice().getPresetCount() && !controller.getConnectedDevice().isFolderOpen()) {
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
                        if (controller.getConnectedDevice().getRadioStation(presetNum) == null && presetNum < controller.getConnectedDevice().getMaxPresets()) {
                            Logger.getInstance().logInfo(1, "dab preset added, dab preset index : " + folderSlot);
                            controller.getConnectedDevice().addRadioStation(new RadioStation(presetNum, folderSlot, presetText));
                            int currentSize = controller.getConnectedDevice().getPresetCount();
                            controller.getConnectedDevice().getFolderSlot(currentSize + 1);
                            if (controller.getConnectedDevice().getMaxPresets() == controller.getConnectedDevice().getPresetCount()) {
                                controller.getConnectedDevice().setFolderOpen(false);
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
                        controller.getConnectedDevice().setFolderOpen(false);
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

                controller.getConnectedDevice().setDeviceName(feedbackBuilder.toString());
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
                    controller.getConnectedDevice().setDeviceName(getResourceString(R.string.preset_clear_all_success));
                    controller.getConnectedDevice().clearRadioStations();
                    Message clearMessage = handler.obtainMessage(74);
                    handler.sendMessage(clearMessage);
                    message = handler.obtainMessage(61, 1, 0);
                    break;
                }

                controller.getConnectedDevice().setDeviceName(getResourceString(R.string.preset_clear_all_fail));
                Message clearFailMessage = handler.obtainMessage(74);
                handler.sendMessage(clearFailMessage);
                message = handler.obtainMessage(61, 1, 0);
                break;
            case 0x3b:
                // Track mode is stored from data[5] before the switch, so it is kept even for
                // values with no further handling.
                controller.getConnectedDevice().setTrackMode(data[5] & 0xff);
                switch (data[5]) {
                    case 1:
                        controller.getConnectedDevice().setFolderMode(data[6] & 0xff);
                        // In folder mode the device is asked for more data through sendSppCommand
                        // with 50 and 0.
                        controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 50, 0);
                        break;
                    case 0:
                        controller.getConnectedDevice().setFolderMode(0);
                        // Mode 0 resets folder mode and takes data[6] as the repeat mode instead.
                        controller.getConnectedDevice().setRepeatMode(data[6] & 0xff);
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

                controller.getConnectedDevice().setAmTextB(amLabel);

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
            default:
                return;
        }
        handler.sendMessage(message);
    }

}
