/*
 * Works the My playlists page and its dialogs. A new playlist is named in a dialog whose OK button
 * stays disabled for an empty or taken name, and is then filled in the library picker. Songs are
 * added from a song's menu in the library. An opened playlist's members are moved and removed, and
 * a playlist's own menu queues or deletes it. openMyPlaylists stores the tab host and the page in
 * fields that later steps of each test read.
 */
package com.lge.media.lgxboom.playlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.MusicLibraryAddActivity;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playlists.userplaylists.AddToPlaylistDialog;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylistsFragment;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMembersActivity;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMembersFragment;
import com.lge.media.lgxboom.songs.BaseTracksFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** My playlists are made, filled, opened, edited, queued and deleted. */
public class UserPlaylistsTest extends PlaylistsTestBase {

    /**
     * Set by openMyPlaylists and null until a test calls it.
     */
    private PlaylistsTabHostActivity host;
    private UserPlaylistsFragment playlists;

    private void openMyPlaylists() {
        host = openPlaylists();
        playlists = page(host, UserPlaylistsFragment.class);
    }

    private AlertDialog newPlaylist() {
        return newPlaylistDialog(playlists.getView().findViewById(R.id.layout_create_new_playlist));
    }

    /** The add-to-playlist dialog a song's menu opens in the library's songs tab. */
    private static AddToPlaylistDialog addToPlaylist(BaseTracksFragment songs, ListView list, int song) {
        // The dialog is opened through the songs fragment's row menu and then looked up among the
        // child fragments of that fragment's parent. The last match is returned, or null if none
        // is found.
        menu(songs, list, song, R.id.add_to_playlist);
        AddToPlaylistDialog dialog = null;
        for (Fragment fragment : songs.getParentFragment().getChildFragmentManager().getFragments()) {
            if (fragment instanceof AddToPlaylistDialog)
                dialog = (AddToPlaylistDialog) fragment;
        }
        return dialog;
    }

    @Test
    public void theRecreatedPlaylistsScreenHoldsOneTabHost() {
        openMyPlaylists();
        // the screen made anew by the system (a turn of the phone), from its saved state
        PlaylistsTabHostActivity recreated = (PlaylistsTabHostActivity) Launch.recreate(host);
        // If a restored tab host and a newly added one were both present, this count would be 2.
        int tabHosts = 0;
        for (Fragment fragment : recreated.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlaylistsFragment)
                tabHosts++;
        }
        assertEquals(1, tabHosts);
    }

    @Test
    public void aNewPlaylistNeedsAFreeNameAndGetsTheSongsPicked() {
        openMyPlaylists();
        AlertDialog dialog = newPlaylist();
        EditText name = name(dialog);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The first playlist gets the numbered default name ending in #1.
        assertEquals("New playlist #1", name.getText().toString());
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("Road");
        assertTrue(ok.isEnabled());
        ok.performClick();
        Launch.idle();

        MusicLibraryAddActivity picker = Launch.next(host, MusicLibraryAddActivity.class);
        // Rows 3 and 0 are Cellar Door and Anthem, so the row reads "2 songs".
        pick(picker, 3, 0);
        picker.findViewById(R.id.btn_done).performClick();
        Launch.idle();
        Launch.result(picker, host);
        assertEquals(List.of("Road 2 songs"), shown(rows(playlists, 1)));

        dialog = newPlaylist();
        name = name(dialog);
        name.setText("Road");
        // The name is checked against existing playlists: "Road" is taken and "Road trip" is free.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Road trip");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // the picker left with no song picked makes no playlist
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        picker = Launch.next(host, MusicLibraryAddActivity.class);
        pick(picker);
        picker.findViewById(R.id.btn_done).performClick();
        Launch.idle();
        Launch.result(picker, host);
        // The list still holds only Road after the empty pick.
        assertEquals(List.of("Road 2 songs"), shown(rows(playlists, 1)));
    }

    @Test
    public void aSongsMenuPutsItInANewOrAnExistingPlaylist() {
        MusicLibraryActivity library = openLibrary();
        BaseTracksFragment songs = tab(library, BaseTracksFragment.class);
        ListView list = list(songs, 5);
        // Song 3, Cellar Door, goes into a new playlist under the default name.
        AddToPlaylistDialog choose = addToPlaylist(songs, list, 3);
        AlertDialog create = newPlaylistDialog(choose.getDialog().findViewById(R.id.layout_create_new_playlist));
        assertEquals("New playlist #1", name(create).getText().toString());
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Song 0, Anthem, joins the one existing playlist, which the dialog offers in its list.
        choose = addToPlaylist(songs, list, 0);
        ListView existing = choose.getDialog().findViewById(android.R.id.list);
        // The dialog's list fills after the dialog opens, so the test waits for its single row.
        Launch.waitFor("the playlist offered", () -> existing.getAdapter().getCount() == 1);
        existing.performItemClick(null, 0, 0);

        choose = addToPlaylist(songs, list, 4);
        create = newPlaylistDialog(choose.getDialog().findViewById(R.id.layout_create_new_playlist));
        // With #1 taken, the default moves to #2, and typing #1 back disables OK. The cancel
        // leaves Dune out of every playlist.
        assertEquals("New playlist #2", name(create).getText().toString());
        name(create).setText("New playlist #1");
        assertFalse(create.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        create.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        library.finish();
        Launch.result(library, main);

        openMyPlaylists();
        ListView rows = rows(playlists, 1);
        // Cellar Door and Anthem make 2 songs, because the third add was cancelled.
        Launch.waitFor("both songs", () -> shown(rows).equals(List.of("New playlist #1 2 songs")));
    }

    @Test
    public void anOpenedPlaylistsSongsAreMovedAndRemoved() {
        openMyPlaylists();
        // Rows 0 to 3 are Anthem, Beacon, Candle and Cellar Door.
        create(host, "Road", 0, 1, 2, 3);
        rows(playlists, 1).performItemClick(null, 0, 0);
        UserPlaylistMembersActivity opened = Launch.next(host, UserPlaylistMembersActivity.class);
        UserPlaylistMembersFragment members = (UserPlaylistMembersFragment)
                opened.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = rows(members, 4);
        assertEquals(List.of("Anthem", "Beacon", "Candle", "Cellar Door"), titles(list));

        // Moving Anthem from row 0 to row 2 slides Beacon and Candle up one place.
        drop(list, 0, 2);
        assertEquals(List.of("Beacon", "Candle", "Anthem", "Cellar Door"), titles(list));
        // Row 1 is now Candle.
        menu(members, list, 1, R.id.remove_from_playlist);
        assertEquals(List.of("Beacon", "Anthem", "Cellar Door"), titles(rows(members, 3)));
        // Edit mode turns the row tap into a selection, so row 2 (Cellar Door) is what the delete
        // action removes.
        members.onOptionsItemSelected(new RoboMenuItem(R.id.edit_playlist));
        list.performItemClick(null, 2, 0);
        members.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        assertEquals(List.of("Beacon", "Anthem"), titles(rows(members, 2)));

        opened.finish();
        Launch.result(opened, host);
        // The page shows the new member count once the opened screen has reported back.
        assertEquals(List.of("Road 2 songs"), shown(rows(playlists, 1)));
    }

    @Test
    public void aPlaylistsMenuQueuesItsSongsNextOrLastAndDeletesIt() {
        // Playing Beacon from the songs tab queues all five library songs, with index 1 current.
        play(1);
        openMyPlaylists();
        create(host, "Road", 3, 4);
        create(host, "Night", 2);
        ListView list = rows(playlists, 2);
        // Night was made last, yet it heads the list.
        assertEquals(List.of("Night 1 song", "Road 2 songs"), shown(list));

        // Play next on Road inserts Cellar Door and Dune right after the current Beacon. Adding
        // Night to now playing then appends Candle at the end.
        menu(playlists, list, 1, R.id.play_next);
        assertEquals(List.of("Anthem", "Beacon", "Cellar Door", "Dune", "Candle", "Cellar Door", "Dune"), queue());
        menu(playlists, list, 0, R.id.add_to_now_playing_list);
        assertEquals(List.of("Anthem", "Beacon", "Cellar Door", "Dune", "Candle", "Cellar Door", "Dune", "Candle"), queue());
        // Neither menu action changes which song is current.
        assertEquals(1, BasePlaybackService.getCurrentIndex());

        // Swapping the two rows puts Road first, so deleting row 0 removes Road.
        drop(list, 0, 1);
        assertEquals(List.of("Road 2 songs", "Night 1 song"), shown(list));
        menu(playlists, list, 0, R.id.delete_playlist);
        assertEquals(List.of("Night 1 song"), shown(rows(playlists, 1)));
    }
}
