package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.util.Map;
import java.util.WeakHashMap;

public class MessageThumbnailImageFetcher {

    private static final int FADE_IN_TIME = 200;

    private final Resources mResources;
    private final int mImageWidth;
    private final int mImageHeight;
    private Bitmap mLoadingBitmap;
    private ImageCache mImageCache;
    private boolean mFadeInBitmap = true;
    // The file each image view is waiting for, so a recycled view shows only its latest request.
    private final Map<ImageView, String> mRequests = new WeakHashMap<ImageView, String>();

    /**
     * Images are decoded at least imageWidth wide; imageHeight 0 leaves the height free.
     */
    public MessageThumbnailImageFetcher(Context context, int imageWidth, int imageHeight) {
        mResources = context.getResources();
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * Shows the image file in the view: at once from the memory cache, otherwise the loading image
     * until the file is decoded in the background. Call on the main thread.
     */
    public void loadImage(String filePath, ImageView imageView) {
        Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(filePath);
        if (bitmap != null) {
            mRequests.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        mRequests.put(imageView, filePath);
        imageView.setImageBitmap(mLoadingBitmap);
        new BitmapWorkerTask(imageView, filePath).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView imageView;
        private final String filePath;

        BitmapWorkerTask(ImageView imageView, String filePath) {
            this.imageView = imageView;
            this.filePath = filePath;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return ImageResizer.decodeSampledBitmapFromFile(filePath, mImageWidth, mImageHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(filePath, bitmap);
            }
            if (!filePath.equals(mRequests.get(imageView))) {
                return;
            }
            mRequests.remove(imageView);
            if (bitmap == null) {
                return;
            }
            if (mFadeInBitmap) {
                Drawable from = mLoadingBitmap != null ? new BitmapDrawable(mResources, mLoadingBitmap)
                        : new ColorDrawable(Color.TRANSPARENT);
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                        from, new BitmapDrawable(mResources, bitmap)});
                imageView.setImageDrawable(transition);
                transition.startTransition(FADE_IN_TIME);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
