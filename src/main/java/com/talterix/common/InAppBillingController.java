package com.talterix.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.entity.IabException;
import com.android.vending.billing.entity.IabHelper;
import com.android.vending.billing.entity.Inventory;

import java.util.List;

/**
 * Singleton over the in-app billing helper; each workout is sold as the SKU named by its workoutId.
 * init must run first (the splash screen calls it).
 */
public class InAppBillingController {

    /**
     * handleActivityResult recognises the purchase result by this code, so no other request code
     * of the calling screen may equal it.
     */
    private static final int REQUEST_PURCHASE = 10001;

    private static InAppBillingController instance;

    private IabHelper mHelper;

    private InAppBillingController() {
    }

    /**
     * Created on the first call; mHelper stays null until init runs.
     */
    public static InAppBillingController getInstace() {
        if (instance == null) {
            instance = new InAppBillingController();
        }
        return instance;
    }

    public void init(Context context) {
        mHelper = new IabHelper(context);
    }

    /**
     * The products' details and the user's purchases among skus.
     */
    public Inventory queryInventory(List<String> skus) throws IabException {
        return mHelper.queryInventory(skus);
    }

    public void launchPurchaseFlow(Activity activity, String sku, IabHelper.OnIabPurchaseFinishedListener listener) {
        // The purchase result comes to the activity's onActivityResult. The listener is called
        // only once that result is passed to handleActivityResult.
        mHelper.launchPurchaseFlow(activity, sku, REQUEST_PURCHASE, listener);
    }

    /**
     * True when the result belonged to a purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
