package com.lge.media.lgxboom.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.Test;

import java.util.Arrays;

/** Live state from the speaker, commands to it, and how the parser takes broken frames. */
public class SpeakerControlTest extends SpeakerLinkTestBase {

    @Test
    public void whatChangesOnTheSpeakerReachesTheDeviceAndTheScreen() {
        connect();
        SpeakerDevice device = service.getConnectedDevice();

        speaker.setVolume(23);
        awaitMessage(56);
        assertEquals(23, device.getVolumeLevel());

        speaker.setPlayState(1);
        awaitMessage(60);
        assertTrue(device.isPlaying());

        speaker.setSource(StandInSpeaker.SOURCE_BLUETOOTH);
        awaitMessage(57);
        assertEquals(StandInSpeaker.SOURCE_BLUETOOTH, device.getCodecType());
    }

    @Test
    public void commandsReachTheSpeakerAsFramesAndItsRepliesBecomeState() {
        connect();
        SpeakerDevice device = service.getConnectedDevice();

        // With no data, the frame ends in a zero length and a zero checksum.
        service.sendSppRequest(0x40, 0x0A);
        awaitFrameAtSpeaker("41 54 40 0A 00 00");
        waitFor("playing", device::isPlaying);

        service.sendSppCommand(0x40, 0x1D, 1);
        awaitFrameAtSpeaker("41 54 40 1D 01 01 FE");
        waitFor("muted", device::isMutedFlag);
        assertTrue(speaker.isMuted());

        // 30 goes out as the two bytes 00 1E, after length 2 and before checksum E0.
        service.sendSppData(0x40, 0x02, 2, new byte[]{0, 30});
        awaitFrameAtSpeaker("41 54 40 02 02 00 1E E0");
        waitFor("volume 30", () -> device.getVolumeLevel() == 30);
        assertEquals(30, speaker.getVolume());
    }

    @Test
    public void aFrameWithABadChecksumIsDroppedAndAFrameInPiecesWaitsForItsEnd() {
        connect();
        SpeakerDevice device = service.getConnectedDevice();

        // Volume 40 with a wrong checksum, then volume 33 as it should be
        speaker.sendBytes(new byte[]{'A', 'T', 0x40, 0x02, 2, 0, 40, 0x00});
        speaker.send(0x40, 0x02, 0, 33);
        awaitMessage(56);
        assertEquals(33, device.getVolumeLevel());
        idle(100);
        // Exactly one message 56: the bad frame produced none, and a further 100 ms shows no late
        // one.
        assertEquals(1, messages.stream().filter(m -> m.what == 56).count());

        // Volume 34 in two pieces: nothing until the last byte is there
        byte[] frame = {'A', 'T', 0x40, 0x02, 2, 0, 34, (byte) -36};
        // The first 5 bytes reach the length, the next 2 are the data and the last is the checksum
        // (0xDC); the volume must stay 33 until that last byte arrives.
        speaker.sendBytes(Arrays.copyOf(frame, 5));
        idle(100);
        speaker.sendBytes(Arrays.copyOfRange(frame, 5, 7));
        idle(100);
        assertEquals(33, device.getVolumeLevel());
        speaker.sendBytes(Arrays.copyOfRange(frame, 7, 8));
        waitFor("volume 34", () -> device.getVolumeLevel() == 34);
    }
}
