/*
 * Parses one product's details JSON once, when it is constructed: productId is required and a
 * missing one throws JSONException, while a missing price, micros or currency code reads as "" or
 * 0.
 */
package com.mellatix.mp.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the JSON that the billing service returns for it.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    SkuDetails(String jsonSkuDetails) throws JSONException
    {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        // Millionths of the currency unit: 990000 micros is 0.99.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    String getSku()
    {
        return mSku;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public long getPriceAmountMicros()
    {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode()
    {
        return mPriceCurrencyCode;
    }
}
