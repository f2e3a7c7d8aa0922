/*
 * Stand-in for the Unity Ads service, an ad network that cannot run here. It is ready once
 * initialised, and show() plays no video: it writes one log line and reports to the listener what a
 * watched video reports (shown, started, completed and not skipped, hidden).
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.util.Log;

public class UnityAds {
    private static Activity activity;
    private static IUnityAdsListener listener;
    private static String gameId;
    private static boolean testMode;

    public static void init(Activity _activity, String _gameId, IUnityAdsListener _listener) {
        activity = _activity;
        gameId = _gameId;
        listener = _listener;
        // Reported at once inside init; the real service reports after a network fetch.
        listener.onFetchCompleted();
    }

    public static void changeActivity(Activity _activity) {
        activity = _activity;
    }

    public static void setListener(IUnityAdsListener _listener) {
        listener = _listener;
    }

    public static void setDebugMode(boolean debug) {
        Log.d("UnityAds", "debug mode " + debug);
    }

    public static void setTestMode(boolean test) {
        testMode = test;
    }

    public static boolean canShow() {
        return gameId != null;
    }

    public static boolean canShowAds() {
        return gameId != null;
    }

    public static void show() {
        if (!canShow()) {
            return;
        }
        Log.i("UnityAds", "video ad shown over " + activity.getLocalClassName() + " (game " + gameId
                + (testMode ? ", test mode)" : ")"));
        listener.onShow();
        listener.onVideoStarted();
        listener.onVideoCompleted("rewardedVideo", false);
        listener.onHide();
    }
}
