/*
 * Extends the shared playlist row binding so each most-played row's description also says how many
 * times the song was played. The count is read from the play_count column of the row's cursor.
 */
package com.lge.media.lgxboom.playlists.mostplayed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.playlists.PlaylistCursorAdapter;

public class MostPlayedAdapter extends PlaylistCursorAdapter {

    public MostPlayedAdapter(Context context, Cursor c, BaseMusicFragment fragment) {
        super(context, c, fragment);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The base binding must run first because the play-count label is appended to the
        // description text and content description that it has already set.
        super.bindView(view, context, cursor);

        int playCount = cursor.getInt(cursor.getColumnIndex(MostPlayedItem.PLAY_COUNT));
        TextView textView = (TextView)view.findViewById(R.id.list_item_desc);

        String playCountLabel = null;
        // Counts of 0 and 1 use the singular string and anything above 1 uses the plural. For
        // example, 1 gives the "one" form and 3 gives the "other" form.
        if (playCount > 1) {
            playCountLabel = context.getResources().getString(R.string.playlist_played_times_other, playCount);
        } else {
            playCountLabel = context.getResources().getString(R.string.playlist_played_times_one, playCount);
        }
        // The text gets the label on a new line, while the spoken content description gets it
        // after a comma.
        textView.setText(textView.getText() + "\n" + playCountLabel);
        textView.setContentDescription(textView.getContentDescription() + ", " + playCountLabel);
    }

}
