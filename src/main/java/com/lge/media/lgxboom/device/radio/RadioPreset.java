/*
 * A radio preset value made of an FM flag, a channel number and a name. Ordering uses the channel
 * only, while equality and the hash use all three fields, so two presets on the same channel with
 * different names compare as 0 but are not equal.
 */
package com.lge.media.lgxboom.device.radio;

import java.util.Objects;

/**
 * Raw Comparable: compareTo casts its argument, so comparing with a non-RadioPreset throws
 * ClassCastException.
 */
public class RadioPreset implements Comparable {

    private boolean fm;
    private int channel;
    private String name;

    public RadioPreset(boolean fm, int channel, String name) {
        this.fm = fm;
        this.channel = channel;
        this.name = name;
    }

    public int compareChannel(RadioPreset o) {
        // Integer.compare cannot overflow the way subtracting the two channels could near the int
        // limits.
        return Integer.compare(channel, o.getChannel());
    }

    public boolean isFm() {
        return fm;
    }

    public int getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Object o) {
        return compareChannel((RadioPreset)o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Accepts any RadioPreset subclass, so this side can report a RadioStation equal when fm,
        // channel and name match, ignoring its slot.
        if (!(o instanceof RadioPreset)) return false;
        RadioPreset that = (RadioPreset) o;
        return fm == that.fm &&
                channel == that.channel &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fm, channel, name);
    }
}
