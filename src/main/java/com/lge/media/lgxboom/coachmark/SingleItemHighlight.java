/*
 * Erases a padded, round-cornered box around a view from the overlay. The view's window position
 * and the padding and corner radius resources are read on every draw, so the hole follows the view
 * if it moves between redraws.
 */
package com.lge.media.lgxboom.coachmark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Build;
import android.view.View;

import com.lge.media.lgxboom.R;

public class SingleItemHighlight extends CoachMarkTarget {
    private View view;
    private Context context;

    public SingleItemHighlight(View view) {
        super(view.getContext());
        this.view = view;
        context = view.getContext();
    }

    @Override
    public void draw(Canvas canvas) {
        final Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        final Paint paint = new Paint();

        paint.setColor(0x00ffffff);
        paint.setAlpha(0);
        paint.setXfermode(xfermode);
        paint.setAntiAlias(true);
        // Draws nothing when either the canvas or the view is missing.
        if (null != canvas && null != view) {
            final int[] location = new int[2];
            view.getLocationInWindow(location);

            // Each padding is split between both sides: a side padding of 20 px and a top-bottom
            // padding of 10 px widen the box by 10 px on the left and right and by 5 px above and
            // below.
            final int margin = context.getResources().getDimensionPixelSize(R.dimen.coach_mark_single_item_highlight_side_padding);
            final int verticalMargin = context.getResources().getDimensionPixelSize(R.dimen.coach_mark_single_item_highlight_top_bottom_padding);
            final int radius = context.getResources().getDimensionPixelSize(R.dimen.coach_mark_single_item_highlight_corner_radius);

            // The float-coordinate drawRoundRect overload needs LOLLIPOP, so older devices get
            // square corners from drawRect with the same bounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(location[0] - (margin / 2),
                    location[1] - (verticalMargin / 2),
                    location[0] + view.getWidth() + (margin / 2),
                    location[1] + view.getHeight() + (verticalMargin / 2),
                    radius,
                    radius,
                    paint);
            } else {
                canvas.drawRect(location[0] - (margin / 2),
                        location[1] - (verticalMargin / 2),
                        location[0] + view.getWidth() + (margin / 2),
                        location[1] + view.getHeight() + (verticalMargin / 2),
                        paint);
            }
        }
    }
}
