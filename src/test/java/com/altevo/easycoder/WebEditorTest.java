/*
 * Exercises the web code editors, which keep HTML, CSS and JavaScript in three WebViews. Code
 * enters through each view's "Android" JavaScript interface, and the tests read what the activity
 * loads into the views back from Robolectric's WebView shadows. The tests cover building and
 * serving a site from the Web View tab, checking a lesson's answer, saving and reopening .web
 * projects, and autosaved code returning when the editor is reopened.
 */
package com.altevo.easycoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WebEditorTest extends AppTestCase {

    <T extends IDEWebCodeActivity> T open(Class<T> editor, String program) {
        // A null program opens the free editor, while a name such as "web-heading" opens that
        // lesson; the lesson number 3 is returned in the result when the lesson passes.
        Intent intent = new Intent(app, editor).putExtra("program", program).putExtra("userID", newUser()).putExtra("lesson", 3);
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    /** Types into the three editor pages through their "Android" interfaces. */
    static void type(IDEWebCodeActivity editor, String html, String css, String js) {
        ((WebAppInterface) shadowOf(editor.myWebView).getJavascriptInterface("Android")).updateCode(html);
        ((WebAppInterface) shadowOf(editor.myCssViewer).getJavascriptInterface("Android")).updateCode(css);
        ((WebAppInterface) shadowOf(editor.myJsViewer).getJavascriptInterface("Android")).updateCode(js);
    }

    /**
     * Selects every tab whose text equals the given text; if no tab matches, nothing happens.
     */
    static void selectTab(IDEWebCodeActivity editor, String text) {
        TabLayout tabs = editor.tabLayout;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (text.equals(String.valueOf(tabs.getTabAt(i).getText())))
                tabs.getTabAt(i).select();
        }
    }

    static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void theWebViewTabBuildsTheSiteOnTheSiteServerAndShowsItsConsole() {
        IDEWebCodeActivity editor = open(IDEWebCodeActivity.class, null);
        type(editor, "<h1>Site</h1>", "h1 { color: red; }", "console.log('hi');");
        selectTab(editor, "Web View");
        // String.valueOf turns a null URL, before the first load, into "null", so startsWith can
        // be called while waiting.
        waitFor(() -> String.valueOf(lastUrl(editor.myWebSiteViewer)).startsWith("http://127.0.0.1/sites/"));
        String site = lastUrl(editor.myWebSiteViewer);
        // The site URL is a folder on the local server holding the three parts as index.html,
        // styles.css and jscript.js.
        assertEquals("<h1>Site</h1>", get(site + "index.html"));
        assertEquals("h1 { color: red; }", get(site + "styles.css"));
        assertEquals("console.log('hi');", get(site + "jscript.js"));
        // Remaining credits drop to 18 once the site build has been charged.
        waitFor(() -> editor.creditManager.remaining == 18);

        // The console message is fed straight to the site view's chrome client, as a running page
        // would send it.
        shadowOf(editor.myWebSiteViewer).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hi", site, 1, ConsoleMessage.MessageLevel.LOG));
        editor.viewConsoleBtn.performClick();
        assertTrue(visible(editor.consoleText));
        // Each console message is added after a newline, so a single "hi" reads "\nhi".
        assertEquals("\nhi", editor.consoleText.getText().toString());
    }

    @Test
    public void aLessonsNextCompletesItWhenTheAiFindsItDoneAndOffersAHintOtherwise() {
        IDEWebCodeActivity done = open(IDEWebCodeActivity.class, "web-heading");
        type(done, "<body>\n<h1>Hello</h1>\n</body>", "h1 {\n  color: blue;\n}", "");
        // inputBtn sends the code for checking; a pass finishes the editor with pass=true and the
        // lesson number.
        done.findViewById(R.id.inputBtn).performClick();
        waitFor(done::isFinishing);
        assertTrue(shadowOf(done).getResultIntent().getBooleanExtra("pass", false));
        assertEquals(3, shadowOf(done).getResultIntent().getIntExtra("lesson", -1));

        IDEWebCodeActivity notDone = open(IDEWebCodeActivity.class, "web-heading");
        // An h2 where the lesson expects an h1 is judged not done, which brings up the hint
        // question.
        type(notDone, "<body>\n<h2>Hello</h2>\n</body>", "", "");
        selectTab(notDone, "Web View");
        notDone.findViewById(R.id.inputBtn).performClick();
        waitFor(() -> notDone.dialog.isShowing() && "The task is not completed. Do you want a hint?"
                .equals(((TextView) notDone.dialog.findViewById(android.R.id.message)).getText().toString()));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The hint quotes a line of the expected answer.
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals("Hint: Your code is missing a step like this one: <h1>Hello</h1>"));

        // nothing answers on this address
        app.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putString("server_ip", "127.0.0.2").commit();
        IDEWebCodeActivity unchecked = open(IDEWebCodeActivity.class, "web-heading");
        unchecked.findViewById(R.id.inputBtn).performClick();
        // When the check cannot reach a server, the dialog is dismissed, an error toast is shown
        // and the editor stays open.
        waitFor(() -> !unchecked.dialog.isShowing());
        assertEquals("Sorry something went wrong, try again later", ShadowToast.getTextOfLatestToast());
        assertFalse(unchecked.isFinishing());
    }

    @Test
    public void aSavedWebProjectOpensBackIntoTheThreeEditors() throws IOException {
        IDECreateWebCodeActivity editor = open(IDECreateWebCodeActivity.class, null);
        // A file that is not a .web project sits beside the saved one, so the single listed row
        // shows that the open list keeps only web projects.
        new File(app.getExternalFilesDir(null), "Other.java").createNewFile();
        type(editor, "<p>Saved</p>", "p { margin: 0; }", "let x = 1;");
        shadowOf(editor).clickMenuItem(R.id.saveFile);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button saves under the default name MyWebProject.web in the app's external
        // files folder.
        assertTrue(new File(app.getExternalFilesDir(null), "MyWebProject.web").exists());

        shadowOf(editor).clickMenuItem(R.id.openFile);
        waitFor(() -> editor.fragment.getView() != null);
        RecyclerView list = (RecyclerView) editor.fragment.getView();
        assertEquals(1, list.getAdapter().getItemCount());
        // The row is created and bound by hand, so its click listener can be triggered without
        // laying the list out.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();
        // Opening loads each saved part into its own editor as a setValue call, with the text
        // quoted by toJsString.
        assertEquals("javascript:editor.session.setValue(" + IDEActivity.toJsString("<p>Saved</p>") + ");", lastUrl(editor.myWebView));
        assertEquals("javascript:editor.session.setValue(" + IDEActivity.toJsString("p { margin: 0; }") + ");", lastUrl(editor.myCssViewer));
        assertEquals("javascript:editor.session.setValue(" + IDEActivity.toJsString("let x = 1;") + ");", lastUrl(editor.myJsViewer));

        type(editor, "<p>Only HTML</p>", "", "");
        // Saving again under the same name replaces the project with one whose CSS and JavaScript
        // parts are empty.
        shadowOf(editor).clickMenuItem(R.id.saveFile);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(editor).clickMenuItem(R.id.openFile);
        waitFor(() -> editor.fragment.getView() != null);
        list = (RecyclerView) editor.fragment.getView();
        row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();
        assertEquals("javascript:editor.session.setValue(" + IDEActivity.toJsString("<p>Only HTML</p>") + ");", lastUrl(editor.myWebView));
        // An empty part is loaded as an empty string rather than being skipped.
        assertEquals("javascript:editor.session.setValue(\"\");", lastUrl(editor.myJsViewer));
    }

    @Test
    public void autosavedCodeComesBackAsTyped() {
        // The backslashes, the literal "\n" and the CR LF ending check that the text comes back
        // exactly as typed.
        String html = "<p>C:\\work\\n</p>\r\n";
        IDECreateWebCodeActivity editor = open(IDECreateWebCodeActivity.class, null);
        type(editor, html, "", "");
        selectTab(editor, "Web View");

        IDECreateWebCodeActivity reopened = open(IDECreateWebCodeActivity.class, null);
        List<String> loaded = new ArrayList<>();
        // This WebView records the URLs it is asked to load instead of loading them, so the
        // restore step can be observed.
        WebView page = new WebView(app) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        // Finishing the editor page is what makes the reopened editor put the autosaved code back.
        shadowOf(reopened.myWebView).getWebViewClient().onPageFinished(page, "https://backend.example/ace/ezide.php");
        // The recorded URLs are used as the failure message, so a mismatch shows what was loaded.
        assertTrue(loaded.toString(), loaded.contains("javascript:editor.session.setValue(" + IDEActivity.toJsString(html) + ");"));
    }
}
