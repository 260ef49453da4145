/*
 * Stand-in for the Play billing library (stubs/, see README): only the members this app calls.
 * It has no store behind it and answers unpaid: no purchases, and every billing flow ends
 * cancelled by the user.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Purchase {
    private final JSONObject purchase_info;

    /**
     * A purchase as the store reports it: its JSON (productId, purchaseToken) and signature.
     */
    public Purchase(String json_purchase_info, String signature) throws JSONException {
        purchase_info = new JSONObject(json_purchase_info);
    }

    public String getSku() {
        return purchase_info.optString("productId");
    }

    public String getPurchaseToken() {
        return purchase_info.optString("purchaseToken");
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
