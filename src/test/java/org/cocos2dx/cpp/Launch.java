package org.cocos2dx.cpp;

import com.android.vending.billing.StandInStore;
import com.mellatix.mp.AppUtility;
import com.mellatix.mp.BillingManager;
import com.mellatix.mp.testing.ShadowBillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches AppActivity in Robolectric on a device with the stand-in store, whose catalogue is
 * -Dproducts=sku:micros:currency,..., then makes the game's start-up calls and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch() throws Exception
    {
        StandInStore store = StandInStore.install();
        // Each entry is sku:micros:currency; "coins_100:990000:USD" sells coins_100 at 0.99 USD.
        String[] skus = System.getProperty("products", "coins_100:990000:USD,coins_500:3990000:USD").split(",");
        for (int i = 0; i < skus.length; i++)
        {
            String[] product = skus[i].split(":");
            // An entry with fewer than three parts or a non-numeric price throws and fails the
            // run.
            store.sell(product[0], Long.parseLong(product[1]), product[2]);
            // The array is reused to keep only the SKUs for the product list request.
            skus[i] = product[0];
        }
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("launched " + activity.getComponentName().flattenToShortString());
        for (String name : new String[] {"version", "model", "os_version"})
            System.out.println(name + ": " + AppUtility.getPlatformValue(name));
        // Made after launch, since the activity's onCreate is where the billing helper is created.
        BillingManager.requestUpdateProductList(skus);
        for (String sku : skus)
            System.out.println(sku + ": " + BillingManager.getPriceStringForProduct(sku) + " = "
                    + BillingManager.getPriceAmountMicroForProduct(sku) + " micros "
                    + BillingManager.getCurrencyCodeForProduct(sku));
        System.out.println("native callbacks: " + ShadowBillingManager.calls);
    }
}
