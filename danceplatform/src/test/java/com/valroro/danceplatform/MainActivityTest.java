package com.valroro.danceplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Every track lasts 112 s here, so song 1 (tapLength 112) has one-second timing units. */
    private static final int TRACK_MS = 112000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Frames come only as the test moves the clock, so notes cross the lane in real time.
        ShadowChoreographer.setPaused(true);
        // Every source reports TRACK_MS as its duration and a preparation delay of 0, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // The slide-in animations are kept in statics, which outlive an earlier test's main looper.
        ValueAnimator.clearAllAnimations();
    }

    /** Starts the activity that the app's manifest names as its launcher. */
    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest names another launcher, rather than testing an activity users
        // never see first.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Without this first frame the new window holds back the main looper.
        nextFrame();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private RelativeLayout lane() {
        return activity.findViewById(R.id.Scroll);
    }

    /** Moves the clock a frame at a time, so that layout and drawing keep up as on a device. */
    private static void idle(long ms) {
        // Steps of at most 16 ms, one frame each; the last step is shorter so the total is exact,
        // e.g. 20 ms runs as 16 + 4.
        for (long left = ms; left > 0; left -= 16) {
            ShadowLooper.idleMainLooper(Math.min(16, left), TimeUnit.MILLISECONDS);
        }
    }

    /** Lays out and draws what changed; without it a new window holds back the main looper. */
    private static void nextFrame() {
        idle(20);
    }

    private static void idleTo(long uptime) {
        // If uptime has already passed, the loop does not run and the clock never goes back.
        idle(uptime - SystemClock.uptimeMillis());
    }

    private MediaPlayer song() {
        // Read by field name, so renaming the activity's field breaks every test that uses this.
        return ReflectionHelpers.getField(activity, "song");
    }

    /** Time from a note's start until it is in the middle of its hit window, on this screen. */
    private long toWindowMiddle() {
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        // The window is centred where a note has moved 100 + W/2 + 21.6 px, at (110 + W) px per 4 units.
        return Math.round((100 + w / 2.0 + 21.6157) / ((110.0 + w) / 4000));
    }

    private AlertDialog offerVideo(int button) {
        click(R.id.button1_start);
        click(button);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        nextFrame();
    }

    private void playSong1ToTheEnd() {
        click(R.id.button1_start);
        click(R.id.b_1);
        // A 4 s countdown, 108 one-second units, then half a second more, so the last window has
        // closed and the round has ended.
        idle(4000 + 108 * 1000 + 500);
    }

    @Test
    public void startShowsTheMenuWithFontLaneAndLockedItems() {
        start();

        assertEquals(View.VISIBLE, visibility(R.id.menu));
        assertEquals(View.INVISIBLE, visibility(R.id.choose));
        assertEquals(View.INVISIBLE, visibility(R.id.main));
        assertEquals(View.INVISIBLE, visibility(R.id.scoreLayout));
        Typeface font = ((TextView) activity.findViewById(R.id.score)).getTypeface();
        assertNotEquals(Typeface.DEFAULT, font);
        assertSame(font, ((TextView) activity.findViewById(R.id.t4)).getTypeface());
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Integer division, as in the layout: a 1000 px screen gives a 166 px lane.
        assertEquals(height / 6, activity.findViewById(R.id.scroll).getLayoutParams().height);
        // Locked songs show some other image until unlocked.
        assertNotEquals(R.mipmap.b_3, imageOf(activity.findViewById(R.id.b_3)));
        assertNotEquals(R.mipmap.b_4, imageOf(activity.findViewById(R.id.b_4)));
    }

    @Test
    public void startSlidesTheSongButtonsIn() {
        start();

        click(R.id.button1_start);

        assertEquals(View.INVISIBLE, visibility(R.id.menu));
        assertEquals(View.VISIBLE, visibility(R.id.choose));
        View arcade = activity.findViewById(R.id.b_4);
        // The button starts left of its place and has slid fully in within a second.
        assertTrue(arcade.getTranslationX() < 0);
        idle(1000);
        assertEquals(0f, arcade.getTranslationX(), 0f);
    }

    @Test
    public void moreOpensTheStore() {
        start();

        click(R.id.button2_more);

        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void songCountsHitsInTheWindowAndEndsOnTheScore() {
        start();
        click(R.id.button1_start);
        click(R.id.b_1);
        // Note timings below are counted from this tap.
        long t0 = SystemClock.uptimeMillis();
        assertEquals(View.VISIBLE, visibility(R.id.main));
        // Song 1 puts all 60 of its notes in the lane at once.
        assertEquals(60, lane().getChildCount());
        assertEquals("3", text(R.id.score));
        idle(3000);
        assertEquals("Go!", text(R.id.score));
        // The extra 100 ms past 4 s leaves room for the song to have started.
        idle(1100);
        assertEquals("0", text(R.id.score));
        assertTrue(song().isPlaying());
        assertTrue(activity.findViewById(R.id.Spiral).getAnimation() instanceof RotateAnimation);

        // Song 1 opens with notes 4, 7, 5, 7, 4, 7, each starting two units (2 s) after the one before.
        long middle = toWindowMiddle();
        // The first note starts when the 4 s countdown ends.
        idleTo(t0 + 4000 + middle);
        click(R.id.d4);
        assertEquals("1", text(R.id.score));
        ImageView first = (ImageView) lane().getChildAt(0);
        // A hit note fades to 0.2 alpha and is tinted green.
        assertEquals(0.2f, first.getAlpha(), 0f);
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY), first.getDrawable().getColorFilter());
        // The fifth note has the same image and is not tinted with the first.
        assertNull(((ImageView) lane().getChildAt(4)).getDrawable().getColorFilter());

        // The wrong button in the window, then the window closes: a miss.
        idleTo(t0 + 6000 + middle);
        click(R.id.d1);
        // Half a second past the middle the window has closed, so the note is judged missed and
        // tinted red.
        idleTo(t0 + 6000 + middle + 500);
        ImageView second = (ImageView) lane().getChildAt(1);
        assertEquals(0.2f, second.getAlpha(), 0f);
        assertEquals(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY), second.getDrawable().getColorFilter());

        // The third note is pressed before its window and passes; the fourth is pressed in time.
        click(R.id.d5);
        idleTo(t0 + 10000 + middle);
        click(R.id.d7);
        assertEquals("2", text(R.id.score));
        // By now the third note's window has closed with no hit, so it has faded too.
        assertEquals(0.2f, ((ImageView) lane().getChildAt(2)).getAlpha(), 0f);

        // The fifth note is pressed after its window has closed.
        idleTo(t0 + 12000 + middle + 500);
        click(R.id.d4);
        assertEquals("2", text(R.id.score));

        idleTo(t0 + 4000 + 108 * 1000 + 500);
        assertEquals(View.VISIBLE, visibility(R.id.scoreLayout));
        assertEquals(View.INVISIBLE, visibility(R.id.main));
        // Hits over the number of notes in the song.
        assertEquals("2/60", text(R.id.scoreEnd));
    }

    @Test
    public void song3UnlocksByVideoForGood() {
        start();
        AlertDialog dialog = offerVideo(R.id.b_3);
        assertEquals(activity.getString(R.string.video), shadowOf(dialog).getMessage().toString());

        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(R.mipmap.b_3, imageOf(activity.findViewById(R.id.b_3)));
        assertEquals(View.VISIBLE, visibility(R.id.choose));
        idle(350);
        assertEquals(View.VISIBLE, visibility(R.id.main));
        // Song 3 puts 192 notes in the lane; the 350 ms let the switch to the play screen finish.
        assertEquals(192, lane().getChildCount());

        // A later run starts with song 3 open: a tap starts it with no dialog.
        controller.pause().stop().destroy();
        // Clears the last dialog, so the null check below means that no dialog was shown in this
        // run.
        ShadowAlertDialog.reset();
        start();
        assertEquals(R.mipmap.b_3, imageOf(activity.findViewById(R.id.b_3)));
        assertNotEquals(R.mipmap.b_4, imageOf(activity.findViewById(R.id.b_4)));
        click(R.id.button1_start);
        click(R.id.b_3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(350);
        assertEquals(192, lane().getChildCount());
    }

    @Test
    public void cancelOrNoVideoUnlocksNothing() {
        start();
        AlertDialog dialog = offerVideo(R.id.b_3);

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        idle(350);

        assertTrue(!dialog.isShowing());
        assertNotEquals(R.mipmap.b_3, imageOf(activity.findViewById(R.id.b_3)));
        assertEquals(View.INVISIBLE, visibility(R.id.main));
        // Nothing is stored under cat0, whereas a watched video for the arcade stores 1 under
        // cat1.
        assertEquals("", new SFun(activity).getVar("cat0"));
    }

    @Test
    public void arcadeRoundsFollowOneAnotherUntilBack() {
        start();
        press(offerVideo(R.id.b_4), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", new SFun(activity).getVar("cat1"));
        idle(350);
        assertEquals(View.VISIBLE, visibility(R.id.main));
        View firstNote = lane().getChildAt(0);

        // The arcade track has 180 units, the round's notes at least as many; the next round starts
        // a second after the last note's slot.
        idle(4000 + 184 * (TRACK_MS / 180) + 1000);
        assertNotEquals(firstNote, lane().getChildAt(0));
        assertEquals(View.VISIBLE, visibility(R.id.main));
        // The new round runs its own 4 s countdown before its song plays.
        idle(4100);
        assertTrue(song().isPlaying());

        activity.onBackPressed();
        assertTrue(!song().isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.scoreLayout));
        assertEquals(View.INVISIBLE, visibility(R.id.main));
        // The arcade ends with a percentage, not hits over notes.
        assertEquals("0%", text(R.id.scoreEnd));
        assertEquals(0, lane().getChildCount());
    }

    @Test
    public void scoreScreenSharesTheScreenshot() {
        start();
        playSong1ToTheEnd();
        String message = activity.getString(R.string.iplay) + " " + activity.getString(R.string.inapp) + " "
                + activity.getString(R.string.app_name) + " " + activity.getString(R.string.hash) + " "
                + activity.getString(R.string.share_link);

        click(R.id.shareButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The screenshot goes into the shared image store, and the sent stream points at it.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("content", image.getScheme());
        assertEquals(View.VISIBLE, visibility(R.id.shareLinear));

        click(R.id.instaButton);
        Intent instagram = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", instagram.getPackage());
        assertTrue((instagram.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Where the VK app is missing, the system chooser takes the same send.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_CHOOSER), new android.content.pm.ResolveInfo() {{
                    activityInfo = new android.content.pm.ActivityInfo();
                    activityInfo.packageName = "android";
                    activityInfo.name = "Chooser";
                }});
        click(R.id.vkButton);
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, fallback.getAction());
        // The fallback send names no package, so any app may take it.
        assertNull(((Intent) fallback.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());

        click(R.id.saveButton);
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // Share, Instagram, VK and save each inserted their own screenshot.
        assertEquals(4, resolver.getInsertStatements().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backClearsTheRoundAndReturnsToTheMenu() {
        start();
        click(R.id.button1_start);
        click(R.id.b_1);
        idle(5000);

        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.menu));
        assertEquals(View.INVISIBLE, visibility(R.id.main));
        assertEquals(0, lane().getChildCount());
        MediaPlayer first = song();
        assertTrue(!first.isPlaying());
        idle(200);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        // Far past the song's end: after back, the cancelled round never reaches the score screen.
        idle(120000);
        assertEquals(View.INVISIBLE, visibility(R.id.scoreLayout));

        // From the score screen the second back shows SendStat's ad; from the menu back leaves.
        playSong1ToTheEnd();
        // The first round's player was released, not reused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // By now every note has been judged; back still takes the round's notes out of the lane.
        idle(1000);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.menu));
        assertEquals(View.INVISIBLE, visibility(R.id.scoreLayout));
        assertEquals(0, lane().getChildCount());
        idle(200);
        // Still one interstitial: this back brings SendStat's ad instead.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        // The second SendStat line is the ad, named by the layout given to setLayout.
        assertTrue(ShadowLog.getLogsForTag("SendStat").get(1).msg.contains("inflate_layout"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countdownEndsWithBackAndSurvivesStop() {
        start();
        click(R.id.button1_start);
        click(R.id.b_1);
        idle(2500);
        // Back at 2.5 s, inside song 1's 4 s countdown.
        activity.onBackPressed();

        // Song 2 at once: its own countdown runs, and its song starts only when that ends.
        click(R.id.button1_start);
        click(R.id.b_2);
        idle(1700);
        // 1.7 s into song 2 its own countdown shows 2; song 1's countdown, had it run on, would
        // have ended by now.
        assertEquals("2", text(R.id.score));
        assertTrue(!song().isPlaying());

        // Leaving the app in the countdown: no crash when it would have ended.
        controller.pause().stop();
        // Passes the moment the countdown would have ended while the activity is stopped.
        idle(3000);
    }

    @Test
    public void songPausesAndResumesWithTheActivity() {
        start();
        // On the menu no song plays, and none starts on resume.
        controller.pause().resume();
        assertTrue(!song().isPlaying());
        click(R.id.button1_start);
        click(R.id.b_1);
        idle(4100);
        MediaPlayer playing = song();
        assertTrue(playing.isPlaying());

        controller.pause();
        assertTrue(!playing.isPlaying());
        controller.resume();
        assertTrue(playing.isPlaying());

        controller.pause().stop();
        // Stopping releases the player and clears the field.
        assertNull(song());
        controller.restart().resume();
        nextFrame();
        assertNotEquals(playing, song());
        // After restart a new player exists but is not started on the menu.
        assertTrue(!song().isPlaying());
    }
}
