/*
 * Stand-in for the photo filter library (com.zomato.photofilters), which no registry here serves:
 * tints the picture by adding depth times each colour's share to that channel.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class ColorOverlaySubFilter implements SubFilter {
    private final float red;
    private final float green;
    private final float blue;

    public ColorOverlaySubFilter(int depth, float red, float green, float blue) {
        this.red = depth * red;
        this.green = depth * green;
        this.blue = depth * blue;
    }

    @Override
    public int process(int red, int green, int blue) {
        return Filter.rgb(red + this.red, green + this.green, blue + this.blue);
    }
}
