/*
 * Draws a circular arc over the image, with its sweep and colour set by a progress value.
 * setProgress cancels any running animation and starts a Timer whose task holds the view's
 * monitor, adds one 25th of the gap every 40 ms and calls postInvalidate. onDraw reads the shared
 * progress to size the arc, and through setPaintColor blends the stroke from the begin colour to
 * the end colour.
 */
package com.briralix.icycling.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DrawAllocation")
public class CircleProgressImageView extends ImageView {

    private Paint    mPaint        = new Paint();

    /**
     * Zero means onDraw derives the radius from the view width.
     */
    private float    mRadius       = 0;
    private float    mStrokeWidth  = 3;

    private int      max           = 60;
    private double   progress      = 0;
    private int      mBeginColor   = Color.WHITE;
    private int      mEndColor     = Color.BLACK;

    private Timer    mTimer;
    private int      mCount        = 0;
    /**
     * Signed amount added per tick, so the arc can also shrink.
     */
    private double   mStep         = 0;
    
    public CircleProgressImageView(Context context) {
        super(context);

        if (!isInEditMode()) {
            initPaint();
        }
    }

    public CircleProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            initData(attrs);
            initPaint();
        }
    }

    public CircleProgressImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            initData(attrs);
            initPaint();
        }
    }

    /**
     * Negative values other than -1 throw, and values above max are clamped. A target equal to the
     * current value leaves any running animation alone. Going from 0 to 30 gives a step of 1.2,
     * and the target is reached after 25 ticks.
     */
    public synchronized void setProgress(double progress) {
        if (progress < 0 && progress != -1) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        // -1 resets the progress immediately, without animation
        if (progress == -1) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            this.progress = 0;
            postInvalidate();
        } else {
            if (progress > max) {
                progress = max;
            }
            if (progress <= max && progress != this.progress) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                // animate towards the new value in 25 steps
                mCount = 0;
                mStep = (progress - this.progress) / 25;
                mTimer = new Timer();
                mTimer.schedule(new AnimationTimerTask(), 0, 40);
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centre = getWidth() / 2;

        float radius;

        // Without an XML radius the ring fills 20/21 of half the width, less the stroke, and the
        // division is integer: width 210 gives 105 * 20 / 21 = 100, then 97 with a stroke of 3.
        if (mRadius != 0) {
            radius = mRadius;
        } else {
            radius = centre * 20 / 21 - mStrokeWidth;
        }
        
        RectF recft = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);

        setPaintColor();

        // Angle 90 starts the arc at the bottom, because canvas angles run clockwise from three
        // o'clock; a progress of 15 out of 60 sweeps 90 degrees.
        canvas.drawArc(recft, 90, (float) (360 * progress / max), false, mPaint);
    }

    /**
     * The defaults match the field initialisers. A radius given in XML is cut by the stroke width
     * less one, so 50 with a stroke of 3 becomes 48.
     */
    private void initData(AttributeSet attrs) {
        TypedArray mTypedArray = IcyclingApplication.getInstance().obtainStyledAttributes(attrs,
                R.styleable.RoundProgressBar);
        mBeginColor = mTypedArray.getColor(R.styleable.RoundProgressBar_beginColor,
                Color.WHITE);
        mEndColor = mTypedArray.getColor(R.styleable.RoundProgressBar_endColor, Color.BLACK);
        mRadius = mTypedArray.getDimension(R.styleable.RoundProgressBar_radius, 0);
        mStrokeWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_strokeWidth, 3);
        max = mTypedArray.getInteger(R.styleable.RoundProgressBar_maxProgress, 60);
        mTypedArray.recycle();
        if (mRadius != 0) {
            mRadius = mRadius - mStrokeWidth + 1;
        }
    }

    private void initPaint() {
        setPaintColor();
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
    }

    /**
     * Blends each RGB channel linearly by progress / max, with alpha fixed at 255. White to black
     * at 30 of 60 gives 255 + (int) (0.5 * -255) = 128.
     */
    private void setPaintColor() {
        int startR = (mBeginColor >> 16) & 0xFF;
        int endR = (mEndColor >> 16) & 0xFF;

        int startG = (mBeginColor >> 8) & 0xFF;
        int endG = (mEndColor >> 8) & 0xFF;

        int startB = (mBeginColor) & 0xFF;
        int endB = (mEndColor) & 0xFF;

        int cR = startR + (int) (progress / max * (endR - startR));
        int cG = startG + (int) (progress / max * (endG - startG));
        int cB = startB + (int) (progress / max * (endB - startB));
        mPaint.setARGB(255, cR, cG, cB);
    }

    /**
     * Runs on the timer thread, which is why redraws go through postInvalidate rather than
     * invalidate. A tick of a timer that setProgress has since replaced or cancelled does nothing.
     */
    private class AnimationTimerTask extends TimerTask {
        /**
         * Read when the task is built, just after setProgress stores the new timer.
         */
        private final Timer mOwnTimer = mTimer;

        @Override
        public void run() {
            synchronized (CircleProgressImageView.this) {
                if (mOwnTimer != mTimer) {
                    return;
                }
                progress += mStep;
                postInvalidate();
                mCount++;
                // Clearing mTimer after the 25th tick lets the next setProgress start without
                // cancelling anything.
                if (mCount >= 25) {
                    cancel();
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
            }
        }

    }

}
