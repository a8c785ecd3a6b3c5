/*
 * Finds occurrences of a pattern inside a range of text using the Boyer-Moore algorithm.
 * setPatternRange builds a bad-character table and, by way of a border table, a good-suffix shift
 * table. find then compares the pattern right to left at pos and jumps ahead by the larger of the
 * two shifts. Text, pattern, tables and pos persist between calls, so the pattern must be set
 * before find, and each find resumes where the previous one left pos. A volatile flag lets another
 * thread stop a find that is running.
 */
package com.fenlerel.search;

import android.util.SparseIntArray;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.exceptions.CanceledException;

public class BoyerMooreSearch
{
    protected CharSequence text;
    protected CharSequence pattern;
    protected int pos;
    protected int textEnd;
    protected int patternStart;
    protected int patternEnd;
    protected int patternLength;

    protected SparseIntArray badCharTable = new SparseIntArray();
    protected IntArrayList borderTable;
    protected IntArrayList goodSuffixTable;

    private volatile boolean cancelled;

    public void setText(CharSequence aText)
    {
        setTextRange(aText, 0, aText.length());
    }

    public void setTextRange(CharSequence aText, int start, int end)
    {
        text = aText;
        pos = start;
        textEnd = end;
    }

    public void setPosition(int aPos)
    {
        pos = aPos;
    }

    public void setPattern(CharSequence aPattern)
    {
        setPatternRange(aPattern, 0, aPattern.length());
    }

    public void setPatternRange(CharSequence aPattern, int start, int end)
    {
        pattern = aPattern;
        patternStart = start;
        patternEnd = end;
        patternLength = end - start;
        int tableSize = patternLength + 1;

        if (borderTable == null)
            borderTable = new IntArrayList(tableSize);
        // borderTable needs no clearing, because buildBorderTable writes every index from
        // patternLength down to 0.
        borderTable.setSize(tableSize);


        if (goodSuffixTable == null)
        {
            goodSuffixTable = new IntArrayList(tableSize);
            goodSuffixTable.setSize(tableSize);
        }
        else
        {
            // Zero marks an unset shift in both build passes, so entries kept from an earlier
            // pattern must be reset to zero first.
            goodSuffixTable.setSize(tableSize);
            for (int i = tableSize; i > 0;)
                goodSuffixTable.set(--i, 0);
        }

        buildTables();
    }

    private void buildBadCharTable()
    {
        badCharTable.clear();
        for (int i = patternStart; i < patternEnd; ++i)
        {
            char c = pattern.charAt(i);
            // Later occurrences overwrite earlier ones, so each character maps to one past its
            // last index in the pattern. Characters that do not appear in the pattern read as 0.
            badCharTable.put(c, i + 1);
        }
    }

    private void buildBorderTable()
    {
        int i = patternLength;
        int j = patternLength + 1;
        borderTable.set(i, j);

        while (i > 0)
        {
            while (j <= patternLength
                && pattern.charAt(patternStart + i - 1) != pattern.charAt(patternStart + j - 1))
            {
                if (goodSuffixTable.get(j) == 0)
                    goodSuffixTable.set(j, j - i);

                j = borderTable.get(j);
            }
            borderTable.set(--i, --j);
        }
    }

    private void buildGoodSuffixTable()
    {
        int j = borderTable.get(0);

        for (int i = 0; i <= patternLength; ++i)
        {
            if (goodSuffixTable.get(i) == 0)
                goodSuffixTable.set(i, j);

            if (i == j)
                j = borderTable.get(j);
        }
    }

    private void buildTables()
    {
        buildBadCharTable();
        buildBorderTable();
        buildGoodSuffixTable();
    }

    public int find()
    {
        int ret = -1;
        while (pos <= textEnd - patternLength)
        {
            // The flag is checked once per alignment; the exception leaves pos at the alignment
            // being tried.
            if (cancelled)
                throw new CanceledException();
            int j = patternLength - 1;

            while (j >= 0 && pattern.charAt(j + patternStart) == text.charAt(pos + j))
                --j;

            if (j < 0)
            {
                ret = pos;
                // Shifting by goodSuffixTable[0] lets the next call report overlapping matches.
                // Example: a pattern of two equal characters gets the shifts [1, 1, 2], so pos
                // moves on by 1. An empty pattern gets [1] and matches at every position.
                pos += goodSuffixTable.get(0);
                break;
            }
            else
                pos += Math.max(goodSuffixTable.get(j + 1),
                    j - badCharTable.get(text.charAt(pos + j)));
        }
        return ret;

    }

    public CharSequence getPattern()
    {
        return pattern;
    }

    public void cancel()
    {
        this.cancelled = true;
    }

    public void clearCancel()
    {
        this.cancelled = false;
    }
}
