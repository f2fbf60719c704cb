/*
 * Stand-in for pl.droidsonroids.gif.GifImageView (pl.droidsonroids.gif:android-gif-drawable), whose
 * GIF decoding needs a native library that cannot load on the JVM. Like the library view, it turns
 * the android:src resource (and any later setImageResource) into a GifDrawable, so getDrawable()
 * hands callers a GifDrawable to start, stop and seek; see GifDrawable for what that keeps.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            int srcId = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
            if (srcId != 0) {
                setImageResource(srcId);
            }
        }
    }

    @Override
    public void setImageResource(int resId) {
        setImageDrawable(new GifDrawable(getResources(), resId));
    }
}
