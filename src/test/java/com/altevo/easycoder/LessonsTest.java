package com.altevo.easycoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Locale;

public class LessonsTest extends AppTestCase {

    LevelManager levelManager(String user) {
        LevelManager levelManager = new LevelManager(user, app);
        waitFor(() -> levelManager.statusesReady);
        return levelManager;
    }

    @Test
    public void moduleLessonsComeFromTheAssetWithTheCompletedOnesMarked() {
        String user = newUser();
        levelManager(user).setLessonComplete(3);
        waitFor(() -> levelManager(user).completedLessons.equals(",3,"));
        LevelManager levelManager = levelManager(user);

        ArrayList<Lesson> variables = levelManager.getModuleData("Variables");
        assertEquals(2, variables.size());
        assertEquals("Variables", variables.get(0).title);
        assertEquals("variables1", variables.get(0).content);
        assertEquals("2orientations", variables.get(0).metadata);
        assertTrue(variables.get(0).completed);
        assertFalse(variables.get(1).completed);
        assertEquals("bonus", levelManager.getModuleData("Extras").get(0).metadata);
        // one of the 25 lessons that count; the two bonus lessons don't
        assertEquals(4, levelManager.getCompletionPercent());
    }

    @Test
    public void theNextVideoIsFoundInTheNextModulesFirstLesson() {
        LevelManager levelManager = new LevelManager(newUser(), app);
        assertEquals("variables1", levelManager.getNextVideoNames(0, 0));
        assertEquals("calculator", levelManager.getNextVideoNames(4, 0));
        assertNull(levelManager.getNextVideoNames(19, 1));
    }

    @Test
    public void failedAttemptsAreCountedAndOnlyHeldPromoCodesAreValid() {
        LevelManager levelManager = levelManager(newUser());
        levelManager.setFailedAttempt(5, "class Main {}", "2", "4", "");
        levelManager.setFailedAttempt(5, "class Main {}", "2", "4", "3");
        waitFor(() -> levelManager.testAttempts == 2);

        levelManager.verifyPromoCode("WELCOME10");
        waitFor(() -> levelManager.promoReady);
        assertTrue(levelManager.validCode);
        levelManager.verifyPromoCode("FREE");
        waitFor(() -> levelManager.promoReady);
        assertFalse(levelManager.validCode);
    }

    VideoPlayerActivity play(String video, String metadata, String nextVideo) {
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("video", video).putExtra("module", 2)
                .putExtra("lesson", 1).putExtra("metadata", metadata).putExtra("next_video", nextVideo);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void aCachedVideoPlaysFromTheCacheTheNextOneIsCachedAndTheEndSetsTheResult() {
        CacheManager cacheManager = new CacheManager();
        cacheManager.addVideo(app, "code-film1");
        waitFor(() -> cacheManager.searchForVideo(app, "code-film1") != null);

        VideoPlayerActivity player = play("code-film1", "portrait", "variables1");
        assertEquals("file", player.player.getCurrentMediaItem().localConfiguration.uri.getScheme());
        waitFor(() -> cacheManager.searchForVideo(app, "variables1") != null);

        waitFor(player::isFinishing);
        Intent result = shadowOf(player).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals(2, result.getIntExtra("module", -1));
        assertTrue(result.getBooleanExtra("pass", false));
    }

    @Test
    public void everyVideoLessonOfTheAssetPlaysFromTheHostWithItsRotatedAndFrenchClips() {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", "french").commit();
        LevelManager levelManager = new LevelManager(newUser(), app);
        String[] modules = levelManager.loadLessonDataFromAsset(app);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            for (int module = 0; module < modules.length; module++) {
                for (Lesson lesson : levelManager.parseData(module, modules)) {
                    if (!lesson.type.equals("video")) {
                        continue;
                    }
                    VideoPlayerActivity player = play(lesson.content, lesson.metadata, null);
                    boolean rotated = lesson.metadata.equals("2orientations");
                    if (rotated) {
                        player.rotateIcon.performClick();
                    }
                    waitFor(player::isFinishing);
                    assertEquals("https://media-host.example/videos/java/" + (rotated ? "l-" : "") + lesson.content
                            + (lesson.metadata.equals("french") ? "-french" : "") + ".mp4", player.path);
                }
            }

            // French, picked in landscape, plays the French clip, which has no landscape variant
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", "").commit();
            VideoPlayerActivity player = play("code-film1", "2orientations french", null);
            player.rotateIcon.performClick();
            player.settingsIcon.performClick();
            player.langTabLayout.getTabAt(1).select();
            assertEquals("https://media-host.example/videos/java/code-film1-french.mp4", player.path);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aVideoTheHostLacksIsTriedOnceOnTheBackupDomain() {
        VideoPlayerActivity player = play("not-on-the-host", "portrait", null);
        assertEquals("https://media-host.example/videos/java/not-on-the-host.mp4", player.path);
        waitFor(() -> player.path.startsWith("https://backend.example/ezcoder/") && player.player == null);
        assertEquals("https://backend.example/ezcoder/videos/java/not-on-the-host.mp4", player.path);
        player.findViewById(R.id.exo_pause).performClick();
        player.findViewById(R.id.exo_play).performClick();
        assertFalse(player.isFinishing());
        assertNull(new CacheManager().searchForVideo(app, "not-on-the-host"));
    }

    @Test
    public void aProjectShowsItsObjectivesAndItsCodeTabOpensTheEditor() {
        Intent intent = new Intent(app, ProjectActivity.class).putExtra("video", "calculator").putExtra("userID", "project-user");
        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        assertEquals("Calculator", project.title.getText().toString());
        assertEquals("Methods", ((TextView) project.findViewById(R.id.topicText3)).getText().toString());
        assertTrue(visible(project.topic4));
        assertEquals("https://backend.example/ace/ezide.php?project=calculator", shadowOf(project.myWebView).getLastLoadedUrl());

        project.tabLayout.getTabAt(2).select();
        Intent editor = nextStarted();
        assertEquals(IDECreateCodeActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("java-template", editor.getStringExtra("program"));
        assertEquals("project-user", editor.getStringExtra("userID"));
    }
}
