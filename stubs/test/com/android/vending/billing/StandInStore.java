package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service on the device that Robolectric plays. It supports billing, answers
 * details from its catalogue, lists and consumes what it holds as owned, and answers every purchase unpaid: the buyer
 * cancels. Its catalogue and owned items are set only by the host's part (the start, or a test's own call).
 */
public class StandInStore extends IInAppBillingService.Stub
{
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private final Map<String, String> mCatalogue = new LinkedHashMap<>();
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();

    /** Installs a new store where bindService finds it, as on a device with the Play Store. */
    public static StandInStore install()
    {
        StandInStore store = new StandInStore();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    public void sell(String sku, long priceAmountMicros, String currencyCode) throws Exception
    {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", String.format(Locale.US, "%.2f %s", priceAmountMicros / 1e6, currencyCode))
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode).toString());
    }

    public void own(String sku, String signature) throws Exception
    {
        String token = "token-" + sku;
        // The signature is stored as given rather than made with a key, as the Play Store does.
        mOwned.put(token, new String[] {
                new JSONObject().put("productId", sku).put("purchaseToken", token).toString(), signature});
    }

    /** The buyer's answer to the last buy intent that the activity started: cancelled, nothing paid. */
    public void answer(Activity activity)
    {
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // Answers OK whatever the API version and type, unlike the Play Store, which checks both.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (mCatalogue.containsKey(sku))
                details.add(mCatalogue.get(sku));
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        // Always OK, even for an owned SKU or one outside the catalogue, which the Play Store
        // refuses with ITEM_ALREADY_OWNED or ITEM_UNAVAILABLE.
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buy,
                PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        // Gives every owned item in one reply, with no INAPP_PURCHASE_ITEM_LIST or continuation
        // token, both of which the Play Store's reply can carry.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : mOwned.values())
        {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
