/*
 * Base for track lists read from the MediaStore audio table. It supplies the column projection,
 * inflates a list with an empty view and a link to the app's settings page, and shifts click
 * positions by one because position 0 is a header row. Subclasses provide toMediaItem and, as
 * ArtistTracksFragment does, add the header and the adapter. Pending loads in the adapter are
 * cleared when the fragment stops.
 */
package com.lge.media.lgxboom.tracks;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseListFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Song;

public abstract class BaseTrackListFragment extends BaseListFragment {
    /**
     * Columns requested for track queries; subclasses read them by name in toMediaItem. Dropping
     * one makes getColumnIndex return -1 for it.
     */
    protected static final String[] trackProjection = new String[] {
            Media._ID,
            Media.TRACK,
            Media.TITLE,
            Media.DURATION,
            Media.ARTIST,
            Media.ALBUM,
            Media.ALBUM_ID,
            Media.ARTIST_ID,
            Media.DATA,
            Media.SIZE,
            Media.MIME_TYPE
    };
    protected ListView listView;
    protected View emptyView;

    /**
     * Called after a load. The empty view is made visible and handed to the ListView, which then
     * toggles it by whether the adapter has rows.
     */
    protected void updateEmptyView() {
        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.VISIBLE);
        }
        if (this.listView != null) {
            this.listView.setEmptyView(this.emptyView);
        }
    }

    @Override
    protected abstract Song toMediaItem(final Cursor cursor);

    @Override
    protected void onSelectionModeChanged(final boolean value) {
        super.onSelectionModeChanged(value);
        // Long clicks are enabled only while selection mode is on.
        if (this.listView != null) {
            this.listView.setLongClickable(value);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_media_list, container, false);
        this.emptyView = view.findViewById(android.R.id.empty);

        this.listView = (ListView) view.findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        // list state is not saved or restored
        this.listView.setSaveEnabled(false);

        // rootView and contentView are base-class fields; contentView holds the permission view
        // from this layout.
        rootView = view.findViewById(R.id.full_layout);
        contentView = view.findViewById(R.id.permission_view);

        final TextView go_to_permission_text = (TextView) view.findViewById(R.id.go_to_permission_settings_text);

        // The whole label becomes one clickable span that opens this app's system details page in
        // Settings. A second span colors it as a link.
        SpannableString goToLInk = new SpannableString(getString(R.string.permission_setting));
        goToLInk.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null)));
            }
        }, 0, goToLInk.length(), 0);
        goToLInk.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),R.color.link_text_color)), 0, goToLInk.length(), 0);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, and the
        // link would do nothing.
        go_to_permission_text.setMovementMethod(LinkMovementMethod.getInstance());
        go_to_permission_text.setText(goToLInk, TextView.BufferType.SPANNABLE);
        return view;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Position 0 is the header row and is ignored. Other positions are shifted down by one to
        // index the data; for example, a tap on list row 3 reaches the base class as item 2.
        if (position == 0) {
            return;
        }

        super.onItemClick(parent, view, position - 1, id);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (position == 0) {
            return false;
        }

        if (getItems() != null) {
            // Uses the same header offset as onItemClick. The pressed song is marked selected
            // before selection mode starts.
            final Song song = (Song) getItems().get(position -1);
            if(song!=null) {
                song.selected = true;
            }
            enterSelectionMode();
            return true;
        }

        // Returning false when there are no items leaves the long press unhandled.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter's queued loads are cleared on every stop.
        if (this.listAdapter != null) {
            this.listAdapter.clearPendingLoads();
        }
    }
}
