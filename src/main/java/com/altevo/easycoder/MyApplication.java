/*
 * Sets up app-wide services when the process starts: crash reporting through ACRA, the Facebook
 * and Google Mobile Ads SDKs, and an app-open ad that is sometimes shown when the app returns to
 * the foreground. Activity lifecycle callbacks keep currentActivity pointing at the most recently
 * started activity, and the process lifecycle hook uses it when it asks for an ad. The inner
 * AppOpenAdManager holds the single loaded ad and its loading and showing flags. A show request
 * with no ready ad starts a load instead, so an ad can appear only on a later foreground event.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Date;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA reads this annotation in ACRA.init: reports are posted to formUri in silent mode, without
 * asking the user.
 */
@ReportsCrashes(formUri = "https://backend.example/ezcoder/app/code-database/ecoder_crash_report.php",
        mode = ReportingInteractionMode.SILENT,
        resToastText = R.string.crash_toast_text)
public class MyApplication extends Application
        implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private static final String TAG = "MyApplication";
    private AppOpenAdManager appOpenAdManager;
    private Activity currentActivity;
    /**
     * Re-read from preferences on each foreground event, so a purchase saved as "paid" stops ads
     * without a restart.
     */
    private boolean isPaid = false;
    private boolean isDebug = false;
    SharedPreferences sharedPref;
    /**
     * Read once in onCreate from "lastModule" (-1 when unset) and never refreshed, so the ad gate
     * uses the value from process start.
     */
    int lastModuleIndex;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // If ACRA.init throws IllegalStateException, it is printed and the rest of startup
            // still runs.
            ACRA.init(this);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        registerActivityLifecycleCallbacks(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Initialize the Google Mobile Ads SDK.
        Log.d(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersion());
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        // Observing the process lifecycle makes onMoveToForeground run when the whole app comes to
        // the foreground, not once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Built after super.onCreate because its field initializer calls getString on this
        // Application.
        appOpenAdManager = new AppOpenAdManager();
        sharedPref = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        lastModuleIndex = sharedPref.getInt("lastModule", -1);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Show the ad (if available) when the app moves to foreground.
        int ran = (int) (Math.random() * 8);
        isPaid = sharedPref.getBoolean("paid", false);

        // An ad is requested only for unpaid users, only on the one-in-eight draw (ran in 0..7
        // equal to 0), and only once lastModuleIndex is above 1.
        if(!isPaid && ran == 0 && lastModuleIndex > 1 ) {
            appOpenAdManager.showAdIfAvailable(currentActivity);
        }
    }

    public void onActivityStarted (Activity activity)
    {
        // Activities started while an ad is showing, including one the ad opens, are not recorded,
        // so currentActivity keeps the activity from before the ad.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    public void onActivityCreated (Activity activity, Bundle savedInstanceState)
    {

    }
    public void onActivityResumed (Activity activity)
    {

    }
    public void onActivityPaused (Activity activity)
    {

    }
    public void onActivityStopped (Activity activity)
    {

    }
    public void onActivitySaveInstanceState (Activity activity, Bundle savedInstanceState)
    {

    }
    public void onActivityDestroyed (Activity activity)
    {

    }
    /**
     * Lets other code ask for an ad with its own completion listener, which is called when the ad
     * closes, fails to show, or is not ready.
     */
    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener onShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
    }

    private class AppOpenAdManager {
        private static final String LOG_TAG = "AppOpenAdManager";
        /**
         * As an inner class, getString resolves against the enclosing Application's resources.
         */
        private String AD_UNIT_ID = getString(R.string.adAppOpenID);
        private AppOpenAd appOpenAd = null;
        private boolean isLoadingAd = false;
        private boolean isShowingAd = false;
        private long loadTime = 0;

        public AppOpenAdManager() {}

        private void loadAd(Context context) {
            // Prevents two loads at once and keeps a fresh ad that can still be used.
            if (isLoadingAd || isAdAvailable()) {
                return;
            }

            isLoadingAd = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(
                    context, AD_UNIT_ID, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            // Load time in epoch milliseconds, read by the four-hour freshness
                            // check.
                            loadTime = (new Date()).getTime();

                            Log.d(LOG_TAG, "onAdLoaded.");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Only the loading flag is reset; the next show request retries the
                            // load.
                            isLoadingAd = false;

                            Log.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                        }
                    });
        }
        /**
         * Example: 4 hours is 3,600,000 × 4 = 14,400,000 ms, so an ad loaded 14,400,001 ms ago
         * counts as expired.
         */
        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }
        private boolean isAdAvailable() {
            // An ad older than four hours counts as missing, so loadAd will fetch a replacement.
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }
        /**
         * Overload for callers that need no notice when the ad flow ends.
         */
        private void showAdIfAvailable(final Activity activity) {
            showAdIfAvailable(
                    activity,
                    new OnShowAdCompleteListener() {
                        @Override
                        public void onShowAdComplete() {}
                    });
        }

        private void showAdIfAvailable(
                final Activity activity,
                final OnShowAdCompleteListener onShowAdCompleteListener) {
            // Returns without ever calling this call's listener.
            if (isShowingAd) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }

            if (!isAdAvailable()) {
                Log.d(LOG_TAG, "The app open ad is not ready yet.");
                // The listener is told at once that no ad will show, then a load starts for the
                // next request.
                onShowAdCompleteListener.onShowAdComplete();
                loadAd(activity);
                return;
            }

            Log.d(LOG_TAG, "Will show ad.");
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Each ad object is shown only once: it is dropped after dismissal or
                            // failure, and a new one is loaded.
                            appOpenAd = null;
                            isShowingAd = false;

                            Log.d(LOG_TAG, "onAdDismissedFullScreenContent.");

                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            isShowingAd = false;

                            Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());

                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d(LOG_TAG, "onAdShowedFullScreenContent.");
                        }
                    });
            // Set before show, so an activity start or ON_START during the ad already sees the ad
            // as showing.
            isShowingAd = true;
            appOpenAd.show(activity);
        }
    }
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }
}
