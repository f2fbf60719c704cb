/*
 * Extends the shared playlist row binding so each timeline row also says how long ago the song was
 * played. The age is the current clock minus the play_time column, in whole seconds, shown in the
 * largest fitting unit: minutes, hours, days, months or years.
 */
package com.lge.media.lgxboom.playlists.timeline;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.playlists.PlaylistCursorAdapter;

public class TimelineAdapter extends PlaylistCursorAdapter {
    
    /**
     * Kept so formatElapsed can look up string resources outside bindView.
     */
    private Context context;

    public TimelineAdapter(Context context, Cursor c, BaseMusicFragment fragment) {
        super(context, c, fragment);
        this.context = context;
    }
    
    /**
     * Each unit is the previous one divided down with truncation: 60 seconds, 60 minutes, 24
     * hours, 30-day months and 12-month years, so a "year" is 360 days. For example, 7,200 s gives
     * 120 min, which is not under 60, so 2 hours. 90,000 s gives 25 hours, so 1 day. Anything
     * under 60 s shows 0 minutes.
     */
    private String formatElapsed(long elapsedSeconds) {
        String timeElapsed = "";
        // Zero or negative ages, such as a play time equal to or later than the device clock, fall
        // through to the minute string with "-".
        if (elapsedSeconds > 0) {
            long elapsedMinutes = elapsedSeconds / 60;
            if (elapsedMinutes < 60) {
                // Minutes are passed to the format string as text, while the other units are
                // passed as long values.
                timeElapsed = context.getResources().getString(
                        R.string.playlist_timeline_minute, String.valueOf(elapsedMinutes));
            } else {
                long elapsedHours = elapsedMinutes / 60;
                if (elapsedHours < 24) {
                    timeElapsed = context.getResources().getString(
                            R.string.playlist_timeline_hour, elapsedHours);
                } else {
                    long elapsedDays = elapsedHours / 24;
                    if (elapsedDays < 30) {
                        timeElapsed = context.getResources().getString(
                                R.string.playlist_timeline_day, elapsedDays);
                    } else {
                        long elapsedMonths = elapsedDays / 30;
                        if (elapsedMonths < 12) {
                            timeElapsed = context.getResources().getString(
                                    R.string.playlist_timeline_month, elapsedMonths);
                        } else {
                            long elapsedYears = elapsedMonths / 12;
                            timeElapsed = context.getResources().getString(
                                    R.string.playlist_timeline_year, elapsedYears);
                        }
                    }
                }
            }
        } else {
            timeElapsed = context.getResources().getString(R.string.playlist_timeline_minute, "-");
        }
        
        return timeElapsed;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        
        TextView textView = (TextView)view.findViewById(R.id.list_item_desc);
        long playTime = cursor.getLong(cursor.getColumnIndex(TimelineItem.PLAY_TIME));
        // Milliseconds are converted to seconds with truncation, so 1,999 ms counts as 1 s.
        long elapsedSeconds = (System.currentTimeMillis() - playTime) / 1000;
        String timeElapsed = formatElapsed(elapsedSeconds);
        textView.setText(textView.getText() + "\n" + timeElapsed);
        // The content description is formatted again from the same elapsed value, so it gets the
        // same wording as the text after a comma.
        textView.setContentDescription(textView.getContentDescription() 
                + ", " + formatElapsed(elapsedSeconds));
    }
}
