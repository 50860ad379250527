package com.tormevel.dragon.jewel.tap.games.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

// The verified purchases the user owns, by item id
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        // Keyed by sku, so a second purchase of the same item replaces the first.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
