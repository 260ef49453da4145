/*
 * Draws a scrolling CPU load graph on top of a text view. invalidate(Data) stores the latest
 * sample, adds its total and per-core readings to two histories capped at 128 entries, and
 * requests a redraw. A saved setting tells onDraw to draw either one total-usage curve or one
 * curve per core for up to eight cores, with the newest sample at the right edge and older ones
 * stepping left. When the reading is invalid, onDraw falls back to the text view's own drawing and
 * adds a border. All shapes share one Paint, so color, style and alpha are set again before each
 * draw. onDraw reads data without a null check, so invalidate(Data) must run before the first
 * draw.
 */
package com.midato.cpumeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.Settings;

import java.util.Iterator;
import java.util.LinkedList;

public final class CPUUtilizationView extends AppCompatTextView
{
	private Data data = null;

	private final Paint paint = SC.getPaint();

	/**
	 * Per-core percentage arrays, oldest first; each entry is the array reference taken from Data.
	 */
	private LinkedList<int[]> utilization_core;
	private LinkedList<Integer> utilization;

	/**
	 * Indexed by core number; the per-core graph clamps the core count to this length of 8.
	 */
	private int[] core_colors;

	public CPUUtilizationView(final Context context)
	{
		this(context, null);
	}

	public CPUUtilizationView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public CPUUtilizationView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		paint.setStrokeWidth(SC.DP.DP_1);

		utilization_core = new LinkedList<int[]>();
		utilization = new LinkedList<Integer>();

		core_colors = new int[8];

		core_colors[0] = Color.parseColor("#f44336");
		core_colors[1] = Color.parseColor("#9c27b0");
		core_colors[2] = Color.parseColor("#673ab7");
		core_colors[3] = Color.parseColor("#4caf50");
		core_colors[4] = Color.parseColor("#ffeb3b");
		core_colors[5] = Color.parseColor("#e65100");
		core_colors[6] = Color.parseColor("#795548");
		core_colors[7] = Color.parseColor("#607d8b");
	}

	public final void invalidate(Data data)
	{
		this.data = data;

		if(paint == null) return;

		// Both histories grow and trim together, so their sizes stay equal; drawPerCoreUtilization
		// relies on this when it indexes utilization_core by utilization.size().
		if(this.data.isValidCPUUtilization())
		{
			utilization_core.add(this.data.cpu_core_utilization);
			utilization.add(this.data.cpu_utilization);

			// Each sample steps w/64 pixels, so about 65 samples span the width; the cap of 128
			// only bounds memory.
			if(utilization.size() > 128) utilization.removeFirst();
			if(utilization_core.size() > 128) utilization_core.removeFirst();
		}

		super.invalidate();
	}

	@Override
	public final void onDraw(Canvas c)
	{
		if(data.isValidCPUUtilization())
		{
			// true selects the single total curve, false the per-core curves.
			if(Settings.getUtilizationViewStyle(getContext())) drawTotalUtilization(c);

			else drawPerCoreUtilization(c);
		}
		else
		{
			super.onDraw(c);

			drawBorder(c);
		}
	}

	private void drawTotalUtilization(Canvas c)
	{
		final int w = getWidth();
		final int h = getHeight();
		// Step per sample is width/64; at w=640 each step is 10px. Below 64px it is 0 and all
		// points collapse onto the right edge.
		final int unit_w = w >> 6;

		final Path path = new Path();
		final Path path_fill = new Path();

		int i;
		Iterator<Integer> j = utilization.descendingIterator();
		int x = w, y;

		paint.setColor(SC.Color.FOREGROUND_GRAY_LIGHTEST);
		paint.setStyle(Paint.Style.FILL);

		// Eleven 1dp lines each way at tenths of (size - DP_1) keep the last line inside the view;
		// with h=201 and DP_1=1, rows fall at y=0,20,…,200.
		for(i = 10; i >= 0; i--)
		{
			c.drawRect(0, (h - SC.DP.DP_1) * i / 10,
					w, (h - SC.DP.DP_1) * i / 10 + SC.DP.DP_1, paint);
			c.drawRect((w - SC.DP.DP_1) * i / 10, 0,
					(w - SC.DP.DP_1) * i / 10 + SC.DP.DP_1, h, paint);
		}

		if(j.hasNext())
		{
			// Maps a percentage to pixels with 0% at the bottom: 50% at h=200 gives y=200-100=100.
			y = h - j.next() * h / 100;

			path.moveTo(x, y);
			path_fill.moveTo(x, y);

			while(j.hasNext())
			{
				x -= unit_w;
				y = h - j.next() * h / 100;

				path.lineTo(x, y);
				path_fill.lineTo(x, y);

				// Stops once a point lies a full step beyond the left edge, so the line still
				// reaches the edge.
				if(x + unit_w < 0) break;
			}

			// Drops to the bottom and returns to the right edge, which closes the area under the
			// curve for shading.
			path_fill.lineTo(x, h);
			path_fill.lineTo(w, h);
			path_fill.close();

			paint.setColor(SC.Color.DARK_BLUE);
			paint.setStyle(Paint.Style.FILL);
			// setColor resets alpha, so alpha is set after it: a translucent fill at 48/255, then
			// the line at full opacity.
			paint.setAlpha(48);
			c.drawPath(path_fill, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(255);
			c.drawPath(path, paint);
		}

		drawBorder(c);
	}

	private void drawPerCoreUtilization(Canvas c)
	{
		// Zero cores when data is null; otherwise at most 8, to stay within core_colors.
		final int cores = data != null ? data.cpu_cores > 8 ? 8 : data.cpu_cores : 0;

		final int w = getWidth();
		final int h = getHeight();
		final int unit_w = w >> 6;
		final int tmp_size = utilization.size();
		final Path path = new Path();
		final Path path_fill = new Path();

		int i;
		int j, k, x, y;

		paint.setColor(SC.Color.FOREGROUND_GRAY_LIGHTEST);
		paint.setStyle(Paint.Style.FILL);

		for(i = 10; i >= 0; i--)
		{
			c.drawRect(0, (h - SC.DP.DP_1) * i / 10,
					c.getWidth(), (h - SC.DP.DP_1) * i / 10 + SC.DP.DP_1, paint);
			c.drawRect((w - SC.DP.DP_1) * i / 10, 0,
					(w - SC.DP.DP_1) * i / 10 + SC.DP.DP_1, c.getHeight(), paint);
		}

		paint.setStyle(Paint.Style.STROKE);

		// Cores are drawn from the highest index down, so core 0 ends up on top.
		for(i = cores - 1; i >= 0; i--)
		{
			paint.setColor(core_colors[i]);

			path.reset();
			path_fill.reset();

			x = w;
			// Starts at the newest sample on the right edge; k keeps that x to close the fill
			// later.
			y = h - utilization_core.get(tmp_size - 1)[i] * h / 100;

			path.moveTo(x, y);
			path_fill.moveTo(x, y);

			k = x;

			for(j = tmp_size - 2; j >= 0; j--)
			{
				x -= unit_w;
				y = h - utilization_core.get(j)[i] * h / 100;

				path.lineTo(x, y);
				path_fill.lineTo(x, y);

				if(x + unit_w < 0) break;
			}

			path_fill.lineTo(x, h);
			path_fill.lineTo(k, h);
			path_fill.close();

			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(32);
			c.drawPath(path_fill, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(230);
			c.drawPath(path, paint);
		}

		// Style is still STROKE from the loop, or from the line before it when there are no cores,
		// so this draws an outline inset by DP_1.
		paint.setColor(SC.Color.BLUE);
		c.drawRect(SC.DP.DP_1, SC.DP.DP_1,
				w - SC.DP.DP_1, h - SC.DP.DP_1, paint);
	}

	/**
	 * Four filled DP_1 strips; the side strips run between the top and bottom strips so corners
	 * are not painted twice.
	 */
	private void drawBorder(Canvas c)
	{
		final int w = getWidth();
		final int h = getHeight();

		paint.setColor(SC.Color.BLUE);
		paint.setStyle(Paint.Style.FILL);
		c.drawRect(0, 0, w, SC.DP.DP_1, paint);
		c.drawRect(w - SC.DP.DP_1, SC.DP.DP_1,
				w, h - SC.DP.DP_1, paint);
		c.drawRect(0, h - SC.DP.DP_1, w, h, paint);
		c.drawRect(0, SC.DP.DP_1, SC.DP.DP_1,
				h - SC.DP.DP_1, paint);
	}
}
