/*
 * Stand-in for the Play billing library (stubs/, see README): only the members this app calls.
 * It has no store behind it and answers unpaid: no purchases, and every billing flow ends
 * cancelled by the user.
 */
package com.android.billingclient.api;

public final class BillingFlowParams {
    final String sku;
    final String sku_type;

    private BillingFlowParams(String sku, String sku_type) {
        this.sku = sku;
        this.sku_type = sku_type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String sku;
        private String sku_type;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String sku_type) {
            this.sku_type = sku_type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, sku_type);
        }
    }
}
