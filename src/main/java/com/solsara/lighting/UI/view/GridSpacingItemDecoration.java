/*
 * Gives grid items full padding on the outer left and right edges, half padding between columns,
 * and half padding above and below each item. Two neighbours together therefore leave a
 * full-padding gap.
 */
package com.solsara.lighting.UI.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    int padding = 3;
    private boolean includeEdge;
    public GridSpacingItemDecoration(int padding, boolean includeEdge) {
        this.padding = padding;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int spanIndex = layoutParams.getSpanIndex();
        int spanSize = layoutParams.getSpanSize();
        // With padding 10 and three spans, the first column gets left 10 and right 5, the middle
        // one 5 and 5, and the last one 5 and 10. An odd padding such as 3 halves down to 1. The
        // parent must use a GridLayoutManager, or the casts throw.
        if (spanIndex == 0) {
            outRect.left = padding;
        } else {
            outRect.left = padding / 2;
        }
        if (spanIndex + spanSize == spanCount) {
            outRect.right = padding;
        } else {
            outRect.right = padding / 2;
        }
        outRect.top = padding / 2;
        outRect.bottom = padding / 2;

    }
}
