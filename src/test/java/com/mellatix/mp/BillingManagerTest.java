package com.mellatix.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInStore;
import com.mellatix.mp.testing.ShadowBillingManager;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest
{
    @Before
    public void setUp()
    {
        // The recorded callbacks are static and would otherwise carry over between tests.
        ShadowBillingManager.calls.clear();
    }

    private AppActivity launch()
    {
        // Installs nothing itself; each test decides whether a store is present.
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void productListHasTheStorePrices() throws Exception
    {
        StandInStore store = StandInStore.install();
        // 990000 micros in USD makes the store's price string "0.99 USD", which
        // getPriceStringForProduct returns as given.
        store.sell("coins_100", 990000, "USD");
        store.sell("coins_500", 3990000, "EUR");
        launch();
        // coins_gone is not in the catalogue, so it gets no details, yet the update as a whole
        // still reports true.
        BillingManager.requestUpdateProductList(new String[] {"coins_100", "coins_500", "coins_gone"});
        assertEquals(List.of("onProductListUpdated(true)"), ShadowBillingManager.calls);
        assertEquals("0.99 USD", BillingManager.getPriceStringForProduct("coins_100"));
        assertEquals(3990000, BillingManager.getPriceAmountMicroForProduct("coins_500"));
        assertEquals("EUR", BillingManager.getCurrencyCodeForProduct("coins_500"));
        assertTrue(BillingManager.hasProductDetails("coins_100"));
        assertFalse(BillingManager.hasProductDetails("coins_gone"));
        assertEquals("", BillingManager.getPriceStringForProduct("coins_gone"));
    }

    @Test
    public void purchaseIsAnsweredUnpaid()
    {
        StandInStore store = StandInStore.install();
        AppActivity activity = launch();
        BillingManager.purchase("coins_100");
        // The store answers RESULT_CANCELED with code 1, so the purchase completes with empty
        // fields and false.
        store.answer(activity);
        assertEquals(List.of("onPurchaseCompleted(,,,false)"), ShadowBillingManager.calls);
        assertFalse(BillingManager.hasPurchasedItem());
    }

    @Test
    public void unverifiedPurchaseResultIsRejected()
    {
        StandInStore.install();
        AppActivity activity = launch();
        BillingManager.purchase("coins_100");
        // A signature that does not verify against the app's key, so handleActivityResult reports
        // -1003 with no purchase.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins_100\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // BILLING_REQUEST_CODE must be the code the purchase flow was launched with, or the helper
        // ignores the result.
        shadowOf(activity).callOnActivityResult(BillingManager.BILLING_REQUEST_CODE, Activity.RESULT_OK, data);
        assertEquals(List.of("onPurchaseCompleted(,,,false)"), ShadowBillingManager.calls);
        assertFalse(BillingManager.hasPurchasedItem());
    }

    @Test
    public void unverifiedOwnedItemStaysOut() throws Exception
    {
        StandInStore store = StandInStore.install();
        // The owned item's signature does not verify, so the inventory read at setup leaves it
        // out.
        store.own("coins_100", "c2lnbmF0dXJl");
        launch();
        assertFalse(BillingManager.hasPurchasedItem());
        // The test expects consume to report false for an item the helper never accepted.
        BillingManager.consume("coins_100");
        BillingManager.resendPendingPurchases();
        assertEquals(List.of("onConsumeCompleted(coins_100,false)", "onPurchaseCompleted(,,,false)"),
                ShadowBillingManager.calls);
    }

    @Test
    public void withoutAStoreTheProductListFails()
    {
        // With no store installed, billing setup fails, so the product list update reports false.
        launch();
        BillingManager.requestUpdateProductList(new String[] {"coins_100"});
        assertEquals(List.of("onProductListUpdated(false)"), ShadowBillingManager.calls);
    }
}
