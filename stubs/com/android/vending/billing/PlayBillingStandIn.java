// Stand-in for Google Play's billing service, which can't be had here. It answers unpaid: billing
// is supported, each buy request comes back cancelled by the user, and nothing is owned (so each
// consume is refused) unless a test's own call to own() marks an item owned, with no signature.
// It logs each request under the tag "PlayBilling".
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    // purchase token -> purchase data
    private final Map<String, String> owned = new ConcurrentHashMap<String, String>();

    // For tests only: marks the item owned and returns its purchase data
    public String own(String sku) {
        String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
        owned.put("token-" + sku, data);
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Answers 1 without a BUY_INTENT, whereas Play answers 0 with one when the buy can start.
        Log.i("PlayBilling", "buy " + sku + ": cancelled, unpaid");
        return answer(1);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>(owned.values());
        Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        // Signatures are empty here, whereas Play signs each item.
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(data.size(), "")));
        return answer;
    }

    // 0: consumed, 8: not owned
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int response = owned.remove(purchaseToken) != null ? 0 : 8;
        Log.i("PlayBilling", "consume " + purchaseToken + ": " + response);
        return response;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
