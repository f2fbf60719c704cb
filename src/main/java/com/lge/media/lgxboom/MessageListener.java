/*
 * Callback interface with a single no-argument change notification.
 */
package com.lge.media.lgxboom;

public interface MessageListener {
    void refreshCoachMarks();
}
