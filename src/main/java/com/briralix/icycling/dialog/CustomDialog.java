/*
 * Builds a two-button confirmation dialog whose title, message, button labels and click handlers
 * are supplied by the caller. The full constructor stores them with a no-title style, and
 * onCreate, run when the dialog is first shown, copies them into the views of the GPS-dialog
 * layout.
 */
package com.briralix.icycling.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.briralix.icycling.R;
import com.briralix.icycling.widget.IcyclingTextView;

public class CustomDialog extends Dialog {
    private IcyclingTextView mLeftIcyclingTextView;
    private IcyclingTextView mRightIcyclingTextView;
    private IcyclingTextView mTitleTextView;
    private IcyclingTextView mContentTextView;
    private String mTitle;
    private String mContent;
    private String mLeftButtonTitle;
    private String mRightButtonTitle;

    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    /**
     * These three constructors set no title, message, labels or listeners, so the views later get
     * null text and no click handlers.
     */
    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public CustomDialog(Context context, String title, String content, String leftButtonTitle,
            View.OnClickListener leftClickListener, String rightButtonTitle, View.OnClickListener rightClickListener) {
        super(context, R.style.noTitleDialog);
        this.mTitle = title;
        this.mContent = content;
        this.mLeftButtonTitle = leftButtonTitle;
        this.mRightButtonTitle = rightButtonTitle;
        this.mLeftClickListener = leftClickListener;
        this.mRightClickListener = rightClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gps_open);
        // The layout's open view serves as the right button and its cancel view as the left one.
        mRightIcyclingTextView = (IcyclingTextView) findViewById(R.id.tv_dialog_gps_setting_open);
        mLeftIcyclingTextView = (IcyclingTextView) findViewById(R.id.tv_dialog_gps_setting_cancel);
        mTitleTextView = (IcyclingTextView) findViewById(R.id.tv_dialog_gps_setting_title);
        mContentTextView = (IcyclingTextView) findViewById(R.id.tv_dialog_gps_setting_content);
        mRightIcyclingTextView.setText(mRightButtonTitle);
        mLeftIcyclingTextView.setText(mLeftButtonTitle);
        mTitleTextView.setText(mTitle);
        mContentTextView.setText(mContent);
        // Clicks only reach the caller's listeners; the dialog does not dismiss itself, so a
        // listener must call dismiss if the dialog should close.
        mRightIcyclingTextView.setOnClickListener(mRightClickListener);
        mLeftIcyclingTextView.setOnClickListener(mLeftClickListener);
    }

}
