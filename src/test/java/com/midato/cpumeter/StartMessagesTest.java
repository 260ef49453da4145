/*
 * Robolectric tests of the dialogs the app shows at start. They launch and relaunch TheActivity
 * through the inherited host and tap dialog buttons by their labels. They check the order of the
 * start messages and the rate prompt's counter, kept under key "h" in the "cpusts" preferences.
 * They also check the Xiaomi alert that opens the app's system settings, and that turning off the
 * change-log setting keeps the change log hidden.
 */
package com.midato.cpumeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.midato.cpumeter.utilities.persistent.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class StartMessagesTest extends AppTest {

    /**
     * Gives -1 when the counter has never been written.
     */
    private int rateCounter() {
        return host.app.getSharedPreferences("cpusts", 0).getInt("h", -1);
    }

    @Test
    public void oneMessagePerStartInOrder() {
        host.launch();
        assertShows("Supported features");
        host.tap("Close");

        host.relaunch();
        assertShows("Change log");
        host.tap("Close");

        host.relaunch();
        assertHidden("Change log");
        assertNull(host.dialog());

        host.relaunch();
        assertShows("Do you like the app? Please rate it.");
        host.tap("Later");
        // Tapping Later resets the stored counter to 0.
        assertEquals(0, rateCounter());
    }

    @Test
    public void rateAnswersStoreTheCounter() {
        startedBefore();
        // The counter is seeded at 3 so that the rate prompt comes on this launch and Never can be
        // tapped.
        host.app.getSharedPreferences("cpusts", 0).edit().putInt("h", 3).commit();
        host.launch();
        host.tap("Never");
        assertEquals(0x40, rateCounter());

        // Never left the counter at 0x40 (64), so it is seeded back to 3 to bring the prompt up
        // again.
        host.app.getSharedPreferences("cpusts", 0).edit().putInt("h", 3).commit();
        TheActivity activity = host.relaunch();
        host.tap("Rate");
        assertEquals(0x40, rateCounter());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(store.getDataString().endsWith("details?id=com.midato.cpumeter"));
    }

    @Test
    public void xiaomiAlertOnceAndOpensTheAppSettings() {
        ShadowBuild.setBrand("Xiaomi");
        startedBefore();
        TheActivity activity = host.launch();
        assertShows(activity.getString(R.string.xiaomi_message));
        host.tap("System settings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.midato.cpumeter", settings.getDataString());

        host.relaunch();
        // The alert shows only once: on the next start there is no dialog.
        assertNull(host.dialog());
    }

    @Test
    public void changeLogNotShownWhenTurnedOff() {
        startedBefore();
        host.app.getSharedPreferences("cpusm", 0).edit().putInt("a", 85).commit();
        Settings.setShowChangeLog(host.app, false);
        host.launch();
        assertHidden("Change log");
    }
}
