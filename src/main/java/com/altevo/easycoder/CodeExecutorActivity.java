/*
 * Runs the user's program on a remote compile endpoint and shows the result, and can check it
 * against a series of test cases. onCreate reads the code, stdin and test arrays from the
 * launching intent and removes "public" from class headers. It then calls requestCodeExecute and
 * polls on a Handler until the Volley success listener sets hasResponse, after readJsonStream has
 * filled runOutput and errors. Test runs walk testInput from the last index down to the first, one
 * request per case, and share input, numOfTests and hasResponse between the poller and the
 * request. Dialogs offer hints, solution videos and a generated web UI, each spending credits
 * through CreditManager.
 */
package com.altevo.easycoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeExecutorActivity extends AppCompatActivity {
    /**
     * runOutput and errors are written by readJsonStream inside the Volley callback and read by
     * the polling runnables. previousOutput builds up the output already shown before each stdin
     * resubmission.
     */
    String script, errors, input, runOutput, solutionVideoName, userID, solutionCode, previousOutput;
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;
    RequestQueue queue;
    CreditManager creditManager;
    LevelManager lm;
    String pubCode;
    String programWebPage;
    String codeLanguage;
    String mode;
    /**
     * hasResponse is the handshake between request and poller: the success listener sets it true,
     * and whichever runnable consumes the result resets it to false. initialTest makes the first
     * pass of the test runnable start the test sequence instead of reading a result.
     */
    boolean hasResponse=false, initialTest=true, isMultiClass=false;
    /**
     * numOfTests counts the test cases still to pass, so the current case index is numOfTests-1.
     * language is the numeric id sent as the "language" request parameter.
     */
    int lessonID, numOfTests, language;
    String[] testInput, testOutput;
    /**
     * The Handler is created with the activity on the main thread, so the runnables it posts can
     * update views directly.
     */
    Handler runHandler = new Handler();
    String TAG = "CodeExecutorLog";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get script from other activity calling this class
        codeLanguage = "java";
        if(codeLanguage.equals("python")){
            language = 0;
        } else {
            language = 8;// java
        }

        script = "";
        input = "";
        previousOutput = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            script = extras.getString("code");
            pubCode = script;
            input = extras.getString("inputs");
            userID = extras.getString("userID");
            mode = extras.getString("mode");
            // testOutput and lessonID are read only when testInput is present. The test logic
            // indexes both arrays with the same numOfTests-1, so they must have equal length.
            if(extras.containsKey("testInput")){
                testInput = extras.getStringArray("testInput");
                testOutput = extras.getStringArray("testOutput");
                lessonID = extras.getInt("lessonID");
            }
            if(extras.containsKey("solutionVideoName")){
                solutionVideoName = extras.getString("solutionVideoName");
            }
            if(extras.containsKey("solutionCode")){
                solutionCode = extras.getString("solutionCode");
            }
            if(extras.containsKey("programWebpage")){
                programWebPage = extras.getString("programWebpage");
            }
            // getBoolean returns false when the key is absent, so single-class handling is the
            // default.
            isMultiClass = extras.getBoolean("isMultiClass");
        }
        // Created after the extras are read, so userID is null here when the intent carried no
        // extras.
        creditManager = new CreditManager(userID, getApplicationContext());
        //set page layout
        setContentView(R.layout.execution_result);

        //get views and elements
        final TextView output = findViewById(R.id.outputTxt);
        final EditText inputTxt = findViewById(R.id.inputText);
        final Button retry = findViewById(R.id.retryBtn);
        final Button next = findViewById(R.id.nextBtn);
        final ImageButton publishBtn = findViewById(R.id.shareBtn);
        final ImageButton closeBtn = findViewById(R.id.closeBtn);
        final ImageButton uiConvertBtn = findViewById(R.id.convertBtn);
        final Button inputSendBtn = findViewById(R.id.inputSendBtn);
        final Button closePageViewBtn = findViewById(R.id.closeHtmlViewBtn);
        final Button pageSourceViewBtn = findViewById(R.id.pageSourceViewBtn);

        //hide retry and next buttons
        next.setVisibility(View.GONE);
        // Both buttons stay hidden until a run result decides which ones apply.
        retry.setVisibility(View.GONE);

        //set on click listeners for the buttons
        retry.setOnClickListener(v -> {
            // Choice made when a solution video exists in default mode and a LevelManager has been
            // created by a failed test case. attempts = lm.testAttempts - completion/10. For
            // example, 7 attempts at 20 percent gives 5, which opens the solution dialog. Values 1
            // or 3 offer a hint, and other values just close. With no lm, the solution dialog
            // opens directly.
            if (solutionVideoName != null && lm != null && mode.equals("default")){
                int attempts = lm.testAttempts - (lm.getCompletionPercent()/10);
                if(attempts == 5 || attempts >= 9){
                    //open solution video dialog
                    viewSolutionDialog();
                } else if(attempts == 1 || attempts == 3){
                    //open hint dialog
                    viewHintDialog();
                } else {
                    finish();
                }
            } else if (solutionVideoName != null && lm == null && mode.equals("default")) {
                //open solution video dialog
                viewSolutionDialog();
            } else {
                finish();
            }
        });
        // Reports success to the caller through RESULT_OK with "correct" set to true, but only in
        // default or challenge mode. Other modes just close.
        next.setOnClickListener(v -> {
            if (mode.equals("default") || mode.equals("challenge")) {
                Intent data = new Intent();
                data.putExtra("correct", true);
                setResult(RESULT_OK, data);
            }
            finish();
        });
        // Opens the publish screen only in create mode, but closes this screen in every mode.
        publishBtn.setOnClickListener(v -> {
            if (mode.equals("create")){
                Intent publish = new Intent(getApplicationContext(), PublishCodeActivity.class);
                publish.putExtra("code", pubCode);
                publish.putExtra("userID", userID);
                startActivity(publish);
            }
            finish();
        });

        uiConvertBtn.setOnClickListener(v -> {
           //open dialog to confirm
            viewGeneratedUIDialog();
        });

        closeBtn.setOnClickListener(v -> {
            finish();
        });

        // Hides the whole HTML preview panel and returns to the text output.
        closePageViewBtn.setOnClickListener(v -> {
            findViewById(R.id.htmlConstraintLayout).setVisibility(View.GONE);
        });

        // Switches between the rendered page and its raw source. The button label names the view
        // it will switch to.
        pageSourceViewBtn.setOnClickListener(v -> {
            if (findViewById(R.id.htmlWebView).getVisibility() == View.VISIBLE) {
                findViewById(R.id.htmlWebView).setVisibility(View.GONE);
                findViewById(R.id.sourceCodeTextView).setVisibility(View.VISIBLE);
                pageSourceViewBtn.setText("View Web Page");
            } else{
                findViewById(R.id.htmlWebView).setVisibility(View.VISIBLE);
                findViewById(R.id.sourceCodeTextView).setVisibility(View.GONE);
                pageSourceViewBtn.setText("View Source Code");
            }
        });

        //set variables to initial values
        errors = null;
        // Cleared so the poller does not act on a result from before this run.
        runOutput = null;
        hasResponse = false;

        //clean up code
        script = cleanString(script);
        // When no stdin was given but test cases exist, the plain first run uses the first test
        // case's input.
        if (input != null && testInput != null && input.isEmpty()) {
            input = testInput[0];
        }
        // cleanString ends every line with "\n", so the stdin sent to the program ends in a
        // newline.
        if (input != null) {
            input = cleanString(input);
        }

        //create function to check if test output matches program output
        final Runnable checkForApiTestResponse = new Runnable() {
            public void run() {
                // First pass: starts with the last test case, sends its request, and checks again
                // 500 ms later. The output from the plain run stays on screen with a testing
                // notice.
                if (initialTest) {
                    initialTest = false;
                    // For example, 3 cases give numOfTests 3, so index 2 runs first, then 1, then
                    // 0.
                    numOfTests = testInput.length;
                    input = testInput[numOfTests-1];
                    next.setVisibility(View.GONE);
                    requestCodeExecute();
                    runHandler.postDelayed(this, 500);
                    output.setText(runOutput+"\n\nTesting your code..");
                }
                else if (hasResponse){
                    findViewById(R.id.executionProgressBar).setVisibility(View.GONE);
                    hasResponse = false;
                    String checkOutput = testOutput[numOfTests-1].replace(" ","").replace("\n","");
                    String progOutput = runOutput.replace(" ","").replace("\n","");
                    // A mismatch stops the sequence, shows the case in red and offers retry. No
                    // further request is posted, so polling ends here.
                    if (!progOutput.equalsIgnoreCase(checkOutput)) {
                        output.setTextColor(Color.RED);
                        String message = "";
                        // A test input of "n/a" marks a case without stdin, so the message shows
                        // no input line.
                        if(!testInput[numOfTests-1].equalsIgnoreCase("n/a"))
                            message = "Your program failed a test case \n\nTest Input: \n" + testInput[numOfTests-1];
                        message += "\n\nExpected output: \n";
                        message += testOutput[numOfTests-1];
                        message += "\n\nYour program's output: \n"+runOutput;
                        output.setText(message);
                        retry.setVisibility(View.VISIBLE);

                        //record failed attempt
                        if(lessonID > 0){
                            // A failure is recorded only for a positive lessonID. Assigning the
                            // field lm here is what enables the attempts logic in the retry
                            // handler.
                            lm = new LevelManager(userID, getApplicationContext());
                            lm.setFailedAttempt(lessonID,script, testInput[numOfTests-1], testOutput[numOfTests-1], runOutput);
                        }
                    }else {
                        //passed this test case
                        numOfTests = numOfTests - 1;
                        // The count has already been decremented, so zero means every case has
                        // passed.
                        if (numOfTests == 0) {
                            output.setTextColor(Color.GREEN);
                            output.setText("Your program is correct");
                            retry.setVisibility(View.GONE);
                            if (mode.equals("challenge")) {
                                next.setText("Close");
                            }
                            next.setVisibility(View.VISIBLE);
                            // After all tests pass, opens the web page given by the caller, if
                            // there is one.
                            if(programWebPage != null){
                                //open webpage
                                gotoProgramWebpage();
                            }
                        } else {
                            // The decremented count now points one case earlier, and its run is
                            // checked after 500 ms.
                            input = testInput[numOfTests-1];
                            requestCodeExecute();
                            runHandler.postDelayed(this, 500);
                        }
                    }
                } else {
                    // Still waiting: checks again every 100 ms until the success listener sets
                    // hasResponse.
                    runHandler.postDelayed(this, 100);
                }
            }
        };

        //create function to check if code ran and output generated
        final Runnable checkForResponse = new Runnable() {
            // Handles the plain run. A result whose JSON lacked "output" leaves runOutput null, so
            // nothing is shown and polling stops.
            public void run() {
                //check if response
                if(hasResponse){
                    findViewById(R.id.executionProgressBar).setVisibility(View.GONE);
                    hasResponse = false;
                    if(runOutput != null){
                        Log.d("CodeResponse", runOutput);
                        // Keeps long output bounded. For example, 6000 characters become the first
                        // 5000 followed by "...".
                        if (runOutput.length() >= 5000) {
                            runOutput = runOutput.substring(0,5000)+"...";
                        }
                        // A timeout message in the output takes precedence over any errors text.
                        if (runOutput.contains("Execution Timed Out")) {
                            runOutput = "TIMEOUT\n\nPlease check if your program has any endless loop.\n\n";
                            output.setTextColor(Color.RED);
                        } else {
                            if (errors != null && !errors.isEmpty()) {
                                Log.d("CodeError", errors);
                                // These errors mean the program ran out of stdin, either Scanner
                                // running out of tokens or Python hitting EOF in input. Instead of
                                // showing an error, the input panel slides up so the user can
                                // supply more.
                                if ((errors.contains("java.util.Scanner.next") && errors.contains("java.util.NoSuchElementException")) ||
                                        (errors.contains("EOF when reading a line") && errors.contains("input"))){
                                    inputTxt.setText("");
                                    findViewById(R.id.inputLayout).setVisibility(View.VISIBLE);
                                    // slide animation for input layout
                                    Animation slide = new TranslateAnimation(0,0,100.0f,0);
                                    slide.setDuration(250);
                                    findViewById(R.id.inputLayout).startAnimation(slide);
                                } else{
                                    output.setTextColor(Color.RED);
                                    // Turns compiler and interpreter paths into "LINE #" labels,
                                    // drops the traceback header, and removes the os.chdir prefix
                                    // that requestCodeExecute can add for python.
                                    runOutput = "ERROR\n\n"+errors
                                            .replace("file.java:","LINE #").replace("/usercode/","")
                                            .replace("Traceback (most recent call last):\n","")
                                            .replace("File \"file.py\", line", "LINE #")
                                            .replace(", in <module>","")
                                            .replace("import os;os.chdir('usercode');\n","");

                                    // With several classes the markers are removed, leaving only
                                    // the bare position text.
                                    if(isMultiClass){
                                        runOutput = runOutput.replace("LINE #", "");
                                    }
                                    //save syntax error to db
                                    LevelManager lm = new LevelManager(userID, getApplicationContext());
                                    lm.addSyntaxError(script, runOutput);
                                    output.setTypeface(Typeface.MONOSPACE);
                                    output.setTextSize(12.0f);

                                    //check if wrong input type is used
                                    boolean wrongInput = (errors.contains("java.util.Scanner.next")
                                            && errors.contains("java.util.InputMismatchException"));
                                    wrongInput = wrongInput || (errors.contains("input") && errors.contains("ValueError:"));
                                    if(wrongInput){
                                        runOutput = "Please make sure you are entering the correct input type\n\n" + runOutput;
                                    }
                                }
                            }
                            else {
                                // A clean run with test cases present starts the test sequence
                                // after one second. The plain output below is still shown first.
                                if (testInput != null) {
                                    runHandler.postDelayed(checkForApiTestResponse, 1000);
                                }
                                else {
                                    // The mode decides the buttons: default offers next and retry,
                                    // create shows the code options, and any other mode offers
                                    // only retry.
                                    if (mode.equals("default")){
                                        //enable next btn
                                        next.setVisibility(View.VISIBLE);
                                        retry.setVisibility(View.VISIBLE);
                                    }
                                    else if (mode.equals("create")){
                                        next.setVisibility(View.GONE);
                                        findViewById(R.id.codeOptionsLayout).setVisibility(View.VISIBLE);
                                    } else{
                                        next.setVisibility(View.GONE);
                                        retry.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Output that holds a full HTML document is rendered in the
                                // WebView and its source text view. runOutput is then emptied, so
                                // the plain text view shows nothing.
                                if (runOutput.contains("<html") && runOutput.contains("</html>")){
                                    //show layout
                                    findViewById(R.id.htmlConstraintLayout).setVisibility(View.VISIBLE);
                                    WebView htmlWebView = findViewById(R.id.htmlWebView);

                                    WebSettings webSettings = htmlWebView.getSettings();
                                    webSettings.setDomStorageEnabled(true);

                                    htmlWebView.loadData(runOutput, "text/html", "UTF-8");
                                    TextView sourceCodeTV = findViewById(R.id.sourceCodeTextView);
                                    sourceCodeTV.setText(runOutput);
                                    htmlWebView.setVisibility(View.VISIBLE);
                                    runOutput = "";
                                }
                                // Credits are charged only on this path, a run without errors or
                                // timeout.
                                creditManager.useCredits(2);
                            }
                        }
                        // Each stdin resubmission reruns the whole program, so its output repeats
                        // what was already shown. For example, previousOutput "Enter a: " with new
                        // output "Enter a: Enter b: " displays "Enter b: ".
                        if(!previousOutput.isEmpty() && runOutput.startsWith(previousOutput)){
                            runOutput = runOutput.substring(previousOutput.length());
                        }
                        output.setText(runOutput);
                        // slide animation for options layout
                        Animation slide = new TranslateAnimation(0,0,100.0f,0);
                        slide.setDuration(250);
                        // Slides the options panel in the same way as the input panel.
                        findViewById(R.id.executionOptionsLayout).startAnimation(slide);
                    }
                }
                else {
                    //wait for response
                    runHandler.postDelayed(this, 50);
                }
            }
        };
        //send code to api
        requestCodeExecute();
        // The first check usually finds no response yet and re-posts itself every 50 ms.
        checkForResponse.run(); //start checking every 50ms
        // on click listener for inputSendBtn
        inputSendBtn.setOnClickListener(v -> {
            // stdin builds up, because the program restarts from the top and must receive every
            // earlier line again.
            input += cleanString(inputTxt.getText().toString());
            // Records what was displayed so the rerun's repeated prefix can be removed. The
            // earlier poll chain has already ended, because it consumed hasResponse.
            previousOutput += runOutput;
            errors = null;
            runOutput = null;
            // Reset before the new request so the poller waits for fresh results rather than
            // reusing old ones.
            hasResponse = false;
            requestCodeExecute();
            checkForResponse.run();
            findViewById(R.id.inputLayout).setVisibility(View.GONE);
            output.setText("processing...");
        });
    }

    // The checks for the result go on while the screen is paused, so it is there on return.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending polling runnable, so none runs against views after the activity is
        // gone.
        runHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Both buttons close this screen. The positive button first opens the solution video.
     */
    public void viewSolutionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to see the solution?")
                .setCancelable(false)
                .setNegativeButton("Not right now", (dialog, id) -> {
                    dialog.cancel();
                    finish();
                })
                .setPositiveButton("Yes", (dialog, id) -> {
                    gotoSolutionVideo();
                    finish();
                });
        //create and show dialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both buttons close this screen. The positive button first asks for AI hints.
     */
    public void viewHintDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want a hint?")
                .setCancelable(false)
                .setNegativeButton("Not right now", (dialog, id) -> {
                    dialog.cancel();
                    finish();
                })
                .setPositiveButton("Yes", (dialog, id) -> {
                    //open hint
                    gotoCodeHint();
                    finish();
                });
        //create and show dialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Choosing "Yes" sends the request and closes this screen at once. The result is then handled
     * by the Volley callbacks.
     */
    public void viewGeneratedUIDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to generate a user interface design for your code?\n\n" +
                        "This is an experimental feature which will require 5 credits.")
                .setCancelable(false)
                .setNegativeButton("Not right now", (dialog, id) -> {
                    dialog.cancel();
                    finish();
                })
                .setPositiveButton("Yes", (dialog, id) -> {
                    //generate html page for the code
                    getAIGeneratedUIFromServer();
                    finish();
                });
        //create and show dialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Embeds the script in a prompt and posts it as form field prompt_text. A JSON reply with
     * "result" opens the web page screen with that HTML, and that call charges 3 credits.
     */
    public void getAIGeneratedUIFromServer() {
        String promptText = "create a webpage that is essentially a UI for the following code\n\n"+script+
                "\n\nadd some styling and animations to make it look good, the theme colours are #303f9f, #3f51b5, #7986cb, #40c4ff, and #ffffff." +
                " Put all the webpage code in one file. Start your response with <!DOCTYPE html>  and end it with </html>";

        final String URL = "http://api.example:5117/ask";
        // The queue is created lazily and shared with requestCodeExecute.
        if (queue == null)
            queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest volleyRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    Log.d("AI_Response", response);
                    try {
                        JSONObject data = new JSONObject(response);
                        if (data.has("result")) {
                            // A reply without "result" does nothing, and invalid JSON is only
                            // logged.
                            gotoProgramWebpage(data.getString("result"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {Log.d("AI_Response", "ERROR: "+error.getMessage());
            Toast.makeText(
                    getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG
            ).show();} ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("prompt_text", promptText);
                return map;
            }
        };
        // 20 seconds timeout
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(volleyRequest);
        Toast.makeText(
                getApplicationContext(), "Generating.. Please wait a few seconds...",
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Charges 2 credits when a CreditManager exists. The player receives module 0 and lesson -1
     * along with the video name.
     */
    public void gotoSolutionVideo(){
        if (creditManager != null) {
            creditManager.useCredits(2);
        }
        Intent video = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        video.putExtra("video", solutionVideoName);
        video.putExtra("module", 0);
        video.putExtra("lesson", -1);
        startActivity(video);
        Toast.makeText(getApplicationContext(), "1 credit has been used to show the solution",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the caller-supplied programWebPage value. The overload below passes raw HTML and
     * charges credits instead.
     */
    public void gotoProgramWebpage(){
        Intent webpage = new Intent(getApplicationContext(), ProgramWebPageActivity.class);
        webpage.putExtra("webpage", programWebPage);
        startActivity(webpage);
    }

    public void gotoProgramWebpage(String htmlData){
        Intent webpage = new Intent(getApplicationContext(), ProgramWebPageActivity.class);
        webpage.putExtra("htmlData", htmlData);
        startActivity(webpage);
        // Credits are charged after the page is opened. This overload is reached only from the AI
        // UI response.
        creditManager.useCredits(3);
    }

    /**
     * Charges 2 credits, then asks for hints on the current test case.
     */
    public void gotoCodeHint(){
        if (creditManager != null) {
            creditManager.useCredits(2);
        }
        Toast.makeText(getApplicationContext(), "1 credit was used for this hint",
                Toast.LENGTH_SHORT).show();
        //check code
        CodeCorrectionManager ccm = new CodeCorrectionManager(getApplicationContext());
        // The hint dialog is reached only when lm is set, which happens only after a failed test
        // case. So testInput exists, and numOfTests-1 still points at the case that failed.
        ccm.showAICodeHints(script,lessonID, testInput[numOfTests-1], testOutput[numOfTests-1], solutionCode);
        finish();
    }

    //create function to send code to api
    private void requestCodeExecute(){
        // one queue for all the runs of this screen
        if (queue == null)
            queue = Volley.newRequestQueue(this);
        // Sends the current script, language and input as a POST form. Results come back only
        // through the shared fields and hasResponse, so callers must reset those fields first.
        final String URL = "http://api.example/compile";
        final String fileData;
        // use files
        if((codeLanguage.equals("java") && script.contains("import java.io")) ||
                (codeLanguage.equals("python") && (script.replace(" ", "").contains("open(")))){
            // File mode applies to Java code importing java.io, or python calling open(. The saved
            // file contents go in the request as fdata. readJsonStream writes any returned file
            // back through this same sharedPref.
            sharedPref = getSharedPreferences("files", Context.MODE_PRIVATE);
            fileData = sharedPref.getString("myfile", "");
            // Prefixes python code with a directory change unless the script already does one. The
            // error formatter later removes this prefix.
            if(codeLanguage.equals("python") && !script.contains("os.chdir")){ //tell python to use usercode folder
                script = "import os;os.chdir('usercode');\n"+script;
            }
        } else {
            fileData = null;
        }
        StringRequest volleyRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    Log.d(TAG,response);
                    // hasResponse is set even when parsing throws IOException, so the poller goes
                    // on with whatever fields were filled.
                    ByteArrayInputStream jsonIS = new ByteArrayInputStream(response.getBytes());
                    //Parse JsonObject from the InputStream
                    try {
                        readJsonStream(jsonIS);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    hasResponse = true;
                },
                error -> {
                    // networkResponse is null for failures without an HTTP reply, so the caught
                    // NullPointerException leaves status and body empty in the log.
                    String statusCode="",body="";
                    try {
                        statusCode = String.valueOf(error.networkResponse.statusCode);
                        body = new String(error.networkResponse.data,
                                "UTF-8");
                    } catch (NullPointerException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, error.toString() + " \n Status: " +statusCode+" \n body: "+body);
                    Toast.makeText(
                            getApplicationContext(), "Sorry something went wrong, try again later", Toast.LENGTH_SHORT
                    ).show();
                    // Any request failure closes the screen, and onDestroy then removes the
                    // polling runnables.
                    finish();
                } ) {

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                //Add the parameters The Key is just the name of param, the Value would be the value of param
                params.put("language", ""+language);
                params.put("code", script);
                params.put("stdin", input);
                if (fileData != null) {
                    params.put("fdata", fileData);
                }
                return params;
            }

        };
        // Allows 5000 ms for each attempt, with the default retry count and backoff.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        queue.add(volleyRequest);
    }

    /**
     * Reads one JSON object and keeps only "output", "errors" and "file", skipping other keys. A
     * missing key leaves its field unchanged. For example, {"output":"hi","errors":""} sets
     * runOutput to "hi", and the empty errors counts as a clean run.
     */
    public void readJsonStream(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            //read json object
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("output")) {
                    runOutput = reader.nextString();

                } else if (name.equals("errors")) {
                    errors = reader.nextString();

                } else if (name.equals("file")) {
                    //save file contents to storage
                    String fileContent = reader.nextString();
                    // An empty file value keeps the previously saved file instead of erasing it.
                    if(!fileContent.isEmpty()){
                        sharedPrefEditor = sharedPref.edit();
                        sharedPrefEditor.putString("myfile", fileContent);
                        sharedPrefEditor.apply();
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } finally {
            reader.close();
        }
    }

    /**
     * Rebuilds the text line by line with "\n" endings and removes "public" from class
     * declarations. For example, "public class Main {" becomes "class Main {\n". An empty string
     * stays empty.
     */
    public String cleanString(String code){
        Scanner sc = new Scanner(code);
        StringBuilder cleaned = new StringBuilder();
        while (sc.hasNextLine()){
            String line = sc.nextLine();
            //remove public from class name
            line = line.replace("public class ", "class ");
            cleaned.append(line).append("\n");
        }
        sc.close();
        return cleaned.toString();
    }
}
