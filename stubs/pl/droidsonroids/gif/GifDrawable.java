/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable (pl.droidsonroids.gif:android-gif-drawable). The
 * real class decodes the GIF frames in native code (jni/<abi>/libpl_droidsonroids_gif.so in the
 * AAR), which cannot load on the JVM. This one draws the resource as an ordinary still drawable and
 * keeps the playback state its callers drive: whether the animation runs, the position it was
 * sought to and the loop count. reset() rewinds and starts, as in the library.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class GifDrawable extends Drawable implements Animatable {
    private final Drawable picture;
    private boolean running;
    private int position;
    private int loopCount;

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException {
        picture = res.getDrawable(id, null);
        // The library starts playing as soon as the drawable is created.
        running = true;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void reset() {
        position = 0;
        running = true;
        invalidateSelf();
    }

    public void seekTo(int position) {
        this.position = Math.max(0, position);
        invalidateSelf();
    }

    /** The loop count is kept; a still picture has no loops to end. */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @Override
    public void draw(Canvas canvas) {
        picture.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        picture.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return picture.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return picture.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        picture.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        picture.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return picture.getOpacity();
    }
}
