/*
 * Reports a chosen layout resource id and signals that list data changed.
 */
package com.lge.media.lgxboom;

public interface SelectionListener {
    void onSelected(int layoutResId);
    void notifyDataSetChanged();
}
