/*
 * Extracts a MAC address string from the NDEF messages carried by an NFC intent. One shared
 * instance is created lazily by getInstance. parseMacAddress walks every record of every message
 * and returns the first address it finds, in uppercase "XX:XX:XX:XX:XX:XX" form, or null if there
 * is none. It handles two record kinds: MIME records hold the address as six raw bytes, and
 * well-known records hold it as text.
 */
package com.lge.media.lgxboom.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.lge.media.lgxboom.log.Logger;

public class NfcTagReader {

    private static NfcTagReader instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static NfcTagReader getInstance() {
        if (instance == null)
            instance = new NfcTagReader();
        return instance;
    }

    public String parseMacAddress(Intent intent) {
        Logger.getInstance().logInfo(0, "*************************************************");
        Logger.getInstance().logInfo(0, "NFCManager : readNFC()");
        Logger.getInstance().logInfo(0, "*************************************************");
        NdefMessage[] nmsgs;
        Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        Logger.getInstance().logInfo(1, "msgs : " + msgs);
        // A missing NDEF extra ends the parse at once with null.
        if (msgs == null) return null;
        Logger.getInstance().logInfo(1, "msgs.length : " + msgs.length);

        nmsgs = new NdefMessage[msgs.length];
        Logger.getInstance().logInfo(1, "msgs : " + nmsgs);
        for (int i = 0; i < msgs.length; i++)
        {
            nmsgs[i] = (NdefMessage) msgs[i];
            Logger.getInstance().logInfo(1, "nmsgs[" + i + "] : " + nmsgs[i]);
            NdefRecord[] records = nmsgs[i].getRecords();
            for (NdefRecord record : records) {
                byte[] payload = record.getPayload();
                Logger.getInstance().logInfo(1, "payload : " + payload);
                Logger.getInstance().logInfo(1, "TNF : " + record.getTnf());
                if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                    String str = "";
                    // Bytes 2..7 are read, so at least eight bytes are needed; shorter or null
                    // payloads are skipped.
                    if (payload == null || payload.length < 8) continue;
                    // the MAC address is stored byte-reversed in payload[2..7]
                    for (int int_i = 0; int_i < 6; int_i++) {
                        // Each byte is masked to 0..255, written as uppercase hex and zero-padded
                        // to two digits, with a colon after every byte but the last. For example,
                        // payload[2..7] = 5F,4E,3D,2C,1B,0A gives "0A:1B:2C:3D:4E:5F".
                        if (int_i == 5)
                            if (Integer.toHexString(payload[7 - int_i] & 0xFF).length() == 1)
                                str = str + "0" + Integer.toHexString(payload[7 - int_i] & 0xFF).toUpperCase();
                            else
                                str = str + "" + Integer.toHexString(payload[7 - int_i] & 0xFF).toUpperCase();
                        else
                        if (Integer.toHexString(payload[7 - int_i] & 0xFF).length() == 1)
                            str = str + "0" + Integer.toHexString(payload[7 - int_i] & 0xFF).toUpperCase() + ":";
                        else
                            str = str + "" + Integer.toHexString(payload[7 - int_i] & 0xFF).toUpperCase() + ":";
                    }

                    Logger.getInstance().logInfo(1, "oob type, mac address : " + str);
                    // Six two-digit groups plus five colons always make 17 characters, so the
                    // first MIME record long enough is returned.
                    if (str.length() == 17) return str;
                } else if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
                    String str = "";
                    // The text form sits at payload[3..19]. Colons are required at offsets 5, 8,
                    // 11, 14 and 17, three apart, which matches the separators of a 17-character
                    // address.
                    if (payload.length < 20) continue;
                    if ((payload[5] == 0x3A) && (payload[8] == 0x3A) && (payload[11] == 0x3A) && (payload[14] == 0x3A) && (payload[17] == 0x3A)) {
                        // Decoded with the platform default charset. If the colon check fails, str
                        // stays empty and the loop moves on to the next record.
                        str = new String(payload, 3, 17);
                        Logger.getInstance().logInfo(1, "mac address : " + str);
                    }

                    if (str.length() == 17) {
                        return str;
                    }

                }
            }
        }
        // Reached when no record in any message held an address in either layout.
        return null;
    }
}
