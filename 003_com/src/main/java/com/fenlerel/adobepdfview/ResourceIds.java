/*
 * Holds fixed integer identifiers grouped into nested classes by the kind their names give:
 * drawable, layout, string, bool and view. Each field is a public static final int set from a
 * literal, so it is a compile-time constant that javac copies into every class that reads it. A
 * changed value therefore takes effect only after those classes are recompiled.
 */
package com.fenlerel.adobepdfview;

public final class ResourceIds {
    /**
     * The nested classes only group the constants, and no code here creates instances of them.
     */
    public static final class DrawableIds {
        public static final int drawableFirst = 2130838055;
        public static final int drawableSecond = 2130838049;
    }

    public static final class LayoutIds {
        public static final int layoutFirst = 2130903165;
        public static final int layoutSecond = 2130903155;
    }

    public static final class StringIds {
        public static final int stringFirst = 2131230892;
        public static final int stringSecond = 2131231854;
        public static final int stringThird = 2131231852;
        public static final int stringFourth = 2131231853;
    }

    public static final class BoolIds {
        public static final int boolFirst = 2131034129;
        public static final int boolSecond = 2131034127;
        public static final int boolThird = 2131034128;
    }

    public static final class ViewIds {
        /**
         * The ordinal field names follow declaration order, not the order of their values.
         */
        public static final int viewFirst = 2131296786;
        public static final int viewSecond = 2131296787;
        public static final int viewThird = 2131296856;
        public static final int viewFourth = 2131296789;
        public static final int viewFifth = 2131296788;
        public static final int viewSixth = 2131296339;
        public static final int viewSeventh = 2131296790;
        public static final int viewEighth = 2131296637;
        public static final int viewNinth = 2131296338;
        public static final int viewTenth = 2131296855;
        public static final int viewEleventh = 2131296627;
        public static final int viewTwelfth = 2131296337;
        public static final int viewThirteenth = 2131296636;
        public static final int viewFourteenth = 2131296678;
        public static final int viewFifteenth = 2131296854;
    }
}
