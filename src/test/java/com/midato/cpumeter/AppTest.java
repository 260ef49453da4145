package com.midato.cpumeter;

import static org.junit.Assert.assertTrue;

import com.midato.cpumeter.utilities.DataProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each test gets its own host, on a screen tall enough to lay out every row, and its service is
 * stopped at the end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = AndroidHost.ShadowEndedService.class)
public abstract class AppTest {
    protected AndroidHost host;

    @Before
    public void createHost() {
        host = new AndroidHost();
    }

    @After
    public void stopHost() {
        host.stop();
        DataProcessor.battery_temp = 0;
    }

    /** Preferences as a user who has started the app before (and seen this version's change
     * log) left them. */
    protected void startedBefore() {
        host.app.getSharedPreferences("cpuas", 0).edit().putInt("c", 86).commit();
        host.app.getSharedPreferences("cpusm", 0).edit().putInt("a", 86).commit();
    }

    /** Launches the app and closes the first start's supported-features overlay. */
    protected TheActivity launchPastFirstStart() {
        TheActivity activity = host.launch();
        assertTrue(host.tap("Close"));
        host.pump(300);
        return activity;
    }

    protected void assertShows(String text) {
        assertTrue(text + " not shown in " + host.texts(), host.find(text) != null);
    }

    protected void assertHidden(String text) {
        assertTrue(text + " shown", host.find(text) == null);
    }
}
