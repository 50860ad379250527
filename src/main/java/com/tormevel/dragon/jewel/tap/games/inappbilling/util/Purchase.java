package com.tormevel.dragon.jewel.tap.games.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as Google Play reports it: its JSON purchase data and the data's signature
public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Missing fields give empty strings. Text that is not a JSON object throws JSONException
        // from the constructor.
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
