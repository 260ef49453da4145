/*
 * Builds and posts the app's status-bar notifications: a CPU readout, a GPU readout, a loading
 * placeholder and a battery-temperature warning. Every make* method starts from getBuilder, which
 * applies the shared flags on channel NC_COMMON_ID, then fills in title, text, color and icons
 * from a Data snapshot and Settings. Callers pass the result to invalidateNotification with one of
 * the ID constants, so a later post replaces the earlier one. The CPU and GPU builders return null
 * when their notification is turned off. createNotificationChannels sets up the shared channel on
 * Oreo and later, and the static flag active_battery_temp records whether the battery warning is
 * currently posted.
 */
package com.midato.cpumeter.utilities.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.NotificationCompat;

import com.midato.cpumeter.R;
import com.midato.cpumeter.TheActivity;
import com.midato.cpumeter.receivers.DataReceiver;
import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.Settings;

@SuppressWarnings("ConstantConditions")
public final class NotificationHelper {
    /**
     * Each kind of notification has a fixed ID, so posting under an ID replaces the notification
     * already shown there instead of adding another.
     */
    public static final int PRIMARY_NOTI_ID = 4426135;
    public static final int SECONDARY_NOTI_ID = 4426136;
    /**
     * Channel ID shared by getBuilder and createNotificationChannels, so every notification built
     * here lands in the one channel created below.
     */
    public static final String NC_COMMON_ID = "4426135";
    public static final int BATTERY_TEMP_NOTI_ID = 4426137;
    /**
     * Set only after the battery warning is posted and cleared after it is cancelled, so cancel
     * runs only when a warning was shown; static, so it is shared by every call in the process.
     */
    private static boolean active_battery_temp = false;

    /**
     * Any exception from looking up the service or from notify is logged and swallowed, so a
     * failed post never reaches the caller.
     */
    public static void invalidateNotification(Context context, int type, Notification n) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(type, n);
        }
        catch(Exception e) {
            SC.log("ERROR: " + e);
        }
    }

    /**
     * The raw temp is compared with 45 before any unit conversion. For example, 46 posts the
     * warning (if enabled) and sets the flag, a later 45 cancels it and clears the flag, and a
     * further 40 does nothing. When the setting is off, a reading above 45 leaves both the
     * notification and the flag as they were.
     */
    public static void invalidateBatteryTempNotification(Context context, int temp) {
        if(temp > 45) {
            if(Settings.isEnabledBatteryNotification(context)) {
                NotificationHelper.invalidateNotification(context, BATTERY_TEMP_NOTI_ID,
                        NotificationHelper.makeBatteryNotification(context, temp));

                active_battery_temp = true;
            }
        }
        else if(active_battery_temp) {
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(BATTERY_TEMP_NOTI_ID);

            active_battery_temp = false;
        }
    }

    /**
     * The disable action sends ACTION_STOP_BATTERY_NOTIFICATION with request code 2. That code
     * differs from the codes 0 and 1 used by the other pending intents here.
     */
    public static Notification makeBatteryNotification(Context context, int temp) {
        NotificationCompat.Builder notification_builder = getBuilder(context);
        Intent intent = new Intent(DataReceiver.ACTION_STOP_BATTERY_NOTIFICATION);
        PendingIntent intDisable = PendingIntent.getBroadcast(context, 2, intent, 0);

        // Overrides the ongoing flag set by getBuilder, so the user can swipe this warning away.
        notification_builder.setOngoing(false);
        notification_builder.setContentTitle(SC.res.getString(R.string.notification_battery_title) +
                Settings.getDegreesInRightUnit(context, temp) + Settings.getTemperatureString(context));

        notification_builder.setContentText(SC.res.getString(R.string.notification_battery_text));
        notification_builder.setColor(SC.Color.ORANGE);
        notification_builder.setSmallIcon(R.drawable.ic_battery_alert_white_24dp);
        notification_builder.setLargeIcon(BitmapFactory.decodeResource(SC.res, R.mipmap.icon_rectangle));

        // Before Lollipop the white variant of the delete icon is used; from Lollipop on, the
        // plain one.
        notification_builder.addAction(SC.isGTELollipop() ?
                        R.drawable.ic_delete_24dp : R.drawable.ic_delete_white_24dp,
                SC.res.getString(R.string.notification_disable_battery_notification), intDisable);

        return notification_builder.build();
    }

    /**
     * Placeholder with the app name and a loading text. Its small icon is drawn at level 0 because
     * there is no reading yet.
     */
    public static Notification makeLoadingNotification(Context context) {
        NotificationCompat.Builder notification_builder = getBuilder(context);

        notification_builder.setContentTitle(SC.res.getString(R.string.app_name));
        notification_builder.setContentText(SC.res.getString(R.string.notification_loading_text));
        notification_builder.setColor(SC.Color.BLUE);

        switch(Settings.getNotificationIconStyle(context)) {
            case Settings.NOTIFICATION_ICON_STYLE_BAR:
                // The bar style uses the generic level icons. Every other value uses the
                // CPU-specific set, both at level 0.
                notification_builder.setSmallIcon(LevelHelper.utilization(0));
                break;
            default:
                notification_builder.setSmallIcon(LevelHelper.cpuUtilization(0));
                break;
        }

        notification_builder.setLargeIcon(BitmapFactory.decodeResource(SC.res,
                R.mipmap.icon_rectangle));

        return notification_builder.build();
    }

    /**
     * Title priority: the top process name if valid, else total and per-core utilization, else
     * active cores out of total cores. The text joins the SoC and battery temperatures, free RAM
     * and CPU frequency.
     */
    public static Notification makeCPUNotification(Context c, Data data) {
        if(!Settings.isEnabledCPUNotification(c))
            return null;

        // One StringBuilder is used first for the title and then, after being cleared, for the
        // text.
        StringBuilder builder = new StringBuilder(128);

        NotificationCompat.Builder notification_builder = getBuilder(c);
        Intent intRemove = new Intent(DataReceiver.ACTION_STOP_SERVICE);
        Intent intReturn = SC.INTENT.makeIntent(c, TheActivity.class);

        // The activity intent uses request code 0 while the GPU notification uses 1, so the two
        // content intents to the same activity are kept as separate PendingIntents.
        PendingIntent intShowActivity = PendingIntent.getActivity(c, 0, intReturn, 0);
        // The CPU and GPU remove actions both use request code 0 and the same action, so they
        // resolve to the same broadcast.
        PendingIntent intCancelNotification = PendingIntent.getBroadcast(c, 0, intRemove, 0);

        String title;
        if(data.isValidCPUTopProcessName())
            title = data.top_process_name;
        else {
            if(data.isValidCPUUtilization()) {
                // Index 0 of cpu_core_utilization is read unconditionally. For example, total 37
                // with cores {50, 20, 40, 38} gives "37% (50% 20% 40% 38%)".
                builder.append(Integer.toString(data.cpu_utilization));
                builder.append("% (");
                builder.append(Integer.toString(data.cpu_core_utilization[0]));
                builder.append("%");

                for(int i = 1; i < data.cpu_core_utilization.length; ++i) {
                    builder.append(" ");
                    builder.append(Integer.toString(data.cpu_core_utilization[i]));
                    builder.append("%");
                }

                builder.append(")");

                title = builder.toString();
            }
            else
                title = SC.res.getString(R.string.pg_cpu_active_cores) +
                        ": " + data.cpu_active_cores + " " +
                        SC.res.getString(R.string.pg_cpu_active_cores_of) +
                        " " + data.cpu_cores;
        }

        // Clears the title characters so the text starts empty.
        builder.setLength(0);

        // With a SoC temperature of 52 in Celsius, this part reads "CPU:52" plus the unit string
        // and a space.
        if(data.isValidSOCTemp()) {
            builder.append("CPU:");
            builder.append(Settings.getDegreesInRightUnit(c, data.soc_temp));
            builder.append(Settings.getTemperatureString(c));
            builder.append(' ');
        }

        // A battery_temp of exactly 0 is treated as no reading and left out.
        if(data.battery_temp != 0) {
            builder.append(SC.res.getString(R.string.notification_battery) +
                    ":" + Settings.getDegreesInRightUnit(c, data.battery_temp) + Settings.getTemperatureString(c));
        }

        // The extra space is added only when a temperature part was written, so the RAM part
        // starts the text when no temperature is known.
        if(builder.length() != 0) {
            builder.append(" ");
        }

        // available_memory is in MB. For example, 1536 gives "RAM:1.5GB", while exactly 1024 gives
        // "RAM:1024MB". String.format uses the default locale, so the decimal mark may be a comma.
        if(data.available_memory > 1024) {
            builder.append("RAM:" + String.format("%.1f", data.available_memory / 1024F) + "GB");
        }
        else {
            builder.append("RAM:" + data.available_memory + "MB");
        }

        if(data.isValidCPUFrequency()) {
            //current Frequency
            builder.append(' ');
            // FREQUENCY_AVERAGE shows the average frequency and anything else the maximum.
            // MHz / 1000 gives GHz, e.g. 1850 -> "1.9 GHz".
            int frequency = Settings.getFrequency(c) == Settings.FREQUENCY_AVERAGE ?
                    data.cpu_current_avg_frequency : data.cpu_current_max_frequency;

            builder.append(String.format("%.1f GHz", frequency / 1000F));
        }

        String text = builder.toString();

        // CPU_GPU gives the CPU notification default priority. The GPU one uses GPU_CPU instead,
        // so at most one of the two gets default priority.
        notification_builder.setPriority(
                Settings.getNotificationConfig(c) == Settings.NOTIFICATION_CONFIG_CPU_GPU ?
                        NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_LOW);

        // Tapping the notification body opens TheActivity.
        notification_builder.setContentIntent(intShowActivity);

        notification_builder.addAction(SC.isGTELollipop() ?
                        R.drawable.ic_delete_24dp : R.drawable.ic_delete_white_24dp,
                SC.res.getString(R.string.notification_remove), intCancelNotification);

        notification_builder.setContentTitle(title);
        notification_builder.setContentText(text);

        notification_builder.setColor(SC.Color.BLUE);

        // Whether the background is colorized follows the stored setting, which PurchaseHelper
        // turns on after the matching purchase.
        notification_builder.setColorized(Settings.isColorizedNotification(c));

        // The bar style maps 0–100% onto levels 0–24 by multiplying by 0.24 and rounding, so 50%
        // becomes 12 and 100% becomes 24. The CPU icon set takes the percentage directly. An
        // invalid reading counts as 0.
        switch(Settings.getNotificationIconStyle(c)) {
            case Settings.NOTIFICATION_ICON_STYLE_BAR:
                notification_builder.setSmallIcon(LevelHelper.utilization(
                        Math.round(0.24f * (data.isValidCPUUtilization() ? data.cpu_utilization : 0F))
                ));
                break;
            default:
                notification_builder.setSmallIcon(LevelHelper.cpuUtilization(data.isValidCPUUtilization() ?
                        data.cpu_utilization : 0));
                break;
        }
        // The drawn per-core bitmap is used only with a valid utilization; otherwise the app icon
        // is shown.
        notification_builder.setLargeIcon(data.isValidCPUUtilization() ?
                makeCPUBitmap(data) : BitmapFactory.decodeResource(SC.res, R.mipmap.icon_rectangle));

        return notification_builder.build();
    }

    /**
     * Same layout as the CPU notification, but it shows GPU load and frequency in red. Its
     * priority rule is the mirror of the CPU one.
     */
    public static Notification makeGPUNotification(Context c, Data data) {
        if(!Settings.isEnabledGPUNotification(c))
            return null;

        NotificationCompat.Builder notification_builder = getBuilder(c);
        Intent intRemove = new Intent(DataReceiver.ACTION_STOP_SERVICE);
        Intent intReturn = SC.INTENT.makeIntent(c, TheActivity.class);

        // Request code 1 keeps this content intent apart from the CPU one, which uses 0.
        PendingIntent intShowActivity = PendingIntent.getActivity(c, 1, intReturn, 0);
        PendingIntent intCancelNotification = PendingIntent.getBroadcast(c, 0, intRemove, 0);

        notification_builder.setPriority(
                Settings.getNotificationConfig(c) == Settings.NOTIFICATION_CONFIG_GPU_CPU ?
                        NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_LOW);

        notification_builder.setContentIntent(intShowActivity);

        notification_builder.addAction(SC.isGTELollipop() ?
                        R.drawable.ic_delete_24dp : R.drawable.ic_delete_white_24dp,
                SC.res.getString(R.string.notification_remove),
                intCancelNotification);

        // The frequency line is set only when both load and frequency are valid. With valid load
        // but no frequency, the text stays unset.
        if(data.isValidGPUUtilization()) {
            notification_builder.setContentTitle(SC.res.getString(R.string.notification_gpu_load) +
                    ": " + data.gpu_utilization + "%");

            if(data.isValidGPUFrequency())
                notification_builder.setContentText(
                        SC.res.getString(R.string.notification_gpu_frequency) +
                                ": " + data.gpu_current_frequency + " MHz");
        }
        else {
            notification_builder.setContentTitle(
                    SC.res.getString(R.string.notification_gpu_cannot_read_data));

            notification_builder.setContentText(
                    SC.res.getString(R.string.notification_gpu_cannot_read_data_desc));
        }

        notification_builder.setColor(SC.Color.RED);

        notification_builder.setColorized(Settings.isColorizedNotification(c));

        switch(Settings.getNotificationIconStyle(c)) {
            case Settings.NOTIFICATION_ICON_STYLE_BAR:
                // The same 0.24 scaling as the CPU bar icon, so a load of 75 gives round(18.0) =
                // 18.
                notification_builder.setSmallIcon(LevelHelper.utilization(Math.round(0.24f *
                        (data.isValidGPUUtilization() ? data.gpu_utilization : 0F))));
                break;
            default:
                notification_builder.setSmallIcon(LevelHelper.gpuUtilization(data.isValidGPUUtilization() ?
                        data.gpu_utilization : 0));
                break;
        }
        notification_builder.setLargeIcon(data.isValidGPUUtilization() ?
                makeGPUBitmap(data) :
                BitmapFactory.decodeResource(SC.res, R.mipmap.icon_rectangle));

        return notification_builder.build();
    }

    /**
     * Draws a square large icon, 40 dp from Lollipop on and 64 dp before, with one vertical column
     * per core. Each column is lighter for the idle share at the top and darker for the load at
     * the bottom. A border and the centred total percentage are drawn on top.
     */
    private static Bitmap makeCPUBitmap(Data data) {
        final int size = SC.isGTELollipop() ? 40 : 64;
        final int border_size = SC.getPXByDP(2);

        final int level_color = Color.rgb(37, 67, 175);
        final int level_color_2 = Color.rgb(26, 47, 124);

        Bitmap b = Bitmap.createBitmap(
                SC.getPXByDP(size),
                SC.getPXByDP(size),
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        Paint paint = SC.getPaint();

        float level_remaining;

        int left = 0;
        // Integer division drops the remainder; for example, 80 px across 3 cores gives 26 px per
        // column.
        int size_of_single_core = (int)(c.getWidth() / data.cpu_cores);

        // Columns run from the highest core index on the left to core 0 on the right.
        for(int i = data.cpu_cores - 1; i >= 0; --i) {
            // A core at 25% load gives 0.75, so the top 75% of its column is light and the bottom
            // 25% dark.
            level_remaining = (100 - data.cpu_core_utilization[i]) / 100F;

            // Core 0 is drawn last and takes whatever width is left, 80 − 52 = 28 px in the
            // example, so the columns always reach the right edge.
            if(i == 0)
                size_of_single_core = c.getWidth() - left;

            paint.setColor(level_color);

            c.drawRect(left, 0, left + size_of_single_core,
                    level_remaining * c.getHeight(), paint);

            paint.setColor(level_color_2);

            c.drawRect(left, level_remaining * c.getHeight(),
                    left + size_of_single_core, c.getHeight(), paint);

            left += size_of_single_core;
        }

        // The border is drawn with the paint color still set to level_color_2 from the last
        // column, in four strips of border_size: top, right, left and bottom.
        c.drawRect(0, 0, c.getWidth(), border_size, paint);
        c.drawRect(c.getWidth() - border_size, border_size, c.getWidth(), c.getHeight() - border_size, paint);
        c.drawRect(0, border_size, border_size, c.getHeight() - border_size, paint);

        c.drawRect(0, c.getHeight() - border_size, c.getWidth(), c.getHeight(), paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        // The text size is 0.3125 of the icon size, truncated: 40 gives 12 sp and 64 gives 20 sp.
        paint.setTextSize(SC.getPXBySP((int)(size * 0.3125)));

        // Shifting right by one halves the width, which centres the text; its baseline sits at 60%
        // of the height.
        c.drawText(data.cpu_utilization + "%", c.getWidth() >> 1, c.getHeight() * 0.6F, paint);

        return b;
    }

    /**
     * A single-column version of makeCPUBitmap in red, filled from gpu_utilization alone.
     */
    private static Bitmap makeGPUBitmap(Data data) {
        final int size = SC.isGTELollipop() ? 40 : 64;
        final int border_size = SC.getPXByDP(2);
        final int level_color = Color.rgb(213, 16, 16);
        final int level_color_2 = Color.rgb(140, 0, 0);

        Bitmap b = Bitmap.createBitmap(
                SC.getPXByDP(size),
                SC.getPXByDP(size),
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        Paint paint = SC.getPaint();

        float level_remaining;
        int size_x = c.getWidth();

        // A load of 30 gives 0.7, so the top 70% is drawn in the lighter red.
        level_remaining = (100 - data.gpu_utilization) / 100F;

        paint.setColor(level_color);
        c.drawRect(0, 0, size_x, level_remaining * c.getHeight(), paint);
        paint.setColor(level_color_2);
        c.drawRect(0, level_remaining * c.getHeight(), size_x, c.getHeight(), paint);

        c.drawRect(0, 0, c.getWidth(), border_size, paint);
        c.drawRect(c.getWidth() - border_size, border_size, c.getWidth(), c.getHeight() - border_size, paint);
        c.drawRect(0, border_size, border_size, c.getHeight() - border_size, paint);

        c.drawRect(0, c.getHeight() - border_size, c.getWidth(), c.getHeight(), paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setTextSize(SC.getPXBySP((int)(size * 0.3125)));

        c.drawText(data.gpu_utilization + "%", c.getWidth() >> 1, c.getHeight() * 0.6F, paint);

        return b;
    }

    /**
     * Base for every notification here: ongoing, not bridged to other devices, and without a
     * timestamp. Callers override fields as needed.
     */
    private static NotificationCompat.Builder getBuilder(Context c) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, NC_COMMON_ID);

        builder.setOngoing(true);
        builder.setLocalOnly(true);
        builder.setShowWhen(false);

        // Secret visibility, which hides the notification on a secure lock screen, is set only
        // from Lollipop on and only when the hide setting is on; otherwise the default visibility
        // stays.
        if(SC.isGTELollipop()) {
            if(Settings.getHideOnLockScreen(c)) {
                builder.setVisibility(Notification.VISIBILITY_SECRET);
            }
        }

        return builder;
    }

    /**
     * Does nothing before Oreo. On Oreo and later, the channel is deleted and then created again
     * under the same ID, with no badge, no lights, no vibration and no sound.
     */
    public static void createNotificationChannels(Context context) {
        if(!SC.isGTEOreo())
            return;

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Resources r = context.getResources();

        NotificationChannel notificationChannel = new NotificationChannel(
                NC_COMMON_ID,
                r.getString(R.string.nc_common),
                NotificationManager.IMPORTANCE_DEFAULT);

        notificationChannel.setShowBadge(false);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        // A null sound and null attributes make the channel silent.
        notificationChannel.setSound(null, null);

        notificationManager.deleteNotificationChannel(NC_COMMON_ID);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
