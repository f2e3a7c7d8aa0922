/*
 * Stand-in for the Google Mobile Ads interstitial, an ad service that cannot be reached here.
 * A load makes it ready at once; show() writes one log line instead of the ad and uses it up.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private final Context context;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * The request is ignored and no ad unit id is needed; the real class throws without one.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Log.i("InterstitialAd", "interstitial ad shown over " + context.getPackageName());
        }
    }
}
