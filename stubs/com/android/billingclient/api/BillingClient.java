/*
 * Stand-in for the Play billing library (stubs/, see README): only the members this app calls.
 * It has no store behind it and answers unpaid: no purchases, and every billing flow ends
 * cancelled by the user.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public final class BillingClient {

    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK to the listener at once, inside this call, and never calls
     * onBillingServiceDisconnected, whereas the real library binds to the Play service and answers
     * asynchronously.
     */
    public void startConnection(BillingClientStateListener state_listener) {
        connected = true;
        state_listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * Always returns an empty list, whatever the type or connection state.
     */
    public Purchase.PurchasesResult queryPurchases(String sku_type) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>());
    }

    public void queryPurchaseHistoryAsync(String sku_type, PurchaseHistoryResponseListener history_listener) {
        history_listener.onPurchaseHistoryResponse(connected ? BillingResponse.OK
                : BillingResponse.SERVICE_DISCONNECTED, new ArrayList<Purchase>());
    }

    public void consumeAsync(String purchase_token, ConsumeResponseListener consume_listener) {
        consume_listener.onConsumeResponse(BillingResponse.OK, purchase_token);
    }

    /**
     * The flow starts, and the store's answer, cancelled by the user, arrives on the main thread.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        Log.i("BillingClient", "launchBillingFlow " + params.sku_type + " " + params.sku);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }
}
