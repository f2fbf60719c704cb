/*
 * Holds a DeviceEffect together with a mode and a level, both taken from the constructor.
 */
package com.lge.media.lgxboom.device.djmode;

import com.lge.media.lgxboom.device.DeviceEffect;

public class DjModeEntry extends DeviceEffect {
	public int mode;
	public int level;
	
	public DjModeEntry(String text, int id, boolean selected, int mode, int level)
	{
		super(text, id, selected);
		this.mode = mode;
		this.level = level;
	}
}
