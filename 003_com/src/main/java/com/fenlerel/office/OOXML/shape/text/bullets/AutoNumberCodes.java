/*
 * Maps a numbering-scheme number from the binary format to its drawingml scheme name, returned as
 * bytes ready to write. Numbers outside the table fall back to the arabicPeriod name instead of
 * failing.
 */
package com.fenlerel.office.OOXML.shape.text.bullets;

/**
 * The drawingml names (ST_TextAutonumberScheme) of the automatic numbering schemes, by the scheme
 * number of the binary presentation format.
 */
public class AutoNumberCodes {
    /**
     * Each position is the scheme number, so order matters: inserting or reordering an entry
     * renumbers every later scheme. The table holds 40 names, for numbers 0 to 39.
     */
    private static final String[] CODES = {
        "alphaLcPeriod", "alphaUcPeriod", "arabicParenR", "arabicPeriod", "romanLcParenBoth",
        "romanLcParenR", "romanLcPeriod", "romanUcPeriod", "alphaLcParenBoth", "alphaLcParenR",
        "alphaUcParenBoth", "alphaUcParenR", "arabicParenBoth", "arabicPlain", "romanUcParenBoth",
        "romanUcParenR", "ea1ChsPlain", "ea1ChsPeriod", "circleNumDbPlain", "circleNumWdWhitePlain",
        "circleNumWdBlackPlain", "ea1ChtPlain", "ea1ChtPeriod", "arabic1Minus", "arabic2Minus",
        "hebrew2Minus", "ea1JpnKorPlain", "ea1JpnKorPeriod", "arabicDbPlain", "arabicDbPeriod",
        "thaiAlphaPeriod", "thaiAlphaParenR", "thaiAlphaParenBoth", "thaiNumPeriod",
        "thaiNumParenR", "thaiNumParenBoth", "hindiAlphaPeriod", "hindiNumPeriod",
        "ea1JpnChsDbPeriod", "hindiNumParenR", "hindiAlpha1Period"
    };

    /**
     * An unknown scheme number gives arabicPeriod.
     */
    public static byte[] getAutoNumberCode(short scheme) {
        // A negative number or any number from 40 up, such as 40 or -1, would index outside the
        // array. It takes entry 3 instead.
        if (scheme < 0 || scheme >= CODES.length) {
            return CODES[3].getBytes();
        }
        // For example, scheme 13 yields the bytes of "arabicPlain". String.getBytes returns a
        // fresh array each call, so a caller may change it without touching the table.
        return CODES[scheme].getBytes();
    }
}
