/*
 * Draws a highlight bar along the bottom edge, DP_2 tall, under the pager's titles, and slides and
 * resizes it between adjacent titles as the pager offset changes. onLayout records each title's
 * width and left offset, and setData interpolates the bar's edges from these. setData also scrolls
 * the strip so the bar stays inside the scroll_limit margin, and onDraw paints the same
 * interpolated rectangle. setData and onDraw rely on onLayout having filled the arrays first.
 */
package com.midato.cpumeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.midato.cpumeter.utilities.SC;

/**
 * Horizontal strip of page titles for the view pager.
 * Draws a highlight bar under the current title and scrolls to keep it in view.
 */

public class PagerStrip extends HorizontalScrollView {
    private final int scroll_limit = SC.DP.DP_24; // Margin kept between the highlight and the strip edges.
    public int view_index = 0;
    private int active_view_index = 0; // Needs to remember the active text view.
    private float offset = 0f;
    public int highlight_color = SC.Color.BACKGROUND_COLOR;
    private final MeasureData measure = new MeasureData();
    private int children_count;
    private int inner_width; // The width occupied by the texts.
    public int[] view_width; // Measured width of each title view.
    public int[] offset_to; // Left offset of each title view.
    public PagerStrip(final Context context) {
        this(context, null);
    }

    public PagerStrip(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerStrip(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(SC.Color.BLUE);
    }

    /**
     * Stores the page index and fractional offset, then blends the current title's position and
     * width toward the next one. For example, with offset_to {0,100}, view_width {80,120}, index 0
     * and offset 0.5, the blended width is 100 and the blended length is 40, so left_px = 50 and
     * right_px = 50+80+20 = 150.
     */
    public void setData(final int view_index, final float offset) {
        final int scroll_limit = this.scroll_limit;
        final int right_limit = this.getWidth() - scroll_limit;
        this.view_index = view_index;
        this.offset = offset;
        measure.width_left = offset_to[view_index];
        measure.width_right = view_index + 1 < children_count ? offset_to[view_index + 1] : 0;
        measure.width = measure.width_right - measure.width_left;
        measure.length_left = view_width[view_index];
        measure.length_right = view_index + 1 < children_count ? view_width[view_index + 1] : 0;
        measure.length = measure.length_right - measure.length_left;
        final int left_px = (int) (measure.width_left + (offset * measure.width));
        final int right_px = (int) (left_px + view_width[view_index] + (offset * measure.length));
        // A negative left_delta means the bar's left edge has entered the left margin. A positive
        // right_delta means its right edge has passed the right margin.
        final int left_delta = left_px - (super.getScrollX() + scroll_limit);
        final int right_delta = right_px - (super.getScrollX() + right_limit);
        // The scroll position at which the last title's right edge lines up with the strip's right
        // edge.
        final int max_scroll = offset_to[children_count - 1] + view_width[children_count - 1] - this.getWidth();
        // Scrolling is only attempted when the titles are wider than the strip. Otherwise only a
        // redraw is requested.
        if (inner_width > this.getWidth()) {
            // Scrolling is skipped when the strip already sits at its start or end, since it can
            // move no further in that direction.
            if (left_delta < 0 && super.getScrollX() != 0) {
                super.smoothScrollBy(left_delta, 0);
            } else if (right_delta > 0 && super.getScrollX() != max_scroll) {
                super.smoothScrollBy(right_delta, 0);
            } else {
                this.invalidate();
            }
        } else {
            this.invalidate();
        }
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        final int measuredHeight = this.getMeasuredHeight();
        final int left_px = (int) (measure.width_left + (offset * measure.width));
        final int right_px = (int) (left_px + view_width[view_index] + (offset * measure.length));
        measure.paint.setColor(highlight_color);
        measure.paint.setShader(null);
        canvas.drawRect(left_px, measuredHeight - SC.DP.DP_2, right_px, measuredHeight, measure.paint);
    }
    /**
     * Clears the previously active title before marking the new one, so only one title shows as
     * active.
     */
    public final void setActiveViewIndex(final int index) {
        final LinearLayout linearLayout = (LinearLayout) super.getChildAt(0);
        ((PageStripTextView) linearLayout.getChildAt(active_view_index)).setActive(false);
        ((PageStripTextView) linearLayout.getChildAt(index)).setActive(true);
        active_view_index = index;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        final LinearLayout linearLayout = (LinearLayout) super.getChildAt(0);
        // Offsets start at the left padding, which places them in the scroll content's
        // coordinates, the same ones getScrollX uses.
        int x_offset = super.getPaddingLeft();
        int index = 0;
        children_count = linearLayout.getChildCount();
        view_width = new int[children_count];
        offset_to = new int[children_count];
        while (index < children_count) {
            final PageStripTextView pager_strip_text_view = (PageStripTextView) linearLayout.getChildAt(index);
            view_width[index] = pager_strip_text_view.getMeasuredWidth();
            offset_to[index] = x_offset;
            x_offset = offset_to[index] + view_width[index];
            index++;
        }
        inner_width = offset_to[children_count - 1] + view_width[children_count - 1];
        // Snaps the bar to the current title with zero offset whenever layout changes the
        // measurements.
        setData(view_index, 0);
        // Let's set the active text view.
        ((PageStripTextView) linearLayout.getChildAt(active_view_index)).setActive(true);
    }
    /**
     * Holds the interpolation inputs that setData writes and onDraw reads, plus one reused Paint.
     */
    private static final class MeasureData {
        private int width_left;
        private int width_right;
        private int width;
        private int length_left;
        private int length_right;
        private int length;
        private final Paint paint = new Paint();
    }
}
