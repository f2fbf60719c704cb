/*
 * A SeekBar shown vertically: it swaps measure specs and results, passes the superclass swapped
 * sizes in onSizeChanged, and rotates the canvas before drawing. Touch is handled here, with
 * progress taken from the finger's height and the top as max. The change listener is kept in this
 * class instead of SeekBar, so setProgress sends every notice; it clamps to 0 to max and re-runs
 * onSizeChanged with the stored sizes.
 */
package com.lge.media.lgxboom.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
	protected int width;
	protected int height;
	protected int paddingTop;
	protected int paddingLeft;
	protected OnSeekBarChangeListener progressListener;

	public VerticalSeekBar(Context context) {
	    super(context);
    }

	public VerticalSeekBar(Context context, AttributeSet attrs) {
	    super(context, attrs);
    }

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 degree turn, shifting by -height puts the drawing back inside the view:
		// the superclass's x = 0 lands at the bottom and x = height at the top, so progress grows
		// upward.
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);

		width = w;
		height = h;
		// paddingLeft and paddingTop hold the previous width and height, which setProgress passes
		// back in.
		paddingLeft = oldw;
		paddingTop = oldh;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setSelected(true);
				setPressed(true);
				if (progressListener != null) {
					progressListener.onStartTrackingTouch(this);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isSelected() && isPressed()) {
					// e.g. max 100, height 200 and touch at y 50 give 100 - 25 = 75; touches past
					// either end are clamped by setProgress.
					setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
					onSizeChanged(getWidth(), getHeight(), 0, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				setSelected(false);
				setPressed(false);
				if (progressListener != null) {
					progressListener.onStopTrackingTouch(this);
				}
				break;
		}

		return true;
	}

	@Override
	public synchronized void setProgress(int progress) {
		if (progress > getMax()) {
			progress = getMax();
		} else if(progress < 0) {
			progress = 0;
		}

        super.setProgress(progress);
		onSizeChanged(width, height, paddingLeft, paddingTop);

		if (progressListener != null) {
			// fromUser is true only while the bar is selected and pressed, as ACTION_DOWN leaves
			// it.
			progressListener.onProgressChanged(this, progress, isSelected() && isPressed());
		}
	}

	@Override
	public synchronized void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		// Not handed to SeekBar, so every notice comes from this class.
		progressListener = listener;
	}

	/**
	 * The bar turns its canvas in onDraw rather than rotating the view, so a VerticalSeekBarWrapper
	 * leaves it unrotated.
	 */
	public boolean usesViewRotation() {
		return false;
	}

	/**
	 * The drawing is turned by -90 degrees, that is 270.
	 */
	public int getRotationAngle() {
		return 270;
	}
}
