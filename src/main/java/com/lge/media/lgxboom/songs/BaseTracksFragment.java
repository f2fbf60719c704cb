/*
 * Lists every music track from the device media store, sorted by title without regard to case, and
 * keeps the loaded songs for playback and selection. onCreateView connects a sticky-header list to
 * a SongsAdapter and sets up a clickable link to the app's system settings page. onCreateLoader
 * supplies the query, and onLoadFinished turns the cursor into Song objects, marks the playing row
 * and attaches the empty view. onResume uses the loader state and the shared "SongsFragment" flag
 * to decide whether to load. onResume, onPause and onLoadFinished each update tab 2 on whichever
 * of the primary and secondary panels exist.
 */
package com.lge.media.lgxboom.songs;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseListFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.widget.StickyHeaderListViewFix;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

import java.util.List;

public class BaseTracksFragment extends BaseListFragment {

    /**
     * toMediaItem and the adapter look columns up by name, so the indexes noted beside each entry
     * are for reference only.
     */
    protected static final String[] PROJECTION = new String[] { // property of query
            MediaStore.Audio.Media._ID,      //0
            MediaStore.Audio.Media.TITLE,    //1
            MediaStore.Audio.Media.ARTIST,   //2
            MediaStore.Audio.Media.ALBUM,    //3
            MediaStore.Audio.Media.DURATION, //4
            MediaStore.Audio.Media.ALBUM_ID, //5
            MediaStore.Audio.Media.DATA,     //6
            MediaStore.Audio.Media.SIZE,     //7
            MediaStore.Audio.Media.MIME_TYPE //8
    };


    /**
     * Filled only in onLoadFinished, so it is null until the first load completes; the adapter's
     * long-click handler checks for that.
     */
    private List<Song> songs;
    protected StickyHeaderListViewFix listView;
    protected TextView emptyView;
    protected TextView emptySearchView;

    public static BaseTracksFragment newInstance() {
        return new BaseTracksFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Keeps only rows whose IS_MUSIC value is not "0". Titles are upper-cased before the
        // Unicode collation, so "apple" and "Apple" sort next to each other.
        return new MediaCursorLoader(activityRef.get(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + " <>?",
                new String[] { "0" },
                "UPPER(" + MediaStore.Audio.Media.TITLE + ") COLLATE UNICODE ASC",
                MediaStore.Audio.Media.ALBUM_ID);
    }

    @Override
    protected Song toMediaItem(Cursor cursor) {
        int ID = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int TITLE = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int ARTIST = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int ALBUM = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int DURATION = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int ALBUM_ID = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int DATA = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int SIZE = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
        int MIME_TYPE = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
        // ALBUM_ART is not part of PROJECTION, so this column has to come from the cursor that
        // MediaCursorLoader returns.
        int ALBUM_ART = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);

        return new Song(cursor.getLong(ID),
                cursor.getString(TITLE),
                cursor.getString(ALBUM),
                cursor.isNull(ALBUM_ART) ? null : Uri.parse(cursor.getString(ALBUM_ART)),
                cursor.getString(ARTIST),
                cursor.getLong(DURATION),
                cursor.getLong(ALBUM_ID),
                Uri.parse(cursor.getString(DATA)),
                cursor.getLong(SIZE),
                cursor.getString(MIME_TYPE));
    }

    @Override
    public void refresh() {
        super.refresh();
        // Sets the title again after the base refresh so the action bar shows the phone library
        // label.
        setActionBarTitle(getString(R.string.navigation_my_phone));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // Unchecks tab 2 on each panel that exists once loading has ended; onResume checks it
        // while a loader is still running.
        if (activityRef != null && activityRef.get() != null) {
            if (activityRef.get().getPrimaryPanel() != null) {
                activityRef.get().getPrimaryPanel().setTabChecked(2, false);
                activityRef.get().getPrimaryPanel().refreshTabState();
            }
            if (activityRef.get().getSecondaryPanel() != null) {
                activityRef.get().getSecondaryPanel().setTabChecked(2, false);
                activityRef.get().getSecondaryPanel().refreshTabState();
            }
        }

        // The list is rebuilt from the whole cursor on every load, so playback and selection use
        // the same rows the adapter was just given.
        this.songs = readItemsFromCursor();
        // The playback service's current index lets the list mark the row that is now playing.
        this.updateNowPlaying(BasePlaybackService.getCurrentIndex());

        // The empty view is attached here rather than in onCreateView, so it can appear only after
        // a load has finished; the search-specific empty view is hidden.
        if (this.listView != null && this.emptyView != null) {
            this.listView.setEmptyView(this.emptyView);
            if (this.emptySearchView != null)
                this.emptySearchView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSelectionModeChanged(boolean enable) {
        super.onSelectionModeChanged(enable);
        // The flag is stored in the adapter and applied to each row the next time that row is
        // bound.
        if (this.listAdapter != null) {
            ((SongsAdapter) this.listAdapter).setLongClickable(enable);
        }
    }

    @Override
    public void enterSelectionMode() {
        super.enterSelectionMode();
        // Clears the action bar title while rows are being selected.
        setActionBarTitle("");
    }

    /**
     * In selection mode a tap toggles the row. Otherwise the whole song list becomes the queue and
     * playback starts at position; for example, tapping position 3 queues every song and starts at
     * the fourth.
     */
    public void playAt(int position) {
        if (activityRef != null && activityRef.get() != null) {
            if (activityRef.get().isSelectionMode()) {
                toggleSelection(position);
            } else {
                activityRef.get().setPlaybackQueue(getItems(), position);
            }
        }
    }

    @Override
    protected List<Song> getItems() {
        return this.songs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticky_header_list, container, false);

        // The adapter starts with a null cursor and shows rows once the loader delivers one. It
        // also serves as the list's scroll listener.
        this.listAdapter = new SongsAdapter(activityRef.get(), null, this);
        this.listView = (StickyHeaderListViewFix) view.findViewById(android.R.id.list);
        this.listView.setAdapter((SongsAdapter) this.listAdapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        this.listView.setFastScrollEnabled(true);
        this.listView.setOnScrollListener((SongsAdapter) this.listAdapter);

        this.emptyView = (TextView) view.findViewById(R.id.empty_song_list_view);
        this.emptySearchView = (TextView) view.findViewById(R.id.empty_search_list_view);

        // Both are inherited fields taken from this layout; contentView is the permission view
        // that holds the settings link set up below.
        this.rootView = view.findViewById(R.id.full_layout);
        this.contentView = view.findViewById(R.id.permission_view);

        TextView goToPermissionSettingsText = (TextView) view.findViewById(R.id.go_to_permission_settings_text);
        SpannableString goToPermissionSettingsPlainText = new SpannableString(getString(R.string.permission_setting));
        // The whole string is one clickable span that opens this app's details page in system
        // settings. LinkMovementMethod is what lets the span receive clicks.
        goToPermissionSettingsPlainText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // getActivity() must be non-null when the link is clicked.
                Intent goToPermissionSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivity(goToPermissionSettings);
            }
        }, 0, goToPermissionSettingsPlainText.length(), 0);
        goToPermissionSettingsPlainText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link_text_color)), 0, goToPermissionSettingsPlainText.length(), 0);
        goToPermissionSettingsText.setMovementMethod(LinkMovementMethod.getInstance());
        goToPermissionSettingsText.setText(goToPermissionSettingsPlainText, TextView.BufferType.SPANNABLE);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves tab 2 unchecked on both panels when the fragment pauses, matching the state after
        // a finished load.
        if (activityRef != null && activityRef.get() != null) {
            if (activityRef.get().getPrimaryPanel() != null) {
                activityRef.get().getPrimaryPanel().setTabChecked(2, false);
                activityRef.get().getPrimaryPanel().refreshTabState();
            }

            if (activityRef.get().getSecondaryPanel() != null) {
                activityRef.get().getSecondaryPanel().setTabChecked(2, false);
                activityRef.get().getSecondaryPanel().refreshTabState();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // For each panel: a running loader checks tab 2 and sets the static flag; if the flag is
        // already set, the tab is unchecked with no reload; only when neither holds are loaders
        // started. The first branch that runs leaves the second panel seeing a running loader or
        // the set flag, so startLoaders runs at most once per call. While the flag stays set,
        // later resumes do not reload.
        if (activityRef != null && activityRef.get() != null) {
            if (activityRef.get().getPrimaryPanel() != null) {
                if (getLoaderManager().hasRunningLoaders()) {
                    activityRef.get().getPrimaryPanel().setTabChecked(2, true); //ui home display
                    LgxBoomBaseActivity.setFragmentFlag("SongsFragment", true);
                } else if (LgxBoomBaseActivity.getFragmentFlag("SongsFragment")) {
                    activityRef.get().getPrimaryPanel().setTabChecked(2, false);
                } else {
                    startLoaders();
                    LgxBoomBaseActivity.setFragmentFlag("SongsFragment", true);
                }
                activityRef.get().getPrimaryPanel().refreshTabState();
            }

            if (activityRef.get().getSecondaryPanel() != null) {
                if (getLoaderManager().hasRunningLoaders()) {
                    activityRef.get().getSecondaryPanel().setTabChecked(2, true);
                    LgxBoomBaseActivity.setFragmentFlag("SongsFragment", true);
                } else if (LgxBoomBaseActivity.getFragmentFlag("SongsFragment")) {
                    activityRef.get().getSecondaryPanel().setTabChecked(2, false);
                } else {
                    startLoaders();
                    LgxBoomBaseActivity.setFragmentFlag("SongsFragment", true);
                }
                activityRef.get().getSecondaryPanel().refreshTabState();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the adapter's pending album-art loads when the fragment stops.
        if (this.listAdapter != null)
            this.listAdapter.clearPendingLoads();

    }

    @Override
    protected void startLoaders() {
        // restartLoader discards any existing loader 0 and runs the query again, so every call
        // reloads instead of reusing earlier results.
        getLoaderManager().restartLoader(0, null, this);
    }
}
