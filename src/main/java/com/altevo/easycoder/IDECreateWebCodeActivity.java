/*
 * Runs a web-project editor in "create" mode, where HTML, CSS and JS are edited in three
 * WebView-based editors inherited from IDEWebCodeActivity. A project is saved as one ".web" file
 * holding the three texts joined by "///~", and opening a file splits them back into the three
 * editors in the same order. The shared codeAutoSave preferences carry the current "title" between
 * saving, opening and template resets. Opening and deleting go through a SavedFileFragment, which
 * calls back into onListFragmentInteraction.
 */
package com.altevo.easycoder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;

public class IDECreateWebCodeActivity extends IDEWebCodeActivity implements SavedFileFragment.OnListFragmentInteractionListener{

    /**
     * Set when openFile is chosen; onListFragmentInteraction removes it afterwards, so it must be
     * assigned before that callback runs.
     */
    SavedFileFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Objects.requireNonNull(getSupportActionBar()).show();
        executionMode = "create";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Autosaving on every pause keeps edits when the user leaves the screen.
        autosave();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        invalidateOptionsMenu();
        // These items are hidden each time the menu is prepared.
        menu.findItem(R.id.openFile).setVisible(false);
        menu.findItem(R.id.saveFile).setVisible(false);
        menu.findItem(R.id.addClass).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.newProject:
                loadWebTemplate();
                return true;
            case R.id.openFile:
                checkWritePermission();
                fragment = new SavedFileFragment();
                fragment.codeLanguage = "web";
                // Added with the tag "FRAG" and no container view; the user's choice comes back
                // through onListFragmentInteraction.
                getSupportFragmentManager().beginTransaction().add(fragment, "FRAG").commit();
                return true;
            case R.id.saveFile:
                autosave();
                // Example: "<p>" with empty CSS and JS "x" gives "<p>///~///~x", which opening
                // splits back into three parts.
                String codeForSaving = code + "///~" + codeCSS + "///~" + codeJS;
                checkWritePermission();
                // Falls back to "MyWebProject" when no title is stored yet.
                saveFile(codeAutoSave.getString("title", "MyWebProject"), codeForSaving, IDECreateCodeActivity.getPublicEZStorageDir(getApplicationContext()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void loadWebTemplate() {
        super.loadWebTemplate();
        //reset autosave file
        codeAutoSaveEditor.putString("title", "MyWebCode.html");
        // The string "null" is stored as the value for each part, resetting the autosaved content
        // along with the title.
        codeAutoSaveEditor.putString("html", "null");
        codeAutoSaveEditor.putString("css", "null");
        codeAutoSaveEditor.putString("js", "null");
        codeAutoSaveEditor.commit();
    }

    public void saveFile(String title, String inputText, String path){
        //make AlertDialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Project Name");
        final EditText text = new EditText(this);
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setText(title);
        alert.setView(text);

        alert.setPositiveButton("Save", (dialog, which) -> {
            // Spaces are stripped and ".web" is appended, so "My Site" becomes "MySite.web".
            String fileName = text.getText().toString().replace(" ", "");
            if (!fileName.endsWith(".web"))
                fileName += ".web";
            File file = new File(path + "/" + fileName);
            try {
                // Writes at once when the file is new or its name matches the title passed in.
                // Otherwise the dialog reopens with fileName as the title, so confirming the same
                // name a second time overwrites it.
                if (!file.exists() || title.equals(fileName)){
                    if (!file.exists())
                        file.createNewFile();
                    // FileWriter without append replaces any earlier content of the file.
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        writer.write(inputText);
                    }

                    // The typed text is stored, not the normalized fileName.
                    codeAutoSaveEditor.putString("title", text.getText().toString());
                    codeAutoSaveEditor.commit();

                    Log.d("saveF", "Saving:\n" + inputText);
                    Toast.makeText(getApplicationContext(), "file saved", Toast.LENGTH_SHORT).show();
                }else{
                    // name taken by another file: ask again with the new name
                    Toast.makeText(getApplicationContext(), "Are you sure you want to over-write " + fileName, Toast.LENGTH_SHORT).show();
                    saveFile(fileName, inputText, path);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The permission request in checkWritePermission does not wait for an answer, so a
                // first save can fail before access is granted.
                Toast.makeText(getApplicationContext(), "Failed to save the file. If you just gave write permission, TRY AGAIN", Toast.LENGTH_LONG).show();
            }
        });

        alert.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Handles both the open and the delete choice. In both cases the fragment is removed at the
     * end, for a delete even before the user confirms.
     */
    @Override
    public void onListFragmentInteraction(File item, boolean isDelete) {
        try {
            //Read text from file;
            String data;
            if (isDelete){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You can't undo this action")
                        .setTitle("Delete " + item.getName() + "?")
                        .setPositiveButton("Delete", (dialog, id) -> {
                            // The file is deleted only on the positive button, and the toast
                            // appears only if the delete succeeds.
                            if (item.delete())
                                Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_LONG).show();
                        })
                        .setNegativeButton("Cancel", (dialog, id) -> { });
                AlertDialog deleteDialog = builder.create();
                deleteDialog.show();
            }else {
                data = IDECreateCodeActivity.readTextFromFile(item);

                //SET autosaving info to current file + refresh webView
                codeAutoSaveEditor.putString("title", item.getName());
                codeAutoSaveEditor.commit();
                // A file without the separator still becomes the current title, but nothing is
                // loaded into the editors.
                if (data.contains("///~")) {
                    // -1 keeps empty trailing parts, such as a project's empty JS
                    String[] dataStrings = data.split("///~", -1);

                    // The parts go to the HTML, CSS and JS editors in the same order the save
                    // joins them. Index 2 needs the trailing part kept by split's -1 limit, else
                    // "a///~b///~" would throw.
                    myWebView.loadUrl("javascript:editor.session.setValue(" + toJsString(dataStrings[0]) + ");");
                    myCssViewer.loadUrl("javascript:editor.session.setValue(" + toJsString(dataStrings[1]) + ");");
                    myJsViewer.loadUrl("javascript:editor.session.setValue(" + toJsString(dataStrings[2]) + ");");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Failed to open the file", Toast.LENGTH_SHORT).show();
        }

        //close FRAG (open file fragment)
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }

    /**
     * Only requests the permission when it is missing, using request code 421, and returns without
     * waiting for the result.
     */
    public void checkWritePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                Toast.makeText(this, "Write External Storage permission allows you to save your code on your device. Please allow this permission in your app settings.", Toast.LENGTH_LONG).show();

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 421);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The CSS and JS viewers are released here once the inherited teardown has run.
        myCssViewer.destroy();
        myJsViewer.destroy();
    }
}
