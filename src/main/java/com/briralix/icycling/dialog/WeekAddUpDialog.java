/*
 * Shows a weekly summary of rides from a list of routes handed to the constructor. onCreate binds
 * the views, then one pass over the list adds up total distance and time, keeps the top speed, and
 * sets a point image for each of the first seven routes. It then fills in the totals, an average
 * speed and a date range taken from the first and seventh entries.
 */
package com.briralix.icycling.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.briralix.icycling.R;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.util.ImageUtils;
import com.briralix.icycling.util.StrUtils;
import com.briralix.icycling.widget.IcyclingTextView;

import java.util.List;

public class WeekAddUpDialog extends Dialog {

    private ImageButton mExitButton;
    private List<Route> mList;
    private TextView mDateTextView;
    private IcyclingTextView mDistanceTextView, mTimeTextView, mTopSpeedTextView, mAverageTextView;
    private Dialog mDialog;

    public WeekAddUpDialog(Context context) {
        super(context);
    }

    public WeekAddUpDialog(Context context, int theme) {
        super(context, theme);
    }

    public WeekAddUpDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Only this constructor sets mList. The other constructors leave it null, and onCreate calls
     * mList.size() on it.
     */
    public WeekAddUpDialog(Context context, List<Route> list) {
        super(context, R.style.noTitleDialog);
        mList = list;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_week_addup);
        mDialog = this;
        mDistanceTextView = (IcyclingTextView) this.findViewById(R.id.tv_week_addup_distance);
        mTimeTextView = (IcyclingTextView) this.findViewById(R.id.tv_week_addup_time);
        mTopSpeedTextView = (IcyclingTextView) this.findViewById(R.id.tv_week_addup_top_speed);
        mAverageTextView = (IcyclingTextView) this.findViewById(R.id.tv_week_addup_average_speed);
        mDateTextView = (TextView) this.findViewById(R.id.tv_week_addup_date);
        mExitButton = (ImageButton) this.findViewById(R.id.btn_week_addup_exit);
        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // Running totals. topspeed starts at 0, so an empty list or all-zero speeds show "0"
        // formatted by doubleToString2.
        double topspeed = 0;
        double totalDistance = 0;
        long totalTime = 0;
        for (int i = 0; i < mList.size(); i++) {
            Route route = mList.get(i);
            if (route.getTopSpeed() > topspeed) {
                topspeed = route.getTopSpeed();
            }
            totalDistance += route.getTotalDistance();
            totalTime += route.getTotalTime();
            ImageView imageView;
            // Position i picks the i-th point view, with seven slots in all. Routes past index 6
            // still count toward the totals but get no image.
            switch (i) {
                case 0:
                    imageView = (ImageView) this.findViewById(R.id.iv_week_addup_point_one);
                    imageView.setImageBitmap(ImageUtils.getWeekAddUpPoint(route.getTotalDistance()));
                    break;
                case 1:
                    imageView = (ImageView) this.findViewById(R.id.iv_week_addup_point_two);
                    imageView.setImageBitmap(ImageUtils.getWeekAddUpPoint(route.getTotalDistance()));
                    break;
                case 2:
                    imageView = (ImageView) this.findViewById(R.id.iv_week_addup_point_three);
                    imageView.setImageBitmap(ImageUtils.getWeekAddUpPoint(route.getTotalDistance()));
                    break;
                case 3:
                    imageView = (ImageView) this.findViewById(R.id.iv_week_addup_point_four);
                    imageView.setImageBitmap(ImageUtils.getWeekAddUpPoint(route.getTotalDistance()));
                    break;
                case 4:
                    imageView = (ImageView) this.findViewById(R.id.iv_week_addup_point_five);
                    imageView.setImageBitmap(ImageUtils.getWeekAddUpPoint(route.getTotalDistance()));
                    break;
                case 5:
                    imageView = (ImageView) this.findViewById(R.id.iv_week_addup_point_six);
                    imageView.setImageBitmap(ImageUtils.getWeekAddUpPoint(route.getTotalDistance()));
                    break;
                case 6:
                    imageView = (ImageView) this.findViewById(R.id.iv_week_addup_point_seven);
                    imageView.setImageBitmap(ImageUtils.getWeekAddUpPoint(route.getTotalDistance()));
                    break;

                default:
                    break;
            }
        }
        mDistanceTextView.setText(StrUtils.doubleToString2(totalDistance));
        mTimeTextView.setText(StrUtils.getTime(totalTime));
        mTopSpeedTextView.setText(StrUtils.doubleToString2(topspeed));
        // If either total is zero the average shows "0", which avoids division by zero. Otherwise
        // distance over time is scaled by 3600. For example, 30 distance over 5400 time gives 30 /
        // 5400 * 3600 = 20.
        if (totalDistance != 0 && totalTime != 0) {
            mAverageTextView.setText(StrUtils.doubleToString2(totalDistance / totalTime * 3600));
        } else
            mAverageTextView.setText("0");

        // Reads index 0 and index 6, so the list must hold at least seven routes. The label joins
        // their created times with "~".
        mDateTextView.setText(mList.get(0).getCreatedTime() + "~" + mList.get(6).getCreatedTime());
    }
}
