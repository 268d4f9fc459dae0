/*
 * Stand-in for the photo filter library (com.zomato.photofilters), which no registry here serves;
 * its pixel work is done in Java. A filter runs its sub-filters in order over each pixel of a copy
 * of the bitmap, keeping alpha; with none it gives the bitmap back unchanged.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Filter {
    private final List<SubFilter> subFilters = new ArrayList<>();

    public void addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    public Bitmap processFilter(Bitmap inputImage) {
        if (subFilters.isEmpty()) {
            return inputImage;
        }
        int width = inputImage.getWidth();
        int height = inputImage.getHeight();
        int[] pixels = new int[width * height];
        inputImage.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            for (SubFilter subFilter : subFilters) {
                color = subFilter.process((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
            }
            pixels[i] = (pixels[i] & 0xFF000000) | color;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /** Packs three channel values, each kept within 0..255, as 0xRRGGBB. */
    public static int rgb(float red, float green, float blue) {
        return clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }
}
