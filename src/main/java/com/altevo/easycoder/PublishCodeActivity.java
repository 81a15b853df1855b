/*
 * Publishes a piece of user code to the backend and shares the link that comes back. onCreate
 * takes the user id and code from the intent, rewrites the code text, derives a short code id and
 * relabels the screen for HTML. Tapping publish calls uploadCode, which POSTs the fields through
 * Volley. On a success response shareAction opens the share chooser, deducts credits and closes
 * the screen.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altevo.easycoder.util.GenerateMD5;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishCodeActivity extends AppCompatActivity  {
    String TAG = "PublishCode";
    String userID;
    String codeData;
    String codeLanguage = "java";
    CreditManager creditManager;
    String codeID;
    RequestQueue requestQueue;

    @Override


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userID = extras.getString("userID");

            codeData = extras.getString("code");
            // Every "public class" becomes a plain "class" and then each backslash is doubled, so
            // a source line containing \n is sent as \\n.
            codeData = codeData.replace("public class", "class");
            codeData = codeData.replace("\\", "\\\\");
            // The id is the first five hex characters of the MD5 of the current date string, so
            // two publishes within the same second get the same id.
            codeID = GenerateMD5.convert(new Date().toString()).substring(0, 5);
            creditManager = new CreditManager(userID, getApplicationContext());


            // Only the presence of the isHTML key matters, not its value.
            if (extras.containsKey("isHTML"))
                codeLanguage = "html";
        }
        else
            finish();

        findViewById(R.id.publishBtn).setOnClickListener(view -> {

            uploadCode();
            Log.d("PublishData", "userID:"+userID + " codeID:"+codeID + " data:"+codeData);
        });

        // For HTML, every occurrence of "code" in the info and title texts is replaced with
        // "application".
        if (codeLanguage.equals("html")){
            TextView textView = findViewById(R.id.publishInfo);
            String info = textView.getText().toString().replace("code", "application");
            textView.setText(info);

            TextView titleText = findViewById(R.id.publishTitle);
            String title = titleText.getText().toString().replace("code", "application");
            titleText.setText(title);

        }

    }

    public void uploadCode(){
        SharedPreferences domainPref = this.getApplicationContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        String remoteDomain = domainPref.getString("main_domain", getString(R.string.defaultBackendDomain));

        // one queue however often publish is tapped
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this.getApplicationContext());
        String url = "https://"+remoteDomain+"/ezcoder/app/code-database/publish_code.php";
        // An empty body is ignored. A JSON body with success 1 carries the share link in its
        // message field, and any other success value or an unparsable body shows a toast. Network
        // errors are only logged.
        StringRequest myReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);
                    if (!response.isEmpty()){
                        try {
                            JSONObject preResponse = new JSONObject(response); // converts String response to JSONObject
                            int success = preResponse.getInt("success");
                            if (success == 1){
                                String link = preResponse.getString("message");
                                shareAction(link);
                            } else {
                                Log.e(TAG, "unable to retrieve data from the server");
                                Toast.makeText(this.getApplicationContext(), "Sorry something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(this.getApplicationContext(), "Sorry something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> Log.e(TAG, error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                //the first argument is the field name expected in the query, the second argument is the data.
                params.put("user_id", userID);
                params.put("code_id", codeID);
                params.put("data", codeData);
                params.put("language", codeLanguage);
                return params;
            }

        };
        requestQueue.add(myReq);
    }

    public void shareAction(String link){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(shareIntent, "Share to..."));
        // deduct credits
        creditManager.useCredits(3);
        finish();
    }


}
