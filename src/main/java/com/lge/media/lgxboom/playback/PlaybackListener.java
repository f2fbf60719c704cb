/*
 * Callbacks for playback pause, end, progress, song or state change, and mute change events.
 */
package com.lge.media.lgxboom.playback;

import com.lge.media.lgxboom.model.Song;

public interface PlaybackListener {

	void onPaused ();

	void onPlaybackEnded (int state);

	void onPlaying (long position);

	void onStateChanged (Song song, int index, long position);

	void onMuteChanged ();
}
