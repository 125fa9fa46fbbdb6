/*
 * Shows text and an image passed in through the launching intent, lets the user edit the text, and
 * posts both to Weibo through the SNS SDK when the share button is tapped. onCreate binds the
 * views, reads the TEXT and IMAGEPATHSTRING extras, fills the edit box and image view, then wires
 * the button. The SDK reports back through mShareSnsSsoListener, whose finish and error callbacks
 * each post a toast and close the activity through the shared handler.
 */
package com.briralix.icycling.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.augcloud.mobile.socialengine.AugSnsSDK;
import com.augcloud.mobile.socialengine.controller.listeners.SnsListeners;
import com.augcloud.mobile.socialengine.model.SnsInfo;
import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;
import com.briralix.icycling.util.BitmapUtil;
import com.briralix.icycling.widget.IconButton;
import com.briralix.icycling.widget.IcyclingEditText;
import com.briralix.icycling.widget.IcyclingTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * show the shared info
 */
public class ShareActivity extends BaseActivity {
    private Activity mActivity;
    private IcyclingEditText editText;
    private ImageView imageView;
    private IconButton shareButton;
    /**
     * Extra keys a caller puts in the launching intent; the text extra seeds the edit box, and the
     * path extra is both loaded as a thumbnail and sent as the shared image.
     */
    public static String TEXT = "text";
    public static String IMAGEPATHSTRING = "imagePathString";
    private String content;
    private String imagePathString;
    /**
     * Created with the activity on its main thread, so runnables posted to it run there, whatever
     * thread the SDK calls back on.
     */
    private Handler handler = new Handler();
    /**
     * Only the finish and error callbacks act, and either one closes the activity, so the user
     * gets one toast and returns to the previous screen.
     */
    private SnsListeners.SnsSsoListener mShareSnsSsoListener = new SnsListeners.SnsSsoListener() {

        @Override
        public void onStart() {

        }

        @Override
        public void onProgress() {

        }

        @Override
        public void onFinish(Object result) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(IcyclingApplication.getInstance(), "分享成功", Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                }
            });
        }

        @Override
        public void onError(Object error) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(IcyclingApplication.getInstance(), "分享失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        mActivity = this;
        editText = (IcyclingEditText) findViewById(R.id.et_share_text);
        imageView = (ImageView) findViewById(R.id.iv_share_shot_image);
        shareButton = (IconButton) findViewById(R.id.btn_share);
        initActionBar();
        // Without extras both fields stay null, so the edit box starts empty and a null path is
        // handed to the bitmap loader and to the SDK.
        if (getIntent() != null && getIntent().getExtras() != null) {
            content = getIntent().getExtras().getString(TEXT);
            imagePathString = getIntent().getExtras().getString(IMAGEPATHSTRING);
        }
        setContentTitle();
        setButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.finish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_finish_back) {
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Closing here does not consume the event; the returned result still comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    private void initActionBar() {
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.img_bar));
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        getSupportActionBar().setCustomView(R.layout.view_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title view lives in the custom action bar layout, so it can only be looked up after
        // setCustomView.
        IcyclingTextView titleTextView = (IcyclingTextView) getSupportActionBar().getCustomView()
                .findViewById(R.id.tv_action_bar_title);
        titleTextView.setText(getResources().getString(R.string.share_to_sina));
    }

    private void setContentTitle() {
        editText.setText(content);
        Bitmap bitmap = BitmapUtil.getSmallBitmap(imagePathString, false);
        imageView.setImageBitmap(bitmap);
    }

    private void setButton() {
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SnsInfo shareInfo = new SnsInfo();
                // The text is read at tap time, so whatever the user typed into the box is what
                // gets shared, with a line break appended.
                shareInfo.mContent = editText.getText() + "\r\n";
                shareInfo.mImage = imagePathString;
                shareInfo.mLink = "http://www.cycling-app.example/";
                shareInfo.mTitle = IcyclingApplication.getInstance().getString(R.string.common_share_title);
                List<String> snsType = new ArrayList<String>();
                // Only Weibo is targeted; the SDK is handed a one-element list of platform names.
                snsType.add("weibo");
                AugSnsSDK.shareToSnsDirectly(mActivity, snsType, shareInfo, mShareSnsSsoListener);
            }
        });

    }
}
