/*
 * Common abstract base for the album cursor loaders. It only forwards the content query arguments
 * to the support library CursorLoader constructor.
 */
package com.lge.media.lgxboom.widget.albumcursor;

import android.content.Context;
import android.net.Uri;

public abstract class BaseMediaCursorLoader extends android.support.v4.content.CursorLoader {

    public BaseMediaCursorLoader(Context context, Uri uri, String[] projection,
                                 String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
