package com.altevo.easycoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class JavaEditorTest extends AppTestCase {

    <T extends IDEActivity> T open(Class<T> editor, String program) {
        Intent intent = new Intent(app, editor).putExtra("program", program).putExtra("userID", newUser())
                .putExtra("lessonID", 2).putExtra("module", 0).putExtra("lesson", 1);
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    /** Types into the editor page, as the page does through its "Android" interface. */
    static void type(IDEActivity editor, String code) {
        ((WebAppInterface) shadowOf(editor.myWebView).getJavascriptInterface("Android")).updateCode(code);
    }

    @Test
    public void runSendsTheTypedLessonCodeAndACorrectResultCompletesTheLesson() {
        IDEActivity editor = open(IDEActivity.class, "hello-world");
        assertEquals("https://backend.example/ace/ezide.php", shadowOf(editor.myWebView).getLastLoadedUrl());
        assertEquals("Write a program that prints Hello World", editor.infoText.getText().toString());
        type(editor, "class Main {}");

        editor.findViewById(R.id.runBtn).performClick();
        Intent run = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CodeExecutorActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("class Main {}", run.getStringExtra("code"));
        assertEquals("default", run.getStringExtra("mode"));
        assertArrayEquals(new String[]{"Hello World"}, run.getStringArrayExtra("testOutput"));
        assertEquals("ans-hello-world", run.getStringExtra("solutionVideoName"));

        shadowOf(editor).receiveResult(run, Activity.RESULT_OK, new Intent().putExtra("correct", true));
        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(1, result.getIntExtra("lesson", -1));
        assertTrue(result.getBooleanExtra("pass", false));
    }

    @Test
    public void aSavedJavaFileIsListedAndLoadsBack() {
        IDECreateCodeActivity editor = open(IDECreateCodeActivity.class, "java-template");
        type(editor, "class Saved {}");
        shadowOf(editor).clickMenuItem(R.id.saveFile);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(app.getExternalFilesDir(null), "MyProgram.java").exists());

        shadowOf(editor).clickMenuItem(R.id.openFile);
        waitFor(() -> editor.fragment.getView() != null);
        RecyclerView list = (RecyclerView) editor.fragment.getView();
        assertEquals(1, list.getAdapter().getItemCount());
        MySavedFileRecyclerViewAdapter.ViewHolder row = (MySavedFileRecyclerViewAdapter.ViewHolder) list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("MyProgram.java", row.mNameView.getText().toString());
        row.itemView.performClick();
        assertEquals("javascript:editor.session.setValue(" + IDEActivity.toJsString("class Saved {}") + ");",
                shadowOf(editor.myWebView).getLastLoadedUrl());
    }

    @Test
    public void teacherEditorHidesTheBannerAndOnlyItsFirstTapClearsTheEditor() {
        ZTeacherIDE teacher = open(ZTeacherIDE.class, "java-template");
        assertEquals(View.GONE, teacher.findViewById(R.id.topBanner).getVisibility());
        assertEquals("teach", teacher.executionMode);

        TextView info = teacher.infoText;
        info.performClick();
        assertEquals("javascript:editor.session.setValue(\"\\n\");", shadowOf(teacher.myWebView).getLastLoadedUrl());
        assertEquals("Python Program", info.getText().toString());
        info.setText("Java Program");
        teacher.myWebView.loadUrl("about:blank");
        info.performClick();
        assertEquals("Java Program", info.getText().toString());
        assertEquals("about:blank", shadowOf(teacher.myWebView).getLastLoadedUrl());
        assertFalse(teacher.initial);
    }
}
