/*
 * Shows a program page or supplied HTML in a WebView, with close and share buttons. The "webpage"
 * extra names a page under the backend's programs path; that page is loaded by URL and also
 * downloaded as source text. Otherwise the "htmlData" extra is rendered directly. Share sends the
 * current code value and the saved user ID to PublishCodeActivity and closes this screen.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class ProgramWebPageActivity extends AppCompatActivity {
    WebView myWebView;
    String codeLanguage;
    String code; // the page's program, which share publishes
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up Bundle
        Bundle inB = getIntent().getExtras();
        String html = "";
        String webpage = "";
        if (inB != null) {
            // webpage takes precedence when both extras are present.
            if (inB.containsKey("webpage")) {
                webpage = inB.getString("webpage");
            } else if (inB.containsKey("htmlData")) {
                html = inB.getString("htmlData");
            } else {
                finish();
            }
        } else {
            finish();
        }
        // Coding language used to pick the program page path
        codeLanguage = "java";

        setContentView(R.layout.doc_reader);
        myWebView = findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); //Enables Javascript
        if(!webpage.isEmpty()) {
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
            String domainSite = sharedPref.getString("main_domain", getString(R.string.defaultBackendDomain));

            String html_site = "https://" + domainSite + "/ezcoder/";

            if (codeLanguage.equals("python")) {
                html_site = html_site + "programs/python/";
            } else if (codeLanguage.equals("java")) {
                // With codeLanguage set to "java" above, pages come straight from programs/.
                html_site = html_site + "programs/";
            }
            myWebView.loadUrl(html_site + webpage);
            // the page's own source, for share
            Volley.newRequestQueue(this).add(new StringRequest(html_site + webpage, page -> code = page,
                    error -> Log.e("ProgramWebPage", error.toString())));
        } else {
            // With a null base URL the HTML loads as about:blank, so relative links in it have no
            // site to resolve against.
            myWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8",null);
        }
        // Show close and share buttons
        findViewById(R.id.closeWebBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.shareWebBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.closeWebBtn).setOnClickListener(view -> {

            finish();
        });
        // Runs before any Volley reply can arrive, so in the webpage case code is "" until the
        // downloaded source replaces it.
        code = html;
        findViewById(R.id.shareWebBtn).setOnClickListener(view -> {
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            String userID = sharedPref.getString("user_ID", "");
            Intent intent = new Intent(getApplicationContext(), PublishCodeActivity.class);
            intent.putExtra("code", code);
            intent.putExtra("userID", userID);
            intent.putExtra("isHTML", true);
            startActivity(intent);
            // Ends this screen after starting the publish screen, so back does not return here.
            finish();

        });
    }

}
