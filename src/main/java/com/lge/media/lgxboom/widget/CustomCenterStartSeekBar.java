/*
 * Draws a seek bar whose highlight grows outward from the middle, for values that sit around a
 * centre point. A full-width background track is drawn first, then a highlight from the centre to
 * the current position on whichever side it lies, and last the standard seek bar drawing, so the
 * thumb stays on top. Both colours come from styled attributes, with resource colours as defaults
 * and fixed colours if reading the attributes throws.
 */
package com.lge.media.lgxboom.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.lge.media.lgxboom.R;

public class CustomCenterStartSeekBar extends CustomSeekBar {

    /**
     * rect and paint are reused on every draw so that no objects are allocated inside onDraw.
     */
    private Rect rect;
    private Paint paint;
    private int backgroundColor;
    private int progressColor;

    public CustomCenterStartSeekBar(Context context) {
        super(context);
        rect = new Rect();
        paint = new Paint();
        // Without attributes, both colours come straight from the resources.
        backgroundColor = context.getResources().getColor(R.color.volume_seekbar_progress_bg);
        progressColor = context.getResources().getColor(R.color.xboom_highlight);
    }

    public CustomCenterStartSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        rect = new Rect();
        paint = new Paint();

        Resources res = context.getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomCenterStartSeekBar);

        try {
            // Indices 0 and 1 are the first two entries of the styleable; when an attribute is
            // unset, the resource colour is used.
            backgroundColor = a.getColor(0, res.getColor(R.color.volume_seekbar_progress_bg));
            progressColor = a.getColor(1, res.getColor(R.color.xboom_highlight));

        } catch (Exception ex) {
            backgroundColor = Color.argb(255, 0xe5, 0xe5, 0xe5);
            progressColor = Color.argb(255, 0x00, 0xa0, 0xb6);

        } finally {
            // The TypedArray is recycled on every path, including after an exception.
            a.recycle();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        // The background spans from thumbOffset to width minus thumbOffset and is
        // volume_seek_bar_height tall, centred vertically.
        rect.set(getThumbOffset(),
                getHeight() / 2 - getResources().getDimensionPixelSize(R.dimen.volume_seek_bar_height) / 2,
                getWidth() - getThumbOffset(),
                getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.volume_seek_bar_height) / 2);
        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);

        // The centre is max / 2 with integer division, so for max 31 it is 15. At exactly the
        // centre no highlight is drawn.
        if (this.getProgress() > this.getMax() / 2) {
            // Grows right from the middle. For width 300, max 30, progress 20 and thumbOffset 10,
            // the right edge is 150 - 10 + 10 * 5 = 190.
            rect.set(getWidth() / 2,
                    getHeight() / 2 - getResources().getDimensionPixelSize(R.dimen.volume_seek_bar_height) / 2,
                    getWidth() / 2 - getThumbOffset() + ((int) ((float) getWidth() / getMax() * (getProgress() - getMax() / 2))),
                    getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.volume_seek_bar_height) / 2);
            paint.setColor(progressColor);
            canvas.drawRect(rect, paint); // updated progress
        }

        if (this.getProgress() < this.getMax() / 2) {
            // Grows left to the middle. With the same numbers and progress 10, the left edge is
            // 150 + 10 - 10 * 5 = 110.
            rect.set(getWidth() / 2 + getThumbOffset() - ((int) ((float) getWidth() / getMax() * (getMax() / 2 - getProgress()))),
                    getHeight() / 2 - getResources().getDimensionPixelSize(R.dimen.volume_seek_bar_height) / 2,
                    getWidth() / 2,
                    getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.volume_seek_bar_height) / 2);
            paint.setColor(progressColor);
            canvas.drawRect(rect, paint); // updated progress
        }

        // Called last so the thumb is painted over the custom track.
        super.onDraw(canvas);
    }
}
