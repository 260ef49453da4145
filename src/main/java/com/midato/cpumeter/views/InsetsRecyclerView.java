/*
 * A RecyclerView that consumes the system window insets in onApplyWindowInsets and returns the
 * consumed result.
 */
package com.midato.cpumeter.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.WindowInsets;

public final class InsetsRecyclerView extends RecyclerView
{
	public InsetsRecyclerView(final Context context)
	{
		this(context, null);
	}

	public InsetsRecyclerView(final Context context, final AttributeSet attrs)
	{
		// The default style comes from the absListViewStyle theme attribute.
		this(context, attrs, android.R.attr.absListViewStyle);
	}

	public InsetsRecyclerView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		// No padding is applied from the insets here.
		return insets.consumeSystemWindowInsets();
	}
}
