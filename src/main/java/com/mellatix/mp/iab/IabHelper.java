/*
 * Binds to the Play Store's in-app billing service, checks that in-app items are supported, and
 * then runs inventory queries, purchases and consumptions against it. startSetup must come first:
 * only its connection callback can set mSetupDone, and every service call checks that flag through
 * checkSetupDone. Queries and consumptions call the service and their listener before returning,
 * while a purchase spans two calls: launchPurchaseFlow stores a request code and listener, and the
 * activity's onActivityResult must hand the result to handleActivityResult. Purchases from both
 * paths are kept only when verifiedPurchase accepts their RSA signature, and dispose unbinds and
 * clears all state.
 */
package com.mellatix.mp.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the Play Store's in-app billing service (API version 3). Listeners are called on the
 * caller's thread; a call before setup has succeeded throws IllegalStateException.
 */
public class IabHelper
{
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * Negative and outside the service's own response codes; set by handleActivityResult when the
     * store reported OK but the purchase's signature did not verify.
     */
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle and intent key under which the service puts its response code in every reply read
     * here.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    /**
     * Base64 X.509 public key; when it is null or empty, verifiedPurchase rejects every purchase.
     */
    private final String mSignatureBase64;
    /**
     * Set on connection and cleared on disconnect or dispose; checkSetupDone is the guard against
     * using it while null.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after isBillingSupported answered OK; every query, purchase and consume throws
     * IllegalStateException while it is false.
     */
    private boolean mSetupDone;
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow is pending, which is what lets handleActivityResult tell
     * its own result from others.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // The application context does the binding and unbinding, so the helper does not hold on
        // to the activity passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // Kept so that dispose can unbind the same connection object that was bound.
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try
                {
                    // Asks whether in-app items are supported for this package at API version 3; a
                    // binder failure is reported as ERROR (6).
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (RemoteException e)
                {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Only OK enables the helper: for example BILLING_UNAVAILABLE (3) leaves
                // mSetupDone false and the listener gets a failed result.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // After a disconnect every guarded call throws until startSetup succeeds again.
                mService = null;
                mSetupDone = false;
            }
        };
        // The explicit package makes the intent resolve only to the Play Store's service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When no service resolves, bindService is never tried; either failure reports
        // BILLING_UNAVAILABLE at once, before startSetup returns.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            // Cleared so that dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    public void dispose()
    {
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        // With no listener, a late purchase result makes handleActivityResult return false.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws RemoteException, JSONException
    {
        // Owned purchases only, with no product details.
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws RemoteException, JSONException
    {
        checkSetupDone();
        Inventory inv = new Inventory();
        // The continuation token is null and the reply's token is not read, so only the first page
        // of owned items is used.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response == BILLING_RESPONSE_RESULT_OK)
        {
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index; a purchase that fails verification
            // is skipped, and two purchases with one SKU leave the later in the map.
            for (int i = 0; i < data.size(); i++)
            {
                Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
                if (purchase != null)
                    inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
        }
        // Details are asked for only when the purchase query succeeded, details were requested and
        // the item list is non-null.
        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreItemSkus != null)
        {
            Bundle skus = new Bundle();
            // Copied because putStringArrayList takes an ArrayList.
            skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreItemSkus));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, skus);
            // Overwrites the purchase query's code, so a failed details call fails the whole query
            // even though purchases were read.
            response = details.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                // SKUs the store does not know are absent from DETAILS_LIST, so
                // Inventory.getSkuDetails gives null for them.
                for (String json : details.getStringArrayList("DETAILS_LIST"))
                {
                    SkuDetails skuDetails = new SkuDetails(json);
                    inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
                }
            }
        }
        // The inventory is passed only on success; a listener gets null with any failed result.
        listener.onQueryInventoryFinished(new IabResult(response),
                response == BILLING_RESPONSE_RESULT_OK ? inv : null);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws RemoteException, IntentSender.SendIntentException
    {
        checkSetupDone();
        // The developer payload is empty.
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
        int response = buyIntentBundle.getInt(RESPONSE_CODE);
        // A refused buy intent is reported at once without storing the listener, so
        // handleActivityResult will ignore any later result for it.
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(response), null);
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Both are stored before the flow starts, since its result comes back only through the
        // activity's onActivityResult.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    // Returns false for a result that is not the purchase flow's
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result with another request code, or one arriving when no flow is pending (after
        // dispose or a result already handled), is left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before anything else so that the listener runs once even if the same result is
        // delivered twice.
        mPurchaseListener = null;
        // No intent counts as ERROR, while an intent without a response code counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // A RESULT_CANCELED with no code becomes USER_CANCELED (1); an explicit failure code from
        // the store is kept as given.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK)
        {
            // An OK result whose data or signature does not verify is reported as -1003 with a
            // null purchase.
            purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            if (purchase == null)
                response = IABHELPER_VERIFICATION_FAILED;
        }
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws RemoteException
    {
        checkSetupDone();
        // The store's own code for the purchase token is passed on unchanged.
        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
        listener.onConsumeFinished(purchase, new IabResult(response));
    }

    private void checkSetupDone()
    {
        if (!mSetupDone)
            throw new IllegalStateException("IabHelper is not set up");
    }

    // The purchase, if its signature verifies against the app's public key (SHA1withRSA); else null
    private Purchase verifiedPurchase(String json, String signature)
    {
        // A missing key, JSON or signature rejects the purchase without attempting verification.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(json) || TextUtils.isEmpty(signature))
            return null;
        try
        {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The JSON is hashed as the bytes of the platform's default charset, which is UTF-8 on
            // Android.
            verifier.update(json.getBytes());
            // Parsing happens only after the signature verifies; a JSON lacking productId or
            // purchaseToken throws in the Purchase constructor and is caught below.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(json, signature) : null;
        }
        catch (Exception e)
        {
            // Bad Base64, a malformed key, a bad signature encoding and unparsable JSON all count
            // as not verified.
            return null;
        }
    }
}
