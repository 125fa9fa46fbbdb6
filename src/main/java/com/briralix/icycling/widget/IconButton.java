/*
 * A button that can draw its text in a font loaded once from the app's assets, and that centres a
 * left compound drawable together with its text. The typeface is a static shared by every
 * IconButton and is applied only when the layout sets useCustomFont, so the one-argument
 * constructor loads it but never applies it. Every instance also gets the same static
 * WidgetAnimTouchListener, so the press animation and its debounce state are shared across all of
 * them.
 */
package com.briralix.icycling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;

public class IconButton extends Button {

    private static Typeface face;
    private Boolean isUseCustomFont;
    /**
     * One listener serves all IconButtons, so a press on one button within 400 ms of an accepted
     * press on another is refused too.
     */
    private static WidgetAnimTouchListener animTouchListener = new WidgetAnimTouchListener();

    public IconButton(Context context) {

        super(context);
        if (!isInEditMode()) {
            if (face == null) {
                face = Typeface
                        .createFromAsset(IcyclingApplication.getInstance().getAssets(), "fonts/FUTURA_3.TTF");
            }

            setOnTouchListener(animTouchListener);
        }
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            if (face == null) {
                face = Typeface
                        .createFromAsset(IcyclingApplication.getInstance().getAssets(), "fonts/FUTURA_3.TTF");
            }

            initData(attrs);
            if (isUseCustomFont) {
                setTypeface(face);
            }

            setOnTouchListener(animTouchListener);
        }
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            if (face == null) {
                face = Typeface
                        .createFromAsset(IcyclingApplication.getInstance().getAssets(), "fonts/FUTURA_3.TTF");
            }

            initData(attrs);
            if (isUseCustomFont) {
                setTypeface(face);
            }

            setOnTouchListener(animTouchListener);
        }
    }

    /**
     * Shifts the canvas right so that the drawable, the padding and the text sit centred as one
     * block. Width 200, text 80, icon 24 and padding 8 give a body of 112 and a shift of 44.
     * Without a left drawable nothing moves.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // center the left drawable together with the text
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            if (drawableLeft != null) {
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                float bodyWidth = textWidth + drawableLeft.getIntrinsicWidth() + drawablePadding;
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Reads useCustomFont from the TextFont attributes, and it is false when absent.
     */
    private void initData(AttributeSet attrs) {
        TypedArray mTypedArray = IcyclingApplication.getInstance().obtainStyledAttributes(
                attrs, R.styleable.TextFont);
        isUseCustomFont = mTypedArray.getBoolean(R.styleable.TextFont_useCustomFont, false);
        mTypedArray.recycle();
    }
}
