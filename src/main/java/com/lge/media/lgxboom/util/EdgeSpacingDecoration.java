package com.lge.media.lgxboom.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing for the horizontal item rows: the first item is inset from the left edge and the last
 * from the right edge by edgeSpacing, and each item after the first keeps itemSpacing to the one
 * before it. Values are in pixels.
 */
public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int edgeSpacing;
    private final int itemSpacing;

    public EdgeSpacingDecoration(int edgeSpacing, int itemSpacing) {
        this.edgeSpacing = edgeSpacing;
        this.itemSpacing = itemSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int last = state.getItemCount() - 1;
        outRect.left = position == 0 ? edgeSpacing : itemSpacing;
        outRect.right = position == last ? edgeSpacing : 0;
    }
}
