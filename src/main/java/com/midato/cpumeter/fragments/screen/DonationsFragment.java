/*
 * Shows a donation screen where a seek bar picks a donation level and two buttons confirm it as a
 * one-time payment or a monthly subscription. Moving the seek bar updates both the visible amount
 * label and the stored level. Each button opens a confirmation alert, and only its positive answer
 * hands the stored level to the controller's purchase helper. The label reference is held only
 * while the view exists.
 */
package com.midato.cpumeter.fragments.screen;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.SeekBar;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.R;
import com.midato.cpumeter.TheApplication;
import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.utilities.SA;
import com.midato.cpumeter.utilities.SC;

public final class DonationsFragment extends FragmentScreen
	implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	public static DonationsFragment newInstance(Controller controller) {
		DonationsFragment result = new DonationsFragment();
		result.setArguments(new Bundle());

		// Reports the screen name through the application class each time a new instance is
		// created.
		TheApplication.screen("Donations", controller);

		return result;
	}

	@Override
	protected void buildLayout() {
		controller.getInflater().inflate(R.layout.fragment_screen_donations, layout_wrapper);

		AppCompatSeekBar seek_bar;

		seek_bar = (AppCompatSeekBar) layout_wrapper.findViewById(R.id.seek_bar);
		// donation_value must be assigned before setProgress below, because the progress callback
		// writes into it.
		donation_value = (AppCompatTextView) layout_wrapper.findViewById(R.id.donation_value);

		layout_wrapper.findViewById(R.id.one_time).setOnClickListener(this);
		layout_wrapper.findViewById(R.id.monthly).setOnClickListener(this);

		// The listener is registered before setProgress so the change callback fills the label and
		// donation_level; with progress 4 the label shows 5 and the level is 4.
		seek_bar.setOnSeekBarChangeListener(this);
		seek_bar.setProgress(4);

		// setProgressBackgroundTintList exists only from API 21, so older devices keep the default
		// track color.
		if (SC.isGTELollipop()) {
			//tinted progress for API 21+
			seek_bar.setProgressBackgroundTintList(ColorStateList.valueOf(SC.Color.FOREGROUND_GRAY_LIGHT));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		controller.setMainColor(SC.Color.BLUE);
		// On KitKat the status bar takes the same blue as the main bar; on other versions it takes
		// the darker blue.
		controller.setStatusBarColor(SC.isKitKat() ? SC.Color.BLUE : SC.Color.DARK_BLUE);
	}

	@Override
	public void onDestroyView() {
		donation_value = null;
		super.onDestroyView();
	}

	@Override
	public int getActionBarType() {
		return BACK;
	}

	@Override
	public void refreshActionBarIcons() {
		controller.menu.none();
	}

	@Override
	public void onClick(View view) {

		// Only the one_time and monthly views register this listener, so any other id is handled
		// as the monthly button.
		if (view.getId() == R.id.one_time) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (i == DialogInterface.BUTTON_POSITIVE) {
						// donation_level is read when the positive button is pressed, not when the
						// dialog is built, so it reflects the seek bar at that moment.
						controller.purchase_helper.purchaseDonation(donation_level);
					}
				}
			};

			// The same listener is passed for both dialog callbacks; it acts only on
			// BUTTON_POSITIVE, so any other answer just closes the alert.
			SA.alert(controller, SC.res.getString(R.string.don_alert_confirm_one_time),
					listener, listener);
		}
		else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (i == DialogInterface.BUTTON_POSITIVE) {
						controller.purchase_helper.subscribeDonation(donation_level);
					}
				}
			};

			SA.alert(controller, SC.res.getString(R.string.don_alert_confirm_monthly),
					listener, listener);
		}
	}

	//---------------------------------------------
	// seek bar
	//---------------------------------------------
	private AppCompatTextView donation_value;

	/**
	 * Zero-based seek bar progress; the amount shown to the user is this value plus one.
	 */
	private int donation_level;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
		// The "!" placeholder in the string resource is replaced with progress + 1, so progress 0
		// shows 1 and progress 4 shows 5.
		donation_value.setText(SC.res.getString(R.string.don_value).replace("!", Integer.toString(progress+1)));
		donation_level = progress;
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
