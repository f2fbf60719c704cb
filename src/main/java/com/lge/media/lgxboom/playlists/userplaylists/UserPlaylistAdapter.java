/*
 * Binds rows of a user playlist cursor with _id and name columns into list items, showing each
 * playlist's name and member count and hiding the cover art and description views. The count comes
 * from a separate member-table query each time a row is bound. In selection mode a row shows a
 * checkbox and drag handle, and the checked state comes from the click listener. Otherwise the
 * overflow button is bound when showOverflow is set.
 */
package com.lge.media.lgxboom.playlists.userplaylists;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lge.media.lgxboom.AlbumArtCursorAdapter;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMember;

import java.sql.SQLException;

public class UserPlaylistAdapter extends AlbumArtCursorAdapter {

    private PlaylistDatabase databaseHelper;
    private boolean showOverflow = true;

    public UserPlaylistAdapter(Context context, Cursor c,
                               BaseMusicFragment fragment) {
        super(context, c, fragment);
        // The helper is fetched once here and reused by every getTrackCount call.
        databaseHelper = OpenHelperManager.getHelper(context, PlaylistDatabase.class);
    }

    /**
     * Counts member rows whose playlist_id matches; on a SQL error the count stays 0, and the long
     * is narrowed to int.
     */
    protected int getTrackCount(long playlistId) {
        long trackCount = 0;

        try {
            QueryBuilder<UserPlaylistMember, Long> queryBuilder = databaseHelper.getUserPlaylistMemberDao().queryBuilder();

            queryBuilder.where().eq("playlist_id", playlistId);

            trackCount = queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return (int) trackCount;
    }

    /**
     * This flag controls the overflow menu; checkboxes follow editMode.
     */
    public void setShowOverflow(boolean showOverflow) {
        this.showOverflow = showOverflow;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView text = (TextView) view.findViewById(R.id.list_item_title);
        text.setSelected(true);
        String name = cursor.getString(cursor.getColumnIndex("name"));
        text.setText(name);

        long id = cursor.getLong(cursor.getColumnIndex("_id"));

        text = (TextView) view.findViewById(R.id.list_item_subtitle);
        text.setSelected(true);

        int songCount = 0;

        // A negative id skips the query and shows a count of 0.
        if (id >= 0) {
            songCount = getTrackCount(id);
        }

        // Only counts above one use other_songs; both 0 and 1 use one_song, so an empty playlist
        // shows one_song formatted with 0.
        if (songCount > 1) {
            text.setText(context.getResources().getString(R.string.other_songs,
                    songCount));
        } else {
            text.setText(context.getResources().getString(R.string.one_song,
                    songCount));
        }
        // The cursor position is what bindButton ties the overflow menu to.
        int position = cursor.getPosition();

        CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.list_item_check_box);

        View space = view.findViewById(R.id.space_list_normal_left);

        ImageView dragSortHandler = (ImageView) view.findViewById(R.id.list_item_drag_sort_handle);

        ImageButton btnOverMenu = (ImageButton) view
                .findViewById(R.id.list_item_overflow_menu);

        if (selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
            dragSortHandler.setVisibility(View.VISIBLE);
            // When showOverflow is false the button's visibility is left unchanged here.
            if (showOverflow)
                btnOverMenu.setVisibility(View.GONE);
            // In selection mode the click listener must be a UserPlaylistsFragment, or this cast
            // fails.
            checkBox.setChecked(((UserPlaylistsFragment) clickListener)
                    .isSelected(id));
            space.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
            space.setVisibility(View.VISIBLE);
            dragSortHandler.setVisibility(View.GONE);
            if (showOverflow) {
                bindButton(btnOverMenu, position);
                btnOverMenu.setContentDescription(this.context.getString(R.string.label_list_overflow, name));
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);

        View cover = v.findViewById(R.id.layout_item_cover_art);
        // Cover art is removed from the layout, while the description is made INVISIBLE so it
        // still takes its space.
        cover.setVisibility(View.GONE);

        View tvDesc = v.findViewById(R.id.list_item_desc);
        tvDesc.setVisibility(View.INVISIBLE);

        return v;
    }
}
