/*
 * Builds a playlist named Road through the playlists screen and checks what playing it puts in the
 * playback queue. It is played once by tapping a member row in its opened screen, and once by
 * choosing Play with the playlist selected in edit mode. openRoad keeps the tab host and the page
 * in fields so that a test can return to them after leaving the members screen.
 */
package com.lge.media.lgxboom.playlists;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylistsFragment;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMembersActivity;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMembersFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** Playing a playlist makes its songs, in the playlist's order, the queue. */
public class PlayPlaylistTest extends PlaylistsTestBase {

    private PlaylistsTabHostActivity host;
    private UserPlaylistsFragment playlists;

    /** "Road" with Anthem, Beacon and Dune, opened. */
    private UserPlaylistMembersActivity openRoad() {
        host = openPlaylists();
        playlists = page(host, UserPlaylistsFragment.class);
        // Rows 0, 1 and 4 of the songs tab are Anthem, Beacon and Dune.
        create(host, "Road", 0, 1, 4);
        // Road is the only playlist, so row 0 opens it.
        rows(playlists, 1).performItemClick(null, 0, 0);
        return Launch.next(host, UserPlaylistMembersActivity.class);
    }

    private static UserPlaylistMembersFragment members(UserPlaylistMembersActivity opened) {
        return (UserPlaylistMembersFragment) opened.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void aTapOnASongOfAPlaylistPlaysThePlaylistFromThatSong() {
        UserPlaylistMembersActivity opened = openRoad();
        // Row 1 is Beacon, so the queue holds all three songs and playback starts at Beacon rather
        // than at Anthem.
        rows(members(opened), 3).performItemClick(null, 1, 0);
        Launch.idle();
        assertEquals(List.of("Anthem", "Beacon", "Dune"), queue());
        assertEquals("Beacon", BasePlaybackService.getCurrentTrack().getTitle());
    }

    @Test
    public void playChosenInEditModePlaysThePlaylistInItsOrder() {
        UserPlaylistMembersActivity opened = openRoad();
        // Moving Anthem from row 0 to row 2 gives Beacon, Dune, Anthem, and Play must later use
        // this order.
        drop(rows(members(opened), 3), 0, 2);
        opened.finish();
        Launch.result(opened, host);

        playlists.onOptionsItemSelected(new RoboMenuItem(R.id.edit_playlist));
        ListView list = rows(playlists, 1);
        // In edit mode this tap selects Road instead of opening it.
        list.performItemClick(null, 0, 0);
        playlists.onOptionsItemSelected(new RoboMenuItem(R.id.action_play));
        Launch.idle();
        assertEquals(List.of("Beacon", "Dune", "Anthem"), queue());
        // Play on a selected playlist starts from its first song, which after the move is Beacon.
        assertEquals("Beacon", BasePlaybackService.getCurrentTrack().getTitle());
    }
}
