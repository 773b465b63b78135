package com.android.vending.billing.entity;

/**
 * Stand-in for the in-app billing helper classes (not served): one owned product.
 */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
