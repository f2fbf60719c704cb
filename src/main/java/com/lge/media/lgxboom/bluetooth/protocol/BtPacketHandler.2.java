package com.lge.media.lgxboom.bluetooth.protocol;

import android.os.Handler;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.log.Logger;

import java.nio.charset.Charset;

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

    private PacketQueue queue;
    private boolean listUpdatedFlag = false;
    private boolean fileUpdatedFlag = false;
    private boolean infoUpdatedFlag = false;
    private boolean isPowered = false;
    private boolean queueClosed = false;
    private final BTControllerService controller;
    private final Handler handler;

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
                            if (this.controller.getConnectedDevice().isGridSet(10, 21)) {
                                this.controller.sendSppCommand2(this.controller.getConnectedDevice().getCodecType(), 53);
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
                            this.controller.sendSppCommand2(this.controller.getConnectedDevice().getCodecType(), 63);
                            this.controller.sendSppCommand2(this.controller.getConnectedDevice().getCodecType(), 95);
                            break;
                        case -47:
                            this.controller.getConnectedDevice().setCodecType((byte) -47);
                            this.controller.getConnectedDevice().setPosition(22);
                            this.controller.sendSppCommand2(this.controller.getConnectedDevice().getCodecType(), 63);
                            this.controller.sendSppCommand2(this.controller.getConnectedDevice().getCodecType(), 95);
                            break;
                        case -32:
                            this.controller.getConnectedDevice().setCodecType((byte) -32);
                            this.controller.getConnectedDevice().setPosition(23);
                            break;
                    }
                    this.controller.getConnectedDevice().setFrameTag(getSourceName(buffer[5]));
                    this.controller.getConnectedDevice().resetTimes();
                    this.controller.getConnectedDevice().clearSongs();
                    this.controller.getConnectedDevice().clearFolders();
                    this.controller.getConnectedDevice().resetRadio();
                    this.controller.getConnectedDevice().resetRadioAll();
                    this.controller.getConnectedDevice().setShuffleFlag(false);
                    this.listUpdatedFlag = false;
                    this.fileUpdatedFlag = false;
                    this.infoUpdatedFlag = false;
                    this.isPowered = false;
                    this.controller.sendSppCommand2(this.controller.getConnectedDevice().getCodecType(), 3);
                    this.handler.sendMessage(this.handler.obtainMessage(57));
                    return;
                }
                return;
            case SOE_COMMAND /*2*/:
                this.controller.handleSppPacket(new byte[0]);
                return;
            case BATTERY_FRAME /*7*/:
                if ((buffer[4] & UNSIGNED_MAX) >= 2 && buffer.length >= 7) {
                    byte mode = buffer[5];
                    if (mode == 16) {
                        if (buffer[6] == 5 && this.controller.getConnectedDevice().getCodecType() == 16) {
                            if (!this.controller.getConnectedDevice().isTransferring() && !this.controller.getConnectedDevice().isRadioOn()) {
                                this.controller.getConnectedDevice().clearSongs();
                            }
                        } else {
                            this.controller.getConnectedDevice().setLevelPair(buffer[5], buffer[6]);
                            if ((buffer[4] & UNSIGNED_MAX) == 3 && buffer.length >= 8
                                    && (this.controller.getConnectedDevice().getModeState(buffer[5]) == 2
                                    || this.controller.getConnectedDevice().getModeState(buffer[5]) == 4
                                    || this.controller.getConnectedDevice().getModeState(buffer[5]) == 1)) {
                                if (this.controller.getConnectedDevice().getModeState(buffer[5]) == 1) {
                                    this.controller.getConnectedDevice().setModeValue((byte) -2);
                                } else {
                                    this.controller.getConnectedDevice().setModeValue(buffer[7]);
                                }
                            }
                        }
                        this.controller.getConnectedDevice().setFrameTag(getSourceName(this.controller.getConnectedDevice().getCodecType()));
                    } else if (mode == 48 || mode == 64) {
                        if ((buffer[6] == 5 || buffer[6] == 6) && this.controller.getConnectedDevice().getCodecType() == buffer[5]) {
                            if (!this.controller.getConnectedDevice().isTransferring() && !this.controller.getConnectedDevice().isRadioOn()) {
                                this.controller.getConnectedDevice().clearSongs();
                            }
                        } else {
                            this.controller.getConnectedDevice().setLevelPair(buffer[5], buffer[6]);
                        }
                    } else if (mode == 65) {
                        if (this.controller.getConnectedDevice().isExtendedAlarm()) {
                            if (buffer[6] != 5 && buffer[6] != 6) {
                                this.controller.getConnectedDevice().setLevelPair(buffer[5], buffer[6]);
                                if (buffer[6] == 0 || buffer[6] == 1) {
                                    this.controller.getConnectedDevice().clearFolders();
                                    if (this.controller.getConnectedDevice().getCodecType() == 65) {
                                        this.controller.getConnectedDevice().clearSongs();
                                    }
                                }
                            } else if (!this.controller.getConnectedDevice().isTransferring() && !this.controller.getConnectedDevice().isRadioOn()) {
                                this.controller.getConnectedDevice().clearFolders();
                                if (this.controller.getConnectedDevice().getCodecType() == 65) {
                                    this.controller.getConnectedDevice().clearSongs();
                                }
                            }
                        } else if ((buffer[6] != 5 && buffer[6] != 6) || this.controller.getConnectedDevice().getCodecType() != buffer[5]) {
                            this.controller.getConnectedDevice().setLevelPair(buffer[5], buffer[6]);
                        } else if (!this.controller.getConnectedDevice().isTransferring() && !this.controller.getConnectedDevice().isRadioOn()) {
                            this.controller.getConnectedDevice().clearSongs();
                        }
                    } else if (mode == 66) {
                        this.controller.getConnectedDevice().setLevelPair(buffer[5], buffer[6]);
                    }
                    if ((buffer[6] == 0 || buffer[6] == 1) && this.controller.getConnectedDevice().getCodecType() == buffer[5]) {
                        this.controller.getConnectedDevice().clearSongs();
                        if (buffer[6] == 0 && this.controller.getConnectedDevice().getCodecType() == 16) {
                            this.controller.getConnectedDevice().clearPlaylist();
                        }
                    }
                    this.handler.sendMessage(this.handler.obtainMessage(62, 4, buffer[5]));
                    return;
                }
                return;
            case VOLUME_FRAME /*16*/:
                if ((buffer[4] & UNSIGNED_MAX) >= 8 && buffer.length >= 13) {
                    String data = new String(buffer, 0, frame, Charset.forName("UTF-8"));
                    this.controller.getConnectedDevice().setAlarmTimeout(buffer[7] & UNSIGNED_MAX);
                    switch (buffer[7]) {
                        case -4:
                        case -3:
                        case -1:
                            this.controller.getConnectedDevice().setLockedFlag(false);
                            break;
                        case -2:
                        case 1:
                            String amStr = data.substring(8, buffer.length);
                            this.controller.getConnectedDevice().setLockedFlag(true);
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
                        this.controller.getConnectedDevice().setVisibleFlag(true);
                        this.controller.getConnectedDevice().setAlarmStep(index);
                        if (folderName.compareToIgnoreCase(this.controller.getConnectedDevice().getFolderName()) != 0) {
                            this.controller.getConnectedDevice().setAltText(folderName);
                            this.controller.getConnectedDevice().setNextText(songSub);
                            this.controller.getConnectedDevice().setAlarmOffset(0);
                        }
                        if (offset >= this.controller.getConnectedDevice().getPresetOffset()) {
                            this.controller.getConnectedDevice().setAlarmOffset(offset);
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
                        if (this.controller.getConnectedDevice().isRadioOn()) {
                            if (folderName.compareToIgnoreCase(this.controller.getConnectedDevice().getFolderName()) != 0) {
                                this.controller.getConnectedDevice().setAltText(folderName);
                                this.controller.getConnectedDevice().setAlarmOffset(0);
                            }
                            if (offset >= this.controller.getConnectedDevice().getPresetOffset()) {
                                this.controller.getConnectedDevice().setAlarmOffset(offset);
                            }
                        }
                        this.controller.getConnectedDevice().setVisibleFlag(false);
                        this.controller.getConnectedDevice().setAlarmStep(index);
                    }
                    this.handler.sendMessage(this.handler.obtainMessage(70));
                    return;
                }
                return;
            case MAC_FRAME /*20*/:
                if ((buffer[4] & UNSIGNED_MAX) == 6 && buffer.length == 11) {
                    StringBuilder cacheTag = new StringBuilder();
                    for (int macItem = 5; macItem < (buffer[4] & UNSIGNED_MAX) + 5; macItem++) {
                        cacheTag.append(String.format("", new Object[]{Integer.valueOf(buffer[macItem] & UNSIGNED_MAX)}));
                        if (macItem < 10) {
                            cacheTag.append(":");
                        }
                    }
                    Logger.getInstance().logInfo(1, "My MAC : " + this.controller.getConnectedDevice().getMacAddress());
                    Logger.getInstance().logInfo(1, "Main APP MAC : " + cacheTag.toString());
                    if (this.controller.getConnectedDevice().getMacAddress().equalsIgnoreCase(cacheTag.toString())) {
                        this.controller.getConnectedDevice().setConnected(true);
                    } else if (this.controller.getConnectedDevice().getMacAddress().equalsIgnoreCase("")) {
                        if (!this.queueClosed) {
                            this.queue.enqueue(new PacketQueue.QueuedMessage(0, 32, 0, new byte[0]));
                        }
                        this.queueClosed = true;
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
                        this.controller.getConnectedDevice().setPairedFlag(true);
                        this.controller.handleSppPacket(new byte[0]);
                        this.handler.sendMessage(this.handler.obtainMessage(83));
                        return;
                    }
                    this.controller.getConnectedDevice().setPairedFlag(false);
                    return;
                }
                return;
            case LEVEL_FRAME /*25*/:
                if ((buffer[4] & UNSIGNED_MAX) == 1 && buffer.length == 6) {
                    this.controller.getConnectedDevice().setSurroundLevel(buffer[5] & UNSIGNED_MAX);
                    this.controller.getConnectedDevice().setSelectionFlag(true);
                    this.handler.sendMessage(this.handler.obtainMessage(69));
                    return;
                }
                return;
            case ALARM_FRAME /*32*/:
                if (buffer[4] == 6 && buffer.length == 11) {
                    StringBuilder macStr = new StringBuilder();
                    for (int i = 5; i < buffer[4] + 5; i++) {
                        macStr.append(String.format("", new Object[]{Integer.valueOf(buffer[i] & UNSIGNED_MAX)}));
                        if (i < 10) {
                            macStr.append(":");
                        }
                    }
                    this.controller.getConnectedDevice().setCacheTag(macStr.toString());
                    if (this.queueClosed) {
                        this.queueClosed = false;
                        this.handler.sendMessage(this.handler.obtainMessage(108));
                        return;
                    }
                    return;
                }
                return;
            case EXT_INFO /*33*/:
                if (buffer[4] >= VERSION_INFO && buffer.length >= 6) {
                    this.controller.getConnectedDevice().setRecordCount(buffer[5] & UNSIGNED_MAX);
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
}
