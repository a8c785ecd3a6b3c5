/*
 * Classifies a code point's writing direction from a fixed table of inclusive code-point ranges,
 * each flagged right-to-left or not. getDirection binary-searches that table for the first range
 * whose end is not below the code point, then reports 1 or 2 from the range's flag, or 0 when the
 * point lies outside every range. hasConflictingDirection builds on getDirection to tell whether a
 * code point's own strong direction differs from a direction supplied by the caller. The shown
 * code only reads the table and keeps no other state, so the two methods can be called in any
 * order and any number of times.
 */
package com.fenlerel;

/**
 * Each instance builds its own range table, because ranges is an instance field set by its
 * initializer, so every new classifier allocates a full copy of the table.
 */
public class BidiClassifier
{
	// returns 1 for a left-to-right character, 2 for a right-to-left one and 0 if it has no strong direction
	public int getDirection(int ch)
	{
        // a and b are inclusive bounds of the search window over the table. The search discards
        // halves by comparing only _end with ch, so the table must stay sorted by ascending _end
        // with no overlaps. It must also hold at least one entry: with an empty table b would be
        // -1, mid would be -1 and the later ranges[mid] access would throw.
        int a = 0, b = ranges.length - 1;

        // mid is computed before the loop as well as inside it, so that when the loop ends it
        // already holds the final index where a equals b. With a and b never above the table
        // length, a + b cannot overflow.
        int mid = (a + b) >> 1;
        // Every range before a has an _end below ch, and the range at b either has an _end at or
        // above ch or is the last range. Each pass shrinks the window, so the loop ends with a ==
        // b after a number of passes logarithmic in the table size.
        while (a < b)
        {
            // A range that ends below ch cannot hold it, and neither can any range before it, so
            // the window moves past mid. Otherwise mid itself is still a candidate, which is why b
            // becomes mid and not mid - 1.
            if (ranges[mid]._end < ch)
                a = mid + 1;
            else
                b = mid;
            mid = (a + b) >> 1;
        }

        // mid is now the first range whose end is at or above ch, or the last range if ch is above
        // every end. Example: for ch 0x3a the search stops at index 1, the range 0x41 to 0x5a,
        // because index 0 ends at 0x39. contains then fails since 0x3a is below 0x41, so ch falls
        // in the gap between the two ranges.
        if (ranges[mid].contains(ch))
            return ranges[mid].rtl ?
                2 : 1;

        // The following range is tested too. The length check stops this from reading past the end
        // of the array when mid is the last index, which is where the search stops for any ch
        // above 0x10fffd.
        if (mid + 1 < ranges.length && ranges[mid + 1].contains(ch))
            return ranges[mid + 1].rtl ?
                2 : 1;
        // Reached for code points in a gap between ranges, below the first range's start of 0x30
        // (negative input included), or above the last range's end. Any code point the table does
        // not list therefore counts as having no strong direction.
        return 0;
	}

	/**
	 * Returns true only when ch has a strong direction and that direction differs from
	 * guestDirection. Example: guestDirection 2 and ch 0x30, which lies in the first left-to-right
	 * range, gives a host direction of 1; 1 differs from 2 and is not 0, so the result is true. A
	 * guestDirection of 0 conflicts with every strongly directed character, while a ch with no
	 * strong direction never conflicts with anything.
	 */
	public boolean hasConflictingDirection(int ch, int guestDirection)
	{
        // Every table entry below 0x5be is left-to-right, so for such a ch getDirection can only
        // return 1 or 0. Neither value conflicts with a left-to-right guest, so this early return
        // gives the same result as the full check without running the binary search.
        if (guestDirection == 1 && ch < 0x5be)
            return false;

        int hostDirection = getDirection(ch);
	    return hostDirection != guestDirection &&
            hostDirection != 0;
	}

    // sorted, non-overlapping ranges of characters with a strong direction
    protected final CharRange[] ranges = new CharRange[]
    {
        new CharRange(0x00030, 0x00039, false),
        new CharRange(0x00041, 0x0005a, false),
        new CharRange(0x00061, 0x0007a, false),
        new CharRange(0x000aa, 0x000aa, false),
        new CharRange(0x000b2, 0x000b3, false),
        new CharRange(0x000b5, 0x000b5, false),
        new CharRange(0x000b9, 0x000ba, false),
        new CharRange(0x000c0, 0x000d6, false),
        new CharRange(0x000d8, 0x000f6, false),
        new CharRange(0x000f8, 0x002b8, false),
        new CharRange(0x002bb, 0x002c1, false),
        new CharRange(0x002d0, 0x002d1, false),
        new CharRange(0x002e0, 0x002e4, false),
        new CharRange(0x002ee, 0x002ee, false),
        new CharRange(0x00370, 0x00373, false),
        new CharRange(0x00376, 0x0037d, false),
        new CharRange(0x00386, 0x00386, false),
        new CharRange(0x00388, 0x003f5, false),
        new CharRange(0x003f7, 0x00482, false),
        new CharRange(0x0048a, 0x00589, false),
        new CharRange(0x005be, 0x005be, true),
        new CharRange(0x005c0, 0x005c0, true),
        new CharRange(0x005c3, 0x005c3, true),
        new CharRange(0x005c6, 0x005c6, true),
        new CharRange(0x005d0, 0x00603, true),
        new CharRange(0x00608, 0x00608, true),
        new CharRange(0x0060b, 0x0060b, true),
        new CharRange(0x0060d, 0x0060d, true),
        new CharRange(0x0061b, 0x0064a, true),
        new CharRange(0x00660, 0x00669, true),
        new CharRange(0x0066b, 0x0066f, true),
        new CharRange(0x00671, 0x006d5, true),
        new CharRange(0x006dd, 0x006dd, true),
        new CharRange(0x006e5, 0x006e6, true),
        new CharRange(0x006ee, 0x006ef, true),
        new CharRange(0x006f0, 0x006f9, false),
        new CharRange(0x006fa, 0x0070d, true),
        new CharRange(0x00710, 0x00710, true),
        new CharRange(0x00712, 0x0072f, true),
        new CharRange(0x0074d, 0x007a5, true),
        new CharRange(0x007b1, 0x007ea, true),
        new CharRange(0x007f4, 0x007f5, true),
        new CharRange(0x007fa, 0x00815, true),
        new CharRange(0x0081a, 0x0081a, true),
        new CharRange(0x00824, 0x00824, true),
        new CharRange(0x00828, 0x00828, true),
        new CharRange(0x00830, 0x0083e, true),
        new CharRange(0x00903, 0x00939, false),
        new CharRange(0x0093d, 0x00940, false),
        new CharRange(0x00949, 0x0094c, false),
        new CharRange(0x0094e, 0x00950, false),
        new CharRange(0x00958, 0x00961, false),
        new CharRange(0x00964, 0x0097f, false),
        new CharRange(0x00982, 0x009b9, false),
        new CharRange(0x009bd, 0x009c0, false),
        new CharRange(0x009c7, 0x009cc, false),
        new CharRange(0x009ce, 0x009e1, false),
        new CharRange(0x009e6, 0x009f1, false),
        new CharRange(0x009f4, 0x009fa, false),
        new CharRange(0x00a03, 0x00a39, false),
        new CharRange(0x00a3e, 0x00a40, false),
        new CharRange(0x00a59, 0x00a6f, false),
        new CharRange(0x00a72, 0x00a74, false),
        new CharRange(0x00a83, 0x00ab9, false),
        new CharRange(0x00abd, 0x00ac0, false),
        new CharRange(0x00ac9, 0x00acc, false),
        new CharRange(0x00ad0, 0x00ae1, false),
        new CharRange(0x00ae6, 0x00aef, false),
        new CharRange(0x00b02, 0x00b39, false),
        new CharRange(0x00b3d, 0x00b3e, false),
        new CharRange(0x00b40, 0x00b40, false),
        new CharRange(0x00b47, 0x00b4c, false),
        new CharRange(0x00b57, 0x00b61, false),
        new CharRange(0x00b66, 0x00b71, false),
        new CharRange(0x00b83, 0x00bbf, false),
        new CharRange(0x00bc1, 0x00bcc, false),
        new CharRange(0x00bd0, 0x00bf2, false),
        new CharRange(0x00c01, 0x00c3d, false),
        new CharRange(0x00c41, 0x00c44, false),
        new CharRange(0x00c58, 0x00c61, false),
        new CharRange(0x00c66, 0x00c6f, false),
        new CharRange(0x00c7f, 0x00cb9, false),
        new CharRange(0x00cbd, 0x00ccb, false),
        new CharRange(0x00cd5, 0x00ce1, false),
        new CharRange(0x00ce6, 0x00cef, false),
        new CharRange(0x00d02, 0x00d40, false),
        new CharRange(0x00d46, 0x00d4c, false),
        new CharRange(0x00d57, 0x00d61, false),
        new CharRange(0x00d66, 0x00dc6, false),
        new CharRange(0x00dcf, 0x00dd1, false),
        new CharRange(0x00dd8, 0x00e30, false),
        new CharRange(0x00e32, 0x00e33, false),
        new CharRange(0x00e40, 0x00e46, false),
        new CharRange(0x00e4f, 0x00eb0, false),
        new CharRange(0x00eb2, 0x00eb3, false),
        new CharRange(0x00ebd, 0x00ec6, false),
        new CharRange(0x00ed0, 0x00f17, false),
        new CharRange(0x00f1a, 0x00f34, false),
        new CharRange(0x00f36, 0x00f36, false),
        new CharRange(0x00f38, 0x00f38, false),
        new CharRange(0x00f3e, 0x00f6c, false),
        new CharRange(0x00f7f, 0x00f7f, false),
        new CharRange(0x00f85, 0x00f85, false),
        new CharRange(0x00f88, 0x00f8b, false),
        new CharRange(0x00fbe, 0x00fc5, false),
        new CharRange(0x00fc7, 0x0102c, false),
        new CharRange(0x01031, 0x01031, false),
        new CharRange(0x01038, 0x01038, false),
        new CharRange(0x0103b, 0x0103c, false),
        new CharRange(0x0103f, 0x01057, false),
        new CharRange(0x0105a, 0x0105d, false),
        new CharRange(0x01061, 0x01070, false),
        new CharRange(0x01075, 0x01081, false),
        new CharRange(0x01083, 0x01084, false),
        new CharRange(0x01087, 0x0108c, false),
        new CharRange(0x0108e, 0x0109c, false),
        new CharRange(0x0109e, 0x0135a, false),
        new CharRange(0x01360, 0x0138f, false),
        new CharRange(0x013a0, 0x013f4, false),
        new CharRange(0x01401, 0x0167f, false),
        new CharRange(0x01681, 0x0169a, false),
        new CharRange(0x016a0, 0x01711, false),
        new CharRange(0x01720, 0x01731, false),
        new CharRange(0x01735, 0x01751, false),
        new CharRange(0x01760, 0x01770, false),
        new CharRange(0x01780, 0x017b6, false),
        new CharRange(0x017be, 0x017c5, false),
        new CharRange(0x017c7, 0x017c8, false),
        new CharRange(0x017d4, 0x017da, false),
        new CharRange(0x017dc, 0x017dc, false),
        new CharRange(0x017e0, 0x017e9, false),
        new CharRange(0x01810, 0x018a8, false),
        new CharRange(0x018aa, 0x0191c, false),
        new CharRange(0x01923, 0x01926, false),
        new CharRange(0x01929, 0x01931, false),
        new CharRange(0x01933, 0x01938, false),
        new CharRange(0x01946, 0x019da, false),
        new CharRange(0x01a00, 0x01a16, false),
        new CharRange(0x01a19, 0x01a55, false),
        new CharRange(0x01a57, 0x01a57, false),
        new CharRange(0x01a61, 0x01a61, false),
        new CharRange(0x01a63, 0x01a64, false),
        new CharRange(0x01a6d, 0x01a72, false),
        new CharRange(0x01a80, 0x01aad, false),
        new CharRange(0x01b04, 0x01b33, false),
        new CharRange(0x01b35, 0x01b35, false),
        new CharRange(0x01b3b, 0x01b3b, false),
        new CharRange(0x01b3d, 0x01b41, false),
        new CharRange(0x01b43, 0x01b6a, false),
        new CharRange(0x01b74, 0x01b7c, false),
        new CharRange(0x01b82, 0x01ba1, false),
        new CharRange(0x01ba6, 0x01ba7, false),
        new CharRange(0x01baa, 0x01c2b, false),
        new CharRange(0x01c34, 0x01c35, false),
        new CharRange(0x01c3b, 0x01c7f, false),
        new CharRange(0x01cd3, 0x01cd3, false),
        new CharRange(0x01ce1, 0x01ce1, false),
        new CharRange(0x01ce9, 0x01cec, false),
        new CharRange(0x01cee, 0x01dbf, false),
        new CharRange(0x01e00, 0x01fbc, false),
        new CharRange(0x01fbe, 0x01fbe, false),
        new CharRange(0x01fc2, 0x01fcc, false),
        new CharRange(0x01fd0, 0x01fdb, false),
        new CharRange(0x01fe0, 0x01fec, false),
        new CharRange(0x01ff2, 0x01ffc, false),
        new CharRange(0x0200e, 0x0200e, false),
        new CharRange(0x0200f, 0x0200f, true),
        new CharRange(0x0202a, 0x0202a, false),
        new CharRange(0x0202b, 0x0202b, true),
        new CharRange(0x0202d, 0x0202d, false),
        new CharRange(0x0202e, 0x0202e, true),
        new CharRange(0x02070, 0x02079, false),
        new CharRange(0x0207f, 0x02089, false),
        new CharRange(0x02090, 0x02094, false),
        new CharRange(0x02102, 0x02102, false),
        new CharRange(0x02107, 0x02107, false),
        new CharRange(0x0210a, 0x02113, false),
        new CharRange(0x02115, 0x02115, false),
        new CharRange(0x02119, 0x0211d, false),
        new CharRange(0x02124, 0x02124, false),
        new CharRange(0x02126, 0x02126, false),
        new CharRange(0x02128, 0x02128, false),
        new CharRange(0x0212a, 0x0212d, false),
        new CharRange(0x0212f, 0x02139, false),
        new CharRange(0x0213c, 0x0213f, false),
        new CharRange(0x02145, 0x02149, false),
        new CharRange(0x0214e, 0x0214f, false),
        new CharRange(0x02160, 0x02188, false),
        new CharRange(0x02336, 0x0237a, false),
        new CharRange(0x02395, 0x02395, false),
        new CharRange(0x02488, 0x024e9, false),
        new CharRange(0x026ac, 0x026ac, false),
        new CharRange(0x02800, 0x028ff, false),
        new CharRange(0x02c00, 0x02ce4, false),
        new CharRange(0x02ceb, 0x02cee, false),
        new CharRange(0x02d00, 0x02dde, false),
        new CharRange(0x03005, 0x03007, false),
        new CharRange(0x03021, 0x03029, false),
        new CharRange(0x03031, 0x03035, false),
        new CharRange(0x03038, 0x0303c, false),
        new CharRange(0x03041, 0x03096, false),
        new CharRange(0x0309d, 0x0309f, false),
        new CharRange(0x030a1, 0x030fa, false),
        new CharRange(0x030fc, 0x031b7, false),
        new CharRange(0x031f0, 0x0321c, false),
        new CharRange(0x03220, 0x0324f, false),
        new CharRange(0x03260, 0x0327b, false),
        new CharRange(0x0327f, 0x032b0, false),
        new CharRange(0x032c0, 0x032cb, false),
        new CharRange(0x032d0, 0x03376, false),
        new CharRange(0x0337b, 0x033dd, false),
        new CharRange(0x033e0, 0x033fe, false),
        new CharRange(0x03400, 0x04db5, false),
        new CharRange(0x04e00, 0x0a48c, false),
        new CharRange(0x0a4d0, 0x0a60c, false),
        new CharRange(0x0a610, 0x0a66e, false),
        new CharRange(0x0a680, 0x0a6ef, false),
        new CharRange(0x0a6f2, 0x0a6f7, false),
        new CharRange(0x0a722, 0x0a787, false),
        new CharRange(0x0a789, 0x0a801, false),
        new CharRange(0x0a803, 0x0a805, false),
        new CharRange(0x0a807, 0x0a80a, false),
        new CharRange(0x0a80c, 0x0a824, false),
        new CharRange(0x0a827, 0x0a827, false),
        new CharRange(0x0a830, 0x0a837, false),
        new CharRange(0x0a840, 0x0a873, false),
        new CharRange(0x0a880, 0x0a8c3, false),
        new CharRange(0x0a8ce, 0x0a8d9, false),
        new CharRange(0x0a8f2, 0x0a925, false),
        new CharRange(0x0a92e, 0x0a946, false),
        new CharRange(0x0a952, 0x0a97c, false),
        new CharRange(0x0a983, 0x0a9b2, false),
        new CharRange(0x0a9b4, 0x0a9b5, false),
        new CharRange(0x0a9ba, 0x0a9bb, false),
        new CharRange(0x0a9bd, 0x0aa28, false),
        new CharRange(0x0aa2f, 0x0aa30, false),
        new CharRange(0x0aa33, 0x0aa34, false),
        new CharRange(0x0aa40, 0x0aa42, false),
        new CharRange(0x0aa44, 0x0aa4b, false),
        new CharRange(0x0aa4d, 0x0aaaf, false),
        new CharRange(0x0aab1, 0x0aab1, false),
        new CharRange(0x0aab5, 0x0aab6, false),
        new CharRange(0x0aab9, 0x0aabd, false),
        new CharRange(0x0aac0, 0x0aac0, false),
        new CharRange(0x0aac2, 0x0abe4, false),
        new CharRange(0x0abe6, 0x0abe7, false),
        new CharRange(0x0abe9, 0x0abec, false),
        new CharRange(0x0abf0, 0x0fb17, false),
        new CharRange(0x0fb1d, 0x0fb1d, true),
        new CharRange(0x0fb1f, 0x0fb28, true),
        new CharRange(0x0fb2a, 0x0fd3d, true),
        new CharRange(0x0fd50, 0x0fdfc, true),
        new CharRange(0x0fe70, 0x0fefc, true),
        new CharRange(0x0ff10, 0x0ff19, false),
        new CharRange(0x0ff21, 0x0ff3a, false),
        new CharRange(0x0ff41, 0x0ff5a, false),
        new CharRange(0x0ff66, 0x0ffdc, false),
        new CharRange(0x10000, 0x10100, false),
        new CharRange(0x10102, 0x1013f, false),
        new CharRange(0x101d0, 0x101fc, false),
        new CharRange(0x10280, 0x104a9, false),
        new CharRange(0x10800, 0x1091b, true),
        new CharRange(0x10920, 0x10a00, true),
        new CharRange(0x10a10, 0x10a33, true),
        new CharRange(0x10a40, 0x10b35, true),
        new CharRange(0x10b40, 0x10e7e, true),
        new CharRange(0x11082, 0x110b2, false),
        new CharRange(0x110b7, 0x110b8, false),
        new CharRange(0x110bb, 0x1d166, false),
        new CharRange(0x1d16a, 0x1d172, false),
        new CharRange(0x1d183, 0x1d184, false),
        new CharRange(0x1d18c, 0x1d1a9, false),
        new CharRange(0x1d1ae, 0x1d1dd, false),
        new CharRange(0x1d360, 0x1d6da, false),
        new CharRange(0x1d6dc, 0x1d714, false),
        new CharRange(0x1d716, 0x1d74e, false),
        new CharRange(0x1d750, 0x1d788, false),
        new CharRange(0x1d78a, 0x1d7c2, false),
        new CharRange(0x1d7c4, 0x1d7ff, false),
        new CharRange(0x1f100, 0x2fa1d, false),
        new CharRange(0xf0000, 0x10fffd, false)
    };

    /**
     * One inclusive span of code points that share a direction. getDirection and contains read its
     * fields directly rather than through accessors.
     */
    protected static class CharRange
    {
        /**
         * _start and _end are inclusive bounds. Within the table each range must begin after the
         * previous one ends, or the binary search in getDirection can land on the wrong entry.
         */
        protected int _start = 0;
        protected int _end = 0;
        /**
         * true marks the range right-to-left, which getDirection reports as 2; false marks it
         * left-to-right, reported as 1.
         */
        protected boolean rtl = false;

        /**
         * Stores the bounds as given and does not check that m_start is at most m_end. A reversed
         * pair makes contains false for every input.
         */
        protected CharRange(int m_start, int m_end, boolean rtl)
        {
            _start = m_start;
            _end = m_end;
            this.rtl = rtl;
        }

        protected boolean contains(int ch)
        {
            // Both ends are included, so a one-point range such as 0x5be to 0x5be holds exactly
            // that code point.
            return (ch >= _start && ch <= _end);
        }
    }
}
