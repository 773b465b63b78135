package com.talterix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.entity.IabHelper;
import com.android.vending.billing.entity.IabResult;
import com.android.vending.billing.entity.Inventory;
import com.android.vending.billing.entity.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingControllerTest {

    private final IabResult[] mResult = new IabResult[1];
    private final Purchase[] mPurchase = new Purchase[1];

    private void buy(Activity activity, String sku) {
        InAppBillingController.getInstace().launchPurchaseFlow(activity, sku, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                mResult[0] = result;
                mPurchase[0] = info;
            }
        });
    }

    @Test
    public void workoutsAreForSaleButNotOwnedUnlessATestBoughtThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppBillingController.getInstace().init(activity.getApplicationContext());

        buy(activity, "W1");
        assertTrue(mResult[0].isFailure());
        Inventory inventory = InAppBillingController.getInstace().queryInventory(Arrays.asList("W1", "W2"));
        assertNotNull(inventory.getSkuDetails("W1").getPrice());
        assertFalse(inventory.hasPurchase("W1"));

        IabHelper.setTestPurchase("W2");
        buy(activity, "W2");
        assertFalse(mResult[0].isFailure());
        assertEquals("W2", mPurchase[0].getSku());
        inventory = InAppBillingController.getInstace().queryInventory(Arrays.asList("W1", "W2"));
        assertTrue(inventory.hasPurchase("W2"));
        assertFalse(inventory.hasPurchase("W1"));
    }
}
