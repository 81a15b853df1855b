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

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartTest extends AppTestCase {

    @Test
    public void splashGoesThroughTheAdStepToSignIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(nextStarted());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInKeepsTheUserThenOpensTheQuestionnaireOnlyOnAFirstStart() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String userID = settings.getString("user_ID", null);
        assertNotNull(userID);
        assertEquals(IntroActivity.class.getName(), nextStarted().getComponent().getClassName());

        settings.edit().putString("objective", "learn").commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent editor = nextStarted();
        assertEquals(IDECreateCodeActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(userID, editor.getStringExtra("userID"));
        assertEquals("java-template", editor.getStringExtra("program"));
    }
}
