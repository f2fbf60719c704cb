/*
 * Handler that forwards each message it receives to a MessageCallback held only weakly. Once the
 * callback has been garbage-collected, messages are silently dropped, and the handler does not
 * keep the callback alive.
 */
package com.lge.media.lgxboom;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class FragmentHandler extends Handler {
    WeakReference<MessageCallback> listenerRef;

    public FragmentHandler(MessageCallback callback) {
        listenerRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message message) {
        MessageCallback callback = listenerRef.get();

        if(callback != null) {
            callback.dispatchMessage(message);
        }
    }
}
