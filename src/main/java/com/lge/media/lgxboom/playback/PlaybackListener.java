package com.lge.media.lgxboom.playback;

import com.lge.media.lgxboom.model.Song;

/**
 * Callbacks for playback progress and state changes.
 */
public interface PlaybackListener {

	void onStart ();

	void onIndexChanged (int index);

	void onTimeChanged (long time);

	void onStateChanged (Song song, int state, long duration);

	void onStop ();
}
