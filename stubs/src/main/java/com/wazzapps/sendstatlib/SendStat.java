/*
 * Stand-in for the SendStat statistics and ad service, which cannot be reached here. It sends
 * nothing; its ad is one log line, written after the delay, naming the layout it shows in.
 */
package com.wazzapps.sendstatlib;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class SendStat {
    private final Activity activity;
    private int layoutId;

    public SendStat(Activity activity) {
        this.activity = activity;
    }

    public void setLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    public void requestData() {
        Log.i("SendStat", "data requested for " + activity.getPackageName());
    }

    public void showAD(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("SendStat", "ad shown in " + activity.getResources().getResourceEntryName(layoutId));
            }
        }, delay);
    }
}
