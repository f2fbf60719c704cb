/*
 * Frame layout that sizes and places its first child, when that child is a VerticalSeekBar.
 * onMeasure swaps the width and height specs when the child rotates itself, so the wrapper reports
 * the rotated footprint. onSizeChanged then takes one of two paths. It either measures the child
 * with swapped sizes and applies pivot, rotation and translation through layoutRotatedChild, or
 * measures it upright and centers it with a left margin. relayoutChild reapplies the rotation at
 * the current size. When the first child is not a VerticalSeekBar, every step leaves the layout to
 * FrameLayout.
 */
package com.lge.media.lgxboom.widget.verticalseekbar;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lge.media.lgxboom.widget.VerticalSeekBar;

public class VerticalSeekBarWrapper extends FrameLayout {
    public VerticalSeekBarWrapper(Context context) {
        this(context, null, 0);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Rotates the child by its own angle about a pivot on its top edge, then shifts it back into
     * the padded area. Only 90 and 270 get a rotation and translation; other angles get just the
     * new size and pivot.
     */
    private void layoutRotatedChild(int parentWidth, int parentHeight) {
        int pivotXValue;
        VerticalSeekBar seekBar = getChildSeekBar();
        if (seekBar != null) {
            // The pivot and translation branches below depend on whether the layout direction
            // equals 0.
            boolean isLayoutRTL = ViewCompat.getLayoutDirection(this) == 0;
            int offsetFromRotation = seekBar.getRotationAngle();
            int seekBarSize = seekBar.getMeasuredHeight();
            int totalScale = seekBar.getMeasuredWidth();
            int hPadding = getPaddingLeft() + getPaddingRight();
            int vPadding = getPaddingTop() + getPaddingBottom();
            // Half the horizontal slack left after the child's thickness, used for centering; e.g.
            // width 100, padding 20 and thickness 40 give (80 - 40) * 0.5 = 20.
            float hPaddingOffset = (Math.max(0, parentWidth - hPadding) - seekBarSize) * 0.5f;
            ViewGroup.LayoutParams lp = seekBar.getLayoutParams();
            // The child's length becomes the padded parent height, since after rotation its width
            // runs vertically.
            lp.width = Math.max(0, parentHeight - vPadding);
            lp.height = -2;
            seekBar.setLayoutParams(lp);
            if (isLayoutRTL) {
                pivotXValue = 0;
            } else {
                pivotXValue = Math.max(0, parentHeight - vPadding);
            }
            seekBar.setPivotX(pivotXValue);
            seekBar.setPivotY(0.0f);
            // Each translation pairs with the pivot chosen above, so changing one without the
            // other moves the bar out of place.
            switch (offsetFromRotation) {
                case 90:
                    seekBar.setRotation(90.0f);
                    if (isLayoutRTL) {
                        seekBar.setTranslationX(seekBarSize + hPaddingOffset);
                        seekBar.setTranslationY(0.0f);
                        return;
                    } else {
                        seekBar.setTranslationX(-hPaddingOffset);
                        seekBar.setTranslationY(totalScale);
                        return;
                    }
                case 270:
                    seekBar.setRotation(270.0f);
                    if (!isLayoutRTL) {
                        seekBar.setTranslationX(-(seekBarSize + hPaddingOffset));
                        seekBar.setTranslationY(0.0f);
                        return;
                    } else {
                        seekBar.setTranslationX(hPaddingOffset);
                        seekBar.setTranslationY(totalScale);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Despite their names, the first two parameters are the new width and height passed from
     * onSizeChanged, not measure specs.
     */
    private void layoutHorizontalChild(int widthMeasureSpec, int heightMeasureSpec, int w, int h) {
        VerticalSeekBar seekBar = getChildSeekBar();
        if (seekBar != null) {
            int hPadding = getPaddingLeft() + getPaddingRight();
            int vPadding = getPaddingTop() + getPaddingBottom();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) seekBar.getLayoutParams();
            lp.width = -2;
            lp.height = Math.max(0, heightMeasureSpec - vPadding);
            seekBar.setLayoutParams(lp);
            // A first measure with zero specs gives the child's own width, which the left margin
            // centers; e.g. width 100, padding 20 and child width 30 give a margin of 25.
            seekBar.measure(0, 0);
            int measuredWidth = seekBar.getMeasuredWidth();
            int availableWidth = Math.max(0, widthMeasureSpec - hPadding);
            int availableHeight = Math.max(0, heightMeasureSpec - vPadding);
            // The child is measured again within the padded space before the gravity and margin
            // are set.
            seekBar.measure(MeasureSpec.makeMeasureSpec(availableWidth, Integer.MIN_VALUE), MeasureSpec.makeMeasureSpec(availableHeight, 1073741824));
            lp.gravity = 51;
            lp.leftMargin = (Math.max(0, widthMeasureSpec - hPadding) - measuredWidth) / 2;
            seekBar.setLayoutParams(lp);
        }
        // Super runs whether or not a seek bar is present.
        super.onSizeChanged(widthMeasureSpec, heightMeasureSpec, w, h);
    }

    private void layoutVerticalChild(int parentWidth, int parentHeight, int oldw, int oldh) {
        VerticalSeekBar seekBar = getChildSeekBar();
        if (seekBar != null) {
            int hPadding = getPaddingLeft() + getPaddingRight();
            int vPadding = getPaddingTop() + getPaddingBottom();
            // Width and height are swapped because the child is rotated afterwards
            int availableWidth = Math.max(0, parentHeight - vPadding);
            int availableHeight = Math.max(0, parentWidth - hPadding);
            // The measured height becomes the bar's thickness, which layoutRotatedChild centers.
            seekBar.measure(MeasureSpec.makeMeasureSpec(availableWidth, 1073741824), MeasureSpec.makeMeasureSpec(availableHeight, Integer.MIN_VALUE));
        }
        // Rotation runs after measuring so it reads the new measured sizes.
        layoutRotatedChild(parentWidth, parentHeight);
        super.onSizeChanged(parentWidth, parentHeight, oldw, oldh);
    }

    private boolean isChildVertical() {
        VerticalSeekBar seekBar = getChildSeekBar();
        if (seekBar != null) {
            // A child that reports using view rotation is treated as vertical; otherwise it is
            // laid out upright.
            return seekBar.usesViewRotation();
        }
        return false;
    }

    private VerticalSeekBar getChildSeekBar() {
        // Only the first child is considered, and only when it is a VerticalSeekBar.
        View view = getChildCount() > 0 ? getChildAt(0) : null;
        return view instanceof VerticalSeekBar ? (VerticalSeekBar) view : null;
    }

    void relayoutChild() {
        layoutRotatedChild(getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        VerticalSeekBar seekBar = getChildSeekBar();
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Without a seek bar, or with this width mode, FrameLayout measures as usual.
        if (seekBar == null || specModeWidth == 1073741824) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, specSizeWidth - hPadding), specModeWidth);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, specSizeHeight - vPadding), specModeHeight);
        int childWidth;
        int childHeight;
        // A rotated child is measured with the height spec as its width and vice versa. Its sizes
        // are then swapped back, so the wrapper's size matches what is drawn.
        if (isChildVertical()) {
            seekBar.measure(childHeightSpec, childWidthSpec);
            childWidth = seekBar.getMeasuredHeight();
            childHeight = seekBar.getMeasuredWidth();
        } else {
            seekBar.measure(childWidthSpec, childHeightSpec);
            childWidth = seekBar.getMeasuredWidth();
            childHeight = seekBar.getMeasuredHeight();
        }
        // Padding is added back before each size is resolved against the parent's specs.
        setMeasuredDimension(resolveSizeAndState(childWidth + hPadding, widthMeasureSpec, 0), resolveSizeAndState(childHeight + vPadding, heightMeasureSpec, 0));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        if (isChildVertical()) {
            layoutVerticalChild(width, height, oldw, oldh);
        } else {
            layoutHorizontalChild(width, height, oldw, oldh);
        }
    }
}
