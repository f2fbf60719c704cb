/*
 * Saves the play queue to SharedPreferences and reads it back. Each track is stored as a group of
 * keys suffixed with its index, plus a count key, so load() reads exactly as many tracks and
 * shuffle entries as save() last wrote. Repeat mode, the shuffle flag and the shuffle remaining
 * count are not part of QueueSnapshot: save() reads them from BasePlaybackService's static
 * accessors, and load() writes them back there as a side effect. After clear(), load() returns an
 * empty queue with current track -1.
 */
package com.lge.media.lgxboom;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;

import java.util.ArrayList;
import java.util.List;

/**
 * Persists and restores the playlist, shuffle/repeat state and playback
 * position in the SharedPreferences named {@code playlist_pref}.
 */
public class PlaybackStateStore {

    /**
     * Set once in the constructor; load() returns null only when this is null.
     */
    private SharedPreferences playlistPrefs = null;

    public PlaybackStateStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to the app.
        playlistPrefs = context.getSharedPreferences("playlist_pref", 0);
    }

    /**
     * Snapshot of a saved queue returned by {@link #load()}.
     */
    public static class QueueSnapshot {
        public List<Song> tracks = null;
        public int currentTrack = 0;
        public long position = 0;
        public int[] shuffleOrder;

        public QueueSnapshot(List<Song> tracks, int currentTrack, long position, int[] shuffleOrder) {
            this.tracks = tracks;
            this.currentTrack = currentTrack;
            this.position = position;
            this.shuffleOrder = shuffleOrder;
        }
    }

    public QueueSnapshot load() {
        if (playlistPrefs != null) {
            // -1 comes back when nothing was ever saved, meaning there is no current track.
            final int currentTrack = playlistPrefs.getInt("media_preferences_current_track", -1);
            final int playlistSize = playlistPrefs.getInt("media_preferences_playlist_size", 0);
            final long currentPosition = playlistPrefs.getLong("media_preferences_current_position", 0);
            // The saved size drives the loop; a missing size yields an empty list, not null.
            final List<Song> trackList = new ArrayList<>(playlistSize);
            for (int i = 0; i < playlistSize; i++) {
                final long id = playlistPrefs.getLong("media_preferences_track_id-" + i, -1);
                final String title = playlistPrefs.getString("media_preferences_title-" + i, "");
                final String album = playlistPrefs.getString("media_preferences_album-" + i, "");
                // The default string is still parsed, so a track saved without cover art gets a
                // non-null Uri here.
                final Uri artPath = Uri.parse(playlistPrefs.getString(
                        "media_preferences_cover_art-" + i, ""));
                final String artist = playlistPrefs.getString("media_preferences_artist-" + i, "");
                final long duration = playlistPrefs.getLong("media_preferences_duration-" + i, 0);
                final long albumId = playlistPrefs.getLong("media_preferences_album_id-" + i, -1);
                final Uri dataPath = Uri.parse(playlistPrefs.getString(
                        "media_preferences_data_path-" + i, ""));

                final long size = playlistPrefs.getLong("media_preferences_size-" + i, 0);
                final String mimeType = playlistPrefs.getString(
                        "media_preferences_mime_type-" + i, "");

                trackList.add(new Song(id, title, album, artPath, artist, duration, albumId, dataPath, size, mimeType));
            }

            // Restoring playback modes changes global service state before the caller sees the
            // snapshot, so load() is not read-only.
            BasePlaybackService.setRepeatMode(BasePlaybackService.RepeatMode.fromValue(
                    playlistPrefs.getInt("media_preferences_repeat", 0)));
            BasePlaybackService.setShuffle(playlistPrefs.getBoolean("media_preferences_shuffle", false));

            // The shuffle order is read back with its own saved length, independent of the
            // playlist size; a missing entry defaults to index 0.
            int count = playlistPrefs.getInt("media_preferences_shuffle_index_array_size", 0);
            final int[] shuffledIndices = new int[count];
            for (int i = 0; i < count; i++) {
                shuffledIndices[i] = playlistPrefs.getInt("media_preferences_shuffle_index_array_prefix" + i, 0);
            }

            BasePlaybackService.setShuffleRemaining(
                    playlistPrefs.getInt("media_preferences_shuffle_pos", 0));
            return new QueueSnapshot(trackList, currentTrack, currentPosition, shuffledIndices);
        }
        return null;
    }

    public void save(QueueSnapshot snapshot) {
        final int currentTrack = snapshot.currentTrack;

        // All writes go into one editor and are committed together by apply() at the end,
        // asynchronously.
        final SharedPreferences.Editor editor = playlistPrefs.edit();
        // With null tracks the stored playlist keys are left untouched, so a later load() returns
        // the previous queue; an empty list instead sets the size to 0.
        if (snapshot.tracks != null) {
            if (snapshot.tracks.size() > 0) {
                // Only the count is reset; per-index keys beyond the new size remain, but load()
                // never reads them because it stops at this count.
                editor.putInt("media_preferences_playlist_size", snapshot.tracks.size());

                for (int i = 0; i < snapshot.tracks.size(); i++) {
                    final Song song = snapshot.tracks.get(i);
                    editor.putLong("media_preferences_track_id-" + i, song.getId());
                    editor.putString("media_preferences_title-" + i, song.getTitle());
                    editor.putString("media_preferences_album-" + i, song.getAlbum());

                    final Uri coverArtPath = song.getContentUri();
                    // A null Uri removes any value previously stored at this index.
                    if (coverArtPath != null) {
                        editor.putString("media_preferences_cover_art-" + i, coverArtPath.toString());
                    } else {
                        editor.remove("media_preferences_cover_art-" + i);
                    }

                    editor.putString("media_preferences_artist-" + i, song.getArtist());
                    editor.putLong("media_preferences_duration-" + i, song.getDuration());
                    editor.putLong("media_preferences_album_id-" + i, song.getAlbumId());
                    final Uri dataPath = song.getDataUri();
                    if (dataPath != null) {
                        editor.putString("media_preferences_data_path-" + i, dataPath.toString());
                    } else {
                        editor.remove("media_preferences_data_path-" + i);
                    }
                    editor.putLong("media_preferences_size-" + i, song.getTrackNumber());
                    editor.putString("media_preferences_mime_type-" + i, song.getGenre());
                }
            } else {
                editor.putInt("media_preferences_playlist_size", 0);
            }
        }

        // A null or empty order writes size 0, so load() returns an empty array.
        if (snapshot.shuffleOrder != null && snapshot.shuffleOrder.length > 0) {
            editor.putInt("media_preferences_shuffle_index_array_size", snapshot.shuffleOrder.length);
            for (int i = 0; i < snapshot.shuffleOrder.length; i++) {
                editor.putInt("media_preferences_shuffle_index_array_prefix" + i, snapshot.shuffleOrder[i]);
            }
        } else {
            editor.putInt("media_preferences_shuffle_index_array_size", 0);
        }
        editor.putInt("media_preferences_current_track", currentTrack);
        editor.putLong("media_preferences_current_position", snapshot.position);
        // These three come from the service, not the snapshot, mirroring how load() restores them.
        editor.putBoolean("media_preferences_shuffle", BasePlaybackService.isShuffle());
        editor.putInt("media_preferences_repeat", BasePlaybackService.getRepeatMode().getValue());
        editor.putInt("media_preferences_shuffle_pos", BasePlaybackService.getShuffleRemaining());
        editor.apply();
    }

    /** Wipes all stored playlist preferences. */
    public void clear() {
        // Clears the whole preference file in one asynchronous commit.
        playlistPrefs.edit().clear().apply();
    }
}
