/*
 * Models one timed target in a rhythm game. startCountdown posts two runnables that open and then
 * close a hit window. Push succeeds only for a matching type while that window is open, and a
 * closed window with no hit reports onMiss through the callback. remove, called when the view's
 * animation ends, cancels both runnables.
 */
package com.valroro.danceplatform;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.Random;

public class Element {
    public int Type, Duration;
    public ImageView view;
    /**
     * True only between the enable and disable runnables.
     */
    private boolean inWindow = false;
    public boolean Lost = false;
    /**
     * Set by a successful Push or by remove; stops disable from reporting a miss.
     */
    private boolean dead = false;
    public Animation anim;
    private ElementCallback miss;

    private Handler handler = new Handler();
    // Opens the hit window and tints the element yellow
    private Runnable enable = new Runnable() {
        @Override
        public void run() {
            inWindow = true;
            view.getDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
        }
    };
    // Closes the hit window and reports a miss if the element wasn't hit
    private Runnable disable = new Runnable() {
        @Override
        public void run() {
            inWindow = false;
            Lost = true;
            if (!dead)
                miss.onMiss();
        }
    };

    public Element() {
        Random rnd = new Random();
        int r = rnd.nextInt(10);
        // Half the draws give types 6 to 8, three in ten give 4 or 5, and two in ten give 1 to 3.
        if (r < 5)
            Type = rnd.nextInt(3) + 6;
         else if (r < 8)
            Type = rnd.nextInt(2) + 4;
        else
            Type = rnd.nextInt(3) + 1;

        r = rnd.nextInt(10);
        // Seven in ten give duration 1, two in ten give 2, and one in ten gives 4.
        if (r < 7) {
            Duration = 1;
        } else if (r < 9) {
            Duration = 2;
        } else {
            Duration = 4;
        }
    }

    public Element(int type) {
        Type = type;
        Duration = 2;
    }
    public Element(int type, int duration) {
        Type = type;
        Duration = duration;
    }

    public void setCallback(ElementCallback _miss) {
        miss = _miss;
    }

    /**
     * The view must already hold an animation or getAnimation returns null; with offset 500, t1
     * 200 and t2 600 the window opens at 700 ms and closes at 1100 ms.
     */
    public void startCountdown(int offset, float t1, float t2){
        handler.postDelayed(enable, (long) (offset+t1));
        handler.postDelayed(disable, (long) (offset+ t2));
        Animation animation = view.getAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                remove();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

    }

    public boolean Push(int type){
        dead = type == Type && inWindow;
        return dead;
    }

    public void reset(){
        // Clears the flags for reuse but leaves any posted runnables pending.
        dead = inWindow = Lost = false;
    }

    public void remove(){
        dead = true;
        inWindow = false;
        Lost = true;
        // Cancelling both runnables keeps a removed element from opening its window or reporting a
        // miss later.
        handler.removeCallbacks(enable);
        handler.removeCallbacks(disable);
    }

    public interface ElementCallback{
        void onMiss();
    }
}
