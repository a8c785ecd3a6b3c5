// Stand-in for the string helper of a shrunk copy of Guava that the formula functions call: hands on to Guava's
// Strings.repeat (Guava is on the class path through the Google API client).
package com.google.a.a;

import com.google.common.base.Strings;

public final class b {

    private b() {
    }

    /**
     * @return the text repeated count times, e.g. "0" and 3 give "000"; empty for count 0
     */
    public static String g(String text, int count) {
        return Strings.repeat(text, count);
    }
}
