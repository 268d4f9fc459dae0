/*
 * Stand-in for the photo filter library (com.zomato.photofilters), which no registry here serves:
 * adds the same amount to red, green and blue.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class BrightnessSubFilter implements SubFilter {
    private final int brightness;

    public BrightnessSubFilter(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public int process(int red, int green, int blue) {
        return Filter.rgb(red + brightness, green + brightness, blue + brightness);
    }
}
