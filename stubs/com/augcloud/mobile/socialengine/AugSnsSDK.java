// Stand-in for the AugSns social SDK (a sign-in and share service, not rebuilt here). The
// platforms come from the app's config asset: one that needs the user's sign-in (oauth="true")
// is authorised by doSnsOauthVerify, which is kept for the app; the others are authorised by the
// config itself. A share to an authorised platform is recorded in the app's file sns_shares.txt,
// one line a share (platform, title, text, link, image, split by tabs), and reported finished;
// one to any other platform reports an error.
package com.augcloud.mobile.socialengine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.augcloud.mobile.socialengine.controller.listeners.SnsListeners;
import com.augcloud.mobile.socialengine.model.SnsInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AugSnsSDK {
    public static final String SHARES_FILE = "sns_shares.txt";
    private static final String PREFERENCES = "aug_sns";

    private static Context sContext;
    /** Platform name to whether it needs the user's sign-in. */
    private static final Map<String, Boolean> sPlatforms = new HashMap<String, Boolean>();

    public static void init(Context context, String configAsset) {
        sContext = context.getApplicationContext();
        sPlatforms.clear();
        try {
            InputStream in = sContext.getAssets().open(configAsset);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "platform".equals(parser.getName())) {
                        sPlatforms.put(parser.getAttributeValue(null, "name"),
                                "true".equals(parser.getAttributeValue(null, "oauth")));
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("social config " + configAsset + " not read", e);
        }
    }

    public static boolean isAuthorised(String platform) {
        Boolean needsOauth = sPlatforms.get(platform);
        if (needsOauth == null) {
            return false;
        }
        return !needsOauth || preferences().getBoolean(platform, false);
    }

    public static void doSnsOauthVerify(Activity activity, String platform, boolean sso,
            SnsListeners.SnsSsoListener listener) {
        listener.onStart();
        if (sPlatforms.containsKey(platform)) {
            preferences().edit().putBoolean(platform, true).commit();
            listener.onFinish(platform);
        } else {
            listener.onError("Unknown platform " + platform);
        }
    }

    public static void shareToSns(Activity activity, String platform, SnsInfo info,
            SnsListeners.SnsSsoListener listener) {
        listener.onStart();
        if (!isAuthorised(platform)) {
            listener.onError("Not authorised " + platform);
            return;
        }
        String image = info.mImage != null ? info.mImage
                : info.mBitmap != null ? "bitmap " + info.mBitmap.getWidth() + "x" + info.mBitmap.getHeight()
                : "";
        String line = platform + "\t" + info.mTitle + "\t" + info.mContent + "\t" + info.mLink + "\t"
                + image;
        try {
            FileOutputStream out = sContext.openFileOutput(SHARES_FILE, Context.MODE_APPEND);
            out.write((line.replace("\r", "").replace("\n", " ") + "\n").getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            listener.onError(e.getMessage());
            return;
        }
        listener.onFinish(platform);
    }

    public static void shareToSnsDirectly(Activity activity, List<String> platforms, SnsInfo info,
            SnsListeners.SnsSsoListener listener) {
        for (String platform : platforms) {
            shareToSns(activity, platform, info, listener);
        }
    }

    private static SharedPreferences preferences() {
        return sContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
