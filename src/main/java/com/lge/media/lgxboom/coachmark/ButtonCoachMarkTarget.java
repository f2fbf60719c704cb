/*
 * Captures a view's window position once, at construction, and later erases a circle of that
 * centre and radius from the overlay canvas, so the button shows through the dim layer. The radius
 * is shrunk when the circle would run past the right edge of the display.
 */
package com.lge.media.lgxboom.coachmark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Target for a circular button.
 */
public class ButtonCoachMarkTarget extends CoachMarkTarget {

    private int centerX;
    private int centerY;
    private final float radius;

    /**
     * Constructor.
     *
     * @param target The target from which to get the coordinates
     * @param radius The target's radius
     */
    public ButtonCoachMarkTarget(final View target, final float radius) {
        super(target.getContext());

        final int[] location = new int[2];
        target.getLocationInWindow(location);
        // Same as left plus half the width: left 100 and width 60 give (200 + 60) / 2 = 130. The
        // position is read only here, so later moves of the view are not followed.
        centerX = (location[0] * 2 + target.getWidth()) / 2;
        centerY = (location[1] * 2 + target.getHeight()) / 2;

        final Context context = target.getContext();
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final int width = displayMetrics.widthPixels;

        // Clamps the circle to the display width: with centerX 1000, radius 100 and width 1050,
        // the excess is 50, so the stored radius becomes 50.
        if (centerX + radius > width) {
            this.radius = radius - (centerX + radius - width);
        } else {
            this.radius = radius;
        }
    }

    /**
     * @return The bottom y value of the target's circle.
     */
    public int getBottomY() {
        return (int) (centerY + radius);
    }

    @Override
    public void draw(final Canvas canvas) {
        // CLEAR with a transparent colour wipes the pixels under the circle instead of painting
        // over them.
        final Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        final Paint paint = new Paint();

        paint.setColor(0x00ffffff);
        paint.setAlpha(0);
        paint.setXfermode(xfermode);
        paint.setAntiAlias(true);
        if (null != canvas) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }

    }
}
