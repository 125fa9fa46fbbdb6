/*
 * Builds a static About screen. onCreate inflates the layout, looks up six text views, and sets up
 * the action bar with a custom title view. setContentTitle then appends styled text to each view:
 * highlighted segments on two follow lines, tappable phone, mail and web links, and a version
 * line. setContentTitle must run after the lookups because it writes to those fields, and the up
 * arrow closes the activity.
 */
package com.briralix.icycling.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;
import com.briralix.icycling.widget.IcyclingTextView;

public class AboutActivity extends BaseActivity {
    
    private Context mContext;
    private IcyclingTextView mFollowSinaIcyclingTextView;
    private IcyclingTextView mFollowWechatIcyclingTextView;
    private IcyclingTextView mCooperationIcyclingTextView;
    private IcyclingTextView mContactIcyclingTextView;
    private IcyclingTextView mProtocolIcyclingTextView;
    private IcyclingTextView mVersonIcyclingTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come first; otherwise every findViewById below returns null and
        // setContentTitle fails on the first append.
        setContentView(R.layout.activity_about);
        mContext = this;
        mFollowSinaIcyclingTextView = (IcyclingTextView)
                findViewById(R.id.tv_about_follow_sina);
        mFollowWechatIcyclingTextView = (IcyclingTextView)
                findViewById(R.id.tv_about_follow_wechat);
        mCooperationIcyclingTextView = (IcyclingTextView)
                findViewById(R.id.tv_about_cooperation);
        mContactIcyclingTextView = (IcyclingTextView)
                findViewById(R.id.tv_about_contract);
        mProtocolIcyclingTextView = (IcyclingTextView)
                findViewById(R.id.tv_about_protocol);
        mVersonIcyclingTextView = (IcyclingTextView)
                findViewById(R.id.tv_about_verson);
        
        initActionBar();
        setContentTitle();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish() closes the screen, but the item is still passed to super, so any handling of
        // the home item in the parent class also runs.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void initActionBar() {
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.img_bar));
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        // The custom view must be set before getCustomView() is queried below. Its layout must
        // contain tv_action_bar_title, or the lookup returns null and setText throws.
        getSupportActionBar().setCustomView(R.layout.view_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        IcyclingTextView titleTextView = (IcyclingTextView) getSupportActionBar()
                .getCustomView().findViewById(R.id.tv_action_bar_title);
        titleTextView.setText(getResources().getString(R.string.about_us));
    }
    
    private void setContentTitle() {
        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(Color.rgb(255, 255, 255));
        ForegroundColorSpan yellowSpan = new ForegroundColorSpan(Color.rgb(245, 197, 29));
        
        String sinaTitle =
                IcyclingApplication.getInstance().getResources().getString(R.string.follow_sina);
        SpannableString sinaSpanString = new SpannableString(sinaTitle);
        // Span offsets are character indexes with an exclusive end, so 9 to 12 colours three
        // characters. If the resource string is shorter than 12 characters, setSpan throws
        // IndexOutOfBoundsException; the same applies to every range below.
        sinaSpanString.setSpan(whiteSpan, 9, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // append keeps any text the layout already put in the view and adds the styled string
        // after it.
        mFollowSinaIcyclingTextView.append(sinaSpanString);
        
        String wechatTitle =
                IcyclingApplication.getInstance().getResources().getString(R.string.follow_wechat);
        SpannableString wechatSpanString = new SpannableString(wechatTitle);
        wechatSpanString.setSpan(whiteSpan, 9, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mFollowWechatIcyclingTextView.append(wechatSpanString);
        
        String cooperationTitle =
                IcyclingApplication.getInstance().getResources().getString(R.string.cooperate);
        SpannableString cooperationSpanString = new SpannableString(cooperationTitle);
        // 5 to 17 covers 12 characters, and the link and the colour use the same range, so the
        // tappable part is exactly the coloured part.
        cooperationSpanString.setSpan(new URLSpan("tel:000-00000000"), 5, 17,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cooperationSpanString.setSpan(yellowSpan, 5, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCooperationIcyclingTextView.append(cooperationSpanString);
        // Without LinkMovementMethod a URLSpan is drawn but ignores taps, so this line is what
        // makes the link respond.
        mCooperationIcyclingTextView.setMovementMethod(LinkMovementMethod.getInstance());
        
        String contactTitle =
                IcyclingApplication.getInstance().getResources().getString(R.string.contact);
        SpannableString contactSpanString = new SpannableString(contactTitle);
        // Covers 22 characters, indexes 5 to 26. This view gets no LinkMovementMethod, so taps go
        // to the click listener below instead.
        contactSpanString.setSpan(new URLSpan("mailto:support@mail.example"), 5, 27,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contactSpanString.setSpan(yellowSpan, 5, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mContactIcyclingTextView.append(contactSpanString);
        mContactIcyclingTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("mailto:support@mail.example"));

                // resolveActivity returns null when no installed app handles a mailto intent, and
                // startActivity would then throw ActivityNotFoundException, so a toast is shown
                // instead.
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i);
                } else {
                    Toast.makeText(
                            mContext,
                            getResources().getString(
                                    R.string.error_email), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        String protocolTitle =
                IcyclingApplication.getInstance().getResources().getString(R.string.protocol);
        SpannableString protocolTitleSpanString = new SpannableString(protocolTitle);
        // Covers the first six characters, and it becomes tappable once the movement method below
        // is set.
        protocolTitleSpanString.setSpan(new URLSpan("http://www.app.example/useragreement.html"),
                0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolTitleSpanString.setSpan(yellowSpan, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mProtocolIcyclingTextView.append(protocolTitleSpanString);
        mProtocolIcyclingTextView.setMovementMethod(LinkMovementMethod.getInstance());
        
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String version;
        if (pi != null) {
            version = getResources().getString(R.string.verson) + " " + pi.versionName;
        } else {
            // Unlike the branch above, no space separates the label from the fixed fallback text.
            version = getResources().getString(R.string.verson) + "未知";
        }
        mVersonIcyclingTextView.setText(version);
    }
}
