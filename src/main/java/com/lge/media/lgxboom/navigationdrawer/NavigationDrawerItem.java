/*
 * Holds one drawer entry's title, icon resource id, enabled flag and numeric type, and the type
 * alone decides equality and hashing.
 */
package com.lge.media.lgxboom.navigationdrawer;

import java.util.Objects;

public class NavigationDrawerItem {
    private String title;
    private int iconResId;
    /**
     * The no-argument constructor keeps these defaults, so all items built that way have type 101
     * and compare equal to each other.
     */
    private String tag = "0";
    private boolean hidden = false;
    private boolean enabled = false;
    private int type = 101;
    public NavigationDrawerItem() {
    }

    public NavigationDrawerItem(String title, int iconResId, boolean enabled, int type) {
        this.title = title;
        this.iconResId = iconResId;
        this.hidden = false;
        this.enabled = enabled;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public int getType() {
        return type;
    }
    
    /**
     * Equality compares only type, and hashCode likewise uses only type, so equal items always
     * have equal hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof NavigationDrawerItem))
            return false;
        NavigationDrawerItem that = (NavigationDrawerItem) o;
        // Title, icon and flags are ignored here: two items titled differently but both of type 21
        // are equal.
        if (this.type != that.type) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type);
    }
}
