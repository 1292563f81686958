package com.fenvidex.businesscardreader.billing.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and SKU details returned by IabHelper.queryInventory, by SKU.
 */
public class Inventory {
    /**
     * Filled by IabHelper.queryInventory. The getters return null for an sku not in the map.
     */
    final Map<String, SkuDetails> skuMap = new HashMap<>();
    final Map<String, Purchase> purchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
