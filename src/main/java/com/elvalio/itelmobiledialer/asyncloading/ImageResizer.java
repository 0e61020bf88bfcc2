/*
 * Static helpers that read the screen's size and density from a Context's display metrics, and
 * read an image file's pixel size without decoding its pixels.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class ImageResizer {

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // DENSITY_DEFAULT is 160 dpi, so on a 320 dpi screen the factor is 2 and 10 dp gives 20
        // px.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Reads only the image's size from the file. An unreadable file gives -1 for both.
     */
    public static ImageDimension getImageDimensions(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns no
        // bitmap, so no pixel memory is used.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new ImageDimension(options.outWidth, options.outHeight);
    }
}
