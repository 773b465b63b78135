package com.android.vending.billing.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper classes (not served). There is no Play Store here: every
 * product asked about is on sale at one price, nothing is owned and a purchase flow fails, unless
 * a test's own call to setTestPurchase made the product owned.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final String PRICE = "0.99 €";

    private static final Set<String> sTestPurchases = new HashSet<String>();

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** For tests only: the store then owns sku. */
    public static void setTestPurchase(String sku) {
        sTestPurchases.add(sku);
    }

    /** For tests only: the store owns nothing again. */
    public static void clearTestPurchases() {
        sTestPurchases.clear();
    }

    /** The stand-in binds to nothing, so the context is not kept. */
    public IabHelper(Context context) {
    }

    public Inventory queryInventory(List<String> skus) throws IabException {
        Inventory inventory = new Inventory();
        for (String sku : skus) {
            inventory.mSkuMap.put(sku, new SkuDetails(PRICE));
            if (sTestPurchases.contains(sku)) {
                inventory.mPurchaseMap.put(sku, new Purchase(sku));
            }
        }
        return inventory;
    }

    /**
     * The real helper opens the Play purchase screen and calls the listener later from
     * handleActivityResult; here the listener runs at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        if (sTestPurchases.contains(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
        }
    }

    /** No purchase screen is ever started, so no result belongs to the helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
