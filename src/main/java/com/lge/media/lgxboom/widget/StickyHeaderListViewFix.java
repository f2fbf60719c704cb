package com.lge.media.lgxboom.widget;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The sticky-header list the song and folder layouts name; it behaves as the library's
 * StickyListHeadersListView.
 */
public class StickyHeaderListViewFix extends StickyListHeadersListView {

    public StickyHeaderListViewFix(Context context) {
        super(context);
    }

    public StickyHeaderListViewFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyHeaderListViewFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
