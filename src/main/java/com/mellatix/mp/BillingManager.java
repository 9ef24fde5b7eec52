/*
 * Wraps IabHelper billing for native code and reports every outcome through the three native
 * callbacks. createIabHelper must run first: it stores the activity, builds the three listeners
 * and starts setup, whose finish triggers an inventory query. Each finished inventory query
 * replaces sInventory and clears sPendingPurchases, while purchases finished since then are kept
 * in sPendingPurchases. hasPurchase and getPurchase consult both. IabHelper calls are posted to
 * the UI thread, and an exception from them is reported to native code as a failure. Price lookups
 * read SkuDetails from the last inventory and fall back to 0 or "".
 */
package com.mellatix.mp;

import com.mellatix.mp.iab.IabHelper;
import com.mellatix.mp.iab.IabResult;
import com.mellatix.mp.iab.Inventory;
import com.mellatix.mp.iab.Purchase;
import com.mellatix.mp.iab.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

public class BillingManager
{
    /**
     * Request code given to launchPurchaseFlow to tag the purchase flow's activity result.
     */
    public static final int BILLING_REQUEST_CODE = 12480;
    /**
     * Purchases finished since the last inventory query, keyed by SKU; removed on successful
     * consume and cleared when a query finishes.
     */
    private static Map<String, Purchase> sPendingPurchases = new HashMap<>();
    private static IabHelper sIabHelper;
    /**
     * Null until the first query finishes; meanwhile hasPurchase is false, getPurchase returns
     * null and price lookups return defaults.
     */
    private static Inventory sInventory;

    private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener;
    private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener;
    private static IabHelper.QueryInventoryFinishedListener sInventoryListener;
    /**
     * Once true, requestUpdateProductList answers at once without querying again.
     */
    private static boolean sIsQueryInventorySucceeded;
    /**
     * Only after this is set does the inventory listener call onProductListUpdated.
     */
    private static boolean sIsSkuDetailsRequested;
    private static AppActivity sAppActivity;

    private static boolean hasPurchase(String aProductID)
    {
        // Pending purchases count only once sInventory exists.
        return sInventory != null && (sInventory.hasPurchase(aProductID) || sPendingPurchases.containsKey(aProductID));
    }

    private static Purchase getPurchase(String aProductID)
    {
        // An inventory entry takes precedence over a pending one with the same SKU.
        if (sInventory == null)
            return null;
        else if (sInventory.hasPurchase(aProductID))
            return sInventory.getPurchase(aProductID);
        else
            return sPendingPurchases.get(aProductID);
    }

    public static void createIabHelper(AppActivity aActivity)
    {
        sAppActivity = aActivity;
        // Flags are reset so a newly created helper reports product lists afresh.
        sIsQueryInventorySucceeded = false;
        sIsSkuDetailsRequested = false;
        createPurchaseListener();
        createConsumeListener();
        createInventoryListener();
        String pk[] = {"","","","","","",""};
        // The seven decoded pieces are joined in index order to form the string handed to
        // IabHelper.
        sIabHelper = new IabHelper(sAppActivity, xorDecode(pk[0]) + xorDecode(pk[1]) + xorDecode(pk[2]) + xorDecode(pk[3]) + xorDecode(pk[4]) + xorDecode(pk[5]) + xorDecode(pk[6]));
        sIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                try
                {
                    // The setup result is not checked; the query is attempted anyway and any
                    // exception is swallowed, leaving sInventory unchanged.
                    sIabHelper.queryInventoryAsync(sInventoryListener);
                }
                catch(Exception e)
                {

                }
            }
        });
    }

    /**
     * XORs each character code with 25; applying it twice returns the input.
     */
    private static String xorDecode(String encoded)
    {
        String ret = "";
        for(int i=0;i<encoded.length();i++)
        {
            int c = encoded.charAt(i);
            c = c ^ 25;
            ret += (char)c;
        }
        return ret;
    }

    public static IabHelper getIabHelper()
    {
        return sIabHelper;
    }

    private static void createPurchaseListener()
    {
        sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
        {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info)
            {
                // A null purchase is reported as a failure with empty fields.
                if (info != null) {
                    String productID = info.getSku();
                    if (!hasPurchase(productID)) {
                        // Kept so consume can find this purchase before the next inventory query
                        // includes it.
                        sPendingPurchases.put(productID, info);
                    }

                    // Success comes from the result, not from whether the purchase was newly
                    // stored.
                    onPurchaseCompleted(productID, info.getBase64EncodedJson(), info.getSignature(), !result.isFailure());
                }
                else
                    onPurchaseCompleted("","","",false);
            }
        };
    }

    private static void createConsumeListener()
    {
        sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
        {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result)
            {
                if (result.isSuccess())
                {
                    String sku = purchase.getSku();
                    // Removing it from both stores makes hasPurchase false for this SKU, so it
                    // cannot be consumed twice.
                    sInventory.erasePurchase(sku);
                    if (sPendingPurchases.containsKey(sku))
                        sPendingPurchases.remove(sku);
                }
                onConsumeCompleted(purchase.getSku(), result.isSuccess());
            }
        };
    }

    private static void createInventoryListener()
    {
        sInventoryListener = new IabHelper.QueryInventoryFinishedListener()
        {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv)
            {
                // The setup query runs with this flag false, so native code hears nothing until
                // requestUpdateProductList has been called.
                if (sIsSkuDetailsRequested)
                {
                    sIsQueryInventorySucceeded = !result.isFailure();
                    onProductListUpdated(sIsQueryInventorySucceeded);
                }

                // The fresh inventory supersedes pending entries; it is stored whether or not the
                // query succeeded.
                sPendingPurchases.clear();
                sInventory = inv;
            }
        };
    }

    public static void disposeOfIabHelper()
    {
        if (sIabHelper != null)
        {
            try
            {
                sIabHelper.dispose();
            }
            catch (Exception e)
            {

            }
            finally
            {
                sIabHelper = null;
            }
        }
        // The activity is cleared even without a helper, so createIabHelper must run again before
        // any call that posts to the UI thread.
        sAppActivity= null;
    }

    public static void purchase(final String aProductID)
    {
        sAppActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    sIabHelper.launchPurchaseFlow(sAppActivity, aProductID,
                            BILLING_REQUEST_CODE, sPurchaseFinishedListener);
                }
                catch (Exception e)
                {
                    // Any exception from starting the flow becomes a failure for the requested SKU
                    // with empty JSON and signature.
                    onPurchaseCompleted(aProductID,"","",false);
                }
            }
        });
    }

    public static void consume(final String aProductID)
    {
        // Checked on the caller's thread; a missing purchase fails at once without touching the
        // helper.
        if (!hasPurchase(aProductID))
        {
            onConsumeCompleted(aProductID, false);
        }
        else
        {
            sAppActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Looked up again on the UI thread, after the inventory may have changed.
                    Purchase purchase = getPurchase(aProductID);
                    try
                    {
                        sIabHelper.consumeAsync(purchase, sConsumeFinishedListener);
                    }
                    catch (Exception e)
                    {
                        onConsumeCompleted(aProductID, false);
                    }
                }
            });
        }
    }

    // Reports only the first pending purchase, or an empty failure if there is none
    public static void resendPendingPurchases()
    {
        if (sInventory != null)
        {
            List<Purchase> pendingPurchases = sInventory.getAllPurchases();
            // Inventory purchases come first, so one of them is reported ahead of any pending one.
            pendingPurchases.addAll(sPendingPurchases.values());

            if (pendingPurchases.isEmpty())
            {
                onPurchaseCompleted("", "", "", false);
            }
            else for (Purchase purchase : pendingPurchases)
            {
                onPurchaseCompleted(purchase.getSku(), purchase.getBase64EncodedJson(), purchase.getSignature(), true);
                break;
            }
        }
    }

    public static void requestUpdateProductList(final String[] aSkus)
    {
        if (sIsQueryInventorySucceeded)
        {
            // After one successful query the cached details are reused.
            onProductListUpdated(true);
        }
        else
        {
            sIsSkuDetailsRequested = true;
            sAppActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    List<String> skuList = new ArrayList<>();
                    for (int i=0; i<aSkus.length; ++i)
                        skuList.add(aSkus[i]);

                    try
                    {
                        // Asks for SKU details for the given list; the listener then reports
                        // through onProductListUpdated because the flag is now set.
                        sIabHelper.queryInventoryAsync(true, skuList, null, sInventoryListener);
                    }
                    catch (Exception e)
                    {
                        onProductListUpdated(false);
                    }
                }
            });
        }
    }

    // get price
    private static SkuDetails getSkuDetails(String aProductID)
    {
        if (sInventory != null)
            return sInventory.getSkuDetails(aProductID);
        else
            return null;
    }

    public static boolean hasProductDetails(String aProductID)
    {
        SkuDetails skuDetails = getSkuDetails(aProductID);
        if (skuDetails != null)
            return true;
        else
            return  false;
    }

    /**
     * Micros are the price times 1,000,000, e.g. 0.99 becomes 990000; 0 means no details are
     * known.
     */
    public static long getPriceAmountMicroForProduct(String aProductID)
    {
        long ret = 0;

        SkuDetails skuDetails = getSkuDetails(aProductID);
        if (skuDetails != null)
        {
            ret = skuDetails.getPriceAmountMicros();
        }

        return ret;
    }

    public static String getPriceStringForProduct(String aProductID)
    {
        String ret = "";

        SkuDetails skuDetails = getSkuDetails(aProductID);
        if (skuDetails != null)
        {
            ret = skuDetails.getPrice();
        }

        return ret;
    }

    public static String getCurrencyCodeForProduct(String aProductID)
    {
        String ret = "";

        SkuDetails skuDetails = getSkuDetails(aProductID);
        if (skuDetails != null)
        {
            ret = skuDetails.getPriceCurrencyCode();
        }

        return ret;
    }

    public static boolean hasPurchasedItem()
    {

        // A SKU in both stores counts twice, which does not change the greater-than-zero result.
        return sInventory != null && (sInventory.getAllPurchases().size() + sPendingPurchases.size()) > 0;
    }

    /**
     * Implemented on the native side; each outcome path above ends in one of these three.
     */
    private static native void onProductListUpdated(boolean aSuccess);
    private static native void onPurchaseCompleted(String aProductID, String aBase64EncodedJson, String aSignature, boolean success);
    private static native void onConsumeCompleted(String aProductID, boolean success);
}
