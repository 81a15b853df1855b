/*
 * Shows a coding-project screen on top of the video player base class, with an objectives tab, a
 * video tab and a tab that opens the code editor activity. onCreate reads the user and project ids
 * from the intent, looks up the project's JSON through LevelManager and hands it to populate.
 * populate fills the title, description and topic labels, and loads the web editor page for the
 * current language. Tab selection starts or pauses playback, and onResume sends the user back to
 * the video tab after the first resume. setAsComplete reports the result to the caller.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectActivity extends VideoPlayerActivity {
    SharedPreferences sharedPref;
    String userID="", project="";
    WebView myWebView;
    String theme = "";
    TabLayout tabLayout;
    boolean isInitial = true;

    TextView title, description;
    TextView topic1, topic2, topic3, topic4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true while the parent's onCreate runs.
        isProject = true;
        super.onCreate(savedInstanceState);

        tabLayout = findViewById(R.id.projectTabLayout);
        LinearLayout objectiveLayout = findViewById(R.id.objectiveLinearLayout);
        Button startVideoBtn = findViewById(R.id.projectStartBtn );
        title = findViewById(R.id.projectTitleText);
        description = findViewById(R.id.projectDescriptionText);
        topic1 = findViewById(R.id.topicText1);
        topic2 = findViewById(R.id.topicText2);
        topic3 = findViewById(R.id.topicText3);
        topic4 = findViewById(R.id.topicText4);
        myWebView= findViewById(R.id.webView);
        // JavaScript must be on because the zoom buttons and the page-finished hook drive the
        // editor page through javascript: URLs.
        myWebView.getSettings().setJavaScriptEnabled(true);
        Button closeBtn = findViewById(R.id.closeBtn);

        // Both ids stay empty strings when no extras are passed; the "video" extra carries the
        // project id used for the data lookup and the editor URL.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            userID = extras.getString("userID");
            project = extras.getString("video");
        }

        closeBtn.setOnClickListener(v -> {
            this.finish();
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab both sets the objectives panel and sets playWhenReady, so switching
                // away from the video tab pauses the player.
                switch (tab.getPosition()){
                    case 0: // objectives page
                        objectiveLayout.setVisibility(View.VISIBLE);
                        player.setPlayWhenReady(false);
                        break;
                    case 1: // video page
                        objectiveLayout.setVisibility(View.GONE);
                        player.setPlayWhenReady(true);
                        break;
                    case 2: // Coding Page
                        player.setPlayWhenReady(false);
                        // The coding tab opens a separate editor activity with a starter template
                        // chosen by codeLanguage; for any language other than python or java no
                        // program extra is added.
                        Intent intent = new Intent(getApplicationContext(), IDECreateCodeActivity.class);
                        if (codeLanguage.equals("python"))
                            intent.putExtra("program", "python-template");
                        else if (codeLanguage.equals("java"))
                            intent.putExtra("program", "java-template");
                        intent.putExtra("userID", userID);
                        startActivity(intent);
                        break;
                }

            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        LevelManager levelManager = new LevelManager();
        // Gives the project's JSON text, or null when nothing is found, in which case the activity
        // is asked to finish.
        String jsonData = levelManager.getData(LevelManager.DataType.PROJECT,project);
        if (jsonData == null){
            finish();
        }

        populate(jsonData);

        // Hides the start button and selects tab 1, which also runs the tab listener's video
        // branch.
        startVideoBtn.setOnClickListener( view -> {
            objectiveLayout.setVisibility(View.GONE);
            player.setPlayWhenReady(true);
            startVideoBtn.setVisibility(View.INVISIBLE);
            tabLayout.getTabAt(1).select();
        });

        findViewById(R.id.zoomInBtn).setOnClickListener(v -> myWebView.loadUrl("javascript:pageZoom(1);"));

        findViewById(R.id.zoomOutBtn).setOnClickListener(v -> myWebView.loadUrl("javascript:pageZoom(-1);"));

        // Each Animation object is shared by two labels, so topics 1 and 3 slide in from 300 px to
        // the left and topics 2 and 4 from 300 px to the right, all over 400 ms.
        shouldAutoPlay = false;
        Animation slideInLeft = new TranslateAnimation(-300, 0, 0, 0);
        Animation slideInRight = new TranslateAnimation(300, 0, 0, 0);
        slideInLeft.setDuration(400);
        slideInRight.setDuration(400);
        topic1.startAnimation(slideInLeft);
        topic2.startAnimation(slideInRight);
        topic3.startAnimation(slideInLeft);
        topic4.startAnimation(slideInRight);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreate and is skipped so the objectives tab stays shown.
        // Later resumes, such as returning from the editor opened by tab 2, select the video tab,
        // which restarts playback through the tab listener.
        if (isInitial){
            isInitial= false;
        } else {
            tabLayout.getTabAt(1).select();
        }
    }

    /**
     * Each key is optional, and a missing key leaves the layout's own text in place. A JSON error
     * or a null pointer is caught and printed, so a bad payload leaves the screen partly filled.
     */
    public void populate(String jsonString){
        try {
            JSONObject videoObject = new JSONObject(jsonString);
            if (videoObject.has("description"))
                description.setText(videoObject.getString("description"));

            if (videoObject.has("project"))
                title.setText(videoObject.getString("project"));

            if (videoObject.has("topics")){
                JSONArray topicArray = videoObject.getJSONArray("topics");
                for (int i =0; i<topicArray.length(); i++){
                    // Indices 0 to 2 map to the first three labels and every later index writes
                    // the fourth, so with five topics the fourth label ends up showing the fifth.
                    if (i==0){
                        topic1.setText(topicArray.getString(i));
                        topic1.setVisibility(View.VISIBLE);
                    } else  if (i==1){
                        topic2.setText(topicArray.getString(i));
                        topic2.setVisibility(View.VISIBLE);
                    }else if (i==2){
                        topic3.setText(topicArray.getString(i));
                        topic3.setVisibility(View.VISIBLE);
                    }else {
                        topic4.setText(topicArray.getString(i));
                        topic4.setVisibility(View.VISIBLE);
                    }

                }

            }

            // The backend host comes from the remote_config preferences, falling back to the
            // bundled default domain string.
            SharedPreferences domainPref = getApplicationContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
            String remoteDomain = domainPref.getString("main_domain", getString(R.string.defaultBackendDomain));
            if (codeLanguage.equals("python"))
                myWebView.loadUrl("https://"+remoteDomain+"/ace/ezide-py.php?project=" + project);
            else if (codeLanguage.equals("java"))
                myWebView.loadUrl("https://"+remoteDomain+"/ace/ezide.php?project=" + project);

            sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
            theme = sharedPref.getString("IDE_Theme", "eclipse");

            // Editor settings are applied after each page load, using the theme and sharedPref
            // fields set just above.
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only the dracula theme is pushed; any other stored value keeps the page's
                    // own theme.
                    if (theme.equals("dracula"))
                        view.loadUrl("javascript:editor.setTheme('ace/theme/"+theme+"');");
                    boolean isLineWrap = sharedPref.getBoolean("lineWrap", true);
                    if (!isLineWrap)
                        view.loadUrl("javascript:editor.session.setUseWrapMode(false);");
                    // zoom out
                    view.loadUrl("javascript:pageZoom(-2);");
                }
            });

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAsComplete(boolean hasPassed){
        // The caller receives the module and lesson indices held by the parent class, along with
        // the pass flag.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("module", moduleIndex);
        returnIntent.putExtra("lesson", lessonIndex);
        returnIntent.putExtra("pass",hasPassed);
        setResult(Activity.RESULT_OK, returnIntent);
        findViewById(R.id.sourceCodeLayout).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources after the parent's teardown has run.
        myWebView.destroy();
    }
}
