package com.lge.media.lgxboom.util;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches a content URI (and the URIs below it) and reports every change to one listener on the
 * main thread. BTControllerService uses it on the MediaStore audio table to queue a cleanup of
 * playlist rows whose files are gone.
 */
public class CursorObserver extends ContentObserver {
    public interface ChangeListener {
        void onChanged();
    }

    private final ContentResolver resolver;
    private final ChangeListener listener;

    private CursorObserver(ContentResolver resolver, ChangeListener listener) {
        super(new Handler(Looper.getMainLooper()));
        this.resolver = resolver;
        this.listener = listener;
    }

    /**
     * Registers a new observer for uri and returns it; stopObserving unregisters it.
     */
    public static CursorObserver startObserving(ContentResolver resolver, Uri uri, ChangeListener listener) {
        CursorObserver observer = new CursorObserver(resolver, listener);
        resolver.registerContentObserver(uri, true, observer);
        return observer;
    }

    public void stopObserving() {
        this.resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        if (this.listener != null) {
            this.listener.onChanged();
        }
    }
}
