/*
 * Orders carousel items by ascending center ratio, so sorting puts the lowest ratio first; the
 * untyped compare casts both arguments to CarouselItem.
 */
package com.mivovan.eyester;

import java.util.Comparator;

class DepthComparator implements Comparator
{
    final ThumbnailLoader loader;
    DepthComparator(ThumbnailLoader loader) {
        this.loader = loader;
    }

    public int compareDepth(CarouselItem lhs, CarouselItem rhs) {
        float a = lhs.getCenterRatio();
        float b = rhs.getCenterRatio();
        // Equal ratios give 0, which keeps their earlier order in a stable sort.
        if (a < b)
            return -1;
        else if (a > b)
            return 1;
        else
            return 0;
    }
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareDepth((CarouselItem)lhs, (CarouselItem)rhs);
    }
}
