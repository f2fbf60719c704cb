package com.lge.media.lgxboom.device.lightingeffect.theme.tabhost;

import java.util.Objects;

/**
 * Equality uses only id, so entries with different groups or selection state compare equal.
 */
public class TabEntry {
    public int id;
    public int groupId;
    public boolean selected;

    public TabEntry(int id) {
        this(id, -1);
    }

    public TabEntry(int id, int groupId) {
        this.id = id;
        this.groupId = groupId;
        this.selected = false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof TabEntry)) {
            return false;
        } else {
            return id == ((TabEntry) obj).id;
        }
    }

    @Override
    public int hashCode() {
        // This hash uses only id, as equals does. Equal entries hash the same, and the hash
        // does not change when selected is toggled.
        return Objects.hash(id);
    }
}
