/*
 * Holds one lighting theme's id, its name and icon resource ids and its effect fragment, and
 * compares items by themeId alone so that a bare id can find a full entry in a list.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme;

import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.LightingEffectFragment;

import java.util.Objects;

public class ThemeItem {
    public int themeId;
    public int nameRes;
    public int iconRes;
    public LightingEffectFragment effect;

    /**
     * Lookup key: the resources are -1 and the effect is null, so it is only fit for equals-based
     * searches such as indexOf.
     */
    public ThemeItem(int id) {
        themeId = id;
        nameRes = -1;
        iconRes = -1;
        effect = null;
    }

    public ThemeItem(int id, int name, int icon, LightingEffectFragment fragment) {
        themeId = id;
        nameRes = name;
        iconRes = icon;
        effect = fragment;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ThemeItem)) {
            return false;
        } else {
            return themeId == ((ThemeItem) obj).themeId;
        }
    }

    @Override
    public int hashCode() {
        // This hash uses only themeId, as equals does, so equal items hash the same.
        return Objects.hash(themeId);
    }
}
