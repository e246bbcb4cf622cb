/*
 * Holds what HLBillingHelper collects: SKU details from FetchSkuDetails and verified purchases
 * from RestorePurchases, each in a map keyed by SKU.
 */
package com.calvotor.kingdomconquest3.store.playutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product details and owned purchases, each keyed by SKU.
 */
public class Inventory
{
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    public List<String> getAllOwnedSkus()
    {
        // Returns a new list, so changing it leaves the map alone.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details) { mSkuMap.put(details.getSku(), details); }
    /**
     * A second purchase with the same SKU replaces the first.
     */
    void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }
}
