package com.altevo.easycoder;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the intro video, then after a fixed delay tries an app open ad before moving on to
 * sign-in.
 */
public class SplashActivity extends AppCompatActivity {

    Handler runHandler = new Handler();
    Runnable delayedRun;
    MediaPlayer mediaPlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mediaPlayer = MediaPlayer.create(this, Uri.parse("android.resource://"
                + getPackageName() + "/" + R.raw.easy_coder_animation_new));

        SurfaceView mVideoView = findViewById(R.id.splashSurfaceView);
        SurfaceHolder holder = mVideoView.getHolder();

        holder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    //We have to set display here
                    mediaPlayer.setDisplay(holder);
                    // Playback starts only once the surface exists, so the video has somewhere to
                    // render.
                    mediaPlayer.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) { }
            });

            delayedRun = () -> {
                // check for ads before
                Application application = getApplication();

                // If the application is not an instance of MyApplication, log an error message and
                // continue without showing the app open ad.
                if (!(application instanceof MyApplication)) {
                    // Without MyApplication the ad step is skipped and sign-in opens directly.
                    Log.e("SPLASH", "Failed to cast application to MyApplication.");
                    startSignInActivity();
                    return;
                }
                // Show the app open ad.
                ((MyApplication) application).showAdIfAvailable(
                        SplashActivity.this,
                        new MyApplication.OnShowAdCompleteListener() {
                            // Sign-in waits for this callback from the ad flow.
                            @Override
                            public void onShowAdComplete() {
                                // Continue to the next activity.
                                startSignInActivity();
                            }
                        });
            };

        // 2500 ms after creation the ad step runs, whether or not the video has finished.
        runHandler.postDelayed(delayedRun, 2500);
    }

    // start Sign In activity
    public void startSignInActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing keeps the splash screen out of the back stack.
        finish();
    }

    // Leaving the splash screen ends its video, and sign-in no longer opens after it.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        runHandler.removeCallbacks(delayedRun);
        // create gives null when the video can't be opened
        if (mediaPlayer != null)
            mediaPlayer.release();
    }


}
