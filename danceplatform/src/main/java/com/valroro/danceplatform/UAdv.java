/*
 * Gates numbered items behind rewarded Unity Ads videos. The caller registers image and view ids
 * with addIDs, then commitIDs restores each index's unlock state from sFun keys "cat0", "cat1" and
 * so on. showUnityAd either calls back at once for an unlocked index or offers a video. Completion
 * marks the index pending in number as opened, swaps its image, persists the key and calls back.
 * onResume re-binds Unity Ads to this object and the activity.
 */
package com.valroro.danceplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class UAdv implements IUnityAdsListener{
    Context context;
    Activity activity;
    UAdvCallback callback;
    SFun sFun;
    /**
     * Unlock flag per index; ResID and LayID are parallel arrays holding each index's unlocked
     * image and its ImageView id.
     */
    Boolean[] Opened;
    int [] ResID, LayID;
    /**
     * number is the index awaiting a video; resN counts registered indexes and is the next free
     * slot.
     */
    int number, resN;

    public UAdv(Context _context, Activity _activity, UAdvCallback _callback, int count) {
        context = _context;
        activity = _activity;
        callback = _callback;
        UnityAds.init(activity, context.getString(R.string.unityid), this);
        UnityAds.changeActivity(activity);
        sFun = new SFun(context);
        Opened = new Boolean[count];
        ResID  = new int[count];
        LayID = new int[count];
    }

    /**
     * One flag drives both debug and test mode.
     */
    public void setMode(Boolean debug) {
        UnityAds.setDebugMode(debug);
        UnityAds.setTestMode(debug);
    }

    /**
     * At most count calls are allowed; with count 3, a fourth call writes index 3 and throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addIDs(int idR, int idL){
        ResID[resN] = idR;
        LayID[resN] = idL;
        resN++;
    }

    /**
     * Call after all addIDs; Opened entries stay null until then and showUnityAd would fail
     * unboxing them.
     */
    public void commitIDs(){
        for (int i=0; i<resN; i++){
            // The key built here, such as "cat2" for index 2, is the one onVideoCompleted writes.
            if (!sFun.getVar("cat" + i).equals("")) {
                Opened[i] = true;
                ((ImageView) activity.findViewById(LayID[i])).setImageResource(ResID[i]);
            } else {
                Opened[i] = false;
            }
        }
    }

    /**
     * Points Unity Ads back at this activity and listener so video callbacks reach this object
     * again after the activity resumes.
     */
    public void onResume() {
        UnityAds.changeActivity(activity);
        UnityAds.setListener(this);
    }

    public void showUnityAd (int _number){
        // For an already unlocked index no dialog is shown and the callback runs right away.
        if (Opened[_number]){
            callback.onAdFinished(_number);
        } else {
            // Only the latest requested index is kept, so if a second index is requested before a
            // video finishes, the later one is unlocked.
            number = _number;
            String message = context.getString(R.string.video);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton(
                    context.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (UnityAds.canShow() && UnityAds.canShowAds()) {
                                UnityAds.show();
                            } else {
                                Toast toast_text = Toast.makeText(context.getApplicationContext(), context.getString(R.string.notdownload), Toast.LENGTH_SHORT);
                                toast_text.show();
                            }
                        }
                    });
            builder.setNegativeButton(
                    context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

            // The buttons exist only after show(), hence the styling here and the null checks.
            Button bnegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button bpositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            if (bnegative != null) {
                bnegative.setBackgroundColor(Color.parseColor("#ff796a"));
                bnegative.setTextColor(Color.parseColor("#ffffff"));
                bnegative.setTypeface(null, Typeface.BOLD);
                bnegative.setTextSize(15);
            }
            if (bpositive != null) {
                bpositive.setBackgroundColor((Color.parseColor("#95dc72")));
                bpositive.setTextColor(Color.parseColor("#ffffff"));
                bpositive.setTypeface(null, Typeface.BOLD);
                bpositive.setTextSize(15);
            }
        }
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onFetchCompleted() {
    }

    @Override
    public void onFetchFailed() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onVideoCompleted(String placementId, boolean skipped) {
        // Uses the index stored by the most recent showUnityAd; the image, the stored key and the
        // callback all refer to it.
        Opened[number] = true;
        ((ImageView) activity.findViewById(LayID[number])).setImageResource(ResID[number]);
        sFun.setVar("cat" + number, "1");
        callback.onAdFinished(number);
    }

    public interface UAdvCallback{
        void onAdFinished(int number);
    }
}
