/*
 * Lists known speaker models, each with a model code, an RSSI compensation in dB and the display
 * names it is advertised under. A static name map, built once from the constant names and
 * whitespace-free aliases, backs fromName, which maps a Bluetooth device name to a model.
 * SpeakerDevice.setModel then adds that model's compensation to its RSSI. loadRssiCompensation can
 * override each model's compensation from shared preferences.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum SpeakerModel {

    None(-1, 0,
            "No name"
    ),
    NP7550(2, 6,
            "LG P7",
            "Music Flow P7",
            "LG Music Flow P7",
            "LG NP7550",
            "LG NK7550"
    ),
    NP5550(2, 6,
            "LG P5",
            "Music Flow P5",
            "LG Music Flow P5",
            "LG NP5550"
    ),
    LGHTS(2, 0,
            "LG HTS"
    ),
    CM9950(2, 2,
            "LG CM9950"
    ),
    CM9750(2, 2,
            "LG CM9750"
    ),
    CM9550(2, 2,
            "LG CM9550"
    ),
    CM8450(2, 2,
            "LG CM8450"
    ),
    CM8350(2, 2,
            "LG CM8350"
    ),
    OM9550(2, 2,
            "LG OM9550"
    ),
    OM7550(2, 2,
            "LG OM7550"
    ),
    OM4560(2, 2,
            "LG OM4560",
            "LG OM4561"
    ),
    CM2760(2, 2,
            "LG CM2760"
    ),
    CM2460(2, 2,
            "LG CM2460"
    );

    /**
     * Private and never reassigned in this enum, so an unmatched name yields null rather than
     * None.
     */
    private static boolean strictLookup = true;
    private static final Map<String, SpeakerModel> byName;

    static {
        // Runs after every constant exists, which buildNameMap needs because it iterates values().
        byName = Collections.unmodifiableMap(buildNameMap());
    }

    private int rssiCompensation = 0;
    private String[] aliases;
    private int rssiFallback = -1;
    private int modelCode;

    SpeakerModel(int modelCode, int rssiCompensationDb, String... matches) {
        aliases = matches;
        rssiCompensation = rssiCompensationDb;
        this.modelCode = modelCode;
    }

    public static SpeakerModel fromName(String name) {
        if (name == null) {
            return strictLookup ? null : None;
        }

        // All whitespace is removed and anything from the last '(' onward is dropped before
        // lookup. For example, "LG Music Flow P7 (Kitchen)" becomes "LGMusicFlowP7", which
        // resolves to NP7550.
        String sanitized = name.replaceAll("\\s+","");

        if (sanitized.isEmpty()) {
            return strictLookup ? null : None;
        }

        int length = sanitized.lastIndexOf("(");
        if (length < 0) {
            length = sanitized.length();
        }

        sanitized = sanitized.substring(0, length);

        SpeakerModel model = byName.get(sanitized);

        return model != null ? model : (strictLookup ? null : None);
    }

    public static void loadRssiCompensation(Context context) {
        SharedPreferences sp = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

        for (int i = 0 ; i < values().length ; i++) {
            // Keys are suffixed with the constant's ordinal, so reordering constants changes which
            // stored value each model reads, and a missing key keeps the current value. Devices
            // pick up a new value only at their next setModel or setBaseRssi.
            Integer value = sp.getInt("seamless_play.modelinfo.rssicompensation" + i, values()[i].getRssiCompensation());
            if (value != null) {
                values()[i].setRssiCompensation(value);
            }
        }
    }

    private static Map<String, SpeakerModel> buildNameMap() {
        Map<String, SpeakerModel> map = new HashMap<>();

        for (SpeakerModel model : SpeakerModel.values()) {
            // Constant names are keyed as they are and aliases with whitespace removed, matching
            // how fromName cleans its input. A repeated key would map to the model put last.
            map.put(model.toString(), model);

            for (int i = 0; i < model.aliases.length; i++) {
                map.put(model.aliases[i].replaceAll("\\s+", ""), model);
            }
        }

        return map;
    }

    public int getRssiCompensation() {
        return rssiCompensation;
    }

    public void setRssiCompensation(int value) {
        rssiCompensation = value;
    }

    public int getModelCode() {
        return modelCode;
    }
}
