/*
 * Loads one interstitial when built; showAD delays the show through the handler and skips the show
 * if loading hasn't finished.
 */
package com.valroro.bit8;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Interstitial ad: showAD shows the loaded one after the delay and loads the next one.
 */
public class GAdv {
    private InterstitialAd interstitial;
    /**
     * Built without a looper, so it posts to the looper of the thread that constructs this object.
     */
    private Handler handler = new Handler();

    public GAdv(Context context) {
        interstitial = new InterstitialAd(context);
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public void showAD(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An ad that is still loading is skipped for this call, not queued for later.
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        }, delay);
    }
}
