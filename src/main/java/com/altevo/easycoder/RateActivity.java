/*
 * Shows a five-star rating screen for the lesson set named in the intent extras, posts the chosen
 * rating to a backend, and then routes the user by score. Star taps go through onClick, which sets
 * rateValue and repaints the stars with setIcons. The confirm button needs a nonzero rateValue and
 * then calls sendRating. A rating of 1 or 2 opens MessageActivity with the user's details, 5 may
 * show the store-review dialog, and 3 or 4 simply finishes. The store prompt depends on an
 * activity-private preference flag that the "Yes" and "Never" buttons clear. The rating request is
 * queued in the background, and finishing the activity does not wait for it.
 */
package com.altevo.easycoder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class RateActivity extends AppCompatActivity implements View.OnClickListener {

    String TAG = "Rate";
    Button confirm;
    TextView title;
    /**
     * Filled from the intent extras. They stay null when the intent carries none, so the title
     * then reads "Rate the null lessons".
     */
    String lesson, userID;
    String email, name;
    boolean isVIP;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPref;
    String codeLanguage;

    // icons
    ImageView star1, star2, star3, star4, star5;
    /**
     * 0 means no star is selected yet. The confirm handler treats it as "nothing chosen", and 1 to
     * 5 is the number of filled stars.
     */
    int rateValue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            lesson = extras.getString("lesson");
            userID = extras.getString("userID");
            email = extras.getString("email");
            name = extras.getString("name");
            isVIP = extras.getBoolean("isVIP");
        }

        // Fixed to "java" here, so sendRating sends the bare lesson name as the module. The "py-"
        // and "web-" prefixes apply only if this value changes.
        codeLanguage = "java";

        setContentView(R.layout.rate);
        star1 = findViewById(R.id.rate1);
        star2 = findViewById(R.id.rate2);
        star3 = findViewById(R.id.rate3);
        star4 = findViewById(R.id.rate4);
        star5 = findViewById(R.id.rate5);

        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);

        confirm = findViewById(R.id.btnRateOk);
        title = findViewById(R.id.rateTitle);

        title.setText("Rate the " + lesson + " lessons");

        // getPreferences opens a preference file private to this activity class, so
        // ask_store_rating lives only here and survives between visits.
        sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        confirm.setOnClickListener(view -> {
            if (rateValue != 0) {
                sendRating();
                // For example, a rating of 2 opens the feedback screen with a prompt that names
                // the lesson, and passes on the user's id, name, email and VIP flag.
                if (rateValue <= 2) {
                    Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
                    intent.putExtra("title", "You gave the " + lesson +
                            " lessons a low rating. Is there anything we can do to make your experience better? \nPlease share your comments or suggestions, thank you.");
                    intent.putExtra("name", name);
                    intent.putExtra("email", email);
                    intent.putExtra("user_id", userID);
                    intent.putExtra("isVIP", isVIP);
                    startActivity(intent);

                    // Finishing means that pressing back from the feedback screen does not return
                    // to the rating screen.
                    finish();
                } else if (rateValue == 5) {
                    // Defaults to true, so the first 5-star rating always asks for a store review
                    // until a button clears the flag.
                    boolean askRating = sharedPref.getBoolean("ask_store_rating", true);
                    Log.d("ask_store_rating", "" + askRating);

                    if (askRating) {
                        // The activity is not finished here, because each dialog button calls
                        // finish itself.
                        showRateInStoreDialog();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }


            } else {
                Toast.makeText(getApplicationContext(), "Please select a rating", Toast.LENGTH_SHORT).show();
            }
        });

    }


    @Override
    public void onClick(View view) {
        // Maps each star's view id to its position. A click from any other view resets the
        // selection to 0, which makes confirm show the toast.
        switch (view.getId()) {
            case R.id.rate1:
                rateValue = 1;
                break;
            case R.id.rate2:
                rateValue = 2;
                break;
            case R.id.rate3:
                rateValue = 3;
                break;
            case R.id.rate4:
                rateValue = 4;
                break;
            case R.id.rate5:
                rateValue = 5;
                break;
            default:
                rateValue = 0;
        }
        setIcons();
    }

    /**
     * Sets every star to empty first, then fills the first rateValue stars. This way, moving from
     * 4 down to 2 clears stars 3 and 4, and a value of 3 fills stars 1 to 3.
     */
    public void setIcons() {
        star1.setImageResource(R.drawable.star_empty);
        star2.setImageResource(R.drawable.star_empty);
        star3.setImageResource(R.drawable.star_empty);
        star4.setImageResource(R.drawable.star_empty);
        star5.setImageResource(R.drawable.star_empty);

        if (rateValue >= 1){
            star1.setImageResource(R.drawable.star);
        }
        if (rateValue >= 2){
            star2.setImageResource(R.drawable.star);
        }
        if (rateValue >= 3){
            star3.setImageResource(R.drawable.star);
        }
        if (rateValue >= 4){
            star4.setImageResource(R.drawable.star);
        }
        if (rateValue >= 5){
            star5.setImageResource(R.drawable.star);
        }
    }


    public void showRateInStoreDialog(){
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please help us out - Your Play Store Reviews make a difference!.")
                .setTitle("Thank you!")
                .setPositiveButton("Yes I'd love to", (dialog, id) -> {
                    // Update Shared preference settings
                    editor.putBoolean("ask_store_rating", false);
                    // commit writes the flag synchronously, so it is saved before the activity
                    // finishes below.
                    editor.commit();

                    // Yes open the app in Play Store
                    final String appPackageName = getApplication().getPackageName(); // getPackageName() from Context or Activity object

                    // The market scheme is handled by an installed store app. If none exists, the
                    // exception is caught and a toast shows, and the activity still finishes.
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    try {
                        startActivity(rateIntent);
                    } catch (ActivityNotFoundException e) {
                        // no app store on this device
                        Toast.makeText(getApplicationContext(), "No app store was found to open", Toast.LENGTH_SHORT).show();
                    }

                    finish();

                })
                .setNeutralButton("Later", (dialog, id) -> {
                    // "Later" leaves ask_store_rating true, so the next 5-star rating asks again.
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton("Never", (dialog, id) -> {
                    // Update Shared Preference
                    editor.putBoolean("ask_store_rating", false);
                    editor.commit();
                    dialog.dismiss();
                    finish();
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }




    public void sendRating(){
        // get main domain
        SharedPreferences settings = this.getApplicationContext().getSharedPreferences("remote_config", MODE_PRIVATE);
        // Takes the backend host from the "remote_config" preferences and falls back to the
        // bundled default domain string when no host has been stored.
        String mainDomain = settings.getString("main_domain", getString(R.string.defaultBackendDomain));

        // A new Volley queue is created on every call, and the request is sent on Volley's
        // threads.
        final RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://" + mainDomain + "/ezcoder/app/code-database/add_rating.php";

        // Both the response and any error are only logged, so the user sees nothing either way.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, response -> Log.d(TAG, response),
                error -> {
                    // error
                    Log.e(TAG,error.toString());
                }
        )
        {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, so it reads userID, rateValue
                // and lesson at that moment.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("rating", ""+rateValue);
                // For example, lesson "loops" becomes "py-loops" for python, "web-loops" for web,
                // and "loops" for anything else, which includes the current "java".
                if (codeLanguage.equals("python")) {
                    params.put("module", "py-" + lesson);
                } else if (codeLanguage.equals("web")){
                    params.put("module", "web-" + lesson);
                } else {
                    params.put("module", lesson);
                }
                return params;
            }
        };
        queue.add(postRequest);
    }
}
