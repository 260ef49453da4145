/*
 * Handles system broadcasts that arrive without the service running. After boot or an app update,
 * it checks permissions and restarts the service if start on boot is enabled. When the user
 * unlocks with lock-screen hiding on, and the service was not force-stopped, it refreshes the
 * running service or starts it.
 */
package com.midato.cpumeter.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.midato.cpumeter.services.ServiceWorker;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.helpers.PermissionsHelper;
import com.midato.cpumeter.utilities.persistent.AppState;
import com.midato.cpumeter.utilities.persistent.Settings;

public final class SystemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // Nothing is started when the permission or version check fails.
                if (!PermissionsHelper.validatePermissionsAndVersionUpdate(context))
                    return;

                if (Settings.getStartOnBoot(context))
                    ServiceWorker.restart(context);

                break;
            case Intent.ACTION_USER_PRESENT:
                if (!Settings.getHideOnLockScreen(context))
                    return;

                if (AppState.isForcedStopped(context))
                    return;

                // instance is checked as well, because it is only set once onStartCommand passes
                // validation and goes foreground.
                if (SC.isMyServiceRunning(ServiceWorker.class, context) && ServiceWorker.instance != null) {
                    ServiceWorker.instance.forceInvalidate(false);
                } else {
                    Intent service_intent = new Intent(context, ServiceWorker.class);

                    SC.startService(context, service_intent);
                }

                break;
        }
    }
}
