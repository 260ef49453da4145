/*
 * Stand-in for the Play billing library (stubs/, see README): only the members this app calls.
 * It has no store behind it and answers unpaid: no purchases, and every billing flow ends
 * cancelled by the user.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
