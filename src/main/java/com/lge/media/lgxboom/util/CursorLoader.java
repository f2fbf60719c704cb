package com.lge.media.lgxboom.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader for cursors that are not served by a content provider, such as the playlist database.
 * Subclasses run their query in queryCursor from loadInBackground. The last cursor is kept and
 * redelivered on restart, and a replaced or discarded cursor is closed.
 */
public abstract class CursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor cursor;

    public CursorLoader(Context context) {
        super(context);
    }

    /**
     * Runs the query; called on the loader's worker thread. May return null.
     */
    public abstract Cursor queryCursor();

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor oldCursor = cursor;
        cursor = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
