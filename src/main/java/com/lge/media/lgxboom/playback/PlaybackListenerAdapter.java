package com.lge.media.lgxboom.playback;

import com.lge.media.lgxboom.model.Song;

/**
 * No-op implementation so listeners override only the callbacks they need.
 */
public class PlaybackListenerAdapter implements PlaybackListener {

	@Override public void onStart () {

	}

	@Override public void onIndexChanged (int index) {

	}

	@Override public void onTimeChanged (long time) {

	}

	@Override public void onStateChanged (Song song, int state, long duration) {

	}

	@Override public void onStop () {

	}
}
