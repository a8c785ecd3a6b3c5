package com.fenlerel.spellchecker.core.util;

/**
 * Array copies for platform versions whose java.util.Arrays lacks copyOf.
 */
public final class Arrays {
    public static <T> T[] copyOf(T[] original, int newLength) {
        return java.util.Arrays.copyOf(original, newLength);
    }

    public static int[] copyOf(int[] original, int newLength) {
        return java.util.Arrays.copyOf(original, newLength);
    }
}
