/*
 * Holds the settings for loading message thumbnails: the target size, a placeholder bitmap, an
 * attached ImageCache and whether images fade in. The setters only store their values and may be
 * called in any order after construction.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.fragment.app.FragmentManager;

public class MessageThumbnailImageFetcher {

    private final int mImageWidth;
    private final int mImageHeight;
    private Bitmap mLoadingBitmap;
    private ImageCache mImageCache;
    /**
     * Fade-in stays on unless setImageFadeIn(false) is called.
     */
    private boolean mFadeInBitmap = true;

    /**
     * Images are decoded at least imageWidth wide; imageHeight 0 leaves the height free.
     */
    public MessageThumbnailImageFetcher(Context context, int imageWidth, int imageHeight) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        // Each call replaces any earlier cache with a new one built from cacheParams.
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }
}
