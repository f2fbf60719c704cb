/*
 * Runs as a thread that sends the connected device's jukebox entries one at a time as command-62
 * payloads. A constructor copies the entries into pending: all of them, or those at or after a
 * start index. It clears running when there is no device or no list. run encodes each entry, waits
 * 50 ms before each send, and stops early when another thread clears running. An interruption or a
 * null field ends the thread with a {7, 0} payload and setJukeboxSending(false).
 */
package com.lge.media.lgxboom.device.multijukebox;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class MultiJukeBoxSender extends Thread {

    /**
     * Read before each entry in run; false from the start when the constructor found no device or
     * list.
     */
    public volatile boolean running;
    private int startIndex;
    /**
     * Filled once at construction; later additions to or removals from the device's list do not
     * change what this thread sends.
     */
    private List<MultiJukeboxInfo> pending;

    public MultiJukeBoxSender() {

        running = true;
        pending = new ArrayList<>();
        startIndex = 0;

        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().getJukeListener() != null) {
            pending.addAll(service.getConnectedDevice().getJukeListener().items);
        } else {
            running = false;
        }

    }

    /**
     * A negative index is clamped to 0, so -1 sends everything. Entries are kept by their own
     * index field, not by list position: with a start of 3, entries whose index is 3 or more are
     * kept, in list order.
     */
    public MultiJukeBoxSender(int index) {

        running = true;

        pending = new ArrayList<>();

        if (index >= 0) {
            startIndex = index;
        } else {
            startIndex = 0;
        }

        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().getJukeListener() != null) {

            for (MultiJukeboxInfo next : service.getConnectedDevice().getJukeListener().items) {
                if (next.index >= startIndex) {
                    pending.add(next);
                }
            }

        } else {
            running = false;
        }

    }

    /**
     * Encodes text with charsetName. Once the result reaches 58 bytes, the first 58 bytes are
     * decoded with the "unicode" charset whatever charsetName was, "..." is appended, and the
     * string is encoded again with "unicode". The returned array can therefore exceed 58 bytes.
     * Null text throws NullPointerException, which run catches.
     */
    private byte[] encodeTruncated(String text, String charsetName) {

        byte[] buffer = text.getBytes(Charset.forName(charsetName));

        if (buffer.length >= 58) {
            buffer = (new String(buffer, 0, 58, Charset.forName("unicode"))
                    + "...").getBytes(Charset.forName("unicode"));
        }
        return buffer;
    }

    @Override
    public void run() {

        // The service is fetched again here rather than kept from the constructor; with no service
        // or device the thread ends without sending anything.
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        if (service == null || service.getConnectedDevice() == null) {
            return;
        }

        int i = 0;

        // i advances only after a successful send, so the loop ends when pending is exhausted,
        // running is false, or an exception returns.
        while (i < pending.size()) {

            if (running) {

                try {

                    // An interrupt during this sleep throws InterruptedException and takes the
                    // abort path below.
                    sleep(50L);

                    byte[] name = encodeTruncated(pending.get(i).title, "unicode");
                    byte[] desc = encodeTruncated(pending.get(i).subtitle, "unicode");
                    byte[] url = pending.get(i).duration.getBytes(Charset.defaultCharset());

                    // The 22 fixed bytes are five header bytes (0–4), the description marker and
                    // length, six address bytes, eight id bytes and one type byte. Example: a
                    // 10-byte name, 6-byte description and 20-byte path give 58.
                    int length = 22 + name.length + desc.length + url.length;

                    byte[] payload = new byte[length];

                    payload[0] = 1;
                    payload[1] = 5;
                    // The index and both length fields are cast to byte, so only their low 8 bits
                    // are kept.
                    payload[2] = (byte) pending.get(i).index;

                    payload[3] = 1;
                    payload[4] = (byte) name.length;

                    for (int k = 5; k < name.length + 5; k++) {
                        payload[k] = name[k - 5];
                    }

                    // After n name bytes, the description marker sits at 5+n, its length at 6+n,
                    // and the description bytes start at 7+n.
                    payload[(5 + name.length)] = 1;
                    payload[(6 + name.length)] = (byte) desc.length;

                    int offset = 7 + name.length;
                    int k = offset;

                    while (k < offset + desc.length) {

                        payload[k] = desc[k - offset];
                        k++;
                    }

                    // j now points just past the description, where the six address bytes begin.
                    int j = k;
                    int charIndex = 0;
                    k = 0;

                    // the address "XX:XX:XX:XX:XX:XX" is packed into 6 bytes
                    while (k < 6) {

                        // Each pair of hex digits becomes one byte: the first digit shifted left 4
                        // plus the second digit. Letters are taken as uppercase A–F, and charIndex
                        // += 3 skips the separator. Example: "1A" gives 0x10 + 0x0A = 26.
                        if (pending.get(i).address.charAt(charIndex) >= '0' && pending.get(i).address.charAt(charIndex) <= '9') {
                            payload[(j + k)] = (byte) (pending.get(i).address.charAt(charIndex) - '0' << 4);
                        } else {
                            payload[(j + k)] = (byte) (10 + (pending.get(i).address.charAt(charIndex) - 'A') << 4);
                        }

                        if (pending.get(i).address.charAt(charIndex + 1) >= '0' && pending.get(i).address.charAt(charIndex + 1) <= '9') {
                            payload[(j + k)] += (byte) (pending.get(i).address.charAt(charIndex + 1) - '0');
                        } else {
                            payload[(j + k)] += (byte) (10 + (pending.get(i).address.charAt(charIndex + 1) - 'A'));
                        }
                        charIndex += 3;
                        k++;
                    }
                    j += 6;
                    k = 0;

                    // id as 8 bytes, big endian
                    while (k < 8) {
                        // The id is written big-endian, with k=0 taking bits 56–63. Example: id
                        // 258 yields six zero bytes followed by 01 02.
                        payload[(j + k)] = (byte) (pending.get(i).mediaId >> (7 - k) * 8
                                & 255L);
                        k++;
                    }
                    j += 8;
                    // The type byte follows the id. The duration text then fills the rest of the payload in
                    // the platform default charset, with no length byte of its own; its size
                    // follows from the total length.
                    payload[j] = (byte) pending.get(i).duplicateIndex;

                    int i2 = j + 1;
                    k = i2;

                    while (k < url.length + i2) {
                        payload[k] = url[k - i2];
                        k++;
                    }

                    service.sendSppData(service.getConnectedDevice().getCodecType(),
                            62,
                            length,
                            payload);

                    i++;

                } catch (NullPointerException | InterruptedException exception) {

                    // When the device is still connected, the sending flag is cleared and {7, 0}
                    // is sent, then the thread ends and skips any remaining entries.
                    exception.printStackTrace();

                    if (service.getConnectedDevice() != null) {
                        service.getConnectedDevice().setJukeboxSending(false);
                        service.sendSppData(service.getConnectedDevice().getCodecType(),
                                62,
                                2,
                                new byte[]{7, 0});
                    }
                    return;
                }
            } else {
                return;
            }
        }

    }

}
