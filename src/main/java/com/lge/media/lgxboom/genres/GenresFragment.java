/*
 * Lists the device's music genres and acts on them. Loader 0 (genres) and loader 1 (ids of music
 * tracks) deliver cursors to onLoadFinished. Once both are present, a GenreDataThread queries each
 * genre's members and builds a MatrixCursor of id, name, track count and cover URI. It also adds a
 * synthetic row with id -2 for music tracks that belong to no genre. The result is swapped into
 * GenresAdapter on the UI thread, and the leftover ids are kept in genreMembers so that item
 * clicks and the overflow menu can resolve the tracks of the -2 row. isLoading and the
 * "GenresFragment" fragment flag drive the state of tab 3 on the primary and secondary panels.
 */
package com.lge.media.lgxboom.genres;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MediaListFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivityLandscape;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.genres.GenreTracksAddActivity;
import com.lge.media.lgxboom.tracks.genres.GenreTracksActivity;
import com.lge.media.lgxboom.tracks.genres.GenreTracksActivityLandscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GenresFragment extends MediaListFragment {

    /**
     * These are the columns that cursorToTrack reads by name when turning a member row into a
     * Song.
     */
    protected static final String[] TRACK_PROJECTION = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE
    };

    /**
     * getGenreAlbumArt only needs each member's album id to build a cover URI.
     */
    public static final String[] ALBUM_PROJECTION = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ALBUM
    };

    private static final String[] GENRE_PROJECTION = new String[] {
            MediaStore.Audio.Genres._ID,
            MediaStore.Audio.Genres.NAME
    };

    /**
     * Loader 1 needs only ids; they seed the set from which genre members are removed to find
     * tracks with no genre.
     */
    private static final String[] ID_PROJECTION = new String[] {
            MediaStore.Audio.Media._ID
    };

    /**
     * The order must match the add() calls on each MatrixCursor row in GenreDataThread. The
     * adapter and onItemClick read "_count" and "album_art" by name.
     */
    private static final String[] MERGED_PROJECTION = new String[] {
            MediaStore.Audio.Genres._ID,
            MediaStore.Audio.Genres.NAME,
            "_count",
            "album_art"
    };

    public static GenresFragment newInstance() {
        return new GenresFragment();
    }

    /**
     * Runs one build pass off the UI thread. It reads the outer fragment's genreCursor and
     * memberCursor directly and issues one member query per genre, plus the cover lookup.
     */
    class GenreDataThread extends Thread {
        public GenreDataThread() {
        }

        @Override
        public void run() {
            try {
                // A short delay before reading the cursors; an interrupt during it throws and goes
                // to the catch, which ends this pass.
                sleep(100);

                // If either cursor or the activity is missing, the pass ends before isLoading is
                // set.
                if (genreCursor == null || memberCursor == null
                        || activityRef == null || activityRef.get() == null) {
                    return;
                }

                // onResume reads this to show tab 3 as busy while a pass runs; the UI-thread
                // callback and the catch block clear it.
                isLoading = true;

                final ContentResolver cr = ((LgxBoomBaseActivity) activityRef.get()).getContentResolver();

                Cursor cursor = null;
                final MatrixCursor matrix = new MatrixCursor(MERGED_PROJECTION);

                final int idIndex = genreCursor.getColumnIndex(MediaStore.Audio.Genres._ID);
                final int nameIndex = genreCursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
                // Starts as all music ids and loses each genre's members as genres are walked,
                // leaving the tracks that have no genre. For example, with ids {1,2,3,4}, a genre
                // with {1,2} and a genre with {2,3}, only {4} remains, giving an unknown row with
                // count 1. Removing an id that is already gone does nothing.
                final List<String> unassignedMemberIds = new ArrayList<String>();

                if (memberCursor.moveToFirst()) {
                    int colId = memberCursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    do {
                        unassignedMemberIds.add(memberCursor.getString(colId));
                    } while (memberCursor.moveToNext());
                }

                if (genreCursor.moveToFirst()) {
                    do {
                        // The genre id is read with getInt and widened to long for the member URI.
                        long genreId = genreCursor.getInt(idIndex);

                        // The member query uses the same IS_MUSIC filter as loader 1, so the
                        // removed ids come from the same set the list was seeded with.
                        cursor = cr.query(
                                MediaStore.Audio.Genres.Members.getContentUri(
                                        "external", genreId),
                                null,
                                MediaStore.Audio.Media.IS_MUSIC + " <>?", new String[] {
                                    String.valueOf(0)
                                },
                                null);

                        if (cursor != null) {
                            try {
                            // A genre with no music members gets no row at all, so empty genres
                            // never appear in the list.
                            if (cursor.moveToFirst()) {
                                // The values are added in MERGED_PROJECTION order. The count is
                                // the number of music members, and a missing cover becomes an
                                // empty string rather than null.
                                matrix.newRow()
                                    .add(genreCursor.getString(idIndex))
                                    .add(genreCursor.getString(nameIndex))
                                    .add(cursor.getCount())
                                    .add((getGenreAlbumArt(genreId) != null)
                                            ? getGenreAlbumArt(genreId).toString() : "");

                                int colId = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                                do {
                                    unassignedMemberIds.remove(cursor.getString(colId));
                                } while (cursor.moveToNext());
                            }

                            } finally {
                                // The finally block closes each member cursor, even if building
                                // the row or the removal loop throws.
                                cursor.close();
                            }
                        }
                    } while (genreCursor.moveToNext());
                }

                // Tracks without any genre are listed under a synthetic genre with id -2
                if (!unassignedMemberIds.isEmpty()) {
                    matrix.newRow()
                    .add(-2)
                    .add(getString(R.string.genre_unknown))
                    .add(unassignedMemberIds.size())
                    .add("");
                }

                ((LgxBoomBaseActivity) activityRef.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // genreMembers is replaced on the UI thread together with the cursor swap,
                        // so a click always sees leftover ids that match the displayed -2 row.
                        genreMembers.clear();
                        genreMembers.addAll(unassignedMemberIds);
                        listAdapter.swapCursor(matrix);
                        // The empty view is attached only after a build, so the empty text is not
                        // shown before data arrives.
                        listView.setEmptyView(emptyView);
                        isLoading = false;

                        // After a build, tab 3 is unchecked and refreshed on whichever panels
                        // exist; onResume checks it while loading.
                        if (activityRef != null && activityRef.get() != null) {
                            if (((LgxBoomBaseActivity) activityRef.get()).getPrimaryPanel() != null) {
                                ((LgxBoomBaseActivity) activityRef.get()).getPrimaryPanel().setTabChecked(3, false);
                                ((LgxBoomBaseActivity) activityRef.get()).getPrimaryPanel().refreshTabState();
                            }
                            if (((LgxBoomBaseActivity) activityRef.get()).getSecondaryPanel() != null) {
                                ((LgxBoomBaseActivity) activityRef.get()).getSecondaryPanel().setTabChecked(3, false);
                                ((LgxBoomBaseActivity) activityRef.get()).getSecondaryPanel().refreshTabState();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // The loaders own both cursors and close them.
                Log.e("GenresFragment", "Failed to build genre list", e);

                // The flag is cleared here too, so a failed pass does not leave onResume treating
                // the fragment as still loading.
                isLoading = false;
            }
        }
    }

    /**
     * Holds the current build pass. onLoadFinished replaces it and onDetach interrupts it.
     */
    private GenreDataThread loaderThread;
    /**
     * Holds the ids of music tracks in no genre, from the last completed build. It is read for the
     * -2 row by getGenreTracks and passed in intents by onItemClick.
     */
    private ArrayList<String> genreMembers = new ArrayList<String>();
    private boolean isLoading = false;
    /**
     * Holds the latest cursors from loaders 0 and 1. A build starts only when both are non-null,
     * and a later reload of either triggers a fresh build with the other one still held.
     */
    private Cursor genreCursor = null;
    private Cursor memberCursor = null;
    protected ListView listView;
    private TextView emptyView;

    /**
     * Queries synchronously on the calling thread and returns Songs sorted by upper-cased title.
     * If the query returns null, the list is empty.
     */
    private List<Song> getGenreTracks(long genreId) {
        List<Song> tracks = new ArrayList<Song>();

        Cursor cursor = null;
        final ContentResolver cr = activityRef.get().getContentResolver();

        if (genreId == -2) {
            // The unknown genre has no members in the media store: its tracks are the leftover
            // ids of the last load.
            cursor = cr.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    TRACK_PROJECTION,
                    MediaStore.Audio.Media._ID + " IN ("
                            + TextUtils.join(",", Collections.nCopies(genreMembers.size(), "?")) + ")",
                    genreMembers.toArray(new String[0]),
                    "UPPER(" + MediaStore.Audio.Media.TITLE + ") COLLATE UNICODE ASC");
        } else {
            cursor = cr.query(
                    MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                    TRACK_PROJECTION,
                    MediaStore.Audio.Media.IS_MUSIC + "<>?",
                    new String[] {
                        String.valueOf(0)
                    },
                    "UPPER(" + MediaStore.Audio.Media.TITLE + ") COLLATE UNICODE ASC");
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Each row becomes a Song through cursorToTrack, which also resolves album art
                    // per track.
                    tracks.add(cursorToTrack(cr, cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return tracks;
    }

    /**
     * Column indexes are looked up by name on each call, so any cursor holding the
     * TRACK_PROJECTION columns works. The album id is read once and used for both the cover lookup
     * and the Song. DATA is parsed into a Uri.
     */
    public Song cursorToTrack(ContentResolver cr, Cursor cursor) {
        final int nameIndex = cursor.getColumnIndex(
                                    MediaStore.Audio.Media._ID);
        final int titleIndex = cursor.getColumnIndex(
                                    MediaStore.Audio.Media.TITLE);
        final int artistIndex = cursor.getColumnIndex(
                                    MediaStore.Audio.Media.ARTIST);
        final int albumIndex = cursor.getColumnIndex(
                                    MediaStore.Audio.Media.ALBUM);
        final int durationIndex = cursor.getColumnIndex(
                                    MediaStore.Audio.Media.DURATION);
        final int albumIdIndex = cursor.getColumnIndex(
                                    MediaStore.Audio.Media.ALBUM_ID);
        final int dataIndex = cursor.getColumnIndex(
                                MediaStore.Audio.Media.DATA);
        final int sizeIndex = cursor.getColumnIndex(
                                MediaStore.Audio.Media.SIZE);
        final int mimeTypeIndex = cursor.getColumnIndex(
                                MediaStore.Audio.Media.MIME_TYPE);
        long longAlbumId = cursor.getLong(albumIdIndex);

        Uri albumArtUri = Song.resolveAlbumArtUri(activityRef.get(),
                                longAlbumId);

        return new Song(
                cursor.getLong(nameIndex),
                cursor.getString(titleIndex),
                cursor.getString(albumIndex),
                albumArtUri,
                cursor.getString(artistIndex),
                cursor.getLong(durationIndex),
                longAlbumId,
                Uri.parse(cursor.getString(dataIndex)),
                cursor.getLong(sizeIndex),
                cursor.getString(mimeTypeIndex));
    }

    @Override
    public Song toMediaItem(Cursor cursor) {
        return null;
    }

    @Override
    public List<Song> getItems() {
        return null;
    }

    /**
     * Uses the first music member in upper-cased title order as the genre's cover. For example,
     * with members "abba" and "Zed", the album of "abba" is used. It returns null when the genre
     * has no music members or that member's album id is negative.
     */
    private Uri getGenreAlbumArt(long genreId) {
        Uri genreAlbumArt = null;
        Cursor cursor = null;
        final ContentResolver cr = getContext().getContentResolver();
        cursor = cr.query(
                MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                ALBUM_PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + " <>?",
                new String[] {
                    String.valueOf(0)
                },
                "UPPER(" + MediaStore.Audio.Media.TITLE + ") COLLATE UNICODE ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long longAlbumId =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                if (longAlbumId >= 0) {
                    genreAlbumArt = Song.buildAlbumArtUri(longAlbumId);
                }
            }
            cursor.close();
        }
        return genreAlbumArt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_list, container, false);

        // The adapter starts with no cursor; rows appear when GenreDataThread swaps in its
        // MatrixCursor.
        listAdapter = new GenresAdapter(activityRef.get(), null, this);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        menuResId = R.menu.item_media_list;
        emptyView = (TextView) view.findViewById(R.id.empty_song_list_view);
        // rootView and contentView are toggled in onLoadFinished, which shows the list and hides
        // the permission view once any load finishes.
        rootView = view.findViewById(R.id.full_layout);
        contentView = view.findViewById(R.id.permission_view);

        TextView goToSettingsText = (TextView) view.findViewById(R.id.go_to_permission_settings_text);

        SpannableString ss = new SpannableString(getString(R.string.permission_setting));
        // Tapping the text opens this app's system details screen, where the user can grant the
        // media permission.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                final Intent intentAppDetails = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.fromParts("package",
                                                        getActivity().getPackageName(),null));
                GenresFragment.this.startActivity(intentAppDetails);
            }
        };

        // Both spans cover the whole string, so all of the text is clickable and link-coloured.
        ss.setSpan(clickableSpan, 0, ss.length(), 0);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link_text_color)), 0, ss.length(), 0);
        // Without LinkMovementMethod, the TextView does not dispatch taps to the ClickableSpan.
        goToSettingsText.setMovementMethod(LinkMovementMethod.getInstance());
        goToSettingsText.setText(ss, TextView.BufferType.SPANNABLE);

        return view;
    }

    /**
     * Both branches send the same extras (id, name, cover URI, song count) and differ only in the
     * target activity and request code: 28 in add mode, 2 otherwise.
     */
    @Override
    public void onItemClick(AdapterView<?> listView, View itemView, int position, long rowId) {
        Cursor cursor = (Cursor) listAdapter.getItem(position);
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
        Uri genreImage = android.net.Uri.parse(cursor.getString(cursor.getColumnIndex("album_art")));
        int nSongs = cursor.getInt(cursor.getColumnIndex("_count"));

        Intent intent;
        int activityCode;

        if (LgxBoomBaseActivity.readyFlags().playlistAddMode || LgxBoomBaseActivity.readyFlags().libraryAddMode) {
            intent = new Intent(activityRef.get(), GenreTracksAddActivity.class);
            intent.putExtra("key_id", id);
            intent.putExtra("key_name", name);
            intent.putExtra("genre_image", genreImage);
            intent.putExtra("genre_number_of_songs", nSongs);

            // The -2 row has no media-store members, so its leftover track ids travel with the
            // intent instead.
            if (id == -2) {
                intent.putStringArrayListExtra("genre_members",
                                        genreMembers);
            }

            activityCode = 28;
        } else {
            // A landscape library activity opens the landscape track screen; any other activity
            // opens the portrait one.
            if (activityRef.get() instanceof MusicLibraryActivityLandscape) {
                intent = new Intent(activityRef.get(), GenreTracksActivityLandscape.class);
            } else {
                intent = new Intent(activityRef.get(), GenreTracksActivity.class);
            }

            intent.putExtra("key_id", id);
            intent.putExtra("key_name", name);
            intent.putExtra("genre_image", genreImage);
            intent.putExtra("genre_number_of_songs", nSongs);

            if (id == -2) {
                intent.putStringArrayListExtra("genre_members",
                                        genreMembers);
            }

            activityCode = 2;
        }

        // The activity, not the fragment, starts the screen, so the result goes to the activity's
        // onActivityResult.
        activityRef.get().startActivityForResult(intent, activityCode);
    }

    /**
     * The genre's tracks are loaded synchronously for the row whose menu was opened. An empty
     * genre, or an item not handled below, falls through to the superclass.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (clickedPosition >= 0) {
            Cursor cursor = (Cursor) listAdapter.getItem(clickedPosition);
            int id = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
            List<Song> genreTracks = getGenreTracks(cursor.getLong(id));
            if (genreTracks != null && !genreTracks.isEmpty()) {
                switch (item.getItemId()) {
                    case R.id.play:
                        playTracks(genreTracks);
                        return true;
                    case R.id.add_to_now_playing_list:
                        addTracksToQueueEnd(genreTracks);
                        return true;
                    case R.id.add_to_playlist:
                        showAddToPlaylistDialog(genreTracks);
                        return true;
                    case R.id.play_next:
                        addTracksToQueue(genreTracks);
                        return true;
                }
            }
        }

        return super.onMenuItemClick(item);
    }

    /**
     * For each panel there are three cases. While loaders run or a build is in progress, tab 3 is
     * checked. If the fragment flag is already set, the tab is unchecked and no reload happens.
     * Otherwise, loading starts and the flag is set. Because the primary branch sets the flag, the
     * secondary branch never calls startLoaders a second time in the same call.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activityRef != null && activityRef.get() != null) {
            if (activityRef.get().getPrimaryPanel() != null) {
                if (getLoaderManager().hasRunningLoaders()
                    || isLoading) {
                        activityRef.get().getPrimaryPanel().setTabChecked(3, true);
                        LgxBoomBaseActivity.setFragmentFlag("GenresFragment", true);
                } else {
                    if (LgxBoomBaseActivity.getFragmentFlag("GenresFragment")) {
                        activityRef.get().getPrimaryPanel().setTabChecked(3, false);
                    } else {
                        startLoaders();
                        LgxBoomBaseActivity.setFragmentFlag("GenresFragment", true);
                    }
                }
                activityRef.get().getPrimaryPanel().refreshTabState();
            }

            if (activityRef.get().getSecondaryPanel() != null) {
                if (getLoaderManager().hasRunningLoaders()
                    || isLoading) {
                        activityRef.get().getSecondaryPanel().setTabChecked(3, true);
                        LgxBoomBaseActivity.setFragmentFlag("GenresFragment", true);
                } else {
                    if (LgxBoomBaseActivity.getFragmentFlag("GenresFragment")) {
                        activityRef.get().getSecondaryPanel().setTabChecked(3, false);
                    } else {
                        startLoaders();
                        LgxBoomBaseActivity.setFragmentFlag("GenresFragment", true);
                    }
                }
                activityRef.get().getSecondaryPanel().refreshTabState();
            }
        }
    }

    /**
     * Leaving the fragment always unchecks tab 3 on both panels, whatever the loading state.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (activityRef != null && activityRef.get() != null) {
            if (activityRef.get().getPrimaryPanel() != null) {
                activityRef.get().getPrimaryPanel().setTabChecked(3, false);
                activityRef.get().getPrimaryPanel().refreshTabState();
            }

            if (activityRef.get().getSecondaryPanel() != null) {
                activityRef.get().getSecondaryPanel().setTabChecked(3, false);
                activityRef.get().getSecondaryPanel().refreshTabState();
            }
        }
    }

    /**
     * Only loader 0 is restarted. Its new genre cursor triggers a rebuild in onLoadFinished that
     * uses the memberCursor already held.
     */
    @Override
    protected void startLoaders() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected int[] getLoaderIds() {
        // These are the ids of the two loaders this fragment creates in onCreateLoader.
        return new int[] {0, 1};
    }

    /**
     * The interrupt ends a pass that is still in its initial sleep, and the reference is dropped
     * so the detached fragment no longer holds it.
     */
    @Override
    public void onDetach() {
        if (loaderThread != null) {
            loaderThread.interrupt();
            loaderThread = null;
        }
        super.onDetach();
    }

    /**
     * Loader 0 returns genre ids and names sorted by upper-cased name. Loader 1 returns the ids of
     * music tracks. Any other id throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        switch (id) {
            case 0:
                return new CursorLoader(
                        activityRef.get(),
                        MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        GENRE_PROJECTION,
                        null,
                        null,
                        "UPPER(" + MediaStore.Audio.Genres.NAME + ") COLLATE UNICODE ASC");

            case 1:
                return new CursorLoader(
                        activityRef.get(),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        ID_PROJECTION,
                        MediaStore.Audio.Media.IS_MUSIC + " <>?",
                        new String[] {String.valueOf(0)},
                        "UPPER(" + MediaStore.Audio.Media.TITLE + ") COLLATE UNICODE ASC");
        }

        throw new RuntimeException();
    }

    /**
     * For example, if loader 0 finishes first, only genreCursor is set and nothing runs. When
     * loader 1 then finishes, both cursors are present and a build starts.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (rootView != null && contentView != null) {
                    rootView.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.GONE);
        }
        switch (loader.getId()) {
            case 0:
                genreCursor = cursor;
                break;

            case 1:
                memberCursor = cursor;
                break;
        }

        if (genreCursor != null && memberCursor != null) {
            // A previous pass is interrupted and replaced, so only the newest pass is tracked; one
            // still in its sleep ends without building.
            if (loaderThread != null) {
                loaderThread.interrupt();
                loaderThread = null;
            }

            loaderThread = new GenreDataThread();
            loaderThread.start();
        }
    }
}
