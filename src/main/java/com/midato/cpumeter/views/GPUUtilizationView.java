/*
 * Draws a single GPU load curve the same way as the CPU graph. invalidate(Data) adds each valid
 * GPU reading to a history capped at 128 entries and requests a redraw. onDraw draws a light-red
 * grid, a shaded curve with the newest sample at the right edge, and a red border. When the
 * reading is invalid it draws the text view's own content with the border instead. onDraw reads
 * data directly, so invalidate(Data) must be called before the first draw.
 */
package com.midato.cpumeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.SC;

import java.util.Iterator;
import java.util.LinkedList;

public final class GPUUtilizationView extends AppCompatTextView
{
	private Data data = null;

	private final Paint paint = SC.getPaint();

	/**
	 * GPU percentages, oldest first.
	 */
	private LinkedList<Integer> utilization;

	public GPUUtilizationView(final Context context)
	{
		this(context, null);
	}

	public GPUUtilizationView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public GPUUtilizationView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		paint.setStrokeWidth(SC.DP.DP_1);

		utilization = new LinkedList<Integer>();
	}

	public final void invalidate(Data data)
	{
		this.data = data;

		if(paint == null) return;

		// Invalid readings are left out of the history but still trigger a redraw.
		if(this.data.isValidGPUUtilization())
		{
			utilization.add(this.data.gpu_utilization);

			if(utilization.size() > 128) utilization.removeFirst();
		}

		super.invalidate();
	}

	@Override
	public final void onDraw(Canvas c)
	{
		// The check uses the most recent Data, not the history, so the curve vanishes while the
		// current reading is invalid.
		if(!data.isValidGPUUtilization())
		{
			super.onDraw(c);

			drawBorder(c);

			return;
		}

		final int w = getWidth();
		final int h = getHeight();
		// At w=640 each sample is 10px left of the next newer one.
		final int unit_w = w >> 6;

		final Path path = new Path();
		final Path path_fill = new Path();

		int i;
		Iterator<Integer> j = utilization.descendingIterator();
		int x = w, y;

		paint.setColor(SC.Color.LIGHT_RED);
		paint.setStyle(Paint.Style.FILL);

		for(i = 10; i >= 0; i--)
		{
			c.drawRect(0, (h - SC.DP.DP_1) * i / 10,
					w, (h - SC.DP.DP_1) * i / 10 + SC.DP.DP_1, paint);
			c.drawRect((w - SC.DP.DP_1) * i / 10, 0,
					(w - SC.DP.DP_1) * i / 10 + SC.DP.DP_1, h, paint);
		}

		if(j.hasNext())
		{
			// 0% sits at the bottom: 25% at h=200 gives y=150.
			y = h - j.next() * h / 100;

			path.moveTo(x, y);
			path_fill.moveTo(x, y);

			while(j.hasNext())
			{
				x -= unit_w;
				y = h - j.next() * h / 100;

				path.lineTo(x, y);
				path_fill.lineTo(x, y);

				// One point past the left edge is kept so the line reaches the edge.
				if(x + unit_w < 0) break;
			}

			// Closing along the bottom back to the right edge outlines the area under the curve.
			path_fill.lineTo(x, h);
			path_fill.lineTo(w, h);
			path_fill.close();

			paint.setColor(SC.Color.DARK_RED);
			paint.setStyle(Paint.Style.FILL);
			// Alpha after setColor, because setColor overwrites it.
			paint.setAlpha(48);
			c.drawPath(path_fill, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(255);
			c.drawPath(path, paint);
		}

		drawBorder(c);
	}

	/**
	 * Filled strips of DP_1 along each edge, sides fitted between top and bottom.
	 */
	private void drawBorder(Canvas c)
	{
		final int w = getWidth();
		final int h = getHeight();

		paint.setColor(SC.Color.RED);
		paint.setStyle(Paint.Style.FILL);
		c.drawRect(0, 0, w, SC.DP.DP_1, paint);
		c.drawRect(w - SC.DP.DP_1, SC.DP.DP_1,
				w, h - SC.DP.DP_1, paint);
		c.drawRect(0, h - SC.DP.DP_1, w, h, paint);
		c.drawRect(0, SC.DP.DP_1, SC.DP.DP_1,
				h - SC.DP.DP_1, paint);
	}
}
