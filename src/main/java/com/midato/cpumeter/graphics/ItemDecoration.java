/*
 * Draws a solid colour strip of a fixed height below RecyclerView items. getItemOffsets reserves
 * the space and onDraw paints into it. The set of adapter positions decides which items get a
 * strip, and an empty set means every item gets one.
 */
package com.midato.cpumeter.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;

public final class ItemDecoration extends RecyclerView.ItemDecoration {

    private ColorDrawable color_drawable;
    private int height;
    /**
     * Adapter positions that get a strip. Each is stored with key and value equal, and lookups
     * fall back to Integer.MIN_VALUE when a position is absent.
     */
    private SparseIntArray views;

    public ItemDecoration(int color, int height) {
        super();

        this.color_drawable = new ColorDrawable(color);
        this.height = height;
        this.views = new SparseIntArray(2);
    }

    public final void addViewPositionForDecoration(int pos) {
        views.append(pos, pos);
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);

        // For example, with only position 3 registered, item 3 gets a bottom offset of height and
        // the other items get none.
        if (views.size() == 0 || views.get(pos, Integer.MIN_VALUE) == pos)
            outRect.bottom = height;
    }

    @Override
    public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // Walks the attached children from last to first. Each strip spans the parent's width
        // inside its left and right padding.
        for (int i = parent.getChildCount(); i-- > 0; ) {
            View child = parent.getChildAt(i);

            if (!(views.size() == 0 || views.get(parent.getChildAdapterPosition(child), Integer.MIN_VALUE) != Integer.MIN_VALUE))
                continue;

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // For example, a child bottom of 100, a bottom margin of 8 and a height of 4 give a
            // strip from 108 to 112.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + this.height;

            this.color_drawable.setBounds(left, top, right, bottom);
            this.color_drawable.draw(c);
        }
    }
}
