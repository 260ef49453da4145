/*
 * Wraps the Play Billing client for one TheActivity. It connects when constructed, restores owned
 * items once setup succeeds, launches flows for one-time donations, monthly subscriptions and two
 * unlockable features, and reacts to finished purchases. Each list of purchases goes through
 * invalidatePurchases, which consumes one-time donations and turns on dark_theme or
 * colorized_notification, telling the current screen if it implements IPurchase. Launch results
 * and failed updates are turned into user alerts by handleResponseCode. onDestroy ends the
 * connection.
 */
package com.midato.cpumeter.utilities.helpers;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.midato.cpumeter.R;
import com.midato.cpumeter.TheActivity;
import com.midato.cpumeter.TheApplication;
import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.interfaces.IPurchase;
import com.midato.cpumeter.utilities.SA;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.Settings;

import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public final class PurchaseHelper implements BillingClientStateListener, PurchasesUpdatedListener,
        ConsumeResponseListener, PurchaseHistoryResponseListener {

    /**
     * purchaseDonation indexes this array directly, so its argument must be in the range 0–9.
     */
    private final String[] DONATIONS = new String[] {
            "donation_1",
            "donation_2",
            "donation_3",
            "donation_4",
            "donation_5",
            "donation_6",
            "donation_7",
            "donation_8",
            "donation_9",
            "donation_10"
    };
    /**
     * subscribeDonation indexes this array directly, so its argument must be in the range 0–9.
     * These SKUs contain "monthly_", so they are logged as "Donation". They do not start with
     * "donation_", so invalidatePurchases does not consume them.
     */
    private final String[] SUBS_DONATIONS = new String[] {
            "monthly_donation_1",
            "monthly_donation_2",
            "monthly_donation_3",
            "monthly_donation_4",
            "monthly_donation_5",
            "monthly_donation_6",
            "monthly_donation_7",
            "monthly_donation_8",
            "monthly_donation_9",
            "monthly_donation_10"
    };
    private final String DARK_THEME = "dark_theme";
    private final String COLORIZED_NOTIFICATION = "colorized_notification";

    private BillingClient billing_client;
    /**
     * Both flags start from the stored settings and are only ever set to true here, when a
     * matching purchase is seen.
     */
    public boolean dark_theme;
    public boolean colorized_notification;

    private TheActivity controller;

    public PurchaseHelper(TheActivity controller_activity) {
        dark_theme = Settings.isDarkThemeActive(controller_activity);
        colorized_notification = Settings.isColorizedNotification(controller_activity);
        controller = controller_activity;

        // This object is both the purchase listener and the connection listener. startConnection
        // returns at once, and the result arrives in onBillingSetupFinished.
        billing_client = BillingClient.newBuilder(controller).setListener(this).build();
        billing_client.startConnection(this);
    }

    public final void onDestroy() {
        try {
            // Any exception from ending the connection is swallowed, so teardown never throws.
            billing_client.endConnection();
        }
        catch (Exception e) {}
    }

    @Override
    public final void onBillingSetupFinished(int resultCode) {
        // When setup succeeds, purchases cached on the device are applied at once, then the
        // purchase history is requested asynchronously. Both paths go through invalidatePurchases,
        // and setting a flag to true again has no further effect on it.
        if (resultCode != BillingClient.BillingResponse.OK)
            return;

        Purchase.PurchasesResult result_inapp =
                billing_client.queryPurchases(BillingClient.SkuType.INAPP);

        invalidatePurchases(result_inapp.getPurchasesList());

        billing_client.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, this);
    }

    @Override
    public final void onBillingServiceDisconnected() {

    }

    @Override
    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
        if (responseCode != BillingClient.BillingResponse.OK)
            return;

        invalidatePurchases(purchasesList);
    }

    @Override
    public final void onConsumeResponse(int responseCode, String purchaseToken) {

    }

    @Override
    public final void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A failed update only produces an alert. A successful one is applied first and then
        // logged, and the two feature SKUs are also stored in Settings.
        if(responseCode != BillingClient.BillingResponse.OK) {
            handleResponseCode(responseCode);
        }
        else {
            invalidatePurchases(purchases);

            for(Purchase purchase: purchases) {
                // SKUs containing "monthly_" are logged as "Donation"; all others, including
                // one-time donations, are logged as "Purchase".
                TheApplication.event(purchase.getSku().indexOf("monthly_") == -1 ?
                        "Purchase" : "Donation", purchase.getSku(), controller);

                if(purchase.getSku().equals(DARK_THEME)) {
                    // Stores theme value 1 and applies it to the activity right away.
                    Settings.setTheme(controller, 1);

                    controller.invalidateTheme(true);
                }

                if(purchase.getSku().equals(COLORIZED_NOTIFICATION))
                    Settings.setColorizedNotification(controller, true);
            }
        }
    }

    /**
     * A launch result of OK falls into handleResponseCode's default case and raises no alert; the
     * outcome of the purchase arrives later in onPurchasesUpdated.
     */
    public final void purchaseDonation(int i) {
        BillingFlowParams.Builder billing_flow_params_builder = BillingFlowParams.newBuilder();
        billing_flow_params_builder.setSku(DONATIONS[i]);
        billing_flow_params_builder.setType(BillingClient.SkuType.INAPP);

        int response_code = billing_client.launchBillingFlow(controller, billing_flow_params_builder.build());

        handleResponseCode(response_code);
    }

    /**
     * Same as purchaseDonation, but launched as a subscription from SUBS_DONATIONS.
     */
    public final void subscribeDonation(int i) {
        BillingFlowParams.Builder billing_flow_params_builder = BillingFlowParams.newBuilder();
        billing_flow_params_builder.setSku(SUBS_DONATIONS[i]);
        billing_flow_params_builder.setType(BillingClient.SkuType.SUBS);

        int response_code = billing_client.launchBillingFlow(controller, billing_flow_params_builder.build());

        handleResponseCode(response_code);
    }

    public final void purchaseDarkTheme() {
        BillingFlowParams.Builder billing_flow_params_builder = BillingFlowParams.newBuilder();
        billing_flow_params_builder.setSku(DARK_THEME);
        billing_flow_params_builder.setType(BillingClient.SkuType.INAPP);

        int response_code = billing_client.launchBillingFlow(controller, billing_flow_params_builder.build());

        handleResponseCode(response_code);
    }

    public final void purchaseColorizedNotification() {
        BillingFlowParams.Builder billing_flow_params_builder = BillingFlowParams.newBuilder();
        billing_flow_params_builder.setSku(COLORIZED_NOTIFICATION);
        billing_flow_params_builder.setType(BillingClient.SkuType.INAPP);

        int response_code = billing_client.launchBillingFlow(controller, billing_flow_params_builder.build());

        handleResponseCode(response_code);
    }

    private void invalidatePurchases(List<Purchase> purchases) {
        if(purchases == null)
            return;

        for(Purchase purchase: purchases) {
            // Only SKUs starting with "donation_" are consumed, which lets the same donation be
            // bought again. The consume result goes to onConsumeResponse.
            if(purchase.getSku().indexOf("donation_") == 0) {
                billing_client.consumeAsync(purchase.getPurchaseToken(), this);
            }
            else if(purchase.getSku().equals(DARK_THEME)) {
                dark_theme = true;

                // Only a current screen that implements IPurchase is told about the purchase;
                // otherwise only the flag changes.
                FragmentScreen fs = controller.getFragmentScreen();
                if(fs instanceof IPurchase)
                    ((IPurchase)fs).onPurchase(purchase.getSku());
            }
            else if(purchase.getSku().equals(COLORIZED_NOTIFICATION)) {
                colorized_notification = true;

                FragmentScreen fs = controller.getFragmentScreen();
                if(fs instanceof IPurchase)
                    ((IPurchase)fs).onPurchase(purchase.getSku());
            }
        }
    }

    /**
     * Maps a billing response to an alert string. Integer.MIN_VALUE marks codes with no alert,
     * which include OK and any code not listed.
     */
    private void handleResponseCode(int response_code) {
        int alert_id;
        switch (response_code) {
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                alert_id = R.string.don_alert_feature_not_supported;
                break;
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                alert_id = R.string.don_alert_service_disconnected;
                break;
            case BillingClient.BillingResponse.USER_CANCELED:
                alert_id = R.string.don_alert_user_canceled;
                break;
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
            // DEVELOPER_ERROR and ERROR share one generic message.
            case BillingClient.BillingResponse.ERROR:
                alert_id = R.string.don_alert_error;
                break;
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                alert_id = R.string.don_alert_owned;
                break;
            default:
                alert_id = Integer.MIN_VALUE;
        }

        if(alert_id != Integer.MIN_VALUE)
            SA.alert(controller,
                    SC.res.getString(alert_id));
    }
}
