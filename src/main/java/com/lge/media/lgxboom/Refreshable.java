/*
 * Single-method contract for objects that can reload their own content.
 */
package com.lge.media.lgxboom;

public interface Refreshable {
    void refresh();
}
