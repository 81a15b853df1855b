/*
 * Talks to the app's backend over Volley on behalf of one user. The constructor reads the backend
 * domain and server IP from the "remote_config" preferences, then starts the announcement and
 * discount checks at once. Each network method builds its URL from those two values, queues a
 * request and handles the reply in a callback, so the announcement and discountEnd fields are
 * filled some time after the call returns. checkForMessage posts the user ID and, on a success
 * reply, opens MessageActivity with the returned text; sendMessage posts one message to two
 * endpoints.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
    String TAG = "MessageManager";
    RequestQueue queue;
    Context context;
    String userID;
    String domainSite;
    String serverIP;
    /**
     * Stays empty until a reply or a cached discount stamp fills it; several callbacks write it,
     * so the last one to run wins.
     */
    String announcement = "";
    String discountEnd = "";
    String codeLanguage = "java";
    String message;
    /**
     * Sent as the message priority; nothing in this class changes it from 0.
     */
    int priority = 0;
    String email;
    String name;

    /**
     * Both checks start here, so fetching begins as soon as the object is built; if a cached stamp
     * exists, the discount check may set announcement before this constructor returns.
     */
    public MessageManager(String userID, Context context) {
        this.userID = userID;
        this.context = context;
        queue = Volley.newRequestQueue(context);
        SharedPreferences sharedPref = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        // Stored values win over the built-in defaults, so a saved remote config redirects every
        // URL built below.
        domainSite = sharedPref.getString("main_domain", context.getString(R.string.defaultBackendDomain));
        serverIP = sharedPref.getString("server_ip", context.getString(R.string.defaultServerIP));
        checkForAnnouncement();
        checkForDiscountDate();
    }

    public void checkForMessage() {

        String actionURL = "https://" + domainSite + "/ezcoder/app/code-database/update_messages.php";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, actionURL,
                response -> {
                    Log.d(TAG, response);
                    // An empty body means there is no message; anything else must be the JSON that
                    // parseResponse expects.
                    if(!response.isEmpty()) {
                        parseResponse(response);
                    }
                }, error -> Log.e(TAG,error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", userID);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * The sender's details are kept in fields because Volley calls getParams later, when each
     * request is sent, so both requests read the field values from that moment.
     */
    public void sendMessage(String username, String email, String message) {
        this.name = username;
        this.email = email;
        this.message = message;
        String contactFormURL = "https://" + domainSite + "/ezcoder/app/contact-form-handler.php";
        String messagesURL = "https://" + domainSite + "/ezcoder/app/code-database/update_messages.php";

        // Request a string response from the provided URL.
        StringRequest contactFormRequest = new StringRequest(Request.Method.POST, contactFormURL,
                response -> Log.d(TAG, response), error -> Log.e(TAG, error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                params.put("name",name);
                params.put("email",MessageManager.this.email);
                params.put("message",MessageManager.this.message);

                return params;
            }
        };
        // Request a string response from the provided URL.
        StringRequest messageRequest = new StringRequest(Request.Method.POST, messagesURL,
                response -> {
                    Log.d(TAG, response);
                    Toast.makeText(context, "Message Sent", Toast.LENGTH_SHORT).show();
                }, error -> {
            Log.e(TAG,error.toString());
            Toast.makeText(context, "Unable to send message", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("user_id", userID);
                params.put("message", MessageManager.this.message);
                params.put("device_OS", "Android");
                params.put("language", codeLanguage);
                // Turns the int into its decimal string, "0" by default.
                params.put("priority", "" + priority);
                params.put("version", "5.9.9");
                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(contactFormRequest);
        // Both requests share one queue and neither waits on the other, so they may finish in
        // either order.
        queue.add(messageRequest);
    }

    /**
     * Fetches the announcement from two sources: a plain-HTTP text file on the server IP and an
     * HTTPS endpoint on the domain. Each non-empty reply overwrites announcement, so when both
     * succeed the text from the reply that arrives last is kept.
     */
    public void checkForAnnouncement() {
        String actionURLOld = "http://" + serverIP + "/announcement.txt";
        String actionURL = "https://" + domainSite + "/ezcoder/app/announcements/android";

        // Request a string response from the provided URL.
        StringRequest stringRequestOld = new StringRequest(Request.Method.GET, actionURLOld,
                response -> {
                    Log.d(TAG, response);
                    if(!response.isEmpty()) {
                        announcement = response;
                    }
                }, error -> Log.e(TAG,error.toString()));

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, actionURL,
                response -> {
                    Log.d(TAG, response);
                    if(!response.isEmpty()) {
                        announcement = response;
                    }
                }, error -> Log.e(TAG,error.toString()));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
        queue.add(stringRequestOld);
    }

    /**
     * Queues a request for the discount end stamp and also parses any stamp cached under
     * "init_discount" in the "settings" preferences. The cached parse runs right away, while the
     * network reply arrives later through the callback and overwrites it.
     */
    public void checkForDiscountDate() {

        String actionURL = "https://" + domainSite + "/ezcoder/app/announcements/discount-android";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, actionURL,
                response -> {
                    Log.d(TAG, response);
                    if(!response.isEmpty()) {
                        parseDiscountTime(response);
                    }
                }, error -> Log.e(TAG,error.toString()));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
        // Treat cached discount as a valid response (in case of no network)
        SharedPreferences sharedPref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String cachedExpireTime = sharedPref.getString("init_discount", "");
        // The empty default means no cached stamp, so nothing is parsed.
        if(!cachedExpireTime.isEmpty()) {
            parseDiscountTime(cachedExpireTime);
        }
    }

    /**
     * Expects a decimal count of epoch seconds; Long.parseLong throws NumberFormatException for
     * anything else, and a stamp in the past changes nothing. Example: 90061 seconds left gives
     * days 1, hours 25 % 24 = 1 and minutes 1501 % 60 = 1, so "1 days, 1 hours, and 1 minutes."
     * becomes "1 day, 1 hour, and 1 minute."; the \b keeps "11 days" from being shortened.
     */
    public void parseDiscountTime(String discountEndStamp) {
        long time = (Long.parseLong(discountEndStamp));
        // currentTimeMillis is in milliseconds, so it is divided by 1000 to match the stamp's
        // seconds.
        long secondsLeft = time - (System.currentTimeMillis()/1000);
        if(secondsLeft > 0) {
            int days = (int) secondsLeft / 86400;
            int hours =  (int) (secondsLeft / 3600 % 24);
            int minutes =  (int) (secondsLeft / 60 % 60);
            discountEnd = (days + " days, " + hours + " hours, and " + minutes + " minutes.").replaceAll("\\b1 days", "1 day").
                    replaceAll("\\b1 hours", "1 hour").
                    replaceAll("\\b1 minutes", "1 minute");

            // A discount still running replaces whatever announcement was set before.
            announcement = "Upgrade now to secure the current prices before they increase in  " + discountEnd;
        }
    }

    /**
     * Rewrites characters in user text: NUL becomes "0", straight single and double quotes become
     * ’ and ”, backspace is dropped, and each backslash becomes " &slash ", so a\z turns into "a
     * &slash z".
     */
    public String safeString(String input) {
        return input.replace("\0","0")
                .replace("'", "\u2019")
                .replace("\"", "\u201D")
                .replace("\b", "")
                .replace("\\", " &slash ");
    }

    /**
     * The reply must be a JSON object with an int "success" and a string "message". A missing key
     * or malformed JSON throws JSONException, which is only printed. Success 1 opens
     * MessageActivity, and any other value only logs the message.
     */
    public void parseResponse(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            // check for success tag
            int success = jsonObject.getInt("success");
            if(success == 1){
                String message = jsonObject.getString("message");
                Log.d("messageResponse", message);
                Intent myIntent = new Intent(context, MessageActivity.class);
                myIntent.putExtra("message", message);
                myIntent.putExtra("user_id", userID);
                // The stored Context need not be an Activity, and starting an activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }else{
                String message = jsonObject.getString("message");
                Log.d("messageError", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
