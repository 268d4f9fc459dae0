/*
 * Builds a new list of photo filters from the zomato photofilters library on each call. getFilters
 * adds a plain Filter first, then seven filters made by the private helper, which adds the given
 * sub-filters to a new Filter in argument order. Every call returns new Filter objects, so
 * changing one list does not affect later calls.
 */
package com.mitero.smartlookmanface.other;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.SubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters of the effect panel, in list order. The first one leaves the photo as it is, since
 * the panel starts with row 0 selected.
 */
public class FilterProvider {
    /**
     * The constructor is private because only the static method is used.
     */
    private FilterProvider() {
    }

    public static List<Filter> getFilters() {
        List<Filter> filters = new ArrayList<>();
        filters.add(new Filter());
        filters.add(filter(new BrightnessSubFilter(40)));
        filters.add(filter(new ContrastSubFilter(1.5f)));
        // A saturation of 0 removes all colour and leaves a grey image.
        filters.add(filter(new SaturationSubfilter(0f)));
        filters.add(filter(new SaturationSubfilter(1.8f), new ContrastSubFilter(1.2f)));
        filters.add(filter(new ColorOverlaySubFilter(60, 0.9f, 0.6f, 0.2f)));
        filters.add(filter(new ColorOverlaySubFilter(60, 0.1f, 0.4f, 0.9f)));
        filters.add(filter(new SaturationSubfilter(0.3f), new ColorOverlaySubFilter(40, 0.8f, 0.5f, 0.2f)));
        return filters;
    }

    private static Filter filter(SubFilter... subFilters) {
        Filter filter = new Filter();
        for (SubFilter subFilter : subFilters) {
            filter.addSubFilter(subFilter);
        }
        return filter;
    }
}
