/*
 * Tests the app's navigation drawer through AndroidHost. Each case first gets past the first-start
 * overlay, then opens the drawer with the home menu item and taps a row by its text. It pumps the
 * looper so that slides and fragment changes finish, then checks the current screen fragment, the
 * shown texts or the service. openDrawer asserts that the drawer ended open, so every later tap is
 * made on a drawer that shows.
 */
package com.midato.cpumeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.midato.cpumeter.fragments.screen.DonationsFragment;
import com.midato.cpumeter.fragments.screen.HomeFragment;
import com.midato.cpumeter.fragments.screen.PurchaseFragment;
import com.midato.cpumeter.fragments.screen.SettingsFragment;
import com.midato.cpumeter.services.ServiceWorker;
import com.midato.cpumeter.utilities.SC;

import org.junit.Test;

public class DrawerTest extends AppTest {

    /**
     * The home menu item opens the drawer. The 400 ms pump lets its slide finish, since
     * AndroidHost draws a frame on each step and drawing runs the slide.
     */
    private TheActivity openDrawer() {
        TheActivity activity = host.activity();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        host.pump(400);
        assertTrue(drawerLayout(activity).isDrawerOpen(Gravity.LEFT));
        return activity;
    }

    /**
     * The drawer layout is reached as the parent of the R.id.drawer view.
     */
    private static DrawerLayout drawerLayout(TheActivity activity) {
        return (DrawerLayout) activity.findViewById(R.id.drawer).getParent();
    }

    @Test
    public void rowsOpenTheirScreensAndBackReturnsHome() {
        launchPastFirstStart();
        TheActivity activity = openDrawer();
        // The row of the current screen is shown in blue, and Home is current right after launch.
        assertEquals(SC.Color.BLUE, ((TextView) host.find("Home")).getCurrentTextColor());

        host.tap("Home");
        host.pump(400);
        assertTrue(activity.getFragmentScreen() instanceof HomeFragment);
        assertTrue(!drawerLayout(activity).isDrawerOpen(Gravity.LEFT));

        // screens and rows pair by index: tapping rows[i] must leave a screen of class screens[i].
        Class<?>[] screens = {SettingsFragment.class, PurchaseFragment.class, DonationsFragment.class};
        String[] rows = {"Settings", "Purchases", "Donations"};
        for (int i = 0; i < rows.length; i++) {
            openDrawer();
            host.tap(rows[i]);
            host.pump(500);
            assertTrue(screens[i].isInstance(activity.getFragmentScreen()));
            // Home on a screen with the back arrow goes back, as back does.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            host.pump(500);
            assertTrue(activity.getFragmentScreen() instanceof HomeFragment);
        }
    }

    @Test
    public void supportedFeaturesProbesThenShowsTheChecklist() {
        TheActivity activity = launchPastFirstStart();
        ServiceWorker service = host.service();
        openDrawer();

        host.tap("Supported features");
        host.pump(2000);

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("c"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("b"));
        assertShows("GPU frequency");
        // Probing restarts the worker, so the host holds a different ServiceWorker from the one
        // taken before the tap.
        assertTrue("the service was restarted", host.service() != null && host.service() != service);
    }

    @Test
    public void changeLogAndDisclaimerCloseByDimTapAndBack() {
        TheActivity activity = launchPastFirstStart();
        openDrawer();
        host.tap("Change log");
        host.pump(400);
        assertShows("Battery temperature alert. Bug fixes.");

        // A tap on the full dim background closes the change log.
        activity.full_dim_background.performClick();
        host.pump(400);
        assertHidden("Battery temperature alert. Bug fixes.");

        openDrawer();
        host.tap("Disclaimer");
        host.pump(400);
        assertNotNull(host.find(activity.getString(R.string.disclaimer)));
        // Back closes the disclaimer and leaves Home as the screen.
        activity.onBackPressed();
        host.pump(400);
        assertNull(host.find(activity.getString(R.string.disclaimer)));
        assertTrue(activity.getFragmentScreen() instanceof HomeFragment);
    }
}
