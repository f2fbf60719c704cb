/*
 * Base type for the shapes drawn on the coach mark overlay. The constructor prepares a shared
 * anti-aliased paint with the coach mark colour and stroke width from resources, and each subclass
 * supplies draw.
 */
package com.lge.media.lgxboom.coachmark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.lge.media.lgxboom.R;

public abstract class CoachMarkTarget {

    protected Paint paint = new Paint();

    public CoachMarkTarget(Context context) {
        final int lineColor = context.getResources().getColor(R.color.coach_mark_color1);
        paint.setColor(lineColor);

        final float strokeWidth = context.getResources().getDimension(R.dimen.coach_mark_stroke_width);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }

    public abstract void draw(final Canvas canvas);
}
