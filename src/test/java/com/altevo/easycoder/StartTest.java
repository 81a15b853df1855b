/*
 * Covers the app's start: the splash timing into sign-in, sign-in choosing between the
 * questionnaire and the code editor, a crash report travelling through ACRA's sender service to
 * the backend, and process lifecycle tracking. Time is moved forward by idling Robolectric's main
 * looper, so delays pass without real waiting.
 */
package com.altevo.easycoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import org.acra.sender.SenderService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

public class StartTest extends AppTestCase {

    @Test
    public void splashGoesThroughTheAdStepToSignIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After 2000 ms nothing has been started yet; after another 1000 ms sign-in has been
        // started, so the splash hands over after 2 s and by 3 s.
        assertNull(nextStarted());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInKeepsTheUserThenOpensTheQuestionnaireOnlyOnAFirstStart() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Signing in stores a user id in settings; it must already be there before any screen is
        // opened.
        String userID = settings.getString("user_ID", null);
        assertNotNull(userID);
        // With no objective saved, sign-in sends the user to the questionnaire.
        assertEquals(IntroActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A saved objective marks onboarding as done, so the next sign-in opens the Java template
        // in the editor with the same user id.
        settings.edit().putString("objective", "learn").commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent editor = nextStarted();
        assertEquals(IDECreateCodeActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(userID, editor.getStringExtra("userID"));
        assertEquals("java-template", editor.getStringExtra("program"));
    }

    @Test
    public void aCrashIsReportedToTheBackendAndAnActivitysStartBringsTheAppToTheForeground() throws IOException {
        String crash = "crash of " + newUser();
        // The exception is thrown on a thread of its own and so reaches the uncaught-exception
        // handler. The reporting that follows would end the process, which refusingExit keeps from
        // ending the test run.
        refusingExit(() -> {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(crash);
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Android starts the service the app asks for, in its ":acra" process
        Intent sender = shadowOf(app).getNextStartedService();
        assertEquals(SenderService.class.getName(), sender.getComponent().getClassName());
        // Robolectric records started services without running them, so the sender service is
        // created and started here by hand.
        Robolectric.buildService(SenderService.class, sender).create().startCommand(0, 1);
        Path received = Path.of("target/server-data/received.txt");
        waitFor(() -> Files.exists(received) && read(received).contains(crash));
        String log = read(received);
        // lastIndexOf picks the newest crash report in the log, so an older one written to the
        // same file cannot satisfy the check; the stack trace must come after that header.
        int report = log.lastIndexOf("code-database/ecoder_crash_report.php {");
        assertTrue(report >= 0 && log.indexOf("STACK_TRACE=java.lang.IllegalStateException: " + crash, report) > report);

        // Android creates the manifest's providers as the process starts
        Robolectric.setupContentProvider(InitializationProvider.class, "com.altevo.easycoder.androidx-startup");
        // The cast holds because ProcessLifecycleOwner keeps its state in a LifecycleRegistry.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(process.getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        assertTrue(process.getObserverCount() > 0);
        // back to the background, so that the next test's app doesn't start in the foreground
        splash.pause().stop();
        // ProcessLifecycleOwner waits 700 ms after the last activity stops before it moves the
        // process out of STARTED, so the looper is idled by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(Lifecycle.State.CREATED, process.getCurrentState());
    }

    /**
     * Wraps IOException in an unchecked exception so this can be called inside the waitFor lambda.
     */
    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
