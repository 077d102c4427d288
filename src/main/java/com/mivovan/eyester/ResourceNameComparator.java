/*
 * Orders resource names by their localized string values rather than by the raw names. If either
 * name has no string resource, getString throws NotFoundException and the two raw names are
 * compared instead.
 */
package com.mivovan.eyester;

import android.content.res.Resources;

import java.util.Comparator;

class ResourceNameComparator implements Comparator {
    final FilterDisplay display;

    ResourceNameComparator(FilterDisplay display) {
        this.display = display;
    }

    public int compareResourceNames(String a, String b) {
        int result;
        try {
            result = display.getResources().getString(display.getResources().getIdentifier(a, "string", display.getContext().getPackageName())).compareTo(display.getResources().getString(display.getResources().getIdentifier(b, "string", display.getContext().getPackageName())));
        } catch(Resources.NotFoundException e) {
            result = a.compareTo(b);
        }
        return result;
    }
    @Override
    public int compare(Object lhs, Object rhs) {
        // Both arguments must be Strings; any other type makes the cast throw ClassCastException.
        return compareResourceNames((String)lhs, (String)rhs);
    }
}
