package com.altevo.easycoder;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;

/**
 * The Java editor in create mode: the user's own programs, saved as .java files in the app's
 * storage folder, autosaved work, and a banner ad.
 */
public class IDECreateCodeActivity extends IDEActivity implements SavedFileFragment.OnListFragmentInteractionListener {

    AdView mAdView;
    SavedFileFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Objects.requireNonNull(getSupportActionBar()).show();
        executionMode = "create";

        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(getString(R.string.adBannerID));
        ((ViewGroup) findViewById(R.id.topBanner)).addView(mAdView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("IDECreateCode", "banner: " + loadAdError.getMessage());
            }
        });
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        autosave();
    }

    /** Keeps the editor's work for the next start; an editor that has handed over nothing keeps the last. */
    public void autosave() {
        if (!webInterface.getCode().isEmpty()) {
            codeAutoSaveEditor.putString("code", webInterface.getCode());
            codeAutoSaveEditor.commit();
        }
    }

    void setEditorCode(String code) {
        myWebView.loadUrl("javascript:editor.session.setValue(" + toJsString(code) + ");");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.newProject:
                isMultiClass = false;
                codeAutoSaveEditor.remove("title").commit();
                setEditorCode(getTemplateCode());
                return true;
            case R.id.openFile:
                fragment = new SavedFileFragment();
                getSupportFragmentManager().beginTransaction().add(fragment, "FRAG").commit();
                return true;
            case R.id.saveFile:
                saveFile(codeAutoSave.getString("title", "MyProgram"), webInterface.getCode());
                return true;
            case R.id.addClass:
                addClass();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** A one-line input for a name. */
    private EditText nameInput(String name) {
        final EditText text = new EditText(this);
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setText(name);
        return text;
    }

    /** Asks for a name, then writes the code to name.java in the storage folder. */
    public void saveFile(String title, String inputText) {
        final EditText text = nameInput(title.replace(".java", ""));
        new AlertDialog.Builder(this)
                .setTitle("File Name")
                .setView(text)
                .setPositiveButton("Save", (dialog, which) -> {
                    String fileName = text.getText().toString().replace(" ", "");
                    if (!fileName.endsWith(".java"))
                        fileName += ".java";
                    try (FileWriter writer = new FileWriter(new File(getPublicEZStorageDir(getApplicationContext()), fileName))) {
                        writer.write(inputText);
                        codeAutoSaveEditor.putString("title", fileName).commit();
                        Toast.makeText(getApplicationContext(), "file saved", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Failed to save the file", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Adds a second class, named by the user, below the code in the editor. */
    public void addClass() {
        final EditText text = nameInput("MyClass");
        new AlertDialog.Builder(this)
                .setTitle("Class Name")
                .setView(text)
                .setPositiveButton("Add", (dialog, which) -> {
                    isMultiClass = true;
                    setEditorCode(webInterface.getCode() + "\n\nclass " + text.getText().toString().replace(" ", "") + " {\n\n}\n");
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onListFragmentInteraction(File item, boolean isDelete) {
        if (isDelete) {
            new AlertDialog.Builder(this)
                    .setMessage("You can't undo this action")
                    .setTitle("Delete " + item.getName() + "?")
                    .setPositiveButton("Delete", (dialog, id) -> {
                        if (item.delete())
                            Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_LONG).show();
                    })
                    .setNegativeButton("Cancel", (dialog, id) -> { })
                    .show();
        } else {
            try {
                setEditorCode(readTextFromFile(item));
                codeAutoSaveEditor.putString("title", item.getName()).commit();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Failed to open the file", Toast.LENGTH_SHORT).show();
            }
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }

    /** The folder the saved files live in, the one SavedFileFragment lists. */
    public static String getPublicEZStorageDir(Context context) {
        // "null" while shared storage is unavailable, so that writing fails as an IOException
        return String.valueOf(context.getExternalFilesDir(null));
    }

    public static String readTextFromFile(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (FileReader reader = new FileReader(file)) {
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) != -1; )
                text.append(buffer, 0, n);
        }
        return text.toString();
    }
}
