/*
 * A mutable pair of pixel width and height, as getImageDimensions returns it.
 */
package com.elvalio.itelmobiledialer.asyncloading;

public class ImageDimension {
    public int imageWidth;
    public int imageHeight;

    public ImageDimension(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }
}
