/*
 * Stand-in for the photo filter library (com.zomato.photofilters), which no registry here serves;
 * its pixel work is done in Java. One step of a Filter: the new colour of one pixel, as 0xRRGGBB.
 */
package com.zomato.photofilters.imageprocessors;

public interface SubFilter {
    int process(int red, int green, int blue);
}
