package com.mellatix.mp.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the verified purchases owned and the details of the products asked for.
 */
public class Inventory
{
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }

    public void erasePurchase(String sku)
    {
        mPurchaseMap.remove(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        return new ArrayList<>(mPurchaseMap.values());
    }
}
