/*
 * Checks two plain screens: the about screen's title, contact lines and version, and the more-apps
 * screen, where one button toasts thanks and another opens a download link. linked reads the first
 * URL span of a text view, so one assertion covers both the linked words and their target.
 */
package com.briralix.icycling.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.briralix.icycling.AppTest;
import com.briralix.icycling.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AboutAndMoreAppActivityTest extends AppTest {

    /**
     * Returns the text the span covers, a space, then its URL, for example a phone number followed
     * by tel: and the same number; only the first URLSpan is read, and a view with none throws.
     */
    private static String linked(TextView view) {
        Spanned text = (Spanned) view.getText();
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        return text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)) + " " + link.getURL();
    }

    @Test
    public void aboutShowsTheContactLinesWithTheirLinksAndTheVersion() {
        AboutActivity about = launch(AboutActivity.class);

        assertEquals("关于我们", text(about.getSupportActionBar().getCustomView(), R.id.tv_action_bar_title));
        assertEquals("关注新浪微博账号：爱骑行", text(about, R.id.tv_about_follow_sina));
        assertEquals("000-00000000 tel:000-00000000",
                linked((TextView) about.findViewById(R.id.tv_about_cooperation)));
        assertEquals("<support@mail.example> mailto:support@mail.example",
                linked((TextView) about.findViewById(R.id.tv_about_contract)));
        assertEquals("《用户协议》 http://www.app.example/useragreement.html",
                linked((TextView) about.findViewById(R.id.tv_about_protocol)));
        assertEquals("版本 1.0", text(about, R.id.tv_about_verson));
    }

    @Test
    public void moreAppsOpenTheirDownloadsAndThankForThisOne() {
        MoreAppActivity more = launch(MoreAppActivity.class);

        // The button for this app itself starts nothing and only shows a toast.
        click(more, R.id.btn_more_app_icycling);
        assertEquals("感谢使用", ShadowToast.getTextOfLatestToast());

        click(more, R.id.btn_more_app_hiking);
        // Gives the view intent time to be started before the next started activity is read.
        idleFor(200);
        Intent view = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://apps.example/tubu.apk", view.getDataString());
    }
}
