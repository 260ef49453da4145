/*
 * Lists two in-app products, dark theme and colorized notification, each with buy, preview and
 * bought views grouped in a Controls object. invalidateLayout reads the purchase flags from the
 * controller's purchase helper and shows either the buy and preview buttons or the bought label;
 * onPurchase calls it again after any purchase. Buy clicks start a purchase through the helper,
 * preview clicks show a full-screen image on opaque black, and clicks on a bought label redirect
 * to the settings screen.
 */
package com.midato.cpumeter.fragments.screen;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.R;
import com.midato.cpumeter.TheApplication;
import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.fragments.content.ImagePreviewFragment;
import com.midato.cpumeter.interfaces.IPurchase;
import com.midato.cpumeter.utilities.SC;

public final class PurchaseFragment extends FragmentScreen implements View.OnClickListener, IPurchase {
	public static final PurchaseFragment newInstance(Controller controller) {
		PurchaseFragment result = new PurchaseFragment();

		result.setArguments(new Bundle());

		TheApplication.screen("Purchases", controller);

		return result;
	}

	@Override protected void buildLayout() {
		controller.getInflater().inflate(R.layout.fragment_screen_purchases, layout_wrapper);

		// The layout must be inflated first, because the Controls constructor finds its views in
		// layout_wrapper.
		dark_theme = new Controls(R.id.dark_theme_buy, R.id.dark_theme_preview, R.id.dark_theme_bought);
		colorize = new Controls(R.id.colorized_notification_buy, R.id.colorized_notification_preview, R.id.colorized_notification_bought);

		// Before Oreo the whole colorized notification row, the grandparent of its bought label,
		// is hidden.
		if (!SC.isGTEOreo()) {
			((View) colorize.bought.getParent().getParent()).setVisibility(View.GONE);
		}

		// Runs after both Controls exist, because it dereferences them.
		invalidateLayout();
	}

	@Override public void onResume() {
		super.onResume();

		controller.setMainColor(SC.Color.BLUE);
		controller.setStatusBarColor(SC.isKitKat() ? SC.Color.BLUE : SC.Color.DARK_BLUE);
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
	}

	@Override public int getActionBarType() {
		return BACK;
	}
	@Override public void refreshActionBarIcons() {
		controller.menu.none();
	}

	/**
	 * Controls for in app products
	 * on item purchase layout.
	 */
	private final class Controls implements View.OnClickListener {
		private AppCompatTextView buy, preview, bought;

		private Controls(int buy, int preview, int bought) {
			this.buy = (AppCompatTextView) layout_wrapper.findViewById(buy);
			this.preview = (AppCompatTextView) layout_wrapper.findViewById(preview);
			this.bought = (AppCompatTextView) layout_wrapper.findViewById(bought);

			// The bought label's listener is set once here; the buy and preview listeners are
			// switched in setBought.
			this.bought.setOnClickListener(this);
		}

		/**
		 * true shows only the bought label and detaches the hidden buttons' listeners; false
		 * restores both buttons with the fragment as listener. INVISIBLE keeps the views' space,
		 * so the row keeps its size.
		 */
		private void setBought(boolean value) {
			if (value) {
				this.bought.setVisibility(View.VISIBLE);
				this.buy.setVisibility(View.INVISIBLE);
				this.preview.setVisibility(View.INVISIBLE);

				this.buy.setOnClickListener(null);
				this.preview.setOnClickListener(null);
			}
			else {
				this.bought.setVisibility(View.INVISIBLE);
				this.buy.setVisibility(View.VISIBLE);
				this.preview.setVisibility(View.VISIBLE);

				this.buy.setOnClickListener(PurchaseFragment.this);
				this.preview.setOnClickListener(PurchaseFragment.this);
			}
		}

		@Override
		public void onClick(View view) {
			//redirect to the Settings
			controller.redirect(SettingsFragment.newInstance(controller));
		}
	}
	//---------------------------------------------
	// manage buttons
	//---------------------------------------------
	private Controls dark_theme, colorize;

	@Override
	public void onClick(View view) {
		// Receives only buy and preview clicks, which setBought attaches to this fragment while a
		// product is not bought.
		switch (view.getId()) {
			case R.id.dark_theme_buy: {
				controller.purchase_helper.purchaseDarkTheme();
			}
			break;

			case R.id.dark_theme_preview: {
				// The second argument is opaque black, used behind the full-screen image preview.
				showContentFullWithTransparency(ImagePreviewFragment.newInstance(R.drawable.dark_theme_preview), 0xff000000);
			}
			break;

			case R.id.colorized_notification_buy: {
				controller.purchase_helper.purchaseColorizedNotification();
			}
			break;

			case R.id.colorized_notification_preview: {
				showContentFullWithTransparency(ImagePreviewFragment.newInstance(R.drawable.colorized_notification_preview), 0xff000000);
			}
			break;
		}
	}

	@Override
	public void onPurchase(String product) {
		invalidateLayout();
	}

	private void invalidateLayout() {
		dark_theme.setBought(controller.purchase_helper.dark_theme);
		colorize.setBought(controller.purchase_helper.colorized_notification);
	}
}
