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
 * The user's credits, kept on the backend: max is the number of credits the user gets every day,
 * remaining what is left of them today. Every call answers both.
 */
public class CreditManager {
    String TAG = "CreditManager";
    String userID;
    String domainUrl;
    RequestQueue queue;
    int max = 0;
    int remaining = 0;

    public CreditManager(String userID, Context context) {
        this.userID = userID;
        queue = Volley.newRequestQueue(context);
        SharedPreferences remoteConfigs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        domainUrl = "https://" + remoteConfigs.getString("main_domain", context.getString(R.string.defaultBackendDomain))
                + "/ezcoder/app/code-database/";
    }

    public void updateCreditRemaining() {
        sendRequest("get_credits.php", new HashMap<>());
    }

    public void useCredits(int credits) {
        Map<String, String> params = new HashMap<>();
        params.put("credits", "" + credits);
        sendRequest("use_credits.php", params);
    }

    /** Raises the daily credits, after an upgrade. */
    public void applyCreditBonus(int bonus) {
        Map<String, String> params = new HashMap<>();
        params.put("bonus", "" + bonus);
        sendRequest("update_credit_bonus.php", params);
    }

    private void sendRequest(String page, Map<String, String> params) {
        params.put("user_id", userID);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, domainUrl + page,
                response -> {
                    Log.d(TAG, response);
                    try {
                        JSONObject credits = new JSONObject(response);
                        if (credits.getInt("success") == 1) {
                            max = credits.getInt("max");
                            remaining = credits.getInt("remaining");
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
