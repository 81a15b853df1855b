// Stand-in for Google Play Billing (not rebuilt): a purchase, read from the store's JSON record
// (orderId, productIds, purchaseToken).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final JSONObject info;

    /**
     * The signature is dropped here, while Play Billing's Purchase keeps it and returns it from
     * getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        info = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return info.optString("orderId");
    }

    public String getPurchaseToken() {
        return info.optString("purchaseToken");
    }

    public List<String> getProducts() {
        return getSkus();
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> products = new ArrayList<>();
        JSONArray ids = info.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }
}
