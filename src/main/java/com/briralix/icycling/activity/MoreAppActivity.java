/*
 * Shows three buttons: two open a fixed web address through an ACTION_VIEW intent, started 100 ms
 * after the tap through a Handler, and the third only shows a short toast. The action bar gets the
 * shared custom title view, and its up button finishes the screen.
 */
package com.briralix.icycling.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.briralix.icycling.R;
import com.briralix.icycling.widget.IcyclingImageButton;
import com.briralix.icycling.widget.IcyclingTextView;

public class MoreAppActivity extends BaseActivity {

    private IcyclingImageButton mHikingIcyclingImageButton;
    private IcyclingImageButton mIcyclingImageButton;
    private IcyclingImageButton mFootballIcyclingImageButton;
    /**
     * The activity itself, used as the toast context, because inside a listener "this" is the
     * listener.
     */
    private Context mContext;

    /**
     * Created during field initialization on the thread that builds the activity, so both link
     * buttons post their runnables to that thread's looper.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_app);
        mContext = this;
        mHikingIcyclingImageButton = (IcyclingImageButton) this
                .findViewById(R.id.btn_more_app_hiking);
        mIcyclingImageButton = (IcyclingImageButton) this
                .findViewById(R.id.btn_more_app_icycling);
        mFootballIcyclingImageButton = (IcyclingImageButton) this
                .findViewById(R.id.btn_more_app_football);

        mHikingIcyclingImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view intent is started 100 ms after the tap, on the Handler's looper, with
                // this activity as the context.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse("http://apps.example/tubu.apk");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                }, 100L);
            }
        });

        mIcyclingImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two buttons, this one starts nothing and only shows a toast.
                Toast.makeText(mContext, "感谢使用", Toast.LENGTH_SHORT).show();
            }
        });

        mFootballIcyclingImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse("http://apps.example/tiqiu.apk");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                }, 100L);
            }
        });

        initActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button enabled in initActionBar closes this screen; the event is still passed to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same bar setup as the other screens: background, logo, custom title view, up button, then
     * the title text.
     */
    private void initActionBar() {
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.img_bar));
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        getSupportActionBar().setCustomView(R.layout.view_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final IcyclingTextView titleTextView = (IcyclingTextView) getSupportActionBar()
                .getCustomView().findViewById(R.id.tv_action_bar_title);
        titleTextView.setText(getResources().getString(R.string.more_app));
    }

}
