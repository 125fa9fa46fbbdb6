/*
 * Shows a sheet for sharing a finished ride to Sina Weibo, a WeChat friend or WeChat Moments,
 * driven by one click listener that reads each row's tag. The caller must call setData before
 * showing it, since the route, image path and activity it stores are read in onCreate and on every
 * tap. Sina opens ShareActivity, after an OAuth step if the account is not yet authorised. The
 * WeChat targets first upload the image through IO.putFile, then build an SnsInfo from the upload
 * hash and the route. sharePlatformType, set on the tap, tells the upload callback which target to
 * use.
 */
package com.briralix.icycling.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.augcloud.mobile.socialengine.AugSnsSDK;
import com.augcloud.mobile.socialengine.controller.listeners.SnsListeners;
import com.augcloud.mobile.socialengine.model.SnsInfo;
import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;
import com.briralix.icycling.activity.ShareActivity;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.qiniu.auth.JSONObjectRet;
import com.briralix.icycling.qiniu.io.IO;
import com.briralix.icycling.qiniu.io.PutExtra;
import com.briralix.icycling.util.BitmapUtil;
import com.briralix.icycling.util.FileUtils;
import com.briralix.icycling.util.Logger;
import com.briralix.icycling.util.QiniuUpTokenUtils;
import com.briralix.icycling.util.StrUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class ShareDialog extends Dialog {
    private static final String TAG = ShareDialog.class.getName();

    private View.OnClickListener mOnClickListener;

    private RelativeLayout mSinaRelativeLayout;
    private RelativeLayout mWechatRelativeLayout;
    private RelativeLayout mWechatCircleRelativeLayout;
    private ProgressDialog mWaitDialog;
    private ShareDialog mDialog;
    private Activity mActivity;
    private Route mRoute;
    private String mImagePathString;
    private String mShareText;
    private Bitmap mBitmap;

    /**
     * True from the start of an upload until either callback runs; doUpload ignores taps while it
     * is set, so only one upload runs at a time.
     */
    boolean uploading = false;

    public ShareDialog(Context context) {
        super(context);
    }

    public ShareDialog(Context context, int theme) {
        super(context, theme);
    }

    public ShareDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Must run before the dialog is shown. onCreate builds the wait dialog on mActivity, and the
     * click handler formats text from mRoute. The downscaled bitmap is made here once and later
     * used as the WeChat thumbnail.
     */
    public void setData(Activity activity, String path, Route route) {
        mActivity = activity;
        mImagePathString = path;
        mRoute = route;
        mBitmap = BitmapUtil.getSmallBitmap(path, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_finish_share);
        mDialog = this;
        mSinaRelativeLayout = (RelativeLayout) findViewById(R.id.rl_share_dialog_sina);
        mSinaRelativeLayout.setTag("sina");
        mWechatRelativeLayout = (RelativeLayout) findViewById(R.id.rl_share_dialog_wechat);
        mWechatRelativeLayout.setTag("wechat");
        mWechatCircleRelativeLayout = (RelativeLayout) findViewById(R.id.rl_share_dialog_wechat_circle);
        mWechatCircleRelativeLayout.setTag("wechat_circle");

        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = IcyclingApplication.getInstance().getResources().getString(R.string.common_share_after_ride_end);
                // The share text is built at tap time from four route values: distance, formatted
                // time, and average and top speed with "km/h" added. It is kept in a field so the
                // OAuth callback can still use it after this dialog has been dismissed.
                mShareText = String.format(str , StrUtils.doubleToString2(mRoute.getTotalDistance()) , StrUtils.timeToHourAndMinutes(mRoute.getTotalTime()) , StrUtils.doubleToString2(mRoute.getAvgSpeed()) + "km/h",
                        StrUtils.doubleToString2(mRoute.getTopSpeed()) + "km/h");
                if (v.getTag().equals("sina")) {
                    Logger.i(TAG, "share to sina");
                    sharePlatformType = 1;
                    // do oauth to sina, if success, do share
                    if (AugSnsSDK.isAuthorised("weibo")) {
                        // Already authorised: ShareActivity gets the text and the original image
                        // path directly, so Sina never uses the upload path.
                        Intent intent = new Intent(mActivity, ShareActivity.class);
                        intent.putExtra(ShareActivity.TEXT, mShareText);
                        intent.putExtra(ShareActivity.IMAGEPATHSTRING, mImagePathString);
                        mActivity.startActivity(intent);
                    } else {
                        // Not authorised: an alert asks first. Confirming starts OAuth with
                        // mVerifySnsSsoListener, whose onFinish opens ShareActivity with the same
                        // extras.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage("检测到你没有授权新浪，是否授权？");
                        builder.setTitle("授权");
                        builder.setPositiveButton("授权", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do sina authorise
                                AugSnsSDK.doSnsOauthVerify(mActivity, "weibo", false, mVerifySnsSsoListener);
                                dismiss();
                            }
                        });

                        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });

                        builder.create().show();
                    }


                } else if (v.getTag().equals("wechat")) {
                    Logger.i(TAG, "share to wechat");
                    sharePlatformType = 2;
                    // Both WeChat targets upload first, because the shared link needs the hash the
                    // upload returns.
                    doUpload(mImagePathString);
                } else if (v.getTag().equals("wechat_circle")) {
                    Logger.i(TAG, "share to wechat_circle");
                    sharePlatformType = 3;
                    doUpload(mImagePathString);
                }

                // The sheet closes after every tap, whatever the branch. The wait dialog is a
                // separate window on mActivity, so it stays up until an upload callback dismisses
                // it.
                mDialog.dismiss();
            }
        };

        mSinaRelativeLayout.setOnClickListener(mOnClickListener);
        mWechatRelativeLayout.setOnClickListener(mOnClickListener);
        mWechatCircleRelativeLayout.setOnClickListener(mOnClickListener);

        // The wait dialog cannot be cancelled by the user, so it closes only when one of the
        // upload callbacks dismisses it.
        mWaitDialog = new ProgressDialog(mActivity);
        mWaitDialog.setMessage(IcyclingApplication.getInstance().getResources().getString(R.string.sharing));
        mWaitDialog.setCancelable(false);

    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the dialog. The SNS
     * listeners post their toasts and activity starts through it, so that work runs on that
     * thread.
     */
    private Handler handler = new Handler();

    // 1 = sina, 2 = wechat friend, 3 = wechat friend circle
    private int sharePlatformType = 0;

    /**
     * Uploads the image file with IO.UNDEFINED_KEY and an empty params map, using a token
     * requested for the file's name. Each callback clears uploading and closes the wait dialog, so
     * a new tap can upload again.
     */
    private void doUpload(String pathString) {
        if (!uploading) {
            mWaitDialog.show();
            uploading = true;
            String key = IO.UNDEFINED_KEY;
            PutExtra extra = new PutExtra();
            extra.params = new HashMap<String, String>();
            File file = FileUtils.getImageFileFromPath(pathString);
            String token = QiniuUpTokenUtils.getInstance().getToken(file.getName());
            IO.putFile(token, key, file, extra, new JSONObjectRet() {
                @Override
                public void onProcess(long current, long total) {
                }

                @Override
                public void onSuccess(JSONObject resp) {
                    uploading = false;
                    // Falls back to an empty string when the response has no "hash". The value
                    // becomes the image_name parameter of the link.
                    String hash = resp.optString("hash", "");
                    SnsInfo snsInfo = new SnsInfo();
                    snsInfo.mBitmap = mBitmap;
                    // The query carries the route's created time as epoch milliseconds, total and
                    // break time as stored, and distance and speeds through doubleToString2.
                    snsInfo.mLink = "ride-share.example/share.html?start_time="+StrUtils.LongStringToDate(mRoute.getCreatedTime()).getTime()+"&total_time="+mRoute.getTotalTime()+"&total_distance="+StrUtils.doubleToString2(mRoute.getTotalDistance())+"&break_time="+mRoute.getBreakTime()+"&average_speed="+StrUtils.doubleToString2( mRoute.getAvgSpeed())+"&top_speed="+StrUtils.doubleToString2(mRoute.getTopSpeed())+"&image_name=" + hash;

                    // Case 2 sends the share text with a trailing CRLF and a fixed title. Case 3
                    // sends only a title formatted with the distance. Any other value shares
                    // nothing, but the wait dialog is still dismissed below.
                    switch (sharePlatformType) {
                        case 2:
                            snsInfo.mContent = mShareText + "\r\n";
                            snsInfo.mTitle = IcyclingApplication.getInstance().getString(R.string.common_share_title);
                            AugSnsSDK.shareToSns(mActivity, "wechat_friend", snsInfo, mShareSnsSsoListener);
                            break;
                        case 3:
                            snsInfo.mTitle = String.format(IcyclingApplication.getInstance().getString(R.string.common_share_title_circle) , StrUtils.doubleToString2(mRoute.getTotalDistance()));
                            AugSnsSDK.shareToSns(mActivity, "wechat_friend_circle", snsInfo, mShareSnsSsoListener);
                            break;

                        default:
                            break;
                    }

                    // dismiss detaches the wait dialog's window; show can still bring it back for
                    // the next upload.
                    mWaitDialog.dismiss();
                }

                @Override
                public void onFailure(Exception ex) {
                    // Resetting the flag before the toast lets the user tap again to retry after a
                    // failed upload.
                    uploading = false;
                    mWaitDialog.dismiss();
                    Logger.e(TAG, "Upload image to qiniu failur : " + ex.getMessage());
                    Toast.makeText(IcyclingApplication.getInstance(), "分享失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Handles the result of a WeChat share. Success posts a success toast. Errors post a failure
     * toast unless the error's string is exactly "Cancel Share", so a user cancelling gives no
     * message.
     */
    private SnsListeners.SnsSsoListener mShareSnsSsoListener = new SnsListeners.SnsSsoListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onError(Object error) {
            if (!error.toString().equals("Cancel Share")) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(IcyclingApplication.getInstance(), "分享失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onFinish(Object obj) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(IcyclingApplication.getInstance(), "分享成功", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onProgress() {
        }

    };

    /**
     * Handles the Sina OAuth result. On success it opens ShareActivity with the mShareText and
     * mImagePathString set at tap time. On any error it posts a failure toast.
     */
    private SnsListeners.SnsSsoListener mVerifySnsSsoListener = new SnsListeners.SnsSsoListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onError(Object error) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(IcyclingApplication.getInstance(), "授权失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onFinish(Object obj) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(mActivity, ShareActivity.class);
                    intent.putExtra(ShareActivity.TEXT, mShareText);
                    intent.putExtra(ShareActivity.IMAGEPATHSTRING, mImagePathString);
                    mActivity.startActivity(intent);
                }
            });
        }

        @Override
        public void onProgress() {
        }

    };
}
