/*
 * Drawer layout that still receives multi-touch events after a child has asked it not to intercept
 * touches. It records the latest disallow request, and for events with more than one pointer it
 * lifts that block for the length of one dispatch.
 */
package com.lge.media.lgxboom.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MediaDrawerLayout extends DrawerLayout {

    /**
     * Mirrors the last value passed to requestDisallowInterceptTouchEvent, including the temporary
     * ones made during dispatch.
     */
    private boolean disallowIntercept = false;

    public MediaDrawerLayout(Context context) {
        super(context);
    }

    public MediaDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1 && disallowIntercept) {
            // Re-allows interception so the drawer can react to the multi-pointer event, then the
            // block is set again so the child keeps its request.
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        // super also passes the request on to the parent views, as the standard view group does.
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
