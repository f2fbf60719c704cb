package com.lge.media.lgxboom.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.lge.media.lgxboom.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads album art into image views through Picasso, and keeps the mapping from MediaStore
 * album-art content URIs to the file URIs they resolve to. The list adapters resolve URIs on their
 * own loader threads and record the results with putResolvedUri; the service and the notification
 * resolve synchronously with resolveUri.
 */
public class ImageLoader {

    /**
     * Original (content) URI to resolved (file or resource) URI. Cleared when the main activity
     * is finally destroyed.
     */
    private static final Map<Uri, Uri> resolvedUris = new ConcurrentHashMap<>();

    /**
     * Returns the URI recorded for uri, or null when it has not been resolved yet.
     */
    public static Uri getResolvedUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        return resolvedUris.get(uri);
    }

    public static void putResolvedUri(Uri uri, Uri resolvedUri) {
        if (uri != null && resolvedUri != null) {
            resolvedUris.put(uri, resolvedUri);
        }
    }

    public static void clearResolvedUris() {
        resolvedUris.clear();
    }

    /**
     * Turns a content URI into a file URI by reading the _data column of its row, and records the
     * result. A URI that is not a content URI is returned as is. Returns null when the row does not
     * exist or cannot be read, so callers fall back to the default art.
     */
    public static Uri resolveUri(Context context, Uri uri) {
        if (uri == null || !uri.toString().startsWith("content")) {
            return uri;
        }

        Uri resolved = getResolvedUri(uri);
        if (resolved != null) {
            return resolved;
        }

        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex("_data");
                String path = index >= 0 ? c.getString(index) : null;
                if (path != null && !path.isEmpty()) {
                    resolved = Uri.parse("file:" + path);
                    putResolvedUri(uri, resolved);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return resolved;
    }

    /**
     * Loads uri into target, showing the default art while loading, on failure and for a null URI.
     */
    public static void loadImage(Context context, ImageView target, Uri uri) {
        if (context == null || target == null) {
            return;
        }
        Picasso.with(context)
                .load(uri)
                .placeholder(R.drawable.bt_music_img_function_default)
                .error(R.drawable.bt_music_img_function_default)
                .fit()
                .centerCrop()
                .into(target);
    }

    /**
     * Loads uri into the header image and a blurred copy into the header background.
     */
    public static void loadBlurredImage(Context context, ImageView image, ImageView background, Uri uri) {
        if (context == null) {
            return;
        }
        if (uri != null && uri.toString().startsWith("content")) {
            Uri resolved = resolveUri(context, uri);
            if (resolved != null) {
                uri = resolved;
            }
        }
        loadImage(context, image, uri);
        if (background != null) {
            Picasso.with(context)
                    .load(uri)
                    .placeholder(R.drawable.bt_music_img_function_default)
                    .error(R.drawable.bt_music_img_function_default)
                    .fit()
                    .centerCrop()
                    .transform(new BlurTransformation())
                    .into(background);
        }
    }

    /**
     * Blurs by scaling the bitmap down and back up with filtering.
     */
    private static class BlurTransformation implements Transformation {
        private static final int SCALE = 8;

        @Override
        public Bitmap transform(Bitmap source) {
            int width = Math.max(1, source.getWidth() / SCALE);
            int height = Math.max(1, source.getHeight() / SCALE);
            Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
            Bitmap blurred = Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
            if (small != blurred && small != source) {
                small.recycle();
            }
            if (blurred != source) {
                source.recycle();
            }
            return blurred;
        }

        @Override
        public String key() {
            return "blur" + SCALE;
        }
    }
}
