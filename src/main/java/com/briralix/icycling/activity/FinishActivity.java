/*
 * Shows the summary of a ride (distance, average and top speed, total and rest time, and a map
 * screenshot) and lets the user delete, share or save it. onCreate reads the intent extras to
 * decide between a stored Route passed in as ROUTE, with the save controls hidden, and the
 * app-wide current route that is being finished, and onResume fills the text views from whichever
 * route was chosen. Delete and save either change the database and broadcast FINISH_SAVE
 * themselves or, while TrackService is running, broadcast USER_END_ACTION so the service ends the
 * ride. The receiver registered in onCreate and unregistered in onDestroy turns FINISH_SAVE into
 * resetting shared riding state and closing. The menu back item, the up button and the hardware
 * back key share one discard-and-close path.
 */
package com.briralix.icycling.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.IcyclingGlobal;
import com.briralix.icycling.R;
import com.briralix.icycling.dialog.ShareDialog;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.model.RouteRecordType;
import com.briralix.icycling.service.TrackService;
import com.briralix.icycling.util.BitmapUtil;
import com.briralix.icycling.util.DbUtils;
import com.briralix.icycling.util.FileUtils;
import com.briralix.icycling.util.StrUtils;
import com.briralix.icycling.widget.IcyclingImageButton;
import com.briralix.icycling.widget.IcyclingTextView;

import java.util.Date;
import java.util.List;

public class FinishActivity extends BaseActivity {
    /**
     * Holds this activity so the anonymous listeners and the receiver can use it as a Context and
     * call finish on it.
     */
    private Activity mActivity;
    private IcyclingTextView mTotalDistanceTextView;
    private IcyclingTextView mAverageSpeedTextView;
    private IcyclingTextView mTopSpeedTextView;
    private IcyclingTextView mTotalTimeTextView;
    private IcyclingTextView mRestTimeTextView;
    private IcyclingImageButton mDeleteButton;
    private IcyclingImageButton mShareButton;
    private IcyclingImageButton mSaveButton;
    private IcyclingTextView mSaveIcyclingTextView;
    private ImageView mShotImageView;
    /**
     * Screenshot of the current ride, read from IcyclingGlobal only in the current-route branch;
     * for a stored route it stays null, so the share and save threads write no file.
     */
    private Bitmap mCurrentBitmap;
    /**
     * Created with the activity on the main thread, so runnables posted to it from worker threads
     * run on the UI thread, where dialogs can be shown and the activity finished.
     */
    private Handler handler = new Handler();
    private Route mRoute;
    /**
     * True when no ROUTE extra was given; it selects the delete path, the time calculation in
     * repaintUI and whether the receiver resets global riding state.
     */
    private boolean mIsCurrentRoute;
    /**
     * Read from the IS_FROM_RIDE_PAGE extra with a default of false; only the back, up and
     * back-key paths consult it.
     */
    private boolean mIsFromRidePage;
    private RelativeLayout mSaveRelativeLayout;
    /**
     * FINISH_SAVE is both sent and received by this activity; the other four strings are keys for
     * intent extras.
     */
    public static String FINISH_SAVE = "finish_save";
    public static String SHOT_NAME = "shot_name";
    public static String ROUTE = "route";
    public static String BITMAP = "bitmap";
    public static String IS_FROM_RIDE_PAGE = "is_from_ride_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up its views.
        setContentView(R.layout.activity_finish);
        mActivity = this;
        initView();
        // Registered before the route is read, so a FINISH_SAVE sent right after a click is
        // caught; onDestroy unregisters it.
        initReceiver();
        // With no extras, mRoute stays null, so repaintUI sets no text and the buttons have no
        // route to act on.
        if (getIntent() != null && getIntent().getExtras() != null) {
            // route passed in the extras
            if (getIntent().getExtras().getSerializable(ROUTE) != null) {
                mIsCurrentRoute = false;
                mRoute = (Route) getIntent().getExtras().getSerializable(ROUTE);
                // A route from the extras is already stored, so the three save controls are hidden
                // and only delete and share remain.
                mSaveButton.setVisibility(View.GONE);
                mSaveIcyclingTextView.setVisibility(View.GONE);
                mSaveRelativeLayout.setVisibility(View.GONE);
                // The title is the route's creation time string as stored on the route.
                initActionBar(mRoute.getCreatedTime());

                if (mRoute == null) {
                    return;
                }

                // A null or empty image path leaves the image view with whatever the layout gives
                // it.
                if (mRoute.getImagePath() != null
                        && !mRoute.getImagePath().equalsIgnoreCase("")) {
                    Bitmap bitmap = BitmapUtil.getSmallBitmap(
                            mRoute.getImagePath(), false);

                    // A null result from getSmallBitmap shows the error drawable instead of a
                    // blank view.
                    if (bitmap != null) {
                        mShotImageView.setImageBitmap(bitmap);
                    } else {
                        mShotImageView.setImageDrawable(getResources()
                                .getDrawable(R.drawable.img_image_errror));
                    }
                }
            } else {
                // current route need to save
                mIsCurrentRoute = true;
                mRoute = IcyclingGlobal.getInstance().getCurrentRoute();
                // The arrival time is stamped when this screen opens, and it is the value a later
                // updateRoute stores.
                mRoute.setArrivedTime(StrUtils.dateToString(new Date()));
                initActionBar(getResources().getString(
                        R.string.finish_action_title));
                if (mRoute == null) {
                    return;
                }

                Intent intent = getIntent();
                // BITMAP is only a flag; the image itself is passed through IcyclingGlobal.
                // Without the flag mCurrentBitmap stays null.
                if (intent != null && intent.getBooleanExtra(BITMAP, false)) {
                    mCurrentBitmap = IcyclingGlobal.getInstance().getBitmap();
                    if (mCurrentBitmap != null) {
                        mShotImageView.setImageBitmap(mCurrentBitmap);
                    } else {
                        mShotImageView.setImageDrawable(getResources()
                                .getDrawable(R.drawable.img_image_errror));
                    }
                }
            }
            // Read for both kinds of route, after the branch above.
            mIsFromRidePage = getIntent().getExtras().getBoolean(
                    IS_FROM_RIDE_PAGE, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so for the current ride the elapsed and rest times are recomputed
        // each time the screen returns, for example from MapActivity.
        repaintUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.finish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_finish_back comes from R.menu.finish, inflated in onCreateOptionsMenu.
        if (item.getItemId() == R.id.menu_finish_back) {

            // Only when no recording is running and the screen was opened from the ride page is
            // leaving treated as discarding: the route row is deleted and riding flags, route id,
            // current route and cached locations are cleared. While TrackService runs, nothing is
            // cleared here.
            if (!IcyclingApplication.isServiceRunning(mActivity, TrackService.class.getName()) && mIsFromRidePage) {
                DbUtils.getInstance().deleteRoute(mRoute.getRouteId());
                IcyclingApplication.setIsRiding(false);
                IcyclingApplication.setIsBreaking(false);
                IcyclingApplication.setRidingOrStop(false);
                IcyclingGlobal.getInstance().setCurrentRoute(new Route());
                IcyclingApplication.setRouteId("");
                IcyclingGlobal.getInstance().setCacheLocations(null);
            }

            finish();
            // All exits from this screen use the same top-to-bottom animation pair.
            overridePendingTransition(R.anim.in_top_to_bottom,
                    R.anim.out_top_to_bottom);
        } else if (item.getItemId() == android.R.id.home) {

            if (!IcyclingApplication.isServiceRunning(mActivity, TrackService.class.getName()) && mIsFromRidePage) {
                DbUtils.getInstance().deleteRoute(mRoute.getRouteId());
                IcyclingApplication.setIsRiding(false);
                IcyclingApplication.setIsBreaking(false);
                IcyclingApplication.setRidingOrStop(false);
                IcyclingGlobal.getInstance().setCurrentRoute(new Route());
                IcyclingApplication.setRouteId("");
                IcyclingGlobal.getInstance().setCacheLocations(null);
            }

            finish();
            overridePendingTransition(R.anim.in_top_to_bottom,
                    R.anim.out_top_to_bottom);
        }
        // Reached after finish for both handled items and for any other item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key repeats the same discard-and-close steps as the two menu items.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!IcyclingApplication.isServiceRunning(mActivity, TrackService.class.getName()) && mIsFromRidePage) {
                DbUtils.getInstance().deleteRoute(mRoute.getRouteId());
                IcyclingApplication.setIsRiding(false);
                IcyclingApplication.setIsBreaking(false);
                IcyclingApplication.setRidingOrStop(false);
                IcyclingGlobal.getInstance().setCurrentRoute(new Route());
                IcyclingApplication.setRouteId("");
                IcyclingGlobal.getInstance().setCacheLocations(null);
            }

            finish();
            overridePendingTransition(R.anim.in_top_to_bottom,
                    R.anim.out_top_to_bottom);
        }
        // Returns false for every key, including back after finish has been called.
        return false;
    }

    /**
     * Runs before mRoute is set in onCreate; the listeners read mRoute only when clicked, by which
     * time it has been assigned.
     */
    private void initView() {
        mTotalDistanceTextView = (IcyclingTextView) findViewById(R.id.tv_finish_total_distance);
        mAverageSpeedTextView = (IcyclingTextView) findViewById(R.id.tv_finish_average_speed);
        mTopSpeedTextView = (IcyclingTextView) findViewById(R.id.tv_finish_topSpeed);
        mTotalTimeTextView = (IcyclingTextView) findViewById(R.id.tv_finish_total_time);
        mRestTimeTextView = (IcyclingTextView) findViewById(R.id.tv_finish_restTime);

        mDeleteButton = (IcyclingImageButton) findViewById(R.id.btn_finish_delete);
        mShareButton = (IcyclingImageButton) findViewById(R.id.btn_finish_share);
        mSaveButton = (IcyclingImageButton) findViewById(R.id.btn_finish_save);
        mSaveIcyclingTextView = (IcyclingTextView) findViewById(R.id.tv_finish_btn_title_save);
        mSaveRelativeLayout = (RelativeLayout) findViewById(R.id.rl_finish_save);

        mShotImageView = (ImageView) findViewById(R.id.iv_finish_shot_image);
        mShotImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The route is serialized into the extras under the same ROUTE key this activity
                // reads.
                Intent intent = new Intent(mActivity, MapActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(ROUTE, mRoute);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });
        mDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A stored ride, or the current one when no recording is running, is deleted
                // directly. The FINISH_SAVE broadcast then reaches this activity's own receiver,
                // which closes the screen. When the service is still recording the current ride,
                // it is told to end with DATA_IS_SAVING set to false, so it discards instead of
                // saving.
                if (!mIsCurrentRoute
                        || !IcyclingApplication.isServiceRunning(mActivity, TrackService.class.getName())) {
                    DbUtils.getInstance().deleteRoute(mRoute.getRouteId());
                    Intent finishIntent = new Intent();
                    finishIntent.setAction(FINISH_SAVE);
                    sendBroadcast(finishIntent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(TrackService.USER_END_ACTION);
                    intent.putExtra(TrackService.DATA_IS_SAVING, false);
                    sendBroadcast(intent);

                }

            }
        });
        mShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An image path already on the route, from a stored ride or an earlier share or
                // save, lets the dialog open at once.
                if (mRoute.getImagePath() != null
                        && !mRoute.getImagePath().equalsIgnoreCase("")) {
                    ShareDialog dialog = new ShareDialog(mActivity,
                            R.style.noTitleDialog);
                    dialog.setData(mActivity, mRoute.getImagePath(), mRoute);
                    dialog.show();
                } else {
                    // Otherwise the screenshot is written to a file on a worker thread before the
                    // dialog is shown.
                    new Thread() {
                        @Override
                        public void run() {
                            List<String> fileList = null;
                            if (mCurrentBitmap != null) {
                                // The result list is used only when it has at least two entries,
                                // and its second entry becomes the image path; for a two-element
                                // result, element 1 is stored.
                                fileList = FileUtils.storeImageByCamera(mCurrentBitmap, StrUtils.uuid() + FileUtils.SUFFIX_IMAGE);
                            }

                            if (fileList != null && fileList.size() > 1) {
                                // The path is set on the global current route as well as mRoute,
                                // so a later save or share finds it and skips writing again.
                                IcyclingGlobal.getInstance().getCurrentRoute().setImagePath(fileList.get(1));
                                mRoute.setImagePath(fileList.get(1));
                            }

                            // Posted through the main-thread handler with a 100 ms delay, because
                            // the dialog must be built on the UI thread. If no file was written,
                            // the dialog receives the route's unchanged image path.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    ShareDialog dialog = new ShareDialog(mActivity, R.style.noTitleDialog);
                                    dialog.setData(mActivity, mRoute.getImagePath(), mRoute);
                                    dialog.show();
                                }
                            }, 100);
                        }
                    }.start();
                }
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // As in share, a route that already has an image path is saved without writing a
                // file.
                if (mRoute.getImagePath() != null
                        && !mRoute.getImagePath().equalsIgnoreCase("")) {
                    // With no recording running, the route row is updated here and FINISH_SAVE
                    // makes the receiver close the screen.
                    if (!IcyclingApplication.isServiceRunning(mActivity, TrackService.class.getName())) {
                        // no ride being recorded
                        DbUtils.getInstance().updateRoute(mRoute);
                        Intent finishIntent = new Intent();
                        finishIntent.setAction(FINISH_SAVE);
                        sendBroadcast(finishIntent);
                    } else {
                        // While recording, the service is asked to end with DATA_IS_SAVING true,
                        // and it does the saving.
                        Intent intent = new Intent();
                        intent.setAction(TrackService.USER_END_ACTION);
                        intent.putExtra(TrackService.DATA_IS_SAVING, true);
                        sendBroadcast(intent);

                    }
                } else {
                    // Without an image path, the screenshot is written first, so the path is on
                    // mRoute before updateRoute or the service sees it.
                    new Thread() {
                        @Override
                        public void run() {
                            List<String> fileList = null;
                            if (mCurrentBitmap != null) {
                                fileList = FileUtils.storeImageByCamera(mCurrentBitmap, StrUtils.uuid() + FileUtils.SUFFIX_IMAGE);
                            }

                            if (fileList != null && fileList.size() > 1) {
                                IcyclingGlobal.getInstance().getCurrentRoute().setImagePath(fileList.get(1));
                                mRoute.setImagePath(fileList.get(1));
                            }
                            // Same choice as the branch above, made on the worker thread;
                            // sendBroadcast is a Context call and does not need the UI thread.
                            if (!IcyclingApplication.isServiceRunning(mActivity, TrackService.class.getName())) {
                                // no ride being recorded
                                DbUtils.getInstance().updateRoute(mRoute);
                                Intent finishIntent = new Intent();
                                finishIntent.setAction(FINISH_SAVE);
                                sendBroadcast(finishIntent);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(TrackService.USER_END_ACTION);
                                intent.putExtra(TrackService.DATA_IS_SAVING, true);
                                sendBroadcast(intent);

                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Handles FINISH_SAVE, whether it is sent from this screen or by the service once it ends.
     * After 100 ms, for the current ride it clears every riding flag, the route id, the current
     * route and the cached locations, so the next ride starts empty; a stored ride leaves them to
     * the ride being recorded. It then closes with the same animation as the back paths.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only FINISH_SAVE is added to the filter, but the action is still checked before
            // acting.
            if (intent.getAction().equalsIgnoreCase(FINISH_SAVE)) {
                // The cleanup and finish run on the main thread through the handler, 100 ms after
                // the broadcast arrives.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mIsCurrentRoute) {
                            IcyclingApplication.setIsRiding(false);
                            IcyclingApplication.setIsBreaking(false);
                            IcyclingApplication.setRidingOrStop(false);
                            IcyclingApplication.setRouteId("");
                            IcyclingGlobal.getInstance().setCurrentRoute(new Route());
                            IcyclingGlobal.getInstance().setCacheLocations(null);
                        }
                        mActivity.finish();
                        mActivity.overridePendingTransition(R.anim.in_top_to_bottom, R.anim.out_top_to_bottom);
                    }
                }, 100);
            }
        }
    };

    /**
     * A null mRoute, as when the intent had no extras, leaves every text view as the layout set
     * it.
     */
    private void repaintUI() {
        if (mRoute != null) {
            mTotalDistanceTextView.setText(StrUtils
                    .doubleToString3(mRoute.getTotalDistance()));
            if (mIsCurrentRoute) {
                // compareToNow's value is negated and divided by 1000 to give seconds for getTime;
                // if it returns -5,400,000 for a ride created 90 minutes ago, getTime receives
                // 5400.
                mTotalTimeTextView.setText(StrUtils.getTime(-StrUtils
                        .compareToNow(mRoute.getCreatedTime())
                        / 1000L));
                long breakTime;
                // A rest in progress, a BREAK record held by TrackService, adds its running
                // seconds to the stored break time: 600 s stored plus a rest that began 120 s ago
                // shows 720 s.
                if (TrackService.mRestRecord != null
                        && TrackService.mRestRecord.getType() == RouteRecordType.BREAK) {
                    breakTime = mRoute.getBreakTime()
                            + (-StrUtils.compareToNow(TrackService.mRestRecord
                                    .getArrivedTime()) / 1000L);
                } else {
                    breakTime = mRoute.getBreakTime();
                }
                mRestTimeTextView.setText(StrUtils.getTime(breakTime));
            } else {
                // A stored route uses its fixed created and arrived times, so its totals do not
                // grow while the screen is open.
                mTotalTimeTextView
                        .setText(StrUtils.getTime(StrUtils.calculateTime(
                                mRoute.getCreatedTime(), mRoute.getArrivedTime())));
                mRestTimeTextView.setText(StrUtils.getTime(mRoute
                        .getBreakTime()));
            }
            // Speeds are formatted with doubleToString2, while the distance above uses
            // doubleToString3.
            mAverageSpeedTextView
                    .setText(StrUtils.doubleToString2(mRoute.getAvgSpeed()));
            mTopSpeedTextView.setText(StrUtils.doubleToString2(mRoute
                    .getTopSpeed()));

        }
    }

    /**
     * Replaces the bar's title area with view_action_bar and enables the up arrow that
     * onOptionsItemSelected handles as android.R.id.home.
     */
    private void initActionBar(String title) {
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.img_bar));
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        getSupportActionBar().setCustomView(R.layout.view_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The custom view must be set above before its title view can be looked up here.
        IcyclingTextView titleTextView = (IcyclingTextView) getSupportActionBar().getCustomView()
                .findViewById(R.id.tv_action_bar_title);
        titleTextView.setText(title);
    }

    private void initReceiver() {
        // Only FINISH_SAVE is listened for; USER_END_ACTION is sent by this activity but handled
        // elsewhere.
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(FINISH_SAVE);
        registerReceiver(mBroadcastReceiver, intentToReceiveFilter);
    }

}
