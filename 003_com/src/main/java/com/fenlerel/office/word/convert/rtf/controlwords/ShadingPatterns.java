package com.fenlerel.office.word.convert.rtf.controlwords;

/**
 * Shading pattern codes for shading given in hundredths of a percent: patterns[shading / 250], so
 * 0 gives clear, 10000 solid, and each step of 2.5 % its percentage pattern (the codes the RTF
 * writer's shading tables use).
 */
public class ShadingPatterns
{
    public static final int[] patterns = new int[]
    {
        0, 38, 15, 39, 16, 17, 18, 40, 19, 41,
        20, 42, 21, 43, 22, 23, 24, 44, 25, 45,
        26, 46, 27, 47, 28, 29, 30, 48, 31, 49,
        32, 50, 33, 51, 34, 35, 36, 52, 37, 53,
        2
    };
}
