/*
 * An EditText that can use a font loaded from the app's assets. The typeface lives in a static
 * field that is created by the first instance built outside edit mode and reused by later ones. It
 * is applied only when the layout sets useCustomFont, so an instance built from code without
 * attributes keeps the default font.
 */
package com.briralix.icycling.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;

public class IcyclingEditText extends EditText {

    private static Typeface face;
    /**
     * Set only from XML attributes, and it stays false for the one-argument constructor.
     */
    private boolean isUseCustomFont;

    public IcyclingEditText(Context context) {
        super(context);

        if (!isInEditMode() && face == null) {
            face = Typeface.createFromAsset(IcyclingApplication.getInstance().getAssets(), "fonts/FUTURA_3.TTF");
        }
    }

    public IcyclingEditText(Context context, AttributeSet attrs) {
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

    public IcyclingEditText(Context context, AttributeSet attrs, int defStyle) {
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
     * Reads the flag from the TextFont attributes through the application context; a missing
     * attribute means false.
     */
    private void initData(AttributeSet attrs) {
        TypedArray mTypedArray = IcyclingApplication.getInstance().obtainStyledAttributes(
                attrs, R.styleable.TextFont);
        isUseCustomFont = mTypedArray.getBoolean(R.styleable.TextFont_useCustomFont, false);
        mTypedArray.recycle();
    }

}
