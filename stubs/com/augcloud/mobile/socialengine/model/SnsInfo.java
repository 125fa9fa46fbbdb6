// Stand-in for the AugSns social SDK's share content.
package com.augcloud.mobile.socialengine.model;

import android.graphics.Bitmap;

public class SnsInfo {
    public String mTitle;
    public String mContent;
    public String mLink;
    /** Path of an image file. */
    public String mImage;
    public Bitmap mBitmap;
}
