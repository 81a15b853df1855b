/*
 * Plays one lesson video with ExoPlayer, either from a cached file or from a remote MP4 whose URL
 * is built from the domain, the code language, an optional "l-" landscape prefix and an optional
 * "-french" suffix. onCreate reads the lesson from the launching intent, picks orientation and
 * translation from its metadata, and wires the settings, rotate, reload and play/pause controls.
 * initializePlayer builds the player and releasePlayer tears it down, saving the position first so
 * that each rebuild resumes at the same point. Subtitle, speed and language choices are kept in
 * the "settings" preferences, and each change rebuilds the player. When the video ends, the module
 * and lesson are returned to the caller and the screen finishes.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Dimension;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class VideoPlayerActivity extends AppCompatActivity 
{

    /**
     * editor is only assigned in initializePlayer, so the tab listeners that write through it
     * depend on that call having run; onStart makes it before the screen can take input.
     */
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    private ProgressBar progressBar;
    TabLayout subsTabLayout;
    TabLayout speedTabLayout;
    TabLayout langTabLayout;
    LinearLayout settingsMenu;
    /**
     * Read from the "videospeed" preference in initializePlayer; it is 1.0 when nothing has been
     * saved.
     */
    float speed;
    ImageView rotateIcon;
    ImageView settingsIcon;
    Button reloadBtn;

    /**
     * Null between releasePlayer and the next initializePlayer, and it stays null once the backup
     * domain has also failed.
     */
    protected @Nullable ExoPlayer player;
    /**
     * Copied back from the player on release, so a paused video stays paused after a rebuild.
     */
    protected boolean shouldAutoPlay;
    /**
     * Together with playbackPosition, this is filled by updateStartPosition and passed to seekTo
     * on the next build, so rotation, setting changes and domain switches keep the place.
     */
    private int currentWindow;
    private long playbackPosition;
    /**
     * Remote URL written by setVideoPath; it must be rebuilt whenever fullVideoName, translation
     * or domainUrl changes, before initializePlayer reads it.
     */
    String path;

    String videoName = "";
    String title = "";
    String fullVideoName = ""; // name of the video, with the l- prefix in landscape mode
    String codeLanguage; // python, java, web, etc
    /**
     * Matched by substring only, against "french", "landscape" and "2orientations".
     */
    String metadata = "";
    String translation = ""; // -french or ""
    boolean isSilent = false;
    boolean isProject = false;
    boolean landScapeMode = false;
    /**
     * getInt yields 0 for a missing extra; a lessonIndex of -1 makes setAsComplete finish without
     * setting a result.
     */
    int moduleIndex;
    int lessonIndex;
    String nextVideo = null;
    /**
     * Replaced by the backup domain in onPlayerError, which also changes the subtitle and video
     * URLs built afterwards.
     */
    String domainUrl = "https://media-host.example/";
    /**
     * Display name of the default locale's language, lowercased, so a French locale gives
     * "français", which the translation check compares against.
     */
    String deviceLanguage = Locale.getDefault().getDisplayLanguage().toLowerCase();

    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    /**
     * Restored from the saved state and written back by updateStartPosition.
     */
    private boolean playWhenReady;


    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        if(isProject)
            setContentView(R.layout.activity_project_ui);
        else
            setContentView(R.layout.activity_video_player);

        Bundle extras = getIntent().getExtras();
        if(extras != null) 
        {
            videoName = extras.getString("video");
            fullVideoName = videoName; // prefix will be added when landscape mode
            moduleIndex = extras.getInt("module");
            lessonIndex = extras.getInt("lesson");
            if(extras.containsKey("title"))
                title = extras.getString("title");
            if(extras.containsKey("next_video"))
                nextVideo = extras.getString("next_video");
            if(extras.containsKey("metadata"))
                metadata = extras.getString("metadata");
        }

        Log.d("language", deviceLanguage);

        // Fixed to "java" here, so the video, subtitle and landscape-check URLs all resolve under
        // videos/java/.
        codeLanguage = "java";
        shouldAutoPlay = true;

        progressBar = findViewById(R.id.progress_bar);
        reloadBtn = findViewById(R.id.reloadBtn);
        settingsIcon = findViewById(R.id.icon_settings);
        settingsMenu = findViewById(R.id.settingsLayout);
        subsTabLayout = findViewById(R.id.subsTabLayout);
        speedTabLayout = findViewById(R.id.speedTabLayout);
        langTabLayout = findViewById(R.id.langTabLayout);
        rotateIcon = findViewById(R.id.icon_rotate);
        // Hidden until a landscape variant is known to exist or the metadata offers one.
        rotateIcon.setVisibility(View.GONE);

        // checks whether a landscape version of the video exists
        Thread checkVideoOrientation = new Thread(() ->
        {
            // check if video is in landscape orientation
            String videoFolder = domainUrl + "videos/";
            if(codeLanguage.equals("python"))
                videoFolder = domainUrl + "videos/python/";
            if(codeLanguage.equals("java"))
                videoFolder = domainUrl + "videos/java/";
            else if(codeLanguage.equals("web"))
                videoFolder = domainUrl + "videos/web/";
            // For videoName "loops-1" this probes domainUrl + "videos/java/l-loops-1.mp4".
            String videoURL = videoFolder + "l-" + videoName + ".mp4";
            // Display the rotate button only if the video exists in landscape mode
            try
            {
                // The check runs on its own thread because Android does not allow network I/O on
                // the main thread; a HEAD request only tests that the file exists and does not
                // download it.
                URL url=new URL(videoURL);
                HttpURLConnection huc=(HttpURLConnection)url.openConnection();
                huc.setRequestMethod("HEAD"); //set the head only request
                if(huc.getResponseCode()==HttpURLConnection.HTTP_OK)
                {
                    // View changes must happen on the UI thread; if the device is already in
                    // landscape, the landscape variant is loaded straight away.
                    runOnUiThread(() ->
                    {
                            rotateIcon.setVisibility(View.VISIBLE);
                            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                setLandScapeMode();
                    });
                }
            }
            catch (IOException e)
            {
                // Network failures and any non-200 status both leave the rotate icon hidden.
                e.printStackTrace();
            }
        });

        // Translation option
        findViewById(R.id.langLinearLayout).setVisibility(View.GONE);
        // The French option is shown only when the metadata lists "french" and the device language
        // is French; the saved "language" preference then picks the "-french" suffix.
        if(metadata.contains("french") && deviceLanguage.equals("français"))
        {
            findViewById(R.id.langLinearLayout).setVisibility(View.VISIBLE);
            sharedPref = getSharedPreferences("settings",Context.MODE_PRIVATE);
            String videoLanguage = sharedPref.getString("language", "");
            if(videoLanguage.equals("french"))
                translation = "-french";
        }

        // The path is built with the plain name first; the two-orientation branch rebuilds it if
        // it switches to the "l-" variant.
        setVideoPath();

        // "landscape" forces landscape but keeps the plain name, "2orientations" offers rotation
        // only for untranslated videos, and empty metadata starts the network check, which hint-
        // and ans- videos skip.
        if(metadata.contains("landscape"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (metadata.contains("2orientations") && translation.isEmpty())
        {
            rotateIcon.setVisibility(View.VISIBLE);
            // set the initial video orientation to landscape
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                landScapeMode = true;
                // The "l-" prefix selects the landscape file, so the next setVideoPath call points
                // at it.
                fullVideoName = "l-" + videoName;
                rotateIcon.setImageResource(R.drawable.rotate_from_landscape);
                setVideoPath();
            }
        }
        else if (metadata.trim().isEmpty() && !videoName.contains("hint-") && !videoName.contains("ans-"))
            checkVideoOrientation.start();

        // video playing time
        if (savedInstanceState == null) {
            // A fresh launch starts from the first item at 0 ms and plays.
            playWhenReady = true;
            currentWindow = 0;
            playbackPosition = 0;
        } else {
            // After recreation, the values stored by onSaveInstanceState are reused.
            playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
            currentWindow = savedInstanceState.getInt(KEY_WINDOW);
            playbackPosition = savedInstanceState.getLong(KEY_POSITION);
        }

        reloadBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Deletes the cached copy under the current name, which may carry the "l-" prefix;
                // recreate then rebuilds the activity, so the video is fetched again.
                CacheManager cacheManager = new CacheManager();
                cacheManager.removeVideo(getApplicationContext(), fullVideoName);
                recreate();
            }
        });

        settingsIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) 
            {
                // The settings icon toggles the menu.
                if(settingsMenu.getVisibility() == View.GONE)
                    settingsMenu.setVisibility(View.VISIBLE);
                else
                    settingsMenu.setVisibility(View.GONE);
            }
        });

        rotateIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips orientation and file name together; the path is rebuilt before the player
                // is released and re-created, so the new player loads the other variant at the
                // same position.
                if(landScapeMode)
                {
                    landScapeMode = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    fullVideoName = videoName;
                    rotateIcon.setImageResource(R.drawable.rotate_from_portrait);
                }
                else
                {
                    landScapeMode = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    fullVideoName = "l-" + videoName;
                    rotateIcon.setImageResource(R.drawable.rotate_from_landscape);
                }
                setVideoPath();
                releasePlayer();
                initializePlayer();
            }
        });

        findViewById(R.id.exo_pause).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Play and pause are swapped by hand because both buttons share the same spot.
                // There is no player once the stream failed on both domains.
                if (player != null)
                    player.pause();
                // The play button takes the place of the pause button.
                findViewById(R.id.exo_pause).setVisibility(View.GONE);
                findViewById(R.id.exo_play).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.exo_play).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                if (player != null)
                    player.play();
                findViewById(R.id.exo_play).setVisibility(View.GONE);
                findViewById(R.id.exo_pause).setVisibility(View.VISIBLE);
            }
        });

        TabLayout.OnTabSelectedListener subsTabListener = new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Only acts while the menu is open; the menu is hidden before initializePlayer, so
                // the selectTab calls made there, which also fire this listener, do not start
                // another rebuild.
                if(settingsMenu.getVisibility() == View.VISIBLE)
                {
                    switch (tab.getPosition())
                    {
                        case 0:
                            // Tab 0 turns subtitles on and tab 1 turns them off.
                            editor.putBoolean("subtitle", true);
                            break;
                        case 1:
                            editor.putBoolean("subtitle", false);
                            break;
                    }
                    settingsMenu.setVisibility(View.GONE);
                    // commit stores the choice before the rebuild, which reads it back from the
                    // same preferences.
                    editor.commit();
                    releasePlayer();
                    initializePlayer();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        };
        subsTabLayout.addOnTabSelectedListener(subsTabListener);

        TabLayout.OnTabSelectedListener speedTabListener = new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                if(settingsMenu.getVisibility() == View.VISIBLE)
                {
                    // Tab positions map to speeds 0.75, 1, 1.3 and 1.7; initializePlayer maps them
                    // back to tabs.
                    switch (tab.getPosition())
                    {
                        case 0:
                            editor.putFloat("videospeed", 0.75f);
                            break;
                        case 1:
                            editor.putFloat("videospeed", 1);
                            break;
                        case 2:
                            editor.putFloat("videospeed", 1.3f);
                            break;
                        case 3:
                            editor.putFloat("videospeed", 1.7f);
                            break;
                    }
                    settingsMenu.setVisibility(View.GONE);
                    editor.commit();
                    releasePlayer();
                    initializePlayer();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        };
        speedTabLayout.addOnTabSelectedListener(speedTabListener);


        TabLayout.OnTabSelectedListener langTabListener = new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                if(settingsMenu.getVisibility() == View.VISIBLE)
                {
                    switch (tab.getPosition())
                    {
                        case 0:
                            // Tab 0 clears the suffix so the untranslated file is used.
                            translation = "";
                            setVideoPath();
                            editor.putString("language", "");
                            break;
                        case 1:
                            translation = "-french";
                            // The landscape variant is only offered untranslated, the same rule as
                            // the "2orientations" branch in onCreate, so the plain name is played.
                            rotateIcon.setVisibility(View.GONE);
                            landScapeMode = false;
                            fullVideoName = videoName;
                            setVideoPath();
                            // The preference is what onCreate and initializePlayer read to restore
                            // this choice.
                            editor.putString("language", "french");
                            break;
                    }
                    settingsMenu.setVisibility(View.GONE);
                    editor.commit();
                    releasePlayer();
                    initializePlayer();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        };
        langTabLayout.addOnTabSelectedListener(langTabListener);

        // check if audio is silent
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // A muted music stream makes initializePlayer attach subtitles even when the subtitle
        // setting is off.
        isSilent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;

        // A non-empty title from the intent is shown briefly as a toast.
        if(!title.isEmpty())
        {
            Toast.makeText(getApplicationContext(),
                    title,
                    Toast.LENGTH_LONG).show();
        }
    }

    // Initialize ExoPlayer.
    protected void initializePlayer() 
    {
        PlayerView playerView = findViewById(R.id.player_view);
        playerView.requestFocus();
        // Two-orientation videos are stretched to fill the view in either orientation.
        if(metadata.contains("2orientations"))
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        // A new player is built on each call; the rebuild paths release the previous one first.
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.addListener(new PlayerEventListener());

        // shouldAutoPlay carries over the play/pause state from the last release.
        player.setPlayWhenReady(shouldAutoPlay);

        // load the player settings
        sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
        // editor is created here and then used by the tab listeners.
        editor = sharedPref.edit();

        // Subtitles are off by default; tab 0 means on and tab 1 means off.
        boolean hasSubtitles = sharedPref.getBoolean("subtitle", false);
        if(hasSubtitles)
            subsTabLayout.selectTab(subsTabLayout.getTabAt(0));
        else
            subsTabLayout.selectTab(subsTabLayout.getTabAt(1));

        // get video speed from shared preferences
        speed = sharedPref.getFloat("videospeed", 1.0f);

        // Maps the stored speed to its tab: 0.75 goes to 0, 1.0 to 1, 1.3 to 2 and 1.7 to 3; an
        // unlisted value such as 1.2 falls into tab 2.
        if(speed < 1.0)
            speedTabLayout.selectTab(speedTabLayout.getTabAt(0));
        else if(speed == 1.0)
            speedTabLayout.selectTab(speedTabLayout.getTabAt(1));
        else if(speed <= 1.3)
            speedTabLayout.selectTab(speedTabLayout.getTabAt(2));
        else
            speedTabLayout.selectTab(speedTabLayout.getTabAt(3));

        String videoLanguage = sharedPref.getString("language", "");
        if(videoLanguage.equals("french"))
            langTabLayout.selectTab(langTabLayout.getTabAt(1));
        else
            langTabLayout.selectTab(langTabLayout.getTabAt(0));

        // Create a PlaybackParameters object with the new playback speed
        PlaybackParameters params = new PlaybackParameters(speed, 1f);
        // The pitch stays at 1, so only the tempo changes.
        player.setPlaybackParameters(params);


        // Lookup if the video is in the cache
        CacheManager cacheManager = new CacheManager();
        // The cache key includes the translation suffix; a hit plays from disk, and a miss streams
        // from path.
        File videoFile = cacheManager.searchForVideo(this, fullVideoName + translation);
        // -french, criteria should not be added to the cache
        Uri uri;
        if(videoFile != null)
            uri = Uri.fromFile(videoFile);
        else
            uri = Uri.parse(path);

        // next video to cache in the background
        if(nextVideo != null && !landScapeMode && translation.isEmpty())
            cacheManager.addVideo(this, nextVideo);

        // The subtitle name uses videoName without the "l-" prefix, so both orientations share one
        // file; for "loops-1" in French it is videos/java/subtitles/loops-1-french.srt.
        Uri subtitleUri = null;
        if(codeLanguage.equals("python"))
            subtitleUri = Uri.parse(domainUrl + "videos/python/subtitles/" + videoName + translation + ".srt");
        else if(codeLanguage.equals("web"))
            subtitleUri = Uri.parse(domainUrl + "videos/web/subtitles/" + videoName + translation + ".srt");
        else if(codeLanguage.equals("java"))
            subtitleUri = Uri.parse(domainUrl + "videos/java/subtitles/" + videoName + translation + ".srt");
        else
            subtitleUri = Uri.parse(domainUrl + "videos/subtitles/" + videoName + translation + ".srt");

        MediaItem mediaItem = null;
        // Subtitles are attached when the setting is on or the device is muted; otherwise the item
        // has only the video URI.
        if(subtitleUri != null && (hasSubtitles || isSilent))
        {
            MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                    .setMimeType(MimeTypes.APPLICATION_SUBRIP) // The correct MIME type (required).
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT) // Selected by default.
                    .build();
            mediaItem = new MediaItem.Builder()
                    .setUri(uri)
                    .setSubtitleConfigurations(ImmutableList.of(subtitle))
                    .build();

            // Set style of the subtitle
            CaptionStyleCompat captionStyleCompat = new CaptionStyleCompat(Color.WHITE, Color.argb(235, 48, 63, 159),
                    Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK, null);
            // Sets the caption colours and fixes the subtitle size at 50 pixels.
            playerView.getSubtitleView().setStyle(captionStyleCompat);

            playerView.getSubtitleView().setFixedTextSize(Dimension.PX, 50); // set font size to 50px
        }
        else
            mediaItem = new MediaItem.Builder()
                    .setUri(uri)
                    .build();

        // Because currentWindow starts at 0 and not C.INDEX_UNSET, this seek runs on every build,
        // to 0 ms on a fresh start.
        boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
        if (haveStartPosition)
            player.seekTo(currentWindow, playbackPosition);
        // The media item is added after the seek, then prepare starts loading it.
        player.addMediaItem(mediaItem);
        player.prepare();
    }

    protected void releasePlayer() 
    {
        if (player != null) 
        {
            // The position must be read before release, or the next build would restart from an
            // old offset.
            updateStartPosition();
            shouldAutoPlay = player.getPlayWhenReady();
            player.release();
            // Set to null so onResume and the play/pause handlers can tell that no player exists.
            player = null;
        }
    }

    @Override
    public void onStart() 
    {    
        super.onStart();
        // Builds the player each time the activity becomes visible; onStop releases it.
        initializePlayer();
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        // The null check stops onResume from building a second player right after onStart.
        if (player == null) 
        {
            initializePlayer();
        }
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        // The player is released here, so the release in onStop is a no-op unless onPause was
        // skipped.
        releasePlayer();
    }

    @Override
    public void onStop() 
    {
        super.onStop();
        releasePlayer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Refreshes the values only if a player still exists; after onPause has released it, the
        // values saved by releasePlayer are used.
        updateStartPosition();
        outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
        outState.putInt(KEY_WINDOW, currentWindow);
        outState.putLong(KEY_POSITION, playbackPosition);
        super.onSaveInstanceState(outState);
    }

    private void updateStartPosition() {
        if (player != null) {
            // Index and position of the current media item, plus its play state.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentMediaItemIndex();
            playWhenReady = player.getPlayWhenReady();
        }
    }

    /**
     * Same switch as the rotate button's landscape branch; the background orientation check calls
     * it when the device is already in landscape.
     */
    public void setLandScapeMode()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        landScapeMode = true;
        fullVideoName = "l-" + videoName;
        rotateIcon.setImageResource(R.drawable.rotate_from_landscape);
        setVideoPath();
        releasePlayer();
        initializePlayer();

    }

    /**
     * With the default domain, the java language, fullVideoName "l-loops-1" and translation ""
     * this gives domainUrl + "videos/java/l-loops-1.mp4".
     */
    public void setVideoPath()
    {
        // codeLanguage should define the path
        // possible values: java, python, web
        if(codeLanguage.equals("python"))
            path = domainUrl + "videos/python/" + fullVideoName + translation + ".mp4";
        else if(codeLanguage.equals("java"))
            path = domainUrl + "videos/java/" + fullVideoName + translation + ".mp4";
        else if(codeLanguage.equals("web"))
            path = domainUrl + "videos/web/" + fullVideoName + translation + ".mp4";
        else
            path = domainUrl + "videos/" + fullVideoName + translation + ".mp4";
    }

    /**
     * Shows the progress bar and reload button according to the playback state, reports completion
     * when the video ends, and on an HTTP status error moves playback to a backup domain one time.
     */
    private class PlayerEventListener implements Player.Listener
    {
        @Override
        public void onPlaybackStateChanged(int playbackState)
        {
            switch (playbackState)
            {
                case Player.STATE_IDLE:
                    // Idle covers the time before prepare and after an error, so the spinner stays
                    // up.
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_ENDED:
                    progressBar.setVisibility(View.GONE);
                    reloadBtn.setVisibility(View.GONE);
                    // Reaching the end counts as passing the lesson and finishes the activity.
                    setAsComplete(true);
                    break;
                case Player.STATE_READY:
                    progressBar.setVisibility(View.GONE);
                    reloadBtn.setVisibility(View.GONE);
                    break;
                case Player.STATE_BUFFERING:
                    progressBar.setVisibility(View.VISIBLE);
                    // The reload button appears only while buffering, as a way out of a stalled
                    // stream.
                    reloadBtn.setVisibility(View.VISIBLE);
                    break;
                default:
            }
        }

        // on a bad HTTP status, retry once with the backup domain
        @Override
        public void onPlayerError(PlaybackException error)
        {
            // Other error codes are ignored, and the player stays as it is.
            if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
            {
                SharedPreferences mPreferences = getApplicationContext().getSharedPreferences(
                        "remote_config", Context.MODE_PRIVATE);
                // The backup host is taken from the "remote_config" preferences, falling back to a
                // string resource.
                String backupDomain = mPreferences.getString("main_domain",
                        getString(R.string.defaultBackendDomain));

                // The backup is already in use, so playback stops: the player is released and left
                // null, and the spinner is hidden.
                if (domainUrl.equals("https://" + backupDomain + "/ezcoder/"))
                {
                    releasePlayer();
                    progressBar.setVisibility(View.GONE);
                }
                else
                {
                    // Switches the domain, rebuilds the path and restarts the player at the saved
                    // position.
                    domainUrl = "https://" + backupDomain + "/ezcoder/";
                    setVideoPath();
                    releasePlayer();
                    initializePlayer();
                }
            }
        }
    }

    // video completed successfully
    public void setAsComplete(boolean isCompleted)
    {
        // The module, lesson and pass flag are returned only for real lessons; finish runs either
        // way.
        if(lessonIndex != -1)
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("module", moduleIndex);
            returnIntent.putExtra("lesson", lessonIndex);
            returnIntent.putExtra("pass", isCompleted);
            setResult(Activity.RESULT_OK, returnIntent);
        }
        finish();
    }
}
