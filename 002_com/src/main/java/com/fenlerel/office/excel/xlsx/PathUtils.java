/*
 * Resolves a relationship target against the directory of the part that declares it.
 */
package com.fenlerel.office.excel.xlsx;

class PathUtils {
    /**
     * source is used as a directory prefix as is, so it should end with '/'. A null target gives
     * null, and a null source returns the target unchanged.
     */
    public static String resolveRelative(String target, String source) {
        String uri = null;
        if (target == null) {
            uri = null;
        } else if (source == null) {
            uri = target;                
        } else {
            int hi = source.length() - 1;
            // Each leading "../" drops one more directory from source. Target "../media/a.png"
            // with source "xl/worksheets/" moves hi back to the slash after "xl" and gives
            // "xl/media/a.png". Climbing past the root returns the target with the "../" parts
            // removed.
            while (target.startsWith("../")) {
                --hi;
                while (hi >= 0) {
                    if (source.charAt(hi) == '/')
                        break;
                    --hi;
                }
                target = target.substring(3);
            }
            if (hi >= 0) {
                uri = source.substring(0, hi + 1).concat(target);
            } else
                uri = target;
        }
        return uri;
    }
}
