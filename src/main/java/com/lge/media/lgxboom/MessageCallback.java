/*
 * Callback contract for handing an Android Message to its receiver.
 */
package com.lge.media.lgxboom;

import android.os.Message;

public interface MessageCallback {
    void dispatchMessage(Message msg);
}
