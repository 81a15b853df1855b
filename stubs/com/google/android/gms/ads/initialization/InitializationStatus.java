// Stand-in for the Google Mobile Ads SDK (not rebuilt): the state after initialisation.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
