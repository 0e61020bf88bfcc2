package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ImageCache {

    private static final String TAG = "ImageCache";
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5 MB

    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCache(ImageCacheParams cacheParams) {
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * The cache kept in a retained, view-less fragment of the given manager, so it outlives the
     * activity being recreated (for example on rotation). Made from cacheParams the first time.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(cacheParams);
        }
        return retainFragment.imageCache;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (mMemoryCache.get(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public static class ImageCacheParams {
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

        /**
         * diskCacheDirectoryName names a disk cache; only the memory cache is kept here.
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
        }

        /**
         * Sets the memory cache (in kilobytes) to this share of the app's maximum memory.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    public static class RetainFragment extends Fragment {
        ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
