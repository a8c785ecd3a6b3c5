/*
 * Picks a transition type and variant from a fixed table, indexed by system uptime.
 */
package com.fenlerel.office.powerpoint.animations;

import android.os.SystemClock;

public class TransitionPicker2
{
    // Each row holds a transition type followed by the variants it may be shown with.
    private static final int[][] transitionTable = {
        {2, 1, 0}, {3, 0, 1},
        {27, 0},
        {21, 0, 1},
        {4, 0, 1, 2, 3,  0, 4, 5, 6, 7},
        {0, 0, 1}, {17, 0}, {5, 0},
        {23, 0}, {6, 0}, {22, 0}, {18, 0},
        {7, 0, 1, 2, 3, 4, 5, 6, 7},
        {20, 0, 1, 2, 3}, {8, 0, 1}, {13, 0, 1, 2, 3},
        {9, 6, 4, 7, 5}, {19, 0},
        {26, 1, 2, 3, 4, 8},
        {10, 0, 1, 2, 3},
        {11, 0, 1}
    };

    public static class TransitionInfo
    {
        public int _type;
        public byte variant;
    }

    private TransitionInfo info = new TransitionInfo();

    public TransitionInfo pickTransition()
    {
        // Both indices come from uptime. At 1000 ms with 21 rows, row 13 {20, 0, 1, 2, 3} is
        // chosen, and 1000 % 4 + 1 = 1 selects variant 0; adding 1 skips the type in slot 0.
        int i = (int) (SystemClock.uptimeMillis() % transitionTable.length);
        int[] t = transitionTable[i];
        int v = (int) (SystemClock.uptimeMillis() % (t.length - 1)) + 1;

        info._type = t[0];
        info.variant = (byte) t[v];

        // The same TransitionInfo is reused, so each call overwrites what the previous call
        // returned.
        return info;
    }
}
