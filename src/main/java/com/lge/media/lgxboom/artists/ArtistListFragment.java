/*
 * Shows the artists tab. It is built like the albums tab, reusing AlbumListAdapter with the artist
 * name as title, no subtitle and the track count. The loader queries MediaStore artists and adds
 * the "album_art" column used for covers. A tap goes through openArtist, which reads the row and
 * starts the artist track list. In add mode it starts the artist track picker instead.
 */
package com.lge.media.lgxboom.artists;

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
import com.lge.media.lgxboom.albums.AlbumListAdapter;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivityLandscape;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.artists.ArtistsTracksAddActivity;
import com.lge.media.lgxboom.tracks.artists.ArtistTracksActivity;
import com.lge.media.lgxboom.tracks.artists.ArtistTracksActivityLandscape;
import com.lge.media.lgxboom.widget.StickyHeaderListViewFix;
import com.lge.media.lgxboom.widget.albumcursor.MediaAlbumArtCursorLoader;

import java.util.List;

/**
 * The artists tab: every artist in the MediaStore, sorted by name, with the track count and the
 * cover of the artist's first album. A tap opens the artist's tracks, or the track picker in add
 * mode.
 */
public class ArtistListFragment extends MediaListFragment {

    /**
     * There is no album column here; the cover comes from the "album_art" column that the loader
     * adds.
     */
    protected static final String[] projection = new String[] {
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };

    protected StickyHeaderListViewFix resultsList;
    protected TextView emptyView;
    protected TextView hintView;

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Unlike the album loader, no id column name is passed. The sort order is the artist name,
        // upper-cased, with UNICODE collation.
        return new MediaAlbumArtCursorLoader(activityRef.get(),
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "UPPER(" + MediaStore.Audio.Artists.ARTIST + ") COLLATE UNICODE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // Runs after the base class has handled the result. The view checks guard against a load
        // that finishes before onCreateView has run.
        if (resultsList != null && emptyView != null) {
            resultsList.setEmptyView(emptyView);
        }
    }

    /**
     * Artist rows are not songs.
     */
    @Override
    protected Song toMediaItem(Cursor cursor) {
        return null;
    }

    @Override
    protected List<Song> getItems() {
        // Artist rows provide no song list to the base class.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticky_header_list, container, false);

        resultsList = (StickyHeaderListViewFix) view.findViewById(android.R.id.list);
        // A null subtitle column hides the subtitle. Because the title column is the artist
        // column, a null name or "<unknown>" shows as the unknown-artist label.
        listAdapter = new AlbumListAdapter(activityRef.get(), null, this, resultsList,
                MediaStore.Audio.Artists.ARTIST, null, MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
        resultsList.setAdapter((AlbumListAdapter) listAdapter);
        resultsList.setOnItemClickListener(this);
        resultsList.setFastScrollEnabled(true);
        // The adapter also receives the list's scroll events.
        resultsList.setOnScrollListener(listAdapter);

        emptyView = (TextView) view.findViewById(R.id.empty_song_list_view);
        hintView = (TextView) view.findViewById(R.id.empty_search_list_view);

        rootView = view.findViewById(R.id.full_layout);
        contentView = view.findViewById(R.id.permission_view);

        TextView goToPermissionSettingsText = (TextView) view.findViewById(R.id.go_to_permission_settings_text);
        // The whole string is one link. It opens this package's application details page in system
        // settings.
        SpannableString link = new SpannableString(getString(R.string.permission_setting));
        link.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getActivity().getPackageName(), null)));
            }
        }, 0, link.length(), 0);
        link.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link_text_color)), 0, link.length(), 0);
        // The ClickableSpan needs LinkMovementMethod to receive taps.
        goToPermissionSettingsText.setMovementMethod(LinkMovementMethod.getInstance());
        goToPermissionSettingsText.setText(link, TextView.BufferType.SPANNABLE);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click path goes through a public method, so code holding only a position can open
        // the same screen.
        openArtist(position);
    }

    /**
     * Opens the tracks of the artist at position: the artist's track list (request 1), or the
     * track picker (request 28) in add mode.
     */
    public void openArtist(int position) {
        // Nothing is read or started when there is no activity to start from.
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        Cursor item = (Cursor) listAdapter.getItem(position);
        long artistId = item.getLong(item.getColumnIndex(MediaStore.Audio.Artists._ID));
        String artistName = item.getString(item.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
        // The cover URI comes from the loader-added "album_art" column.
        Uri artistArt = Uri.parse(item.getString(item.getColumnIndex("album_art")));
        int noOfTracks = item.getInt(item.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));

        Intent intent;
        int requestCode;
        // Either add-mode flag opens the artist track picker with request 28. Otherwise the host's
        // orientation picks the landscape or portrait artist track list, with request 1.
        if (LgxBoomBaseActivity.readyFlags().playlistAddMode || LgxBoomBaseActivity.readyFlags().libraryAddMode) {
            intent = new Intent(activityRef.get(), ArtistsTracksAddActivity.class);
            requestCode = 28;
        } else {
            if (activityRef.get() instanceof MusicLibraryActivityLandscape) {
                intent = new Intent(activityRef.get(), ArtistTracksActivityLandscape.class);
            } else {
                intent = new Intent(activityRef.get(), ArtistTracksActivity.class);
            }
            requestCode = 1;
        }
        // These keys differ from the album list's: key_name and key_image.
        intent.putExtra("key_id", artistId);
        intent.putExtra("key_name", artistName);
        intent.putExtra("key_image", artistArt);
        intent.putExtra("key_number_of_songs", noOfTracks);
        activityRef.get().startActivityForResult(intent, requestCode);
    }
}
