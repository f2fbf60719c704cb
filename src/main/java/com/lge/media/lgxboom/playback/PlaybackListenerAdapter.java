/*
 * Implements each PlaybackListener callback as an empty method, so a subclass overrides only the
 * events it needs; parameter names differ from the interface but the signatures match.
 */
package com.lge.media.lgxboom.playback;

import com.lge.media.lgxboom.model.Song;

public class PlaybackListenerAdapter implements PlaybackListener {

	@Override public void onPaused () {

	}

	@Override public void onPlaybackEnded (int index) {

	}

	@Override public void onPlaying (long time) {

	}

	@Override public void onStateChanged (Song song, int state, long duration) {

	}

	@Override public void onMuteChanged () {

	}
}
