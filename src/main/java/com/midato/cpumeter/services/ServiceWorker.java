/*
 * A foreground service that owns the DataProcessor worker, the DataReceiver and a Handler.
 * onStartCommand validates permissions, shows a loading notification and does the one-time setup
 * when no worker exists. Updates arrive through invalidateNotification, which posts to the handler
 * to tick the home screen and refresh both notification slots. forceInvalidate recomputes whether
 * data should be shown from the screen and lock state, and refreshes the worker. The static
 * instance lets receivers reach the live service.
 */
package com.midato.cpumeter.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.TheApplication;
import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.fragments.screen.HomeFragment;
import com.midato.cpumeter.receivers.DataReceiver;
import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.DataProcessor;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.helpers.NotificationHelper;
import com.midato.cpumeter.utilities.helpers.PermissionsHelper;
import com.midato.cpumeter.utilities.persistent.Settings;

public final class ServiceWorker extends Service {

    /**
     * Null until the first successful start. Non-null marks setup as done, and onDestroy wipes it
     * and sets it back to null.
     */
    private DataProcessor worker = null;
    private Handler handler;
    private DataReceiver receiver;
    /**
     * Read once during setup, so a changed configuration only applies after the service is
     * recreated.
     */
    private int notification_config;
    /**
     * Set on every successful start, and cleared in onDestroy only if it still points at this
     * service.
     */
    public static ServiceWorker instance;

    public boolean should_data_processor_run;
    public boolean running_foreground;
    /**
     * True only after a forced keyguard-locked invalidation while data should not run.
     * DataReceiver then refreshes on screen-on despite lock-screen hiding.
     */
    public boolean force_locked;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Returns without going foreground or doing any setup when validation fails.
        if (!PermissionsHelper.validatePermissionsAndVersionUpdate(this))
            return super.onStartCommand(intent, flags, startId);

        startForegroundWithNotification(NotificationHelper.makeLoadingNotification(getApplicationContext()));

        instance = this;

        if (worker == null) {
            force_locked = false;
            handler = new Handler();

            // should_data_processor_run is computed before the worker starts.
            invalidateScreenStatus(false);
            initReceiver();

            notification_config = Settings.getNotificationConfig(this);

            worker = new DataProcessor(this);
            worker.start();
        }

        forceInvalidate(false);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        try {
            // Unregistering fails if initReceiver never ran, for example after failed validation,
            // and that failure is ignored.
            unregisterReceiver(receiver);
        } catch (Exception ignore) {
        }

        if (instance == this)
            instance = null;

        if (worker != null) {
            worker.wipe();
            worker = null;
        }

        removeNotificationsByStoppingForeground();
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // A null worker here means setup never completed or the service was destroyed, so it is
        // started again.
        if (worker == null)
            restart(this);
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(DataReceiver.ACTION_STOP_SERVICE);
        filter.addAction(DataReceiver.ACTION_STOP_SECONDARY_NOTIFICATION);
        filter.addAction(DataReceiver.ACTION_NOTIFICATION_INVALIDATE);
        filter.addAction(DataReceiver.ACTION_RESTART_SERVICE);
        filter.addAction(DataReceiver.ACTION_STOP_BATTERY_NOTIFICATION);

        receiver = new DataReceiver(this);

        // Only senders holding this signature permission (the app itself, and the system) reach
        // the receiver, so other apps cannot send its actions.
        registerReceiver(receiver, filter, DataReceiver.PERMISSION, null);
    }

    public final void invalidateNotification(final Notification cpu_notification, final Notification gpu_notification, final Data data) {
        // Runs on the handler's thread, the one that ran setup in onStartCommand, so fragment and
        // notification updates happen there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops updates that arrive while the screen is off or the device should count as
                // locked.
                if (!should_data_processor_run)
                    return;

                Controller controller = ((TheApplication) getApplication()).controller;

                if (controller != null) {
                    FragmentScreen fragment = controller.getFragmentScreen();

                    if (fragment instanceof HomeFragment)
                        ((HomeFragment) fragment).tick(data);
                }

                // CPU_GPU puts CPU in the foreground slot PRIMARY_NOTI_ID and GPU in
                // SECONDARY_NOTI_ID. Any other value swaps them.
                Notification primary_notification = notification_config == Settings.NOTIFICATION_CONFIG_CPU_GPU ? cpu_notification : gpu_notification;
                Notification secondary_notification = notification_config == Settings.NOTIFICATION_CONFIG_CPU_GPU ? gpu_notification : cpu_notification;

                if (primary_notification == null)
                    return;

                // After foreground was dropped, the first real notification restores it through
                // startForeground.
                if (!running_foreground)
                    startForegroundWithNotification(primary_notification);
                else
                    NotificationHelper.invalidateNotification(ServiceWorker.this, NotificationHelper.PRIMARY_NOTI_ID, primary_notification);

                if (secondary_notification == null)
                    return;

                // The secondary slot is only posted while the secondary notification setting is
                // on.
                if (Settings.isEnabledSecondaryNotification(getApplicationContext()))
                    NotificationHelper.invalidateNotification(ServiceWorker.this, NotificationHelper.SECONDARY_NOTI_ID, secondary_notification);
            }
        });
    }

    public final void forceInvalidate(boolean forcekeyguardlocked) {
        invalidateScreenStatus(forcekeyguardlocked);

        if (worker == null)
            return;

        // Before Oreo, with lock-screen hiding on and data not allowed, notifications are removed
        // unless the call forces the keyguard-locked state.
        if (!should_data_processor_run && !SC.isGTEOreo() && Settings.getHideOnLockScreen(this))
            if (!forcekeyguardlocked)
                removeNotificationsByStoppingForeground();

        worker.refresh();

        // For example, forcekeyguardlocked true with the screen off leaves
        // should_data_processor_run false, so force_locked becomes true.
        force_locked = should_data_processor_run ? false : forcekeyguardlocked;
    }

    public final void stopSecondaryNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NotificationHelper.SECONDARY_NOTI_ID);
    }

    public static void restart(Context context) {
        if (SC.isMyServiceRunning(ServiceWorker.class, context))
            context.stopService(new Intent(context, ServiceWorker.class));

        SC.startService(context, new Intent(context, ServiceWorker.class));
    }

    private void invalidateScreenStatus(boolean forcekeyguardlocked) {
        // For example, before Oreo with hiding on, the screen on and the device locked give false,
        // unless forcekeyguardlocked is true.
        if (!SC.isGTEOreo() && Settings.getHideOnLockScreen(this))
            should_data_processor_run = SC.isScreenOn(this) && (SC.isDeviceUnlocked(this) || forcekeyguardlocked);
        else
            should_data_processor_run = SC.isScreenOn(this);
    }

    private void startForegroundWithNotification(Notification notification) {
        running_foreground = true;

        startForeground(NotificationHelper.PRIMARY_NOTI_ID, notification);
    }

    private void removeNotificationsByStoppingForeground() {
        // Cancels the secondary notification as well, because stopForeground only removes the
        // primary one.
        stopSecondaryNotification();

        running_foreground = false;

        // Passing true also removes the foreground notification PRIMARY_NOTI_ID.
        stopForeground(true);
    }
}
