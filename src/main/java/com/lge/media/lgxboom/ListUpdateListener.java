/*
 * Lets list owners toggle a loading state and signal changed data.
 */
package com.lge.media.lgxboom;

public interface ListUpdateListener {
    void setLoading(boolean loading);
    void notifyDataSetChanged();
}
