/*
 * Splits a list entry's text into runs of consecutive characters that share a script code, taken
 * from a lookup table keyed by character value. The table is built on first use and shared by all
 * calls; each run's text object comes from the factory's v method.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.drawing.lists.ListEntry;
import com.fenlerel.util.TimeKeyList;

import java.util.ArrayList;

import org.apache.poi.hslf.model.ar;

public class TextRunSplitter
{
    /**
     * Built by getScriptRanges on first call and then reused.
     */
    private static TimeKeyList<Integer, Integer> scriptRanges;

    public static TimeKeyList<Integer, Integer> getScriptRanges()
    {
        if (scriptRanges == null)
        {
            // Keys are char values and values are script codes; sort runs after every put.
            scriptRanges = new TimeKeyList();
            scriptRanges.put(0, 0);
            scriptRanges.put(0x80, 0);
            scriptRanges.put(0xA9, 0);
            scriptRanges.put(0xB2, 0);
            scriptRanges.put(0xB5, 0);
            scriptRanges.put(0xD8, 0);
            scriptRanges.put(0xF8, 0);
            scriptRanges.put(0x590, 1);
            scriptRanges.put(0x780, 1);
            scriptRanges.put(0x900, 1);
            scriptRanges.put(0x10A0, 0);
            scriptRanges.put(0x1200, 0);
            scriptRanges.put(0x13A0, 0);
            scriptRanges.put(0x1D00, 0);
            scriptRanges.put(0x1E00, 0);
            scriptRanges.put(0x1780, 1);
            scriptRanges.put(0x2000, 0);
            scriptRanges.put(0x200C, 1);
            scriptRanges.put(0x2010, 0);
            scriptRanges.put(0x202A, 1);
            scriptRanges.put(0x2030, 0);
            scriptRanges.put(0x204A, 0);
            scriptRanges.put(0x2670, 1);
            scriptRanges.put(0x27C0, 0);
            scriptRanges.put(0x3099, 2);
            scriptRanges.put(0xD835, 0);
            scriptRanges.put(0xF000, 3);
            scriptRanges.put(0xFB00, 0);
            scriptRanges.put(0xFB1D, 1);
            scriptRanges.put(0xFE50, 0);
            scriptRanges.sort();
        }
        return scriptRanges;
    }

    /**
     * Walks the text one char at a time and starts a new run whenever the looked-up code differs
     * from the current run's, closing the previous run first. If the characters map to codes 0, 0,
     * 1, the result is two runs: the first two characters with code 0 and the third with code 1.
     * Empty text yields an empty list.
     */
    public static ArrayList<TextRun2> splitRuns(final ListEntry entry, ar factory, boolean useText)
    {
        TimeKeyList<Integer, Integer> scriptRanges = getScriptRanges();
        ArrayList<TextRun2> runs = new ArrayList<TextRun2>();
        TextRun2 current = null;
        String str = "";
        for (int i = 0; i < entry.text.length(); i++)
        {
            char ch = entry.text.charAt(i);
            // Looked up by the char's UTF-16 value, so each half of a surrogate pair is looked up
            // on its own.
            TimeKeyList.Keyframe key = scriptRanges.find((int)ch);
            if (current == null || current.scriptCode != (int)(Integer)key.value)
            {
                if (current != null)
                {
                    current.text = factory.v(str, useText);
                    runs.add(current);
                    str = "";
                }
                current = new TextRun2();
                current.scriptCode = (Integer)key.value;
            }
            str += ch;
        }
        // Closes the last run, which the loop never adds.
        if (current != null)
        {
            current.text = factory.v(str, useText);
            runs.add(current);
        }
        return runs;
    }

    /**
     * One run: the factory's text and the code shared by all its characters.
     */
    public static class TextRun2
    {
        public org.apache.poi.hslf.b.i text;
        public int scriptCode;
    }
}
