// Stand-in for the string helper of a shrunk copy of Guava (Strings.repeat) that the formula functions call.
package com.google.a.a;

public final class b {

    private b() {
    }

    /**
     * @return the text repeated count times, e.g. "0" and 3 give "000"; empty for count 0
     */
    public static String g(String text, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("invalid count: " + count);
        }
        StringBuilder sb = new StringBuilder(text.length() * count);
        for (int i = 0; i < count; i++) {
            sb.append(text);
        }
        return sb.toString();
    }
}
