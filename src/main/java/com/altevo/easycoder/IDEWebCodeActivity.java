/*
 * Hosts a web IDE with three editors. HTML, CSS and JS each live in a WebView that loads the
 * shared editor page, and a fourth WebView shows the built site. When an editor page finishes
 * loading, it is filled either from the lesson JSON in programData or from autosaved text, and
 * every later command reaches the editor as a javascript: URL. Choosing the Web View tab reads the
 * three editors back through their WebAppInterface objects into code, codeCSS and codeJS, posts
 * them to the server, and then loads the page whose name the server returns. In lesson mode the
 * Next button sends the same three fields, with the lesson's description, starter code and
 * solution, to a checking service, which leads either to a hint offer or to the lesson being
 * marked complete.
 */
package com.altevo.easycoder;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on fields from IDEActivity such as myWebView (the HTML editor), webInterface, code,
 * tabLayout, programData, toolbar and the hot-key rows; all editor views are driven only through
 * javascript: URLs that call the page's editor object.
 */
public class IDEWebCodeActivity extends IDEActivity {
    WebView myCssViewer;
    WebView myJsViewer, myWebSiteViewer;
    /**
     * Hold the last text read from the CSS and JS editors before a build, check or autosave; they
     * start empty rather than null.
     */
    String codeCSS = "", codeJS = "";
    String TAG = "IDEWebCode";
    WebAppInterface webInterfaceCSS, webInterfaceJS;
    /**
     * Target of the hot-key and zoom commands in onClick; the tab listener keeps it on whichever
     * view is visible.
     */
    WebView currentView;

    TextView consoleText;
    Button viewConsoleBtn;
    /**
     * Mirrors consoleText visibility; toggleConsole is the only place that changes it.
     */
    boolean consoleIsVisible = false;

    /**
     * Holds the modal Checking dialog while a check runs, and afterwards the hint offer; the check
     * callbacks dismiss whatever it holds.
     */
    AlertDialog dialog;
    /**
     * One Volley queue carries both the site build and the code check requests; it is created
     * before any listener can add to it.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Lesson Activity ==================
        executionMode = "default";

        queue = Volley.newRequestQueue(getApplicationContext());

        //is lesson activity?
        boolean isLesson=false;
        // Lesson mode needs both program data and a name; a name containing "-template" marks a
        // starter program, which is loaded from autosave and autosaved like a free project.
        if(programData != null && programName != null && !programName.contains("-template")){
            isLesson=true;
        }
        // Anonymous classes and lambdas below can capture only an effectively final local, so the
        // flag is copied once it is settled.
        final boolean isLessonProgram=isLesson;

        myWebSiteViewer = findViewById(R.id.webview2);
        myWebSiteViewer.getSettings().setJavaScriptEnabled(true);
        myWebSiteViewer.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView wview, String url) {
                // Lessons leave infoText to the lesson description; otherwise a page title longer
                // than 30 characters is replaced by a generic label.
                if (! isLessonProgram) {
                    infoText.setText(wview.getTitle());
                    if(infoText.getText().length() > 30) {
                        infoText.setText("Web Document");
                    }
                }
            }
        });

        // Fires once the HTML editor page has loaded, and only then is its editor object present
        // to take setValue and setMode.
        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView wview, String url) {
                if(isLessonProgram){
                    loadProgramContent(wview,"html");
                }else{
                    loadWebConfig(wview,"html");
                }
            }
        });

        myCssViewer = findViewById(R.id.webview3);
        myCssViewer.getSettings().setJavaScriptEnabled(true);
        webInterfaceCSS = new WebAppInterface(this);
        // Each editor gets its own interface object under the JavaScript name Android, so the CSS
        // and JS editors report to separate objects that getCode later reads.
        myCssViewer.addJavascriptInterface(webInterfaceCSS, "Android");
        myCssViewer.loadUrl("https://" + domainSite + "/ace/ezide.php");
        // Same fill rule as the HTML editor, using the CSS mode and the "css" key.
        myCssViewer.setWebViewClient(
                new WebViewClient() {
                    public void onPageFinished(WebView wview, String url) {
                        if(isLessonProgram){
                            loadProgramContent(wview,"css");
                        }else{
                            loadWebConfig(wview,"css");
                        }
                    }
                }
        );

        myJsViewer = findViewById(R.id.webview4);
        myJsViewer.getSettings().setJavaScriptEnabled(true);
        webInterfaceJS = new WebAppInterface(this);
        myJsViewer.addJavascriptInterface(webInterfaceJS, "Android");
        myJsViewer.loadUrl("https://" + domainSite + "/ace/ezide.php");
        myJsViewer.setWebViewClient(
                new WebViewClient() {
                    public void onPageFinished(WebView wview, String url) {
                        if(isLessonProgram){
                            loadProgramContent(wview,"js");
                        }else{
                            loadWebConfig(wview,"js");
                        }
                    }
                }
        );

        // The tab strip starts empty so that only this activity's tabs appear.
        tabLayout.removeAllTabs();

        if(isLessonProgram){
            // Lesson tabs come from a plain substring search for the quoted key and colon in
            // programData, so a lesson with only "html" and "js" shows HTML, JS and Web View.
            if (programData.contains("\"html\":") ){
                tabLayout.addTab(tabLayout.newTab().setText("HTML"));
            }

            if (programData.contains("\"css\":") ){
                tabLayout.addTab(tabLayout.newTab().setText("CSS"));
            }

            if (programData.contains("\"js\":") ){
                tabLayout.addTab(tabLayout.newTab().setText("JS"));
            }
        }else{
            tabLayout.addTab(tabLayout.newTab().setText("HTML"));
            tabLayout.addTab(tabLayout.newTab().setText("CSS"));
            tabLayout.addTab(tabLayout.newTab().setText("JS"));
        }

        // Web View is added in both modes, always as the last tab.
        tabLayout.addTab(tabLayout.newTab().setText("Web View"));

        // Until a tab selection runs the listener below, hot-key commands go to the site viewer.
        currentView = myWebSiteViewer;

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs are told apart by their text; any label other than Web View, CSS or JS
                // falls through to the HTML branch.
                if(tab.getText() != null && tab.getText().toString().equals("Web View")){
                    // All three editors are read before the build, since each tab's text exists
                    // only in its own view.
                    code = webInterface.getCode();
                    codeCSS = webInterfaceCSS.getCode();
                    codeJS = webInterfaceJS.getCode();

                    generateSite();

                    myCssViewer.setVisibility(View.GONE);
                    myWebView.setVisibility(View.GONE);
                    myJsViewer.setVisibility(View.GONE);

                    // The raw HTML shows at once; when generateSite's response arrives, the viewer
                    // switches to the server-built page that includes the CSS and JS.
                    myWebSiteViewer.loadData(code, "text/html", "UTF-8");
                    myWebSiteViewer.setVisibility(View.VISIBLE);
                    currentView = myWebSiteViewer;
                    toolbar.setVisibility(View.VISIBLE);

                    //Auto save current code
                    if (! isLessonProgram) {
                        autosave();
                    }

                    // Each switch to the Web View tab spends 2 credits whenever a credit manager
                    // exists.
                    if (creditManager!=null) {
                        creditManager.useCredits(2);
                    }
                } else {
                    if(tab.getText() != null && tab.getText().toString().equals("CSS")){
                        //CSS
                        myCssViewer.setVisibility(View.VISIBLE);
                        myJsViewer.setVisibility(View.GONE);
                        myWebView.setVisibility(View.GONE);
                        currentView = myCssViewer;
                    } else{
                        if(tab.getText() != null && tab.getText().toString().equals("JS")){
                            //JS
                            myJsViewer.setVisibility(View.VISIBLE);
                            myCssViewer.setVisibility(View.GONE);
                            myWebView.setVisibility(View.GONE);
                            currentView = myJsViewer;
                        } else{
                            //HTML
                            myWebView.setVisibility(View.VISIBLE);
                            myCssViewer.setVisibility(View.GONE);
                            myJsViewer.setVisibility(View.GONE);
                            currentView = myWebView;
                        }
                    }
                    // Leaving Web View hides the site, its console and the toolbar.
                    myWebSiteViewer.setVisibility(View.GONE);

                    toggleConsole(false);
                    toolbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Editing starts with the toolbar hidden and the first hot-key row shown; the swipe
        // listener below flips between the two rows.
        tabLayout.setVisibility(View.VISIBLE);

        toolbar.setVisibility(View.GONE);
        hotKeys1.setVisibility(View.VISIBLE);
        isHotKeys1On=true;

        //Lesson Activity ==================
        final Button nextProgramButton = findViewById(R.id.inputBtn);
        // Hidden in free projects; only lesson mode shows it, labelled Next.
        nextProgramButton.setVisibility(View.GONE);

        //console code ==============================
        consoleText = findViewById(R.id.consoleText);

        viewConsoleBtn = findViewById(R.id.runBtn);
        viewConsoleBtn.setText("View Console");
        viewConsoleBtn.setOnClickListener(view -> toggleConsole(!consoleIsVisible));
        // Stays hidden until the built site logs a console message in generateSite.
        viewConsoleBtn.setVisibility(View.GONE);
        //======================

        //Lesson Activity ==================
        if(isLessonProgram){
            nextProgramButton.setText("Next");
            nextProgramButton.setVisibility(View.VISIBLE);

            // With a solution in the lesson JSON the answer goes to the checker; otherwise Next
            // completes the lesson at once. jsonObject was set by loadProgramContent when an
            // editor page finished loading.
            nextProgramButton.setOnClickListener(view -> {

                    //Check code with AI
                    if(jsonObject.has("solutionCode")) {
                        // the editors' current code, also when the Web View tab was not opened
                        code = webInterface.getCode();
                        codeCSS = webInterfaceCSS.getCode();
                        codeJS = webInterfaceJS.getCode();
                        // checkCodeWithAI only queues the request; Volley delivers its callbacks
                        // on the main thread after this handler returns, so dialog already holds
                        // the Checking dialog by the time they dismiss it.
                        checkCodeWithAI();

                        //Calling AI dialog
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Checking...");
                        dialog = builder.create();
                        dialog.show();
                        // Not cancelable, so the learner waits until a response or an error
                        // dismisses it.
                        dialog.setCancelable(false);
                    }else {
                        //set lesson as complete
                        setAsComplete(true);
                    }
                }
            );
        }

        //============================================
        //================= Hot Keys ================

        ((Button) findViewById(R.id.key8)).setText("tab");
        ((Button) findViewById(R.id.key9)).setText("<");
        ((Button) findViewById(R.id.key10)).setText(">");
        ((Button) findViewById(R.id.key11)).setText("=");
        ((Button) findViewById(R.id.key12)).setText("\"");
        ((Button) findViewById(R.id.key13)).setText("{");

        //Swipe Code
        View.OnTouchListener viewsTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down and up actions matter here; moves and other actions are ignored.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        y1 = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();
                        float valueX = x2 - x1;
                        y2 = event.getY();
                        float valueY = y2 - y1;

                        // A swipe counts when the finger moves more than 150 pixels sideways and
                        // less than 300 vertically; for example, going from (100,400) to (300,450)
                        // gives 200 and 50, which switches the hot-key rows.
                        if (Math.abs(valueX) > 150 && Math.abs(valueY) < 300) {

                            if(isHotKeys1On) {
                                //hide hotKeys1
                                hotKeys1.setVisibility(View.GONE);
                                hotKeys2.setVisibility(View.VISIBLE);
                                isHotKeys1On=false;
                                isHotKeys2On=true;
                            }else{
                                //show hotKeys1
                                hotKeys1.setVisibility(View.VISIBLE);
                                hotKeys2.setVisibility(View.GONE);
                                isHotKeys1On=true;
                                isHotKeys2On=false;
                            }
                        }
                        break;
                }
                // Returning false lets the WebView still handle the touch as usual.
                return false;
            }
        };

        //apply Event to layouts
        myWebView.setOnTouchListener(viewsTouchListener);
        // The site viewer gets no swipe listener, so the rows switch only over the editors.
        myCssViewer.setOnTouchListener(viewsTouchListener);
        myJsViewer.setOnTouchListener(viewsTouchListener);
        //============================================

        findViewById(R.id.unusedCreditsText).setVisibility(View.INVISIBLE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This is an experimental Web Development environment. If you encounter any errors or bugs, please report it to support@app.example");
        builder.setPositiveButton("Ok", (dialog, id) -> dialog.dismiss());
        builder.create();
    }

    /**
     * Keeps consoleIsVisible, the console's visibility and the button label in step; INVISIBLE
     * keeps the console's space in the layout.
     */
    public void toggleConsole(boolean show){
        if(show){
            consoleText.setVisibility(View.VISIBLE);
            consoleIsVisible = true;
            viewConsoleBtn.setText("Hide Console");
        }else{
            consoleText.setVisibility(View.INVISIBLE);
            consoleIsVisible = false;
            viewConsoleBtn.setText("View Console");
        }
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the menu bar.
        getMenuInflater().inflate(R.menu.ide_menu, menu);
        return true;
    }

    /**
     * Single-view HTML variant: it sets HTML mode first, then restores the autosaved HTML or, when
     * none exists, writes the starter template into all three editors.
     */
    public void loadWebConfig(WebView myWebView){
        super.loadWebConfig(myWebView);

        String htmlAutosave = codeAutoSave.getString("html","null");

        myWebView.loadUrl("javascript:editor.session.setMode(\"ace/mode/html\");");

        infoText.setText("Web Document");

        // "null" is the getString default used as a missing marker, so saved text that is exactly
        // null also counts as missing.
        if(! htmlAutosave.equals("null")) {
            //load autosaved code
            myWebView.loadUrl("javascript:editor.session.setValue(" + toJsString(htmlAutosave) + ");");
        }else{
            loadWebTemplate();
        }
    }

    /**
     * Fills one editor from the autosave entry named by codeType ("html", "css" or "js") and sets
     * the Ace mode of the same name; with no saved entry the editor keeps whatever the page
     * already shows.
     */
    public void loadWebConfig(WebView myWebView, String codeType){
        super.loadWebConfig(myWebView);

        String codeAutosave = codeAutoSave.getString(codeType,"null");

        if(! codeAutosave.equals("null")) {
            //load autosaved code
            myWebView.loadUrl("javascript:editor.session.setValue(" + toJsString(codeAutosave) + ");");
        }

        myWebView.loadUrl("javascript:editor.session.setMode(\"ace/mode/" + codeType + "\");");

        infoText.setText("Web Document");
    }

    /**
     * Writes starter files into all three editors; the HTML links styles.css and jscript.js, the
     * names the CSS and JS templates carry in their header comments.
     */
    public void loadWebTemplate(){
        //======== HTML ==========
        myWebView.loadUrl("javascript:editor.session.setValue(\"<!DOCTYPE html>\\n<html>\\n   <head>\\n      <link rel=\\\"stylesheet\\\" href=\\\"styles.css\\\">\\n   </head>\\n   <body>\\n\\n\\n\\n      <script src=\\\"jscript.js\\\" charset=\\\"utf-8\\\"></script>\\n   </body>\\n</html>\");");

        //======== CSS ==========
        myCssViewer.loadUrl("javascript:editor.session.setValue(\"/* styles.css */\\n\\n\");");

        //======== JS ==========
        myJsViewer.loadUrl("javascript:editor.session.setValue(\"// jscript.js \\n\\n\");");
    }

    /**
     * Parses programData again on every call and keeps the result in jsonObject, which the Next
     * button and checkCodeWithAI read later. The description is required: if it is missing, or the
     * JSON is bad, the activity finishes.
     */
    public void loadProgramContent(WebView wview, String codeType){
        String codeString="";

        //parse json
        try {
            jsonObject = new JSONObject(programData);

            infoText.setText(jsonObject.getString("description"));

            // If this codeType's key is absent, the editor stays as loaded; onCreate creates no
            // tab for such a key.
            if (jsonObject.has(codeType) ){
                codeString = jsonObject.getString(codeType);

                //fix new line
                codeString = codeString.replace("\\n", "\\"+"\n");
                codeString = codeString.replace("\n", "\\n");
                codeString = codeString.replace("\"","\\\"");
                // Tabs become three spaces, the same text the tab hot key inserts.
                codeString = codeString.replace("\t","   ");

                // The parent's setup runs before the content is written, and setMode follows
                // setValue, as in loadWebConfig.
                super.loadWebConfig(wview);
                wview.loadUrl("javascript:editor.session.setValue(\"" + codeString + "\");");
                wview.loadUrl("javascript:editor.session.setMode(\"ace/mode/" + codeType + "\");");
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            finish();
        }catch (NullPointerException ex) {
            ex.printStackTrace();
            finish();
        }
    }

    /**
     * Reads all three editors and saves them only if none is null, so the three entries always
     * come from the same moment; commit writes synchronously before returning.
     */
    public void autosave(){
        code = webInterface.getCode();
        codeCSS = webInterfaceCSS.getCode();
        codeJS = webInterfaceJS.getCode();

        if(code != null && codeJS != null && codeCSS != null) {
            // kept as typed; the loaders quote it with toJsString
            codeAutoSaveEditor.putString("html", code);
            codeAutoSaveEditor.putString("css", codeCSS);
            codeAutoSaveEditor.putString("js", codeJS);
            codeAutoSaveEditor.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Every command goes to currentView, so the same keys drive whichever view is showing.
        switch(v.getId()) {
            case R.id.key1:
                currentView.loadUrl("javascript:editor.undo();");
                break;
            case R.id.key2:
                currentView.loadUrl("javascript:editor.redo();");
                break;
            case R.id.key3:
                currentView.loadUrl("javascript:editor.navigateUp();");
                break;
            case R.id.key4:
                currentView.loadUrl("javascript:editor.navigateDown();");
                break;
            case R.id.key5:
                currentView.loadUrl("javascript:editor.navigateLeft();");
                break;
            case R.id.key6:
                currentView.loadUrl("javascript:editor.navigateRight();");
                break;
            case R.id.zoomInBtn:
                currentView.loadUrl("javascript:pageZoom(1);");
                break;
            case R.id.zoomOutBtn:
                currentView.loadUrl("javascript:pageZoom(-1);");
                break;
            case R.id.key8:
                // The key labelled tab inserts three spaces.
                currentView.loadUrl("javascript:sendKey('   ');");
                break;
            case R.id.key9:
                currentView.loadUrl("javascript:sendKey('<');");
                break;
            case R.id.key10:
                currentView.loadUrl("javascript:sendKey('>');");
                break;
            case R.id.key11:
                currentView.loadUrl("javascript:sendKey('=');");
                break;
            case R.id.key12:
                // The Java escape yields sendKey('"') in the page, which sends one double quote.
                currentView.loadUrl("javascript:sendKey('\"');");
                break;
            case R.id.key13:
                currentView.loadUrl("javascript:sendKey('{');");
                break;
            default:
                break;
        }
    }

    @Override
    public void loadWebPage(String url){
        // The url argument is ignored; myWebView always gets the editor page.
        myWebView.loadUrl("https://" + domainSite + "/ace/ezide.php");
    }

    /**
     * Posts the three code fields to the server's /site endpoint; the response body is taken as
     * the built site's name and loaded from /sites/ on the same host. getParams reads code,
     * codeCSS and codeJS when Volley sends the request, so they must be read from the editors
     * first, as the Web View tab does.
     */
    public void generateSite(){
        // pass the values to server
        StringRequest request = new StringRequest(Request.Method.POST, "http://" + serverIP + "/site", new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(TAG, response);

                // show the site's console messages
                myWebSiteViewer.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        Log.d("WebView", consoleMessage.message());
                        consoleText.setText(consoleText.getText() + "\n" + consoleMessage.message());
                        viewConsoleBtn.setVisibility(View.VISIBLE);
                        return true;
                    }
                });

                myWebSiteViewer.loadUrl("http://" + serverIP + "/sites/" + response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the viewer keeps the raw HTML already loaded by the tab listener.
                Log.e(TAG, error.toString());
                Toast.makeText(getApplicationContext(), "Unable to build the page, try again later", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // the POST parameters:
                params.put("f_html", code);
                params.put("f_css", codeCSS);
                params.put("f_js", codeJS);
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * Lays out the starter code and the user's code in the same labelled sections ([HTML], [CSS],
     * [Javascript]) and posts them, with the objective and the solution, to the checker on port
     * 5117.
     */
    public void checkCodeWithAI(){
        String pObjective = "", correctCode = "", starterCode = "";
        try {
            pObjective = jsonObject.getString("description");
            correctCode = jsonObject.getString("solutionCode");

            // Sections appear only for keys the lesson has; without HTML, starterCode begins with
            // the blank-line separator of the next section.
            if(jsonObject.has("html")) {
                starterCode = "[HTML]\n " + jsonObject.getString("html");
            }
            if(jsonObject.has("css")) {
                starterCode += "\n\n[CSS]\n " + jsonObject.getString("css");
            }
            if(jsonObject.has("js")) {
                starterCode += "\n\n[Javascript]\n " + jsonObject.getString("js");
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            finish();
        }catch (NullPointerException ex) {
            ex.printStackTrace();
            finish();
        }

        final String userCode;
        final String objective = pObjective;
        final String finalCorrectCode = correctCode;
        final String finalStarterCode = starterCode;

        // For code "<p>", empty CSS and JS "go()", userCodeJS becomes "[HTML]\n
        // <p>\n\n[Javascript]\n go()"; an editor whose text trims to empty leaves out its section.
        if(! code.trim().isEmpty()) {
            userCode = "[HTML]\n " + code;
        }else{
            userCode = "";
        }
        String userCodeCSS = userCode;
        if(! codeCSS.trim().isEmpty()) {
            userCodeCSS = userCode + "\n\n[CSS]\n " + codeCSS;
        }
        final String userCodeJS = ! codeJS.trim().isEmpty() ? userCodeCSS + "\n\n[Javascript]\n " + codeJS : userCodeCSS;

        // pass the values to server
        StringRequest request = new StringRequest(Request.Method.POST, "http://" + serverIP + ":5117/web_code_check_ai", new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d("WebCodeCheck", response);

                // Only a response equal, ignoring case, to the JSON {"result":"wrong"} counts as
                // wrong; any other body, including other JSON, completes the lesson.
                if(response.equalsIgnoreCase("{\"result\":\"wrong\"}")) {

                    // Closes the Checking dialog before the hint offer takes its place in the
                    // field.
                    dialog.dismiss();

                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(IDEWebCodeActivity.this);
                    dialogBuilder.setMessage("The task is not completed. Do you want a hint?");

                    // Here dialog is the lambda's parameter, the hint dialog itself. Yes spends
                    // credits through creditManager and opens the AI hint view with the learner's
                    // code, objective, starter code and solution.
                    dialogBuilder.setPositiveButton("Yes", (dialog, id) -> {
                        //Use credits
                        if (creditManager!=null) {
                            creditManager.useCredits(2);
                        }
                        Toast.makeText(getApplicationContext(), "1 credit was used for this hint", Toast.LENGTH_SHORT).show();
                        //Show AI codes
                        final CodeCorrectionManager codeCorrectionManager = new CodeCorrectionManager(getApplicationContext());
                        codeCorrectionManager.showAICodeHintsWeb(userCodeJS, lessonID, objective, finalStarterCode, finalCorrectCode);
                        dialog.dismiss(); }
                        );
                    dialogBuilder.setNegativeButton("No", (dialog, id) -> dialog.dismiss());
                    dialog = dialogBuilder.create();
                    dialog.show();
                }else{
                    setAsComplete(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("WebCodeCheck", error.toString());
                // Releases the learner from the non-cancelable Checking dialog.
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), "Sorry something went wrong, try again later", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // the POST parameters:
                params.put("starter_code", finalStarterCode);
                params.put("user_code", userCodeJS);
                params.put("objective", objective);
                params.put("correct_code", finalCorrectCode);
                return params;
            }
        };
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the three WebViews this class looks up; myWebView is not destroyed here.
        myCssViewer.destroy();
        myJsViewer.destroy();
        myWebSiteViewer.destroy();
    }
}
