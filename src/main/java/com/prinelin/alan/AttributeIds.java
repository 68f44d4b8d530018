package com.prinelin.alan;

/**
 * Attribute ids that the app's views read from their layouts.
 */
final class AttributeIds {

    static final class Styleable {
        /**
         * Index 0: the panel's animation duration.
         */
        static final int[] SlidingPanel = {android.R.attr.duration};
    }
}
