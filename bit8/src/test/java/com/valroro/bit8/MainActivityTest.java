/*
 * Drives MainActivity under Robolectric through its visible views: the menu, the theme chooser and
 * the full-screen theme view. The bit4 theme starts locked and opens only after the video dialog's
 * positive button, and a later activity reads that unlock back from SFun's "b4" key. Back presses
 * are checked for where they lead and for what is logged 150 ms later. Entries under the
 * InterstitialAd and SendStat tags are counted to see which of the two fired.
 */
package com.valroro.bit8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One Application serves every activity built in a test, so SharedPreferences written by one
     * activity are seen by the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the app's manifest names as its launcher. */
    private ActivityController<MainActivity> start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails the test if the manifest's launcher is not MainActivity; setup() then takes the
        // activity through create, start and resume.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static int imageOf(MainActivity activity, int id) {
        // Robolectric's shadow records the resource id a drawable was created from, so images are
        // compared as ids rather than as pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int backgroundOf(MainActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static AlertDialog offerVideo(MainActivity activity) {
        click(activity, R.id.button1_start);
        click(activity, R.id.bit4);
        // Tapping the locked theme must open a dialog, and its message is checked against
        // R.string.video so that any other dialog fails the test.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.video), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Dialog buttons hand their clicks on through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsTheMenuWithTheThemeLocked() {
        MainActivity activity = start().get();

        assertEquals(View.VISIBLE, visibility(activity, R.id.menu));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.choose));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.main));
        // The locked state only has to show some image other than R.mipmap.bit4.
        assertTrue(imageOf(activity, R.id.bit4) != R.mipmap.bit4);
        // Exactly one SendStat entry exists after startup; a later test reads index 1 as the next
        // one.
        assertEquals(1, ShadowLog.getLogsForTag("SendStat").size());
    }

    @Test
    public void startOpensTheChooser() {
        MainActivity activity = start().get();

        click(activity, R.id.button1_start);

        assertEquals(View.INVISIBLE, visibility(activity, R.id.menu));
        assertEquals(View.VISIBLE, visibility(activity, R.id.choose));
    }

    @Test
    public void moreOpensTheStoreAndFallsBackToTheWeb() {
        MainActivity activity = start().get();
        click(activity, R.id.button2_more);
        Uri market = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("market", market.getScheme());

        // Without a store app only the browser can take the link.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample Studio"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only this web intent gets a resolving activity; the assertion below compares just the
        // Uri the activity started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        click(activity, R.id.button2_more);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bit8OpensItsThemeFullScreen() {
        MainActivity activity = start().get();
        click(activity, R.id.button1_start);

        click(activity, R.id.bit8);

        assertEquals(View.VISIBLE, visibility(activity, R.id.main));
        assertEquals(R.mipmap.screen3, backgroundOf(activity, R.id.main));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.choose));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.adVi));
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Masking keeps only the fullscreen bit, so other UI flags the activity sets do not affect
        // the check.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void watchedVideoUnlocksBit4ForGood() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        press(offerVideo(activity), DialogInterface.BUTTON_POSITIVE);

        assertEquals(R.mipmap.bit4, imageOf(activity, R.id.bit4));
        assertEquals(View.VISIBLE, visibility(activity, R.id.main));
        assertEquals(R.mipmap.screen4, backgroundOf(activity, R.id.main));

        // A later run starts unlocked, and the theme opens with no dialog.
        controller.pause().stop().destroy();
        // Clears the dialog record, so the null check below sees only dialogs from the new
        // activity.
        ShadowAlertDialog.reset();
        activity = start().get();
        assertEquals(R.mipmap.bit4, imageOf(activity, R.id.bit4));
        click(activity, R.id.button1_start);
        click(activity, R.id.bit4);
        // With the stored unlock, the bit4 tap goes straight to the theme and opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(R.mipmap.screen4, backgroundOf(activity, R.id.main));
    }

    @Test
    public void cancelUnlocksNothing() {
        MainActivity activity = start().get();
        AlertDialog dialog = offerVideo(activity);

        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        assertTrue(!dialog.isShowing());
        assertTrue(imageOf(activity, R.id.bit4) != R.mipmap.bit4);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.main));
        // An empty string is SFun's value for an unset key, so nothing was stored under "b4".
        assertEquals("", new SFun(activity).getVar("b4"));
    }

    @Test
    public void backReturnsToTheMenuWithAnAdThenLeaves() {
        MainActivity activity = start().get();
        click(activity, R.id.button1_start);
        click(activity, R.id.bit8);

        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(activity, R.id.menu));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.main));
        assertEquals(View.VISIBLE, visibility(activity, R.id.adVi));
        // At 149 ms after back there is no InterstitialAd entry, and one more millisecond brings
        // exactly one, so the delay is 150 ms.
        ShadowLooper.idleMainLooper(149, TimeUnit.MILLISECONDS);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

        // The second back shows SendStat's ad instead; from the menu, back leaves.
        click(activity, R.id.button1_start);
        activity.onBackPressed();
        // After the full 150 ms the InterstitialAd count stays at 1, so this back from the chooser
        // adds no entry there; a second SendStat entry mentioning inflate_layout appears instead.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertTrue(ShadowLog.getLogsForTag("SendStat").get(1).msg.contains("inflate_layout"));
        // Back from the chooser returns to the menu without finishing; only back on the menu
        // finishes the activity.
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
