/*
 * Finds albums whose album or artist name contains the search text and opens the chosen one in
 * another screen. newInstance puts the text in the arguments, onCreate copies it into query, and
 * onCreateLoader builds the MediaStore query from it, so the fragment has to be created through
 * newInstance. When loading ends, the cursor goes into the inherited list adapter and either the
 * list or the empty view is shown. The host's search fragment has tab 2 marked on resume only
 * while a loader is running, and unmarked when loading finishes or the fragment pauses.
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
import com.lge.media.lgxboom.albums.AlbumListFragment;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivityLandscape;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.tracks.TracksAddActivity;
import com.lge.media.lgxboom.tracks.tracks.TracksActivity;
import com.lge.media.lgxboom.tracks.tracks.TracksActivityLandscape;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

public class AlbumSearchFragment extends AlbumListFragment {

    private String query;

    public static AlbumSearchFragment newInstance(String query) {
        AlbumSearchFragment fragment = new AlbumSearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each selection argument wraps the query in %, so LIKE matches it anywhere in the album
        // or artist name. For example, "love" becomes "%love%" and matches the album "Lovesong",
        // since SQLite LIKE ignores ASCII case. A null query becomes the text "%null%". Rows are
        // sorted by the upper-cased artist name.
        return new MediaCursorLoader(getActivity(),
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                "album LIKE ? OR artist LIKE ?",
                new String[]{"%" + query + "%", "%" + query + "%"},
                "UPPER(artist) COLLATE UNICODE ASC",
                "_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The two container views are switched only when both exist; the adapter below is fed
        // either way.
        if (rootView != null && contentView != null) {
            rootView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }
        listAdapter.swapCursor(data);
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
        if (activity != null && activity.getSearchFragment() != null) {
            // Loading is over, so tab 2 is unmarked whatever the result was.
            activity.getSearchFragment().setTabChecked(2, false);
            activity.getSearchFragment().refreshTabState();
        }
        // A null cursor is shown the same way as an empty one, and the hint view is hidden in both
        // branches.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's cursor must carry the _id, album, artist, album_art and numsongs columns
        // read below.
        Cursor item = (Cursor) listAdapter.getItem(position);
        long albumId = item.getLong(item.getColumnIndex("_id"));
        String name = item.getString(item.getColumnIndex("album"));
        String artist = item.getString(item.getColumnIndex("artist"));
        Uri image = Uri.parse(item.getString(item.getColumnIndex("album_art")));
        int noSongs = item.getInt(item.getColumnIndex("numsongs"));

        Intent intent;
        int requestCode;
        // media library mode
        if (!LgxBoomBaseActivity.readyFlags().playlistAddMode && !LgxBoomBaseActivity.readyFlags().libraryAddMode) {
            // A landscape library host gets the landscape track screen; any other host gets the
            // portrait one.
            if (activityRef.get() instanceof MusicLibraryActivityLandscape) {
                intent = new Intent(activityRef.get(), TracksActivityLandscape.class);
            } else {
                intent = new Intent(activityRef.get(), TracksActivity.class);
            }
            intent.putExtra("key_search_result", true);
            intent.putExtra("key_id", albumId);
            intent.putExtra("key_title", name);
            intent.putExtra("album_key_artist", artist);
            intent.putExtra("album_key_uri", image);
            intent.putExtra("album_key_number_of_songs", noSongs);
            // Browsing uses request code 0 and sets key_search_result; the add branch uses 28 and
            // leaves that flag out.
            requestCode = 0;
        } else {
            // pick tracks for playlist
            intent = new Intent(activityRef.get(), TracksAddActivity.class);
            intent.putExtra("key_id", albumId);
            intent.putExtra("key_title", name);
            intent.putExtra("album_key_artist", artist);
            intent.putExtra("album_key_uri", image);
            intent.putExtra("album_key_number_of_songs", noSongs);
            requestCode = 28;
        }
        // The host activity starts the screen, so the request code comes back to its
        // onActivityResult, not to this fragment.
        activityRef.get().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onPause() {
        super.onPause();
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
        if (activity != null && activity.getSearchFragment() != null) {
            // Unmarking on pause keeps tab 2 from staying marked after the fragment leaves the
            // screen.
            activity.getSearchFragment().setTabChecked(2, false);
            activity.getSearchFragment().refreshTabState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
        if (activity != null && activity.getSearchFragment() != null) {
            // Marks tab 2 again only if a load is still running, which restores what onPause
            // cleared.
            activity.getSearchFragment().setTabChecked(2, getLoaderManager().hasRunningLoaders());
            activity.getSearchFragment().refreshTabState();
        }
    }
}
