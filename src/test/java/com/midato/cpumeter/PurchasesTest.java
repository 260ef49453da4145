/*
 * Exercises the purchase and donation screens reached from the action bar menu. A billing flow is
 * recognised by a BillingClient log line naming the product, and every flow launched in these
 * tests ends with the canceled message. Purchases are delivered by calling the activity's purchase
 * helper directly with a Purchase built from JSON. The tests then check the buy and bought views,
 * the stored settings and, for the theme, that the activity is recreated.
 */
package com.midato.cpumeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.midato.cpumeter.fragments.screen.SettingsFragment;
import com.midato.cpumeter.utilities.persistent.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

public class PurchasesTest extends AppTest {

    /**
     * Clicks the menu item with this id on the current activity and pumps so the opened screen is
     * in place before views are looked up.
     */
    private void openFromActionBar(int item_id) {
        shadowOf(host.activity()).clickMenuItem(item_id);
        host.pump(500);
    }

    /**
     * A flow counts as launched when a BillingClient log message ends with a space and the product
     * id; the space keeps " donation_3" from matching a message that ends in "monthly_donation_3".
     */
    private boolean billingFlowLaunched(String sku) {
        return ShadowLog.getLogsForTag("BillingClient").stream()
                .anyMatch(log -> log.msg.endsWith(" " + sku));
    }

    @Test
    public void buyEndsCancelledAndPreviewOpensTheImage() {
        TheActivity activity = launchPastFirstStart();
        openFromActionBar(2);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.dark_theme_buy).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.dark_theme_bought).getVisibility());

        // Tapping buy launches the dark_theme flow, which comes back canceled and shows a dialog
        // that must be dismissed with OK.
        activity.findViewById(R.id.dark_theme_buy).performClick();
        host.pump(300);
        assertTrue(billingFlowLaunched("dark_theme"));
        assertShows("The purchase was canceled.");
        host.tap("OK");

        activity.findViewById(R.id.colorized_notification_preview).performClick();
        host.pump(500);
        assertTrue(host.find("Back") != null);
        // Back closes the preview, so afterwards no view shows Back any more.
        host.tap("Back");
        host.pump(500);
        assertTrue(host.find("Back") == null);
    }

    @Test
    public void aReportedPurchaseShowsBoughtAndSwitchesTheTheme() throws Exception {
        TheActivity activity = launchPastFirstStart();
        openFromActionBar(2);

        // Only a test reports a purchase: the billing stand-in never does.
        activity.purchase_helper.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(
                new Purchase("{\"productId\":\"colorized_notification\",\"purchaseToken\":\"t1\"}", "")));
        host.pump(300);
        // Reporting the colorized_notification product flips its row to bought and stores the
        // option as on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.colorized_notification_bought).getVisibility());
        assertTrue(Settings.isColorizedNotification(activity));

        activity.findViewById(R.id.colorized_notification_bought).performClick();
        host.pump(500);
        assertTrue(activity.getFragmentScreen() instanceof SettingsFragment);
        assertShows("Colorized notification");

        activity.purchase_helper.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(
                new Purchase("{\"productId\":\"dark_theme\",\"purchaseToken\":\"t2\"}", "")));
        host.pump(500);
        assertTrue(Settings.isDarkThemeActive(activity));
        // Activating the dark theme recreates the activity, so the application's controller is no
        // longer this instance.
        assertNotSame(activity, ((TheApplication) host.app).controller);
    }

    @Test
    public void donationsConfirmThenLaunchTheMatchingProduct() {
        TheActivity activity = launchPastFirstStart();
        openFromActionBar(1);
        assertShows("Amount: 5 USD");

        ((SeekBar) activity.findViewById(R.id.seek_bar)).setProgress(2);
        assertShows("Amount: 3 USD");

        host.tap("One time");
        assertShows("Donate this amount once?");
        host.tap("Cancel");
        // Cancel in the confirmation must not start any billing flow.
        assertTrue(!billingFlowLaunched("donation_3"));

        host.tap("One time");
        host.tap("OK");
        host.pump(300);
        assertTrue(billingFlowLaunched("donation_3"));
        assertShows("The purchase was canceled.");
        host.tap("OK");

        host.tap("Monthly");
        assertShows("Donate this amount every month?");
        host.tap("OK");
        host.pump(300);
        // The monthly choice launches the product whose id is the one-time id prefixed with
        // monthly_.
        assertTrue(billingFlowLaunched("monthly_donation_3"));
    }
}
