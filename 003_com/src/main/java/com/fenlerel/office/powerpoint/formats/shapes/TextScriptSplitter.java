/*
 * Splits a text run into consecutive pieces whose characters share the same script group, looking
 * up each character's code in a table of range starts that maps to group ids. Each piece becomes a
 * ScriptRun that holds its group id and the text run that context.n builds from the piece's
 * characters.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.shape.TextContext.Run;
import com.fenlerel.util.RangeMap;

import java.util.ArrayList;

import org.apache.poi.hslf.b.ar;

public class TextScriptSplitter {

    static class ScriptRun {
        org.apache.poi.hslf.c.c textRun;
        int scriptId;
    }
    
    private static RangeMap<Integer, Integer> scriptTable;

    /**
     * Built on the first call and sorted once, after every range start has been added; later calls
     * return the same map.
     */
    public static RangeMap<Integer, Integer> getScriptTable() {
        if (scriptTable == null) {
            scriptTable = new RangeMap<Integer, Integer>();

            // first code point of each range -> script group
            scriptTable.put(0, 0);
            scriptTable.put(0x80, 0);
            scriptTable.put(0xa9, 0);
            scriptTable.put(0xb2, 0);
            scriptTable.put(0xb5, 0);
            scriptTable.put(0xd8, 0);
            scriptTable.put(0xf8, 0);
            scriptTable.put(0x590, 1);
            scriptTable.put(0x780, 1);
            scriptTable.put(0x900, 1);
            scriptTable.put(0x10a0, 0);
            scriptTable.put(0x1200, 0);
            scriptTable.put(0x13a0, 0);
            scriptTable.put(0x1d00, 0);
            scriptTable.put(0x1e00, 0);
            scriptTable.put(0x1780, 1);
            scriptTable.put(0x2000, 0);
            scriptTable.put(0x200c, 1);
            scriptTable.put(0x2010, 0);
            scriptTable.put(0x202a, 1);
            scriptTable.put(0x2030, 0);
            scriptTable.put(0x204a, 0);
            scriptTable.put(0x2670, 1);
            scriptTable.put(0x27c0, 0);
            scriptTable.put(0x3099, 2);
            scriptTable.put(0xd835, 0);
            scriptTable.put(0xf000, 3);
            scriptTable.put(0xfb00, 0);
            scriptTable.put(0xfb1d, 1);
            scriptTable.put(0xfe50, 0);

            scriptTable.sort();
        }

        return scriptTable;
    }

    /**
     * Only adjacent characters are grouped: if the table gives groups X, X, Y, X for four
     * characters, the result is three ScriptRuns holding two, one and one characters. Empty text
     * gives an empty list, and n is never called.
     */
    static ArrayList<ScriptRun> splitByScript(Run run, ar context, boolean initText) {
        RangeMap<Integer, Integer> st = getScriptTable();
        ArrayList<ScriptRun> runs = new ArrayList<ScriptRun>();

        ScriptRun srun = null;
        String c = "";

        for (int i = 0; i < run.text.length(); i++) {
            char ch = run.text.charAt(i);
            // Each UTF-16 char is looked up on its own, so the two halves of a surrogate pair are
            // looked up separately.
            RangeMap.Entry se = st.find((int) ch);
            // is a join or new run ?
            if (srun == null || srun.scriptId != (Integer) se.value) {
                if (srun != null) {
                    // finish up current run
                    srun.textRun = context.n(c, initText);                    
                    runs.add(srun);
                    c = "";
                }
                // create new scriptrun and start collecting characters for the text
                srun = new ScriptRun();
                srun.scriptId = (Integer) se.value;
            }
            c += ch;
        }

        // This is null only when the text was empty.
        if (srun != null) {
            // finish up last run
            srun.textRun = context.n(c, initText);
            runs.add(srun);
        }

        return runs;
    }
}
