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
    private int[] sources = {SOURCE_BLUETOOTH, SOURCE_USB};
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

    /** The speaker with the given Bluetooth name and address. */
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

    // ---- DJ screens: the DJ effects flag, the extended grid, the DJ effect state ----

    /** Byte 1 of the features reply: the speaker has the four DJ effects. */
    private boolean djEffects = false;
    /** Feature grid of the 0x00/0x08 reply: three bytes (24 feature bits) per row, row 0 and then one row per further source. */
    private final byte[] groupGrid = new byte[3 * 26];
    /** The DJ effect on (0xFF none) and the four effect levels. */
    private int djEffect = 0xFF;
    private final int[] djLevels = new int[4];

    public synchronized void setDjEffects(boolean djEffects) {
        this.djEffects = djEffects;
    }

    /** Marks a feature of one row of the extended grid (row 0, then 1 per further source). */
    public synchronized void setGroupFeature(int row, int feature) {
        groupGrid[row * 3 + 2 - feature / 8] |= (byte) (1 << (feature % 8));
    }

    public synchronized int getDjEffect() {
        return djEffect;
    }

    /** DJ commands: 0x2A effect [effect, four levels], answered with the effect state. */
    private void djCommand(byte[] frame) {
        int cmd = frame[3] & 0xFF;
        if (cmd == 0x2A && (frame[4] & 0xFF) == 5) {
            int[] state = new int[5];
            synchronized (this) {
                djEffect = frame[5] & 0xFF;
                for (int i = 0; i < 4; i++) {
                    djLevels[i] = frame[6 + i] & 0xFF;
                }
                state[0] = djEffect;
                for (int i = 0; i < 4; i++) {
                    state[1 + i] = djLevels[i];
                }
            }
            send(getSource(), 0x2A, state);
        }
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
                    // State of one source: 2 is ready; the CD's adds its layout
                    if ((frame[5] & 0xFF) == SOURCE_CD) {
                        send(0x00, 0x07, SOURCE_CD, 2, getCdLayout());
                    } else {
                        send(0x00, 0x07, frame[5] & 0xFF, 2);
                    }
                    break;
                case 0x08:
                    sendExtended();
                    break;
                case 0x0D:
                    // The bye frame [00 FF address 00]: the app closes the link itself.
                    break;
                case 0x14:
                    // A phone asks to be the main app [1, its address]: it is, and told so.
                    if (len == 7 && frame[5] == 1) {
                        int[] mainApp = new int[6];
                        for (int i = 0; i < 6; i++) {
                            mainApp[i] = frame[6 + i] & 0xFF;
                        }
                        send(0x00, 0x14, mainApp);
                    }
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
            if (karaoke(cmd, len, frame)) {
                return;
            }
            if (cmd == 0x49 && lighting(len, frame)) {
                return;
            }
            if (lists(group, cmd, len, frame)) {
                return;
            }
            if ((group == SOURCE_FM || group == SOURCE_AM) && radio(group, cmd, frame)) {
                return;
            }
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
                case 0x2A:
                    djCommand(frame);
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

    /** Karaoke state: mic volume (of 15), echo mode 0..2, voice canceller, key in -4..4, vocal effect. */
    private int micVolume = 5;
    private int echo = 0;
    private boolean voiceCanceller = false;
    private int key = 0;
    private int vocalEffect = 0;

    /**
     * The karaoke commands of the current source: mic volume 0x57, echo 0x58, voice canceller
     * 0x51, key 0x4E, vocal effect 0x59 [0, id]; each is set and its state sent back.
     */
    private boolean karaoke(int cmd, int len, byte[] frame) {
        int value = len > 0 ? frame[5] : 0;
        switch (cmd) {
            case 0x57:
                synchronized (this) {
                    micVolume = value;
                }
                send(getSource(), 0x57, value, 15);
                return true;
            case 0x58:
                synchronized (this) {
                    echo = value;
                }
                send(getSource(), 0x58, value);
                return true;
            case 0x51:
                synchronized (this) {
                    voiceCanceller = value == 1;
                }
                send(getSource(), 0x51, value);
                return true;
            case 0x4E:
                synchronized (this) {
                    key = value;
                }
                send(getSource(), 0x4E, value, -4, 4);
                return true;
            case 0x59:
                if (len == 2 && frame[5] == 0) {
                    synchronized (this) {
                        vocalEffect = frame[6] & 0xFF;
                    }
                    send(getSource(), 0x59, 0, frame[6] & 0xFF);
                }
                return true;
            default:
                return false;
        }
    }

    /** The folder tree of the source's medium: folder names, and each folder's file names. */
    private final List<String> folders = new ArrayList<>();
    private final List<String[]> folderFiles = new ArrayList<>();
    /** The file playing, as its index over all folders' files; -1 none. */
    private int playingFile = -1;

    /** Adds a folder with its files to the medium (USB, SD, CD) of every source. */
    public synchronized void addFolder(String name, String... files) {
        folders.add(name);
        folderFiles.add(files);
    }

    /** The file being shared to the phone, by its index over all folders' files; -1 none. */
    private int sharingFile = -1;

    /** The CD source, and the layout of its disc: 0 a track list, 1 folders. */
    public static final int SOURCE_CD = 0x10;
    private int cdLayout = 0;

    public synchronized void setCdLayout(int cdLayout) {
        this.cdLayout = cdLayout;
    }

    private synchronized int getCdLayout() {
        return cdLayout;
    }

    public synchronized int getSharingFile() {
        return sharingFile;
    }

    public synchronized int getPlayingFile() {
        return playingFile;
    }

    /** The index over all folders' files of a folder's first file. */
    private int firstFile(int folder) {
        int first = 0;
        for (int i = 0; i < folder; i++) {
            first += folderFiles.get(i).length;
        }
        return first;
    }

    /**
     * The medium's lists (0x15), ten entries a page, each page led by [15], the speaker taking
     * the request (the app's next request waits for it): [2, start] pages
     * the folders after their total [0, total], each [2, index, file count, 0, name length,
     * name, 0, path length, path]; [3, start] pages all files after their total [1, total],
     * each [3, index, 0, name]; [7, folder, first file] pages a folder's files, each
     * [7, index, 0, name]; [15] stops a transfer and is answered [15]. Play [hi, lo] (0x0A) plays
     * a file by its index and tells the playing folder and file [8, folder + 1, file + 1].
     */
    private boolean lists(int group, int cmd, int len, byte[] frame) {
        if (cmd == 0x0A && len == 2) {
            int file = (frame[5] & 0xFF) << 8 | frame[6] & 0xFF;
            int folder = 0;
            synchronized (this) {
                playingFile = file;
                while (folder + 1 < folders.size() && firstFile(folder + 1) <= file) {
                    folder++;
                }
            }
            send(group, 0x15, 8, (folder + 1) >> 8, folder + 1, (file + 1) >> 8, file + 1);
            setPlayState(1);
            return true;
        }
        if (cmd == 0x46 && len == 3) {
            // Content sharing: [0, file] starts sending a file to the phone, [1, 0, 0] cancels;
            // the state is told back [0] started, [1] stopped.
            synchronized (this) {
                sharingFile = frame[5] == 0 ? (frame[6] & 0xFF) << 8 | frame[7] & 0xFF : -1;
            }
            send(group, 0x46, frame[5] == 0 ? 0 : 1);
            return true;
        }
        if (cmd != 0x15) {
            return false;
        }
        java.io.ByteArrayOutputStream page = new java.io.ByteArrayOutputStream();
        synchronized (this) {
            page.writeBytes(frame(group, 0x15, 15));
            if (len == 3 && frame[5] == 2) {
                int start = (frame[6] & 0xFF) << 8 | frame[7] & 0xFF;
                page.writeBytes(frame(group, 0x15, 0, folders.size() >> 8, folders.size()));
                for (int i = start; i < folders.size() && i < start + 10; i++) {
                    byte[] name = folders.get(i).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    byte[] path = ("/" + folders.get(i)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    int count = folderFiles.get(i).length;
                    int[] entry = new int[9 + name.length + path.length];
                    int[] head = {2, i >> 8, i, count >> 8, count, 0, name.length};
                    System.arraycopy(head, 0, entry, 0, head.length);
                    for (int k = 0; k < name.length; k++) {
                        entry[7 + k] = name[k];
                    }
                    entry[7 + name.length] = 0;
                    entry[8 + name.length] = path.length;
                    for (int k = 0; k < path.length; k++) {
                        entry[9 + name.length + k] = path[k];
                    }
                    page.writeBytes(frame(group, 0x15, entry));
                }
            } else if (len == 3 && frame[5] == 3) {
                int start = (frame[6] & 0xFF) << 8 | frame[7] & 0xFF;
                int total = firstFile(folders.size());
                page.writeBytes(frame(group, 0x15, 1, total >> 8, total));
                for (int i = start; i < total && i < start + 10; i++) {
                    int folder = 0;
                    while (firstFile(folder + 1) <= i) {
                        folder++;
                    }
                    byte[] name = folderFiles.get(folder)[i - firstFile(folder)].getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    int[] entry = new int[4 + name.length];
                    entry[0] = 3;
                    entry[1] = i >> 8;
                    entry[2] = i;
                    for (int k = 0; k < name.length; k++) {
                        entry[4 + k] = name[k];
                    }
                    page.writeBytes(frame(group, 0x15, entry));
                }
            } else if (len == 5 && frame[5] == 7) {
                int folder = (frame[6] & 0xFF) << 8 | frame[7] & 0xFF;
                int from = (frame[8] & 0xFF) << 8 | frame[9] & 0xFF;
                if (folder < folders.size()) {
                    int first = firstFile(folder);
                    String[] files = folderFiles.get(folder);
                    for (int i = Math.max(from, first); i < first + files.length && i < Math.max(from, first) + 10; i++) {
                        byte[] name = files[i - first].getBytes(java.nio.charset.StandardCharsets.UTF_8);
                        int[] entry = new int[4 + name.length];
                        entry[0] = 7;
                        entry[1] = i >> 8;
                        entry[2] = i;
                        for (int k = 0; k < name.length; k++) {
                            entry[4 + k] = name[k];
                        }
                        page.writeBytes(frame(group, 0x15, entry));
                    }
                }
            } else if (!(len == 1 && frame[5] == 15)) {
                return true;
            }
        }
        sendBytes(page.toByteArray());
        return true;
    }

    public synchronized int getEcho() {
        return echo;
    }

    public synchronized boolean isVoiceCanceller() {
        return voiceCanceller;
    }

    public synchronized int getKey() {
        return key;
    }

    public synchronized int getMicVolume() {
        return micVolume;
    }

    public synchronized int getVocalEffect() {
        return vocalEffect;
    }

    // ---- Extended information (0x00/0x08) ----
    /** The app's slot flags (numbers 0..63) the speaker reports; null: it has no extended information. */
    private int[] slotFlags;

    /** The speaker reports extended information with these slot flags set (call before connecting). */
    public synchronized void setSlotFlags(int... flags) {
        this.slotFlags = flags;
    }

    /**
     * Extended information: eight bytes of slot flags (flag n is bit n % 8 of byte n / 8), two
     * unused bytes, then three bytes a source row of the group grid (see setGroupFeature).
     */
    private void sendExtended() {
        int[] info = new int[10 + 3 * 26];
        synchronized (this) {
            if (slotFlags == null) {
                return;
            }
            for (int flag : slotFlags) {
                info[flag / 8] |= 1 << (flag % 8);
            }
            for (int i = 0; i < groupGrid.length; i++) {
                info[10 + i] = groupGrid[i] & 0xFF;
            }
        }
        send(0x00, 0x08, info);
    }

    // ---- Lighting (0x49 on the current source) ----
    /** Themes the speaker offers, in its order, and the one it shows. */
    private int[] themes = {0, 16, 17, 18, 19, 20, 21, 22, 23, 26};
    private int theme = 0;
    /** The rhythm theme's colour set; the last touch option [3, on] of a tap theme. */
    private int colorSet = 0;
    private int touch = -1;

    /**
     * The lighting commands: no payload asks the current theme (answered [0, theme]); [2] the
     * list of themes ([2, ids]); [3] the colour set ([3, set]); [0, id] sets the theme; [3, on]
     * is a tap on the theme's picture; [3, 0xFF, set] sets the rhythm colour set. Others ([5]
     * the themes' colour tabs) go unanswered.
     */
    private boolean lighting(int len, byte[] frame) {
        int sub = len > 0 ? frame[5] & 0xFF : -1;
        if (len == 0 || (len == 2 && sub == 0)) {
            synchronized (this) {
                if (len == 2) {
                    theme = frame[6] & 0xFF;
                }
            }
            send(getSource(), 0x49, 0, getTheme());
        } else if (len == 1 && sub == 2) {
            int[] list;
            synchronized (this) {
                list = new int[themes.length + 1];
                list[0] = 2;
                System.arraycopy(themes, 0, list, 1, themes.length);
            }
            send(getSource(), 0x49, list);
        } else if (sub == 3 && len != 2) {
            synchronized (this) {
                if (len == 3) {
                    colorSet = frame[7] & 0xFF;
                }
            }
            send(getSource(), 0x49, 3, getColorSet());
        } else if (sub == 3) {
            synchronized (this) {
                touch = frame[6];
            }
        }
        return true;
    }

    /** The speaker's beat: the lighting beat report [6, on] the app flashes the torch on. */
    public void beat(boolean on) {
        send(getSource(), 0x49, 6, on ? 1 : 0);
    }

    public synchronized int getTheme() {
        return theme;
    }

    public synchronized int getColorSet() {
        return colorSet;
    }

    /** The last tap option (1 touched, 0 let go); -1 before any. */
    public synchronized int getTouch() {
        return touch;
    }

    /** The speaker's list of sources, as the 0x00/0x04 reply carries them. */
    public synchronized void setSources(int... sources) {
        this.sources = sources;
    }

    /** The source the speaker is on when the app connects (nothing is sent). */
    public synchronized void startOn(int source) {
        this.source = source;
    }

    // ---- Tuner (FM 0x81, AM 0x82) ----
    /** Radio source codes as the frames carry them. */
    public static final int SOURCE_FM = 0x81;
    public static final int SOURCE_AM = 0x82;
    /** Tuned FM frequency in 10 kHz steps (9850 is 98.50 MHz). */
    private int radioFrequency = 9850;
    /** Stored presets: slot to frequency. */
    private final java.util.TreeMap<Integer, Integer> radioPresets = new java.util.TreeMap<>();

    /**
     * The tuner's commands: 0x03 status (frequency digits at payload 11-15), 0x0F/0x11 seek up
     * or down (the next station is 1 MHz on, reported as 0x33), 0x10/0x12 seek stop, 0x32 preset
     * list (one 0x32 frame a preset), 0x36 store the tuned frequency, 0x37 clear the presets,
     * 0x38 tune a preset (reported as 0x31), 0x40 delete a preset. Frequencies travel as five
     * ASCII digits. False for a command it does not know.
     */
    private boolean radio(int group, int cmd, byte[] frame) {
        switch (cmd) {
            case 0x03: {
                int[] status = new int[17];
                synchronized (this) {
                    status[0] = playState;
                    status[2] = volume;
                    status[3] = maxVolume;
                    putDigits(status, 11, radioFrequency);
                }
                send(group, 0x03, status);
                return true;
            }
            case 0x0F:
            case 0x11: {
                int[] tuned = new int[8];
                synchronized (this) {
                    radioFrequency += cmd == 0x0F ? 100 : -100;
                    putDigits(tuned, 2, radioFrequency);
                }
                send(group, 0x33, tuned);
                return true;
            }
            case 0x10:
            case 0x12:
                return true;
            case 0x32: {
                java.util.Map<Integer, Integer> presets;
                synchronized (this) {
                    presets = new java.util.TreeMap<>(radioPresets);
                }
                for (java.util.Map.Entry<Integer, Integer> preset : presets.entrySet()) {
                    int[] entry = new int[7];
                    entry[0] = 1;
                    entry[1] = preset.getKey();
                    putDigits(entry, 2, preset.getValue());
                    send(group, 0x32, entry);
                }
                return true;
            }
            case 0x36: {
                int[] stored = new int[7];
                synchronized (this) {
                    int slot = 1;
                    while (radioPresets.containsKey(slot)) {
                        slot++;
                    }
                    radioPresets.put(slot, radioFrequency);
                    stored[1] = slot;
                    putDigits(stored, 2, radioFrequency);
                }
                send(group, 0x36, stored);
                return true;
            }
            case 0x37:
                synchronized (this) {
                    radioPresets.clear();
                }
                send(group, 0x37, 0);
                return true;
            case 0x38: {
                int slot = frame[5] & 0xFF;
                int[] tuned = new int[8];
                synchronized (this) {
                    if (radioPresets.containsKey(slot)) {
                        radioFrequency = radioPresets.get(slot);
                    }
                    tuned[0] = 1;
                    tuned[1] = slot;
                    putDigits(tuned, 2, radioFrequency);
                }
                send(group, 0x31, tuned);
                return true;
            }
            case 0x40: {
                int slot = frame[5] & 0xFF;
                synchronized (this) {
                    radioPresets.remove(slot);
                }
                send(group, 0x40, 0, slot);
                return true;
            }
            default:
                return false;
        }
    }

    private static void putDigits(int[] payload, int at, int frequency) {
        String digits = String.format("%05d", frequency);
        for (int i = 0; i < 5; i++) {
            payload[at + i] = digits.charAt(i);
        }
    }

    /** Tuned FM frequency in 10 kHz steps. */
    public synchronized int getRadioFrequency() {
        return radioFrequency;
    }

    /** Stored presets: slot to frequency in 10 kHz steps. */
    public synchronized java.util.Map<Integer, Integer> getRadioPresets() {
        return new java.util.TreeMap<>(radioPresets);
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
            features[1] = djEffects ? 1 : 0;
            for (int i = 0; i < featureGrid.length; i++) {
                features[5 + i] = featureGrid[i] & 0xFF;
            }
            features[45] = maxVolume;
            if (slotFlags != null) {
                features[0] = 0x01;
            }
        }
        send(0x00, 0x06, features);
    }

    /** Sends one frame to the app. */
    public void send(int group, int cmd, int... payload) {
        sendBytes(frame(group, cmd, payload));
    }

    /** One frame: 'A' 'T' group cmd len payload checksum. */
    private static byte[] frame(int group, int cmd, int... payload) {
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
        return frame;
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
