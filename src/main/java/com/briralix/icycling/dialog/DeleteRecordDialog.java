/*
 * Asks the user to confirm clearing all saved route records by typing a keyword. onCreate shows a
 * title with part of it in red, then wires both buttons to one listener that clears the route data
 * only for the delete button and dismisses in either case. A text watcher keeps the delete button
 * disabled and greyed until the input equals the keyword exactly.
 */
package com.briralix.icycling.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;
import com.briralix.icycling.util.DbUtils;
import com.briralix.icycling.widget.IcyclingEditText;
import com.briralix.icycling.widget.IcyclingTextView;

public class DeleteRecordDialog extends Dialog {
	private IcyclingTextView mTitleIcyclingTextView;
	private IcyclingEditText mEditText;
	private IcyclingTextView mClearIcyclingTextView;
	private IcyclingTextView mCancelIcyclingTextView;
	/**
	 * Held so the shared click listener can dismiss the dialog.
	 */
	private DeleteRecordDialog mDialog;
	private View.OnClickListener mOnClickListener;

	public DeleteRecordDialog(Context context) {
		super(context);
	}

	public DeleteRecordDialog(Context context, int theme) {
		super(context, theme);
	}

	public DeleteRecordDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_delete_record);
		mDialog = this;
		mEditText = (IcyclingEditText) findViewById(R.id.et_dialog_delete_record_input);
		mTitleIcyclingTextView = (IcyclingTextView) findViewById(R.id.tv_dialog_delete_record_title);
		setContentTitle();

		mClearIcyclingTextView = (IcyclingTextView) findViewById(R.id.tv_dialog_delete_record_delete);
		// Tags let the single listener tell the two buttons apart.
		mClearIcyclingTextView.setTag("clear");
		mCancelIcyclingTextView = (IcyclingTextView) findViewById(R.id.tv_dialog_delete_record_cancel);
		mCancelIcyclingTextView.setTag("cancel");
		mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cancel tag falls through to dismiss without touching the database.
				if (v.getTag().equals("clear")) {
					DbUtils.getInstance().clearRouteInfo();
				}
				mDialog.dismiss();
			}
		};
		mClearIcyclingTextView.setOnClickListener(mOnClickListener);
		// This must follow setOnClickListener, which makes the view clickable again; in the
		// reverse order the delete button would work before the keyword is typed.
		mClearIcyclingTextView.setClickable(false);
		mClearIcyclingTextView.setTextColor(IcyclingApplication.getInstance()
				.getResources().getColor(R.color.line_home_main));
		mCancelIcyclingTextView.setOnClickListener(mOnClickListener);
		// the delete button is only enabled once "delete" has been typed
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The match is exact and case-sensitive, so "Delete" or "delete " keep the button
				// disabled, and removing a character after a match disables it again.
				mClearIcyclingTextView.setClickable(s.toString().equals(
						"delete"));
				if (s.toString().equals("delete")) {
					mClearIcyclingTextView.setTextColor(IcyclingApplication
							.getInstance().getResources()
							.getColor(R.color.text_description));
				} else {
					mClearIcyclingTextView.setTextColor(IcyclingApplication
							.getInstance().getResources()
							.getColor(R.color.line_home_main));
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void setContentTitle() {
		String title = IcyclingApplication.getInstance().getResources()
				.getString(R.string.delete_title);
		SpannableString spanString = new SpannableString(title);
		ForegroundColorSpan span = new ForegroundColorSpan(Color.rgb(255, 54, 0));
		// Characters at indexes 6 through 11 of the delete_title string are coloured red-orange,
		// rgb(255, 54, 0); the string must be at least 12 characters long for this range.
		spanString.setSpan(span, 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// append adds to whatever text the layout gave the view rather than replacing it.
		mTitleIcyclingTextView.append(spanString);
	}

}
