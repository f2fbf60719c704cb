/*
 * Lists tracks whose title, artist or album contains the search text, reusing the list, selection
 * and menu behaviour of BaseTracksFragment. The text reaches query through newInstance's arguments
 * and onCreate. It then drives both the loader's selection and the action bar title set in
 * refresh. Tab 0 of the host's search fragment is marked on resume only while a loader runs, and
 * unmarked when loading ends or on pause. The options menu switches between a search layout and a
 * selection-mode layout depending on the host's selection state.
 */
package com.lge.media.lgxboom.search.results;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.songs.BaseTracksFragment;
import com.lge.media.lgxboom.search.MusicSearchActivity;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

public class TrackSearchFragment extends BaseTracksFragment {

    private String query;

    public static TrackSearchFragment newInstance(String query) {
        TrackSearchFragment fragment = new TrackSearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The four arguments fill the four placeholders in order. The first excludes rows whose
        // is_music is 0, and the other three wrap the query in % for a substring match. For
        // example, "rain" becomes "%rain%" and matches the title "November Rain". Results are
        // sorted by the upper-cased title.
        return new MediaCursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                "is_music <> ? AND (title LIKE ? OR artist LIKE ? OR album LIKE ?)",
                new String[]{"0", "%" + query + "%", "%" + query + "%", "%" + query + "%"},
                "UPPER(title) COLLATE UNICODE ASC", "album_id");
    }

    @Override
    public void refresh() {
        super.refresh();
        // Shows the search text as the screen title after the base refresh has run.
        setActionBarTitle((CharSequence) query);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The base class handles the cursor first; this override then adds only search-specific
        // state.
        super.onLoadFinished(loader, data);
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
        if (activity != null && activity.getSearchFragment() != null) {
            activity.getSearchFragment().setTabChecked(0, false);
            activity.getSearchFragment().refreshTabState();
        }
        // Hands the empty view to the list so it appears automatically when there are no rows, and
        // hides emptySearchView whenever that happens.
        if (listView != null && emptyView != null) {
            listView.setEmptyView(emptyView);
            if (emptySearchView != null) {
                emptySearchView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments, so the fragment must come from newInstance; onCreateLoader and
        // refresh both use the value stored here.
        query = getArguments().getString("query");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The cast requires a MusicSearchActivity host and throws a ClassCastException under any
        // other activity.
        inflater.inflate(R.menu.ab_search_media_list, menu);
        ((MusicSearchActivity) getActivity()).setupSearchView(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit_playlist) {
            ((MusicSearchActivity) activityRef.get()).collapseSearchView();
            enterSelectionMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
        if (activity != null && activity.getSearchFragment() != null) {
            // Unmarking on pause stops tab 0 from staying marked after the fragment is hidden.
            activity.getSearchFragment().setTabChecked(0, false);
            activity.getSearchFragment().refreshTabState();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The media search item is hidden in both modes because the search view is supplied by
        // setupSearchView.
        if (menu.findItem(R.id.media_search_menu_item) != null) {
            menu.findItem(R.id.media_search_menu_item).setVisible(false);
        }
        // Each item is changed only if the inflated menu contains it. Selection mode shows the
        // bulk actions and hides edit and clear-suggestions; normal mode does the reverse.
        if (activityRef.get().isSelectionMode()) {
            if (menu.findItem(R.id.edit_playlist) != null) menu.findItem(R.id.edit_playlist).setVisible(false);
            if (menu.findItem(R.id.search_clear_suggestions) != null) menu.findItem(R.id.search_clear_suggestions).setVisible(false);
            if (menu.findItem(R.id.select_all) != null) menu.findItem(R.id.select_all).setVisible(true);
            if (menu.findItem(R.id.action_play) != null) menu.findItem(R.id.action_play).setVisible(true);
            if (menu.findItem(R.id.action_play_next) != null) menu.findItem(R.id.action_play_next).setVisible(true);
            if (menu.findItem(R.id.action_add_to_queue) != null) menu.findItem(R.id.action_add_to_queue).setVisible(true);
            if (menu.findItem(R.id.action_add_to_playlist) != null) menu.findItem(R.id.action_add_to_playlist).setVisible(true);
            if (menu.findItem(R.id.action_delete) != null)
                if (deleteEnabled) menu.findItem(R.id.action_delete).setVisible(true);
                else menu.findItem(R.id.action_delete).setVisible(false);
        } else {
            if (menu.findItem(R.id.edit_playlist) != null) menu.findItem(R.id.edit_playlist).setVisible(true);
            if (menu.findItem(R.id.search_clear_suggestions) != null) menu.findItem(R.id.search_clear_suggestions).setVisible(true);
            if (menu.findItem(R.id.select_all) != null) menu.findItem(R.id.select_all).setVisible(false);
            if (menu.findItem(R.id.action_play) != null) menu.findItem(R.id.action_play).setVisible(false);
            if (menu.findItem(R.id.action_play_next) != null) menu.findItem(R.id.action_play_next).setVisible(false);
            if (menu.findItem(R.id.action_add_to_queue) != null) menu.findItem(R.id.action_add_to_queue).setVisible(false);
            if (menu.findItem(R.id.action_add_to_playlist) != null) menu.findItem(R.id.action_add_to_playlist).setVisible(false);
            if (menu.findItem(R.id.action_delete) != null) menu.findItem(R.id.action_delete).setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
        if (activity != null && activity.getSearchFragment() != null) {
            // Marks tab 0 only if a load is still running, restoring the state that onPause
            // cleared.
            if (getLoaderManager().hasRunningLoaders()) {
                activity.getSearchFragment().setTabChecked(0, true);
            } else {
                activity.getSearchFragment().setTabChecked(0, false);
            }
            activity.getSearchFragment().refreshTabState();
        }
    }
}
