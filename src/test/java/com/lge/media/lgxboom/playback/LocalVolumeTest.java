/*
 * Plays a library song with no speaker connected, then works the panel's volume bar and mute
 * button and checks each against the phone's music stream through AudioManager.
 */
package com.lge.media.lgxboom.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Without a speaker, the panel's volume bar and mute act on the phone's music stream. */
public class LocalVolumeTest extends PlaybackTestBase {

    @Test
    public void theVolumeBarSetsThePhonesMusicVolumeAndMuteSilencesIt() {
        MusicLibraryActivity library = playFromLibrary(0);
        AudioManager audio = (AudioManager) library.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = (SeekBar) panelView(library, R.id.playback_volume_bar);
        // The bar's range is the stream's own, so its progress maps one to one onto volume steps.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());

        // a drag of the bar to 4, as the bar reports it
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "listener");
        // Calling the listener taken from the SeekBar's private field passes fromUser true, which
        // setProgress alone would not, in the start, change and stop order of a real drag.
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, 4, true);
        listener.onStopTrackingTouch(bar);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, bar.getProgress());

        panelView(library, R.id.playback_mute_button).performClick();
        assertTrue(BasePlaybackService.isMuted());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(library.getString(R.string.label_volume_mute_on), panelView(library, R.id.playback_mute_button).getContentDescription());
        panelView(library, R.id.playback_mute_button).performClick();
        assertFalse(BasePlaybackService.isMuted());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Muting leaves the stream's volume as it was, so unmuting brings back 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
