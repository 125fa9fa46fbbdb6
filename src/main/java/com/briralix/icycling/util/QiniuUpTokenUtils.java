package com.briralix.icycling.util;

import android.util.Base64;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes upload tokens from the access key, secret key and bucket kept in the app's resources:
 * the access key, the url-safe base64 HMAC-SHA1 signature of the encoded put policy, and the
 * encoded put policy, joined by ':'.
 */
public class QiniuUpTokenUtils
{
    /** Seconds a token stays valid. */
    private static final long TOKEN_LIFETIME = 3600;

    private static QiniuUpTokenUtils instance;

    public static QiniuUpTokenUtils getInstance()
    {
        if (instance == null)
        {
            instance = new QiniuUpTokenUtils();
        }
        return instance;
    }

    /**
     * The policy's scope is the whole bucket, whatever the file's name, since the upload leaves
     * the key to the service.
     */
    public String getToken(String fileName)
    {
        String accessKey = IcyclingApplication.getInstance().getString(R.string.qiniu_access_key);
        String secretKey = IcyclingApplication.getInstance().getString(R.string.qiniu_secret_key);
        String bucket = IcyclingApplication.getInstance().getString(R.string.qiniu_bucket);
        long deadline = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME;
        String policy = "{\"scope\":\"" + bucket + "\",\"deadline\":" + deadline + "}";
        try
        {
            String encodedPolicy = urlSafeBase64(policy.getBytes("UTF-8"));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
            String sign = urlSafeBase64(mac.doFinal(encodedPolicy.getBytes("UTF-8")));
            return accessKey + ":" + sign + ":" + encodedPolicy;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("upload token not made: " + e.getMessage(), e);
        }
    }

    private static String urlSafeBase64(byte[] data)
    {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
