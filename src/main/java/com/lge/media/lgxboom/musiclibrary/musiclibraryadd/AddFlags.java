/*
 * Holds two shared boolean flags, dirty and refreshPending, in a lazily created single instance;
 * reset sets both back to false.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd;

public class AddFlags {

	public boolean dirty;
	public boolean refreshPending;
	public static AddFlags instance;

	public AddFlags() {
		dirty = false;
		refreshPending = false;
	}

	public static AddFlags getInstance() {
		if(instance == null)
			instance = new AddFlags();
		return instance;
	}

	public void reset() {
		dirty = false;
		refreshPending = false;
	}
}
