/*
 * Shows the settings list as a RecyclerView driven by SettingsAdapter, filling the whole wrapper.
 * The adapter reference is kept so invalidateBatteryTemp and onPurchase can refresh it, and it is
 * cleared when the view is destroyed, so both calls do nothing without a view.
 */
package com.midato.cpumeter.fragments.screen;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.TheApplication;
import com.midato.cpumeter.adapters.SettingsAdapter;
import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.interfaces.IPurchase;
import com.midato.cpumeter.utilities.SC;

public final class SettingsFragment extends FragmentScreen implements IPurchase {
	public static final SettingsFragment newInstance(Controller controller) {
		SettingsFragment result = new SettingsFragment();
		result.setArguments(new Bundle());

		TheApplication.screen("Settings", controller);

		return result;
	}

	@Override
	protected void buildLayout() {
		RecyclerView recycler_view = new RecyclerView(controller);
		recycler_view.setLayoutManager(new LinearLayoutManager(controller));
		// Tells the RecyclerView that adapter changes do not alter its own size.
		recycler_view.setHasFixedSize(true);
		recycler_view.setAdapter(adapter = new SettingsAdapter(controller));

		// Clears the wrapper before adding, so a rebuild holds just one list.
		layout_wrapper.removeAllViews();
		layout_wrapper.addView(recycler_view);
	}

	@Override public void onResume() {
		super.onResume();

		controller.setMainColor(SC.Color.BLUE);
		controller.setStatusBarColor(SC.isKitKat() ? SC.Color.BLUE : SC.Color.DARK_BLUE);
	}

	@Override
	public void onDestroyView() {
		adapter = null;
		super.onDestroyView();
	}

	@Override public int getActionBarType() {
		return BACK;
	}

	@Override
	public void refreshActionBarIcons() {
		controller.menu.none();
	}

	private SettingsAdapter adapter;

	public void invalidateBatteryTemp() {
		if (adapter != null) {
			adapter.invalidateBatteryTemp();
		}
	}

	@Override
	public void onPurchase(String product) {
		if (adapter != null) {
			// A purchase refreshes every row, because the product name is not used to pick one.
			adapter.notifyDataSetChanged();
		}
	}
}
