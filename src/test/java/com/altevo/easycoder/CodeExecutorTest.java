package com.altevo.easycoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CodeExecutorTest extends AppTestCase {
    static final String SUM = "import java.util.Scanner;\npublic class Main {\n  public static void main(String[] a) {\n"
            + "    Scanner s = new Scanner(System.in);\n    System.out.println(s.nextInt() + s.nextInt());\n  }\n}\n";

    CodeExecutorActivity run(String code, String mode, Intent extras) {
        Intent intent = new Intent(app, CodeExecutorActivity.class).putExtras(extras)
                .putExtra("code", code).putExtra("inputs", "").putExtra("userID", newUser()).putExtra("mode", mode);
        CodeExecutorActivity executor = Robolectric.buildActivity(CodeExecutorActivity.class, intent).setup().get();
        waitFor(() -> !visible(executor.findViewById(R.id.executionProgressBar)));
        return executor;
    }

    static String output(Activity executor) {
        return ((TextView) executor.findViewById(R.id.outputTxt)).getText().toString();
    }

    @Test
    public void aProgramsOutputIsShown() {
        CodeExecutorActivity executor = run("public class Main {\n public static void main(String[] a) {\n  System.out.println(\"Hi \" + 6 * 7);\n }\n}\n", "default", new Intent());
        assertEquals("Hi 42\n", output(executor));
        assertTrue(visible(executor.findViewById(R.id.nextBtn)));
    }

    @Test
    public void theOutputIsShownWhenTheUserComesBackDuringTheRun() {
        Intent intent = new Intent(app, CodeExecutorActivity.class).putExtra("code", "class Main { public static void main(String[] a) { System.out.println(7); } }")
                .putExtra("inputs", "").putExtra("userID", newUser()).putExtra("mode", "create");
        ActivityController<CodeExecutorActivity> executor = Robolectric.buildActivity(CodeExecutorActivity.class, intent).setup();
        executor.pause().resume();
        waitFor(() -> output(executor.get()).equals("7\n"));
    }

    @Test
    public void compileErrorsShowTheirLineAndEndlessLoopsTimeOut() {
        String error = output(run("class Main {\n  void f() { int x = ; }\n}\n", "default", new Intent()));
        assertTrue(error, error.startsWith("ERROR\n\nLINE #2: error: illegal start of expression"));

        String timeout = output(run("class Main { public static void main(String[] a) { while (true) { } } }", "default", new Intent()));
        assertTrue(timeout.startsWith("TIMEOUT"));
    }

    @Test
    public void aProgramWaitingForInputAsksForItAndRunsAgainWithIt() {
        CodeExecutorActivity executor = run("import java.util.Scanner;\nclass Main { public static void main(String[] a) {\n"
                + " System.out.println(\"Name?\");\n System.out.println(\"Hello \" + new Scanner(System.in).nextLine());\n} }\n", "create", new Intent());
        assertTrue(visible(executor.findViewById(R.id.inputLayout)));

        ((EditText) executor.findViewById(R.id.inputText)).setText("Ada");
        executor.findViewById(R.id.inputSendBtn).performClick();
        waitFor(() -> output(executor).equals("Hello Ada\n"));
    }

    @Test
    public void aLessonProgramPassingEveryTestCaseIsCorrect() {
        Intent lesson = new Intent().putExtra("testInput", new String[]{"2\n3", "10\n-4"}).putExtra("testOutput", new String[]{"5", "6"})
                .putExtra("lessonID", 5);
        CodeExecutorActivity executor = run(SUM, "default", lesson);
        waitFor(() -> output(executor).equals("Your program is correct"));

        executor.findViewById(R.id.nextBtn).performClick();
        assertTrue(shadowOf(executor).getResultIntent().getBooleanExtra("correct", false));
        assertTrue(executor.isFinishing());
    }

    @Test
    public void aFailedTestCaseShowsTheExpectedOutputRecordsTheAttemptAndRetryOffersAHint() {
        Intent lesson = new Intent().putExtra("testInput", new String[]{"2\n3"}).putExtra("testOutput", new String[]{"6"})
                .putExtra("lessonID", 5).putExtra("solutionVideoName", "ans-sum-inputs").putExtra("solutionCode", SUM.replace("+", "*"));
        CodeExecutorActivity executor = run(SUM, "default", lesson);
        waitFor(() -> output(executor).contains("Expected output: \n6\n\nYour program's output: \n5"));
        waitFor(() -> executor.lm != null && executor.lm.testAttempts == 1);

        executor.findViewById(R.id.retryBtn).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Hint: Your code is missing a step like this one: System.out.println(s.nextInt() * s.nextInt());"));
    }

    @Test
    public void createModeOffersPublishingAndAUserInterfacePage() {
        CodeExecutorActivity executor = run("public class Main { public static void main(String[] a) { System.out.println(1); } }", "create", new Intent());
        assertTrue(visible(executor.findViewById(R.id.codeOptionsLayout)));

        executor.findViewById(R.id.convertBtn).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent page = awaitStarted();
        assertEquals(ProgramWebPageActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("htmlData").startsWith("<!DOCTYPE html>\n<html>\n<head>\n<title>Main</title>"));

        executor.findViewById(R.id.shareBtn).performClick();
        Intent publish = nextStarted();
        assertEquals(PublishCodeActivity.class.getName(), publish.getComponent().getClassName());
        assertTrue(publish.getStringExtra("code").contains("System.out.println(1);"));
    }
}
