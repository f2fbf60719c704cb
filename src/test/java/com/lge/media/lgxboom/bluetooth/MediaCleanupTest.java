/*
 * Fills the playlist database with favorites, timeline items and user-playlist members that point
 * at temporary files, deletes some of those files and checks that their rows go away. Cleanup is
 * started twice: first by a media-mounted broadcast, then by a change notified on the external
 * audio URI. After each trigger the test waits for message 93 before it checks the rows.
 */
package com.lge.media.lgxboom.bluetooth;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.PlaylistEntry;
import com.lge.media.lgxboom.playlists.favorites.FavoriteEntry;
import com.lge.media.lgxboom.playlists.timeline.TimelineItem;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylist;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMember;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Playlist rows of music files that went away are cleaned up when the media change. */
public class MediaCleanupTest extends SpeakerLinkTestBase {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The file name goes in as the title that names() reads back, and the file's path becomes the
     * song's URI.
     */
    private Song song(File file) {
        return new Song(1L, file.getName(), "album", null, "artist", 1000L, 1L, Uri.parse(file.getPath()), 1L, null);
    }

    /**
     * The list keeps query order, so the assertions also depend on the order in which rows come
     * back.
     */
    private List<String> names(List<? extends PlaylistEntry> rows) {
        List<String> out = new ArrayList<>();
        for (PlaylistEntry row : rows) {
            out.add(row.toMediaInfo().getTitle());
        }
        return out;
    }

    @Test
    public void rowsOfMissingFilesGoWhenStorageMountsAndWhenTheMediaChange() throws Exception {
        File kept = dir.newFile("kept.mp3");
        File gone = dir.newFile("gone.mp3");
        File later = dir.newFile("later.mp3");
        PlaylistDatabase db = OpenHelperManager.getHelper(app, PlaylistDatabase.class);
        // gone and kept appear in all three tables; later appears only in the timeline, for the
        // second pass.
        db.getFavoriteDao().create(new FavoriteEntry(song(gone), 0));
        db.getFavoriteDao().create(new FavoriteEntry(song(kept), 1));
        db.getTimelineDao().create(new TimelineItem(song(gone)));
        db.getTimelineDao().create(new TimelineItem(song(kept)));
        db.getTimelineDao().create(new TimelineItem(song(later)));
        UserPlaylist list = new UserPlaylist("mine", 0);
        db.getUserPlaylistDao().create(list);
        // A member needs its playlist's row id, which create filled in on list.
        db.getUserPlaylistMemberDao().create(new UserPlaylistMember(list.getRowId(), song(kept), 0));
        db.getUserPlaylistMemberDao().create(new UserPlaylistMember(list.getRowId(), song(gone), 1));
        // Only gone is removed before the app starts, so the first pass must drop exactly its
        // rows.
        gone.delete();
        // A service an earlier test left running keeps the static receiver of its own, gone,
        // application, and a new service would not register one.
        ReflectionHelpers.setStaticField(BTControllerService.class, "mountReceiver", null);
        startApp();

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(dir.getRoot())));
        awaitMessage(93);
        assertEquals(List.of("kept.mp3"), names(db.getFavoriteDao().queryForAll()));
        assertEquals(List.of("kept.mp3", "later.mp3"), names(db.getTimelineDao().queryForAll()));
        assertEquals(List.of("kept.mp3"), names(db.getUserPlaylistMemberDao().queryForAll()));

        // Clearing the messages makes the next awaitMessage(93) wait for a new pass instead of
        // finding the old message.
        messages.clear();
        later.delete();
        // There is no broadcast this time: the content change on the audio URI alone has to start
        // the second pass.
        app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        awaitMessage(93);
        assertEquals(List.of("kept.mp3"), names(db.getTimelineDao().queryForAll()));
        // Releases the helper obtained with getHelper above.
        OpenHelperManager.releaseHelper();
    }
}
