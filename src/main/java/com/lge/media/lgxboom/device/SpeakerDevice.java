/*
 * Keeps all the known state of one speaker reached over Bluetooth. This covers its identity, the
 * features it reports, and the state of playback, folders and files, the radio and DAB tuner,
 * sound effects, lighting themes, alarms, jukebox, DJ and karaoke. Almost every member is a plain
 * setter or getter on one field, so the class holds no protocol logic of its own. The few methods
 * with rules keep lists unique by channel or id, turn source codes and flag indexes into array
 * slots, guard most indexed reads so out-of-range lookups give null, false or -1, and derive a
 * model code by matching the Bluetooth name against the ModelGroup code strings. Reset methods
 * such as resetJukebox, resetRadioStations, resetAlarms and clearSongs return whole groups of
 * fields to their starting values, and no method is synchronized.
 */
package com.lge.media.lgxboom.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.provider.Settings;

import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.device.djmode.DjModeEntry;
import com.lge.media.lgxboom.device.djmode.DjModeItem;
import com.lge.media.lgxboom.device.filelist.DeviceFileItem;
import com.lge.media.lgxboom.device.folderlist.FolderItem;
import com.lge.media.lgxboom.device.karaoke.VocalEffect;
import com.lge.media.lgxboom.device.lightingeffect.pattern.LedPatternItem;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.TabEntry;
import com.lge.media.lgxboom.device.multijukebox.JukeboxEntry;
import com.lge.media.lgxboom.device.multijukebox.JukeboxListener;
import com.lge.media.lgxboom.device.multijukebox.MultiJukeboxInfo;
import com.lge.media.lgxboom.device.radio.RadioPreset;
import com.lge.media.lgxboom.device.radio.RadioStation;
import com.lge.media.lgxboom.device.soundeffect.EqPreset;
import com.lge.media.lgxboom.device.soundeffect.SoundEffectItem;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.settings.alarmnsleep.AlarmInfo;
import com.lge.media.lgxboom.settings.firmware.AlarmItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * 스피커 1개 정보 관리
 */
public class SpeakerDevice {
    /**
     * Rows of 24 channel cells, created by initGroupMatrix and null until then or after it is
     * given no rows; isGroupChannelSet reaches a row of it through groupIndexes, and the other
     * group cell methods index it directly.
     */
    private boolean[][] groupMatrix;
    private AlarmInfo alarmInfo;
    private int trackIndex;
    private int sourceIndex;
    /**
     * Array held by reference from setEqBands and handed back unchanged by getChannelLevels, so
     * the caller and this object share one array; null until set.
     */
    private int[] eqBands;
    private int volumeStep;
    /**
     * resetAlarms puts this back to -1, while a new object starts with 0.
     */
    private int dialogIndex;
    private boolean alarmFlag;
    /**
     * Counter raised only by incrementLoadedAlarmCount and zeroed by resetAlarms; it is kept apart
     * from alarmItems.size(), and addAlarmItem does not change it.
     */
    private int loadedAlarmCount;
    /**
     * Counter raised only by incrementSelectedCount and zeroed by resetAlarms and
     * clearSelectedAlarms; addSelectedAlarm leaves it alone, so it can differ from
     * selectedAlarms.size().
     */
    private int selectedAlarmCount;
    private String productName;
    private boolean headerFlag;
    private boolean flagValue;
    /**
     * Stored and read as given; resetJukebox puts it back to 0.
     */
    private long lastSeenTime;
    private String modelName;
    private String modelSuffix;
    private EqPreset eqPreset;
    /**
     * Name set through setDeviceName and read by getDeviceName, null until set; the Bluetooth name
     * taken in the constructor is kept separately in deviceName.
     */
    private String displayName;
    /**
     * Starts at 7 and is replaced as a whole by setCodecType; nothing here interprets the value.
     */
    private byte codecType = 7;
    private int position = -1;
    private String subName = "";
    private boolean connected = false;
    private boolean powerOn = false;
    private boolean playing = false;
    private boolean runFlag = false;
    private boolean holdFlag = false;
    private BasePlaybackService.RepeatMode repeatMode = BasePlaybackService.RepeatMode.NONE;
    /**
     * setRepeatFlag and isRepeatModeEnabled index this array by RepeatMode.getValue(), and
     * getRepeatModeCount reports its length of 4. The elements are the RepeatMode constants
     * themselves, not copies, so an enabled state set through one SpeakerDevice is what every
     * other holder of those constants sees.
     */
    private BasePlaybackService.RepeatMode[] repeatModes = new BasePlaybackService.RepeatMode[]{BasePlaybackService.RepeatMode.NONE, BasePlaybackService.RepeatMode.ONE, BasePlaybackService.RepeatMode.FOLDER, BasePlaybackService.RepeatMode.ALL};
    private boolean repeatFlag = false;
    /**
     * -1 stands for no playing item; setPlaybackIndex writes it, getPlaybackIndex reads it and
     * clearPlayIndex puts it back to -1.
     */
    private int currentPosition = -1;
    private String clockTimeText = "";
    /**
     * Starts at "00:00"; resetTimes and resetJukebox both restore that text.
     */
    private String durationText = "00:00";
    private String sourceText = "";
    private int albumIndex = -1;
    private int songIndex = -1;
    /**
     * One value per source code: getSourceValue and setSourceValue map the codes 16, 48, 64, 65
     * and 66 to slots 0 to 4 in that order.
     */
    private int[] sourceValues = new int[5];
    private boolean shuffleFlag = false;
    private boolean seekFlag = false;

    /**
     * Folder browsing position and paging offset; clearSongs puts them back to -1 and 0 and
     * empties folderList.
     */
    private int folderPosition = -1;
    private int folderOffset = 0;
    private int filePosition = -1;
    private List<FolderItem> folderList = new ArrayList<FolderItem>();

    /**
     * File list state beside the folder list; clearSongs puts the folder index and offset back to
     * -1 and 0 and empties fileList.
     */
    private int fileFolderIndex = -1;
    private int fileOffset = 0;
    private List<DeviceFileItem> fileList = new ArrayList<DeviceFileItem>();

    /**
     * Search state of the tuner screens; resetRadio clears the search and preset text, sets
     * stationIndex to -1 and turns the stop and pause flags off.
     */
    private String searchText = "";
    private int stationIndex = -1;
    private String presetText = "";
    /**
     * Starts at 50 and changes only through setVolumeLevel.
     */
    private int volumeLevel = 50;
    /**
     * Kept with one entry per channel and sorted by addRadioPreset; removeRadioPreset deletes by
     * channel and clearRadioPresets empties it.
     */
    private List<RadioPreset> radioPresets = new ArrayList<RadioPreset>();
    private boolean stopFlag = false;
    private boolean pauseFlag = false;
    private boolean folderFlag = true;

    /**
     * Tuner fields that resetRadioStations puts back to these starting values, together with
     * emptying radioStations and turning radioManual off.
     */
    private String fmText = "";
    private String amText = "";
    private int fmPosition = 0;
    private int amPosition = 0;
    private boolean radioManual = false;
    /**
     * Kept with one entry per channel and sorted by addRadioStation, which also renumbers preset
     * slots while radioManual is false.
     */
    private List<RadioStation> radioStations = new ArrayList<RadioStation>();
    private int radioBand = 1;
    private int radioFrequency = 0;
    private int radioStep = 0;

    private int trackCount = 0;
    private boolean eqFlag = false;
    /**
     * Starts at 40 and changes only through setMaxVolume; nothing here clamps volume against it.
     */
    private int maxVolume = 40;
    private int volume = 0;
    private int balanceLevel = 0;
    private boolean selectedFlag = false;
    private boolean ledOn = false;
    /**
     * Id matched against SoundEffectItem.id by getSelectedFolderName; it is not a list position.
     */
    private int soundEffectIndex = 2;
    /**
     * Three values reached by setEqValue and getEqValue; only the upper bound of an index is
     * checked there.
     */
    private int[] eqValues = new int[3];
    private List<SoundEffectItem> soundEffects = new ArrayList<SoundEffectItem>();
    /**
     * Two values reached by setEqTemp and getEqTemp, with the same upper-bound-only index check as
     * eqValues.
     */
    private int[] eqTemp = new int[2];
    private boolean eqEnabled = false;

    /*
        sound effect dsp control
     */
    private int[] eqMinLevels = new int[]{-5, -5, -5};
    /**
     * Upper limits that pair slot by slot with eqMinLevels; both start at -5 to 5 for each of the
     * three slots and are replaced one slot at a time by setEqMaxLevel and setEqMinLevel.
     */
    private int[] eqMaxLevels = new int[]{5, 5, 5};

    private boolean alarmOn = false;
    /**
     * Written by setAlarmTime and read by getAlarmTime; starts at "00:00:00".
     */
    private String clockText = "00:00:00";
    /**
     * Starts at 100; setBrightness writes it and getAlarmDelay reads it.
     */
    private int brightness = 100;
    private String sleepTime = null;
    /**
     * Null until setAlarmTitle stores a title; getAlarmTitle reads it back.
     */
    private String sleepText = null;
    private boolean demoFlag = false;
    /**
     * lastText is written by setFolderName and read by getFolderName; nextText on the next line is
     * written by setFileName and read by getFileName. clearSongs keeps both.
     */
    private String lastText = "";
    private String nextText = "";
    private int gainLevel = 100;

    /**
     * Feature switches, all false until their setters run; each has a matching is...Supported
     * getter, except clockSupported, sleepSupported and demoSupported, which only isClockSupported
     * and isSleepSupported read among the shown getters.
     */
    private boolean eqSupported = false;
    private boolean lightingSupported = false;
    private boolean radioSupported = false;
    private boolean alarmSupported = false;
    private boolean karaokeSupported = false;
    private boolean djModeSupported = false;
    private boolean jukeboxSupported = false;
    private boolean usbSupported = false;
    private boolean clockSupported = false;
    private boolean sleepSupported = false;
    private boolean demoSupported = false;
    /**
     * 26 flags addressed by setFlagAt, isFlagAt and clearFlags; isGroupChannelSet consults flags
     * 18, 19 and 20.
     */
    private boolean[] buttonFlags = new boolean[26];
    /**
     * 26 rows of 32 cells; setChannelMatrixValue and isCellSet check the row but not the column.
     */
    private boolean[][] channelMatrix = new boolean[26][32];
    private boolean micConnected = false;
    private boolean micEcho = false;
    private boolean voiceCanceller = false;
    private boolean keyChanger = false;
    private boolean albumFlag = false;
    private boolean readyFlag = false;
    private boolean busy = false;
    private boolean pending = false;
    /**
     * For each of 26 flag indexes, the groupMatrix row that isGroupChannelSet reads; values are
     * not checked against the row count.
     */
    private int[] groupIndexes = new int[26];
    /**
     * Filled by the constructor with 8 arrays of 8 flags, 64 slots in all, addressed as index / 8
     * and index % 8.
     */
    private List<boolean[]> slotGroups = new ArrayList<boolean[]>();
    private boolean overrideFlag = false;
    private boolean repeatAllFlag = false;
    /**
     * 26 flags written by setAlarmSlot and read by isYPresent, neither of which checks the index.
     */
    private boolean[] alarmSlots = new boolean[26];
    /**
     * alarmItems holds every loaded item and selectedAlarms the chosen ones; clearSelectedAlarms
     * unchecks the loaded items, and resetAlarms empties both lists.
     */
    private List<AlarmItem> alarmItems = new ArrayList<AlarmItem>();
    private List<AlarmItem> selectedAlarms = new ArrayList<AlarmItem>();
    private boolean fileFlag = false;
    private int alarmHour = 0;
    private int itemStep = 0;
    /**
     * Running sum of the size strings of selected items, added in addSelectedAlarm and zeroed by
     * clearSelectedAlarms and resetAlarms; int arithmetic wraps on overflow.
     */
    private int selectedTotalSize = 0;
    /**
     * Only the reference is kept; nothing in this class starts, cancels or replaces it except
     * setTimer.
     */
    private Timer timer = null;
    private boolean echoFlag = true;
    private boolean overlayFlag = false;
    private int maxBrightness = 255;
    /**
     * Four values always kept within 0 to 15 by setLevelBand; getLevelBand answers -1 for an index
     * outside 0 to 3.
     */
    private int[] levelBands = new int[4];
    private int colorIndex = 0;
    private boolean selectedOn = false;

    /**
     * Browse state for presets and folders; clearBrowseFolders puts folderSlot and folderGroup
     * back to -1 and 0 but leaves browseIndex and browseTimeText.
     */
    private int presetSlot = -1;
    private int presetGroup = -1;
    private int folderSlot = -1;
    private int folderGroup = 0;
    private int browseIndex = -1;
    private List<FolderItem> browseFolders = new ArrayList<FolderItem>();
    private String browseTimeText = "00:00";

    // DJ cross-fader position, 0-based (0x45 reports it 1-based)
    private int crossFader = 0;
    // Cross-fader position sent and not yet confirmed (255 = none)
    private int pendingCrossFader = 255;
    private int minLevel = 100;
    private int midLevel = 100;
    private int highLevel = 255;
    private int topLevel = 255;
    private boolean lockFlag = false;
    private boolean gridFlag = false;
    private boolean soundFlag = false;
    private boolean alarmValue = true;
    /**
     * resetPairedInfo puts soundFlag, alarmValue, the paired name and model and all eight band
     * flags back to these starting values.
     */
    private String pairedName = null;
    /**
     * Set from the paired name by detectModel in setPairedName, so it holds a ModelGroup result or
     * 240; resetPairedInfo sets it to -1.
     */
    private int pairedModel = -1;
    private boolean[] bandFlags = new boolean[8];
    private boolean enabledState = true;
    private int modeIndex = 0;
    private int ledPatternId = 0;
    /**
     * ledPatterns holds every known pattern and selectedLedPatterns the chosen ones;
     * selectLedPattern stores the same objects in both, so checking a pattern through one list is
     * seen in the other.
     */
    private List<LedPatternItem> ledPatterns = new ArrayList<LedPatternItem>();
    private List<LedPatternItem> selectedLedPatterns = new ArrayList<LedPatternItem>();
    /**
     * Each tab list is filled by id from one BluetoothConstants list: addDefaultTheme,
     * addPresetTheme, addThemeSelection and addThemeEntry, and each has its own clear method.
     */
    private List<TabEntry> defaultThemeTabs = new ArrayList<TabEntry>();
    private List<TabEntry> presetThemeTabs = new ArrayList<TabEntry>();
    private List<TabEntry> rhythmThemeTabs = new ArrayList<TabEntry>();
    private List<TabEntry> mystyleThemeTabs = new ArrayList<TabEntry>();
    private int themeModeIndex = 0;
    private int themeColorIndex = 0;
    private int themeSpeedIndex = 0;
    private boolean powerFlag = true;
    private boolean stateFlag = true;
    private boolean countFlag = false;
    private int cacheSize = 0;
    private int repeatCount = 0;
    private boolean clearFlag = false;
    private boolean supportedOverride = false;
    /**
     * Set by generateDeviceId or setVirtualAddress; getVirtualAddress only hands it out when it
     * has at least 17 characters.
     */
    private String virtualAddress = null;
    private boolean playFlag = false;
    private int jukeIndex = -1;
    private int jukeCount = -1;
    private int multiOffset = 0;
    private int multiSlot = 0;
    private boolean muteOn = false;
    private boolean multiOn = false;
    private boolean multiReady = false;
    /**
     * Multi play values stored by their setters with no range checks; the starting max of 255, min
     * of 0 and gain of -128 are replaced as reported.
     */
    private int multiVolume = 0;
    private int multiBalance = 0;
    private int multiFade = 30;
    private int multiMax = 255;
    private int multiMin = 0;
    private int multiBass = -15;
    private int multiTreble = 6;
    private int multiGain = -128;
    private boolean djReady = false;
    private boolean djOn = false;
    private boolean djLinked = false;
    private int modelCode = -1;
    private boolean karaokeOn = false;
    private boolean karaokeReady = false;

    /**
     * jukeboxTracks is the list received from the speaker and jukeboxQueue a working copy;
     * copyTracksToQueue and copyQueueToTracks move the same track objects between them.
     */
    private List<MultiJukeboxInfo> jukeboxTracks = new ArrayList<MultiJukeboxInfo>();
    /**
     * Jukebox list counters that resetJukebox restores: listTotalCount to -1, updateTotal to 0,
     * jukeEnd to 0, updateCount to -1 and updateReceived to 0, partly unlike the values a new
     * object starts with.
     */
    private int listTotalCount = -1;
    private int updateTotal = -1;
    private int updateStart = -1;
    private int jukeEnd = -1;
    private boolean listReceiving = false;
    private int jukeMode = 0;
    private int updateReceived = 0;
    private int updateCount = -1;
    private List<MultiJukeboxInfo> jukeboxQueue = new ArrayList<MultiJukeboxInfo>();
    private boolean jukeShuffle = false;
    private boolean listReady = false;
    /**
     * Null until setJukeListener; resetJukebox clears it through clearJukeListener.
     */
    private JukeboxListener jukeboxListener = null;
    private List<JukeboxEntry> jukeboxEntries = new ArrayList<JukeboxEntry>();
    private MultiJukeboxInfo currentJukeboxTrack = null;
    private boolean jukeboxSending = false;
    /**
     * cacheIndex and cacheCount are only stored and read; resetJukebox does not touch them.
     */
    private int cacheIndex = 409600;
    private int cacheCount = -1;

    private List<DjModeItem> djItems = new ArrayList<DjModeItem>();
    private List<DjModeItem> djReactionItems = new ArrayList<DjModeItem>();
    private List<DjModeItem> djCrowdItems = new ArrayList<DjModeItem>();
    private List<DjModeItem> djArtistItems = new ArrayList<DjModeItem>();
    private List<DjModeEntry> djEntries = new ArrayList<DjModeEntry>();
    /**
     * DJ values stored by their setters with no checks against djMin and djMax, which start at -4
     * and 4.
     */
    private int djVolume = 0;
    private int djMin = -4;
    private int djMax = 4;
    private int djLevel = 255;
    private boolean djStarted = false;
    private boolean djPaused = false;
    private boolean djSynced = false;
    private int djIndex = -1;
    private int djTempo = 0;
    private int djPitch = 0;
    private int djKey = 0;
    private int djEffect = 0;

    private List<VocalEffect> vocalEffects = new ArrayList<VocalEffect>();
    /**
     * Null until setPresetData; getPresetMinute then answers 0 and isPresetFlagSet false.
     */
    private ScanMap scanMap = null;
    private boolean karaokeOpen = false;
    private boolean karaokeStandby = false;
    private boolean karaokeLocked = false;
    private boolean karaokeDone = false;
    private int karaokeBufferSize = 409600;
    private int karaokeIndex = -1;
    private boolean karaokeBusy = false;
    /**
     * Mic, echo and vocal gain each carry a current value, a range starting at -15 to 6 and a
     * target starting at -128; the setters store all of them without range checks.
     */
    private int micGain = 0;
    private int micGainMin = -15;
    private int micGainMax = 6;
    private int micGainTarget = -128;
    private int echoGain = 0;
    private int echoGainMin = -15;
    private int echoGainMax = 6;
    private int echoGainTarget = -128;
    private int vocalGain = 0;
    private int vocalGainMin = -15;
    private int vocalGainMax = 6;
    private int vocalGainTarget = -128;
    private boolean karaokeActive = false;
    /**
     * Raised by setFlagAt for each in-range write, whether or not the value changes; clearFlags
     * does not count.
     */
    private int buttonFlagChangeCount = 0;
    private boolean recordFlag = false;
    private boolean alarmTimerFlag = false;
    private int scoreValue = 0;
    private int scoreLevel = 0;
    private boolean labelFlag = false;
    private boolean recordOn = false;
    private boolean recordDone = false;
    private boolean recordLinked = false;
    private boolean recordLocked = false;
    private boolean recordPending = false;
    /**
     * Boxed flags appended by addCheckedState; getCheckedState answers false for an index outside
     * the list.
     */
    private List<Boolean> checkedStates = new ArrayList<Boolean>();
    private List<DjModeItem> djExtraItems = new ArrayList<DjModeItem>();
    private int lightLevel = 255;
    /**
     * Appended by addLevel and changed in place by setLevel, which only touches existing
     * positions.
     */
    private List<Integer> levels = new ArrayList<Integer>();
    private int outputLevel = 255;
    private int streamBufferSize = 409600;
    private int streamIndex = 0;
    private boolean dwFlag = false;
    private boolean dwOn = false;
    private int streamMode = 0;
    private String hwVersion = "";
    private String fwVersion = "";
    /**
     * The Bluetooth device, its name and its address are fixed in the constructor and never
     * reassigned.
     */
    private BluetoothDevice bluetoothDevice;
    private String deviceName;
    private String deviceAddress;

    // result text of the last radio preset save, delete or clear (tuner 0x36, 0x37, 0x40)
    private String presetMessage = "";

    // Title the player shows for the recording it started
    private String recordingTitle = "";

    // DJ pad last touched in the pad screens
    private int selectedPad = -1;

    // Folder picked in the folder list; the parser files sub-folder entries (0x15 sub 7) under it
    private int selectedFolderIndex = -1;
    // Copy progress offset from the 0x11 frame (byte 9)
    private int copyPercent = 0;
    // Copy frame type byte of the 0x11 frame (byte 8); the player resets it to 100 when a copy ends
    private int copyProgress = 0;
    // Battery level from the Bluetooth source status (0x07/0x03 byte 7)
    private int batteryLevel = -1;
    // Battery full scale from the Bluetooth source status (byte 8)
    private int batteryMax = 0;
    // Charging bit of the Bluetooth source status (byte 6 bit 0)
    private boolean charging = false;
    // Extra battery state of the Bluetooth source status; cleared on each status frame
    private int batteryState = 0;
    // Source the alarm plays from, as the speaker reports it (0D/0C byte 10)
    private int alarmSource = 0;
    // Set when the jukebox screen enters the jukebox or asks for edit mode (62 {6,1}); the next 62/01/02 frame answers it by ending edit mode (62 {6,0})
    private boolean listResetPending = false;
    // Display name of the current source, set by the parser whenever the source changes
    private String frameTag = "";
    // List layout of the CD source from its 0x07 frame: -1 unknown, 0 tracks, 1 folders, -2 no disc
    private int discType = -1;
    // A DAB preset page request is in flight (0x83/0x32)
    private boolean dabRequesting = false;
    // DAB scan state (0x83/0x3B byte 5)
    private int dabScanState = 0;
    // DAB scan progress (0x83/0x3B sub 0, byte 6)
    private int dabScanProgress = 0;
    // Stations found by the last DAB scan (0x83/0x3B sub 1, byte 6)
    private int dabScanResultCount = 0;
    // Service label of the tuned DAB station (0x83/0x3C)
    private String dabServiceName = "";
    // Dual play twin mode chosen in the dual play screen
    private boolean twinMode = false;
    // Pad set the speaker reports as active (0x52)
    private int djSlot = 0;
    // Pad mode of the pad list the speaker sent (0x4D byte 5)
    private int djPadMode = 0;
    // Artist of the track playing on the speaker (no frame of the parser carries it yet)
    private String artistName = "";
    // Artist of the track playing from the second USB (no frame of the parser carries it yet)
    private String secondaryArtistName = "";
    // The speaker shows its folder list (0x18, byte 5)
    private boolean folderBrowsing = false;
    // Karaoke slot whose bit the reply to 0x2B carries; cleared after that reply
    private int karaokeSlot = -1;
    // Microphone volume (0x57 byte 5)
    private int micVolume = 0;
    // Microphone volume maximum (0x57 byte 6)
    private int maxMicVolume = 0;
    // Microphone echo mode 0..2 (0x58)
    private int echoMode = 0;
    // The user is dragging a level control; replies then update the state without a notice
    private boolean adjusting = false;
    // A level change was sent and its confirming reply is awaited
    private boolean active = false;
    // The 0D level dialogs are dragging a level; replies then update the state without a notice
    private boolean applyingSettings = false;
    // A 0D level change was sent and its confirming reply is awaited
    private boolean waitingForConfirm = false;
    // A list transfer was aborted (0x15 sub 15 sent) and its acknowledgement is awaited
    private boolean abortRequested = false;
    // The key changer sent a change and waits for the speaker
    private boolean keyChangeRequested = false;
    // Microphone state the karaoke screen last showed
    private boolean lastMicConnected = false;
    // The jukebox screen takes playback status updates (off while seeking)
    private boolean statusUpdates = true;
    // A jukebox volume key is being held
    private boolean seekBusy = false;
    // The held jukebox volume key repeats
    private boolean repeatSeek = false;
    // A player volume key is being held
    private boolean volumeKeyHeld = false;
    // The held player volume key repeats
    private boolean volumeRepeating = false;
    // Volume replies move the player volume bar (off while dragging it)
    private boolean volumeSyncEnabled = true;
    // A radio preset change was sent from the preset list
    private boolean presetUpdating = false;
    // Recording progress shown by the player; reset to 100 when a recording ends
    private int recordingProgress = 100;
    // Recording time shown by the player
    private String recordingTime = "00:00:00";
    // DJ deck play progress
    private int playProgress = 0;
    // The DJ screen refreshes from status replies (off while a control is dragged)
    private boolean autoRefresh = true;
    // Main source paused (status frames 0x03, 0x0A-0x0C)
    private boolean paused = false;
    // Random play of the jukebox (62/03/00)
    private boolean randomPlay = false;
    // EQ mode the speaker reports (0x1F sub 0, byte 6)
    private int eqMode = 0;
    // The speaker answers the extended feature list 00/08 (00/06 byte 5 bit 0)
    private boolean extendedInfo = false;
    // The speaker lists its firmware modules 0C/00 (00/06 byte 5 bit 2)
    private boolean moduleInfo = false;
    // The speaker shows a clock (00/06 byte 7)
    private boolean timeDisplayMode = false;
    // Optical inputs take further settings (00/06 rows 21/22, bit 24)
    private boolean opticalInput = false;
    // DJ mode works on the optical inputs (00/06 rows 21/22, bit 25)
    private boolean djModeOnOptical = false;
    // Karaoke works on the optical inputs (00/06 rows 21/22, bit 26)
    private boolean karaokeOnOptical = false;
    // Further optical input feature (00/06 rows 21/22, bit 27)
    private boolean opticalExtra = false;
    // The disc source plays DVDs (00/06 row 1, bit 24)
    private boolean dvdSupported = false;
    // The portable input is an AUX jack (00/06 row 8, bit 24)
    private boolean auxInput = false;
    // Sound effects feature bit of 00/06 (column 6) or 00/08 (column 8)
    private boolean fxSupported = false;
    // DJ pads come in groups (00/08 column 4)
    private boolean padGroups = false;
    // Voice canceller (00/08 column 5)
    private boolean djPad = false;
    // DJ auto sync (0x5D)
    private boolean autoSync = false;
    // Auto play feature bit (00/08 column 7)
    private boolean autoPlay = false;
    // Sound feature bit (00/08 column 9)
    private boolean soundEnabled = false;
    // Battery saving (0D/07)
    private boolean batterySaving = false;
    // TV remote control (0D/19)
    private boolean tvRemocon = false;
    // Dynamic range control (0D/09)
    private boolean drc = false;
    // Auto power on (0D/1D)
    private boolean autoPower = false;
    // Auto power down (0D/2D)
    private boolean apd = false;
    // Improved sound output (0D/1C)
    private boolean improvedOutput = false;
    // Night mode (0D/1E)
    private boolean nightMode = false;
    // Party mode (0D/20)
    private boolean partyMode = false;
    // Speaker lock (0x10)
    private boolean locked = false;
    // Lock state byte of the 0x10 frame (byte 7)
    private int lockState = 0;
    // One-byte setting of 0D/22
    private boolean trackSetting = false;
    // One-byte setting of 0D/25
    private boolean seekSetting = false;
    // Wireless subwoofer present (0D/28)
    private boolean subwooferConnected = false;
    // The phone is paired as main device (00/16)
    private boolean paired = false;
    // Surround level (00/19)
    private int surroundLevel = 0;
    // The surround level was reported since connecting (00/19)
    private boolean levelReported = false;
    // Counter of the 00/21 reply
    private int extInfoCount = 0;
    // Volume confirmed by the 0x02 reply
    private int alarmAmount = 0;
    // Message text of 62/03/02
    private String jukeboxMessage = "";
    // FM stereo reception (tuner 0x13)
    private boolean fmStereo = false;
    // The optical input is an LG sound sync input (0x3F from D0/D1)
    private boolean lgOptical = false;
    // DJ loop (0x2F)
    private boolean loop = false;
    // DJ mix (0x56)
    private boolean mixOn = false;
    // Real DJ (0x5A)
    private boolean realDj = false;
    // TV speakers (0x5B)
    private boolean djStar = false;
    // DJ sync mode (0x5E)
    private int syncMode = 0;
    // DJ deck one elapsed time (0x4C)
    private int elapsedTime = 0;
    // DJ deck two elapsed time (0x55)
    private int streamPosition = 0;
    // First sampler slot holds a recording (0x60)
    private boolean firstSlotSaved = false;
    // Second sampler slot holds a recording (0x60)
    private boolean secondSlotSaved = false;
    // Name of the first sampler slot (0x60)
    private String firstSlotName = "";
    // Name of the second sampler slot (0x60)
    private String secondSlotName = "";
    // Sampler song selected (0x61 sub 0)
    private boolean songSelected = false;
    // Group play cannot start (no frame of the parser carries it yet)
    private boolean groupPlayUnavailable = false;
    // Group play link state (no frame of the parser carries it yet)
    private int groupState = 0;
    // First byte of the volume reply 0x02, sent back with each volume change
    private int volumeFlags = 0;
    // Pads in each DJ pad group; 0 means the default of 6 (no frame of the parser carries it yet)
    private int padsPerGroup = 0;
    // Percentage of the firmware image sent to the speaker (messages 200/204)
    private int downloadProgress = 0;
    // Size of the firmware image being sent (messages 200/204)
    private int downloadTotal = 0;
    // Error the firmware server returned for the download (message 206)
    private int downloadErrorCode = 0;
    // Track validity slot of 0D/2E (3, 4 or 5)
    private int trackValidity = 0;
    // Multi play mode; 0 is off (no frame of the parser carries it yet)
    private int playMode = 0;
    // Message 76 from the speaker: lighting effect enabled (arg 0) or not
    private boolean effectEnabled = false;
    // The phone may play to the speaker; cleared when the speaker leaves its Bluetooth source
    private boolean playbackEnabled = true;
    // The tuner screens may be used; cleared when the speaker leaves the tuner
    private boolean radioEnabled = true;
    // Channel controls are enabled; cleared when the link is set up
    private boolean channelsEnabled = true;
    // Auto music play hand-over in progress: 0 none, 1 to another speaker, 2 back to this one
    private int handoverMode = 0;
    // Name of the speaker the music is handed over to
    private String handoverName = null;
    // Address of the speaker the music is handed over to
    private String handoverAddress = null;

    /**
     * Reads the name and address from the BluetoothDevice once, so a later rename of that device
     * is not seen by getBluetoothName, detectModel or isSupportedModel, and the device must not be
     * null. The loop then fills slotGroups with 8 arrays of 8 flags, the 64 slots that
     * setSlotGroupFlag and isSlotGroupFlagSet address.
     */
    public SpeakerDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.deviceName = bluetoothDevice.getName();
        deviceAddress = bluetoothDevice.getAddress();
        for (int i = 0; i < 8; i++) {
            slotGroups.add(new boolean[8]);
        }
    }

    // Maps a device name to a model code by its name prefix; 240 when no group matches
    private int detectModel(String originName) {
        // Each code is matched with contains anywhere in the name, and the groups are tried in the
        // fixed order below, so the first hit wins and a name holding codes of two groups gets the
        // earlier group's number. MINI_ONEBODY_2015_19 and LOUD_2020 both give 1. A null name, or
        // one matching only F_AUDIO, falls through to 240.
        if (originName != null) {
            // MINI_LARGE_2015_19 is tried before MINI_SMALL_2015_17, so a name holding "CM9"
            // returns 0 here rather than 2 through the shorter "CM"; a name holding "CM4" matches
            // no large or one-body code and returns 2.
            for (String key : ModelGroup.MINI_LARGE_2015_19.codes) {
                if (originName.contains(key)) {
                    return 0;
                }
            }
            for (String key : ModelGroup.MINI_ONEBODY_2015_19.codes) {
                if (originName.contains(key)) {
                    return 1;
                }
            }
            for (String key : ModelGroup.LOUD_2020.codes) {
                if (originName.contains(key)) {
                    return 1;
                }
            }
            for (String key : ModelGroup.MINI_SMALL_2015_17.codes) {
                if (originName.contains(key)) {
                    return 2;
                }
            }
            for (String key : ModelGroup.PORTABLE_2015_18.codes) {
                if (originName.contains(key)) {
                    return 16;
                }
            }
            for (String key : ModelGroup.PORTABLE_LIGHTING_2018.codes) {
                if (originName.contains(key)) {
                    return 17;
                }
            }
            for (String key : ModelGroup.PORTABLE_PL_SERIES_2020.codes) {
                if (originName.contains(key)) {
                    return 18;
                }
            }
            for (String key : ModelGroup.PORTABLE_PN_SERIES_2020.codes) {
                if (originName.contains(key)) {
                    return 19;
                }
            }
            // SOUNDBAR_2015_18 is tried before SOUNDPLATE_2015, so a "LAP" name returns 48 only
            // when it holds none of the soundbar codes; setModelCode relies on that 48 to refine a
            // reported 32.
            for (String key : ModelGroup.SOUNDBAR_2015_18.codes) {
                if (originName.contains(key)) {
                    return 32;
                }
            }
            for (String key : ModelGroup.SOUNDPLATE_2015.codes) {
                if (originName.contains(key)) {
                    return 48;
                }
            }
            for (String key : ModelGroup.AVR_2016.codes) {
                if (originName.contains(key)) {
                    return 64;
                }
            }
            // The DJ box codes "FJ8" and "RK8" are tried before LOUD_2016_19, whose "FJ" and "RK"
            // they contain. For example a name holding "RK8" returns 81 here, while one holding
            // "RK5" passes on and returns 80 below.
            for (String key : ModelGroup.FREE_STYLE_DJ_BOX_2017_18.codes) {
                if (originName.contains(key)) {
                    return 81;
                }
            }
            for (String key : ModelGroup.LOUD_2016_19.codes) {
                if (originName.contains(key)) {
                    return 80;
                }
            }
        }
        return 240;
    }

    /**
     * Only the upper bound is checked: a negative index reaches ArrayList.get and throws
     * IndexOutOfBoundsException. The same holds for getThemeSelection, getThemeEntry,
     * getDefaultTheme, the DJ item getters, getVocalEffect, getSoundEffect, getLedPattern and
     * getSelectedLedPattern.
     */
    public TabEntry getThemeListItem(int index) {
        return (presetThemeTabs.size() > index) ? presetThemeTabs.get(index) : null;
    }

    public void setDemoOn(boolean flag) {
        this.demoFlag = flag;
    }

    public boolean isReady() {
        return this.readyFlag;
    }

    /**
     * TabEntry 가 0-based index 를 사용하지 않아 ID 로 찾도록 한다.
     * @param themeTabId
     */
    public void addThemeSelection(int themeTabId) {
        // Finds the id with indexOf on a probe TabEntry, so the match rests on TabEntry.equals,
        // then appends the constant list's own element rather than the probe. Unknown ids are
        // dropped, and adding the same id twice stores it twice because nothing checks
        // rhythmThemeTabs first.
        if (BluetoothConstants.rhythmColorThemes.indexOf(new TabEntry(themeTabId)) != -1) {
            rhythmThemeTabs.add(BluetoothConstants.rhythmColorThemes.get(BluetoothConstants.rhythmColorThemes.indexOf(new TabEntry(themeTabId))));
        }
    }

    public void setEqFlag(boolean flag) {
        // Writes eqEnabled, read by isEqEnabled; eqFlag, read by isEqFlagSet, is written by
        // setEqFlagState.
        this.eqEnabled = flag;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public TabEntry getThemeSelection(int index) {
        return (rhythmThemeTabs.size() > index) ? rhythmThemeTabs.get(index) : null;
    }

    /**
     * Read back through isAmbienceActive; starts true.
     */
    public void setPowerFlag(boolean flag) {
        this.powerFlag = flag;
    }

    public boolean isPending() {
        return this.pending;
    }

    /**
     * Always 26, the fixed length of groupIndexes.
     */
    public int getGroupIndexCount() {
        return this.groupIndexes.length;
    }

    /**
     * TabEntry 가 0-based index 를 사용하지 않아 ID 로 찾도록 한다.
     * @param mystyleThemeTabId
     */
    public void addThemeEntry(int mystyleThemeTabId) {
        // Same lookup and append rules as addThemeSelection, but against
        // BluetoothConstants.mystyleThemes and into mystyleThemeTabs.
        if (BluetoothConstants.mystyleThemes.indexOf(new TabEntry(mystyleThemeTabId)) != -1) {
            mystyleThemeTabs.add(BluetoothConstants.mystyleThemes.get(BluetoothConstants.mystyleThemes.indexOf(new TabEntry(mystyleThemeTabId))));
        }
    }

    /**
     * Read back through isAutoPlay; starts true. setAutoPlay writes a different field.
     */
    public void setStateFlag(boolean flag) {
        this.stateFlag = flag;
    }

    /**
     * 0 while groupMatrix is null, otherwise the row count given to initGroupMatrix.
     */
    public int getGridRowCount() {
        return (this.groupMatrix != null) ? this.groupMatrix.length : 0;
    }

    public TabEntry getThemeEntry(int index) {
        return (mystyleThemeTabs.size() > index) ? mystyleThemeTabs.get(index) : null;
    }

    /**
     * Read back through getSoundModeIndex, which returns it as a boolean.
     */
    public void setRunFlag(boolean flag) {
        this.runFlag = flag;
    }

    /**
     * Always 8, since the constructor adds the slot arrays and nothing adds or removes more.
     */
    public int getSlotCount() {
        return this.slotGroups.size();
    }

    public void setThemeModeIndex(int index) {
        this.themeModeIndex = index;
    }

    /**
     * Read back through isSoundModeEnabled.
     */
    public void setHoldFlag(boolean flag) {
        this.holdFlag = flag;
    }

    public void setThemeColorIndex(int index) {
        this.themeColorIndex = index;
    }

    /**
     * Writes repeatFlag, read by isMutedFlag; the overload taking a RepeatMode changes the enabled
     * state of a repeat mode instead.
     */
    public void setRepeatFlag(boolean flag) {
        this.repeatFlag = flag;
    }

    public boolean isEqFlagSet() {
        return eqFlag;
    }

    public int getMaxVolume() {
        return this.maxVolume;
    }

    public void setThemeSpeedIndex(int index) {
        this.themeSpeedIndex = index;
    }

    public void setShuffleFlag(boolean flag) {
        this.shuffleFlag = flag;
    }

    public int getTrackCount() {
        return this.trackCount;
    }

    /**
     * Stored in currentPosition, which getPlaybackIndex reads and clearPlayIndex puts back to -1.
     */
    public void setPlaybackIndex(int index) {
        this.currentPosition = index;
    }

    /**
     * Read back through isFolderLoaded; clearSongs turns it off.
     */
    public void setSeekFlag(boolean flag) {
        this.seekFlag = flag;
    }

    public int getVolumeLevel() {
        // Reads volume, the value written by setVolume. What setVolumeLevel stores is
        // read by getVolumeLevelValue.
        return this.volume;
    }

    public void setAlbumIndex(int index) {
        this.albumIndex = index;
    }

    /**
     * Read back through isSoundEffectSelected; resetRadio turns it off.
     */
    public void setStopFlag(boolean flag) {
        this.stopFlag = flag;
    }

    public int getBalance() {
        return balanceLevel;
    }

    public void setSongIndex(int index) {
        this.songIndex = index;
    }

    /**
     * Read back through isFolderSelectedFlag; resetRadio turns it off.
     */
    public void setPauseFlag(boolean flag) {
        this.pauseFlag = flag;
    }

    /**
     * Both bounds are checked, so -1 or any index past the end gives null.
     */
    public FolderItem getFolder(int index) {
        return (index > -1 && folderList.size() > index) ? folderList.get(index) : null;
    }

    public void setFolderFlag(boolean flag) {
        this.folderFlag = flag;
    }

    public boolean isLedOn() {
        return ledOn;
    }

    public void setFolderPosition(int position) {
        this.folderPosition = position;
    }

    public void setFileFlag(boolean flag) {
        this.fileFlag = flag;
    }

    public boolean isSelectedFlag() {
        return selectedFlag;
    }

    public void setFolderOffset(int offset) {
        this.folderOffset = offset;
    }

    public void setAlarmFlag(boolean flag) {
        this.alarmFlag = flag;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    /**
     * Reads clockText, written by setAlarmTime.
     */
    public String getAlarmTime() {
        return clockText;
    }

    /**
     * Read back through getAlarmHour; setAlarmHour and getAlarmHourValue use the separate
     * alarmHour field.
     */
    public void setFilePosition(int position) {
        this.filePosition = position;
    }

    public void setEchoFlag(boolean flag) {
        this.echoFlag = flag;
    }

    /**
     * Reads brightness, written by setBrightness; starts at 100.
     */
    public int getAlarmDelay() {
        return brightness;
    }

    public void setFileFolderIndex(int index) {
        this.fileFolderIndex = index;
    }

    public void setOverlayFlag(boolean flag) {
        this.overlayFlag = flag;
    }

    /**
     * Reads sleepText, written by setAlarmTitle; null until then.
     */
    public String getAlarmTitle() {
        return sleepText;
    }

    public void setFileOffset(int offset) {
        this.fileOffset = offset;
    }

    /**
     * Writes selectedOn, read by isSelectedOn; selectedFlag is written by setSelectedFlagState and
     * read by isSelectedFlag.
     */
    public void setSelectedFlag(boolean flag) {
        this.selectedOn = flag;
    }

    /**
     * Both bounds are checked, so -1 or any index past the end gives null.
     */
    public DeviceFileItem getFileItem(int index) {
        return (index > -1 && fileList.size() > index) ? fileList.get(index) : null;
    }

    public void setLockFlag(boolean flag) {
        this.lockFlag = flag;
    }

    public boolean isDemoOn() {
        return demoFlag;
    }

    /**
     * Reads lastText, written by setFolderName; clearSongs keeps it.
     */
    public String getFolderName() {
        return lastText;
    }

    public void setStationIndex(int index) {
        this.stationIndex = index;
    }

    public void setHeaderFlag(boolean flag) {
        this.headerFlag = flag;
    }

    /**
     * Reads nextText, written by setFileName.
     */
    public String getFileName() {
        return nextText;
    }

    public void setVolumeLevel(int level) {
        this.volumeLevel = level;
    }

    public void setFlagValue(boolean flag) {
        this.flagValue = flag;
    }

    public int getGainLevel() {
        return gainLevel;
    }

    /**
     * Both bounds are checked; the index is a list position, not a channel.
     */
    public RadioPreset getRadioPreset(int index) {
        return (index > -1 && index < radioPresets.size()) ? radioPresets.get(index) : null;
    }

    public void setGridFlag(boolean flag) {
        this.gridFlag = flag;
    }

    public int getVolumeStep() {
        return volumeStep;
    }

    /**
     * Matches by channel, not by list position, and stops at the first hit; addRadioPreset keeps
     * one entry per channel, so at most one exists. An unknown channel leaves the list unchanged,
     * and removal neither re-sorts nor renumbers the rest.
     */
    public void removeRadioPreset(int id) {
        for (int i = 0; i < radioPresets.size(); i++) {
            if (radioPresets.get(i).getChannel() == id) {
                radioPresets.remove(i);
                break;
            }
        }
    }

    /** The DAB station with this channel (the speaker's preset number) goes, as removeRadioPreset does for FM and AM. */
    public void removeRadioStation(int id) {
        // Removal does not rewrite the preset slots of the stations that remain, so with
        // radioManual false a gap stays until addRadioStation next adds a new channel and
        // renumbers.
        for (int i = 0; i < radioStations.size(); i++) {
            if (radioStations.get(i).getChannel() == id) {
                radioStations.remove(i);
                break;
            }
        }
    }

    public void setSoundFlag(boolean flag) {
        this.soundFlag = flag;
    }

    public int getSoundEffectIndex() {
        return soundEffectIndex;
    }

    public void setAlarmValue(boolean flag) {
        this.alarmValue = flag;
    }

    /**
     * Reads alarmSlots without a bounds check; y must lie in 0 to 25.
     */
    public boolean isYPresent(int y) {
        return alarmSlots[y];
    }

    /**
     * Looks for the sound effect whose id equals soundEffectIndex and returns its name, the first
     * match if ids repeat. With an empty list, or no item carrying that id, it returns "".
     */
    public String getSelectedFolderName() {
        for (int i = 0; i < soundEffects.size(); i++) {
            if (soundEffects.get(i).id == soundEffectIndex) {
                return soundEffects.get(i).name;
            }
        }
        return "";
    }

    public void setTrackIndex(int index) {
        this.trackIndex = index;
    }

    public void setEnabledState(boolean flag) {
        this.enabledState = flag;
    }

    public int getSoundEffectCount() {
        return soundEffects.size();
    }

    public void setSourceIndex(int index) {
        this.sourceIndex = index;
    }

    public void setCountFlag(boolean flag) {
        this.countFlag = flag;
    }

    /**
     * Both bounds are checked, so an index outside alarmItems gives null.
     */
    public AlarmItem getAlarmItem(int index) {
        return (index >= 0 && index < alarmItems.size()) ? alarmItems.get(index) : null;
    }

    /**
     * Empties the list but keeps soundEffectIndex, so getSelectedFolderName returns "" until
     * matching items are added again.
     */
    public void clearSoundEffects() {
        soundEffects.clear();
    }

    public void setClearFlag(boolean flag) {
        this.clearFlag = flag;
    }

    /**
     * Reads displayName, set by setDeviceName; getBluetoothName returns the name taken from the
     * Bluetooth device.
     */
    public String getDeviceName() {
        return this.displayName;
    }

    public void setCodecType(byte code) {
        this.codecType = code;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Replaces scanMap with a new ScanMap that keeps the given map by reference, so later changes
     * to the caller's HashMap show through isPresetFlagSet; getPresetMinute reads the minute.
     */
    public void setPresetData(int hour, int minute, HashMap<Integer, boolean[]> presetKaraokeMap) {
        scanMap = new ScanMap(hour, minute, presetKaraokeMap);
    }

    /**
     * Only the row is checked: rows outside 0 to 25 are ignored, but col must lie in 0 to 31 or
     * the array write throws.
     */
    public void setChannelMatrixValue(int row, int col, boolean value) {
        if (0 <= row && row < 26) {
            channelMatrix[row][col] = value;
        }
    }

    /**
     * Replaces a queue entry in place; an index outside the current queue is ignored rather than
     * appended.
     */
    public void setJukeboxTrack(int index, MultiJukeboxInfo track) {
        if (0 <= index && index < jukeboxQueue.size()) {
            jukeboxQueue.set(index, track);
        }
    }

    /**
     * Every in-range write counts in buttonFlagChangeCount, even when the value does not change;
     * out-of-range slots are ignored and not counted.
     */
    public void setFlagAt(int multiSlot, boolean buttonFlag) {
        if (0 <= multiSlot && multiSlot < buttonFlags.length) {
            buttonFlags[multiSlot] = buttonFlag;
            buttonFlagChangeCount++;
        }
    }

    public void setLastSeenTime(long time) {
        this.lastSeenTime = time;
    }

    // Builds a MAC-style address from the hash and checksum of the Android ID
    public void generateDeviceId(Context context) {
        // Reads ANDROID_ID through the content resolver; it must not be null, since hashCode is
        // called on it next.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Integer.toHexString drops leading zeros and uses lower case, so this gives 1 to 8
        // digits; the loop puts a colon before every second digit, so 1a2b3c4d becomes
        // 1a:2b:3c:4d.
        String idMac = Integer.toHexString(androidId.hashCode());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < idMac.length(); ++i) {
            if (i != 0 && i % 2 == 0) {
                sb.append(":");
            }
            sb.append(idMac.charAt(i));
        }
        String nameMac;
        sb.append(":");
        byte[] byteArr = androidId.getBytes();
        short temp = 0;
        // Sums the bytes of the id, from String.getBytes in the default charset, as signed values
        // in a 16-bit short that wraps on overflow.
        for (int i = 0; i < byteArr.length; i++) {
            temp = (short) (temp + byteArr[i]);
        }
        // The two's complement of the sum, kept to 16 bits, so sum plus result is 0 modulo 65536.
        // Worked example: a sum of 0x0123 gives 0x0123 ^ 0xFFFF = 0xFEDC, plus 1 is 0xFEDD,
        // written fe:dd. A sum of 0 gives 0x10000, which the short cast turns into 0, written as
        // the single digit 0.
        nameMac = Integer.toHexString((short) ((temp ^ 0xFFFF) + 1) & 0xFFFF);
        for (int i = 0; i < nameMac.length(); ++i) {
            if (i != 0 && i % 2 == 0) {
                sb.append(":");
            }
            sb.append(nameMac.charAt(i));
        }

        // With 8 hash digits and 4 checksum digits the result has the 17-character form
        // 1A:2B:3C:4D:FE:DD. Fewer digits give a shorter string, possibly with a one-digit group;
        // it is stored anyway, but getVirtualAddress answers the zero address for anything under
        // 17 characters.
        virtualAddress = sb.toString();
        virtualAddress = virtualAddress.toUpperCase();
    }

    /**
     * Appends with no duplicate check, as do the add methods that follow up to addJukeTrack; the
     * same item added twice is listed twice.
     */
    public void addDjItem(DjModeItem item) {
        djItems.add(item);
    }

    public void addDjEntryItem(DjModeEntry djModeEntry) {
        djEntries.add(djModeEntry);
    }

    public void addFileEntry(DeviceFileItem item) {
        fileList.add(item);
    }

    public void addFolder(FolderItem item) {
        folderList.add(item);
    }

    public void addKaraokeItem(VocalEffect item) {
        vocalEffects.add(item);
    }

    public void addLedPattern(LedPatternItem item) {
        ledPatterns.add(item);
    }

    public void addJukeEntry(JukeboxEntry entry) {
        jukeboxEntries.add(entry);
    }

    public void addJukeTrack(MultiJukeboxInfo track) {
        jukeboxTracks.add(track);
    }

    /**
     * resetJukebox clears this reference again through clearJukeListener.
     */
    public void setJukeListener(JukeboxListener listener) {
        jukeboxListener = listener;
    }

    /**
     * A station whose channel is already listed replaces the old one in place: the list is not
     * re-sorted and preset slots are not rewritten, so the new object keeps the slot it carries. A
     * new channel is appended and the list sorted by RadioStation's natural order.
     */
    public void addRadioStation(RadioStation radioStation) {
        boolean needAdd = true;
        for (int i = 0; i < radioStations.size(); i++) {
            if (radioStations.get(i).getChannel() == radioStation.getChannel()) {
                radioStations.set(i, radioStation);
                needAdd = false;
                break;
            }
        }
        if (needAdd) {
            radioStations.add(radioStation);
            Collections.sort(radioStations);
            // Indexes are rewritten to list positions only while radioManual is false.
            // setRadioManual sets radioManual; while it is true, the indexes already carried by the
            // stations are kept.
            if (!radioManual) {
                // Example: with radioManual false and three stations, adding a fourth new channel
                // leaves the four sorted stations with slots 0, 1, 2 and 3 in list order, whatever
                // slots they carried before.
                for (int i = 0; i < radioStations.size(); i++) {
                    radioStations.get(i).setPresetSlot(i);
                }
            }
        }
    }

    /**
     * Same replace-or-insert rule as addRadioStation, keyed on getChannel, but presets are never
     * renumbered, and a replaced preset keeps its old position without a re-sort.
     */
    public void addRadioPreset(RadioPreset preset) {
        boolean needAdd = true;
        for (int i = 0; i < radioPresets.size(); i++) {
            if (radioPresets.get(i).getChannel() == preset.getChannel()) {
                radioPresets.set(i, preset);
                needAdd = false;
                break;
            }
        }
        if (needAdd) {
            radioPresets.add(preset);
            Collections.sort(radioPresets);
        }
    }

    public void setEqPreset(EqPreset eqPreset) {
        this.eqPreset = eqPreset;
    }

    public void addSoundEffect(SoundEffectItem soundEffectItem) {
        soundEffects.add(soundEffectItem);
    }

    /**
     * Sets the current mode that getRepeatMode returns; which modes are enabled is kept apart, in
     * repeatModes.
     */
    public void setRepeatModeValue(BasePlaybackService.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Sets the enabled state of the RepeatMode object stored at slot getValue() of repeatModes,
     * one of the shared constants listed there, so the change is not limited to this device. A
     * value outside 0 to 3 is ignored.
     */
    public void setRepeatFlag(BasePlaybackService.RepeatMode repeatMode, boolean flag) {
        if (0 <= repeatMode.getValue() && repeatMode.getValue() < this.repeatModes.length) {
            repeatModes[repeatMode.getValue()].setEnabled(flag);
        }
    }

    public void setAlarmInfo(AlarmInfo alarmInfo) {
        this.alarmInfo = alarmInfo;
    }

    /**
     * Appends only; loadedAlarmCount is raised separately by incrementLoadedAlarmCount.
     */
    public void addAlarmItem(AlarmItem item) {
        alarmItems.add(item);
    }

    /**
     * Writes displayName, which getDeviceName reads; deviceName from the constructor stays
     * unchanged.
     */
    public void setDeviceName(String deviceName) {
        this.displayName = deviceName;
    }

    /**
     * Stores both version strings, read by getHwVersion and getFwVersion; clearVersions sets both
     * back to "".
     */
    public void setEqNameValue(String hwVersion, String fwVersion) {
        this.hwVersion = hwVersion;
        this.fwVersion = fwVersion;
    }

    /**
     * Only keeps the reference handed in, which getTimer returns.
     */
    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    /**
     * Once true, isSupportedModel answers true whatever the device name holds.
     */
    public void setSupportedOverride(boolean flag) {
        this.supportedOverride = flag;
    }

    /**
     * Keeps the caller's array itself; getChannelLevels returns the same array.
     */
    public void setEqBands(int[] eqBands) {
        this.eqBands = eqBands;
    }

    /**
     * Rows 0 to 25 are read directly and x == 26 reads row 18; any other x gives false. y is not
     * checked and must lie in 0 to 31. Example: isCellSet(26, 4) returns channelMatrix[18][4].
     */
    public boolean isCellSet(int x, int y) {
        boolean isCellSet = false;
        if (0 <= x && x < 26) {
            isCellSet = channelMatrix[x][y];
        } else if (x == 26) {
            isCellSet = channelMatrix[18][y];
        }
        return isCellSet;
    }

    /**
     * Reads durationText, written by setTimeText and put back to "00:00" by resetTimes and
     * resetJukebox.
     */
    public String getTimeText() {
        return durationText;
    }

    public void setMultiSlot(int slot) {
        this.multiSlot = slot;
    }

    public void setLabelFlag(boolean flag) {
        this.labelFlag = flag;
    }

    /**
     * Reads clockTimeText, which clearSongs empties.
     */
    public String getClockTimeText() {
        return clockTimeText;
    }

    public void setMultiVolume(int volume) {
        this.multiVolume = volume;
    }

    public void setRecordOn(boolean flag) {
        this.recordOn = flag;
    }

    public String getSourceText() {
        return sourceText;
    }

    public void setMultiBalance(int balance) {
        this.multiBalance = balance;
    }

    public void setRecordDone(boolean flag) {
        this.recordDone = flag;
    }

    public int getAlbumIndex() {
        return albumIndex;
    }

    public void setMultiFade(int fade) {
        this.multiFade = fade;
    }

    public void setAlbumFlag(boolean flag) {
        this.albumFlag = flag;
    }

    public int getSongIndex() {
        return songIndex;
    }

    public void setMultiMax(int max) {
        this.multiMax = max;
    }

    public void setRecordLinked(boolean flag) {
        this.recordLinked = flag;
    }

    /**
     * Clears the time and source text and both album and song indexes; unlike resetJukebox it
     * keeps lastSeenTime and all jukebox state.
     */
    public void resetTimes() {
        this.durationText = "00:00";
        this.sourceText = "";
        this.albumIndex = -1;
        this.songIndex = -1;
    }

    public void setMultiMin(int min) {
        this.multiMin = min;
    }

    public void setRecordLocked(boolean flag) {
        this.recordLocked = flag;
    }

    /**
     * Empties the folder and file lists with their positions and offsets, and clears clockTimeText
     * and seekFlag so isFolderLoaded turns false; the names from setFolderName and setFileName
     * stay.
     */
    public void clearSongs() {
        folderList.clear();
        folderPosition = -1;
        folderOffset = 0;
        fileList.clear();
        fileFolderIndex = -1;
        fileOffset = 0;
        clockTimeText = "";
        seekFlag = false;
    }

    public void setMultiBass(int bass) {
        this.multiBass = bass;
    }

    public void setRecordPending(boolean flag) {
        this.recordPending = flag;
    }

    public void clearPlayIndex() {
        this.currentPosition = -1;
    }

    public void setMultiTreble(int treble) {
        this.multiTreble = treble;
    }

    /**
     * Appends a boxed flag to the parallel list that getCheckedState reads by position.
     */
    public void addCheckedState(boolean isChecked) {
        checkedStates.add(Boolean.valueOf(isChecked));
    }

    public int getFolderItemCount() {
        return folderList.size();
    }

    public void setMultiGain(int gain) {
        this.multiGain = gain;
    }

    public void setDwFlag(boolean flag) {
        this.dwFlag = flag;
    }

    /**
     * Stores the reported code except in one case: a reported 32 becomes 48 when detectModel on
     * the Bluetooth name returns 48, that is, the name holds a SOUNDPLATE_2015 code and none of an
     * earlier group. Example: a name containing "LAP" with a report of 32 stores 48; any other
     * report is stored unchanged.
     */
    public void setModelCode(int modelCode) {
        this.modelCode = modelCode;
        if (modelCode == 32 && detectModel(deviceName) == 48) {
            this.modelCode = 48;
        }
    }

    public void setRadioManual(boolean open) {
        // isRadioManual and addRadioStation read this; isFolderOpen reads shuffleFlag instead.
        this.radioManual = open;
    }

    public boolean isFolderOpen() {
        return shuffleFlag;
    }

    public int getFolderPosition() {
        return folderPosition;
    }

    public void setListTotalCount(int key) {
        this.listTotalCount = key;
    }

    public void setDwOn(boolean flag) {
        this.dwOn = flag;
    }

    public int getFolderOffset() {
        return folderOffset;
    }

    /**
     * Both bounds are checked, so an index outside jukeboxTracks gives null.
     */
    public MultiJukeboxInfo getJukeTrack(int index) {
        return (0 <= index && index < jukeboxTracks.size()) ? jukeboxTracks.get(index) : null;
    }

    /**
     * Reads filePosition, written by setFilePosition, and starts at -1; the alarmHour field is
     * read by getAlarmHourValue.
     */
    public int getAlarmHour() {
        return filePosition;
    }

    public void setUpdateTotal(int group) {
        this.updateTotal = group;
    }

    public void setUpdateStart(int start) {
        this.updateStart = start;
    }

    /**
     * Reads seekFlag, written by setSeekFlag and turned off by clearSongs.
     */
    public boolean isFolderLoaded() {
        return seekFlag;
    }

    public int getFileFolderIndex() {
        return fileFolderIndex;
    }

    public void setJukeEnd(int end) {
        this.jukeEnd = end;
    }

    public int getFileOffset() {
        return fileOffset;
    }

    public void setUpdateCount(int last) {
        this.updateCount = last;
    }

    public int getFileItemCount() {
        return fileList.size();
    }

    public void setUpdateReceived(int repeat) {
        this.updateReceived = repeat;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setJukeMode(int mode) {
        this.jukeMode = mode;
    }

    public int getStationIndex() {
        return stationIndex;
    }

    /**
     * Both bounds are checked, so an index outside jukeboxEntries gives null.
     */
    public JukeboxEntry getJukeEntry(int index) {
        return (index >= 0 && index < jukeboxEntries.size()) ? jukeboxEntries.get(index) : null;
    }

    public String getPresetText() {
        return presetText;
    }

    public void setCacheIndex(int index) {
        this.cacheIndex = index;
    }

    public int getVolumeLevelValue() {
        return volumeLevel;
    }

    public void setCacheCount(int count) {
        this.cacheCount = count;
    }

    public DjModeItem getDjItem(int index) {
        return (djItems.size() > index) ? djItems.get(index) : null;
    }

    /**
     * Reads stopFlag, written by setStopFlag and turned off by resetRadio.
     */
    public boolean isSoundEffectSelected() {
        return stopFlag;
    }

    public DjModeItem getDjReactionItem(int index) {
        return (djReactionItems.size() > index) ? djReactionItems.get(index) : null;
    }

    public void clearRadioPresets() {
        radioPresets.clear();
    }

    public DjModeItem getDjCrowdItem(int index) {
        return (djCrowdItems.size() > index) ? djCrowdItems.get(index) : null;
    }

    /**
     * Reads pauseFlag, written by setPauseFlag and turned off by resetRadio.
     */
    public boolean isFolderSelectedFlag() {
        return pauseFlag;
    }

    public int getRadioPresetCount() {
        return radioPresets.size();
    }

    public DjModeEntry getDjEntry(int index) {
        return (djEntries.size() > index) ? djEntries.get(index) : null;
    }

    /**
     * Clears only the search state; the preset and station lists and the tuner band and frequency
     * stay, and are reset by clearRadioPresets and resetRadioStations.
     */
    public void resetRadio() {
        searchText = "";
        stationIndex = -1;
        presetText = "";
        pauseFlag = false;
        stopFlag = false;
    }

    /**
     * Both bounds are checked; in range it returns the entry's checked field, else false.
     */
    public boolean isDjEntryOn(int index) {
        return (index > -1 && djEntries.size() > index) ? djEntries.get(index).checked : false;
    }

    /**
     * Both bounds are checked, so an index outside selectedAlarms gives null.
     */
    public AlarmItem getSelectedAlarm(int index) {
        return (index >= 0 && index < selectedAlarms.size()) ? selectedAlarms.get(index) : null;
    }

    public void setPlayFlag(boolean flag) {
        this.playFlag = flag;
    }

    /**
     * Returns eqBands as set by setEqBands, the same array object, or null before that.
     */
    public int[] getChannelLevels() {
        return eqBands;
    }

    public void setDialogIndex(int index) {
        this.dialogIndex = index;
    }

    public void setMuteOn(boolean flag) {
        this.muteOn = flag;
    }

    public boolean isEqEnabled() {
        return eqEnabled;
    }

    /**
     * Reads ledPatternId, written by setLedPatternId and matched by getSelectedLedPatternName.
     */
    public int getGroupId() {
        return ledPatternId;
    }

    public void setAlarmHour(int hour) {
        this.alarmHour = hour;
    }

    public void setMultiOn(boolean flag) {
        this.multiOn = flag;
    }

    /**
     * Searches selectedLedPatterns, not ledPatterns, for the id in ledPatternId and returns the
     * first match's name, or "" when none matches.
     */
    public String getSelectedLedPatternName() {
        for (int i = 0; i < selectedLedPatterns.size(); i++) {
            if (selectedLedPatterns.get(i).id == ledPatternId) {
                return selectedLedPatterns.get(i).name;
            }
        }
        return "";
    }

    public void setItemStep(int step) {
        this.itemStep = step;
    }

    public void setMultiReady(boolean flag) {
        this.multiReady = flag;
    }

    public int getLightingCount() {
        return ledPatterns.size();
    }

    public void setMaxBrightness(int maxBrightness) {
        this.maxBrightness = maxBrightness;
    }

    public void setDjReady(boolean flag) {
        this.djReady = flag;
    }

    /**
     * Empties only selectedLedPatterns; browseFolders is emptied by clearBrowseFolders.
     */
    public void clearBrowse() {
        selectedLedPatterns.clear();
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public void setDjOn(boolean flag) {
        this.djOn = flag;
    }

    public int getLightingSelectionCount() {
        return selectedLedPatterns.size();
    }

    /**
     * Answers -1 for any index outside 0 to 3; stored values always lie in 0 to 15.
     */
    public int getLevelBand(int index) {
        return (index > -1 && index < levelBands.length) ? levelBands[index] : -1;
    }

    public void setDjLinked(boolean flag) {
        this.djLinked = flag;
    }

    public void clearDefaultThemeTabs() {
        defaultThemeTabs.clear();
    }

    public void setCrossFader(int level) {
        crossFader = level;
    }

    public void setKaraokeOn(boolean flag) {
        this.karaokeOn = flag;
    }

    public int getThemeTabCount() {
        return defaultThemeTabs.size();
    }

    public void setPendingCrossFader(int max) {
        pendingCrossFader = max;
    }

    public void setKaraokeReady(boolean flag) {
        this.karaokeReady = flag;
    }

    public void clearPresetThemeTabs() {
        presetThemeTabs.clear();
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public void setListReceiving(boolean flag) {
        this.listReceiving = flag;
    }

    public int getThemeListCount() {
        return presetThemeTabs.size();
    }

    public void setMidLevel(int midLevel) {
        this.midLevel = midLevel;
    }

    public void setJukeShuffle(boolean flag) {
        this.jukeShuffle = flag;
    }

    public void clearRhythmThemeTabs() {
        rhythmThemeTabs.clear();
    }

    public void setHighLevel(int highLevel) {
        this.highLevel = highLevel;
    }

    public void setListReady(boolean flag) {
        this.listReady = flag;
    }

    public int getThemeSelectionCount() {
        return rhythmThemeTabs.size();
    }

    public void setTopLevel(int topLevel) {
        this.topLevel = topLevel;
    }

    public void setJukeboxSending(boolean flag) {
        this.jukeboxSending = flag;
    }

    public void clearMystyleThemeTabs() {
        mystyleThemeTabs.clear();
    }

    public void setPresetSlot(int key) {
        this.presetSlot = key;
    }

    public void setOverrideFlag(boolean flag) {
        this.overrideFlag = flag;
    }

    public int getThemeItemCount() {
        return mystyleThemeTabs.size();
    }

    public void setPresetGroup(int group) {
        this.presetGroup = group;
    }

    public void setDjStarted(boolean flag) {
        this.djStarted = flag;
    }

    public int getThemeModeIndex() {
        return themeModeIndex;
    }

    /**
     * Both bounds are checked, so -1 or any index past the end gives null.
     */
    public FolderItem getBrowseFolder(int index) {
        return (index > -1 && browseFolders.size() > index) ? browseFolders.get(index) : null;
    }

    public void setRepeatAllFlag(boolean flag) {
        this.repeatAllFlag = flag;
    }

    public int getThemeColorIndex() {
        return themeColorIndex;
    }

    public void setFolderSlot(int key) {
        this.folderSlot = key;
    }

    public void setDjSynced(boolean flag) {
        this.djSynced = flag;
    }

    public int getThemeSpeedIndex() {
        return themeSpeedIndex;
    }

    public void setFolderGroup(int group) {
        this.folderGroup = group;
    }

    public void setDjPaused(boolean flag) {
        this.djPaused = flag;
    }

    public void setBrowseIndex(int index) {
        this.browseIndex = index;
    }

    public void setKaraokeOpen(boolean flag) {
        this.karaokeOpen = flag;
    }

    /**
     * Reads powerFlag, written by setPowerFlag; starts true.
     */
    public boolean isAmbienceActive() {
        return this.powerFlag;
    }

    public void setKaraokeStandby(boolean flag) {
        this.karaokeStandby = flag;
    }

    /**
     * Reads stateFlag, written by setStateFlag; starts true. The autoPlay field from setAutoPlay
     * is read by hasLoop.
     */
    public boolean isAutoPlay() {
        return stateFlag;
    }

    /**
     * Both bounds are checked, so an index outside 0 to 7 gives false.
     */
    public boolean isBandSet(int index) {
        return (index > -1 && index < bandFlags.length) ? bandFlags[index] : false;
    }

    public void setModeIndex(int index) {
        this.modeIndex = index;
    }

    public void setKaraokeLocked(boolean flag) {
        this.karaokeLocked = flag;
    }

    /**
     * Reads runFlag, written by setRunFlag, and returns it as a boolean.
     */
    public boolean getSoundModeIndex() {
        return runFlag;
    }

    public void setCacheSize(int size) {
        this.cacheSize = size;
    }

    public void setKaraokeDone(boolean flag) {
        this.karaokeDone = flag;
    }

    /**
     * Reads holdFlag, written by setHoldFlag.
     */
    public boolean isSoundModeEnabled() {
        return holdFlag;
    }

    public BasePlaybackService.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setKaraokeBusy(boolean flag) {
        this.karaokeBusy = flag;
    }

    public int getRepeatModeCount() {
        return repeatModes.length;
    }

    public void setJukeCount(int count) {
        this.jukeCount = count;
    }

    public void setKaraokeActive(boolean flag) {
        this.karaokeActive = flag;
    }

    public void setJukeIndex(int index) {
        this.jukeIndex = index;
    }

    public void setRecordFlag(boolean flag) {
        this.recordFlag = flag;
    }

    /**
     * Reads repeatFlag, written by setRepeatFlag(boolean).
     */
    public boolean isMutedFlag() {
        return repeatFlag;
    }

    public int getPlaybackIndex() {
        return currentPosition;
    }

    public void setMultiOffset(int offset) {
        this.multiOffset = offset;
    }

    public void setAlarmTimerFlag(boolean flag) {
        this.alarmTimerFlag = flag;
    }

    /**
     * Turns the source code into a slot of sourceValues: 16, 48, 64, 65 and 66 give slots 0 to 4.
     * Any other code returns -1, which cannot be told apart from a stored -1. Example: after
     * setSourceValue(65, 7), getSourceValue((byte) 65) returns 7.
     */
    public int getSourceValue(byte source) {
        int index;
        switch (source) {
            case 16:
                index = 0;
                break;
            case 48:
                index = 1;
                break;
            case 64:
                index = 2;
                break;
            case 65:
                index = 3;
                break;
            case 66:
                index = 4;
                break;
            default:
                index = -1;
                break;
        }
        if (index < 0) {
            return -1;
        }
        return sourceValues[index];
    }

    /**
     * Clears all 26 flags without raising buttonFlagChangeCount.
     */
    public void clearFlags() {
        for (int i = 0; i < buttonFlags.length; i++) {
            buttonFlags[i] = false;
        }
    }

    /**
     * Maps a flag index to a groupMatrix row for isGroupChannelSet; indexes outside 0 to 25 are
     * ignored, but the row value is not checked.
     */
    public void setGroupIndex(int index, int value) {
        if (index >= 0 && index < groupIndexes.length) {
            groupIndexes[index] = value;
        }
    }

    /**
     * Ignored while groupMatrix is null; otherwise row and col go to the array unchecked, with col
     * in 0 to 23.
     */
    public void setGroupCell(int row, int col, boolean value) {
        if (groupMatrix != null) {
            groupMatrix[row][col] = value;
        }
    }

    /**
     * Example: index 13 goes to slot 1, bit 5. Indexes 0 to 63 are stored; 64 and up fail the slot
     * check, and a negative index yields a negative bit or slot and is ignored.
     */
    public void setSlotGroupFlag(int index, boolean value) {
        int slot = index / 8;
        int bit = index % 8;
        if (slot < slotGroups.size() && slot > -1 && bit < slotGroups.get(slot).length && bit > -1) {
            slotGroups.get(slot)[bit] = value;
        }
    }

    public void addDjReactionItem(DjModeItem item) {
        djReactionItems.add(item);
    }

    public void addBrowseFolder(FolderItem item) {
        browseFolders.add(item);
    }

    public void addJukeQueueTrack(MultiJukeboxInfo track) {
        jukeboxQueue.add(track);
    }

    // Adds a selected item and accumulates its size value
    public void addSelectedAlarm(AlarmItem item) {
        selectedAlarms.add(item);
        // item.size must be a decimal integer string; otherwise Integer.parseInt throws
        // NumberFormatException after the item is already in the list. Example: items of size
        // "120" and "80" make the total 200. selectedAlarmCount is not raised here.
        selectedTotalSize += Integer.parseInt(item.size);
    }

    /**
     * Stored as given, with no format check; getVirtualAddress applies the length rule when
     * reading.
     */
    public void setVirtualAddress(String address) {
        this.virtualAddress = address;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Out-of-range indexes give false rather than throwing.
     */
    public boolean isFlagAt(int index) {
        if (index >= 0 && index < buttonFlags.length) {
            return buttonFlags[index];
        }
        return false;
    }

    /**
     * Matching rests on JukeboxEntry.equals through List.contains.
     */
    public boolean hasJukeEntry(JukeboxEntry entry) {
        return jukeboxEntries.contains(entry);
    }

    /**
     * Reads the enabled state of the RepeatMode at slot getValue(); a value outside 0 to 3 gives
     * false.
     */
    public boolean isRepeatModeEnabled(BasePlaybackService.RepeatMode repeatMode) {
        if (0 <= repeatMode.getValue() && repeatMode.getValue() < this.repeatModes.length) {
            return repeatModes[repeatMode.getValue()].isEnabled();
        }
        return false;
    }

    public int getPendingCrossFader() {
        return pendingCrossFader;
    }

    public void setScoreLevel(int level) {
        this.scoreLevel = level;
    }

    public int getMinLevel() {
        return minLevel;
    }

    /**
     * Both bounds are checked; an index outside the list gives false.
     */
    public boolean getCheckedState(int index) {
        if (index > -1 && checkedStates.size() > index) {
            return checkedStates.get(index).booleanValue();
        }
        return false;
    }

    public int getMidLevel() {
        return midLevel;
    }

    public DjModeItem getDjExtraItem(int index) {
        return (djExtraItems.size() > index) ? djExtraItems.get(index) : null;
    }

    public int getHighLevel() {
        return highLevel;
    }

    public void setLightLevel(int level) {
        this.lightLevel = level;
    }

    public int getTopLevel() {
        return topLevel;
    }

    public void addLevel(int level) {
        levels.add(Integer.valueOf(level));
    }

    /**
     * Answers -1 for an index outside the list, which cannot be told apart from a stored -1.
     */
    public int getLevel(int index) {
        if (index > -1 && index < levels.size()) {
            return levels.get(index).intValue();
        }
        return -1;
    }

    public boolean isLockFlag() {
        return lockFlag;
    }

    public int getPresetSlot() {
        return presetSlot;
    }

    public void setOutputLevel(int level) {
        this.outputLevel = level;
    }

    public int getPresetGroup() {
        return presetGroup;
    }

    public void setStreamBufferSize(int size) {
        this.streamBufferSize = size;
    }

    public String getProductName() {
        return productName;
    }

    public void setStreamIndex(int index) {
        this.streamIndex = index;
    }

    public void setRadioBand(int band) {
        radioBand = band;
    }

    public boolean isHeaderFlag() {
        return headerFlag;
    }

    public void setRadioFrequency(int frequency) {
        radioFrequency = frequency;
    }

    public boolean isFlagValue() {
        return flagValue;
    }

    /**
     * Empties browseFolders and puts folderSlot and folderGroup back to -1 and 0; browseIndex and
     * browseTimeText are kept.
     */
    public void clearBrowseFolders() {
        browseFolders.clear();
        folderSlot = -1;
        folderGroup = 0;
    }

    public void setRadioStep(int step) {
        radioStep = step;
    }

    public int getBrowseFolderCount() {
        return browseFolders.size();
    }

    public void setFmPosition(int position) {
        fmPosition = position;
    }

    public int getFolderSlot() {
        return folderSlot;
    }

    public void setAmPosition(int position) {
        amPosition = position;
    }

    public int getFolderGroup() {
        return folderGroup;
    }

    /**
     * Both bounds are checked; the index is a list position, not a channel or preset slot.
     */
    public RadioStation getRadioStation(int index) {
        if (index > -1 && index < radioStations.size()) {
            return radioStations.get(index);
        }
        return null;
    }

    public int getBrowseIndex() {
        return browseIndex;
    }

    public void setStreamMode(int mode) {
        this.streamMode = mode;
    }

    public String getBrowseTimeText() {
        return browseTimeText;
    }

    public boolean isGridFlag() {
        return gridFlag;
    }

    public boolean isSoundFlag() {
        return soundFlag;
    }

    public boolean isAlarmValue() {
        return alarmValue;
    }

    public String getPairedName() {
        return pairedName;
    }

    public int getBandCount() {
        return bandFlags.length;
    }

    /**
     * Clears all eight band flags; resetPairedInfo calls this.
     */
    public void clearBandFlags() {
        for (int i = 0; i < bandFlags.length; i++) {
            bandFlags[i] = false;
        }
    }

    public boolean isEnabledState() {
        return enabledState;
    }

    public int getModeIndex() {
        return modeIndex;
    }

    /**
     * Returns the paired speaker fields to their starting values: soundFlag false, alarmValue
     * true, no name, pairedModel -1 and all band flags false.
     */
    public void resetPairedInfo() {
        soundFlag = false;
        alarmValue = true;
        pairedName = null;
        pairedModel = -1;
        clearBandFlags();
    }

    public void setDjVolume(int volume) {
        this.djVolume = volume;
    }

    public boolean isFolderFlag() {
        return folderFlag;
    }

    public AlarmInfo getAlarmInfo() {
        return alarmInfo;
    }

    public void setDjMin(int min) {
        this.djMin = min;
    }

    /**
     * Clears all 26 alarm slots.
     */
    public void clearAlarmSlots() {
        for (int i = 0; i < alarmSlots.length; i++) {
            alarmSlots[i] = false;
        }
    }

    public void setDjMax(int max) {
        this.djMax = max;
    }

    public int getAlarmSlotCount() {
        return alarmSlots.length;
    }

    public void setDjLevel(int level) {
        this.djLevel = level;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setDjIndex(int index) {
        this.djIndex = index;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public void setDjTempo(int tempo) {
        this.djTempo = tempo;
    }

    /**
     * Empties both alarm item lists and zeroes the counters and running size; dialogIndex goes to
     * -1, not the 0 a new object starts with, and fileFlag, read by hasFirmwareInfo, is cleared
     * too.
     */
    public void resetAlarms() {
        dialogIndex = -1;
        loadedAlarmCount = 0;
        selectedAlarmCount = 0;
        selectedTotalSize = 0;
        alarmFlag = false;
        alarmItems.clear();
        selectedAlarms.clear();
        fileFlag = false;
    }

    public void setDjPitch(int pitch) {
        this.djPitch = pitch;
    }

    public void setDjKey(int key) {
        this.djKey = key;
    }

    public boolean isAlarmFlag() {
        return alarmFlag;
    }

    public int getLoadedAlarmCount() {
        return loadedAlarmCount;
    }

    public void setDjEffect(int effect) {
        this.djEffect = effect;
    }

    /**
     * Only the upper bound is checked, as for the theme and DJ getters.
     */
    public VocalEffect getVocalEffect(int index) {
        return (vocalEffects.size() > index) ? vocalEffects.get(index) : null;
    }

    public void incrementLoadedAlarmCount() {
        loadedAlarmCount++;
    }

    public int getAlarmItemCount() {
        return alarmItems.size();
    }

    /**
     * Both bounds are checked; in range it returns the effect's checked field, else false.
     */
    public boolean isVocalEffectOn(int index) {
        return (index > -1 && vocalEffects.size() > index) ? vocalEffects.get(index).checked : false;
    }

    /**
     * Size of the selectedAlarms list; getSelectedCount returns the separate counter raised by
     * incrementSelectedCount.
     */
    public int getSelectedAlarmCount() {
        return selectedAlarms.size();
    }

    public void setKaraokeBufferSize(int size) {
        this.karaokeBufferSize = size;
    }

    /**
     * The counter from incrementSelectedCount, not the list size; the two agree only if callers
     * raise it once per addSelectedAlarm.
     */
    public int getSelectedCount() {
        return selectedAlarmCount;
    }

    public void setKaraokeIndex(int index) {
        this.karaokeIndex = index;
    }

    public void incrementSelectedCount() {
        selectedAlarmCount++;
    }

    public void setMicGain(int gain) {
        this.micGain = gain;
    }

    /**
     * This clears the selection, its counter and selectedTotalSize and unchecks every loaded
     * item. resetAlarms clears that total as well.
     */
    public void clearSelectedAlarms() {
        selectedAlarmCount = 0;
        selectedTotalSize = 0;
        selectedAlarms.clear();
        for (int i = 0; i < alarmItems.size(); i++) {
            alarmItems.get(i).checked = false;
        }
    }

    public void setMicGainMin(int min) {
        this.micGainMin = min;
    }

    public int getDialogIndex() {
        return dialogIndex;
    }

    public void setMicGainMax(int max) {
        this.micGainMax = max;
    }

    /**
     * Reads alarmHour, written by setAlarmHour; getAlarmHour reads filePosition instead.
     */
    public int getAlarmHourValue() {
        return alarmHour;
    }

    public void setMicGainTarget(int target) {
        this.micGainTarget = target;
    }

    public int getSelectedTotalSize() {
        return selectedTotalSize;
    }

    public void setEchoGain(int gain) {
        this.echoGain = gain;
    }

    public int getItemStep() {
        return itemStep;
    }

    public void setEchoGainMin(int min) {
        this.echoGainMin = min;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setEchoGainMax(int max) {
        this.echoGainMax = max;
    }

    public void setEchoGainTarget(int target) {
        this.echoGainTarget = target;
    }

    public boolean isEchoFlag() {
        return echoFlag;
    }

    public void setVocalGain(int gain) {
        this.vocalGain = gain;
    }

    public boolean isOverlayFlag() {
        return overlayFlag;
    }

    public int getMaxBrightness() {
        return maxBrightness;
    }

    public void setVocalGainMin(int min) {
        this.vocalGainMin = min;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setVocalGainMax(int max) {
        this.vocalGainMax = max;
    }

    public void setVocalGainTarget(int target) {
        this.vocalGainTarget = target;
    }

    public boolean isSelectedOn() {
        return selectedOn;
    }

    public int getCrossFader() {
        return crossFader;
    }

    public void setScoreValue(int value) {
        this.scoreValue = value;
    }

    /**
     * Clears all 26 rows of 32 cells; the row count never changes.
     */
    public void clearChannelMatrix() {
        for (int i = 0; i < 26; i++) {
            for (int j = 0; j < 32; j++) {
                channelMatrix[i][j] = false;
            }
        }
    }

    /**
     * Replaces the matrix with rows by 24 cells, all false, dropping earlier cells. Zero or
     * negative rows set it to null, after which the group cell methods read false and ignore
     * writes. groupIndexes is left as it was, so its values must fit the new row count.
     */
    public void initGroupMatrix(int rows) {
        if (rows > 0) {
            this.groupMatrix = new boolean[rows][24];
            for (int i = 0; i < groupMatrix.length; i++) {
                for (int j = 0; j < groupMatrix[i].length; j++) {
                    groupMatrix[i][j] = false;
                }
            }
        } else {
            this.groupMatrix = null;
        }
    }

    /**
     * Both bounds are checked; an index outside the list is ignored.
     */
    public void setSoundEffectChecked(int index, boolean checked) {
        if (index > -1 && soundEffects.size() > index) {
            soundEffects.get(index).checked = checked;
        }
    }

    public void addDjCrowdItem(DjModeItem item) {
        djCrowdItems.add(item);
    }

    public void setCurrentJukeTrack(MultiJukeboxInfo track) {
        this.currentJukeboxTrack = track;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    /**
     * Gives false while groupMatrix is null; otherwise row and col go to the array unchecked.
     */
    public boolean isGroupCellSet(int row, int col) {
        if (groupMatrix != null) {
            return groupMatrix[row][col];
        }
        return false;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public int getUpdateReceived() {
        return updateReceived;
    }

    /**
     * Replaces the queue with the same track objects as jukeboxTracks, since ArrayList.addAll
     * copies references, so editing a track through one list changes it in the other.
     */
    public void copyTracksToQueue() {
        jukeboxQueue.clear();
        jukeboxQueue.addAll(jukeboxTracks);
    }

    /**
     * The reverse of copyTracksToQueue, with the same sharing of track objects.
     */
    public void copyQueueToTracks() {
        jukeboxTracks.clear();
        jukeboxTracks.addAll(jukeboxQueue);
    }

    /**
     * Empties the queue and its progress counters; jukeboxTracks is kept, so copyTracksToQueue can
     * fill the queue again.
     */
    public void resetJukeQueue() {
        jukeEnd = 0;
        updateCount = -1;
        updateReceived = 0;
        jukeboxQueue.clear();
    }

    /**
     * Returns the jukebox session to idle: counts, mode, tracks, queue, listener, shuffle, current
     * track, lastSeenTime and the duration text. jukeboxEntries, jukeIndex, jukeCount, updateStart
     * and the cache fields are left as they are.
     */
    public void resetJukebox() {
        listTotalCount = -1;
        // updateTotal resets to 0 here, while a new object starts with -1.
        updateTotal = 0;
        jukeMode = 0;
        jukeboxTracks.clear();
        // This also sets jukeEnd to 0, sets updateCount to -1, zeroes updateReceived and empties the
        // queue. jukeEnd starts at -1 on a new object.
        resetJukeQueue();
        listReceiving = false;
        listReady = false;
        clearJukeListener();
        jukeShuffle = false;
        currentJukeboxTrack = null;
        lastSeenTime = 0L;
        jukeboxSending = false;
        durationText = "00:00";
    }

    public boolean isListReceiving() {
        return listReceiving;
    }

    public int getJukeMode() {
        return jukeMode;
    }

    public boolean isJukeShuffle() {
        return jukeShuffle;
    }

    public boolean isListReady() {
        return listReady;
    }

    public JukeboxListener getJukeListener() {
        return jukeboxListener;
    }

    public void clearJukeListener() {
        jukeboxListener = null;
    }

    public int getJukeEntryCount() {
        return jukeboxEntries.size();
    }

    public void clearJukeEntries() {
        jukeboxEntries.clear();
    }

    public boolean isJukeboxSending() {
        return jukeboxSending;
    }

    public MultiJukeboxInfo getCurrentJukeTrack() {
        return currentJukeboxTrack;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public int getCacheIndex() {
        return cacheIndex;
    }

    public int getCacheCount() {
        return cacheCount;
    }

    public int getDjItemCount() {
        return djItems.size();
    }

    public int getDjReactionItemCount() {
        return djReactionItems.size();
    }

    public int getDjCrowdItemCount() {
        return djCrowdItems.size();
    }

    public void clearDjCrowdItems() {
        djCrowdItems.clear();
    }

    /**
     * True for an empty artist list; the list is emptied only by clearDjArtistItems.
     */
    public boolean isDjArtistListEmpty() {
        return djArtistItems.size() <= 0;
    }

    public void clearDjArtistItems() {
        djArtistItems.clear();
    }

    public int getDjEntryCount() {
        return djEntries.size();
    }

    public boolean isCountFlag() {
        return countFlag;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public boolean isClearFlag() {
        return clearFlag;
    }

    public int getJukeCount() {
        return jukeCount;
    }

    public int getJukeIndex() {
        return jukeIndex;
    }

    public boolean isPlayFlag() {
        return playFlag;
    }

    public int getMultiOffset() {
        return multiOffset;
    }

    public int getMultiSlot() {
        return multiSlot;
    }

    public boolean isMuteOn() {
        return muteOn;
    }

    public boolean isMultiOn() {
        return multiOn;
    }

    public boolean isMultiReady() {
        return multiReady;
    }

    public int getMultiVolume() {
        return multiVolume;
    }

    public int getMultiMax() {
        return multiMax;
    }

    public int getMultiMin() {
        return multiMin;
    }

    public int getMultiGain() {
        return multiGain;
    }

    public boolean isDjOn() {
        return djOn;
    }

    public int getModelCode() {
        return modelCode;
    }

    /**
     * Sets modelCode from detectModel on the constructor's Bluetooth name, replacing any code
     * given to setModelCode; a name matching no tried group gives 240.
     */
    public void updateModelCode() {
        modelCode = detectModel(deviceName);
    }

    public boolean isKaraokeOn() {
        return karaokeOn;
    }

    public boolean isKaraokeReady() {
        return karaokeReady;
    }

    public int getListTotalCount() {
        return listTotalCount;
    }

    public int getJukeTrackCount() {
        return jukeboxTracks.size();
    }

    public int getUpdateTotal() {
        return updateTotal;
    }

    public int getUpdateStart() {
        return updateStart;
    }

    public int getJukeEnd() {
        return jukeEnd;
    }

    public void setLedPatternChecked(int index, boolean checked) {
        if (index > -1 && ledPatterns.size() > index) {
            ledPatterns.get(index).checked = checked;
        }
    }

    public void addDjArtistItem(DjModeItem item) {
        djArtistItems.add(item);
    }

    public void setAlarmTime(String time) {
        this.clockText = time;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    // True when forced, or when the name before any "(" contains a supported model name
    public boolean isSupportedModel() {
        boolean supported = this.supportedOverride;
        // A null deviceName leaves only the override to decide. For example, "SPK(1A)" is
        // matched as "SPK", and a name with several "(" is cut at the last one.
        if (deviceName == null) {
            return supported;
        }
        int lastIndexOf = deviceName.lastIndexOf("(");
        int end = lastIndexOf < 0 ? deviceName.length() : lastIndexOf;
        String baseName = deviceName.substring(0, end);
        // Each model name is matched with contains, so any base name holding one of the listed
        // strings counts; an override that is already true is never turned false here.
        for (int i = 0; i < BluetoothConstants.speakerModelNames.length; i++) {
            if (baseName.contains(BluetoothConstants.speakerModelNames[i])) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * Uses the same index / 8 and index % 8 split as setSlotGroupFlag; anything outside the 64
     * slots gives false.
     */
    public boolean isSlotGroupFlagSet(int index) {
        int slot = index / 8;
        int bit = index % 8;
        if (slot < slotGroups.size() && slot > -1 && bit < slotGroups.get(slot).length && bit > -1) {
            return slotGroups.get(slot)[bit];
        }
        return false;
    }

    /**
     * Gives false while groupMatrix is null. Indexes below the row count are used unchanged; at or
     * above it, 26 becomes the first of flags 18, 19 and 20 that isFlagAt finds set, or stays 26
     * when none is, and 27 becomes 0. The index then selects a row through groupIndexes. Example:
     * with 4 rows, flag 18 clear and flag 19 set, index 26 reads
     * groupMatrix[groupIndexes[19]][col].
     */
    public boolean isGroupChannelSet(int index, int col) {
        if (groupMatrix != null) {
            if (index >= groupMatrix.length) {
                switch (index) {
                    case 26:
                        if (isFlagAt(18)) {
                            index = 18;
                            break;
                        }
                        if (isFlagAt(19)) {
                            index = 19;
                            break;
                        }
                        if (isFlagAt(20)) {
                            index = 20;
                        }
                        break;
                    case 27:
                        index = 0;
                        break;
                    default:
                        break;
                }
            }
            return groupMatrix[groupIndexes[index]][col];
        }
        return false;
    }

    public int getEchoGain() {
        return echoGain;
    }

    public int getEchoGainTarget() {
        return echoGainTarget;
    }

    public int getVocalGain() {
        return vocalGain;
    }

    public int getVocalGainTarget() {
        return vocalGainTarget;
    }

    /**
     * Counts only the in-range writes made through setFlagAt.
     */
    public int getFlagChangeCount() {
        return buttonFlagChangeCount;
    }

    public boolean isRecordFlag() {
        return recordFlag;
    }

    public boolean isAlarmTimerFlag() {
        return alarmTimerFlag;
    }

    public int getScoreValue() {
        return scoreValue;
    }

    public int getScoreLevel() {
        return scoreLevel;
    }

    public boolean isRecordDone() {
        return recordDone;
    }

    public boolean isAlbumFlag() {
        return albumFlag;
    }

    public boolean isRecordLinked() {
        return recordLinked;
    }

    public String getModelName() {
        return modelName;
    }

    public boolean isRecordLocked() {
        return recordLocked;
    }

    public String getModelSuffix() {
        return modelSuffix;
    }

    public boolean isRecordPending() {
        return recordPending;
    }

    public void clearCheckedStates() {
        checkedStates.clear();
    }

    public int getCheckedStateCount() {
        return checkedStates.size();
    }

    public void clearDjExtraItems() {
        djExtraItems.clear();
    }

    public int getDjExtraItemCount() {
        return djExtraItems.size();
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public void clearLevels() {
        levels.clear();
    }

    public int getOutputLevel() {
        return outputLevel;
    }

    public int getStreamBufferSize() {
        return streamBufferSize;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    public boolean isDwFlag() {
        return dwFlag;
    }

    public void clearDjEntries() {
        djEntries.clear();
    }

    public int getDjVolume() {
        return djVolume;
    }

    public int getDjMin() {
        return djMin;
    }

    public int getDjMax() {
        return djMax;
    }

    public int getDjLevel() {
        return djLevel;
    }

    public boolean isOverrideFlag() {
        return overrideFlag;
    }

    public boolean isDjStarted() {
        return djStarted;
    }

    public boolean isRepeatAllFlag() {
        return repeatAllFlag;
    }

    public boolean isDjSynced() {
        return djSynced;
    }

    public boolean isDjPaused() {
        return djPaused;
    }

    public int getDjIndex() {
        return djIndex;
    }

    /**
     * 0 while no scanMap is set, which cannot be told apart from a stored minute of 0.
     */
    public int getPresetMinute() {
        ScanMap map = this.scanMap;
        if (map == null) {
            return 0;
        }
        return map.minute;
    }

    public int getDjTempo() {
        return djTempo;
    }

    public int getDjPitch() {
        return djPitch;
    }

    public int getDjKey() {
        return djKey;
    }

    public int getDjEffect() {
        return djEffect;
    }

    public int getVocalEffectCount() {
        return vocalEffects.size();
    }

    public boolean isKaraokeOpen() {
        return karaokeOpen;
    }

    public boolean isKaraokeStandby() {
        return karaokeStandby;
    }

    public boolean isKaraokeLocked() {
        return karaokeLocked;
    }

    public boolean isKaraokeDone() {
        return karaokeDone;
    }

    public int getKaraokeBufferSize() {
        return karaokeBufferSize;
    }

    public int getKaraokeIndex() {
        return karaokeIndex;
    }

    public boolean isKaraokeBusy() {
        return karaokeBusy;
    }

    public int getMicGain() {
        return micGain;
    }

    public int getMicGainTarget() {
        return micGainTarget;
    }

    /**
     * A stored value of 17 or more characters is returned as is; null or anything shorter gives
     * the fixed zero address, as when generateDeviceId produced fewer than 12 hex digits.
     */
    public String getVirtualAddress() {
        if (virtualAddress != null && virtualAddress.length() >= 17) {
            return this.virtualAddress;
        }
        return "00:00:00:00:00:00";
    }

    public void setMaxVolume(int level) {
        maxVolume = level;
    }

    /**
     * Only the upper bound is checked, so an index of 3 or more is ignored and a negative one
     * throws; the value is not clamped to eqMinLevels or eqMaxLevels.
     */
    public void setEqValue(int index, int value) {
        if (index < eqValues.length) {
            eqValues[index] = value;
        }
    }

    /**
     * No bounds check: index must lie in 0 to 25 or the write throws.
     */
    public void setAlarmSlot(int index, boolean value) {
        alarmSlots[index] = value;
    }

    public void addDjExtraItem(DjModeItem item) {
        djExtraItems.add(item);
    }

    public void setAlarmTitle(String title) {
        this.sleepText = title;
    }

    public void setEqSupported(boolean supported) {
        this.eqSupported = supported;
    }

    public String getFmText() {
        return fmText;
    }

    public String getAmText() {
        return amText;
    }

    public int getRadioBand() {
        return radioBand;
    }

    public int getRadioFrequency() {
        return radioFrequency;
    }

    public int getRadioStep() {
        return radioStep;
    }

    public int getFmPosition() {
        return fmPosition;
    }

    public int getAmPosition() {
        return amPosition;
    }

    public boolean isRadioManual() {
        return radioManual;
    }

    public void clearRadioStations() {
        radioStations.clear();
    }

    public int getRadioStationCount() {
        return radioStations.size();
    }

    /**
     * Puts the tuner fields back to their starting values, empties the station list and turns
     * radioManual off; radioPresets and the search fields handled by resetRadio stay.
     */
    public void resetRadioStations() {
        fmText = "";
        amText = "";
        radioManual = false;
        radioStations.clear();
        radioBand = 1;
        radioFrequency = 0;
        radioStep = 0;
        fmPosition = 0;
        amPosition = 0;
    }

    public boolean isDwOn() {
        return dwOn;
    }

    public int getStreamMode() {
        return streamMode;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    /**
     * Sets both version strings back to "", their starting value.
     */
    public void clearVersions() {
        hwVersion = "";
        fwVersion = "";
    }

    public EqPreset getEqPreset() {
        return eqPreset;
    }

    public void setTrackCount(int count) {
        trackCount = count;
    }

    /**
     * Only the upper bound is checked, so an index of 2 or more is ignored and a negative one
     * throws.
     */
    public void setEqTemp(int index, int value) {
        if (index < eqTemp.length) {
            eqTemp[index] = value;
        }
    }

    /**
     * Both bounds are checked; an index outside 0 to 7 is ignored.
     */
    public void setBandFlag(int index, boolean value) {
        if (index > -1 && index < bandFlags.length) {
            bandFlags[index] = value;
        }
    }

    public void setFolderName(String name) {
        this.lastText = name;
    }

    public void setLightingSupported(boolean supported) {
        this.lightingSupported = supported;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setVolume(int level) {
        volume = level;
    }

    /**
     * Only the upper bound is checked, as in setEqMaxLevel; a lower limit above the upper one is
     * stored as given.
     */
    public void setEqMinLevel(int index, int value) {
        if (index < eqMinLevels.length) {
            eqMinLevels[index] = value;
        }
    }

    /**
     * Both bounds are checked; an index outside the list is ignored.
     */
    public void setDjEntryChecked(int index, boolean checked) {
        if (index > -1 && djEntries.size() > index) {
            djEntries.get(index).checked = checked;
        }
    }

    public void setFileName(String name) {
        this.nextText = name;
    }

    public void setRadioSupported(boolean supported) {
        this.radioSupported = supported;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBalanceLevel(int level) {
        this.balanceLevel = level;
    }

    public void setEqMaxLevel(int index, int value) {
        if (index < eqMaxLevels.length) {
            eqMaxLevels[index] = value;
        }
    }

    public void setVocalEffectChecked(int index, boolean checked) {
        if (index > -1 && vocalEffects.size() > index) {
            vocalEffects.get(index).checked = checked;
        }
    }

    public void setTimeText(String text) {
        this.durationText = text;
    }

    public void setAlarmSupported(boolean supported) {
        this.alarmSupported = supported;
    }

    /**
     * Returns the name read from the Bluetooth device in the constructor, which detectModel and
     * isSupportedModel match against.
     */
    public String getBluetoothName() {
        return deviceName;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * Same code-to-slot mapping as getSourceValue; any other code is ignored and nothing is
     * stored.
     */
    public void setSourceValue(int source, int value) {
        int index;
        switch (source) {
            case 16:
                index = 0;
                break;
            case 48:
                index = 1;
                break;
            case 64:
                index = 2;
                break;
            case 65:
                index = 3;
                break;
            case 66:
                index = 4;
                break;
            default:
                index = -1;
                break;
        }
        if (index > -1) {
            sourceValues[index] = value;
        }
    }

    public void setClockTimeText(String text) {
        this.clockTimeText = text;
    }

    public void setKaraokeSupported(boolean supported) {
        this.karaokeSupported = supported;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setGainLevel(int level) {
        this.gainLevel = level;
    }

    // Stores the value clamped to 0..15
    public void setLevelBand(int index, int value) {
        // Example: 20 stores 15, -3 stores 0 and 7 stores 7; an index outside 0 to 3 is ignored.
        if (index > -1 && index < levelBands.length) {
            if (value > 15) {
                levelBands[index] = 15;
            } else if (value < 0) {
                levelBands[index] = 0;
            } else {
                levelBands[index] = value;
            }
        }
    }

    public void setSourceText(String text) {
        this.sourceText = text;
    }

    public void setDjModeSupported(boolean supported) {
        this.djModeSupported = supported;
    }

    public byte getCodecType() {
        return codecType;
    }

    public void setVolumeStep(int step) {
        this.volumeStep = step;
    }

    /**
     * Removes from through to, both included, by taking position from again and again, since each
     * removal shifts the rest down. Example: in a queue of 6, (2, 4) removes three tracks and the
     * old index 5 becomes index 2. Any bound outside the queue, or to below from, leaves it
     * untouched.
     */
    public void removeJukeQueueRange(int from, int to) {
        if (from >= 0 && from < jukeboxQueue.size() && to >= from && to < jukeboxQueue.size()) {
            for (int i = 0; i < to - from + 1; i++) {
                jukeboxQueue.remove(from);
            }
        }
    }

    public void setSearchText(String text) {
        searchText = text;
    }

    public void setJukeboxSupported(boolean supported) {
        this.jukeboxSupported = supported;
    }

    public int getPosition() {
        return position;
    }

    public void setSoundEffectIndex(int index) {
        this.soundEffectIndex = index;
    }

    public void setPresetText(String text) {
        presetText = text;
    }

    public void setUsbSupported(boolean supported) {
        this.usbSupported = supported;
    }

    /**
     * False while no scanMap is set or the key has no array; index is not checked against that
     * array's length.
     */
    public boolean isPresetFlagSet(int key, int index) {
        ScanMap map = this.scanMap;
        if (map == null) {
            return false;
        }
        return map.presetKaraokeMap.get(Integer.valueOf(key)) != null && map.presetKaraokeMap.get(Integer.valueOf(key))[index];
    }

    /**
     * Returns 0 for an index of 3 or more; a negative index reaches the array and throws, as in
     * getEqTemp, getEqMinLevel and getEqMaxLevel.
     */
    public int getEqValue(int index) {
        if (index < eqValues.length) {
            return eqValues[index];
        }
        return 0;
    }

    public String getSubName() {
        return subName;
    }

    /**
     * Changes only existing positions; an index outside the list is ignored rather than appended.
     */
    public void setLevel(int index, int value) {
        if (index > -1 && index < levels.size()) {
            levels.set(index, value);
        }
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setClockSupported(boolean supported) {
        this.clockSupported = supported;
    }

    public int getEqTemp(int index) {
        if (index < eqTemp.length) {
            return eqTemp[index];
        }
        return 0;
    }

    public void setBrowseTimeText(String text) {
        this.browseTimeText = text;
    }

    public void setSleepSupported(boolean supported) {
        this.sleepSupported = supported;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getEqMinLevel(int index) {
        if (index < eqMinLevels.length) {
            return eqMinLevels[index];
        }
        return 0;
    }

    /**
     * Also derives pairedModel from the name with detectModel, so a null name gives 240, while
     * resetPairedInfo sets -1.
     */
    public void setPairedName(String name) {
        this.pairedName = name;
        pairedModel = detectModel(name);
    }

    public void setDemoSupported(boolean supported) {
        this.demoSupported = supported;
    }

    public boolean isEqSupported() {
        return eqSupported;
    }

    public int getEqMaxLevel(int index) {
        if (index < eqMaxLevels.length) {
            return eqMaxLevels[index];
        }
        return 0;
    }

    /**
     * Compares addresses ignoring case and returns the first match; a null or empty address gives
     * null without searching.
     */
    public JukeboxEntry findJukeEntry(String address) {
        if (address != null && !address.isEmpty()) {
            for (JukeboxEntry entry : jukeboxEntries) {
                if (address.equalsIgnoreCase(entry.address)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public void setMicConnected(boolean connected) {
        this.micConnected = connected;
    }

    public boolean isLightingSupported() {
        return lightingSupported;
    }

    public SoundEffectItem getSoundEffect(int index) {
        return (soundEffects.size() > index) ? soundEffects.get(index) : null;
    }

    public void setModelName(String name) {
        this.modelName = name;
    }

    public void setMicEcho(boolean echo) {
        this.micEcho = echo;
    }

    public boolean isRadioSupported() {
        return radioSupported;
    }

    public void setModelSuffix(String suffix) {
        this.modelSuffix = suffix;
    }

    public void setVoiceCanceller(boolean on) {
        this.voiceCanceller = on;
    }

    public boolean isAlarmSupported() {
        return alarmSupported;
    }

    /**
     * Both bounds are checked; in range it returns the item's checked field, else false.
     */
    public boolean isSoundEffectChecked(int index) {
        return (index > -1 && soundEffects.size() > index) ? soundEffects.get(index).checked : false;
    }

    public void setLedPatternId(int id) {
        this.ledPatternId = id;
    }

    public void setFmText(String text) {
        fmText = text;
    }

    public void setKeyChanger(boolean on) {
        this.keyChanger = on;
    }

    public boolean isJukeboxSupported() {
        return jukeboxSupported;
    }

    public LedPatternItem getLedPattern(int index) {
        return (ledPatterns.size() > index) ? ledPatterns.get(index) : null;
    }

    public void setAmText(String text) {
        amText = text;
    }

    public void setReady(boolean ready) {
        this.readyFlag = ready;
    }

    public boolean isUsbSupported() {
        return usbSupported;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isClockSupported() {
        return clockSupported;
    }

    /**
     * Both bounds are checked; in range it returns the pattern's checked field, else false.
     */
    public boolean isLedPatternChecked(int index) {
        return (index > -1 && ledPatterns.size() > index) ? ledPatterns.get(index).checked : false;
    }

    /**
     * Finds the pattern with a probe LedPatternItem of empty name and the given id, so the match
     * rests on LedPatternItem.equals, and adds the object from ledPatterns itself. Unknown ids are
     * ignored, and repeated calls add the pattern again.
     */
    public void selectLedPattern(int id) {
        if (ledPatterns.indexOf(new LedPatternItem("", id)) != -1) {
            selectedLedPatterns.add(ledPatterns.get(ledPatterns.indexOf(new LedPatternItem("", id))));
        }
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isSleepSupported() {
        return sleepSupported;
    }

    public LedPatternItem getSelectedLedPattern(int index) {
        return (selectedLedPatterns.size() > index) ? selectedLedPatterns.get(index) : null;
    }

    public void setEqFlagState(boolean flag) {
        eqFlag = flag;
    }

    public boolean isMicConnected() {
        return micConnected;
    }

    public void addDefaultTheme(int themeTabId) {
        // This follows the same rules as addThemeSelection, but against
        // BluetoothConstants.jellybeanThemes.
        if (BluetoothConstants.jellybeanThemes.indexOf(new TabEntry(themeTabId)) != -1) {
            defaultThemeTabs.add(BluetoothConstants.jellybeanThemes.get(BluetoothConstants.jellybeanThemes.indexOf(new TabEntry(themeTabId))));
        }
    }

    public void setLedOn(boolean on) {
        this.ledOn = on;
    }

    public boolean isMicEcho() {
        return micEcho;
    }

    public TabEntry getDefaultTheme(int index) {
        return (defaultThemeTabs.size() > index) ? defaultThemeTabs.get(index) : null;
    }

    public void setSelectedFlagState(boolean flag) {
        this.selectedFlag = flag;
    }

    public boolean isVoiceCanceller() {
        return voiceCanceller;
    }

    public void addPresetTheme(int themeTabId) {
        // This follows the same rules as addThemeSelection, but against
        // BluetoothConstants.randomRhythmThemes.
        if (BluetoothConstants.randomRhythmThemes.indexOf(new TabEntry(themeTabId)) != -1) {
            presetThemeTabs.add(BluetoothConstants.randomRhythmThemes.get(BluetoothConstants.randomRhythmThemes.indexOf(new TabEntry(themeTabId))));
        }
    }

    public void setAlarmOn(boolean on) {
        this.alarmOn = on;
    }

    public boolean isKeyChanger() {
        return keyChanger;
    }

    public int getSelectedFolderIndex() {
        return selectedFolderIndex;
    }

    public void setSelectedFolderIndex(int selectedFolderIndex) {
        this.selectedFolderIndex = selectedFolderIndex;
    }

    public int getCopyPercent() {
        return copyPercent;
    }

    public void setCopyPercent(int copyPercent) {
        this.copyPercent = copyPercent;
    }

    public void setCopyProgress(int copyProgress) {
        this.copyProgress = copyProgress;
    }

    public int getCopyProgress() {
        return copyProgress;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getBatteryMax() {
        return batteryMax;
    }

    public void setBatteryMax(int batteryMax) {
        this.batteryMax = batteryMax;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public void setBatteryState(int batteryState) {
        this.batteryState = batteryState;
    }

    public int getAlarmSource() {
        return alarmSource;
    }

    public void setAlarmSource(int alarmSource) {
        this.alarmSource = alarmSource;
    }

    public boolean isListResetPending() {
        return listResetPending;
    }

    public void setListResetPending(boolean listResetPending) {
        this.listResetPending = listResetPending;
    }

    public String getFrameTag() {
        return frameTag;
    }

    public void setFrameTag(String frameTag) {
        this.frameTag = frameTag;
    }

    public int getDiscType() {
        return discType;
    }

    public void setDiscType(int discType) {
        this.discType = discType;
    }

    public boolean isDabRequesting() {
        return dabRequesting;
    }

    public void setDabRequesting(boolean dabRequesting) {
        this.dabRequesting = dabRequesting;
    }

    public int getDabScanState() {
        return dabScanState;
    }

    public void setDabScanState(int dabScanState) {
        this.dabScanState = dabScanState;
    }

    public int getDabScanProgress() {
        return dabScanProgress;
    }

    public void setDabScanProgress(int dabScanProgress) {
        this.dabScanProgress = dabScanProgress;
    }

    public int getDabScanResultCount() {
        return dabScanResultCount;
    }

    public void setDabScanResultCount(int dabScanResultCount) {
        this.dabScanResultCount = dabScanResultCount;
    }

    public String getDabServiceName() {
        return dabServiceName;
    }

    public void setDabServiceName(String dabServiceName) {
        this.dabServiceName = dabServiceName;
    }

    public boolean isTwinMode() {
        return twinMode;
    }

    public void setTwinMode(boolean twinMode) {
        this.twinMode = twinMode;
    }

    /**
     * Reads djSlot, written by setDjSlot.
     */
    public int getActivePadSet() {
        return djSlot;
    }

    public void setDjSlot(int djSlot) {
        this.djSlot = djSlot;
    }

    /**
     * Reads djPadMode, written by setDjPadMode.
     */
    public int getLoadedPadSet() {
        return djPadMode;
    }

    public void setDjPadMode(int djPadMode) {
        this.djPadMode = djPadMode;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getUsb2ArtistName() {
        return secondaryArtistName;
    }

    /**
     * Reads discType, the same field as getDiscType.
     */
    public int getBrowseMode() {
        return discType;
    }

    /**
     * Reads folderBrowsing, written by setFolderBrowsing.
     */
    public boolean hasBrowseFolders() {
        return folderBrowsing;
    }

    public void setFolderBrowsing(boolean folderBrowsing) {
        this.folderBrowsing = folderBrowsing;
    }

    public int getKaraokeSlot() {
        return karaokeSlot;
    }

    public void setKaraokeSlot(int karaokeSlot) {
        this.karaokeSlot = karaokeSlot;
    }

    public int getMicVolume() {
        return micVolume;
    }

    public void setMicVolume(int micVolume) {
        this.micVolume = micVolume;
    }

    public int getMaxMicVolume() {
        return maxMicVolume;
    }

    public void setMaxMicVolume(int maxMicVolume) {
        this.maxMicVolume = maxMicVolume;
    }

    public int getEchoMode() {
        return echoMode;
    }

    public void setEchoMode(int echoMode) {
        this.echoMode = echoMode;
    }

    public boolean isAdjusting() {
        return adjusting;
    }

    public void setAdjusting(boolean adjusting) {
        this.adjusting = adjusting;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isApplyingSettings() {
        return applyingSettings;
    }

    public void setApplyingSettings(boolean applyingSettings) {
        this.applyingSettings = applyingSettings;
    }

    public boolean isWaitingForConfirm() {
        return waitingForConfirm;
    }

    public void setWaitingForConfirm(boolean waitingForConfirm) {
        this.waitingForConfirm = waitingForConfirm;
    }

    public boolean isAbortRequested() {
        return abortRequested;
    }

    public void setAbortRequested(boolean abortRequested) {
        this.abortRequested = abortRequested;
    }

    public void setKeyChangeRequested(boolean keyChangeRequested) {
        this.keyChangeRequested = keyChangeRequested;
    }

    public boolean isLastMicConnected() {
        return lastMicConnected;
    }

    public void setLastMicConnected(boolean lastMicConnected) {
        this.lastMicConnected = lastMicConnected;
    }

    public void setStatusUpdates(boolean statusUpdates) {
        this.statusUpdates = statusUpdates;
    }

    public boolean isSeekBusy() {
        return seekBusy;
    }

    public void setSeekBusy(boolean seekBusy) {
        this.seekBusy = seekBusy;
    }

    public boolean isSeekRepeating() {
        return repeatSeek;
    }

    public void setRepeatSeek(boolean repeatSeek) {
        this.repeatSeek = repeatSeek;
    }

    public boolean isVolumeKeyHeld() {
        return volumeKeyHeld;
    }

    public void setVolumeKeyHeld(boolean volumeKeyHeld) {
        this.volumeKeyHeld = volumeKeyHeld;
    }

    public boolean isVolumeRepeating() {
        return volumeRepeating;
    }

    public void setVolumeRepeating(boolean volumeRepeating) {
        this.volumeRepeating = volumeRepeating;
    }

    public void setVolumeSyncEnabled(boolean volumeSyncEnabled) {
        this.volumeSyncEnabled = volumeSyncEnabled;
    }

    public void setPresetUpdating(boolean presetUpdating) {
        this.presetUpdating = presetUpdating;
    }

    public void setRecordingProgress(int recordingProgress) {
        this.recordingProgress = recordingProgress;
    }

    public void setRecordingTime(String recordingTime) {
        this.recordingTime = recordingTime;
    }

    public void setPlayProgress(int playProgress) {
        this.playProgress = playProgress;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setRandomPlay(boolean randomPlay) {
        this.randomPlay = randomPlay;
    }

    public void setEqMode(int eqMode) {
        this.eqMode = eqMode;
    }

    public boolean isExtendedInfo() {
        return extendedInfo;
    }

    public void setExtendedInfo(boolean extendedInfo) {
        this.extendedInfo = extendedInfo;
    }

    public boolean isModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(boolean moduleInfo) {
        this.moduleInfo = moduleInfo;
    }

    public boolean isRecordOn() {
        return recordOn;
    }

    public boolean isTimeDisplaySupported() {
        return timeDisplayMode;
    }

    public void setTimeDisplaySupported(boolean timeDisplayMode) {
        this.timeDisplayMode = timeDisplayMode;
    }

    public boolean isDjModeSupported() {
        return djModeSupported;
    }

    public boolean isKaraokeSupported() {
        return karaokeSupported;
    }

    public boolean isOpticalInputSupported() {
        return opticalInput;
    }

    public void setOpticalInput(boolean opticalInput) {
        this.opticalInput = opticalInput;
    }

    public boolean isDjModeAllowedOnOptical() {
        return djModeOnOptical;
    }

    public void setDjModeOnOptical(boolean djModeOnOptical) {
        this.djModeOnOptical = djModeOnOptical;
    }

    public boolean isKaraokeAllowedOnOptical() {
        return karaokeOnOptical;
    }

    public void setKaraokeOnOptical(boolean karaokeOnOptical) {
        this.karaokeOnOptical = karaokeOnOptical;
    }

    public void setOpticalExtra(boolean opticalExtra) {
        this.opticalExtra = opticalExtra;
    }

    public boolean isDvdSupported() {
        return dvdSupported;
    }

    public void setDvdSupported(boolean dvdSupported) {
        this.dvdSupported = dvdSupported;
    }

    public boolean hasAuxInput() {
        return auxInput;
    }

    public void setAuxInput(boolean auxInput) {
        this.auxInput = auxInput;
    }

    public boolean isFxSupported() {
        return fxSupported;
    }

    public void setFxSupported(boolean fxSupported) {
        this.fxSupported = fxSupported;
    }

    public boolean hasGroupedPads() {
        return padGroups;
    }

    public void setPadGroups(boolean padGroups) {
        this.padGroups = padGroups;
    }

    public boolean hasDjPad() {
        return djPad;
    }

    public void setDjPad(boolean djPad) {
        this.djPad = djPad;
    }

    public boolean isAutoSyncOn() {
        return autoSync;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    /**
     * Writes autoPlay, which hasLoop reads; isAutoPlay reads stateFlag instead.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Column 7 (loop) of some function's row of the feature bits: the speaker has a loop. */
    public boolean hasLoop() {
        return autoPlay;
    }

    /** Column 9 of some function's row: the speaker has the second deck's loop. */
    public boolean hasEffectTwo() {
        return soundEnabled;
    }

    /**
     * Writes soundEnabled, which hasEffectTwo reads.
     */
    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isBatterySavingOn() {
        return batterySaving;
    }

    public void setBatterySaving(boolean batterySaving) {
        this.batterySaving = batterySaving;
    }

    public boolean isTvRemoconOn() {
        return tvRemocon;
    }

    public void setTvRemocon(boolean tvRemocon) {
        this.tvRemocon = tvRemocon;
    }

    public boolean isDrcOn() {
        return drc;
    }

    public void setDrc(boolean drc) {
        this.drc = drc;
    }

    public boolean isAutoPowerOn() {
        return autoPower;
    }

    public void setAutoPower(boolean autoPower) {
        this.autoPower = autoPower;
    }

    public boolean isApdEnabled() {
        return apd;
    }

    public void setApd(boolean apd) {
        this.apd = apd;
    }

    /**
     * Reads subwooferConnected, written by setSubwooferConnected; the improvedOutput field from
     * setImprovedOutput is kept separately.
     */
    public boolean isImprovedOutputOn() {
        return subwooferConnected;
    }

    public void setImprovedOutput(boolean improvedOutput) {
        this.improvedOutput = improvedOutput;
    }

    public boolean isNightModeOn() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public boolean isPartyMode() {
        return partyMode;
    }

    public void setPartyMode(boolean partyMode) {
        this.partyMode = partyMode;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public int getLockState() {
        return lockState;
    }

    public void setTrackSetting(boolean trackSetting) {
        this.trackSetting = trackSetting;
    }

    public void setSeekSetting(boolean seekSetting) {
        this.seekSetting = seekSetting;
    }

    public void setSubwooferConnected(boolean subwooferConnected) {
        this.subwooferConnected = subwooferConnected;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setSurroundLevel(int surroundLevel) {
        this.surroundLevel = surroundLevel;
    }

    public void setLevelReported(boolean levelReported) {
        this.levelReported = levelReported;
    }

    public void setExtInfoCount(int extInfoCount) {
        this.extInfoCount = extInfoCount;
    }

    public void setAlarmAmount(int alarmAmount) {
        this.alarmAmount = alarmAmount;
    }

    public void setJukeboxMessage(String jukeboxMessage) {
        this.jukeboxMessage = jukeboxMessage;
    }

    public boolean isFmStereo() {
        return fmStereo;
    }

    public void setFmStereo(boolean fmStereo) {
        this.fmStereo = fmStereo;
    }

    public boolean usesLgOptical() {
        return lgOptical;
    }

    public void setLgOptical(boolean lgOptical) {
        this.lgOptical = lgOptical;
    }

    public boolean isLoopOn() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isMixOn() {
        return mixOn;
    }

    public void setMixOn(boolean mixOn) {
        this.mixOn = mixOn;
    }

    public boolean isRealDjOn() {
        return realDj;
    }

    public void setRealDj(boolean realDj) {
        this.realDj = realDj;
    }

    public boolean isDjStarOn() {
        return djStar;
    }

    public void setDjStar(boolean djStar) {
        this.djStar = djStar;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    /**
     * Reads elapsedTime, written by setElapsedTime.
     */
    public int getLeftElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * Reads streamPosition, written by setStreamPosition.
     */
    public int getRightElapsedTime() {
        return streamPosition;
    }

    public void setStreamPosition(int streamPosition) {
        this.streamPosition = streamPosition;
    }

    /**
     * Reads firstSlotSaved, written by setFirstSlotSaved; isRightCueSet reads secondSlotSaved the
     * same way.
     */
    public boolean isLeftCueSet() {
        return firstSlotSaved;
    }

    public void setFirstSlotSaved(boolean firstSlotSaved) {
        this.firstSlotSaved = firstSlotSaved;
    }

    public boolean isRightCueSet() {
        return secondSlotSaved;
    }

    public void setSecondSlotSaved(boolean secondSlotSaved) {
        this.secondSlotSaved = secondSlotSaved;
    }

    /**
     * Reads firstSlotName, written by setFirstSlotName; getRightCueName reads secondSlotName.
     */
    public String getLeftCueName() {
        return firstSlotName;
    }

    public void setFirstSlotName(String firstSlotName) {
        this.firstSlotName = firstSlotName;
    }

    public String getRightCueName() {
        return secondSlotName;
    }

    public void setSecondSlotName(String secondSlotName) {
        this.secondSlotName = secondSlotName;
    }

    /**
     * Reads songSelected, written by setSongSelected.
     */
    public boolean isRecordPlaying() {
        return songSelected;
    }

    public void setSongSelected(boolean songSelected) {
        this.songSelected = songSelected;
    }

    public boolean isGroupPlayUnavailable() {
        return groupPlayUnavailable;
    }

    /**
     * Reads groupState, which starts at 0.
     */
    public int getConnectionStatus() {
        return groupState;
    }

    public int getVolumeFlags() {
        return volumeFlags;
    }

    public void setVolumeFlags(int volumeFlags) {
        this.volumeFlags = volumeFlags;
    }

    public int getPadsPerGroup() {
        return padsPerGroup;
    }

    /**
     * Reads fileFlag, written by setFileFlag and cleared by resetAlarms.
     */
    public boolean hasFirmwareInfo() {
        return fileFlag;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public int getDownloadTotal() {
        return downloadTotal;
    }

    public void setDownloadTotal(int downloadTotal) {
        this.downloadTotal = downloadTotal;
    }

    public void setDownloadErrorCode(int downloadErrorCode) {
        this.downloadErrorCode = downloadErrorCode;
    }

    public void setTrackValidity(int trackValidity) {
        this.trackValidity = trackValidity;
    }

    public int getTrackValidity() {
        return trackValidity;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setEffectEnabled(boolean effectEnabled) {
        this.effectEnabled = effectEnabled;
    }

    public void setPlaybackEnabled(boolean playbackEnabled) {
        this.playbackEnabled = playbackEnabled;
    }

    public void setRadioEnabled(boolean radioEnabled) {
        this.radioEnabled = radioEnabled;
    }

    public void setChannelsEnabled(boolean channelsEnabled) {
        this.channelsEnabled = channelsEnabled;
    }

    /**
     * Reads handoverMode, which setMode writes.
     */
    public int getStatus() {
        return handoverMode;
    }

    public void setMode(int handoverMode) {
        this.handoverMode = handoverMode;
    }

    // Remembers the speaker that auto music play hands the music over to.
    public void switchDevice(String name, String address) {
        this.handoverName = name;
        this.handoverAddress = address;
    }

    public String getHandoverName() {
        return handoverName;
    }

    public String getHandoverAddress() {
        return handoverAddress;
    }

    public DjModeItem getDjArtistItem(int index) {
        return (djArtistItems.size() > index) ? djArtistItems.get(index) : null;
    }

    public int getDjArtistItemCount() {
        return djArtistItems.size();
    }

    public void setSelectedPad(int selectedPad) {
        this.selectedPad = selectedPad;
    }

    public void setRecordingTitle(String recordingTitle) {
        this.recordingTitle = recordingTitle;
    }



    public String getPresetMessage() {
        return presetMessage;
    }



    public void setPresetMessage(String presetMessage) {
        this.presetMessage = presetMessage;
    }

    /**
     * Holds an hour, a minute and a map from key to flag array as passed to setPresetData, read by
     * getPresetMinute and isPresetFlagSet. As a non-static inner class, each instance is tied to
     * the SpeakerDevice that made it.
     */
    class ScanMap {
        public HashMap<Integer, boolean[]> presetKaraokeMap = null;
        public int hour;
        public int minute;

        public ScanMap(int hour, int minute, HashMap<Integer, boolean[]> presetKaraokeMap) {
            this.hour = hour;
            this.minute = minute;
            this.presetKaraokeMap = presetKaraokeMap;
        }
    }

    /**
     * Code strings per model family; detectModel walks the groups in its own order, not the
     * declaration order here, and matches each code anywhere in the name.
     */
    public enum ModelGroup {
        SOUNDBAR_2015_18(new String[]{"LAS", "SH", "SJ", "SK"}),
        SOUNDPLATE_2015(new String[]{"LAP"}),
        MINI_LARGE_2015_19(new String[]{"CM9", "CM8", "CJ", "CK", "CL"}),
        MINI_SMALL_2015_17(new String[]{"CM", "FA"}),
        MINI_ONEBODY_2015_19(new String[]{"OM", "OJ", "OK", "OL", "ON"}),
        PORTABLE_2015_18(new String[]{"P7", "Music Flow P7", "P5", "Music Flow P5", "NP", "NK"}),
        PORTABLE_LIGHTING_2018(new String[]{"PK"}),
        PORTABLE_PL_SERIES_2020(new String[]{"PL"}),
        PORTABLE_PN_SERIES_2020(new String[]{"PN"}),
        AVR_2016(new String[]{"LHR"}),
        FREE_STYLE_DJ_BOX_2017_18(new String[]{"FJ8", "RK8"}),
        LOUD_2016_19(new String[]{"FH", "FJ", "RK", "RL"}),
        LOUD_2020(new String[]{"RN"}),
        F_AUDIO(new String[]{"AJ"});

        /**
         * Public array that detectModel reads directly.
         */
        public String[] codes;

        ModelGroup(String[] codes) {
            this.codes = codes;
        }
    }
}
