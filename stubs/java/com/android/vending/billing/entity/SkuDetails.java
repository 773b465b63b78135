package com.android.vending.billing.entity;

/**
 * Stand-in for the in-app billing helper classes (not served): a product on sale and its price.
 */
public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
