/*
 * Stand-in for the Bluetooth party speaker at the far end of the app's SPP (RFCOMM) link. It is
 * handed the two streams of the link (what the app writes, and what the app reads), reads the
 * app's frames ('A' 'T' group cmd len payload checksum, the checksum being the negated sum of len
 * and payload), and answers the connect handshake and the commands from the state it keeps: the
 * current source, the list of sources, the feature grid, volume, mute, play state and the clock
 * the app sets; the firmware modules and images, settings, alarm and sleep timer, recording,
 * karaoke, EQ, DJ effects, Real DJ, pads and cue points, the mixer and second deck, the medium's
 * lists, jukebox, lighting, party link, TV speakers, the FM/AM/DAB tuners, sound capsule and
 * file transfer. Frames with a bad checksum are dropped, as the app drops them. Set not
 * answering, it reads everything and answers nothing, like a speaker that hangs.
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
    /** The feature grid of the 0x00/0x06 reply: four bytes (32 feature bits) per source row; 24 rows, 15 sent while the rest are empty. */
    private final byte[] featureGrid = new byte[0x60];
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

    /** Real DJ on; the cue point of each deck (0 left, 1 right), null unset. */
    private boolean realDj = false;
    private final String[] cues = new String[2];
    /** The pads: sound group (the app's pro-mode ids) to the mask of its pads holding a sound; the pads a group has (its pad type). */
    private final java.util.TreeMap<Integer, Integer> pads = new java.util.TreeMap<>();
    private int padType = 6;

    /** A sound group of pads, with the mask of its pads that hold a sound. */
    public synchronized void setPads(int group, int mask) {
        pads.put(group, mask);
    }

    /** The pads each sound group has, 1 to 8. */
    public synchronized void setPadType(int padType) {
        this.padType = padType;
    }

    /**
     * 0x61 [0, on] turns Real DJ on or off, told back; 0x60 [1, deck] sets the deck's cue point
     * at the file playing, told [1, deck, its name], [0, deck] moves to it, told [0, deck];
     * 0x2B [group, mask] plays pads (mask 0 takes the group), told back; 0x4D asks the pads ([pad
     * type, group count, groups, effect count, effects]) and 0x53 their sounds ([group count, pad
     * type, per group: id, mask]).
     */
    private void realDj(int group, int cmd, int len, byte[] frame) {
        int[] reply = null;
        synchronized (this) {
            if (cmd == 0x61 && len == 2 && frame[5] == 0) {
                realDj = frame[6] == 1;
                reply = new int[]{0, realDj ? 1 : 0};
            } else if (cmd == 0x60 && len == 2 && (frame[6] & 0xFF) < 2) {
                int deck = frame[6];
                if (frame[5] == 1) {
                    cues[deck] = playingName();
                    byte[] name = cues[deck].getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    reply = new int[2 + name.length];
                    reply[0] = 1;
                    reply[1] = deck;
                    for (int i = 0; i < name.length; i++) {
                        reply[2 + i] = name[i];
                    }
                } else if (cues[deck] != null && frame[5] == 0) {
                    reply = new int[]{0, deck};
                }
            } else if (cmd == 0x2B && len == 2) {
                reply = new int[]{frame[5] & 0xFF, frame[6] & 0xFF};
            } else if (cmd == 0x4D) {
                int effects = djEffects ? djLevels.length : 0;
                reply = new int[3 + pads.size() + effects];
                reply[0] = padType;
                reply[1] = pads.size();
                int i = 2;
                for (int id : pads.keySet()) {
                    reply[i++] = id;
                }
                reply[i++] = effects;
                for (int e = 0; e < effects; e++) {
                    reply[i++] = e;
                }
            } else if (cmd == 0x53) {
                reply = new int[2 + 2 * pads.size()];
                reply[0] = pads.size();
                reply[1] = padType;
                int i = 2;
                for (java.util.Map.Entry<Integer, Integer> pad : pads.entrySet()) {
                    reply[i++] = pad.getKey();
                    reply[i++] = pad.getValue();
                }
            }
        }
        if (reply != null) {
            send(group, cmd, reply);
        }
    }

    /** The name of the file playing; "" none. */
    private String playingName() {
        for (int f = 0; f < folders.size(); f++) {
            int first = firstFile(f);
            if (playingFile >= first && playingFile < first + folderFiles.get(f).length) {
                return folderFiles.get(f)[playingFile - first];
            }
        }
        return "";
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
            count = takeImage(buf, count);
            count = takeFile(buf, count);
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
                    capsule();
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
                case 0x10:
                    if (len == 3) {
                        record(frame[5], frame[6] & 0xFF, frame[7] & 0xFF);
                    }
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
        } else if (group == 0x0E) {
            fileRequest(cmd, len, frame);
        } else if (group == 0x0C) {
            firmware(cmd, len, frame);
        } else if (group == 0x0D) {
            if (cmd == 0x08 && len == 7) {
                synchronized (this) {
                    clock = new int[]{frame[8], frame[9], frame[10], frame[11]};
                }
                reportEq();
            }
            if (cmd == 0x20) {
                send(0x0D, 0x20, isMicConnected() ? 1 : 0);
            }
            settings(cmd, len, frame);
        } else {
            if (cmd == 0x47 && multiPairing(len, frame)) {
                return;
            }
            if (partyLink(cmd, len, frame)) {
                return;
            }
            if (karaoke(cmd, len, frame)) {
                return;
            }
            if (eq(cmd, len, frame)) {
                return;
            }
            if (cmd == 0x49 && lighting(len, frame)) {
                return;
            }
            if (group == SOURCE_USB2 && playOnSecondDeck(cmd, len, frame)) {
                return;
            }
            if (mixer(group, cmd, len, frame)) {
                return;
            }
            if (lists(group, cmd, len, frame)) {
                return;
            }
            // The jukebox answers on the speaker's current source (the app switches it to
            // Bluetooth as it opens the jukebox, and may still send on the old one).
            if (cmd == 0x3E && jukebox(getSource(), len, frame)) {
                return;
            }
            if (group == SOURCE_AM && am(cmd, frame)) {
                return;
            }
            if (group == SOURCE_DAB && dab(cmd, len, frame)) {
                return;
            }
            if ((group == SOURCE_FM || group == SOURCE_AM) && radio(group, cmd, frame)) {
                return;
            }
            switch (cmd) {
                case 0x02:
                    // Volume [flags, volume(, step)]; no payload asks it
                    setVolume(len >= 2 ? frame[6] & 0xFF : getVolume());
                    break;
                case 0x03:
                    sendStatus();
                    if (group == SOURCE_BLUETOOTH) {
                        // Its status carries the battery: the volume comes in a frame of its own
                        setVolume(getVolume());
                    }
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
                case 0x2B:
                case 0x4D:
                case 0x53:
                case 0x60:
                case 0x61:
                    realDj(group, cmd, len, frame);
                    break;
                case 0x5B:
                    send(getSource(), 0x5B, tvSpeakers ? 1 : 0);
                    break;
                case 0x4A:
                    // Night mode [on], set and sent back on the source it came on
                    if (len == 1) {
                        setSwitch(0x4A, frame[5] & 0xFF);
                    }
                    send(group, 0x4A, getSwitch(0x4A));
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

    // ---- Firmware (group 0x0C): the modules and their versions, images taken in acknowledged chunks ----
    /** The firmware modules by id (1 TOUCH, 3 SUB, 4 DJ Sound, 5 MICOM, 7 MAIN): product, model, type, version, device, country. */
    private final java.util.TreeMap<Integer, String[]> modules = new java.util.TreeMap<>();
    /** The images received, by module id. */
    private final java.util.Map<Integer, java.io.ByteArrayOutputStream> images = new java.util.HashMap<>();
    /** Bytes of the announced image still to come, since the last acknowledgement, and its module. */
    private int imageLeft = 0;
    private int chunkTaken = 0;
    private int imageModule = -1;
    /** Non-zero: the speaker refuses an image with this error reason (2 low battery). */
    private int firmwareError = 0;
    /** Bytes the app sends between acknowledgements. */
    private static final int CHUNK = 240;

    public synchronized void addModule(int id, String productId, String model, String fwType, String version, String deviceId, String country) {
        modules.put(id, new String[]{productId, model, fwType, version, deviceId, country});
    }

    public synchronized void setFirmwareError(int reason) {
        this.firmwareError = reason;
    }

    /** The bytes of the image received for the module, empty when none came. */
    public synchronized byte[] getImage(int id) {
        java.io.ByteArrayOutputStream image = images.get(id);
        return image == null ? new byte[0] : image.toByteArray();
    }

    /**
     * 0x00 the module list [0, module bits, 0]; 0x01 [id, 7] one module's six text fields (16 bytes
     * each, length first); 0x02 [2, id, 0, length (4 bytes), sum, last 4 bytes] announces an image,
     * answered [2, id] (or the error 0x03 [reason]), after which the image comes unframed; 0x02
     * [2, id, 0] (a speaker without a battery) announces an image without its length, answered
     * [2, id]; 0x02 [3] all images sent, answered [3]: the speaker writes them and reports
     * [4, 0] (written).
     */
    private void firmware(int cmd, int len, byte[] frame) {
        if (cmd == 0x00) {
            int bits = 0;
            synchronized (this) {
                for (int id : modules.keySet()) {
                    bits |= 1 << id;
                }
            }
            send(0x0C, 0x00, 0, bits, 0);
        } else if (cmd == 0x01 && len == 2) {
            String[] fields;
            synchronized (this) {
                fields = modules.get(frame[5] & 0xFF);
            }
            int[] info = new int[100];
            info[0] = frame[5] & 0xFF;
            info[1] = 7;
            for (int f = 0; f < 6; f++) {
                byte[] text = fields[f].getBytes(java.nio.charset.StandardCharsets.UTF_8);
                info[3 + 16 * f] = text.length;
                for (int i = 0; i < text.length; i++) {
                    info[4 + 16 * f + i] = text[i];
                }
            }
            send(0x0C, 0x01, info);
        } else if (cmd == 0x02 && len == 12 && frame[5] == 2) {
            int id = frame[6] & 0xFF;
            int error;
            synchronized (this) {
                error = firmwareError;
                if (error == 0) {
                    imageModule = id;
                    imageLeft = (frame[8] & 0xFF) << 24 | (frame[9] & 0xFF) << 16 | (frame[10] & 0xFF) << 8 | (frame[11] & 0xFF);
                    chunkTaken = 0;
                    images.put(id, new java.io.ByteArrayOutputStream());
                }
            }
            if (error != 0) {
                send(0x0C, 0x03, error);
            } else {
                send(0x0C, 0x02, 2, id);
            }
        } else if (cmd == 0x02 && len == 3 && frame[5] == 2) {
            // A speaker without a battery: the short header [2, id, 0] announces an image whose
            // length it does not tell; the image ends where the app's next firmware frame begins.
            int id = frame[6] & 0xFF;
            synchronized (this) {
                imageModule = id;
                imageLeft = UNTIL_FRAME;
                images.put(id, new java.io.ByteArrayOutputStream());
            }
            send(0x0C, 0x02, 2, id);
        } else if (cmd == 0x02 && len == 1 && frame[5] == 3) {
            send(0x0C, 0x02, 3);
            send(0x0C, 0x02, 4, 0);
        }
    }

    /** imageLeft of an image announced by the short header: it is taken up to the next firmware frame. */
    private static final int UNTIL_FRAME = -1;

    /**
     * Where the first firmware frame (0x0C 0x02 [2, id, 0] or [3]) in buf begins, or the first
     * bytes that may begin one not yet whole; count when none. Its second result, whole, tells
     * whether the frame found is whole.
     */
    private static int firmwareFrame(byte[] buf, int count, boolean[] whole) {
        for (int p = 0; p < count; p++) {
            byte[] head = {'A', 'T', 0x0C, 0x02};
            int n = 0;
            while (n < head.length && p + n < count && buf[p + n] == head[n]) {
                n++;
            }
            if (p + n == count) {
                return p;
            }
            if (n < head.length) {
                continue;
            }
            int len = buf[p + 4] & 0xFF;
            if (len != 1 && len != 3) {
                continue;
            }
            if (p + len + 6 > count) {
                return p;
            }
            byte sum = 0;
            for (int i = 0; i <= len; i++) {
                sum += buf[p + 4 + i];
            }
            if ((byte) -sum == buf[p + len + 5]) {
                whole[0] = true;
                return p;
            }
        }
        return count;
    }

    /**
     * Takes the image bytes at the front of buf while an image is coming; acknowledges each chunk
     * ([chunk size, 2 bytes]) and, once the image is whole, reports it taken [0, id]. Returns the
     * bytes left in buf.
     */
    private int takeImage(byte[] buf, int count) {
        int taken;
        boolean ack;
        boolean whole;
        int id;
        synchronized (this) {
            if (imageLeft == UNTIL_FRAME) {
                boolean[] end = {false};
                taken = firmwareFrame(buf, count, end);
                images.get(imageModule).write(buf, 0, taken);
                if (end[0]) {
                    imageLeft = 0;
                }
                System.arraycopy(buf, taken, buf, 0, count - taken);
                return count - taken;
            }
            if (imageLeft <= 0) {
                return count;
            }
            taken = Math.min(count, imageLeft);
            images.get(imageModule).write(buf, 0, taken);
            imageLeft -= taken;
            chunkTaken += taken;
            whole = imageLeft == 0;
            ack = chunkTaken >= CHUNK || whole;
            if (ack) {
                chunkTaken = 0;
            }
            id = imageModule;
        }
        System.arraycopy(buf, taken, buf, 0, count - taken);
        if (ack) {
            // A speaker takes a moment to store a chunk
            sleep(1);
            send(0x0C, 0x06, CHUNK >> 8, CHUNK & 0xFF);
        }
        if (whole) {
            send(0x0C, 0x05, 0, id);
        }
        return count - taken;
    }

    // ---- Settings (group 0x0D): switches, alarm, sleep timer; multi-pairing (0x47) ----
    /** The switches by command: 0x06 beep, 0x07 battery saving, 0x09 DRC, 0x19 TV remote, 0x1D auto power, 0x28 improved output, 0x2D auto power-down, 0x4A night mode. */
    private final java.util.Map<Integer, Integer> switches = new java.util.HashMap<>();
    /** The alarm entry [on, hour, minute, sound, source, volume]; the sources an alarm may play. */
    private int[] alarm = {0, 7, 0, 0x81, SOURCE_USB, 10};
    private int[] alarmSources = {0x81, SOURCE_USB};
    /** The sleep timer [on, minutes]. */
    private int[] sleepTimer = {0, 0};
    private boolean partyMode = false;

    public synchronized int getSwitch(int cmd) {
        Integer value = switches.get(cmd);
        return value == null ? 0 : value;
    }

    public synchronized void setSwitch(int cmd, int value) {
        switches.put(cmd, value);
    }

    /** The alarm entry the speaker reports: on, hour, minute, sound, source, volume. */
    public synchronized void setAlarm(int... alarm) {
        this.alarm = alarm;
    }

    public synchronized int[] getAlarm() {
        return alarm.clone();
    }

    public synchronized void setSleepTimer(int on, int minutes) {
        sleepTimer = new int[]{on, minutes};
    }

    public synchronized int[] getSleepTimer() {
        return sleepTimer.clone();
    }

    public synchronized boolean isPartyMode() {
        return partyMode;
    }

    /**
     * The settings commands: a switch [value] is set and its state sent back, no payload asks
     * it; the alarm query (0x0C) is answered with the alarm entry, and then the sleep timer;
     * an alarm frame [add, on, hour, minute, sound, source, volume, 0x7F] with add 1 sets the
     * entry, the follow-up with add 0 only confirms it; 0x0D asks the alarm's sources; the
     * sleep timer [on, minutes] is set and sent back. Improved output (0x28) takes [0] or [1],
     * [2] asks it; night mode (0x4A) is asked here and set on the source (see received).
     */
    private void settings(int cmd, int len, byte[] frame) {
        switch (cmd) {
            case 0x06:
            case 0x07:
            case 0x09:
            case 0x19:
            case 0x1D:
            case 0x28:
            case 0x2D:
            case 0x4A:
                if (len == 1 && frame[5] != 2) {
                    synchronized (this) {
                        switches.put(cmd, frame[5] & 0xFF);
                    }
                }
                send(0x0D, cmd, getSwitch(cmd));
                break;
            case 0x0C:
                if (len == 8 && frame[5] == 1) {
                    synchronized (this) {
                        for (int i = 0; i < 6; i++) {
                            alarm[i] = frame[6 + i] & 0xFF;
                        }
                    }
                }
                int[] entry = getAlarm();
                send(0x0D, 0x0C, len == 8 ? frame[5] : 0, entry[0], entry[1], entry[2], entry[3], entry[4], entry[5], 0x7F);
                if (len == 0) {
                    int[] sleep = getSleepTimer();
                    send(0x0D, 0x14, sleep[0], sleep[1]);
                }
                break;
            case 0x0D:
                int[] sources;
                synchronized (this) {
                    sources = alarmSources.clone();
                }
                send(0x0D, 0x0D, sources);
                break;
            case 0x14:
                if (len == 2) {
                    synchronized (this) {
                        sleepTimer = new int[]{frame[5] & 0xFF, frame[6] & 0xFF};
                    }
                    send(0x0D, 0x14, frame[5] & 0xFF, frame[6] & 0xFF);
                }
                break;
            default:
                break;
        }
    }

    /** Multi-pairing on the current source: [1] party, [0] private, set and sent back; no payload asks it. */
    private boolean multiPairing(int len, byte[] frame) {
        synchronized (this) {
            if (len == 1) {
                partyMode = frame[5] == 1;
            }
        }
        send(getSource(), 0x47, isPartyMode() ? 1 : 0);
        return true;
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

    /** A microphone in the speaker's mic socket, as the 0x0D/0x20 reply tells it. */
    private boolean micConnected = false;

    public synchronized void setMicConnected(boolean micConnected) {
        this.micConnected = micConnected;
    }

    public synchronized boolean isMicConnected() {
        return micConnected;
    }

    // ---- Sound effect / EQ (0x1F presets and user EQ, 0x5C bands on/off, 0x67 multi-band EQ) ----
    /** The app's preset list positions the speaker offers (null: it reports none), and the preset on. */
    private int[] eqPositions;
    private int eqType = 0;
    /** Three-band user EQ levels [1, bass, mid, treble] and two-band ones [3, bass, treble]. */
    private final int[] eqLevels = new int[3];
    private final int[] eqTwoBand = new int[2];
    /** On/off mode: the bands' ids in the speaker's order, and the mask of those on. */
    private int[] eqBandIds = {0, 1, 4};
    private int eqBandMask = 1;

    public synchronized void setEqBands(int... ids) {
        eqBandIds = ids;
    }

    /** Multi-band user EQ: band frequencies (Hz) and levels in -6..6. */
    private final int[] eqFrequencies = {100, 1000, 10000};
    private final int[] eqBandLevels = new int[3];

    /** The speaker offers the presets at these positions of the app's list, with type on. */
    public synchronized void setEqPresets(int type, int... positions) {
        this.eqType = type;
        this.eqPositions = positions;
    }

    /**
     * After the app sets its clock, a speaker with presets tells which it offers ([2] and an
     * eight-byte bitmap, position n being bit n % 8 of the n / 8-th byte from the end) and the
     * one on ([0, type]).
     */
    private void reportEq() {
        int[] bitmap = new int[9];
        int type;
        synchronized (this) {
            if (eqPositions == null) {
                return;
            }
            bitmap[0] = 2;
            for (int n : eqPositions) {
                bitmap[8 - n / 8] |= 1 << (n % 8);
            }
            type = eqType;
        }
        send(getSource(), 0x1F, bitmap);
        send(getSource(), 0x1F, 0, type);
    }

    /**
     * The EQ commands, each set and its state sent back: 0x1F [0, type] picks a preset, [1, b, m,
     * t] and [3, b, t] set the three- and two-band user EQ; 0x5C [1] asks the bands ([1, ids]),
     * [2] and [0, mask] ask and set those on ([0, mask]); 0x67 [0] asks the multi-band EQ ([0,
     * count, per band: frequency hi lo, level, min, max, mode 0]), [1, hi, lo, level] sets a
     * band ([1, hi, lo, level, 0]), [2] resets them ([2, per band: hi, lo, level, 0]).
     */
    private boolean eq(int cmd, int len, byte[] frame) {
        int sub = len > 0 ? frame[5] & 0xFF : -1;
        if (cmd == 0x1F) {
            if (sub == 0 && len == 2) {
                synchronized (this) {
                    eqType = frame[6] & 0xFF;
                }
                send(getSource(), 0x1F, 0, getEqType());
            } else if (sub == 1 && len == 4) {
                synchronized (this) {
                    for (int i = 0; i < 3; i++) {
                        eqLevels[i] = frame[6 + i];
                    }
                }
                send(getSource(), 0x1F, 1, frame[6], frame[7], frame[8]);
            } else if (sub == 3 && len == 3) {
                synchronized (this) {
                    eqTwoBand[0] = frame[6];
                    eqTwoBand[1] = frame[7];
                }
                send(getSource(), 0x1F, 3, frame[6], frame[7]);
            }
            return true;
        }
        if (cmd == 0x5C) {
            int[] reply;
            synchronized (this) {
                if (sub == 1 && len == 1) {
                    reply = new int[eqBandIds.length + 1];
                    reply[0] = 1;
                    System.arraycopy(eqBandIds, 0, reply, 1, eqBandIds.length);
                } else {
                    if (sub == 0 && len == 2) {
                        eqBandMask = frame[6] & 0xFF;
                    }
                    reply = new int[]{0, eqBandMask};
                }
            }
            send(getSource(), 0x5C, reply);
            return true;
        }
        if (cmd == 0x67) {
            int[] reply;
            synchronized (this) {
                if (sub == 1 && len == 4) {
                    int freq = (frame[6] & 0xFF) << 8 | frame[7] & 0xFF;
                    for (int i = 0; i < eqFrequencies.length; i++) {
                        if (eqFrequencies[i] == freq) {
                            eqBandLevels[i] = frame[8];
                        }
                    }
                    reply = new int[]{1, frame[6], frame[7], frame[8], 0};
                } else if (sub == 2) {
                    reply = new int[1 + 4 * eqFrequencies.length];
                    reply[0] = 2;
                    for (int i = 0; i < eqFrequencies.length; i++) {
                        eqBandLevels[i] = 0;
                        reply[1 + 4 * i] = eqFrequencies[i] >> 8;
                        reply[2 + 4 * i] = eqFrequencies[i];
                    }
                } else {
                    reply = new int[2 + 6 * eqFrequencies.length];
                    reply[1] = eqFrequencies.length;
                    for (int i = 0; i < eqFrequencies.length; i++) {
                        reply[2 + 6 * i] = eqFrequencies[i] >> 8;
                        reply[3 + 6 * i] = eqFrequencies[i];
                        reply[4 + 6 * i] = eqBandLevels[i];
                        reply[5 + 6 * i] = -6;
                        reply[6 + 6 * i] = 6;
                    }
                }
            }
            send(getSource(), 0x67, reply);
            return true;
        }
        return false;
    }

    public synchronized int getEqType() {
        return eqType;
    }

    public synchronized int[] getEqLevels() {
        return eqLevels.clone();
    }

    public synchronized int[] getEqTwoBand() {
        return eqTwoBand.clone();
    }

    public synchronized int getEqBandMask() {
        return eqBandMask;
    }

    public synchronized int[] getEqBandLevels() {
        return eqBandLevels.clone();
    }

    // ---- DJ Mix-On: the second deck (USB2, 0x41), tempos, sync, mix, cross-fader, loops ----
    /** The second deck's source code as the frames carry it. */
    public static final int SOURCE_USB2 = 0x41;
    /** The two decks' tempos (50..150), as the 0x2E frame carries them. */
    private final int[] tempos = {100, 100};
    private boolean autoSync = false;
    private boolean mixOn = false;
    /** The cross-fader position as the 0x45 frame carries it (1..11). */
    private int crossFader = 6;
    private boolean leftLoop = false;
    private boolean rightLoop = false;
    /** The second deck's play state: 0 paused, 1 playing, 2 stopped. */
    private int deckPlayState = 2;

    /**
     * The mixer's commands, on the group they came on: 0x2E tempos [left, right], 0x2F auto
     * sync, 0x44 mix, 0x45 cross-fader, 0x56 and 0x5A the left and right loop [on]; each sets
     * its state when a value is given and sends the state back. On the second deck (0x41):
     * 0x0A play, 0x0B pause, 0x0C stop and 0x03, answered with that deck's status.
     */
    private boolean mixer(int group, int cmd, int len, byte[] frame) {
        int value = len > 0 ? frame[5] & 0xFF : -1;
        if (group == SOURCE_USB2 && (cmd == 0x0A || cmd == 0x0B || cmd == 0x0C || cmd == 0x03)) {
            synchronized (this) {
                if (cmd != 0x03) {
                    deckPlayState = cmd == 0x0A ? 1 : cmd == 0x0B ? 0 : 2;
                }
            }
            sendDeckStatus();
            return true;
        }
        switch (cmd) {
            case 0x2E:
                synchronized (this) {
                    if (len == 2) {
                        tempos[0] = frame[5] & 0xFF;
                        tempos[1] = frame[6] & 0xFF;
                    }
                }
                send(group, 0x2E, getTempo(0), getTempo(1));
                return true;
            case 0x2F:
                synchronized (this) {
                    autoSync = len == 1 ? value == 1 : autoSync;
                }
                send(group, 0x2F, isAutoSync() ? 1 : 0);
                return true;
            case 0x44:
                synchronized (this) {
                    mixOn = len == 1 ? value == 1 : mixOn;
                }
                send(group, 0x44, isMixOn() ? 1 : 0);
                return true;
            case 0x45:
                synchronized (this) {
                    crossFader = len == 1 ? value : crossFader;
                }
                send(group, 0x45, getCrossFader());
                return true;
            case 0x56:
            case 0x5A:
                boolean on;
                synchronized (this) {
                    if (cmd == 0x56) {
                        leftLoop = len == 1 ? value == 1 : leftLoop;
                        on = leftLoop;
                    } else {
                        rightLoop = len == 1 ? value == 1 : rightLoop;
                        on = rightLoop;
                    }
                }
                send(group, cmd, on ? 1 : 0);
                return true;
            default:
                return false;
        }
    }

    /** Flag 0x08 of the features reply's first byte: the speaker is ready for the DJ decks. */
    private boolean ready = false;

    /** The speaker reports itself ready (call before connecting). */
    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    /** Status of the second deck, laid out as sendStatus. */
    private void sendDeckStatus() {
        int[] status = new int[17];
        synchronized (this) {
            status[0] = deckPlayState;
            status[2] = volume;
            status[3] = maxVolume;
        }
        send(SOURCE_USB2, 0x03, status);
    }

    /** The speaker's own tempo change of deck 0 (left) or 1 (right); the app is told. */
    public void setTempo(int deck, int tempo) {
        synchronized (this) {
            tempos[deck] = tempo;
        }
        send(getSource(), 0x2E, getTempo(0), getTempo(1));
    }

    /** Play (1), pause (0) or stop (2) on the speaker's second deck; the app gets its status. */
    public void setDeckPlayState(int playState) {
        synchronized (this) {
            deckPlayState = playState;
        }
        sendDeckStatus();
    }

    public synchronized int getTempo(int deck) {
        return tempos[deck];
    }

    public synchronized boolean isAutoSync() {
        return autoSync;
    }

    public synchronized boolean isMixOn() {
        return mixOn;
    }

    public synchronized int getCrossFader() {
        return crossFader;
    }

    public synchronized int getDeckPlayState() {
        return deckPlayState;
    }

    // ---- Multi jukebox (0x3E on the current source) ----
    /** The jukebox on, and its queue: each entry as the phones send it after [1, 5, index], from its charset byte on. */
    private boolean jukebox = false;
    private final List<byte[]> jukeboxQueue = new ArrayList<>();
    /** The phones in the jukebox, each as its [2, 1, 0xFF, ...] tells it: address, icon, charset, name length, name. */
    private final List<byte[]> jukeboxUsers = new ArrayList<>();
    /** The change a phone announced [1, 4, replaced, start, new], and the new entries it sent so far. */
    private int[] jukeboxChange;
    private final List<byte[]> jukeboxIncoming = new ArrayList<>();
    /** The last change told to the phones: start, new entries, replaced entries. */
    private int[] jukeboxUpdate = {0, 0, 0};
    /** Repeat (0 off, 1 one, 4 all), shuffle (0, 1), the entry playing (-1 none); busy: edits refused. */
    private int jukeboxRepeat = 0;
    private int jukeboxShuffle = 0;
    private int jukeboxPlaying = -1;
    private boolean jukeboxBusy = false;

    public synchronized void setJukeboxBusy(boolean busy) {
        jukeboxBusy = busy;
    }

    public synchronized boolean isJukeboxOn() {
        return jukebox;
    }

    /** The titles of the queue (UTF-16, as the phones send them). */
    public synchronized List<String> getJukeboxTitles() {
        List<String> titles = new ArrayList<>();
        for (byte[] entry : jukeboxQueue) {
            titles.add(new String(entry, 2, entry[1] & 0xFF, java.nio.charset.Charset.forName("UTF-16")));
        }
        return titles;
    }

    public synchronized int getJukeboxRepeat() {
        return jukeboxRepeat;
    }

    public synchronized int getJukeboxShuffle() {
        return jukeboxShuffle;
    }

    public synchronized int getJukeboxPlaying() {
        return jukeboxPlaying;
    }

    /** The names of the phones in the jukebox. */
    public synchronized List<String> getJukeboxUsers() {
        List<String> names = new ArrayList<>();
        for (byte[] user : jukeboxUsers) {
            names.add(new String(user, 9, user[8] & 0xFF, java.nio.charset.Charset.forName("UTF-16")));
        }
        return names;
    }

    /**
     * The jukebox commands [sub, action, ...]: [0, 1] on, [0, 0]/[0, 2] off (told [0, on]);
     * [2, 1, 0xFF, phone] a phone joins (all phones told [2, 0, count, phones]); [1, 0] and [4]
     * ask the queue size ([1, 0, size]), [1, 1, i] the entries from i ([1, 1, i, entry] each);
     * [1, 4, replaced, start, new] announces a change, whose new entries the speaker pulls
     * ([1, 5, start]) and takes ([1, 5, i, entry]); then the queue changes and the phones are
     * told [1, 2, start, new, replaced], and [1, 3, i] asks the changed entries ([1, 3, i, entry]);
     * [6, 1] asks to edit (told [6, 0] or, busy, [6, 1]); [6, 0] and [7, 0] end an edit or a
     * send; [3, 0] asks the play state, [3, 1, 0x0A, i, 0xFF, 0xFF] plays entry i and
     * [3, 1, 0xFF, 0xFF, repeat, shuffle] sets repeat/shuffle (0xFF: unchanged), each told
     * [3, 0, shuffle, 0, repeat, 0].
     */
    private boolean jukebox(int group, int len, byte[] frame) {
        int[] p = new int[Math.max(len, 2)];
        for (int i = 0; i < len; i++) {
            p[i] = frame[5 + i] & 0xFF;
        }
        if (len == 1) {
            p[1] = -1;
        }
        switch (p[0] << 8 | p[1] & 0xFF) {
            case 0x04FF:
            case 0x0100:
                send(group, 0x3E, 1, 0, jukeboxSize());
                break;
            case 0x0001:
            case 0x0000:
            case 0x0002:
                synchronized (this) {
                    jukebox = p[1] == 1;
                    if (!jukebox) {
                        jukeboxUsers.clear();
                    }
                }
                send(group, 0x3E, 0, jukebox ? 1 : 0);
                break;
            case 0x0101:
            case 0x0103:
                sendJukeboxEntries(group, p[1], p[2]);
                break;
            case 0x0104:
                synchronized (this) {
                    jukeboxChange = new int[]{p[2], p[3], p[4]};
                    jukeboxIncoming.clear();
                }
                if (p[4] > 0) {
                    send(group, 0x3E, 1, 5, p[3]);
                } else {
                    changeJukebox(group);
                }
                break;
            case 0x0105:
                boolean complete;
                synchronized (this) {
                    jukeboxIncoming.add(java.util.Arrays.copyOfRange(frame, 8, 5 + len));
                    complete = jukeboxChange != null && jukeboxIncoming.size() == jukeboxChange[2];
                }
                if (complete) {
                    changeJukebox(group);
                }
                break;
            case 0x0201:
                joinJukebox(group, java.util.Arrays.copyOfRange(frame, 8, 5 + len));
                break;
            case 0x0601:
                send(group, 0x3E, 6, jukeboxBusy ? 1 : 0);
                break;
            case 0x0600:
            case 0x0700:
                synchronized (this) {
                    jukeboxChange = null;
                }
                break;
            case 0x0300:
            case 0x0301:
                synchronized (this) {
                    if (p[1] == 1 && p[2] == 0x0A) {
                        jukeboxPlaying = p[3];
                    } else if (p[1] == 1) {
                        jukeboxRepeat = p[4] != 0xFF ? p[4] : jukeboxRepeat;
                        jukeboxShuffle = p[5] != 0xFF ? p[5] : jukeboxShuffle;
                    }
                }
                if (p[1] == 1 && p[2] == 0x0A) {
                    send(0x0D, 0x16, 1, p[3], jukeboxSize());
                }
                send(group, 0x3E, 3, 0, getJukeboxShuffle(), 0, getJukeboxRepeat(), 0);
                break;
            default:
                break;
        }
        return true;
    }

    private synchronized int jukeboxSize() {
        return jukeboxQueue.size();
    }

    /** Sends entries from one index as [1, sub, i, entry]: the whole queue (sub 1) or the last change (sub 3). */
    private void sendJukeboxEntries(int group, int sub, int from) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        synchronized (this) {
            int end = sub == 1 ? jukeboxQueue.size() : jukeboxUpdate[0] + jukeboxUpdate[1];
            for (int i = from; i < end && i < jukeboxQueue.size(); i++) {
                byte[] entry = jukeboxQueue.get(i);
                int[] payload = new int[3 + entry.length];
                payload[0] = 1;
                payload[1] = sub;
                payload[2] = i;
                for (int k = 0; k < entry.length; k++) {
                    payload[3 + k] = entry[k];
                }
                out.writeBytes(frame(group, 0x3E, payload));
            }
        }
        sendBytes(out.toByteArray());
    }

    /** The announced change: the replaced entries from its start give way to the new ones; the phones are told. */
    private void changeJukebox(int group) {
        int[] update;
        synchronized (this) {
            int start = Math.min(jukeboxChange[1], jukeboxQueue.size());
            for (int i = 0; i < jukeboxChange[0] && start < jukeboxQueue.size(); i++) {
                jukeboxQueue.remove(start);
            }
            jukeboxQueue.addAll(start, jukeboxIncoming);
            jukeboxUpdate = new int[]{start, jukeboxIncoming.size(), jukeboxChange[0]};
            update = jukeboxUpdate;
            jukeboxChange = null;
        }
        send(group, 0x3E, 1, 2, update[0], update[1], update[2]);
    }

    /** A phone joins (or tells its new name or icon): all phones get the list of phones. */
    private void joinJukebox(int group, byte[] user) {
        java.io.ByteArrayOutputStream list = new java.io.ByteArrayOutputStream();
        synchronized (this) {
            jukeboxUsers.removeIf(u -> java.util.Arrays.equals(u, 0, 6, user, 0, 6));
            jukeboxUsers.add(user);
            list.write(2);
            list.write(0);
            list.write(jukeboxUsers.size());
            for (byte[] u : jukeboxUsers) {
                list.writeBytes(u);
            }
        }
        byte[] bytes = list.toByteArray();
        int[] payload = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            payload[i] = bytes[i];
        }
        send(group, 0x3E, payload);
    }

    // ---- The second deck's files (USB2, 0x41) ----
    /**
     * A file of the medium played on the second deck by its index (0x0A [hi, lo] on USB2; the
     * deck's own play, 0x0A with no payload, is the mixer's): the deck plays, and the playing
     * folder and file are told [8, folder + 1, file + 1] as on the first deck.
     */
    private boolean playOnSecondDeck(int cmd, int len, byte[] frame) {
        if (cmd != 0x0A || len != 2) {
            return false;
        }
        int file = (frame[5] & 0xFF) << 8 | frame[6] & 0xFF;
        int folder = 0;
        synchronized (this) {
            playingFile = file;
            deckPlayState = 1;
            while (folder + 1 < folders.size() && firstFile(folder + 1) <= file) {
                folder++;
            }
        }
        send(SOURCE_USB2, 0x15, 8, (folder + 1) >> 8, folder + 1, (file + 1) >> 8, file + 1);
        sendDeckStatus();
        return true;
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

    public synchronized void setTheme(int theme) {
        this.theme = theme;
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
    /** FM reception: 0 stereo, 1 mono. */
    private int fmMono = 0;

    public synchronized int getFmMono() {
        return fmMono;
    }

    /**
     * The tuner's commands: 0x03 status (frequency digits at payload 11-15), 0x05/0x06 a step up
     * or down (50 kHz) and 0x0F/0x11 seek up or down (the next station is 1 MHz on), each reported
     * as 0x33, 0x10/0x12 seek stop, 0x32 preset
     * list (one 0x32 frame a preset), 0x36 store the tuned frequency, 0x37 clear the presets,
     * 0x38 tune a preset (reported as 0x31), 0x40 delete a preset, 0x35 FM reception [0 stereo,
     * 1 mono] set and sent back (no payload asks it). Frequencies travel as five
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
            case 0x05:
            case 0x06:
            case 0x0F:
            case 0x11: {
                int[] tuned = new int[8];
                synchronized (this) {
                    radioFrequency += cmd == 0x05 ? 5 : cmd == 0x06 ? -5 : cmd == 0x0F ? 100 : -100;
                    putDigits(tuned, 2, radioFrequency);
                }
                send(group, 0x33, tuned);
                return true;
            }
            case 0x10:
            case 0x12:
                return true;
            case 0x35:
                synchronized (this) {
                    if ((frame[4] & 0xFF) == 1) {
                        fmMono = frame[5] & 0xFF;
                    }
                }
                send(group, 0x35, getFmMono());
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

    // ---- AM tuner (0x82): the frequency in kHz, sent as six ASCII digits ("000999") ----
    /** Tuned AM frequency in kHz, and the stored AM presets: slot to frequency. */
    private int amFrequency = 999;
    private final java.util.TreeMap<Integer, Integer> amPresets = new java.util.TreeMap<>();

    /**
     * The AM tuner: as the FM one (see radio), with six kHz digits: status 0x03 (digits at
     * payload 11-16), next/previous 0x05/0x06 and seek 0x0F/0x11 (9 kHz on or back, reported as
     * 0x33), preset list 0x32 ([1, slot | 0x40, digits] each), store 0x36, clear 0x37, tune a
     * preset 0x38 (reported as 0x31), delete 0x40.
     */
    private boolean am(int cmd, byte[] frame) {
        int[] reply;
        synchronized (this) {
            switch (cmd) {
                case 0x03:
                    reply = new int[17];
                    reply[0] = playState;
                    reply[2] = volume;
                    reply[3] = maxVolume;
                    putKhz(reply, 11, amFrequency);
                    break;
                case 0x05:
                case 0x06:
                case 0x0F:
                case 0x11:
                    amFrequency += cmd == 0x05 || cmd == 0x0F ? 9 : -9;
                    reply = new int[8];
                    putKhz(reply, 2, amFrequency);
                    cmd = 0x33;
                    break;
                case 0x32:
                    for (java.util.Map.Entry<Integer, Integer> preset : amPresets.entrySet()) {
                        int[] entry = new int[8];
                        entry[0] = 1;
                        entry[1] = preset.getKey() | 0x40;
                        putKhz(entry, 2, preset.getValue());
                        send(SOURCE_AM, 0x32, entry);
                    }
                    return true;
                case 0x36: {
                    int slot = 1;
                    while (amPresets.containsKey(slot)) {
                        slot++;
                    }
                    amPresets.put(slot, amFrequency);
                    reply = new int[8];
                    reply[1] = slot;
                    putKhz(reply, 2, amFrequency);
                    break;
                }
                case 0x37:
                    amPresets.clear();
                    reply = new int[]{0};
                    break;
                case 0x38: {
                    int slot = frame[5] & 0xFF;
                    if (amPresets.containsKey(slot)) {
                        amFrequency = amPresets.get(slot);
                    }
                    reply = new int[8];
                    reply[0] = 1;
                    reply[1] = slot;
                    putKhz(reply, 2, amFrequency);
                    cmd = 0x31;
                    break;
                }
                case 0x40:
                    amPresets.remove(frame[5] & 0xFF);
                    reply = new int[]{0, frame[5] & 0xFF};
                    break;
                default:
                    return cmd == 0x10 || cmd == 0x12;
            }
        }
        send(SOURCE_AM, cmd, reply);
        return true;
    }

    private static void putKhz(int[] payload, int at, int khz) {
        String digits = String.format("%06d", khz);
        for (int i = 0; i < 6; i++) {
            payload[at + i] = digits.charAt(i);
        }
    }

    public synchronized int getAmFrequency() {
        return amFrequency;
    }

    public synchronized java.util.Map<Integer, Integer> getAmPresets() {
        return new java.util.TreeMap<>(amPresets);
    }

    // ---- DAB (0x83): scan, the found stations, the tuned service ----
    public static final int SOURCE_DAB = 0x83;
    /** Stations the next scan finds, the stations found (the speaker's presets), the tuned one. */
    private String[] dabOnAir = {};
    private final List<String> dabStations = new ArrayList<>();
    private int dabTuned = -1;

    /** The stations on air that a scan will find. */
    public synchronized void setDabOnAir(String... names) {
        dabOnAir = names;
    }

    /** The programme type of each station on air, by name. */
    private final java.util.Map<String, String> dabTypes = new java.util.HashMap<>();

    /** The programme type a station on air broadcasts. */
    public synchronized void setDabType(String station, String type) {
        dabTypes.put(station, type);
    }

    public synchronized List<String> getDabStations() {
        return new ArrayList<>(dabStations);
    }

    public synchronized int getDabTuned() {
        return dabTuned;
    }

    /**
     * DAB: 0x3B asks the scan state, answered [1 done, station count]; 0x3C asks the tuned
     * service (see 0x38); scan 0x3A [1, 1] reports [0 scanning, 50 percent] until endDabScan;
     * 0x32 [0] tells the count [0, count], 0x32 [1, from] sends each station from there
     * [1, number, slot, 0 (UTF-8), length, name] and then [15]; 0x38 [slot] tunes a station,
     * told as 0x3C [1, slot, 0, length, name, 0, length, programme type]; 0x40 [slot] deletes one,
     * answered [0, slot] (1 when it holds no such station).
     */
    private boolean dab(int cmd, int len, byte[] frame) {
        switch (cmd) {
            case 0x3B:
                send(SOURCE_DAB, 0x3B, 1, getDabStations().size());
                return true;
            case 0x3C:
                if (getDabTuned() > 0) {
                    sendDabService(getDabTuned());
                }
                return true;
            case 0x3A:
                synchronized (this) {
                    dabStations.clear();
                }
                send(SOURCE_DAB, 0x3B, 0, 50);
                return true;
            case 0x32: {
                List<String> stations = getDabStations();
                if (frame[5] == 0) {
                    send(SOURCE_DAB, 0x32, 0, stations.size());
                    return true;
                }
                for (int i = frame[6] & 0xFF; i < stations.size(); i++) {
                    byte[] name = stations.get(i).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    int[] entry = new int[5 + name.length];
                    entry[0] = 1;
                    entry[1] = i;
                    entry[2] = i + 1;
                    entry[4] = name.length;
                    for (int k = 0; k < name.length; k++) {
                        entry[5 + k] = name[k];
                    }
                    send(SOURCE_DAB, 0x32, entry);
                }
                send(SOURCE_DAB, 0x32, 15);
                return true;
            }
            case 0x38: {
                int slot = frame[5] & 0xFF;
                List<String> stations = getDabStations();
                if (slot < 1 || slot > stations.size()) {
                    return true;
                }
                synchronized (this) {
                    dabTuned = slot;
                }
                sendDabService(slot);
                return true;
            }
            case 0x40: {
                int slot = frame[5] & 0xFF;
                boolean held;
                synchronized (this) {
                    held = slot >= 1 && slot <= dabStations.size();
                    if (held) {
                        dabStations.remove(slot - 1);
                    }
                }
                send(SOURCE_DAB, 0x40, held ? 0 : 1, slot);
                return true;
            }
            default:
                return false;
        }
    }

    /** The scan ends: 100 percent, and the stations on air are found. */
    public void endDabScan() {
        send(SOURCE_DAB, 0x3B, 0, 100);
        synchronized (this) {
            dabStations.addAll(java.util.Arrays.asList(dabOnAir));
        }
        send(SOURCE_DAB, 0x3B, 1, getDabStations().size());
    }

    private void sendDabService(int slot) {
        String station = getDabStations().get(slot - 1);
        byte[] name = station.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] pty;
        synchronized (this) {
            pty = dabTypes.getOrDefault(station, "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        int[] service = new int[6 + name.length + pty.length];
        service[0] = 1;
        service[1] = slot;
        service[3] = name.length;
        for (int k = 0; k < name.length; k++) {
            service[4 + k] = name[k];
        }
        service[5 + name.length] = pty.length;
        for (int k = 0; k < pty.length; k++) {
            service[6 + name.length + k] = pty[k];
        }
        send(SOURCE_DAB, 0x3C, service);
    }

    // ---- Sound capsule (function 0x0A) ----
    public static final int SOURCE_CAPSULE = 0x0A;
    /** The sound capsule's free space in bytes. */
    private int capsuleSpace = 0;

    public synchronized void setCapsuleSpace(int bytes) {
        capsuleSpace = bytes;
    }

    /** On the sound capsule, the speaker tells its space: 0x4B [0, four bytes big-endian]. */
    private void capsule() {
        int space;
        synchronized (this) {
            if (source != SOURCE_CAPSULE) {
                return;
            }
            space = capsuleSpace;
        }
        send(SOURCE_CAPSULE, 0x4B, 0, space >>> 24, space >> 16 & 0xFF, space >> 8 & 0xFF, space & 0xFF);
    }

    // ---- Recording (group 0, 0x10): the speaker records its source to a storage ----
    /** The recording's source and storage, its state (0 none, 1 recording, 0xFF done) and start. */
    private int[] recording = {0, 0};
    private int recordState = 0;
    private long recordStart = 0;

    /** The speaker's own stop of its recording; the app is told. */
    public void stopRecording() {
        record(0, 0, 0);
    }

    /**
     * [1, source, storage] starts recording, [0, ...] stops it, other actions change nothing; the
     * state is told [source, storage, state, time recorded as "mm:ss"].
     */
    private void record(int action, int source, int storage) {
        int[] told = new int[8];
        synchronized (this) {
            if (action == 1) {
                recording = new int[]{source, storage};
                recordStart = System.currentTimeMillis();
                recordState = 1;
            } else if (recordState == 1) {
                recordState = 0xFF;
            }
            long seconds = (System.currentTimeMillis() - recordStart) / 1000;
            String time = String.format("%02d:%02d", seconds / 60, seconds % 60);
            told[0] = recording[0];
            told[1] = recording[1];
            told[2] = recordState;
            for (int i = 0; i < 5; i++) {
                told[3 + i] = time.charAt(i);
            }
        }
        send(0x00, 0x10, told);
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
            if (source == SOURCE_BLUETOOTH) {
                // On the Bluetooth source the status carries the battery: charging bit, level, maximum.
                status[1] = charging ? 1 : 0;
                status[2] = batteryLevel;
                status[3] = batteryMax;
            }
        }
        send(getSource(), 0x03, status);
    }

    /** TV speakers (rear, woofer) linked to the speaker, as 0x5B tells. */
    private volatile boolean tvSpeakers = false;

    public void setTvSpeakers(boolean tvSpeakers) {
        this.tvSpeakers = tvSpeakers;
    }

    /** Battery level of its maximum, -1 for a speaker without a battery. */
    private int batteryLevel = -1;
    private int batteryMax = -1;
    private boolean charging = false;

    public synchronized void setBattery(int level, int max, boolean charging) {
        this.batteryLevel = level;
        this.batteryMax = max;
        this.charging = charging;
    }

    /**
     * Features, LEN 0x41 (0x65 with rows beyond 15): flags (no extended or module information, so
     * the handshake ends here), two unused bytes, the repeat modes (one, folder, all), one unused byte, the feature
     * grid; frame byte 50, inside the grid, is read as the maximum volume (50 or 100).
     */
    private void sendFeatures() {
        int[] features;
        synchronized (this) {
            int rows = 15;
            for (int i = 60; i < featureGrid.length; i++) {
                rows = featureGrid[i] != 0 ? 24 : rows;
            }
            features = new int[5 + rows * 4];
            features[3] = 0x07;
            features[1] = djEffects ? 1 : 0;
            for (int i = 0; i < rows * 4; i++) {
                features[5 + i] = featureGrid[i] & 0xFF;
            }
            features[45] = maxVolume;
            if (slotFlags != null) {
                features[0] = 0x01;
            }
            if (ready) {
                features[0] |= 0x08;
            }
            if (!modules.isEmpty()) {
                features[0] |= 0x04;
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

    // ---- Party link: multi play mode (0x5E), stereo / dual play pairing (0x48) ----
    /** Multi play mode as 0x5E carries it (0 off, 2 on); the partner speaker's name, null none; pairing on; this speaker's side (0 left, 1 right). */
    private int multiPlayMode = 0;
    private String partner;
    private boolean pairing = false;
    private int side = 0;

    /** The speaker that pairs with this one when asked (0x48 [1, mode]); null: none comes. */
    public synchronized void setPartner(String partner) {
        this.partner = partner;
    }

    /** The partner's feature bits (bit 2: it tells whether the pair plays), told after its name; 0: none told. */
    private int partnerFeatures = 0;

    public synchronized void setPartnerFeatures(int features) {
        this.partnerFeatures = features;
    }

    /** Linked on the speakers themselves, before the app asks. */
    public synchronized void setPairing(boolean pairing) {
        this.pairing = pairing;
    }

    public synchronized int getMultiPlayMode() {
        return multiPlayMode;
    }

    public synchronized boolean isPairing() {
        return pairing;
    }

    public synchronized int getSide() {
        return side;
    }

    /**
     * 0x5E [mode] sets multi play and tells it back. 0x48 [1, mode] pairs with the partner,
     * [1, 1, side] puts this speaker on the given side, [0, x] ends the pairing; each is told
     * back: [1, side, 0, name length, name (, partner features, 0 = the pair plays)] paired,
     * [1, side] waiting for a partner, [0, 0] off. 0x48 [] asks for the state.
     */
    private boolean partyLink(int cmd, int len, byte[] frame) {
        if (cmd == 0x5E && len == 1) {
            synchronized (this) {
                multiPlayMode = frame[5] & 0xFF;
            }
            send(getSource(), 0x5E, frame[5] & 0xFF);
            return true;
        }
        if (cmd != 0x48 || len == 1) {
            return false;
        }
        int[] reply;
        synchronized (this) {
            if (len >= 2) {
                pairing = frame[5] == 1;
            }
            if (len == 3) {
                side = frame[7];
            }
            if (!pairing) {
                reply = new int[]{0, 0};
            } else if (partner == null) {
                reply = new int[]{1, side};
            } else {
                byte[] name = partner.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                reply = new int[4 + name.length + (partnerFeatures != 0 ? 2 : 0)];
                reply[0] = 1;
                reply[1] = side;
                reply[3] = name.length;
                for (int i = 0; i < name.length; i++) {
                    reply[4 + i] = name[i];
                }
                if (partnerFeatures != 0) {
                    reply[4 + name.length] = partnerFeatures;
                }
            }
        }
        send(getSource(), 0x48, reply);
        return true;
    }

    // ---- File transfer (group 0x0E): a recording sent to a pad, taken unframed ----
    /** The files taken, in order; the one coming and the bytes of it still to come. */
    private final List<byte[]> files = new ArrayList<>();
    private java.io.ByteArrayOutputStream fileComing = null;
    private int fileLeft = 0;
    /** Set: the speaker refuses a file with the 0x02 result [1] (unsupported format). */
    private boolean fileRefused = false;

    public synchronized void setFileRefused(boolean refused) {
        this.fileRefused = refused;
    }

    public synchronized List<byte[]> getFiles() {
        return new ArrayList<>(files);
    }

    /** Held: a whole file is answered only once let go (as a speaker busy storing it). */
    private volatile java.util.concurrent.CountDownLatch fileAnswer = new java.util.concurrent.CountDownLatch(0);

    public void holdFileAnswer() {
        fileAnswer = new java.util.concurrent.CountDownLatch(1);
    }

    public void letFileAnswer() {
        fileAnswer.countDown();
    }

    /**
     * 0x00 [id, first pad, length (4 bytes)] asks to take a file: answered 0x00 [0] (ready), after
     * which the file comes unframed, or 0x02 [1] when refused.
     */
    private void fileRequest(int cmd, int len, byte[] frame) {
        if (cmd != 0x00 || len != 6) {
            return;
        }
        boolean refused;
        synchronized (this) {
            refused = fileRefused;
            if (!refused) {
                fileLeft = (frame[7] & 0xFF) << 24 | (frame[8] & 0xFF) << 16 | (frame[9] & 0xFF) << 8 | (frame[10] & 0xFF);
                fileComing = new java.io.ByteArrayOutputStream();
            }
        }
        if (refused) {
            send(0x0E, 0x02, 1);
        } else {
            send(0x0E, 0x00, 0);
        }
    }

    /** Takes the file bytes at the front of buf while a file is coming; once whole, answers 0x01 [0] (stored). */
    private int takeFile(byte[] buf, int count) {
        int taken;
        boolean whole;
        synchronized (this) {
            if (fileLeft <= 0) {
                return count;
            }
            taken = Math.min(count, fileLeft);
            fileComing.write(buf, 0, taken);
            fileLeft -= taken;
            whole = fileLeft == 0;
            if (whole) {
                files.add(fileComing.toByteArray());
            }
        }
        System.arraycopy(buf, taken, buf, 0, count - taken);
        if (whole) {
            try {
                fileAnswer.await();
            } catch (InterruptedException e) {
                return count - taken;
            }
            send(0x0E, 0x01, 0);
        }
        return count - taken;
    }
}
