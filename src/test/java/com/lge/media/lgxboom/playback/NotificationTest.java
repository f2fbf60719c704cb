/*
 * Plays a library song and leaves the activity so that the service posts its notification, then
 * checks the notification, the media session and the media keys. metadata and state read the
 * session's state from private fields. relaySession copies that state into the shadow of the
 * controller the notifier holds. leave and tap both call relaySession, so the notification's view
 * follows the session after each step. expanded builds a fresh view of the big content view on
 * every call, so buttons and texts always come from the latest posted notification.
 */
package com.lge.media.lgxboom.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

/** The notification and the media session show the track; their buttons and keys act. */
public class NotificationTest extends PlaybackTestBase {

    /**
     * What the platform's session service does, which Robolectric leaves out: the session's
     * track and state reach the controller the notification follows.
     */
    private static void relaySession() {
        // The notifier's mediaController field holds the compat controller; its framework
        // MediaController is the object Robolectric's shadow can drive.
        MediaControllerCompat controller = ReflectionHelpers.getField(BasePlaybackService.notifier, "mediaController");
        ShadowMediaController shadow = shadowOf((MediaController) controller.getMediaController());
        MediaMetadataCompat metadata = metadata();
        // Before the session has a track or a state, these are null and nothing is pushed.
        if (metadata != null) {
            shadow.setMetadata((MediaMetadata) metadata.getMediaMetadata());
            // Setting the shadow's value alone does not reach listeners; executeOnMetadataChanged
            // calls the registered callbacks with that value.
            shadow.executeOnMetadataChanged((MediaMetadata) metadata.getMediaMetadata());
        }
        PlaybackStateCompat state = state();
        if (state != null) {
            shadow.setPlaybackState((PlaybackState) state.getPlaybackState());
            shadow.executeOnPlaybackStateChanged((PlaybackState) state.getPlaybackState());
        }
        Launch.idle();
    }

    /** The track the media session shows. */
    private static MediaMetadataCompat metadata() {
        // Reads the metadata the session was last given from its implementation object mImpl, not
        // through a controller.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(BasePlaybackService.mediaSession, "mImpl"), "mMetadata");
    }

    private static PlaybackStateCompat state() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(BasePlaybackService.mediaSession, "mImpl"), "mPlaybackState");
    }

    /** A media key, as the session gets it from the system. */
    private static void key(int code) {
        // A key down is wrapped in an ACTION_MEDIA_BUTTON intent, the form onMediaButtonEvent
        // takes; the assertion fails if the callback does not handle the key.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        MediaSessionCompat.Callback callback = service().sessionCallback;
        assertTrue(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
        Launch.idle();
    }

    private static void leave(Activity activity) {
        relaySession();
        // The session is relayed before the activity pauses and stops; the first test shows that
        // the notification is posted only then.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        Launch.idle();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted under id 444, or null while none is posted.
        return shadowOf(manager).getNotification(444);
    }

    /** The expanded notification as the system shows it. */
    private static View expanded() {
        Context context = RuntimeEnvironment.getApplication();
        // Applying the RemoteViews inflates them into a real view tree under a throwaway
        // FrameLayout parent, so that their texts and buttons can be read and clicked.
        return notification().bigContentView.apply(context, new FrameLayout(context));
    }

    private static void tap(int button) {
        expanded().findViewById(button).performClick();
        Launch.idle();
        // Relays after the click so that the next expanded view shows the state the click caused.
        relaySession();
    }

    @Test
    public void leavingTheAppShowsTheTrackInTheNotificationAndTheSession() {
        MusicLibraryActivity library = playFromLibrary(0);
        assertNull(notification());
        leave(library);
        assertNotNull(notification());
        String shown = Launch.texts(expanded());
        // The expanded view reads the device label, then the title, then artist and album on one
        // line.
        assertTrue(shown, shown.contains("My phone\nAnthem\nBlue Lake - Northern Lights\n"));
        assertEquals("Anthem", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Blue Lake", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertTrue(BasePlaybackService.mediaSession.isActive());
    }

    @Test
    public void theNotificationsButtonsPauseResumeSkipAndClose() {
        MusicLibraryActivity library = playFromLibrary(0);
        leave(library);
        // The play/pause button pauses both the player and the session's state, and the track
        // stays shown.
        tap(R.id.noti_large_button_playpause);
        assertEquals(State.PAUSED, player().getState());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        assertTrue(Launch.texts(expanded()).contains("My phone\nAnthem\n"));
        tap(R.id.noti_large_button_playpause);
        assertEquals(State.STARTED, player().getState());
        tap(R.id.noti_large_button_next);
        assertEquals("02.mp3", playing());
        assertTrue(Launch.texts(expanded()).contains("\nBeacon\n"));
        tap(R.id.noti_large_button_previous);
        assertEquals("01.mp3", playing());

        tap(R.id.noti_large_button_exit);
        assertTrue(library.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(State.STOPPED, player().getState());
        assertNull(notification());
    }

    @Test
    public void mediaKeysReachThePlayerThroughTheSession() {
        MusicLibraryActivity library = playFromLibrary(0);
        leave(library);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("02.mp3", playing());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(State.PAUSED, player().getState());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(State.STARTED, player().getState());
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("01.mp3", playing());
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(State.PAUSED, player().getState());
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(State.STOPPED, player().getState());
    }

    @Test
    public void headphonesUnpluggedPauseThePlayer() {
        MusicLibraryActivity library = playFromLibrary(0);
        // The system sends ACTION_AUDIO_BECOMING_NOISY when audio output is about to leave
        // headphones; the player pauses and the panel keeps showing the track.
        library.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Launch.idle();
        assertEquals(State.PAUSED, player().getState());
        assertTrue(panelTexts(library).startsWith("Anthem\n"));
    }
}
