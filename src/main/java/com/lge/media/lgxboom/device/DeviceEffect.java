/*
 * Base of the speaker's selectable items (sound effects, LED patterns, DJ effects and pads, vocal
 * effects): a display name and the code the speaker reports and accepts, plus the state flags the
 * speaker's replies set on them.
 */
package com.lge.media.lgxboom.device;

public class DeviceEffect {
    public String name;
    public int id;
    /** Set when the speaker reports the item as switched on or chosen. */
    public boolean checked;
    /** The item's current level as last reported by the speaker (DJ effect slots). */
    public int value;

    public DeviceEffect(String name, int id) {
        this(name, id, false);
    }

    public DeviceEffect(String name, int id, boolean checked) {
        this.name = name;
        this.id = id;
        this.checked = checked;
    }

    // Items are told apart by their code only, so a probe built with just the code finds the
    // listed item (SpeakerDevice.selectLedPattern relies on this).
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((DeviceEffect) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
