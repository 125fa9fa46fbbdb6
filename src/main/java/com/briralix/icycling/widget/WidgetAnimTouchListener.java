/*
 * Gives a view a press animation: on an accepted touch down it shrinks the view by 2% a step over
 * three steps, and on up or cancel it grows it back over three steps. Each step runs on a Timer
 * every 40 ms, changes the view's layout params, and posts a runnable to a Handler that applies
 * them with setLayoutParams. The sizes and margins saved at the down live in fields of the
 * listener, and the grow task reads them. A down within 400 ms of the last accepted one is
 * refused, and that whole gesture is consumed. Only RelativeLayout and LinearLayout params are
 * animated.
 */
package com.briralix.icycling.widget;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briralix.icycling.service.TrackService;
import com.briralix.icycling.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class WidgetAnimTouchListener implements View.OnTouchListener {

    private static final String TAG = TrackService.class.getName();

    /**
     * Minimum gap in milliseconds between accepted downs, compared using event times.
     */
    private static final long DEFAULT_CLICK_TIME_INTERVAL = 400;

    /**
     * Timer of the running step animation; whenever a new animation starts, the old one is
     * cancelled and this is replaced.
     */
    private Timer        mTimer     = null;

    /**
     * Measured size at the last accepted down, used as the base for every step in both directions.
     */
    private int          width      = 0;
    private int          height     = 0;
    private int          marginLeft = 0;
    private int          marginRight = 0;
    private int          marginTop = 0;
    private int          marginBottom = 0;
    /**
     * The params' own width and height at that down, which may be MATCH_PARENT or WRAP_CONTENT.
     * The grow task restores them on its last step, so the view returns to its original sizing
     * rule rather than a fixed pixel size.
     */
    private int          layoutWidth = 0;
    private int          layoutHeight = 0;

    /**
     * Set when a down is refused, so the up or cancel of that same gesture neither animates nor
     * reaches the view.
     */
    private boolean      isRefuse;

    /**
     * Bound to the looper of the thread that built the listener. Layout changes are posted here
     * because the timer tasks run on the timer's own thread.
     */
    private Handler      handler    = new Handler();

    private long         lastDownTime = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // touches that are too close to the previous one are consumed; others go on to the view
        boolean isEventDone = true;

        // Any other params type, or none at all, is logged, and the event passes through without
        // animation.
        if (!(v.getLayoutParams() instanceof RelativeLayout.LayoutParams)
                && !(v.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            Logger.e(TAG, "Add view shake animation error");
            isEventDone = false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A down is accepted when there was no earlier down or when the gap to the
                    // last accepted down exceeds 400 ms. With an accepted down at 1000, one at
                    // 1300 is refused and one at 1500 is accepted; refused downs leave
                    // lastDownTime unchanged.
                    if ((lastDownTime != 0 && event.getEventTime() - lastDownTime > DEFAULT_CLICK_TIME_INTERVAL)
                            || lastDownTime == 0) {
                        lastDownTime = event.getEventTime();

                        isRefuse = false;

                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                        mTimer = new Timer();
                        mTimer.schedule(new SmallerAnimationTimerTask(v), 0, 40);
                        // Returning false lets the view still handle the down, so clicks keep
                        // working.
                        isEventDone = false;
                    } else {
                        isRefuse = true;
                    }
                    break;

                // Starts the grow animation and cancels a shrink that is still running; the grow
                // steps use the sizes that shrink saved.
                case MotionEvent.ACTION_UP:
                    if (!isRefuse) {

                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                        mTimer = new Timer();
                        mTimer.schedule(new BiggerAnimationTimerTask(v), 0, 40);
                        isEventDone = false;
                    }
                    break;

                // A cancelled gesture restores the view the same way a release does.
                case MotionEvent.ACTION_CANCEL:
                    if (!isRefuse) {

                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                        mTimer = new Timer();
                        mTimer.schedule(new BiggerAnimationTimerTask(v), 0, 40);
                        isEventDone = false;
                    }
                    break;

                // Moves and other actions always pass through, even in a refused gesture.
                default:
                    isEventDone = false;
                    break;
            }
        }

        return isEventDone;
    }

    /**
     * Shrink task. Its constructor saves the view's measured size, params size and margins into
     * the listener's fields before the first tick.
     */
    private class SmallerAnimationTimerTask extends TimerTask {

        private View view;
        private int  count;
        private final Timer timer = mTimer;

        public SmallerAnimationTimerTask(View view) {
            this.view = view;
            count = 1;
            width = view.getWidth();
            height = view.getHeight();
            layoutWidth = view.getLayoutParams().width;
            layoutHeight = view.getLayoutParams().height;

            if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
                        .getLayoutParams();
                marginLeft = lp.leftMargin;
                marginRight = lp.rightMargin;
                marginTop = lp.topMargin;
                marginBottom = lp.bottomMargin;
            } else {
                android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) view
                        .getLayoutParams();
                marginLeft = lp.leftMargin;
                marginRight = lp.rightMargin;
                marginTop = lp.topMargin;
                marginBottom = lp.bottomMargin;
            }

        }

        @Override
        public void run() {
            if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
                        .getLayoutParams();
                // Steps 1 to 3 take the size to 98%, 96% and 94%, so a width of 200 becomes 196,
                // 192 and then 188. Each margin grows by 1% of the size per step, roughly 2 px
                // here, so the view stays centred in the same space.
                lp.width = (int) (width * (1 - 0.02 * count));
                lp.height = (int) (height * (1 - 0.02 * count));
                lp.setMargins(
                            marginLeft + (int) (width * (0.02 * count / 2)), 
                            marginTop + (int) (height * (0.02 * count / 2)),
                            marginRight + (int) (width * (0.02 * count / 2)),
                            marginBottom + (int) (height * (0.02 * count / 2))
                        );
                handler.post(new MyReRunnable(view, lp));
            }else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view
                        .getLayoutParams();
                lp.width = (int) (width * (1 - 0.02 * count));
                lp.height = (int) (height * (1 - 0.02 * count));
                lp.setMargins(
                        marginLeft + (int) (width * (0.02 * count / 2)), 
                        marginTop + (int) (height * (0.02 * count / 2)),
                        marginRight + (int) (width * (0.02 * count / 2)),
                        marginBottom + (int) (height * (0.02 * count / 2))
                );
                handler.post(new MyLinRunnable(view, lp));
            }
            count++;
            if (count > 3) {
                cancel();
                // Only this task's own timer: a newer one may already stand in mTimer.
                timer.cancel();
                count = 0;
            }

        }

    }

    /**
     * Grow task. It saves nothing itself and works from the sizes and margins that the latest
     * shrink task stored.
     */
    private class BiggerAnimationTimerTask extends TimerTask {

        private View view;
        private int  count;
        private final Timer timer = mTimer;

        public BiggerAnimationTimerTask(View view) {
            this.view = view;
            count = 1;

        }

        @Override
        public void run() {
            if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
                        .getLayoutParams();
                // Mirrors the shrink, going 96%, 98%, 100%. At count 3 the size mode and the
                // margins are back to their saved values.
                lp.width = count == 3 ? layoutWidth : (int) (width * (0.94 + count * 0.02));
                lp.height = count == 3 ? layoutHeight : (int) (height * (0.94 + count * 0.02));
                lp.setMargins(
                        marginLeft + (int) (width * ((3 - count) * 0.02 / 2)), marginTop
                                + (int) (height * ((3 - count) * 0.02 / 2)), marginRight
                                + (int) (width * ((3 - count) * 0.02 / 2)), marginBottom
                                + (int) (height * ((3 - count) * 0.02 / 2)));
                handler.post(new MyReRunnable(view, lp));
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view
                        .getLayoutParams();
                lp.width = count == 3 ? layoutWidth : (int) (width * (0.94 + count * 0.02));
                lp.height = count == 3 ? layoutHeight : (int) (height * (0.94 + count * 0.02));
                lp.setMargins(
                        marginLeft + (int) (width * ((3 - count) * 0.02 / 2)), marginTop
                                + (int) (height * ((3 - count) * 0.02 / 2)), marginRight
                                + (int) (width * ((3 - count) * 0.02 / 2)), marginBottom
                                + (int) (height * ((3 - count) * 0.02 / 2)));
                handler.post(new MyLinRunnable(view, lp));
            }
            // After three ticks, this task and its own timer stop.
            count++;
            if (count > 3) {
                cancel();
                // Only this task's own timer: a newer one may already stand in mTimer.
                timer.cancel();
            }
        }

    }

    /**
     * Applies the changed params on the handler's thread. Passing them back through
     * setLayoutParams is what makes the view lay out again with the new size and margins.
     */
    private class MyReRunnable implements Runnable {

        private View                      view;
        private RelativeLayout.LayoutParams lp;

        public MyReRunnable(View view, RelativeLayout.LayoutParams lp) {
            this.view = view;
            this.lp = lp;
        }

        @Override
        public void run() {
            view.setLayoutParams(lp);
        }
    }
    
    /**
     * Does the same job as MyReRunnable, for LinearLayout params.
     */
    private class MyLinRunnable implements Runnable {

        private View                      view;
        private LinearLayout.LayoutParams lp;

        public MyLinRunnable(View view, LinearLayout.LayoutParams lp) {
            this.view = view;
            this.lp = lp;
        }

        @Override
        public void run() {
            view.setLayoutParams(lp);
        }
    }
}
