/*
 * Adds a selected flag, false by default, and a list of description string ids to DeviceEffect;
 * every constructor leaves descriptionIds non-null.
 */
package com.lge.media.lgxboom.device.soundeffect;

import com.lge.media.lgxboom.device.DeviceEffect;

import java.util.ArrayList;
import java.util.List;

public class SoundEffectItem extends DeviceEffect {
    public boolean selected = false;
    public List<Integer> descriptionIds;

    public SoundEffectItem(String name, int type) {
        // The two-argument form sets divider to false.
        this(name, type, false);
    }

    public SoundEffectItem(String name, int type, boolean divider) {
        super(name, type, divider);
        this.descriptionIds = new ArrayList<>();
    }

    public SoundEffectItem(String name, int type, boolean divider, List<Integer> descriptionIds) {
        super(name, type, divider);
        this.descriptionIds = new ArrayList<>();
        // Copies the given ids, so later changes to the caller's list do not reach this item.
        this.descriptionIds.addAll(descriptionIds);
    }
}
