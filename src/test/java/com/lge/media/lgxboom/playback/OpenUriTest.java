/*
 * Hands the app an ACTION_VIEW intent for an audio URI and checks that a queue of just that song
 * plays. open resolves the intent against the manifest and asserts that MainActivity takes it. It
 * then builds that activity with the intent through setup.
 */
package com.lge.media.lgxboom.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.musiclibrary.SongFiles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import java.util.List;

/** An audio URI handed to the app (a file manager's "open with") plays on its own. */
public class OpenUriTest extends PlaybackTestBase {

    private MainActivity open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "audio/mpeg");
        // MATCH_DEFAULT_ONLY resolves the intent as an implicit start would, so this checks that
        // the manifest accepts audio/mpeg views.
        ResolveInfo handler = main.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        intent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        // setup runs create, start, postCreate, resume and visible, so the intent is handled
        // before the idle.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Launch.idle();
        return opened;
    }

    @Test
    public void aMediaStoreUriPlaysAsAQueueOfOne() {
        // Media store row 2 is Beacon, which is queued alone and started.
        MainActivity opened = open("content://media/external/audio/media/2");
        assertEquals(List.of("Beacon"), queue());
        assertEquals("02.mp3", playing());
        assertEquals(State.STARTED, player().getState());
        assertTrue(panelTexts(opened).startsWith("Beacon\nBlue Lake\n"));
        // the screen does not play it again when it comes back
        assertEquals(null, opened.getIntent().getData());
    }

    @Test
    public void aFileUriIsScannedIntoTheMediaStoreAndPlays() throws Exception {
        // A three-second MP3 tagged Dune is written into a Download folder and is not yet in the
        // media store.
        File file = SongFiles.mp3(dir.getRoot(), "Download", "04", "Dune", "Red Sand", "Desert", "Rock", 4, 3);
        // Gives the shadow player a 3000 ms duration and no preparation delay for the file's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity opened = open(Uri.fromFile(file).toString());
        // The file is scanned in before it plays, so playback is polled for.
        Launch.waitFor("the scanned song played", () -> player().getState() == State.STARTED);
        assertEquals(List.of("Dune"), queue());
        assertEquals(DataSource.toDataSource(file.getPath()), player().getDataSource());
        Launch.waitFor("the panel", () -> panelTexts(opened).startsWith("Dune\nRed Sand\n"));
    }

    @Test
    public void aUriOfNoSongInTheMediaStoreEndsInTheErrorMessage() {
        // Id 99 matches no song, and the failed lookup ends in the toast.
        open("content://media/external/audio/media/99");
        assertEquals("The file could not be played.", ShadowToast.getTextOfLatestToast());
        assertNotEquals(State.STARTED, player().getState());
    }
}
