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
package com.lge.media.lgxboom.bluetooth.protocol;

import android.os.Handler;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.filelist.DeviceFileItem;
import com.lge.media.lgxboom.device.folderlist.FolderItem;
import com.lge.media.lgxboom.playback.BasePlaybackService;

import java.nio.charset.Charset;

// Decodes an incoming packet by its message type and applies the result to the connected
// speaker state and to the handler queue.
public class BtPacketHandler {

    private boolean busy = false;
    /**
     * Provides the connected device that receives every decoded value, and sends the abort command
     * through sendSppCommand.
     */
    private final BTControllerService controller;
    /**
     * Every update ends with a message posted here. Because sendMessage only queues it, listeners
     * run later on the handler's own thread, never inside handleFrame.
     */
    private final Handler handler;
    private byte[] buffer = new byte[65536];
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
    private boolean awaitingReply = false;
    private boolean active = false;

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
                            controller.getConnectedDevice().setSecondaryPlaying(false);
                            controller.getConnectedDevice().setSecondaryPaused(true);
                            break;
                        case 1:
                            controller.getConnectedDevice().setSecondaryPlaying(true);
                            controller.getConnectedDevice().setSecondaryPaused(false);
                            break;
                        case 2:
                            controller.getConnectedDevice().setSecondaryPlaying(false);
                            controller.getConnectedDevice().setSecondaryPaused(false);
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
                    controller.getConnectedDevice().setMuted(true);
                } else {
                    controller.getConnectedDevice().setMuted(false);
                }
                controller.getConnectedDevice().setVolume(packet[7]);
                controller.getConnectedDevice().setMaxVolume(packet[8]);
                controller.getConnectedDevice().setVolumeOffset(0);
                handler.sendMessage(handler.obtainMessage(56));
                // Byte 13 sets repeat: 0 none, 1 one, 2 folder, 4 all. The value 3 and any other
                // value leave both repeat and shuffle as they were. Every recognised repeat value
                // also clears shuffle.
                switch (packet[13]) {
                    case 0:
                        controller.getConnectedDevice().setRepeatMode(BasePlaybackService.RepeatMode.NONE);
                        controller.getConnectedDevice().setShuffle(false);
                        break;
                    case 1:
                        controller.getConnectedDevice().setRepeatMode(BasePlaybackService.RepeatMode.ONE);
                        controller.getConnectedDevice().setShuffle(false);
                        break;
                    case 2:
                        controller.getConnectedDevice().setRepeatMode(BasePlaybackService.RepeatMode.FOLDER);
                        controller.getConnectedDevice().setShuffle(false);
                        break;
                    case 4:
                        controller.getConnectedDevice().setRepeatMode(BasePlaybackService.RepeatMode.ALL);
                        controller.getConnectedDevice().setShuffle(false);
                        break;
                    default:
                        break;
                }
                // Byte 14 is applied after byte 13, so it wins: shuffle 1 forces repeat back to
                // NONE. Example: byte 13 = 4 and byte 14 = 1 end with shuffle on and repeat NONE,
                // not ALL.
                switch (packet[14]) {
                    case 0:
                        controller.getConnectedDevice().setShuffle(false);
                        break;
                    case 1:
                        controller.getConnectedDevice().setShuffle(true);
                        controller.getConnectedDevice().setRepeatMode(BasePlaybackService.RepeatMode.NONE);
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
                    controller.getConnectedDevice().setSoundEffect(packet[15]);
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
                            controller.getConnectedDevice().setSecondaryPlaying(true);
                            controller.getConnectedDevice().setSecondaryPaused(false);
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
                            controller.getConnectedDevice().setSecondaryPlaying(false);
                            controller.getConnectedDevice().setSecondaryPaused(false);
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
                        controller.getConnectedDevice().setSecondaryPlaying(false);
                        controller.getConnectedDevice().setSecondaryPaused(true);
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
                    if ((controller.getConnectedDevice().isSecondaryConnected() ? packet[2] : 255) != 65) {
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
                                controller.getConnectedDevice().setListUpdating(false);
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
                                    controller.getConnectedDevice().setFolderCount((packet[6] & 0xff) << 8 | packet[7] & 0xff);
                                }
                                return;
                            }
                            case 1: {
                                if (packet.length >= 8) {
                                    // Same encoding as sub 0, but this sets the device-wide file
                                    // total that sub 3 entries are counted against.
                                    controller.getConnectedDevice().setFileCount((packet[6] & 0xff) << 8 | packet[7] & 0xff);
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
                                if (folderId != controller.getConnectedDevice().getReceivedFolderCount()) {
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
                                folder.setFileCount((packet[8] & 0xff) << 8 | packet[9] & 0xff);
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
                                        folder.setName(new String(nameBytes, Charset.forName("UTF-8")));
                                        break;
                                    case 1:
                                        folder.setName(AppUtils.decodeUnicodeRange(packet, 12, nameLength + 12));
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
                                if (controller.getConnectedDevice().getFolder(folderId) == null && folderId < controller.getConnectedDevice().getFolderCount()) {
                                    // File indexes run across all folders: each folder starts
                                    // right after the previous folder's last index. Example:
                                    // folder 0 with 4 files covers 0 to 3, so folder 1 with 6
                                    // files gets first 4, next 4 and last 9. This reads folder
                                    // folderId - 1, which the in-order rule expects to be stored
                                    // already.
                                    if (folderId != 0) {
                                        int firstFileIndex = controller.getConnectedDevice().getFolder(folderId - 1).getLastFileIndex() + 1;
                                        folder.setFirstFileIndex(firstFileIndex);
                                        folder.setNextFileIndex(firstFileIndex);
                                    } else {
                                        folder.setNextFileIndex(0);
                                        folder.setFirstFileIndex(0);
                                    }
                                    // An empty folder gets a last index of first - 1. Example:
                                    // first 4 and 0 files give last 3, so the next folder also
                                    // starts at 4.
                                    folder.setLastFileIndex(folder.getFirstFileIndex() + folder.getFileCount() - 1);
                                    controller.getConnectedDevice().addFolder(folder);
                                    controller.getConnectedDevice().setReceivedFolderCount(controller.getConnectedDevice().getReceivedFolderCount() + 1);
                                }
                                // Report progress every 10 entries and when the list is complete
                                if (controller.getConnectedDevice().getReceivedFolderCount() != controller.getConnectedDevice().getFolderCount() && controller.getConnectedDevice().getReceivedFolderCount() % 10 != 0) {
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
                                if (songIndex != controller.getConnectedDevice().getReceivedFileCount()) {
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
                                file.setIndex((packet[6] & 0xff) << 8 | packet[7] & 0xff);
                                switch (packet[8]) {
                                    case 0:
                                    case 2:
                                        file.setName(name.substring(9, name.length()));
                                        break;
                                    case 1:
                                        file.setName(AppUtils.decodeUnicodeFrom(packet, 9));
                                        break;
                                    default:
                                        break;
                                }
                                // Storing follows the same rule as folders: the slot must be empty
                                // and the index below getFileCount.
                                if (controller.getConnectedDevice().getFile(songIndex) == null && songIndex < controller.getConnectedDevice().getFileCount()) {
                                    controller.getConnectedDevice().addFile(file);
                                    controller.getConnectedDevice().setReceivedFileCount(controller.getConnectedDevice().getReceivedFileCount() + 1);
                                }
                                // Example with 25 files: message 62 with arg1 2 is posted only
                                // after the 10th, 20th and 25th stored entries.
                                if (controller.getConnectedDevice().getReceivedFileCount() != controller.getConnectedDevice().getFileCount() && controller.getConnectedDevice().getReceivedFileCount() % 10 != 0) {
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
                                if (folder1 != null && songIndex == folder1.getNextFileIndex()) {
                                    if (controller.getConnectedDevice().isAbortRequested()) {
                                        return;
                                    }
                                    String name2 = new String(packet, 0, length, Charset.forName("UTF-8"));
                                    DeviceFileItem file2 = new DeviceFileItem();
                                    file2.setIndex(songIndex);
                                    switch (packet[8]) {
                                        case 0:
                                        case 2:
                                            file2.setName(name2.substring(9, name2.length()));
                                            break;
                                        case 1:
                                            file2.setName(AppUtils.decodeUnicodeFrom(packet, 9));
                                            break;
                                        default:
                                            break;
                                    }
                                    // The upper bound first + count keeps entries out of the next
                                    // folder's range. A filled slot leaves nextFileIndex
                                    // unchanged.
                                    if (folder1.getFile(songIndex - folder1.getFirstFileIndex()) == null
                                            && songIndex < folder1.getFirstFileIndex() + folder1.getFileCount()) {
                                        controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSelectedFolderIndex()).addFile(file2);
                                        int nextFileIndex = folder1.getNextFileIndex();
                                        controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSelectedFolderIndex()).setNextFileIndex(nextFileIndex + 1);
                                    }
                                    // Progress is counted relative to the folder. Example: with
                                    // first 40 and 12 files, message 62 with arg1 1 is posted when
                                    // next reaches 50 (10 stored) and 52 (all 12).
                                    if (folder1.getNextFileIndex() - folder1.getFirstFileIndex() != folder1.getFileCount()
                                            && (folder1.getNextFileIndex() - folder1.getFirstFileIndex()) % 10 != 0) {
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
                                    controller.getConnectedDevice().setPlayingFileIndex(((packet[8] & 0xff) << 8 | packet[9] & 0xff) - 1);
                                }
                                if (packet.length >= 8) {
                                    controller.getConnectedDevice().setPlayingFolderIndex(((packet[6] & 0xff) << 8 | packet[7] & 0xff) - 1);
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
                                controller.getConnectedDevice().setSecondaryFolderCount((packet[6] & 0xff) << 8 | packet[7] & 0xff);
                                // Sub 0 always sets the secondary total and copies it into the
                                // main total only when codeType is 65. Sub 1 and sub 3 have no
                                // case in this branch, so they fall to the default and change
                                // nothing.
                                if (codeType != 65) {
                                    return;
                                }
                                controller.getConnectedDevice().setFolderCount((packet[6] & 0xff) << 8 | packet[7] & 0xff);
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
                                controller.getConnectedDevice().setListUpdating(false);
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
                                if (folderId != controller.getConnectedDevice().getSecondaryReceivedFolderCount()) {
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
                                folder.setFileCount((packet[8] & 0xff) << 8 | packet[9] & 0xff);
                                int nameLength = packet[11] & 0xff;
                                if (packet.length < nameLength + 14 || packet.length < nameLength + 14 + (packet[nameLength + 13] & 0xff)) {
                                    return;
                                }
                                byte[] nameBytes = new byte[nameLength];
                                System.arraycopy(packet, 12, nameBytes, 0, nameLength);
                                switch (packet[10]) {
                                    case 0:
                                    case 2:
                                        folder.setName(new String(nameBytes, Charset.forName("UTF-8")));
                                        break;
                                    case 1:
                                        folder.setName(AppUtils.decodeUnicodeRange(packet, 12, nameLength + 12));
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
                                if (controller.getConnectedDevice().getSecondaryFolder(folderId) == null && folderId < controller.getConnectedDevice().getSecondaryFolderCount()) {
                                    // Unlike the main branch, a missing previous secondary folder
                                    // makes this folder start at 0 instead of being read from.
                                    if (folderId > 0) {
                                        int previousId = folderId - 1;
                                        if (controller.getConnectedDevice().getSecondaryFolder(previousId) != null) {
                                            int firstFileIndex = controller.getConnectedDevice().getSecondaryFolder(previousId).getLastFileIndex() + 1;
                                            folder.setFirstFileIndex(firstFileIndex);
                                            folder.setNextFileIndex(firstFileIndex);
                                        } else {
                                            folder.setNextFileIndex(0);
                                            folder.setFirstFileIndex(0);
                                        }
                                    } else {
                                        folder.setNextFileIndex(0);
                                        folder.setFirstFileIndex(0);
                                    }
                                    folder.setLastFileIndex(folder.getFirstFileIndex() + folder.getFileCount() - 1);
                                    controller.getConnectedDevice().addSecondaryFolder(folder);
                                    controller.getConnectedDevice().setSecondaryReceivedFolderCount(controller.getConnectedDevice().getSecondaryReceivedFolderCount() + 1);
                                }
                                // The secondary speaker's list also fills the main list when it is the active device
                                if (codeType == 65 && controller.getConnectedDevice().getFolder(folderId) == null && folderId < controller.getConnectedDevice().getFolderCount()) {
                                    if (folderId != 0) {
                                        int firstFileIndex = controller.getConnectedDevice().getFolder(folderId - 1).getLastFileIndex() + 1;
                                        folder.setFirstFileIndex(firstFileIndex);
                                        folder.setNextFileIndex(firstFileIndex);
                                    } else {
                                        folder.setNextFileIndex(0);
                                        folder.setFirstFileIndex(0);
                                    }
                                    folder.setLastFileIndex(folder.getFirstFileIndex() + folder.getFileCount() - 1);
                                    controller.getConnectedDevice().addFolder(folder);
                                    controller.getConnectedDevice().setReceivedFolderCount(controller.getConnectedDevice().getReceivedFolderCount() + 1);
                                }
                                // Progress is posted when the list chosen by codeType reaches a
                                // multiple of 10 or its total. Trace with codeType 65 and a main
                                // count of 20 out of 25: the first clause is false, so the whole
                                // test fails and message 62 is sent. With any other codeType, the
                                // first clause is true and the second clause checks the secondary
                                // count instead.
                                if ((codeType != 65
                                        || controller.getConnectedDevice().getReceivedFolderCount() != controller.getConnectedDevice().getFolderCount() && controller.getConnectedDevice().getReceivedFolderCount() % 10 != 0)
                                        && (codeType == 65
                                        || controller.getConnectedDevice().getSecondaryReceivedFolderCount() != controller.getConnectedDevice().getSecondaryFolderCount() && controller.getConnectedDevice().getSecondaryReceivedFolderCount() % 10 != 0)) {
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
                                if (controller.getConnectedDevice().getSecondarySelectedFolderIndex() == -1) {
                                    if (!controller.getConnectedDevice().isAbortRequested()) {
                                        controller.sendSppCommand(65, 21, 15);
                                        controller.getConnectedDevice().setAbortRequested(true);
                                        awaitingFileReply = false;
                                    }
                                    return;
                                }
                                FolderItem folder1 = controller.getConnectedDevice().getSecondaryFolder(controller.getConnectedDevice().getSecondarySelectedFolderIndex());
                                if (folder1 != null && songIndex == folder1.getNextFileIndex()) {
                                    if (!controller.getConnectedDevice().isAbortRequested()) {
                                        String name2 = new String(packet, 0, length, Charset.forName("UTF-8"));
                                        DeviceFileItem file2 = new DeviceFileItem();
                                        file2.setIndex(songIndex);
                                        switch (packet[8]) {
                                            case 0:
                                            case 2:
                                                file2.setName(name2.substring(9, name2.length()));
                                                break;
                                            case 1:
                                                file2.setName(AppUtils.decodeUnicodeFrom(packet, 9));
                                                break;
                                            default:
                                                break;
                                        }
                                        if (folder1.getFile(songIndex - folder1.getFirstFileIndex()) == null
                                                && songIndex < folder1.getFirstFileIndex() + folder1.getFileCount()) {
                                            folder1.addFile(file2);
                                            int nextFileIndex = folder1.getNextFileIndex() + 1;
                                            folder1.setNextFileIndex(nextFileIndex);
                                            // When codeType is 65, the same entry and next index
                                            // are also written into the main folder at the
                                            // secondary selected index, so the two copies advance
                                            // together.
                                            if (codeType == 65) {
                                                controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSecondarySelectedFolderIndex()).addFile(file2);
                                                controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSecondarySelectedFolderIndex()).setNextFileIndex(nextFileIndex);
                                            }
                                        }
                                        // Progress uses the main folder's counts when codeType is
                                        // 65 and the secondary folder's counts otherwise, with the
                                        // same every-10-or-complete rule. arg2 is always 65 here.
                                        if (codeType == 65 && (controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSecondarySelectedFolderIndex()).getNextFileIndex()
                                                - controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSecondarySelectedFolderIndex()).getFirstFileIndex()
                                                == controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSecondarySelectedFolderIndex()).getFileCount()
                                                || (controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSecondarySelectedFolderIndex()).getNextFileIndex()
                                                - controller.getConnectedDevice().getFolder(controller.getConnectedDevice().getSecondarySelectedFolderIndex()).getFirstFileIndex()) % 10 == 0)
                                                || codeType != 65 && (folder1.getNextFileIndex() - folder1.getFirstFileIndex() == folder1.getFileCount()
                                                || (folder1.getNextFileIndex() - folder1.getFirstFileIndex()) % 10 == 0)) {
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
                                    controller.getConnectedDevice().setSecondaryPlayingFileIndex(((packet[8] & 0xff) << 8 | packet[9] & 0xff) - 1);
                                }
                                if (packet.length >= 8) {
                                    controller.getConnectedDevice().setSecondaryPlayingFolderIndex(((packet[6] & 0xff) << 8 | packet[7] & 0xff) - 1);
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
                    if (controller.getConnectedDevice().isSecondaryConnected() && packet[2] == 65) {
                        if ((packet[4] & 0xff) == 1) {
                            controller.getConnectedDevice().setSecondaryPlayTime("00:00");
                        } else if ((packet[4] & 0xff) == 6) {
                            String name1 = new String(packet, 0, length, Charset.forName("UTF-8"));
                            controller.getConnectedDevice().setSecondaryPlayTime(name1.substring(5, 11).replaceAll("[^\\p{Print}]", ""));
                        } else if ((packet[4] & 0xff) == 9) {
                            String name1 = new String(packet, 0, length, Charset.forName("UTF-8"));
                            controller.getConnectedDevice().setSecondaryPlayTime(name1.substring(5, 14).replaceAll("[^\\p{Print}]", ""));
                        }
                    } else {
                        if ((packet[4] & 0xff) == 1) {
                            controller.getConnectedDevice().setPlayTime("00:00");
                        } else if ((packet[4] & 0xff) == 6) {
                            String name1 = new String(packet, 0, length, Charset.forName("UTF-8"));
                            controller.getConnectedDevice().setPlayTime(name1.substring(5, 11).replaceAll("[^\\p{Print}]", ""));
                        } else if ((packet[4] & 0xff) == 9) {
                            String name1 = new String(packet, 0, length, Charset.forName("UTF-8"));
                            controller.getConnectedDevice().setPlayTime(name1.substring(5, 14).replaceAll("[^\\p{Print}]", ""));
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
                                controller.getConnectedDevice().setSecondaryTitle(title.substring(6, title.length()));
                            } else {
                                controller.getConnectedDevice().setTitle(title.substring(6, title.length()));
                            }
                            break;
                        case 1:
                            if (packet[2] == 65) {
                                controller.getConnectedDevice().setSecondaryTitle(AppUtils.decodeUnicodeFrom(packet, 6));
                            } else {
                                controller.getConnectedDevice().setTitle(AppUtils.decodeUnicodeFrom(packet, 6));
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
                    controller.getConnectedDevice().setPlaylistVisible(packet[5] == 1);
                    handler.sendMessage(handler.obtainMessage(107));
                    return;
                }
                case 35: {
                    // The clock is set only from frames with byte 2 of 16, byte 4 of 2 and exactly
                    // 7 bytes, and only while clock mode is 0; otherwise the clock text is kept.
                    if ((packet[4] & 0xff) != 2 || packet.length != 7 || packet[2] != 16 || controller.getConnectedDevice().getClockMode() != 0) {
                        return;
                    }
                    // Hour and minute are read as unsigned bytes. Example: 9 and 5 give "09:05",
                    // and 13 and 45 give "13:45".
                    int hour = packet[5] & 0xff;
                    int minute = packet[6] & 0xff;
                    // Zero-padded "HH:MM"
                    String time = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
                    controller.getConnectedDevice().setClockTime(time);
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
                            controller.getConnectedDevice().setRepeatMode(BasePlaybackService.RepeatMode.NONE);
                            controller.getConnectedDevice().setShuffle(false);
                            break;
                        case 1:
                            controller.getConnectedDevice().setRepeatMode(BasePlaybackService.RepeatMode.ONE);
                            controller.getConnectedDevice().setShuffle(false);
                            break;
                        case 2:
                            controller.getConnectedDevice().setRepeatMode(BasePlaybackService.RepeatMode.FOLDER);
                            controller.getConnectedDevice().setShuffle(false);
                            break;
                        case 4:
                            controller.getConnectedDevice().setRepeatMode(BasePlaybackService.RepeatMode.ALL);
                            controller.getConnectedDevice().setShuffle(false);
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
                            controller.getConnectedDevice().setShuffle(false);
                            break;
                        case 1:
                            controller.getConnectedDevice().setShuffle(true);
                            controller.getConnectedDevice().setRepeatMode(BasePlaybackService.RepeatMode.NONE);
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

}
