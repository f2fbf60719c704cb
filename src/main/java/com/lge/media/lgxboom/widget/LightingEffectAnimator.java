/*
 * Cycles an ImageView through a list of drawable resources as animation frames. start disposes any
 * running subscription and starts an RxJava interval that fires at once and then every
 * frameDelayMs. On each tick it decodes the frame at frameIndex at the lighting_effect_img_size
 * dimension, shows it on the main thread, notifies the FrameListener and advances frameIndex with
 * wrap-around. stop and pause both only dispose the subscription and keep frameIndex, so a later
 * start carries on from the current index.
 */
package com.lge.media.lgxboom.widget;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.AppUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LightingEffectAnimator {
	/**
	 * Held softly so the animator alone does not keep the view alive; each frame load checks it
	 * first.
	 */
	private SoftReference<ImageView> imageViewRef;
	private int frameIndex;
	private long frameDelayMs;
	private FrameListener frameListener;
	/**
	 * Frame order; setImageResIds appends, so a second call extends the list rather than replacing
	 * it.
	 */
	private ArrayList<Integer> imageResIds = new ArrayList<>();
	private Disposable subscription;

	public interface FrameListener {
		void onFrameChanged(int index, int count);
	}

	public LightingEffectAnimator(ImageView imageView, long frameDelayMs) {
		imageViewRef = new SoftReference<>(imageView);
		this.frameDelayMs = frameDelayMs;
		this.frameIndex = 0;
	}

	/**
	 * Runs off the main thread for each tick. An out-of-range index, including an empty list, is
	 * reset to 0, so an empty list fails at get(0). A collected view gives null, which the stream
	 * takes as an error; start's error consumer then ends the ticks.
	 */
	private BitmapDrawable loadFrame(Long interval) {
		if (imageViewRef.get() == null || imageViewRef.get().getContext() == null) {
			return null;
		}

		if (frameIndex < 0 || frameIndex >= imageResIds.size()) {
			frameIndex = 0;
		}

		Bitmap bitmap = AppUtils.decodeSampledBitmap(imageViewRef.get().getResources(),
				imageResIds.get(frameIndex),
				imageViewRef.get().getResources().getDimensionPixelSize(R.dimen.lighting_effect_img_size),
				imageViewRef.get().getResources().getDimensionPixelSize(R.dimen.lighting_effect_img_size));
		return new BitmapDrawable(imageViewRef.get().getContext().getResources(), bitmap);
	}

	private void showFrame(BitmapDrawable frame) {
		if (frame == null) {
			return;
		}

		imageViewRef.get().setImageDrawable(frame);

		if (frameListener != null) {
			// The listener gets the index of the frame just displayed, before the index advances.
			frameListener.onFrameChanged(frameIndex, imageResIds.size());
		}

		// With 3 frames the shown indices run 0, 1, 2, 0, and so on.
		if (++frameIndex >= imageResIds.size()) {
			frameIndex = 0;
		}
	}

	public void start() {
		// Disposing first keeps two intervals from advancing frameIndex at once.
		if (subscription != null && !subscription.isDisposed()) {
			subscription.dispose();
		}

		// 일정 간격으로 다음 프레임을 읽어 메인 스레드에서 표시
		subscription = Observable.interval(0L, frameDelayMs, TimeUnit.MILLISECONDS).
				map(this::loadFrame).
				observeOn(AndroidSchedulers.mainThread()).
				subscribe((io.reactivex.functions.Consumer<BitmapDrawable>) this::showFrame, Throwable::printStackTrace);
	}

	public void stop() {
		if (subscription != null && !subscription.isDisposed()) {
			subscription.dispose();
		}
	}

	public void pause() {
		if (subscription != null && !subscription.isDisposed()) {
			subscription.dispose();
		}
	}

	public void setFrameListener(FrameListener frameListener) {
		this.frameListener = frameListener;
	}

	public void setImageResIds(final int[] ids) {
		for (int id : ids) {
			imageResIds.add(id);
		}
	}
}
