/*
 * Checks the background service through the shared host. It covers the foreground notification
 * while loading and after samples arrive, the second notification and the broadcasts that remove
 * it or restart the service, and the battery temperature alert. It also covers pausing while
 * locked, starting on boot and on unlock, and the statistics written. Notifications are read back
 * by id from the shadow NotificationManager. Broadcasts go through the host so the app's receivers
 * run as they would on a device.
 */
package com.midato.cpumeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.midato.cpumeter.services.ServiceWorker;
import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.helpers.NotificationHelper;
import com.midato.cpumeter.utilities.persistent.Settings;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ServiceTest extends AppTest {

    /**
     * Returns the notification posted under this id, or null when none is showing.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * String.valueOf gives "null" rather than failing when the notification has no title.
     */
    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Battery intents carry temperature in tenths of a degree Celsius, so 460 means 46.0 °C.
     */
    private static Intent battery(int tenths) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths);
    }

    @Test
    public void loadingThenCpuNotificationAndItsRemoveAction() throws Exception {
        startedBefore();
        // Title setting 1 makes the title the utilization, which is what the pattern below
        // expects.
        Settings.setInt(host.app, Settings.pref_title, 1);
        TheActivity activity = host.launch();
        ServiceWorker service = host.service();
        // Before the first sample, the foreground notification only says it is loading.
        assertEquals("Loading…", String.valueOf(shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT)));

        host.pump(2500);
        // The title is the overall percentage followed by per-core values in brackets, e.g. "50%
        // (80% 20%)".
        assertTrue(title(notification(NotificationHelper.PRIMARY_NOTI_ID)).matches("\\d+% \\(.*\\)"));

        // The Remove action shows a toast, ends the service and finishes the activity.
        assertTrue(host.notificationAction("Remove"));
        host.pump(100);
        assertEquals(activity.getString(R.string.notification_remove_toast), ShadowToast.getTextOfLatestToast());
        assertNull(host.service());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondNotificationFollowsConfigAndStsnRemovesIt() {
        startedBefore();
        Settings.setEnabledSecondaryNotification(host.app, true);
        Settings.setInt(host.app, Settings.pref_notification_config, Settings.NOTIFICATION_CONFIG_GPU_CPU);
        // The 6 s interval keeps the service's next sample from replacing the notifications
        // injected below during this test.
        Settings.setInt(host.app, Settings.pref_update_interval, Settings.UPDATE_INTERVAL_M6000);
        host.launch();
        // The service's own first sample is posted by now; the next comes an interval later.
        host.pump(500);
        Data data = new Data();
        data.cpu_cores = 2;
        data.gpu_utilization = 30;
        data.gpu_current_frequency = 400;

        host.service().invalidateNotification(NotificationHelper.makeCPUNotification(host.app, data),
                NotificationHelper.makeGPUNotification(host.app, data), data);
        // pump(0) runs the posts queued by this call without moving time forward.
        host.pump(0);
        // With the GPU_CPU config the GPU sample titles the primary notification and the CPU
        // sample the second one; no core utilization was set, so 0 of the 2 cores count as active.
        assertEquals("GPU load: 30%", title(notification(NotificationHelper.PRIMARY_NOTI_ID)));
        assertEquals("Active cores: 0 of 2", title(notification(NotificationHelper.SECONDARY_NOTI_ID)));

        // As the Settings screen does: the option is turned off, then STSN is sent.
        Settings.setEnabledSecondaryNotification(host.app, false);
        host.broadcast(new Intent("com.midato.cpumeter.receivers.STSN"));
        host.pump(500);
        assertNull(notification(NotificationHelper.SECONDARY_NOTI_ID));

        ServiceWorker service = host.service();
        // RS restarts the service, so a different instance is running afterwards.
        host.broadcast(new Intent("com.midato.cpumeter.receivers.RS"));
        assertTrue(host.service() != null && host.service() != service);
    }

    @Test
    public void batteryAlertAboveFortyFiveAndItsDisableAction() throws Exception {
        startedBefore();
        host.launch();
        Settings.setInt(host.app, Settings.pref_temp, Settings.TEMPERATURE_F);

        host.broadcast(battery(460));
        // 46.0 °C is 114.8 °F, shown as 115°F, and the reading also marks battery temperature as
        // supported.
        assertEquals("Battery temperature: 115°F", title(notification(NotificationHelper.BATTERY_TEMP_NOTI_ID)));
        assertTrue(SupportedFeatures.isSupportedBatteryTemperature(host.app));

        host.broadcast(battery(450));
        // Exactly 45.0 °C is not above the limit, so the alert is removed.
        assertNull(notification(NotificationHelper.BATTERY_TEMP_NOTI_ID));

        host.broadcast(battery(470));
        assertNotNull(notification(NotificationHelper.BATTERY_TEMP_NOTI_ID));
        // Disable clears the alert and turns the setting off, so a later 48.0 °C posts nothing.
        assertTrue(host.notificationAction("Disable"));
        assertNull(notification(NotificationHelper.BATTERY_TEMP_NOTI_ID));
        assertFalse(Settings.isEnabledBatteryNotification(host.app));
        host.broadcast(battery(480));
        assertNull(notification(NotificationHelper.BATTERY_TEMP_NOTI_ID));
    }

    @Test
    public void samplesStopWhileLockedAndGoOnWhenUnlocked() {
        startedBefore();
        host.launch();
        host.pump(2000);

        host.lock();
        host.pump(100);
        Notification locked = notification(NotificationHelper.PRIMARY_NOTI_ID);
        host.pump(2500);
        // While locked, no new notification replaces the one seen at lock time, so the same object
        // is still posted.
        assertSame(locked, notification(NotificationHelper.PRIMARY_NOTI_ID));

        host.unlock();
        host.pump(2500);
        // After unlock, sampling resumes and a new notification object is posted.
        assertNotSame(locked, notification(NotificationHelper.PRIMARY_NOTI_ID));
    }

    @Test
    public void bootStartsTheServiceOnlyWithStartOnBoot() {
        Settings.setStartOnBoot(host.app, false);
        // With start-on-boot off, the boot broadcast leaves the service stopped.
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(host.service());

        Settings.setStartOnBoot(host.app, true);
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(host.service());
    }

    @Test
    public void unlockStartsTheServiceUnlessForceStopped() {
        // The two stored values differ by one: with -2147483647 unlock leaves the service stopped,
        // with Integer.MIN_VALUE it starts it.
        host.app.getSharedPreferences("cpuas", 0).edit().putInt("d", -2147483647).commit();
        host.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(host.service());

        host.app.getSharedPreferences("cpuas", 0).edit().putInt("d", Integer.MIN_VALUE).commit();
        host.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertNotNull(host.service());
    }

    @Test
    public void statisticsReachTheDatabaseUnderTheDevice() {
        host.launch();
        // Statistics are stored under the device's Android ID and are checked through log lines
        // under the FirebaseDatabase tag of the form "set <path> = <value>".
        String device = android.provider.Settings.Secure.getString(host.app.getContentResolver(), "android_id");

        assertTrue(ShadowLog.getLogsForTag("FirebaseDatabase").stream().anyMatch(
                log -> log.msg.equals("set /v3/" + device + "/Rate counter = 1")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseDatabase").stream().anyMatch(
                log -> log.msg.startsWith("set /v3/" + device + "/Supported features/(04) CPU temp = ")));
    }
}
