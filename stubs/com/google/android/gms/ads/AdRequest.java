// Stand-in for the Google Mobile Ads SDK (not rebuilt): an ad request, which no ad ever answers.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
