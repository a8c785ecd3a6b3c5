/*
 * Reads an on/off attribute value: "on" or "1" gives true, ignoring case and outer spaces, while
 * null, "off", "0" and anything else give false.
 */
package com.fenlerel.office.math2;

public class BooleanParser {


    public static boolean parseOnOff(String onOff) {
        boolean ret = false;

        if (null != onOff) {
            onOff = onOff.toLowerCase().trim();
            if (0 == onOff.compareTo("on") || 0 == onOff.compareTo("1")) {
                ret = true;
            } else {
                assert (0 == onOff.compareTo("off") || 0 == onOff
                        .compareTo("0"));
            }
        }

        return ret;
    }
}
