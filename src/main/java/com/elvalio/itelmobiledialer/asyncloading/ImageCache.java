/*
 * Holds a memory-cache size, in kilobytes, that getInstance copies from an ImageCacheParams. The
 * params start at the default, and setMemCacheSizePercent can replace it with a share of the heap
 * limit before the cache is built.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

/**
 * The message thumbnails' memory cache, sized by its parameters; no screen loads images through it.
 */
public class ImageCache {

    /**
     * The value is in kilobytes, the same unit setMemCacheSizePercent produces.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5 MB

    private final int memCacheSize;

    private ImageCache(ImageCacheParams cacheParams) {
        memCacheSize = cacheParams.memCacheSize;
    }

    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        // Each call builds a new cache, and the int is copied, so later changes to cacheParams do
        // not reach it.
        return new ImageCache(cacheParams);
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
            // Example: percent 0.25 with maxMemory 67108864 bytes gives 0.25 * 67108864 / 1024 =
            // 16384 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
