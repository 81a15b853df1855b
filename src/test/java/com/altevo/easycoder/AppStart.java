package com.altevo.easycoder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.locks.LockSupport;

/**
 * The README's start command, where Robolectric is the host: it creates the manifest's content
 * providers as the process starts, launches the app's launcher activity, starts each activity the
 * app asks for as Android would, restarts the app when the app ends its process, and prints each
 * screen it reaches. The user's taps, if any, come from
 * -Dtaps=id,id,... : each goes to the view of that id once the screen showing has it.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        Deque<String> taps = new ArrayDeque<>(Arrays.asList(System.getProperty("taps", "").split(",")));
        taps.removeIf(String::isEmpty);
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // the run ends once the app has stayed on a screen for 5 s with no taps left
        for (int quiet = 0; quiet < 50; quiet++) {
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> activity = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(activity, next).setup().get();
                System.out.println("Screen: " + activity.getSimpleName());
                quiet = 0;
            } else if (next != null) {
                System.out.println("The app asks another app for: " + next);
            } else if (quiet >= 10 && !taps.isEmpty() && find(screen, taps.peek()) != null) {
                System.out.println("Tap: " + taps.peek());
                View view = find(screen, taps.poll());
                refusingExit(view::performClick);
                quiet = 0;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(50_000_000);
            next = nextStarted();
        }
        System.out.println("Waiting on " + screen.getClass().getSimpleName() + " for the user");
    }

    static View find(Activity screen, String id) {
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }
}
