/*
 * Handles screen, battery and app-defined broadcasts for one running ServiceWorker. Each action is
 * routed to the service, the notification helpers or the visible fragments. It also acts as a
 * Runnable: after the screen turns off, run polls once a second on its Handler. Polling stops when
 * the screen comes back on, when the device is locked, or after ten retries. At that point it asks
 * the service to re-evaluate via forceInvalidate.
 */
package com.midato.cpumeter.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.widget.Toast;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.R;
import com.midato.cpumeter.TheApplication;
import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.fragments.content.SupportedFeaturesFragment;
import com.midato.cpumeter.fragments.screen.SettingsFragment;
import com.midato.cpumeter.services.ServiceWorker;
import com.midato.cpumeter.utilities.DataProcessor;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.helpers.NotificationHelper;
import com.midato.cpumeter.utilities.persistent.AppState;
import com.midato.cpumeter.utilities.persistent.Settings;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

public final class DataReceiver extends BroadcastReceiver implements Runnable {

    private ServiceWorker service;
    /**
     * Counts the one-second retries since the last SCREEN_OFF. It is reset there, and run stops
     * posting once it reaches 10.
     */
    private int screen_off_counter;
    /**
     * Created on the constructing thread's looper, which is where run is reposted.
     */
    private Handler handler;

    public final static String ACTION_STOP_SERVICE = "com.midato.cpumeter.receivers.STS";
    public final static String ACTION_STOP_SECONDARY_NOTIFICATION = "com.midato.cpumeter.receivers.STSN";
    public final static String ACTION_NOTIFICATION_INVALIDATE = "com.midato.cpumeter.receivers.INV";
    public final static String ACTION_RESTART_SERVICE = "com.midato.cpumeter.receivers.RS";
    public final static String ACTION_STOP_BATTERY_NOTIFICATION = "com.midato.cpumeter.receivers.BN";
    /**
     * ServiceWorker passes this to registerReceiver, so senders of these actions must hold it.
     */
    public final static String PERMISSION = "com.midato.cpumeter.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    public DataReceiver(ServiceWorker service) {
        super();

        this.service = service;
        this.screen_off_counter = 0;
        this.handler = new Handler();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Controller controller = ((TheApplication) service.getApplication()).controller;

        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                // Before Oreo, with hiding on the lock screen enabled, screen-on alone does not
                // refresh unless the service was force-locked. SystemReceiver refreshes on
                // USER_PRESENT instead.
                if (!service.force_locked)
                    if (!SC.isGTEOreo() && Settings.getHideOnLockScreen(context))
                        return;

                service.forceInvalidate(false);

                break;
            case Intent.ACTION_SCREEN_OFF:
                screen_off_counter = 0;

                // Drops any pending retry before starting a fresh polling loop, so two loops never
                // share the counter.
                handler.removeCallbacks(this);
                run();

                break;
            case Intent.ACTION_BATTERY_CHANGED:
                boolean old_is_supported = SupportedFeatures.isSupportedBatteryTemperature(service);

                // EXTRA_TEMPERATURE is in tenths of a degree Celsius; for example 315 becomes 31.5
                // and rounds to 32. A missing extra gives 0, which is read as unsupported.
                DataProcessor.battery_temp = (int) Math.round(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10d);

                boolean temperature_supported = DataProcessor.battery_temp != 0;

                // The stored flag is written, and the supported-features view updated, only when
                // support changes.
                if (old_is_supported != temperature_supported) {
                    SupportedFeatures.setSupportedBatteryTemperature(service, temperature_supported);

                    // If the supported features view is active, invalidate the status of battery temperature
                    if (controller != null) {
                        // The cast assumes the fragment tagged SUPPORTED_FEATURES is a
                        // SupportedFeaturesFragment.
                        SupportedFeaturesFragment fragment = (SupportedFeaturesFragment) controller.getSupportFragmentManager().findFragmentByTag(SC.FragmentTag.SUPPORTED_FEATURES);

                        if (fragment != null)
                            fragment.invalidateBatteryTemp(temperature_supported);
                    }
                }

                // The battery temperature notification is refreshed on every battery broadcast.
                NotificationHelper.invalidateBatteryTempNotification(context, DataProcessor.battery_temp);

                break;
            case ACTION_STOP_SERVICE:
                // Persisting the forced stop makes SystemReceiver ignore USER_PRESENT afterwards.
                AppState.setForcedStopped(service, true);
                Toast.makeText(context, R.string.notification_remove_toast, Toast.LENGTH_LONG).show();
                service.stopSelf();

                if (controller != null)
                    controller.finish();

                break;
            case ACTION_STOP_SECONDARY_NOTIFICATION:
                service.stopSecondaryNotification();
                service.forceInvalidate(false);

                break;
            case ACTION_NOTIFICATION_INVALIDATE:
                service.forceInvalidate(false);
                NotificationHelper.invalidateBatteryTempNotification(context, DataProcessor.battery_temp);

                break;
            case ACTION_RESTART_SERVICE:
                ServiceWorker.restart(context);

                break;
            case ACTION_STOP_BATTERY_NOTIFICATION:
                NotificationHelper.invalidateBatteryTempNotification(context, 0);
                // After turning the setting off, the settings screen is refreshed when it is the
                // fragment on screen.
                Settings.setEnabledBatteryNotification(context, false);

                if (controller != null) {
                    FragmentScreen fragment = controller.getFragmentScreen();

                    if (fragment != null && fragment instanceof SettingsFragment)
                        ((SettingsFragment) fragment).invalidateBatteryTemp();
                }

                break;
        }
    }

    @Override
    public final void run() {
        // Trace: the screen stays off and the device stays unlocked. The counter goes 0 to 9 with
        // a retry each second, and at 10 forceInvalidate(true) is called. If the device is locked
        // on the first run, forceInvalidate(false) is called at once.
        if (SC.isScreenOn(service)) {
            service.forceInvalidate(false);

            return;
        }

        if (!SC.isDeviceUnlocked(service) || screen_off_counter >= 10) {
            service.forceInvalidate(screen_off_counter == 10);

            return;
        }

        screen_off_counter++;

        handler.postDelayed(this, 1000);
    }
}
