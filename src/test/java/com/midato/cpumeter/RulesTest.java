/*
 * Checks the app's rules under Robolectric without launching the activity. It reads SoC
 * temperatures from a set of files and matches SoC data to the build's brand and model. It
 * converts temperatures and picks the update interval from stored settings. It also builds the CPU
 * notification's title, text, icon, visibility and colour flag from a Data sample. Settings are
 * written through the real Settings class into the test application, and the static
 * DataProcessor.battery_temp is set only around one notification build.
 */
package com.midato.cpumeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;

import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.DataProcessor;
import com.midato.cpumeter.utilities.features.SOCData;
import com.midato.cpumeter.utilities.features.SOCTemp;
import com.midato.cpumeter.utilities.helpers.LevelHelper;
import com.midato.cpumeter.utilities.helpers.NotificationHelper;
import com.midato.cpumeter.utilities.persistent.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application serves as the Context for every Settings read and write here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void socTempReadsEveryKernelScaleAndTakesTheHottest() throws Exception {
        // Each value goes to its own file in a fresh temp directory, and the set collects their
        // paths.
        File dir = Files.createTempDirectory("thermal").toFile();
        String[] values = {"45000", "520", "38", "junk"};
        HashSet<String> paths = new HashSet<>();
        for (int i = 0; i < values.length; i++) {
            File file = new File(dir, "temp" + i);
            Files.write(file.toPath(), Arrays.asList(values[i]));
            paths.add(file.getPath());
        }
        // The asserts expect 45000 to read as 45 and 520 as 52, the unparsable junk to be passed
        // over, and the hottest, 52, to win.
        assertEquals(52, SOCTemp.getSOCTemp(paths));

        paths.remove(new File(dir, "temp1").getPath());
        // Without the 520 file, the 45 read from 45000 is the hottest.
        assertEquals(45, SOCTemp.getSOCTemp(paths));
        // A set holding only a missing file gives 0.
        assertEquals(0, SOCTemp.getSOCTemp(new HashSet<>(Arrays.asList(dir + "/none"))));
    }

    @Test
    public void socDataMatchesBrandAndModel() {
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("MI 8");
        assertTrue(SOCData.getJSONData().contains("\"name\":\"Snapdragon 845\""));

        // The brand is cut from the model first.
        ShadowBuild.setBrand("google");
        ShadowBuild.setModel("Google Pixel 2");
        assertTrue(SOCData.getJSONData().contains("\"name\":\"Snapdragon 835\""));
    }

    @Test
    public void temperatureUnitsAndUpdateIntervals() {
        assertEquals(45, Settings.getDegreesInRightUnit(app, 45));
        Settings.setInt(app, Settings.pref_temp, Settings.TEMPERATURE_F);
        // 45 °C is exactly 113 °F; 37 °C is 98.6 °F, so 99 shows the result is rounded, not
        // truncated.
        assertEquals(113, Settings.getDegreesInRightUnit(app, 45));
        assertEquals(99, Settings.getDegreesInRightUnit(app, 37));

        // 1500 ms is the default, and the unrecognised stored value 12 falls back to it.
        assertEquals(1500, Settings.getUpdateValue(app));
        Settings.setInt(app, Settings.pref_update_interval, Settings.UPDATE_INTERVAL_M250);
        assertEquals(250, Settings.getUpdateValue(app));
        Settings.setInt(app, Settings.pref_update_interval, 12);
        assertEquals(1500, Settings.getUpdateValue(app));
    }

    @Test
    public void cpuNotificationTextAndIcon() {
        Data data = new Data();
        data.cpu_cores = 2;
        data.cpu_core_utilization = new int[] {80, 20};
        data.cpu_utilization = 50;
        data.available_memory = 2048;
        data.soc_temp = 40;
        data.battery_temp = 30;
        // The static copy is set as well as the sample's field, then reset to 0 right after the
        // build so later tests don't see it.
        DataProcessor.battery_temp = 30;
        data.cpu_current_avg_frequency = 1850;
        data.cpu_current_max_frequency = 2400;
        data.top_process_name = "";

        Notification notification = NotificationHelper.makeCPUNotification(app, data);
        DataProcessor.battery_temp = 0;
        assertEquals("50% (80% 20%)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // 2048 MB shows as 2.0GB, and the average of 1850 MHz shows as 1.9 GHz.
        assertEquals("CPU:40°C Battery:30°C RAM:2.0GB 1.9 GHz", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LevelHelper.utilization(12), notification.getSmallIcon().getResId());
        assertEquals(Notification.VISIBILITY_SECRET, notification.visibility);
        assertTrue(!notification.extras.getBoolean(Notification.EXTRA_COLORIZED));

        Settings.setInt(app, Settings.pref_freq, Settings.FREQUENCY_CURRENT_MAX);
        Settings.setInt(app, Settings.pref_notification_icon_style, Settings.NOTIFICATION_ICON_STYLE_TEXT);
        Settings.setHideOnLockScreen(app, false);
        Settings.setColorizedNotification(app, true);
        data.available_memory = 1024;
        data.soc_temp = 0;
        data.battery_temp = 0;
        notification = NotificationHelper.makeCPUNotification(app, data);
        // With both temperatures 0 their parts are left out, 1024 MB stays in MB, and the current
        // maximum, 2400 MHz, shows as 2.4 GHz.
        assertEquals("RAM:1024MB 2.4 GHz", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The text icon style picks the icon from the overall utilization, 50.
        assertEquals(LevelHelper.cpuUtilization(50), notification.getSmallIcon().getResId());
        // Not hiding on the lock screen turns the visibility from SECRET into PRIVATE.
        assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility);
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_COLORIZED));

        // For each of the three icon families, levels this far apart must map to different icons.
        assertNotEquals(LevelHelper.utilization(0), LevelHelper.utilization(24));
        assertNotEquals(LevelHelper.cpuUtilization(10), LevelHelper.cpuUtilization(90));
        assertNotEquals(LevelHelper.gpuUtilization(10), LevelHelper.gpuUtilization(90));
    }
}
