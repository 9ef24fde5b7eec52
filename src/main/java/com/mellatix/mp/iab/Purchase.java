package com.mellatix.mp.iab;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase JSON that the billing service signed.
 */
public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku()
    {
        return mSku;
    }

    String getToken()
    {
        return mToken;
    }

    public String getSignature()
    {
        return mSignature;
    }

    // The original JSON in Base64, as the native side receives it
    public String getBase64EncodedJson()
    {
        return Base64.encodeToString(mOriginalJson.getBytes(), Base64.NO_WRAP);
    }
}
