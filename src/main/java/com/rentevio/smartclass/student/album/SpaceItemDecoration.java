package com.rentevio.smartclass.student.album;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds gaps between grid cells: each cell gets hspace on its left and vspace on its top, except
 * cells in the first column, which get no left gap.
 */
class SpaceItemDecoration extends RecyclerView.ItemDecoration
{
    private final int spanCount;
    private final int hspace;
    private final int vspace;

    SpaceItemDecoration(int spanCount, int hspace, int vspace)
    {
        this.spanCount = spanCount;
        this.hspace = hspace;
        this.vspace = vspace;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
    {
        outRect.left = hspace;
        outRect.top = vspace;
        // The first column gets no left spacing
        if (parent.getChildLayoutPosition(view) % spanCount == 0)
        {
            // With spanCount 4, positions 0, 4 and 8 are in the first column; this holds only
            // while every item spans one column.
            outRect.left = 0;
        }
    }
}
