/*
 * Models a DJ mode choice as a DeviceEffect plus a public mode number, and equals and hashCode
 * combine the inherited state with mode.
 */
package com.lge.media.lgxboom.device.djmode;

import com.lge.media.lgxboom.device.DeviceEffect;

import java.util.Objects;

public class DjModeItem extends DeviceEffect {
	/**
	 * Neither constructor sets this field, so it stays 0 until a caller assigns it.
	 */
	public int mode;
	
	public DjModeItem(String mText, int mRaw) {
		this(mText, mRaw, false);
	}
	
	public DjModeItem(String mText, int mRaw, boolean mSelected)
	{
		super(mText, mRaw, mSelected);
	}
	
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DjModeItem)) return false;
        if (!(super.equals(o))) return false;

        DjModeItem that = (DjModeItem) o;

        return mode == that.mode;

    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mode);
    }	
}
