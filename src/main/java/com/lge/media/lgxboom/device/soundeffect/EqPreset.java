/*
 * Groups the bands of one preset id in a SparseArray; getBands returns the field itself, so
 * callers add bands to it directly.
 */
package com.lge.media.lgxboom.device.soundeffect;

import android.util.SparseArray;

public class EqPreset {

    private final SparseArray<EqBand> bands;
    private final int presetId;

    public EqPreset(int presetId) {
        this.bands = new SparseArray<>();
        this.presetId = presetId;
    }

    public SparseArray<EqBand> getBands() {
        return bands;
    }

    public int getPresetId() {
        return presetId;
    }
}
