/*
 * Full-screen layout that dims the activity and cuts holes where its targets lie. A Builder
 * creates it and adds it to the decor view. Its first child, an OverlayView, fills with the
 * background colour and asks each target from setTargets to draw itself. Views added through the
 * hidden-view methods sit above that child and start invisible. The layout takes focus when
 * attached so the back key can hide it, and touches go to the listener given to
 * setOnClickListener.
 */
package com.lge.media.lgxboom.coachmark;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lge.media.lgxboom.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Coach Mark Overlay, attached to the decor view. It draws the targets and contains all the children necessary.
 */
public class CoachMarkOverlay extends RelativeLayout implements View.OnKeyListener, View.OnTouchListener {

    /**
     * Every view added through addSizedHiddenView, kept so hideAll can reach them.
     */
    private List<View> addedViews;

    private OverlayView overlay;
    private List<CoachMarkTarget> targets;
    private OnClickListener clickListener;

    //region LifeCycle
    public CoachMarkOverlay(Context context) {
        super(context);
        ViewCompatHelper viewCompat = new ViewCompatHelper();
        viewCompat.applyFitsSystemWindows(this);
        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A separate layer gives the CLEAR targets a buffer of the overlay's own pixels to erase.
        // The layer is hardware or software depending on whether the view is accelerated, and
        // pre-HONEYCOMB devices use the drawing cache instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isHardwareAccelerated()) {
                final Paint tmpPaint = new Paint();
                tmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
                setLayerType(View.LAYER_TYPE_HARDWARE, tmpPaint);
            } else {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else {
            this.setDrawingCacheEnabled(true);
        }
        addedViews = new ArrayList<View>();
        createOverlay(context);
        // Focusable in touch mode so requestFocus in onAttachedToWindow succeeds and key events,
        // back included, reach onKey.
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);

        this.setOnKeyListener(this);
        this.setOnTouchListener(this);
    }

    //region Touch / Visibility Events
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.requestFocus();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back only hides the overlay; it stays in the decor view until removeFromActivity is
        // called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (clickListener != null) {
                clickListener.onClick(v);
                return true;
            }
        }
        // Consumes ACTION_DOWN only when a listener is set, because a view that declines the down
        // event gets no later UP. With no listener, touches pass through.
        return event.getAction() == MotionEvent.ACTION_DOWN && clickListener != null;
    }

    /**
     * Stored instead of handed to View, so clicks come from onTouch on ACTION_UP and not from the
     * standard click handling.
     */
    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
    //endregion
    //endregion

    //region Overlay methods
    private void createOverlay(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT);
        // Added before any hidden view, so it is drawn beneath them.
        overlay = new OverlayView(context);
        addView(overlay, params);
    }
    //endregion

    //region Hard Cut Methods
    public void hideAll() {
        for (View view : addedViews) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Children are added without margins and stay invisible until a caller shows them; place them
     * with setViewPosition.
     */
    public void addSizedHiddenView(int width, int height, View child) {
        LayoutParams params = new LayoutParams(width, height);
        child.setLayoutParams(params);
        addedViews.add(child);
        addView(child, params);
        child.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes the overlay passed in, which need not be this one, from the activity's decor view.
     */
    public void removeFromActivity(final Activity activity, final CoachMarkOverlay coachMarkOverlay) {
        ViewGroup window = ((ViewGroup) activity.getWindow().getDecorView());
        if (window != null) {
            window.removeView(coachMarkOverlay);
        }
    }

    public void addHiddenView(View child) {
        addSizedHiddenView(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, child);
    }

    public void setViewPosition(View view, int left, int top) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        // Skips setLayoutParams, and the layout pass it requests, when the margins already match.
        // The right and bottom margins are always reset to zero.
        if (params.leftMargin != left || params.topMargin != top) {
            params.setMargins(left, top, 0, 0);
            view.setLayoutParams(params);
        }
    }

    public static class Builder {
        final CoachMarkOverlay layout;
        final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
            layout = new CoachMarkOverlay(activity);
        }

        private static void attachLayout(CoachMarkOverlay view, Activity activity) {
            ViewGroup window = ((ViewGroup) activity.getWindow().getDecorView());
            if (window != null) {
                window.addView(view);
            }
        }

        public CoachMarkOverlay build() {
            attachLayout(layout, activity);

            return layout;
        }
    }

    public void setTargets(List<CoachMarkTarget> targets) {
        this.targets = targets;
        overlay.invalidate();
        invalidate();
    }

    class OverlayView extends View {

        public OverlayView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Until setTargets supplies a list, nothing is drawn and the overlay stays
            // transparent.
            if (null != canvas && null != targets) {
                // The background is filled first so each target's CLEAR paint can then erase its
                // shape from it.
                canvas.drawColor(getResources().getColor(R.color.coach_mark_background));
                for (final CoachMarkTarget coachMarkTarget : targets) {
                    coachMarkTarget.draw(canvas);
                }
            }
        }
    }
    //endregion
}
