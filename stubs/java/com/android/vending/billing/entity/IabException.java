package com.android.vending.billing.entity;

/**
 * Stand-in for the in-app billing helper classes (not served): a failed billing call.
 */
public class IabException extends Exception {
}
