/*
 * Stand-in for the photo filter library (com.zomato.photofilters), which no registry here serves:
 * moves each pixel toward its grey (level 0 is grey) or away from it (level above 1).
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class SaturationSubfilter implements SubFilter {
    private final float level;

    public SaturationSubfilter(float level) {
        this.level = level;
    }

    @Override
    public int process(int red, int green, int blue) {
        float grey = red * 0.299f + green * 0.587f + blue * 0.114f;
        return Filter.rgb(grey + (red - grey) * level, grey + (green - grey) * level, grey + (blue - grey) * level);
    }
}
