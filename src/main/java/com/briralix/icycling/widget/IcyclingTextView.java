/*
 * A TextView that can draw with a font from the app's assets. The first instance created outside
 * edit mode loads the typeface into a static field that later instances reuse. The font is set on
 * the view only when the layout's useCustomFont attribute is true, so the one-argument constructor
 * never changes the font.
 */
package com.briralix.icycling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;

public class IcyclingTextView extends TextView {

    private static Typeface face;
    /**
     * Stays false unless initData finds the attribute set to true.
     */
    private boolean isUseCustomFont;

    public IcyclingTextView(Context context) {
        super(context);

        if (!isInEditMode() && face == null) {
            face = Typeface.createFromAsset(IcyclingApplication.getInstance().getAssets(), "fonts/FUTURA_3.TTF");
        }
    }

    public IcyclingTextView(Context context, AttributeSet attrs) {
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
        }
    }

    public IcyclingTextView(Context context, AttributeSet attrs, int defStyle) {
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
        }
    }

    /**
     * Uses the application context to resolve the TextFont attributes, and recycles the array once
     * the flag is read.
     */
    private void initData(AttributeSet attrs) {
        TypedArray mTypedArray = IcyclingApplication.getInstance().obtainStyledAttributes(
                attrs, R.styleable.TextFont);
        isUseCustomFont = mTypedArray.getBoolean(R.styleable.TextFont_useCustomFont, false);
        mTypedArray.recycle();
    }

}
