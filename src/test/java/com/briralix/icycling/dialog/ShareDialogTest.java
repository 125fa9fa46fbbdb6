/*
 * Tests the share dialog of a stored ride for Weibo and the two WeChat targets by reading a
 * tab-separated shares file in the app's files directory. Its fields are the target, title, text,
 * link and image path, in that order. WeChat shares first upload the ride image over HTTPS, so
 * startUploadServer runs a local upload server, points the JVM's HTTPS proxy at it and trusts its
 * certificate; stopServer undoes all three after every test. The upload's result comes back
 * through the main looper, and awaitUpload waits for it through the dialog's uploading flag.
 */
package com.briralix.icycling.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.augcloud.mobile.socialengine.AugSnsSDK;
import com.briralix.icycling.AppTest;
import com.briralix.icycling.R;
import com.briralix.icycling.activity.FinishActivity;
import com.briralix.icycling.activity.ShareActivity;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.util.DbUtils;
import com.briralix.icycling.util.StrUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import stub.upload.UploadServer;

public class ShareDialogTest extends AppTest {
    private UploadServer mServer;
    private FinishActivity mFinish;
    /**
     * The default socket factory as it was when the test instance was created, put back after each
     * test.
     */
    private final SSLSocketFactory mTls = HttpsURLConnection.getDefaultSSLSocketFactory();

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
        // The proxy properties are process-wide, so leaving them set would send later HTTPS
        // connections to a closed port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(mTls);
    }

    /**
     * The upload server stand-in on this machine, reached through the JVM's proxy settings, with
     * its certificate trusted.
     */
    private void startUploadServer(String secretKey) throws Exception {
        File storage = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the server take a free port, read back with getPort once it has started; the
        // access key comes from the app's resources but the secret key from the caller, so a
        // different one makes the server refuse uploads.
        mServer = new UploadServer(0, RuntimeEnvironment.getApplication().getString(R.string.qiniu_access_key),
                secretKey, storage);
        mServer.start();
        // With https.proxyHost and https.proxyPort set, HttpsURLConnection tunnels every HTTPS
        // request through the local server, whatever host the app names.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mServer.getPort()));
        // The server writes a PKCS12 keystore into its storage folder; trusting it lets the TLS
        // handshake with the server succeed.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(new File(storage, UploadServer.KEYSTORE));
        trusted.load(in, UploadServer.PASSWORD);
        in.close();
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Replaces the process-wide default, which stopServer restores.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The share dialog of a stored ride whose finish image is on disk. */
    private ShareDialog shareDialog(File image) throws Exception {
        // 12.5 of distance over 3600 s, which the share texts render as 12.5 km in 1 hour 0
        // minutes.
        Route route = saveRoute(new Date(System.currentTimeMillis() - 7200000), 12.5, 3600, 30);
        route.setImagePath(image.getPath());
        DbUtils.getInstance().updateRoute(route);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishActivity.class)
                .putExtra(FinishActivity.ROUTE, DbUtils.getInstance().getRoute(route.getRouteId()));
        // Kept in a field so a test can read the activities this screen starts.
        mFinish = launch(FinishActivity.class, intent);
        click(mFinish, R.id.btn_finish_share);
        return (ShareDialog) latestDialog();
    }

    private static File finishImage() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ride.png");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return image;
    }

    private static File sharesFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), AugSnsSDK.SHARES_FILE);
    }

    /** Waits for the upload's callback to come back on the main thread. */
    private static void awaitUpload(ShareDialog dialog) throws Exception {
        // Up to 100 waits of 50 ms, about 5 s, with main-looper work run between them so the
        // callback can clear uploading.
        for (int i = 0; i < 100 && dialog.uploading; i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(dialog.uploading);
    }

    private static String[] sharedLine() throws Exception {
        List<String> lines = Files.readAllLines(sharesFile().toPath());
        // Exactly one share must have been recorded.
        assertEquals(1, lines.size());
        return lines.get(0).split("\t");
    }

    /**
     * Lower-case hex SHA-1 of the file's bytes, two digits per byte, 40 characters; the share link
     * names the uploaded image by it.
     */
    private static String sha1Hex(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void sinaWeiboIsAuthorisedThenTheShareScreenSendsTheEditedText() throws Exception {
        File image = finishImage();
        ShareDialog dialog = shareDialog(image);
        dialog.findViewById(R.id.rl_share_dialog_sina).performClick();
        // Confirming the authorisation alert leads to ShareActivity with a summary text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent next = shadowOf(mFinish).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra(ShareActivity.TEXT).startsWith("我刚刚骑行了12.5公里，用时1小时0分钟"));
        ShareActivity share = launch(ShareActivity.class, next);
        ((EditText) share.findViewById(R.id.et_share_text)).setText("骑得开心");
        click(share, R.id.btn_share);

        String[] line = sharedLine();
        assertEquals("weibo", line[0]);
        // The field is trimmed because it may carry surrounding whitespace; the edited text, not
        // the summary, is what gets sent.
        assertEquals("骑得开心", line[2].trim());
        // The Weibo share records the local image path, with no upload.
        assertEquals(image.getPath(), line[4]);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }

    @Test
    public void wechatFriendsGetsALinkToTheUploadedImage() throws Exception {
        startUploadServer(RuntimeEnvironment.getApplication().getString(R.string.qiniu_secret_key));
        File image = finishImage();
        ShareDialog dialog = shareDialog(image);
        dialog.findViewById(R.id.rl_share_dialog_wechat).performClick();
        awaitUpload(dialog);

        String[] line = sharedLine();
        assertEquals("wechat_friend", line[0]);
        assertTrue(line[2].startsWith("我刚刚骑行了12.5公里"));
        // The link ends with the image's SHA-1 as image_name and carries total_distance=12.5 among
        // its parameters.
        assertTrue(line[3].endsWith("&image_name=" + sha1Hex(image)));
        assertTrue(line[3].contains("total_distance=12.5&"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatMomentsGetsTheDistanceAsTitle() throws Exception {
        startUploadServer(RuntimeEnvironment.getApplication().getString(R.string.qiniu_secret_key));
        ShareDialog dialog = shareDialog(finishImage());
        dialog.findViewById(R.id.rl_share_dialog_wechat_circle).performClick();
        awaitUpload(dialog);

        String[] line = sharedLine();
        assertEquals("wechat_friend_circle", line[0]);
        // For Moments the distance sentence goes in the title field.
        assertEquals("我刚刚用爱骑行骑了12.5公里", line[1]);
    }

    @Test
    public void anUploadThatReachesNoServerShowsTheFailure() throws Exception {
        startUploadServer(RuntimeEnvironment.getApplication().getString(R.string.qiniu_secret_key));
        // Stopping the server leaves the proxy pointing at a closed port, so the upload cannot
        // connect; mServer is cleared so stopServer does not stop the server a second time.
        mServer.stop();
        mServer = null;
        ShareDialog dialog = shareDialog(finishImage());
        dialog.findViewById(R.id.rl_share_dialog_wechat).performClick();
        awaitUpload(dialog);

        assertEquals("分享失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // A failed upload records no share at all.
        assertFalse(sharesFile().exists());
    }

    @Test
    public void anUploadTheServerRefusesShowsTheFailure() throws Exception {
        // A secret key different from the app's makes the server reject the upload.
        startUploadServer("another-secret-key");
        ShareDialog dialog = shareDialog(finishImage());
        dialog.findViewById(R.id.rl_share_dialog_wechat).performClick();
        awaitUpload(dialog);

        assertEquals("分享失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(sharesFile().exists());
    }
}
