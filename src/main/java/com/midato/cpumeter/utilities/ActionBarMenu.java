/*
 * Adds two action bar items, purchases and donations, to a given menu, each with a tinted vector
 * icon and always shown as an action. It keeps both items so callers can switch them together:
 * none hides both and home shows both.
 */
package com.midato.cpumeter.utilities;

import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.MenuItem;

import com.midato.cpumeter.R;

public final class ActionBarMenu
{
	public static final class Id
	{
		public static final int DONATIONS = 1;
		public static final int PURCHASES = 2;
	}


	//Variable
	public MenuItem donations;
	public MenuItem purchases;


	public ActionBarMenu(Menu menu)
	{
		// The order arguments place purchases (1) before donations (2), whatever order the items
		// are added in.
		this.donations = menu.add(0, Id.DONATIONS, 2, R.string.ab_donations);
		this.donations.setIcon(R.drawable.vector_donations);
		this.donations.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// SRC_IN keeps the icon's shape but paints it fully in the foreground colour, so both
		// icons match the theme.
		this.donations.getIcon().setColorFilter(SC.Color.COLOR_ELEMENTS_FOREGROUND, PorterDuff.Mode.SRC_IN);
		this.purchases = menu.add(0, Id.PURCHASES, 1, R.string.ab_shopping);
		this.purchases.setIcon(R.drawable.vector_purchases);
		this.purchases.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		this.purchases.getIcon().setColorFilter(SC.Color.COLOR_ELEMENTS_FOREGROUND, PorterDuff.Mode.SRC_IN);
	}


	public final void none()
	{
		this.donations.setVisible(false);
		this.purchases.setVisible(false);
	}

	public final void home()
	{
		this.donations.setVisible(true);
		this.purchases.setVisible(true);
	}
}
