/*
 * An ImageButton that, outside the layout editor, gets the shrink-and-grow press animation from
 * WidgetAnimTouchListener. All instances share one static listener, so its 400 ms debounce and
 * saved sizes span every button of this class.
 */
package com.briralix.icycling.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class IcyclingImageButton extends ImageButton {

    private static WidgetAnimTouchListener animTouchListener = new WidgetAnimTouchListener();
    
    public IcyclingImageButton(Context context) {

        super(context);
        if (!isInEditMode()) {
            setOnTouchListener(animTouchListener);
        }
    }

    public IcyclingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setOnTouchListener(animTouchListener);
        }
    }

    public IcyclingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            setOnTouchListener(animTouchListener);
        }
    }
}
