/*
 * Under Robolectric, BillingManager's three static callbacks run these bodies instead, which only
 * append a formatted line to calls.
 */
package com.mellatix.mp.testing;

import com.mellatix.mp.BillingManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's native side: records BillingManager's three native callbacks in order. Tests clear it.
 */
@Implements(BillingManager.class)
public class ShadowBillingManager
{
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void onProductListUpdated(boolean aSuccess)
    {
        calls.add("onProductListUpdated(" + aSuccess + ")");
    }

    @Implementation
    protected static void onPurchaseCompleted(String aProductID, String aBase64EncodedJson, String aSignature, boolean success)
    {
        calls.add("onPurchaseCompleted(" + String.join(",", aProductID, aBase64EncodedJson, aSignature, "" + success) + ")");
    }

    @Implementation
    protected static void onConsumeCompleted(String aProductID, boolean success)
    {
        calls.add("onConsumeCompleted(" + aProductID + "," + success + ")");
    }
}
