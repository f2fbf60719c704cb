/*
 * Shows the albums tab. onCreateView inflates the sticky-header list, creates an AlbumListAdapter
 * with no cursor and wires the fragment up as click listener. It also turns a text view into a
 * link to this app's system settings page. onCreateLoader queries MediaStore albums, and after
 * each load the empty view is attached. A tap reads the row's id, name, artist, cover and song
 * count and starts a track activity for result. In add mode that is the track picker; otherwise it
 * is the portrait or landscape track list.
 */
package com.lge.media.lgxboom.albums;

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
import android.widget.AdapterView;
import android.widget.TextView;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MediaListFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivityLandscape;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.tracks.TracksAddActivity;
import com.lge.media.lgxboom.tracks.tracks.TracksActivity;
import com.lge.media.lgxboom.tracks.tracks.TracksActivityLandscape;
import com.lge.media.lgxboom.widget.StickyHeaderListViewFix;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

import java.util.List;

/**
 * The albums tab: every album in the MediaStore, sorted by name, with its artist, song count and
 * cover. A tap opens the album's tracks, or the track picker in add mode.
 */
public class AlbumListFragment extends MediaListFragment {

    /**
     * These columns are read by the adapter and onItemClick. "album_art" is not here; the loader
     * adds it.
     */
    protected static final String[] projection = new String[] {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS
    };

    protected StickyHeaderListViewFix resultsList;
    protected TextView emptyView;
    protected TextView hintView;

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    /**
     * No selection is passed, so every album is listed. Upper-casing the name with UNICODE
     * collation keeps "abc" and "ABC" together in the order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The album id is the row id, so the cover comes from the albumart URI of _id.
        return new MediaCursorLoader(activityRef.get(),
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "UPPER(" + MediaStore.Audio.Albums.ALBUM + ") COLLATE UNICODE ASC",
                MediaStore.Audio.Albums._ID);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // The empty view is set only once a load has finished, after the views from onCreateView
        // exist. Before that, the empty message is not wired to the list.
        if (resultsList != null && emptyView != null) {
            resultsList.setEmptyView(emptyView);
        }
    }

    /**
     * Album rows are not songs.
     */
    @Override
    protected Song toMediaItem(Cursor cursor) {
        return null;
    }

    @Override
    protected List<Song> getItems() {
        // Album rows provide no song list to the base class.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticky_header_list, container, false);

        resultsList = (StickyHeaderListViewFix) view.findViewById(android.R.id.list);
        // Starts without a cursor; rows appear once one is swapped in. The three MediaStore
        // columns give title, subtitle (artist) and count.
        listAdapter = new AlbumListAdapter(activityRef.get(), null, this, resultsList,
                MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS);
        resultsList.setAdapter((AlbumListAdapter) listAdapter);
        resultsList.setOnItemClickListener(this);
        resultsList.setFastScrollEnabled(true);
        // The adapter also receives the list's scroll events.
        resultsList.setOnScrollListener(listAdapter);

        emptyView = (TextView) view.findViewById(R.id.empty_song_list_view);
        hintView = (TextView) view.findViewById(R.id.empty_search_list_view);

        // These base-class fields receive the full layout and the permission view.
        rootView = view.findViewById(R.id.full_layout);
        contentView = view.findViewById(R.id.permission_view);

        TextView goToPermissionSettingsText = (TextView) view.findViewById(R.id.go_to_permission_settings_text);
        // The whole string is one clickable span. It opens this package's application details page
        // in system settings.
        SpannableString link = new SpannableString(getString(R.string.permission_setting));
        link.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getActivity().getPackageName(), null)));
            }
        }, 0, link.length(), 0);
        link.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link_text_color)), 0, link.length(), 0);
        // ClickableSpan only reacts to taps when the text view has a link movement method.
        goToPermissionSettingsText.setMovementMethod(LinkMovementMethod.getInstance());
        goToPermissionSettingsText.setText(link, TextView.BufferType.SPANNABLE);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns the adapter's cursor moved to this position.
        Cursor item = (Cursor) listAdapter.getItem(position);
        long albumId = item.getLong(item.getColumnIndex(MediaStore.Audio.Albums._ID));
        String name = item.getString(item.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
        String artist = item.getString(item.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
        // Covers are read from the loader-added "album_art" column.
        Uri image = Uri.parse(item.getString(item.getColumnIndex("album_art")));
        int noSongs = item.getInt(item.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));

        Intent intent;
        int requestCode;
        // Either add-mode flag opens the track picker with request 28. Otherwise the landscape
        // library host gets the landscape track list, and any other host the portrait one, both
        // with request 0.
        if (LgxBoomBaseActivity.readyFlags().playlistAddMode || LgxBoomBaseActivity.readyFlags().libraryAddMode) {
            intent = new Intent(activityRef.get(), TracksAddActivity.class);
            requestCode = 28;
        } else {
            if (activityRef.get() instanceof MusicLibraryActivityLandscape) {
                intent = new Intent(activityRef.get(), TracksActivityLandscape.class);
            } else {
                intent = new Intent(activityRef.get(), TracksActivity.class);
            }
            requestCode = 0;
        }
        // The receiving activities read these keys. The artist list uses different key names.
        intent.putExtra("key_id", albumId);
        intent.putExtra("key_title", name);
        intent.putExtra("album_key_artist", artist);
        intent.putExtra("album_key_uri", image);
        intent.putExtra("album_key_number_of_songs", noSongs);
        activityRef.get().startActivityForResult(intent, requestCode);
    }
}
