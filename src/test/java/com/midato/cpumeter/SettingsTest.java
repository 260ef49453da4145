/*
 * Checks the Settings screen, opened by redirecting the current activity to a new
 * SettingsFragment. Rows are found by their label text, and each row's control is located by
 * climbing the view tree. Each change is checked by reading the value back through Settings and by
 * the action of the last broadcast the app sent. Where it applies, the test also checks what the
 * app shows afterwards: the CPU page's temperature, the notification title or a recreated
 * activity.
 */
package com.midato.cpumeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.midato.cpumeter.fragments.screen.SettingsFragment;
import com.midato.cpumeter.utilities.DataProcessor;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.helpers.NotificationHelper;
import com.midato.cpumeter.utilities.persistent.Settings;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

public class SettingsTest extends AppTest {

    /**
     * Redirects without going through the menu and pumps so the fragment's views exist before rows
     * are looked up.
     */
    private TheActivity openSettings() {
        TheActivity activity = host.activity();
        activity.redirect(SettingsFragment.newInstance(activity));
        host.pump(500);
        return activity;
    }

    /** The row's control: its name's row holds it. */
    private <T extends View> T control(String name, int id) {
        // Starts at the view showing the label and climbs parents until one contains a view with
        // this id, so the label must share a container with such a control, and the nearest such
        // ancestor decides which control is returned.
        View view = host.find(name);
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    /**
     * Action of the most recent broadcast the application sent; at least one must have been sent,
     * or the index is out of range.
     */
    private String lastBroadcast() {
        List<Intent> intents = shadowOf(host.app).getBroadcastIntents();
        return intents.get(intents.size() - 1).getAction();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void actionBarIsPaintedInTheScreensColourOverItsWholeHeight() {
        launchPastFirstStart();
        View bar = openSettings().findViewById(R.id.toolbar);

        // Native graphics mode makes the draw produce real pixels; the bottom-right pixel shows
        // the colour reaches the bar's full width and height.
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        assertEquals(SC.Color.BLUE, bitmap.getPixel(bar.getWidth() - 1, bar.getHeight() - 1));
    }

    @Test
    public void checkboxesStoreAndAreShownAgain() {
        launchPastFirstStart();
        TheActivity activity = openSettings();

        // Each of these options starts checked, so one click stores false.
        control("Start on boot", R.id.checkbox).performClick();
        control("Hide on lock screen", R.id.checkbox).performClick();
        control("Show change log", R.id.checkbox).performClick();
        control("Overall utilization graph", R.id.checkbox).performClick();
        assertFalse(Settings.getStartOnBoot(activity));
        assertFalse(Settings.getHideOnLockScreen(activity));
        assertFalse(Settings.getShowChangeLog(activity));
        assertFalse(Settings.getUtilizationViewStyle(activity));

        activity.onBackPressed();
        host.pump(500);
        // Reopening builds the rows again from stored values, so the box shows unchecked.
        openSettings();
        assertFalse(((CheckBox) control("Start on boot", R.id.checkbox)).isChecked());
    }

    @Test
    public void secondNotificationAndConfigSendTheirBroadcasts() {
        launchPastFirstStart();
        // Written before the screen opens, so the rows are built with this value present.
        host.app.getSharedPreferences("cpusupf", 0).edit().putInt("b", 1).commit();
        TheActivity activity = openSettings();

        control("Show second notification", R.id.checkbox).performClick();
        assertTrue(Settings.isEnabledSecondaryNotification(activity));
        // Turning the option on sends INV, and turning it off sends STSN.
        assertEquals("com.midato.cpumeter.receivers.INV", lastBroadcast());
        control("Show second notification", R.id.checkbox).performClick();
        assertEquals("com.midato.cpumeter.receivers.STSN", lastBroadcast());

        ((Spinner) control("Notifications", R.id.select)).setSelection(1);
        host.pump(300);
        assertEquals(1, Settings.getNotificationConfig(activity));
        // Selecting index 1 stores 1 and sends RS.
        assertEquals("com.midato.cpumeter.receivers.RS", lastBroadcast());
    }

    @Test
    public void temperatureUnitIsStoredAndShownOnTheCpuPage() {
        // The static battery temperature feeds the CPU page's reading and is reset to 0 once the
        // page has shown it, so later tests start from 0.
        DataProcessor.battery_temp = 30;
        launchPastFirstStart();
        TheActivity activity = openSettings();

        ((Spinner) control("Temperature unit", R.id.select)).setSelection(1);
        host.pump(300);
        assertEquals(Settings.TEMPERATURE_F, Settings.getTemperature(activity));
        assertEquals("com.midato.cpumeter.receivers.INV", lastBroadcast());

        activity.onBackPressed();
        // 2.5 s gives the CPU page a fresh sample in the new unit.
        host.pump(2500);
        DataProcessor.battery_temp = 0;
        // 30 °C × 9 / 5 + 32 = 86 °F.
        assertShows("86 °F");
    }

    @Test
    public void themeChangeRecreatesTheActivity() {
        host.app.getSharedPreferences("cpusts", 0).edit().putInt("o", 1).commit();
        launchPastFirstStart();
        TheActivity activity = openSettings();
        // The theme row is listed once the dark theme is bought; it is active here.
        activity.purchase_helper.dark_theme = true;
        activity.onBackPressed();
        host.pump(500);
        openSettings();

        ((Spinner) control("Theme", R.id.select)).setSelection(0);
        host.pump(500);
        assertTrue(Settings.isLightThemeActive(activity));
        assertNotSame(activity, ((TheApplication) host.app).controller);
    }

    /**
     * Title of the primary CPU notification, which must already be posted.
     */
    private String cpuNotificationTitle() {
        return String.valueOf(shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(NotificationHelper.PRIMARY_NOTI_ID).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void topProcessTitlesTheCpuNotificationUntilUtilizationIsChosen() {
        TheActivity activity = launchPastFirstStart();
        assertTrue(SupportedFeatures.isSupportedTopProcess(activity));
        host.pump(2500);
        // The busiest process of this machine, as the device's top names it, or none while idle.
        assertTrue(cpuNotificationTitle(), cpuNotificationTitle().matches("System( idle| - \\S+)"));

        openSettings();
        assertTrue(host.tap("Top process"));
        assertTrue(host.tap("CPU utilization"));
        // Choosing CPU utilization stores title setting 1, and the next sample switches the title
        // to the percentage pattern.
        assertEquals(1, Settings.getTitle(activity));
        host.pump(2500);
        assertTrue(cpuNotificationTitle(), cpuNotificationTitle().matches("\\d+% \\(.*\\)"));
    }
}
