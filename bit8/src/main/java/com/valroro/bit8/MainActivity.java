/*
 * Runs a portrait, full-screen menu that leads to one of two screens. The bit8 choice opens the
 * main view at once, while bit4 stays locked until a rewarded Unity Ads video completes. The
 * unlock is stored through sFun under "b4" and read back in onCreate, and b4Unlocked carries it
 * between the click handler and onVideoCompleted. Each back press shows an ad from adV or WAStat,
 * picked by countGames, and returns to the menu before the activity is finally left.
 */
package com.valroro.bit8;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.wazzapps.sendstatlib.SendStat;

public class MainActivity extends AppCompatActivity implements IUnityAdsListener{
    public GAdv adV;
    public SendStat WAStat;
    /**
     * True once a non-empty "b4" value was found at startup or a video completed; decides whether
     * the bit4 click plays the screen or asks for a video.
     */
    boolean b4Unlocked;
    private int displayW, displayH;
    private SFun sFun;
    /**
     * Counts back presses: with a start of 0, the first press uses adV, the second (value 1) uses
     * WAStat, and every later press uses adV again.
     */
    private int countGames = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sFun = new SFun(this);
        // A non-empty stored value means bit4 was unlocked in an earlier session, so its unlocked
        // image is restored.
        if (!sFun.getVar("b4").equals("")) {
            b4Unlocked = true;
            ((ImageView)findViewById(R.id.bit4)).setImageResource(R.mipmap.bit4);
        }

        adV = new GAdv(this);
        WAStat = new SendStat(this);
        WAStat.setLayout(R.id.inflate_layout);
        WAStat.requestData();


        // This activity is passed as the listener, so video completion arrives in onVideoCompleted
        // below.
        UnityAds.init(this, getString(R.string.unityid), this);
        UnityAds.changeActivity(this);

        findViewById(R.id.button1_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.choose).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.button2_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market scheme is tried first; if no app handles it,
                    // ActivityNotFoundException drops to the web search URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample Studio")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample Studio")));
                }
            }
        });
        findViewById(R.id.bit8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The background is set before showMainView so the main view appears with the right
               // screen.
               findViewById(R.id.main).setBackgroundResource(R.mipmap.screen3);
               showMainView();
            }
        });
        findViewById(R.id.bit4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While locked, only the video dialog opens; the unlock and the switch to screen4
                // happen later in onVideoCompleted.
                if (!b4Unlocked){
                    showUnityAd();
                } else {
                    findViewById(R.id.main).setBackgroundResource(R.mipmap.screen4);
                    showMainView();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An ad is requested on every back press, including the one that leaves the activity.
        if (countGames == 1) {
            WAStat.showAD(150);
        } else {
            adV.showAD(150);
        }
        countGames++;

        // An invisible menu means the choose or main view is showing, so this press returns to the
        // menu and restores adVi; otherwise the default behaviour leaves the activity.
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            findViewById(R.id.adVi).setVisibility(View.VISIBLE);
            findViewById(R.id.main).setVisibility(View.INVISIBLE);
            findViewById(R.id.choose).setVisibility(View.INVISIBLE);
            findViewById(R.id.menu).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The OK button plays a video only if Unity Ads reports one ready; otherwise a short toast
     * appears and nothing unlocks.
     */
    public void showUnityAd (){
        String message = getString(R.string.video);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (UnityAds.canShow() && UnityAds.canShowAds()) {
                            UnityAds.show();
                        } else {
                            Toast toast_text = Toast.makeText(getApplicationContext(), getString(R.string.notdownload), Toast.LENGTH_SHORT);
                            toast_text.show();
                        }
                    }
                });
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

        // getButton returns null until the dialog has been shown, so the buttons are styled after
        // alert.show() and each is null-checked.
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


    /**
     * The empty callbacks are required by IUnityAdsListener and do nothing here.
     */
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
        // Storing "1" makes the "b4" value non-empty, so the check in onCreate finds bit4 unlocked
        // on the next start.
        sFun.setVar("b4", "1");
        b4Unlocked = true;
        ((ImageView)findViewById(R.id.bit4)).setImageResource(R.mipmap.bit4);
        findViewById(R.id.main).setBackgroundResource(R.mipmap.screen4);
        showMainView();
    }

    /**
     * Switches from the choose view to the main view, hides adVi, and hides the status and
     * navigation bars.
     */
    private void showMainView(){
        findViewById(R.id.main).setVisibility(View.VISIBLE);
        findViewById(R.id.choose).setVisibility(View.INVISIBLE);
        View decorView = getWindow().getDecorView();
        // Without an immersive flag, any touch brings the hidden navigation bar back.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        findViewById(R.id.adVi).setVisibility(View.INVISIBLE);
    }
}
