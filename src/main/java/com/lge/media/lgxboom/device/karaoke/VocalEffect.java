/*
 * Describes one karaoke vocal effect and resolves its two icon drawables from the effect id when
 * it is built. Two static, unmodifiable maps key ids 0 through 18 to a normal and a focused
 * drawable. The constructor looks the id up in both maps and stores -1 when the id is absent, and
 * VocalEffectAdapter checks for -1 before calling setImageResource. The name, id and on/off flag
 * are handed to DeviceEffect.
 */
package com.lge.media.lgxboom.device.karaoke;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.DeviceEffect;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds only the resolved icon resources to DeviceEffect, so an effect gets icons only when its id
 * is one of the map keys below.
 */
public class VocalEffect extends DeviceEffect {
    /**
     * Maps ids 0 to 18 to the icon drawn when the effect is not the device's current one. The
     * anonymous HashMap fills itself in an instance initializer, and the unmodifiable wrapper
     * makes any later put throw UnsupportedOperationException.
     */
    public static final Map<Integer, Integer> normalIcons = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
        {
            put(Integer.valueOf(0), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_myvoice_nor));
            put(Integer.valueOf(1), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_bass_nor));
            put(Integer.valueOf(2), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_soprano_nor));
            put(Integer.valueOf(3), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_helium_nor));
            put(Integer.valueOf(4), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_robot_nor));
            put(Integer.valueOf(5), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetman_nor));
            put(Integer.valueOf(6), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetwoman_nor));
            put(Integer.valueOf(7), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_bass1_nor));
            put(Integer.valueOf(8), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_soprano1_nor));
            put(Integer.valueOf(9), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_helium1_nor));
            put(Integer.valueOf(10), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_robot1_nor));
            put(Integer.valueOf(11), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetman1_nor));
            put(Integer.valueOf(12), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetwoman1_nor));
            put(Integer.valueOf(13), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_bass2_nor));
            put(Integer.valueOf(14), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_soprano2_nor));
            put(Integer.valueOf(15), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_helium2_nor));
            put(Integer.valueOf(16), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_robot2_nor));
            put(Integer.valueOf(17), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetman2_nor));
            put(Integer.valueOf(18), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetwoman2_nor));
        }
    });
    /**
     * Holds the same 19 keys as normalIcons, mapped to the highlighted drawable that is shown for
     * the selected effect.
     */
    public static final Map<Integer, Integer> focusedIcons = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {
        {
            put(Integer.valueOf(0), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_myvoice_foc));
            put(Integer.valueOf(1), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_bass_foc));
            put(Integer.valueOf(2), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_soprano_foc));
            put(Integer.valueOf(3), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_helium_foc));
            put(Integer.valueOf(4), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_robot_foc));
            put(Integer.valueOf(5), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetman_foc));
            put(Integer.valueOf(6), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetwoman_foc));
            put(Integer.valueOf(7), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_bass1_foc));
            put(Integer.valueOf(8), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_soprano1_foc));
            put(Integer.valueOf(9), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_helium1_foc));
            put(Integer.valueOf(10), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_robot1_foc));
            put(Integer.valueOf(11), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetman1_foc));
            put(Integer.valueOf(12), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetwoman1_foc));
            put(Integer.valueOf(13), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_bass2_foc));
            put(Integer.valueOf(14), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_soprano2_foc));
            put(Integer.valueOf(15), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_helium2_foc));
            put(Integer.valueOf(16), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_robot2_foc));
            put(Integer.valueOf(17), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetman2_foc));
            put(Integer.valueOf(18), Integer.valueOf(R.drawable.bt_karaoke_ic_effect_duetwoman2_foc));
        }
    });
    /**
     * Drawable id for the unselected state, or -1 when the id has no entry in normalIcons.
     */
    public int normalIconRes;
    /**
     * Drawable id for the selected state, or -1 when the id has no entry in focusedIcons.
     */
    public int focusedIconRes;

    /**
     * Defaults isBaseOnOff to false.
     */
    public VocalEffect(String name, int id) {
        this(name, id, false);
    }

    public VocalEffect(String name, int id, boolean isBaseOnOff) {
        super(name, id, isBaseOnOff);
        // Each map is read twice, once to test for null and once to unbox. Id 3 yields the helium
        // drawables, while an id such as 19 leaves both fields at -1.
        this.normalIconRes = normalIcons.get(Integer.valueOf(id)) != null ? normalIcons.get(Integer.valueOf(id)).intValue() : -1;
        this.focusedIconRes = focusedIcons.get(Integer.valueOf(id)) != null ? focusedIcons.get(Integer.valueOf(id)).intValue() : -1;
    }
}
