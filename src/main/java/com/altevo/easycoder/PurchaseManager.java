package com.altevo.easycoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's upgrade, as the backend records it; "settings" paid follows it.
 */
public class PurchaseManager {
    String TAG = "PurchaseManager";
    String userID;
    String domainUrl;
    RequestQueue queue;
    SharedPreferences settings;
    boolean hasPaid = false;
    String productPurchased = "";

    public PurchaseManager(String userID, Context context) {
        this.userID = userID;
        queue = Volley.newRequestQueue(context);
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences remoteConfigs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        domainUrl = "https://" + remoteConfigs.getString("main_domain", context.getString(R.string.defaultBackendDomain))
                + "/ezcoder/app/code-database/";
        sendRequest("get_purchases.php", new HashMap<>());
    }

    public void updatePurchases(String product, String orderId, String name, String email) {
        Map<String, String> params = new HashMap<>();
        params.put("product", product);
        params.put("order_id", orderId);
        params.put("name", "" + name);
        params.put("email", "" + email);
        sendRequest("update_purchases.php", params);
    }

    private void sendRequest(String page, Map<String, String> params) {
        params.put("user_id", userID);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, domainUrl + page,
                response -> {
                    Log.d(TAG, response);
                    try {
                        JSONObject purchase = new JSONObject(response);
                        if (purchase.getInt("success") == 1) {
                            hasPaid = purchase.getBoolean("paid");
                            productPurchased = purchase.getString("product");
                            settings.edit().putBoolean("paid", hasPaid).apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> Log.e(TAG, error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        queue.add(stringRequest);
    }
}
