/*
 * Finds artists whose name contains the search text and opens the chosen artist either for
 * browsing or for picking tracks. newInstance puts the text in the arguments, onCreate copies it
 * into query, and onCreateLoader turns it into a MediaStore query on the artists table. When
 * loading ends, the cursor goes into the inherited list adapter and the list or the empty view is
 * shown. openArtist and onItemClick build the same intents from the row at a position, and
 * openArtist does nothing when the host reference is missing. Tab 1 of the host's search fragment
 * is marked on resume only while a loader runs, and unmarked when loading finishes or on pause.
 */
package com.lge.media.lgxboom.search.results;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.artists.ArtistListFragment;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivityLandscape;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.artists.ArtistsTracksAddActivity;
import com.lge.media.lgxboom.tracks.artists.ArtistTracksActivity;
import com.lge.media.lgxboom.tracks.artists.ArtistTracksActivityLandscape;
import com.lge.media.lgxboom.widget.albumcursor.MediaAlbumArtCursorLoader;

public class ArtistSearchFragment extends ArtistListFragment {

    private String query;

    public static ArtistSearchFragment newInstance(String query) {
        ArtistSearchFragment fragment = new ArtistSearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the artist column is matched, with the query wrapped in % so it can sit anywhere in
        // the name. For example, "beat" becomes "%beat%" and matches "The Beatles". Results are
        // sorted by the upper-cased artist name.
        return new MediaAlbumArtCursorLoader(getActivity(), MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection,
                "artist LIKE ?", new String[]{"%" + query + "%"},
                "UPPER(artist) COLLATE UNICODE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The containers are switched only when both views exist; the adapter is updated in either
        // case.
        if (rootView != null && contentView != null) {
            rootView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }
        listAdapter.swapCursor(data);
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
        if (activity != null && activity.getSearchFragment() != null) {
            // The load has finished, so tab 1 is unmarked whether or not anything was found.
            activity.getSearchFragment().setTabChecked(1, false);
            activity.getSearchFragment().refreshTabState();
        }
        // A null cursor is treated as no results; the hint view stays hidden in both cases.
        if (data != null && data.getCount() > 0) {
            resultsList.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            resultsList.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = getArguments().getString("query");
    }

    @Override
    public void openArtist(int position) {
        // Returns without doing anything if there is no host reference or it no longer holds an
        // activity. onItemClick has no such guard.
        if (activityRef != null && activityRef.get() != null) {
            // The row must provide the _id, artist, album_art and number_of_tracks columns; the
            // last one is stored in noOfAlbums and sent as key_number_of_songs.
            Cursor item = (Cursor) listAdapter.getItem(position);
            long artistId = item.getLong(item.getColumnIndex("_id"));
            String artistName = item.getString(item.getColumnIndex("artist"));
            Uri artistArt = Uri.parse(item.getString(item.getColumnIndex("album_art")));
            int noOfAlbums = item.getInt(item.getColumnIndex("number_of_tracks"));

            // Outside both add modes, the artist opens for browsing with request code 1 and the
            // key_search_result flag. In either add mode, the track picker opens with request code
            // 28, the same code the album search uses for its picker.
            if (!LgxBoomBaseActivity.readyFlags().playlistAddMode && !LgxBoomBaseActivity.readyFlags().libraryAddMode) {
                Intent intent;
                // A landscape library host gets the landscape artist screen; any other host gets
                // the portrait one.
                if (activityRef.get() instanceof MusicLibraryActivityLandscape) {
                    intent = new Intent(activityRef.get(), ArtistTracksActivityLandscape.class);
                } else {
                    intent = new Intent(activityRef.get(), ArtistTracksActivity.class);
                }
                intent.putExtra("key_search_result", true);
                intent.putExtra("key_id", artistId);
                intent.putExtra("key_name", artistName);
                intent.putExtra("key_image", artistArt);
                intent.putExtra("key_number_of_songs", noOfAlbums);
                activityRef.get().startActivityForResult(intent, 1);
            } else {
                // pick tracks for play list
                Intent intent = new Intent(activityRef.get(), ArtistsTracksAddActivity.class);
                intent.putExtra("key_id", artistId);
                intent.putExtra("key_name", artistName);
                intent.putExtra("key_image", artistArt);
                intent.putExtra("key_number_of_songs", noOfAlbums);
                activityRef.get().startActivityForResult(intent, 28);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the same columns as openArtist, but uses activityRef without a null check.
        Cursor item = (Cursor) listAdapter.getItem(position);
        long artistId = item.getLong(item.getColumnIndex("_id"));
        String artistName = item.getString(item.getColumnIndex("artist"));
        Uri artistArt = Uri.parse(item.getString(item.getColumnIndex("album_art")));
        int noOfAlbums = item.getInt(item.getColumnIndex("number_of_tracks"));

        if (!LgxBoomBaseActivity.readyFlags().playlistAddMode && !LgxBoomBaseActivity.readyFlags().libraryAddMode) {
            Intent intent;
            if (activityRef.get() instanceof MusicLibraryActivityLandscape) {
                intent = new Intent(activityRef.get(), ArtistTracksActivityLandscape.class);
            } else {
                intent = new Intent(activityRef.get(), ArtistTracksActivity.class);
            }
            intent.putExtra("key_search_result", true);
            intent.putExtra("key_id", artistId);
            intent.putExtra("key_name", artistName);
            intent.putExtra("key_image", artistArt);
            intent.putExtra("key_number_of_songs", noOfAlbums);
            // The host activity starts the screen, so request code 1 returns to its
            // onActivityResult.
            activityRef.get().startActivityForResult(intent, 1);
        } else {
            // pick tracks for play list
            Intent intent = new Intent(activityRef.get(), ArtistsTracksAddActivity.class);
            intent.putExtra("key_id", artistId);
            intent.putExtra("key_name", artistName);
            intent.putExtra("key_image", artistArt);
            intent.putExtra("key_number_of_songs", noOfAlbums);
            activityRef.get().startActivityForResult(intent, 28);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
        if (activity != null && activity.getSearchFragment() != null) {
            // Unmarking on pause keeps tab 1 from staying marked once the fragment is hidden.
            activity.getSearchFragment().setTabChecked(1, false);
            activity.getSearchFragment().refreshTabState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
        if (activity != null && activity.getSearchFragment() != null) {
            // Marks tab 1 only while a load is still in progress, which restores what onPause
            // cleared.
            if (getLoaderManager().hasRunningLoaders()) {
                activity.getSearchFragment().setTabChecked(1, true);
            } else {
                activity.getSearchFragment().setTabChecked(1, false);
            }
            activity.getSearchFragment().refreshTabState();
        }
    }
}
