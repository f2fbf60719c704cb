/*
 * Extends RadioPreset with a preset slot number. Two stations are equal only when the slot and the
 * inherited fm, channel and name all match, and the hash includes the slot so it agrees with
 * equals.
 */
package com.lge.media.lgxboom.device.radio;

import java.util.Objects;

public class RadioStation extends RadioPreset {
    private int presetSlot;

    public RadioStation(int presetSlot, int channel, String name) {
        super(false, channel, name);
        this.presetSlot = presetSlot;
    }

    public void setPresetSlot(int presetSlot) {
        this.presetSlot = presetSlot;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Rejects plain RadioPreset objects, even ones with the same fm, channel and name.
        if (!(o instanceof RadioStation)) return false;
        if (!super.equals(o)) return false;
        RadioStation that = (RadioStation) o;
        return presetSlot == that.presetSlot;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), presetSlot);
    }
}
