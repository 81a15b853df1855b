package com.altevo.easycoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Java code editor: the editor page in a WebView, hot keys, and Run, which hands the code to
 * CodeExecutorActivity. With a lesson program ("program" extra) it reports the lesson back once
 * the program is correct.
 */
public class IDEActivity extends AppCompatActivity implements View.OnClickListener {
    static final int RUN_CODE_REQUEST = 1;
    static final String JAVA_TEMPLATE = "public class Main {\n    public static void main(String[] args) {\n        \n    }\n}\n";

    String programData, programName;
    JSONObject jsonObject;
    String userID;
    int lessonID, moduleIndex, lessonIndex;
    String executionMode;
    String domainSite, serverIP;
    String code = "";
    String inputs = "";
    boolean isMultiClass = false;

    WebView myWebView;
    WebAppInterface webInterface;
    TextView infoText;
    TabLayout tabLayout;
    View toolbar, hotKeys1, hotKeys2;
    boolean isHotKeys1On = true, isHotKeys2On = false;
    float x1, y1, x2, y2;

    CreditManager creditManager;
    SharedPreferences codeAutoSave;
    SharedPreferences.Editor codeAutoSaveEditor;
    Handler runHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ide);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        executionMode = "default";

        userID = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("user_ID", "");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            programName = extras.getString("program");
            if (extras.getString("userID") != null)
                userID = extras.getString("userID");
            lessonID = extras.getInt("lessonID");
            moduleIndex = extras.getInt("module");
            lessonIndex = extras.getInt("lesson");
        }

        SharedPreferences remoteConfigs = getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        domainSite = remoteConfigs.getString("main_domain", getString(R.string.defaultBackendDomain));
        serverIP = remoteConfigs.getString("server_ip", getString(R.string.defaultServerIP));

        // each editor keeps its own autosaved work
        codeAutoSave = getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
        codeAutoSaveEditor = codeAutoSave.edit();

        if (programName != null) {
            LevelManager levelManager = new LevelManager(userID, getApplicationContext());
            programData = levelManager.getData(LevelManager.DataType.PROGRAM, programName);
        }
        if (programData != null) {
            try {
                jsonObject = new JSONObject(programData);
                isMultiClass = jsonObject.optBoolean("isMultiClass");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!userID.isEmpty()) {
            creditManager = new CreditManager(userID, getApplicationContext());
            creditManager.updateCreditRemaining();
        }

        infoText = findViewById(R.id.infoText);
        tabLayout = findViewById(R.id.tabLayout);
        toolbar = findViewById(R.id.toolbar);
        hotKeys1 = findViewById(R.id.hotKeys1);
        hotKeys2 = findViewById(R.id.hotKeys2);

        int[] keys = {R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7,
                R.id.key8, R.id.key9, R.id.key10, R.id.key11, R.id.key12, R.id.key13, R.id.zoomInBtn, R.id.zoomOutBtn};
        for (int key : keys)
            findViewById(key).setOnClickListener(this);

        findViewById(R.id.runBtn).setOnClickListener(view -> runCode());
        findViewById(R.id.inputBtn).setOnClickListener(view -> askForInputs());

        infoText.setText(jsonObject != null ? jsonObject.optString("description", "Java Program") : "Java Program");

        myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        webInterface = new WebAppInterface(this);
        myWebView.addJavascriptInterface(webInterface, "Android");
        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                loadWebConfig(view);
                view.loadUrl("javascript:editor.session.setMode(\"ace/mode/java\");");
                view.loadUrl("javascript:editor.session.setValue(" + toJsString(getStartCode()) + ");");
            }
        });
        myWebView.setOnTouchListener((view, event) -> {
            swipeHotKeys(event);
            return false;
        });
        loadWebPage("https://" + domainSite + "/ace/ezide.php");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (creditManager != null) {
            // the credits arrive from the backend shortly after they are asked for
            runHandler.postDelayed(() -> ((TextView) findViewById(R.id.unusedCreditsText))
                    .setText(creditManager.remaining + " credits left today"), 1500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        runHandler.removeCallbacksAndMessages(null);
    }

    public void loadWebPage(String url) {
        myWebView.loadUrl(url);
    }

    /** Applies the editor settings (theme, line wrap) to a loaded editor page. */
    public void loadWebConfig(WebView view) {
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String theme = settings.getString("IDE_Theme", "eclipse");
        if (theme.equals("dracula"))
            view.loadUrl("javascript:editor.setTheme('ace/theme/" + theme + "');");
        if (!settings.getBoolean("lineWrap", true))
            view.loadUrl("javascript:editor.session.setUseWrapMode(false);");
    }

    boolean isLessonProgram() {
        return jsonObject != null && !programName.contains("-template");
    }

    /** The template of a new program: the template program's code, or a plain main class. */
    String getTemplateCode() {
        return jsonObject != null && jsonObject.has("code") ? jsonObject.optString("code") : JAVA_TEMPLATE;
    }

    /** A lesson starts from its program's code, other work from what was autosaved. */
    String getStartCode() {
        if (isLessonProgram())
            return jsonObject.optString("code");
        return codeAutoSave.getString("code", getTemplateCode());
    }

    public void runCode() {
        Intent intent = new Intent(this, CodeExecutorActivity.class);
        intent.putExtra("code", webInterface.getCode());
        intent.putExtra("inputs", inputs);
        intent.putExtra("userID", userID);
        intent.putExtra("mode", executionMode);
        intent.putExtra("isMultiClass", isMultiClass);
        if (jsonObject != null && jsonObject.has("testInput")) {
            intent.putExtra("testInput", toStringArray(jsonObject.optJSONArray("testInput")));
            intent.putExtra("testOutput", toStringArray(jsonObject.optJSONArray("testOutput")));
            intent.putExtra("lessonID", lessonID);
            for (String key : new String[]{"solutionVideoName", "solutionCode", "programWebpage"}) {
                if (jsonObject.has(key))
                    intent.putExtra(key, jsonObject.optString(key));
            }
        }
        startActivityForResult(intent, RUN_CODE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RUN_CODE_REQUEST && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("correct", false)) {
            setAsComplete(true);
        }
    }

    /** Reports the lesson back to the caller and closes the editor. */
    public void setAsComplete(boolean isCompleted) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("module", moduleIndex);
        returnIntent.putExtra("lesson", lessonIndex);
        returnIntent.putExtra("pass", isCompleted);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /** Inputs typed ahead, one per line, for programs that read from the keyboard. */
    public void askForInputs() {
        final EditText inputText = new EditText(this);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputText.setText(inputs);
        new AlertDialog.Builder(this)
                .setTitle("Program Inputs (one per line)")
                .setView(inputText)
                .setPositiveButton("Ok", (dialog, id) -> inputs = inputText.getText().toString())
                .setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss())
                .show();
    }

    /** A horizontal swipe over the editor switches between the two rows of hot keys. */
    void swipeHotKeys(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                y1 = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                y2 = event.getY();
                if (Math.abs(x2 - x1) > 150 && Math.abs(y2 - y1) < 300) {
                    isHotKeys1On = !isHotKeys1On;
                    isHotKeys2On = !isHotKeys1On;
                    hotKeys1.setVisibility(isHotKeys1On ? View.VISIBLE : View.GONE);
                    hotKeys2.setVisibility(isHotKeys2On ? View.VISIBLE : View.GONE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.key1:
                myWebView.loadUrl("javascript:editor.undo();");
                break;
            case R.id.key2:
                myWebView.loadUrl("javascript:editor.redo();");
                break;
            case R.id.key3:
                myWebView.loadUrl("javascript:editor.navigateUp();");
                break;
            case R.id.key4:
                myWebView.loadUrl("javascript:editor.navigateDown();");
                break;
            case R.id.key5:
                myWebView.loadUrl("javascript:editor.navigateLeft();");
                break;
            case R.id.key6:
                myWebView.loadUrl("javascript:editor.navigateRight();");
                break;
            case R.id.zoomInBtn:
                myWebView.loadUrl("javascript:pageZoom(1);");
                break;
            case R.id.zoomOutBtn:
                myWebView.loadUrl("javascript:pageZoom(-1);");
                break;
            case R.id.key8:
                myWebView.loadUrl("javascript:sendKey('   ');");
                break;
            default:
                // the other keys insert the character they show
                myWebView.loadUrl("javascript:sendKey(" + toJsString(((Button) v).getText().toString()) + ");");
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ide_menu, menu);
        return true;
    }

    static String[] toStringArray(JSONArray array) {
        String[] strings = new String[array.length()];
        for (int i = 0; i < array.length(); i++)
            strings[i] = array.optString(i);
        return strings;
    }

    static String toJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ')
                sb.append(c);
            else
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
        }
        sb.append('"');
        return sb.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myWebView.destroy();
    }
}
