/*
 * Maps integers to Java charset names through two static tables, one keyed by code page number and
 * one by legacy charset index. Both tables are filled once in the static initializer and only read
 * afterwards. A lookup returns null for a key that is absent and an empty string for a key that is
 * listed without a name. RtfDocumentSettings.setCharsetByCode handles both of these cases by
 * switching to its fallback decoder.
 */
package com.fenlerel.office.word.convert.rtf.encoding;

import android.util.SparseArray;

public class CodePages {
    /**
     * Keys are code page numbers such as 1252, each mapped to the name passed to Charset.forName.
     */
    private static SparseArray<String> codePageNames;

    private static SparseArray<String> legacyCharsetNames;

    static
    {
        codePageNames = new SparseArray<>();
        codePageNames.put(437, "CP437");
        codePageNames.put(708, "ASMO-708");
        codePageNames.put(709, "ASMO_449");
        // An empty name keeps a code known while giving it no charset, so callers must check for
        // length zero as well as null.
        codePageNames.put(710, "");
        codePageNames.put(711, "");
        codePageNames.put(720, "CP720");
        codePageNames.put(819, "ISO-8859-1");
        codePageNames.put(850, "CP850");
        codePageNames.put(852, "CP852");
        codePageNames.put(860, "CP860");
        codePageNames.put(862, "CP862");
        codePageNames.put(863, "CP863");
        codePageNames.put(864, "CP864");
        codePageNames.put(865, "CP865");
        codePageNames.put(866, "CP866");
        codePageNames.put(874, "CP874");
        codePageNames.put(932, "CP932");
        codePageNames.put(936, "CP936");
        codePageNames.put(949, "CP949");
        codePageNames.put(950, "CP950");
        codePageNames.put(1250, "windows-1250");
        codePageNames.put(1251, "windows-1251");
        codePageNames.put(1252, "windows-1252");
        codePageNames.put(1253, "windows-1253");
        codePageNames.put(1254, "windows-1254");
        codePageNames.put(1255, "windows-1255");
        codePageNames.put(1256, "windows-1256");
        codePageNames.put(1257, "windows-1257");
        codePageNames.put(1258, "windows-1258");
        codePageNames.put(1361, "");
        codePageNames.put(10000, "macintosh");
        // Several codes share this one name, so a name cannot be mapped back to a unique code.
        codePageNames.put(10001, "UnknownASCII");
        codePageNames.put(10004, "UnknownASCII");
        codePageNames.put(10005, "UnknownASCII");
        codePageNames.put(10006, "UnknownASCII");
        codePageNames.put(10007, "UnknownASCII");
        codePageNames.put(10029, "UnknownASCII");
        codePageNames.put(10081, "UnknownASCII");
        codePageNames.put(57002, "");
        codePageNames.put(57003, "");
        codePageNames.put(57004, "");
        codePageNames.put(57005, "");
        codePageNames.put(57006, "");
        codePageNames.put(57007, "");
        codePageNames.put(57008, "");
        codePageNames.put(57009, "");
        codePageNames.put(57010, "");
        codePageNames.put(57011, "");

        // Keys here are single-byte charset indexes from 0 to 255, a range separate from the code
        // page numbers.
        legacyCharsetNames = new SparseArray<>();
        // Indexes 0 and 1 both resolve to windows-1252.
        legacyCharsetNames.put(0, "windows-1252");
        legacyCharsetNames.put(1, "windows-1252");
        legacyCharsetNames.put(2, "");
        legacyCharsetNames.put(77, "macintosh");
        legacyCharsetNames.put(78, "UnknownASCII");
        legacyCharsetNames.put(79, "UnknownASCII");
        legacyCharsetNames.put(80, "UnknownASCII");
        legacyCharsetNames.put(81, "UnknownASCII");
        legacyCharsetNames.put(82, "UnknownASCII");
        legacyCharsetNames.put(83, "UnknownASCII");
        legacyCharsetNames.put(84, "UnknownASCII");
        legacyCharsetNames.put(85, "UnknownASCII");
        legacyCharsetNames.put(86, "UnknownASCII");
        legacyCharsetNames.put(87, "UnknownASCII");
        legacyCharsetNames.put(88, "UnknownASCII");
        legacyCharsetNames.put(89, "UnknownASCII");
        legacyCharsetNames.put(128, "Shift_JIS");
        legacyCharsetNames.put(129, "CP949");
        legacyCharsetNames.put(130, "");
        legacyCharsetNames.put(134, "GB2312");
        legacyCharsetNames.put(136, "Big5");
        legacyCharsetNames.put(161, "windows-1253");
        legacyCharsetNames.put(162, "windows-1254");
        legacyCharsetNames.put(163, "windows-1258");
        legacyCharsetNames.put(177, "windows-1255");
        legacyCharsetNames.put(178, "windows-1256");
        legacyCharsetNames.put(179, "");
        legacyCharsetNames.put(180, "");
        legacyCharsetNames.put(181, "");
        legacyCharsetNames.put(186, "windows-1257");
        legacyCharsetNames.put(204, "windows-1251");
        legacyCharsetNames.put(222, "CP874");
        legacyCharsetNames.put(238, "windows-1250");
        legacyCharsetNames.put(254, "CP437");
        legacyCharsetNames.put(255, "CP850");
    }

    public static String getCodePageName(int code)
    {
        // Returns null for any code absent from the table, such as 1200, and an empty string for
        // listed codes like 57002.
        return codePageNames.get(code);
    }

    public static String getLegacyCharsetName(int code)
    {
        // Follows the same contract: null for an absent index and an empty string for entries such
        // as 2 or 130.
        return legacyCharsetNames.get(code);
    }
}
