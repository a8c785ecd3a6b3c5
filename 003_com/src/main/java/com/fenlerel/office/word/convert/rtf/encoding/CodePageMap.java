/*
 * Maps code page numbers and font charset numbers to charset names in two android SparseArray
 * tables, filled once by the static initializer. A lookup returns the stored name, an empty string
 * for a number listed without a name, or null for a number not listed. Callers therefore have to
 * handle both null and empty, and DecoderState.applyCodePage treats either one as a reason to use
 * its fallback decoder. Several numbers share one name, such as UnknownASCII.
 */
package com.fenlerel.office.word.convert.rtf.encoding;

import android.util.SparseArray;

public class CodePageMap
{
    /**
     * Code page number to charset name, read by getCodePageName.
     */
    private static SparseArray<String> codePageNames;
    /**
     * Font charset number to charset name, read by getFontCharsetName.
     */
    private static SparseArray<String> fontCharsetNames;

    static
    {
        codePageNames = new SparseArray<String>();
        fontCharsetNames = new SparseArray<String>();

        codePageNames.put(437, "CP437");
        codePageNames.put(708, "ASMO-708");
        codePageNames.put(709, "ASMO_449");
        // Empty-string entries keep a number listed but give callers no charset name to load.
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
        // These names go to Charset.forName like any other; where the platform has no charset by
        // that name, DecoderState.applyCodePage falls back.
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

        // Font charsets 0 and 1 share windows-1252, the charset DecoderState starts with.
        fontCharsetNames.put(0, "windows-1252");
        fontCharsetNames.put(1, "windows-1252");
        fontCharsetNames.put(2, "");
        fontCharsetNames.put(77, "macintosh");
        fontCharsetNames.put(78, "UnknownASCII");
        fontCharsetNames.put(79, "UnknownASCII");
        fontCharsetNames.put(80, "UnknownASCII");
        fontCharsetNames.put(81, "UnknownASCII");
        fontCharsetNames.put(82, "UnknownASCII");
        fontCharsetNames.put(83, "UnknownASCII");
        fontCharsetNames.put(84, "UnknownASCII");
        fontCharsetNames.put(85, "UnknownASCII");
        fontCharsetNames.put(86, "UnknownASCII");
        fontCharsetNames.put(87, "UnknownASCII");
        fontCharsetNames.put(88, "UnknownASCII");
        fontCharsetNames.put(89, "UnknownASCII");
        fontCharsetNames.put(128, "Shift_JIS");
        fontCharsetNames.put(129, "CP949");
        fontCharsetNames.put(130, "");
        fontCharsetNames.put(134, "GB2312");
        fontCharsetNames.put(136, "Big5");
        fontCharsetNames.put(161, "windows-1253");
        fontCharsetNames.put(162, "windows-1254");
        fontCharsetNames.put(163, "windows-1258");
        fontCharsetNames.put(177, "windows-1255");
        fontCharsetNames.put(178, "windows-1256");
        fontCharsetNames.put(179, "");
        fontCharsetNames.put(180, "");
        fontCharsetNames.put(181, "");
        fontCharsetNames.put(186, "windows-1257");
        fontCharsetNames.put(204, "windows-1251");
        fontCharsetNames.put(222, "CP874");
        fontCharsetNames.put(238, "windows-1250");
        fontCharsetNames.put(254, "CP437");
        fontCharsetNames.put(255, "CP850");
    }

    /**
     * Examples: 1252 returns windows-1252, 1361 returns an empty string, and 1234, which has no
     * entry, returns null.
     */
    public static String getCodePageName(int codePage)
    {
        return codePageNames.get(codePage);
    }

    /**
     * Examples: 128 returns Shift_JIS, 2 returns an empty string, and 3, which has no entry,
     * returns null.
     */
    public static String getFontCharsetName(int fontCharset)
    {
        return fontCharsetNames.get(fontCharset);
    }
}
