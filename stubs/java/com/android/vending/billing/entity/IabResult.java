package com.android.vending.billing.entity;

/**
 * Stand-in for the in-app billing helper classes (not served): the outcome of a billing call.
 */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isFailure() {
        return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
