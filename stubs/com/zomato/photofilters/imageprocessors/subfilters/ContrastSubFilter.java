/*
 * Stand-in for the photo filter library (com.zomato.photofilters), which no registry here serves:
 * spreads each channel away from mid grey by the given factor.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class ContrastSubFilter implements SubFilter {
    private final float contrast;

    public ContrastSubFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public int process(int red, int green, int blue) {
        return Filter.rgb((red - 128) * contrast + 128, (green - 128) * contrast + 128, (blue - 128) * contrast + 128);
    }
}
