/*
 * Checks one Element's hit window and miss reporting on its own, moving the main looper's clock by
 * exact milliseconds while frames stay paused. The callback given to each note counts misses.
 * Pushes made at chosen times test type matching, the window's edges, a miss reported only once,
 * and removal.
 */
package com.valroro.danceplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ElementTest {
    /**
     * JUnit makes a fresh test instance for each method, so this count starts at zero in every
     * test.
     */
    private int misses;

    @Before
    public void setUp() {
        // Frames come only as the test moves the clock, so the note crosses in real time.
        ShadowChoreographer.setPaused(true);
    }

    /** A note of the given type, crossing for 4 s, whose hit window runs from 500 to 800 ms from now. */
    private Element note(int type) {
        Element e = new Element(type);
        e.view = new ImageView(RuntimeEnvironment.getApplication());
        e.view.setImageResource(R.mipmap.s_dance_1);
        TranslateAnimation crossing = new TranslateAnimation(0, 100, 0, 0);
        crossing.setDuration(4000);
        e.view.setAnimation(crossing);
        e.setCallback(() -> misses++);
        e.startCountdown(100, 400, 700);
        return e;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void onlyTheRightTypeInsideTheWindowHits() {
        Element e = note(3);
        idle(499);
        assertFalse(e.Push(3));
        idle(1);
        // A wrong type inside the window returns false without closing the note, so the right type
        // still hits.
        assertFalse(e.Push(5));
        assertTrue(e.Push(3));
        idle(1000);
        assertEquals(0, misses);
    }

    @Test
    public void anUnhitNoteReportsOneMissWhenItsWindowCloses() {
        Element e = note(3);
        idle(600);
        e.Push(5);
        // At 600 + 199 = 799 ms the window is still open; the miss comes at exactly 800 ms, and
        // only once.
        idle(199);
        assertEquals(0, misses);
        idle(1);
        assertEquals(1, misses);
        assertTrue(e.Lost);
        assertFalse(e.Push(3));
        idle(1000);
        assertEquals(1, misses);
    }

    @Test
    public void aRemovedNoteReportsNoMiss() {
        Element e = note(3);
        idle(600);
        // After remove the note can no longer be hit, and its closing time passes with no miss.
        e.remove();
        assertFalse(e.Push(3));
        idle(1000);
        assertEquals(0, misses);
    }
}
