// Stand-in for the Google Mobile Ads SDK (not rebuilt): it initialises and serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** The error code of an ad request that no ad answers. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static String getVersion() {
        return "stand-in (serves no ad)";
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new InitializationStatus() { }));
    }
}
