/*
 * Provides UI helpers: a centred progress view and a chain of alert overloads. Each shorter
 * overload fills in defaults (no listeners, OK and Cancel labels, no fragment) and passes on to
 * the longest one. That method builds and shows a dialog themed by the light or dark setting.
 */
package com.midato.cpumeter.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.midato.cpumeter.R;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.utilities.persistent.Settings;

public final class SA
{
	public static View getLoadingView(Context context)
	{
		ProgressBar progressBar = new ProgressBar(context);
		// WRAP_CONTENT with CENTER gravity centres the progress bar when it is placed in a
		// FrameLayout.
		FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		loadingParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(loadingParams);
		return progressBar;
	}

	public static void alert(Context context, String message)
	{
		alert(context, message, null, null);
	}

	public static void alert(Context context, String message, DialogInterface.OnClickListener positive)
	{
		alert(context, message, positive, null);
	}

	public static void alert(Context context, String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative)
	{
		alert(context, message, positive, negative, null);
	}

	public static void alert(Context context, String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, final FragmentWrapper fragment)
	{
		alert(context, message, positive, negative, R.string.ok, R.string.cancel, fragment);
	}

	public static void alert(Context context, String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, int positiveText, int negativeText)
	{
		alert(context, message, positive, negative, positiveText, negativeText, null);
	}

	public static void alert(Context context, String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, int positiveText, int negativeText, final FragmentWrapper fragment)
	{
		AlertDialog.Builder alert_dialog_builder = SA.alertBuilder(context);
		alert_dialog_builder.setMessage(message);
		// The positive button is always added, even with a null listener; the negative button only
		// when a listener is given.
		alert_dialog_builder.setPositiveButton(positiveText, positive);
		if(negative != null)
			alert_dialog_builder.setNegativeButton(negativeText, negative);
		// Non-cancelable, so only a button press closes the dialog; back presses and outside
		// touches do not.
		alert_dialog_builder.setCancelable(false);
		AlertDialog alert = alert_dialog_builder.create();
		if(fragment != null)
		{
			// The fragment holds the dialog only while it is shown; the dismiss listener clears
			// the reference.
			fragment.alert_dialog = alert;
			alert.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public final void onDismiss(DialogInterface dialogInterface)
				{
					fragment.alert_dialog = null;
				}
			});
		}
		alert.show();
	}

	public static AlertDialog.Builder alertBuilder(Context context)
	{
		// Picks the light or dark dialog style from the theme setting in effect when the dialog is
		// built.
		return Settings.isLightThemeActive(context) ? new AlertDialog.Builder(context, R.style.AlertDialogLight) : new AlertDialog.Builder(context, R.style.AlertDialogDark);
	}
}
