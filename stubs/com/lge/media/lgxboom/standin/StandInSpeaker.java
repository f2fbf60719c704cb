/*
 * Stand-in for the Bluetooth party speaker at the far end of the app's SPP (RFCOMM) link. It is
 * handed the two streams of the link (what the app writes, and what the app reads), reads the
 * app's frames ('A' 'T' group cmd len payload checksum, the checksum being the negated sum of len
 * and payload), and answers the connect handshake and the commands from the state it keeps: the
 * current source, the list of sources, the feature grid, volume, mute, play state and the clock
 * the app sets. Frames with a bad checksum are dropped, as the app drops them. Set not answering,
 * it reads everything and answers nothing, like a speaker that hangs.
 */
package com.lge.media.lgxboom.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StandInSpeaker {
    /** Source codes as the frames carry them: 0x07 Bluetooth, 0x40 USB. */
    public static final int SOURCE_BLUETOOTH = 0x07;
    public static final int SOURCE_USB = 0x40;

    private final String name;
    private final String address;
    private final int[] sources = {SOURCE_BLUETOOTH, SOURCE_USB};
    /** The feature grid of the 0x00/0x06 reply: four bytes (32 feature bits) per source row. */
    private final byte[] featureGrid = new byte[60];
    private int source = SOURCE_USB;
    private int volume = 10;
    private final int maxVolume = 50;
    private boolean muted = false;
    /** 0 paused, 1 playing, 2 stopped, as the status frame carries it. */
    private int playState = 2;
    private int[] clock;
    private boolean answering = true;
    private final List<byte[]> frames = new ArrayList<>();

    private InputStream in;
    private OutputStream out;
    private volatile boolean linked;

    public StandInSpeaker(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** Marks a feature of one source row (index as the app's source flags) as supported. */
    public synchronized void setFeature(int row, int feature) {
        featureGrid[row * 4 + 3 - feature / 8] |= (byte) (1 << (feature % 8));
    }

    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /**
     * Takes the link: fromApp gives the bytes the app writes, toApp takes the bytes the app
     * reads. A thread reads the app's frames until the link closes.
     */
    public void attach(InputStream fromApp, OutputStream toApp) {
        synchronized (this) {
            in = fromApp;
            out = toApp;
            linked = true;
        }
        Thread reader = new Thread("stand-in speaker") {
            @Override
            public void run() {
                readFrames(fromApp);
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isLinked() {
        return linked;
    }

    /** The speaker goes away: both directions of the link close. */
    public void drop() {
        linked = false;
        try {
            out.close();
            in.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void readFrames(InputStream stream) {
        byte[] buf = new byte[4096];
        int count = 0;
        while (linked) {
            int n;
            try {
                n = stream.read(buf, count, buf.length - count);
            } catch (IOException e) {
                // A pipe reports the death of the last thread that wrote to it; the link itself
                // only ends when it is closed.
                sleep(5);
                continue;
            }
            if (n < 0) {
                linked = false;
                break;
            }
            count += n;
            int pos = 0;
            while (true) {
                while (pos + 1 < count && !(buf[pos] == 'A' && buf[pos + 1] == 'T')) {
                    pos++;
                }
                if (pos + 5 > count) {
                    break;
                }
                int len = buf[pos + 4] & 0xFF;
                if (pos + len + 6 > count) {
                    break;
                }
                byte sum = 0;
                for (int i = 0; i <= len; i++) {
                    sum += buf[pos + 4 + i];
                }
                if ((byte) -sum == buf[pos + len + 5]) {
                    byte[] frame = new byte[len + 6];
                    System.arraycopy(buf, pos, frame, 0, frame.length);
                    received(frame);
                }
                pos += len + 6;
            }
            System.arraycopy(buf, pos, buf, 0, count - pos);
            count -= pos;
        }
    }

    private void received(byte[] frame) {
        int group = frame[2] & 0xFF;
        int cmd = frame[3] & 0xFF;
        int len = frame[4] & 0xFF;
        synchronized (this) {
            frames.add(frame);
            if (!answering) {
                return;
            }
        }
        if (group == 0x00) {
            switch (cmd) {
                case 0x01:
                case 0x0B:
                    // Current source, or a change of source when one is given
                    if (len == 1) {
                        synchronized (this) {
                            source = frame[5] & 0xFF;
                        }
                    }
                    send(0x00, cmd, getSource());
                    break;
                case 0x04:
                    send(0x00, 0x04, sources);
                    break;
                case 0x06:
                    sendFeatures();
                    break;
                case 0x07:
                    // State of one source: 2 is ready
                    send(0x00, 0x07, frame[5] & 0xFF, 2);
                    break;
                case 0x0D:
                    // The bye frame [00 FF address 00]: the app closes the link itself.
                    break;
                default:
                    break;
            }
        } else if (group == 0x0D) {
            if (cmd == 0x08 && len == 7) {
                synchronized (this) {
                    clock = new int[]{frame[8], frame[9], frame[10], frame[11]};
                }
            }
        } else {
            switch (cmd) {
                case 0x02:
                    // Volume [flags, volume(, step)]
                    setVolume(frame[6] & 0xFF);
                    break;
                case 0x03:
                    sendStatus();
                    break;
                case 0x0A:
                    setPlayState(1);
                    break;
                case 0x0B:
                    setPlayState(0);
                    break;
                case 0x0C:
                    setPlayState(2);
                    break;
                case 0x1D:
                    synchronized (this) {
                        muted = frame[5] != 0;
                    }
                    send(getSource(), 0x1D, frame[5] != 0 ? 1 : 0);
                    break;
                default:
                    break;
            }
        }
    }

    /** The volume changes on the speaker (its knob, or a command); the app is told. */
    public void setVolume(int volume) {
        synchronized (this) {
            this.volume = volume;
        }
        send(getSource(), 0x02, 0, volume);
    }

    /** The source changes on the speaker; the app is told. */
    public void setSource(int source) {
        synchronized (this) {
            this.source = source;
        }
        send(0x00, 0x0B, source);
    }

    /** Play, pause or stop on the speaker; the app gets the status. */
    public void setPlayState(int playState) {
        synchronized (this) {
            this.playState = playState;
        }
        sendStatus();
    }

    /**
     * Status of the current source, LEN 17: play state, flags (bit 0 mute), volume, maximum
     * volume, four unused bytes, repeat, shuffle, sound effect, then unused bytes.
     */
    private void sendStatus() {
        int[] status = new int[17];
        synchronized (this) {
            status[0] = playState;
            status[1] = muted ? 1 : 0;
            status[2] = volume;
            status[3] = maxVolume;
        }
        send(getSource(), 0x03, status);
    }

    /**
     * Features, LEN 0x41: flags (no extended or module information, so the handshake ends
     * here), two unused bytes, the repeat modes (one, folder, all), one unused byte, the feature
     * grid; frame byte 50, inside the grid, is read as the maximum volume (50 or 100).
     */
    private void sendFeatures() {
        int[] features = new int[0x41];
        synchronized (this) {
            features[3] = 0x07;
            for (int i = 0; i < featureGrid.length; i++) {
                features[5 + i] = featureGrid[i] & 0xFF;
            }
            features[45] = maxVolume;
        }
        send(0x00, 0x06, features);
    }

    /** Sends one frame to the app. */
    public void send(int group, int cmd, int... payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = 'A';
        frame[1] = 'T';
        frame[2] = (byte) group;
        frame[3] = (byte) cmd;
        frame[4] = (byte) payload.length;
        byte sum = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[5 + i] = (byte) payload[i];
            sum += (byte) payload[i];
        }
        frame[frame.length - 1] = (byte) -sum;
        sendBytes(frame);
    }

    /** Sends bytes to the app as they are, framed or not. */
    public synchronized void sendBytes(byte[] bytes) {
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the link is gone
        }
    }

    /** Every frame the app sent, whole (header to checksum), in order. */
    public synchronized List<byte[]> getFrames() {
        return new ArrayList<>(frames);
    }

    public synchronized int getSource() {
        return source;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int getPlayState() {
        return playState;
    }

    /** The clock the app set: hour, minute, second, and 1 (12 h) or 2 (24 h); null before. */
    public synchronized int[] getClock() {
        return clock;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
