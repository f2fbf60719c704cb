/*
 * Plays songs from the library's songs tab, then reads two pages. Most played shows one row per
 * song with its play count, and Timeline shows one row per play, newest first.
 */
package com.lge.media.lgxboom.playlists;

import static org.junit.Assert.assertEquals;

import com.lge.media.lgxboom.playlists.mostplayed.MostPlayedFragment;
import com.lge.media.lgxboom.playlists.timeline.TimelineFragment;

import org.junit.Test;

import java.util.List;

/** Each song played is counted in Most played and stamped in Timeline. */
public class PlayCountsTest extends PlaylistsTestBase {

    @Test
    public void mostPlayedListsTheHighestCountFirstAndTimelineTheLatestPlay() {
        // The plays are Beacon, Anthem, Beacon and Cellar Door. Beacon counts 2 and the others
        // count 1, and Timeline keeps both Beacon plays as separate rows.
        play(1, 0, 1, 3);
        PlaylistsTabHostActivity host = openPlaylists();
        assertEquals(List.of("Beacon Blue Lake 00:02 Played 2 times",
                        "Anthem Blue Lake 00:01 Played 1 time",
                        "Cellar Door Coral Trio 00:01 Played 1 time"),
                shown(rows(page(host, MostPlayedFragment.class), 3)));
        assertEquals(List.of("Cellar Door", "Beacon", "Anthem", "Beacon"),
                titles(rows(page(host, TimelineFragment.class), 4)));
    }

    @Test
    public void timelineKeepsTheLatestThirtyPlays() {
        // Even indexes play Dune (row 4) and odd ones play Candle (row 2). That makes 32 plays,
        // two more than the timeline keeps, and the last one is Candle.
        int[] plays = new int[32];
        for (int i = 0; i < plays.length; i++)
            plays[i] = i % 2 == 0 ? 4 : 2;
        play(plays);
        PlaylistsTabHostActivity host = openPlaylists();
        List<String> timeline = titles(rows(page(host, TimelineFragment.class), 30));
        assertEquals("Candle", timeline.get(0));
        // Plays 0 and 1 fall off the timeline, so the oldest play kept is play 2, which is Dune.
        // Most played still counts all 16 plays of each song.
        assertEquals("Dune", timeline.get(29));
        assertEquals(List.of("Candle Coral Trio 00:01 Played 16 times", "Dune Amber Fields 00:01 Played 16 times"),
                shown(rows(page(host, MostPlayedFragment.class), 2)));
    }
}
