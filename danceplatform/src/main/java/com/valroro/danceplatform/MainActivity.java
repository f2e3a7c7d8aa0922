/*
 * Runs a portrait, full-screen tap-along game in one activity. The menu leads to a song chooser:
 * its first two buttons start a fixed round, and its other two show an ad first and start a round
 * from onAdFinished. startSong turns a list of Element notes into image views that
 * TranslateAnimations slide across the Scroll strip. Their timing comes from the track length
 * divided by a per-song unit count, and each Element is handed its start offset and two crossing
 * times. The eight pad buttons call Push, which checks only the head of current; a hit, or a miss
 * reported through onMiss, removes that head and tints its view, so current shrinks from the
 * front. A delayed runnable on endSong then shows the score screen, or in arcade builds the next
 * round, while onBackPressed and the lifecycle methods cancel pending work and manage the single
 * MediaPlayer in song.
 */
package com.valroro.danceplatform;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.wazzapps.sendstatlib.SendStat;

import java.util.ArrayList;

/**
 * Serves as the ad callback passed to UAdv and as the ElementCallback set on every note in
 * startSong, which is how onMiss reaches it.
 */
public class MainActivity extends AppCompatActivity implements UAdv.UAdvCallback, Element.ElementCallback {

    /**
     * Number of successful Push calls. startSong never resets it; only the non-arcade back path
     * sets it to 0, so in arcade it keeps growing across rounds.
     */
    private int Score = 0;
    private GAdv adV;
    private UAdv uAdv;
    private MediaPlayer song;
    /**
     * Track length in ms from MediaPlayer.getDuration, kept as a float so songDuration / tapLength
     * divides without integer truncation.
     */
    private float songDuration;
    /**
     * Number of timing units the track is split into for the current round; one unit is
     * songDuration / tapLength ms, and each Element's Duration counts in these units.
     */
    private int tapLength;
    /**
     * The three fixed note lists, filled once by setSongs; startSong plays a copy of one of them,
     * so removals during play leave these lists whole.
     */
    private ArrayList<Element> song1 = new ArrayList<>();
    private ArrayList<Element> song2 = new ArrayList<>();
    private ArrayList<Element> song3 = new ArrayList<>();
    /**
     * Notes still waiting for a hit or a miss, in play order; Push and onMiss act only at index 0.
     */
    private ArrayList<Element> current;
    /**
     * Back presses that leave the chooser, game or score screen; when it is 1 the WAStat ad is
     * shown, otherwise the adV one.
     */
    private int countGames = 0;
    private TranslateAnimation tr;
    /**
     * Screen size in pixels, read once in onCreate and used for the strip sizes and the note
     * travel distance and speed.
     */
    private int displayH;
    private int displayW;
    private SendStat WAStat;
    /**
     * The strip that holds the moving note views; startSong adds to it and clear empties it.
     */
    private RelativeLayout Scroll;
    /**
     * Separate handlers let onBackPressed drop every pending countdown message at once while
     * removing only the specific end-of-round runnable from endSong.
     */
    private Handler endSong = new Handler();
    private Handler countdown = new Handler();
    /**
     * Notes available in the round, the denominator on the score screen; in arcade each new round
     * adds its count instead of replacing it.
     */
    private int scoreMax;
    /**
     * Set when an arcade round starts and cleared only by the arcade branch of onBackPressed.
     */
    private boolean arcade;
    private Share share;
    /**
     * Recorded in onPause so that onResume restarts only a track that was actually playing.
     */
    private boolean wasPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, so the window flags are set
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Portrait is locked so the metrics read below match the orientation the game is laid out
        // for.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        adV = new GAdv(this);

        share = new Share(this);

        uAdv = new UAdv(this, this, this, 2);

        uAdv.addIDs(R.mipmap.b_3, R.id.b_3);
        uAdv.addIDs(R.mipmap.b_4, R.id.b_4);
        uAdv.commitIDs();

        WAStat = new SendStat(this);
        WAStat.setLayout(R.id.inflate_layout);
        WAStat.requestData();

        // The metrics must be read before setSongs runs, because setSongs sizes the strips from
        // displayH.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;

        tr = new TranslateAnimation(-10, displayW + 10, 0, 0);

        // One asset font is loaded once and applied to all seven text views.
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/font.ttf");
        ((TextView)findViewById(R.id.score)).setTypeface(type);
        ((TextView)findViewById(R.id.scoreEnd)).setTypeface(type);
        ((TextView)findViewById(R.id.finalScore)).setTypeface(type);
        ((TextView)findViewById(R.id.t1)).setTypeface(type);
        ((TextView)findViewById(R.id.t2)).setTypeface(type);
        ((TextView)findViewById(R.id.t3)).setTypeface(type);
        ((TextView)findViewById(R.id.t4)).setTypeface(type);

        // Hides the menu, shows the chooser, and slides the four choice buttons in with durations
        // of 200 to 800 ms so they land one after another.
        findViewById(R.id.button1_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.choose).setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInLeft).duration(200).delay(0).playOn(findViewById(R.id.b_1));
                YoYo.with(Techniques.SlideInLeft).duration(400).delay(0).playOn(findViewById(R.id.b_2));
                YoYo.with(Techniques.SlideInLeft).duration(600).delay(0).playOn(findViewById(R.id.b_3));
                YoYo.with(Techniques.SlideInLeft).duration(800).delay(0).playOn(findViewById(R.id.b_4));
            }
        });

        // Tries the store app's market URI first; if no activity handles it, the
        // ActivityNotFoundException branch opens the same search as a web page instead.
        findViewById(R.id.button2_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Studio")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example Studio")));
                }
            }
        });

        // Built once from string resources joined by single spaces, and reused by all four share
        // buttons.
        final String sharerText = getString(R.string.iplay)+" "+getString(R.string.inapp) + " " + getString(R.string.app_name) + " " + getString(R.string.hash) + " "+getResources().getString(R.string.share_link);

        // Each share button captures the score screen and passes a different channel key with the
        // same text to share.shareButtons.
        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share.shareButtons(takeScreenShot(),"share",sharerText);
            }
        });

        findViewById(R.id.instaButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share.shareButtons(takeScreenShot(),"in",sharerText);
            }
        });

        findViewById(R.id.vkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share.shareButtons(takeScreenShot(),"vk",sharerText);
            }
        });

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share.shareButtons(takeScreenShot(),"save",sharerText);
            }
        });

        // Must run after the metrics above and after setContentView, since it resizes views found
        // in the layout and caches Scroll.
        setSongs();

        // The first two choices start their rounds at once with modes 1 and 2.
        findViewById(R.id.b_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSong(1);
            }
        });

        findViewById(R.id.b_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSong(2);
            }
        });

        // The last two choices start nothing directly; they show ad 0 or 1, and the round begins
        // later in onAdFinished.
        findViewById(R.id.b_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uAdv.showUnityAd(0);
            }
        });

        findViewById(R.id.b_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uAdv.showUnityAd(1);
            }
        });

        // Pads d1 to d8 pass their number to Push, matching the Element type numbers 1 to 8 and
        // the s_dance_ drawable names used in startSong.
        findViewById(R.id.d1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Push(1);
            }
        });
        findViewById(R.id.d2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Push(2);
            }
        });findViewById(R.id.d3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Push(3);
            }
        });findViewById(R.id.d4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Push(4);
            }
        });findViewById(R.id.d5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Push(5);
            }
        });findViewById(R.id.d6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Push(6);
            }
        });findViewById(R.id.d7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Push(7);
            }
        });findViewById(R.id.d8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Push(8);
            }
        });

    }

    /**
     * Fills the three fixed note lists, where the first Element argument is the pad type and
     * Duration sets how many units pass before the next note starts, then sizes the two strips
     * from the screen height.
     */
    private void setSongs(){
        song1.add(new Element(4));
        song1.add(new Element(7));
        song1.add(new Element(5));
        song1.add(new Element(7));
        song1.add(new Element(4));
        song1.add(new Element(7));
        song1.add(new Element(2));
        song1.add(new Element(7));
        song1.add(new Element(4));
        song1.add(new Element(7));
        song1.add(new Element(5));
        song1.add(new Element(7));
        song1.add(new Element(1));
        song1.add(new Element(3));
        song1.add(new Element(6));
        song1.add(new Element(8));
        song1.add(new Element(4));
        song1.add(new Element(7));
        song1.add(new Element(5));
        song1.add(new Element(7));
        song1.add(new Element(4));
        song1.add(new Element(8));
        song1.add(new Element(2));
        song1.add(new Element(5));
        song1.add(new Element(4));
        song1.add(new Element(7));
        song1.add(new Element(5));
        song1.add(new Element(7));
        song1.add(new Element(1));
        song1.add(new Element(1));
        song1.add(new Element(1));
        song1.add(new Element(3));
        song1.add(new Element(8));
        song1.add(new Element(8));
        song1.add(new Element(8));
        song1.add(new Element(6));
        song1.add(new Element(1));
        song1.add(new Element(2));
        song1.add(new Element(3));
        song1.add(new Element(4));
        song1.add(new Element(5));
        song1.add(new Element(6));
        song1.add(new Element(7));
        song1.add(new Element(8));
        song1.add(new Element(4,1));
        song1.add(new Element(7,1));
        song1.add(new Element(5,1));
        song1.add(new Element(7,1));
        song1.add(new Element(4,1));
        song1.add(new Element(7,1));
        song1.add(new Element(2));
        song1.add(new Element(4,1));
        song1.add(new Element(7,1));
        song1.add(new Element(5));
        song1.add(new Element(1,1));
        song1.add(new Element(3,1));
        song1.add(new Element(6,1));
        song1.add(new Element(8,1));
        song1.add(new Element(1));
        song1.add(new Element(3));


        song2.add(new Element(7));
        song2.add(new Element(7));
        song2.add(new Element(1,1));
        song2.add(new Element(3,1));
        song2.add(new Element(6,1));
        song2.add(new Element(8,1));
        song2.add(new Element(7));
        song2.add(new Element(7));
        song2.add(new Element(2,1));
        song2.add(new Element(4,1));
        song2.add(new Element(7,1));
        song2.add(new Element(1,1));
        song2.add(new Element(2));
        song2.add(new Element(2));
        song2.add(new Element(1,1));
        song2.add(new Element(3,1));
        song2.add(new Element(1,1));
        song2.add(new Element(3,1));
        song2.add(new Element(4,4));
        song2.add(new Element(5,4));
        song2.add(new Element(4,1));
        song2.add(new Element(5,3));
        song2.add(new Element(4,1));
        song2.add(new Element(4,3));
        song2.add(new Element(7,1));
        song2.add(new Element(1,1));
        song2.add(new Element(7,1));
        song2.add(new Element(3,1));
        song2.add(new Element(7,1));
        song2.add(new Element(2,1));
        song2.add(new Element(7,1));
        song2.add(new Element(4,1));
        song2.add(new Element(7,1));
        song2.add(new Element(5,1));
        song2.add(new Element(4,2));
        song2.add(new Element(5,4));
        song2.add(new Element(7,1));
        song2.add(new Element(1,1));
        song2.add(new Element(7,1));
        song2.add(new Element(3,1));
        song2.add(new Element(7,1));
        song2.add(new Element(2,1));
        song2.add(new Element(7,1));
        song2.add(new Element(4,1));
        song2.add(new Element(6,2));
        song2.add(new Element(8,2));
        song2.add(new Element(6,1));
        song2.add(new Element(8,3));
        song2.add(new Element(6,1));
        song2.add(new Element(8,3));
        song2.add(new Element(7,1));
        song2.add(new Element(1,1));
        song2.add(new Element(7,1));
        song2.add(new Element(3,1));
        song2.add(new Element(7,1));
        song2.add(new Element(2,1));
        song2.add(new Element(7,1));
        song2.add(new Element(4,1));
        song2.add(new Element(7,1));
        song2.add(new Element(5,1));
        song2.add(new Element(4,2));
        song2.add(new Element(5,4));
        song2.add(new Element(7,1));
        song2.add(new Element(1,1));
        song2.add(new Element(7,1));
        song2.add(new Element(3,1));
        song2.add(new Element(7,1));
        song2.add(new Element(1,2));
        song2.add(new Element(2,2));
        song2.add(new Element(3,2));
        song2.add(new Element(4,2));
        song2.add(new Element(1,1));
        song2.add(new Element(2,2));
        song2.add(new Element(3,2));
        song2.add(new Element(5,1));
        song2.add(new Element(7,2));
        song2.add(new Element(6,2));
        song2.add(new Element(8,2));
        song2.add(new Element(6,2));
        song2.add(new Element(8,2));
        song2.add(new Element(1,1));
        song2.add(new Element(2,2));
        song2.add(new Element(8,1));
        song2.add(new Element(8,1));
        song2.add(new Element(8,4));
        song2.add(new Element(6,2));
        song2.add(new Element(8,4));


        // song3 is built from repeated phrases, several of which open with an Element(1),
        // Element(2) pair.
        song3.add(new Element(1));
        song3.add(new Element(2));

        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(4,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(4,1));
        song3.add(new Element(5,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(1,1));
        song3.add(new Element(3,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(4,1));
        song3.add(new Element(5,1));

        // Two runs over all eight pads in order.
        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(4,1));
        song3.add(new Element(5,1));
        song3.add(new Element(6,1));
        song3.add(new Element(7,1));
        song3.add(new Element(8,1));

        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(4,1));
        song3.add(new Element(5,1));
        song3.add(new Element(6,1));
        song3.add(new Element(7,1));
        song3.add(new Element(8,1));

        song3.add(new Element(7,1));
        song3.add(new Element(8,3));
        song3.add(new Element(7,1));
        song3.add(new Element(6,3));

        song3.add(new Element(1));
        song3.add(new Element(2));

        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(4,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(4,1));
        song3.add(new Element(5,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(1,1));
        song3.add(new Element(3,1));
        song3.add(new Element(6,1));
        song3.add(new Element(7,3));
        song3.add(new Element(8));
        song3.add(new Element(7));
        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(6,1));
        song3.add(new Element(7,1));
        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(6,1));
        song3.add(new Element(7,1));
        song3.add(new Element(8,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(4,1));

        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(5,1));
        song3.add(new Element(8,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(4,1));
        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(5,1));
        song3.add(new Element(8,1));
        song3.add(new Element(1,1));
        song3.add(new Element(8,1));
        song3.add(new Element(4,1));
        song3.add(new Element(8,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(4,1));
        song3.add(new Element(8,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(4,1));

        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(5,1));
        song3.add(new Element(8,1));
        song3.add(new Element(1,1));
        song3.add(new Element(8,1));
        song3.add(new Element(4,1));
        song3.add(new Element(8,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(4,1));
        song3.add(new Element(8,1));
        song3.add(new Element(8,1));
        song3.add(new Element(8,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(8,1));
        song3.add(new Element(8,1));
        song3.add(new Element(3,1));
        song3.add(new Element(4,1));
        song3.add(new Element(4,1));
        song3.add(new Element(4,1));
        song3.add(new Element(6,1));
        song3.add(new Element(5,1));
        song3.add(new Element(8,1));
        song3.add(new Element(5,1));
        song3.add(new Element(3,1));

        song3.add(new Element(1));
        song3.add(new Element(2));

        // From here to the closing pair, song3 repeats its opening section note for note.
        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(4,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(4,1));
        song3.add(new Element(5,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(1,1));
        song3.add(new Element(3,1));
        song3.add(new Element(7,1));
        song3.add(new Element(6,1));
        song3.add(new Element(8,1));
        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(4,1));
        song3.add(new Element(5,1));

        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(4,1));
        song3.add(new Element(5,1));
        song3.add(new Element(6,1));
        song3.add(new Element(7,1));
        song3.add(new Element(8,1));

        song3.add(new Element(1,1));
        song3.add(new Element(2,1));
        song3.add(new Element(3,1));
        song3.add(new Element(4,1));
        song3.add(new Element(5,1));
        song3.add(new Element(6,1));
        song3.add(new Element(7,1));
        song3.add(new Element(8,1));

        song3.add(new Element(7,1));
        song3.add(new Element(8,3));
        song3.add(new Element(7,1));
        song3.add(new Element(6,3));

        song3.add(new Element(1));
        song3.add(new Element(2));

        // Sums the durations of song3's elements. totalDuration is used only for the log line
        // below.
        int totalDuration = 0;

        for (Element e:song3){
            totalDuration = totalDuration + e.Duration;
        }

        // This player exists only to read the track length and is released straight away.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.s1);
        float timePerUnit ;
        // Both operands are int, so the quotient is truncated before it reaches the float; for
        // example, 200000 / 400 stores 500.0.
        timePerUnit=(mp.getDuration() / totalDuration );
        mp.release();

        Log.d("Song", String.valueOf(totalDuration));
        Log.d("Song", String.valueOf(timePerUnit));

        // The strip is one sixth of the screen height using integer arithmetic, so a 1920 px
        // screen gives 320 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, displayH*1/6);
        lp.addRule(RelativeLayout.BELOW, R.id.title);
        findViewById(R.id.scroll).setLayoutParams(lp);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, displayH*1/6);
        // The top margin is displayH / 18.8 cast to int; for 1920 px that is 102.127, stored as
        // 102.
        lp1.setMargins(0, (int)(displayH / 18.8f), 0, 0);
        findViewById(R.id.Scroll).setLayoutParams(lp1);
        // Cached because startSong and clear add and remove note views on this strip.
        Scroll = findViewById(R.id.Scroll);

    }

    /**
     * Shows 3, 2, 1 and Go! one second apart on the score text, then at 4100 ms restores the score
     * and starts the spiral and the track. Every runnable goes to countdown so that one
     * removeCallbacksAndMessages(null) cancels whatever has not yet run.
     */
    private void startTimer(){

        ((TextView)findViewById(R.id.score)).setText("3");
        countdown.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.score)).setText("2");
            }
        }, 1000);
        countdown.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.score)).setText("1");
            }
        }, 2000);
        countdown.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.score)).setText("Go!");
            }
        }, 3000);
        countdown.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.score)).setText(""+Score);
                startRotation();
                // The guard covers song having been set to null in onStop before this delayed
                // runnable fires.
                if (song != null) song.start();
            }
        }, 4100);

    }

    private void startRotation(){
        // The spiral is placed below the title with wrap-content height before its rotation
        // starts.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.title);
        findViewById(R.id.Spiral).setLayoutParams(lp);

        // One full turn per second around the view's centre. An infinite repeat count turns it
        // forever, and fillAfter keeps the final angle.
        RotateAnimation rt = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rt.setInterpolator(new LinearInterpolator());
        rt.setFillAfter(true);
        rt.setDuration(1000);
        rt.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.Spiral).startAnimation(rt);
    }

    /**
     * Modes 1 to 3 load a fixed list, and any other value builds a fresh arcade round. Each note
     * is positioned and timed before the countdown starts, and the end-of-round runnable is
     * scheduled from the total of all note slots.
     */
    public void startSong(int c){

        // These drawables come from the same resources as the note views. Each note view mutates
        // its own copy before Push and onMiss tint it, so no tint reaches these shared ones.
        getResources().getDrawable(R.mipmap.s_dance_1).clearColorFilter();
        getResources().getDrawable(R.mipmap.s_dance_2).clearColorFilter();
        getResources().getDrawable(R.mipmap.s_dance_3).clearColorFilter();
        getResources().getDrawable(R.mipmap.s_dance_4).clearColorFilter();
        getResources().getDrawable(R.mipmap.s_dance_5).clearColorFilter();
        getResources().getDrawable(R.mipmap.s_dance_6).clearColorFilter();
        getResources().getDrawable(R.mipmap.s_dance_7).clearColorFilter();
        getResources().getDrawable(R.mipmap.s_dance_8).clearColorFilter();

        // Releases the previous player before a new one is created for this round.
        if (song != null) song.release();
        if(c == 1){
            // The list is copied but the Element objects are shared with song1, so the loops below
            // give each one a new view, animation and callback and call reset.
            current = new ArrayList<>(song1);
            song = MediaPlayer.create(this, R.raw.s1);
            tapLength = 112;
        } else if (c == 2){
            current = new ArrayList<>(song2);
            song = MediaPlayer.create(this, R.raw.s2);
            tapLength = 136;
        } else if (c == 3) {
            current = new ArrayList<>(song3);
            song = MediaPlayer.create(this, R.raw.s3);
            tapLength = 212;
        } else {
            // clear removes the previous arcade round's views and empties current before
            // generateArcade replaces it.
            clear();
            generateArcade();
            song = MediaPlayer.create(this, R.raw.s4);
            tapLength = 180;
            arcade = true;
        }

        // Because arcade stays true across arcade rounds, scoreMax sums every round's note count,
        // while a fixed song sets it to just its own count.
        if(!arcade){
            scoreMax = current.size();
        } else {
            scoreMax += current.size();
        }

        songDuration = song.getDuration();

        int startOffset = 4000;
        int index = 0;

        // Crossing time is four units. For example, 120000 ms over 120 units gives 1000 ms per
        // unit and 4000 ms to cross; with displayW 1080 the 1190 px path from -100 to displayW +
        // 10 gives 0.2975 px per ms.
        float time = (songDuration / tapLength) * 4;
        float velocity = (110.0f + displayW) / time;

        // With displayW 1080 and displayH 1920, distance1 is 100 + 540 - 104.80 + 21.62 = 556.81
        // px, and distance2 adds 209.61 to give 766.42 px.
        float distance1 = 100.0f + displayW / 2.0f - 0.05458515f*displayH;

        distance1 += 21.615720524017465;

        float distance2 = 0.1091703f*displayH + distance1;

        // These are the times for a note moving at velocity to cover each distance; in the example
        // above, about 1871.6 ms and 2576.2 ms.
        float t1 = distance1/velocity;
        float t2 = distance2/velocity;

        for(Element e:current){
            // The note's Type picks the drawable by name, so types 1 to 8 map to s_dance_1 to
            // s_dance_8.
            int resID = getResources().getIdentifier("s_dance_"+e.Type, "mipmap", getPackageName());
            ImageView v = new ImageView(this);
            v.setImageResource(resID);
            v.getDrawable().mutate();
            // Registers this activity as the note's callback, the route by which onMiss is called.
            e.setCallback(this);
            e.view = v;
            // Each note needs its own animation object because its start offset differs; all share
            // one duration, so every note moves at the same speed.
            tr = new TranslateAnimation(-100, displayW + 10, 0, 0);
            tr.setInterpolator(new LinearInterpolator());
            tr.setFillAfter(true);
            // The cast applies before the multiply, so the unit is truncated first. For example, a
            // unit of 1000.6 ms becomes 1000, giving 4000 ms. The start offsets below use the same
            // truncated unit, so spacing and crossing time stay consistent.
            tr.setDuration((int)(songDuration / tapLength) * 4);
            tr.setStartOffset(startOffset);

            // Inserting at this index keeps the child order the same as the order in current.
            Scroll.addView(v, index);
            e.anim = tr;
            // The next note starts Duration units later; with 1000 ms units, a note at 4000 ms
            // with Duration 3 puts the next one at 7000 ms.
            startOffset =startOffset + (int)(songDuration / tapLength) * e.Duration;
            index++;
        }

        // Reset so this second pass gives each Element the same start offset its animation
        // received in the first pass.
        startOffset = 4000;

        for(Element e:current){
            // Animations are attached only after every view has been added to the strip.
            e.view.setAnimation(e.anim);
            e.startCountdown(startOffset, t1, t2);
            e.reset();
            // After this loop, startOffset is the time just past the last note's slot, and the
            // end-of-round runnable is scheduled from it.
            startOffset =startOffset + (int)(songDuration / tapLength) * e.Duration;
        }

        // The game view is shown and the chooser hidden before the countdown begins.
        findViewById(R.id.main).setVisibility(View.VISIBLE);
        findViewById(R.id.choose).setVisibility(View.INVISIBLE);

        startTimer();

        // A fixed song ends 500 ms after its last slot on endSongR; arcade waits 1000 ms and then
        // runs endArcadeR, which starts the next arcade round.
        if (c != 4){
            endSong.postDelayed(endSongR, startOffset + 500);
        } else {
            endSong.postDelayed(endArcadeR, startOffset + 1000);
        }
    }

    /**
     * Appends no-argument Elements until their Durations reach at least 180, the same unit count
     * startSong sets for arcade. The last note can overshoot; for example, at 179 a Duration of 3
     * brings the total to 182.
     */
    private void generateArcade(){
        current = new ArrayList<>();
        int time = 0;
        int d = 180;
        Element e;
        while (time < d){
            e = new Element();
            time += e.Duration;
            current.add(e);
        }
    }

    private void Push(int type){
        // An empty list, such as after the round ends or after clear, makes the pads do nothing.
        if(current.size() != 0){
            Element e = current.get(0);
            // Only the head note is tested; a wrong pad leaves it in place, so the player can
            // still hit it until onMiss removes it.
            if(e.Push(type)){
                Score++;
                ((TextView)findViewById(R.id.score)).setText("" + Score);
                ImageView v = e.view;
                current.remove(0);
                // A hit note stays on the strip but is dimmed to 0.2 alpha and multiplied with
                // green on its own mutated drawable.
                v.setAlpha(0.2f);
                v.getDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Replaces the game view with the slid-in score screen and writes the result there.
     */
    private Runnable endSongR = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.main).setVisibility(View.INVISIBLE);
            findViewById(R.id.scoreLayout).setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInRight).duration(200).playOn(findViewById(R.id.scoreLayout));

            // Above 99 notes the result is an integer percentage: 87 hits of 120 gives 8700 / 120
            // = 72, shown as "72%". Otherwise it shows a fraction such as "45/60", and a scoreMax
            // of 0 also takes this branch, so the division never sees zero.
            if(scoreMax > 99){
                ((TextView)findViewById(R.id.scoreEnd)).setText(Score*100/scoreMax+"%");
            } else {
                ((TextView)findViewById(R.id.scoreEnd)).setText(Score+"/"+scoreMax);
            }
        }
    };

    /**
     * Hides the share buttons so they are left out of the capture, copies the score layout's
     * drawing cache into a new bitmap before the cache is destroyed, then shows the buttons again.
     */
    private Bitmap takeScreenShot(){
        View view = findViewById(R.id.scoreLayout);
        findViewById(R.id.shareLinear).setVisibility(View.INVISIBLE);
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int width = b1.getWidth();
        int height = b1.getHeight();
        Bitmap b = Bitmap.createBitmap(b1, 0, 0, width, height);
        view.destroyDrawingCache();
        findViewById(R.id.shareLinear).setVisibility(View.VISIBLE);
        return b;
    }

    /**
     * This detaches every element and view from the finished round. It does nothing when current
     * is null.
     */
    private void clear(){

        if (current != null){
            for(Element e:current){
                final ImageView v = e.view;
                // Only notes still in current are handled here; views of notes already hit or
                // missed are left for removeAllViews below.
                e.remove();
                // Replaces any listener on the note's animation with one that does nothing, so no
                // earlier listener is called once the animation is cleared.
                v.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                v.clearAnimation();
                v.setVisibility(View.GONE);
            }

            // current is emptied rather than nulled, so later Push and onMiss calls just see size
            // 0.
            current.clear();

            // Removes every note view, including those already hit or missed, which were only
            // taken out of current.
            Scroll.removeAllViews();
        }
    }

    /**
     * Each arcade round schedules this at its end, so arcade rounds chain until onBackPressed
     * removes it.
     */
    private Runnable endArcadeR = new Runnable() {
        @Override
        public void run() {
            startSong(4);
        }
    };

    @Override
    public void onBackPressed() {
        // The countdown is cancelled first in both game branches, so no pending "1" or "Go!"
        // runnable can restart the spiral or the track afterwards.
        countdown.removeCallbacksAndMessages(null);
        // In arcade, back shows the score screen at once, cancels the pending next round before
        // the arcade flag is cleared and stops the track.
        if (arcade){
            endSongR.run();
            endSong.removeCallbacks(endArcadeR);
            arcade = false;
            clear();
            song.stop();
        } else if(findViewById(R.id.menu).getVisibility() == View.INVISIBLE){
            if (countGames == 1){
                WAStat.showAD(150);
            } else {
                adV.showAD(150);
            }
            countGames++;
            findViewById(R.id.main).setVisibility(View.INVISIBLE);
            findViewById(R.id.choose).setVisibility(View.INVISIBLE);
            findViewById(R.id.scoreLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.menu).setVisibility(View.VISIBLE);
            clear();
            if (arcade){
                endSong.removeCallbacks(endArcadeR);
            } else {
                endSong.removeCallbacks(endSongR);
            }
            Score =0;
            scoreMax =0;
            song.stop();
        } else {
            // Only from the menu itself does back fall through to the default behaviour.
            super.onBackPressed();
        }
    }

    /**
     * Waits 300 ms and then starts mode cat + 3, so ad 0 leads to song 3 and ad 1 to arcade mode
     * 4.
     */
    @Override
    public void onAdFinished(final int cat) {
        Handler smallDelay = new Handler();
        smallDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSong(cat+3);
            }
        }, 300);
    }

    @Override
    public void onMiss() {
        // Handles a miss on the head note: its view is dimmed and tinted red, replacing any
        // earlier filter, and the note leaves current so the next note becomes the head.
        if(current.size()!=0){
            ImageView v = current.get(0).view;
            v.setAlpha(0.2f);
            v.getDrawable().clearColorFilter();
            v.getDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
            current.remove(0);
        }
    }

    @Override
    public void onPause() {
        // isPlaying is read before pause, because a paused player reports false.
        wasPlaying = song.isPlaying();
        song.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // The player is released and set to null, so onResume must build a new one and startTimer
        // skips starting it.
        song.stop();
        song.release();
        song = null;
        super.onStop();
    }

    @Override
    public void onResume() {
        uAdv.onResume();
        // After onStop, song is null, so a fresh player is created from s1 without starting. A
        // player that was playing when paused resumes.
        if(song != null){
            if (wasPlaying) song.start();
        } else {
            song = MediaPlayer.create(this, R.raw.s1);
        }
        super.onResume();
    }
}
