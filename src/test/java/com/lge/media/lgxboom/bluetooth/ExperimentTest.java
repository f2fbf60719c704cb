package com.lge.media.lgxboom.bluetooth;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExperimentTest extends SpeakerLinkTestBase {
    @Test
    public void handshake() {
        startApp();
        awaitMessage(53);
        System.out.println("FRAMES " + speaker.getFrames().size());
        for (byte[] f : speaker.getFrames()) {
            StringBuilder sb = new StringBuilder();
            for (byte b : f) sb.append(String.format("%02X ", b));
            System.out.println(sb);
        }
    }
}
