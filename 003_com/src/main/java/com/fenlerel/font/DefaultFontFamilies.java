/*
 * Builds three built-in families, sans-serif, serif and monospace, from font files in
 * FontUtils.fontDirectory, and registers each family under several generic and common face names.
 */
package com.fenlerel.font;

class DefaultFontFamilies extends FontNameResolver {
    // Mapping between default names (generic, like serif) and matching
    // font families.
    private final static String[] sansSerifNames = new String[] {
        "sans-serif", "arial", "helvetica", "tahoma", "verdana"
    };

    private final static String[] serifNames = new String[] {
        "serif", "times", "times new roman", "palatino", "georgia",
        "baskerville", "goudy", "fantasy", "cursive", "ITC Stone Serif"
    };

    private final static String[] monospaceNames = new String[] {
        "monospace", "courier", "courier new", "monaco"
    };

    // Ordered file names for font members.
    private final static String[] sansFiles = new String[] {
        "DroidSans.ttf", "DroidSans-Bold.ttf"
    };

    private final static String[] serifFiles = new String[] {
        "DroidSerif-Regular.ttf", "DroidSerif-Bold.ttf",
        "DroidSerif-Italic.ttf", "DroidSerif-BoldItalic.ttf"
    };

    private final static String[] monospaceFiles = new String[] {
        "DroidSansMono.ttf"
    };

    /**
     * Each row pairs a list of names at index 0 with that family's file names at index 1, and the
     * constructor reads the rows in this order.
     */
    private final static String[][][] familyTable = new String[][][] {
        {
            sansSerifNames, sansFiles
        }, {
            serifNames, serifFiles
        }, {
            monospaceNames, monospaceFiles
        }
    };

    DefaultFontFamilies() {
        for (int i = 0; i < familyTable.length; ++i) {
            String[] familyNames = familyTable[i][0];
            String[] members = familyTable[i][1];
            FontFamily family = new FontFamily();
            // File order matters: FontFamily keeps the first path for each style, so an earlier
            // file wins if two files share the same style flags.
            for (String member : members) {
                family.addFontPath(FontUtils.fontDirectory + member);
            }
            // addFontPath drops a file it can't read, so a family whose files are all missing
            // stays empty and none of its names is registered.
            if (!family.isEmpty()) {
                for (String name : familyNames) {
                    addFamily(family, name);
                }
            }
        }
    }

}
