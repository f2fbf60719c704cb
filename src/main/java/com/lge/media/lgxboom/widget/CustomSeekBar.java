/*
 * AppCompat seek bar that drops view-selected accessibility events and keeps its own reference to
 * the thumb drawable. getSeekBarThumb returns whatever setThumb last received, and the subclasses
 * in this package build on both behaviours.
 */
package com.lge.media.lgxboom.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;

public class CustomSeekBar extends AppCompatSeekBar {

    /**
     * Package-private and assigned only in setThumb, so it is null until a thumb has been set.
     */
    Drawable thumbDrawable;

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getSeekBarThumb() {
        return thumbDrawable;
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Selection events are not sent.
        if (eventType != AccessibilityEvent.TYPE_VIEW_SELECTED) {
            super.sendAccessibilityEvent(eventType);
        }
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        // super runs first so the view has applied the thumb before the reference is kept.
        thumbDrawable = thumb;
    }
}
