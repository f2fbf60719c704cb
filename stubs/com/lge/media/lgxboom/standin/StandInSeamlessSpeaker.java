/*
 * Stand-in for a speaker near the phone that offers auto music play, as Bluetooth LE shows it: its
 * advertising record carries the manufacturer-specific block of company 0x00C4 (bytes C4 00, then
 * a header byte whose high nibble counts the header fields (3: flags, extra flags, tx power) and
 * whose low nibble is the frame type 1, then those fields, with flags 0x20: music over SPP), then
 * the model info byte 0x62 (type 6, name type 2) and the six bytes of the speaker's classic
 * Bluetooth address, which the phone connects to. Its LE address and signal come from
 * StandInBleSpeaker.
 */
package com.lge.media.lgxboom.standin;

import java.io.ByteArrayOutputStream;

public class StandInSeamlessSpeaker extends StandInBleSpeaker {
    public static final int SPP = 0x20;

    private final String classicAddress;

    public StandInSeamlessSpeaker(String name, String address, String classicAddress) {
        super(name, address);
        this.classicAddress = classicAddress;
    }

    /** The advertising record: flags, manufacturer data with the classic address, zero padding. */
    @Override
    public synchronized byte[] getAdvertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] block = new byte[13];
        block[0] = (byte) 0xC4;
        block[2] = 0x31;
        block[3] = SPP;
        block[6] = 0x62;
        String[] parts = classicAddress.split(":");
        for (int i = 0; i < 6; i++) {
            block[7 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return endRecord(out, block);
    }
}
