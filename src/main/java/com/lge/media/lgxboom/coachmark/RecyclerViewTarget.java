/*
 * Erases the exact window bounds of a view from the overlay, with no padding, so the whole view
 * shows through.
 */
package com.lge.media.lgxboom.coachmark;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.view.View;

public class RecyclerViewTarget extends CoachMarkTarget {

    private View view;

    public RecyclerViewTarget(View view) {
        super(view.getContext());
        this.view = view;
    }

    @Override
    public void draw(Canvas canvas) {
        final Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        final Paint paint = new Paint();

        paint.setColor(0x00ffffff);
        paint.setAlpha(0);
        paint.setXfermode(xfermode);
        paint.setAntiAlias(true);
        if (null != canvas && null != view) {
            final int[] location = new int[2];
            view.getLocationInWindow(location);

            // The location is read again on each draw, so the hole follows the view. A view at (0,
            // 200) of size 1080 by 600 clears the area from (0, 200) to (1080, 800).
            canvas.drawRect(location[0], location[1],
                    location[0] + view.getWidth(), location[1] + view.getHeight(), paint);
        }
    }
}
