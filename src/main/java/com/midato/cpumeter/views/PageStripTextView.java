/*
 * A clickable page-strip tab label with 18sp text, 24dp side padding and a highlight background.
 * setActive switches the text between the full foreground color and a faint version of it.
 */
package com.midato.cpumeter.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;

import com.midato.cpumeter.utilities.SC;

public final class PageStripTextView extends AppCompatTextView
{
	public PageStripTextView(final Context c)
	{
		super(c);

		setTextSize(18);
		setPadding(SC.DP.DP_24, 0, SC.DP.DP_24, 0);
		setActive(false);
		setClickable(true);
		setBackgroundResource(SC.Color.HIGHLIGHT_VIEWPAGER_BUTTON);
	}

	public final void setActive(boolean active)
	{
		// Inactive text is at alpha 70 of 255. The foreground's red channel fills all three color
		// channels, so the text is gray.
		if(!active) setTextColor(Color.argb(70,
				Color.red(SC.Color.COLOR_ELEMENTS_FOREGROUND),
				Color.red(SC.Color.COLOR_ELEMENTS_FOREGROUND),
				Color.red(SC.Color.COLOR_ELEMENTS_FOREGROUND)));
		else setTextColor(SC.Color.COLOR_ELEMENTS_FOREGROUND);
	}
}
