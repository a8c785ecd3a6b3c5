/*
 * Static helpers that turn DOCX and VML attribute strings into numbers and store them in
 * HashMapElementProperties under a caller-given id. Lengths become EMU or twips from a unit
 * suffix, fractions come from fixed-point, percent or plain decimal text, and keywords and colors
 * become integer codes through lookup tables built in static initializers from DocxTagNames
 * arrays. The set methods return without storing anything when the input is null. Parse failures
 * fall back to defaults: stack traces are printed when DebugFlags.DEBUG is set, and the assert
 * statements fail only when assertions are enabled.
 */
package com.fenlerel.office.word.convert.docx.shapes.vml.parsing;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;

import java.util.ArrayList;
import java.util.HashMap;

public class ValueParser
{
    public static Integer toEmu(String value)
    {
        return toEmuOrDefault(value, 0);
    }

    /**
     * A null value gives null, not def. For suffixed values, (int) truncates toward zero: "2pt"
     * gives 2 × 12700 = 25400 and "1.5in" gives 1371600. def is used only for unsuffixed text that
     * fails to parse; a bad number before a suffix falls back to 0 through parseDouble.
     */
    public static Integer toEmuOrDefault(String value, int def)
    {
        if (value == null)
            return null;

        if (value.endsWith("pt"))
            return Integer.valueOf((int) (parseDouble(value.substring(0, value.length() - 2)) * 12700.0));

        if (value.endsWith("in"))
            return Integer.valueOf((int) (parseDouble(value.substring(0, value.length() - 2)) * 914400.0));

        if (value.endsWith("cm"))
            return Integer.valueOf((int) (parseDouble(value.substring(0, value.length() - 2)) * 360000.0));

        if (value.endsWith("mm"))
            return Integer.valueOf((int) (parseDouble(value.substring(0, value.length() - 2)) * 36000.0));

        if (value.endsWith("px"))
            return Integer.valueOf(UnitConverter.pixelsToEmu(parseInt(value.substring(0, value.length() - 2)), 160));

        return Integer.valueOf((int) parseDoubleOrDefault(value, def));
    }

    public static Integer toTwips(String value)
    {
        return toTwipsOrDefault(value, 0);
    }

    /**
     * Uses the same suffixes as toEmuOrDefault, dividing the EMU figure by 635 EMU per twip: "1in"
     * gives 914400 / 635 = 1440, and "2.54cm" also gives 1440. Points and pixels go through
     * UnitConverter instead.
     */
    public static Integer toTwipsOrDefault(String value, int def)
    {
        if (value == null)
            return null;

        if (value.endsWith("pt"))
            return Integer.valueOf(UnitConverter.pointsToTwips(parseDouble(value.substring(0, value.length() - 2))));

        if (value.endsWith("in"))
            return Integer.valueOf((int) (parseDouble(value.substring(0, value.length() - 2)) * 914400.0 / 635.0));

        if (value.endsWith("cm"))
            return Integer.valueOf((int) (parseDouble(value.substring(0, value.length() - 2)) * 360000.0 / 635.0));

        if (value.endsWith("mm"))
            return Integer.valueOf((int) (parseDouble(value.substring(0, value.length() - 2)) * 36000.0 / 635.0));

        if (value.endsWith("px"))
            return Integer.valueOf(UnitConverter.pixelsToTwips(parseInt(value.substring(0, value.length() - 2)), 160));

        return Integer.valueOf((int) parseDoubleOrDefault(value, def));
    }

    public static Integer toEmuValue(String value)
    {
        return toEmu(value).intValue();
    }

    /**
     * Only the first entry of the list is used, so a non-null list has to contain at least one
     * element.
     */
    public static void setEmuPropertyFromList(ArrayList<String> value, HashMapElementProperties properties, int propID)
    {
        if (value != null)
            setEmuProperty(value.get(0), properties, propID);
    }

    public static void setEmuProperty(String value, HashMapElementProperties properties, int propID)
    {
        Integer newValue = toEmu(value);
        if (newValue != null)
            properties.putProperty(propID, IntProperty.create(newValue));
    }

    /**
     * The match is exact and case-sensitive: only "true", "t", "false" and "f" store anything, and
     * "True" stores nothing.
     */
    public static void setBooleanProperty(String value, HashMapElementProperties properties, int propID)
    {
        if (value != null)
            if (value.equals("true") || value.equals("t"))
                properties.putProperty(propID, BooleanProperty.TRUE);
            else if (value.equals("false") || value.equals("f"))
                properties.putProperty(propID, BooleanProperty.FALSE);
            else
                assert (false);
    }

    /**
     * Accepts four forms. A trailing "f" means 16.16 fixed-point, so "32768f" gives 32768 / 65536
     * = 0.5. A trailing "%" gives a fraction, so "50%" gives 0.5 through an early return. An empty
     * string gives 0.0, and anything else is parsed as a plain double. Null gives null.
     */
    public static Double parsePercentOrFixed(String value)
    {
        if (value == null)
            return null;

        Double newValue = null;
        try
        {
            if (value.endsWith("f"))
            {
                int i = parseInt(value.substring(0, value.length() - 1));
                newValue = (double) i / (double) 65536;
            }
            else if (value.endsWith("%"))
                return parseDouble(value.substring(0, value.length() - 1)) / 100;
            else if (value.equals(""))
                newValue = 0.0;
            else
                newValue = parseDouble(value);
        }
        catch (Exception e)
        {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
            assert (false);
        }

        return newValue;
    }

    public static void setDoubleProperty(String value, HashMapElementProperties properties, int propID)
    {
        Double newValue = parsePercentOrFixed(value);
        if (newValue != null)
            properties.putProperty(propID, DoubleProperty.fromDouble(newValue.doubleValue()));
    }

    /**
     * The inverse of the "f" form above: 0.5 becomes 32768, then the text "32768f", encoded with
     * the platform default charset.
     */
    public static byte[] toFixedBytes(double val)
    {
        int i = (int) (val * (double) 65536);
        String s = String.valueOf(i) + "f";
        return s.getBytes();
    }

    /**
     * Only a trailing "fd" is read as 16.16 fixed-point, so "65536fd" gives 1.0; any other text
     * goes to parseDouble and yields 0 when it fails.
     */
    public static Double parseFixedDouble(String value)
    {
        if (value == null)
            return null;

        if (value.endsWith("fd"))
        {
            int i = parseInt(value.substring(0, value.length() - 2));
            return i / (double) 65536;
        }
        else
            return Double.valueOf(parseDouble(value));
    }

    public static void setEnumPropertyFromList(ArrayList<String> value, HashMapElementProperties properties, int propID, HashMap<String, Integer> lookupTable)
    {
        if (value != null)
            setEnumProperty(value.get(0), properties, propID, lookupTable);
    }

    /**
     * The key is trimmed and lowercased before lookup; a value missing from the table stores
     * nothing.
     */
    public static void setEnumProperty(String value, HashMapElementProperties properties, int propID, HashMap<String, Integer> lookupTable)
    {
        if (value == null)
            return;

        Integer newValue = lookupTable.get(value.trim().toLowerCase());
        if (newValue != null)
            properties.putProperty(propID, IntProperty.create(newValue));
        else
            assert (false);
    }

    /**
     * setFillTypeProperty, setBlackWhiteMode and setTargetScreenSize follow the same pattern as
     * setEnumProperty, each with its own fixed table from the lookup methods below.
     */
    public static void setFillTypeProperty(String value, HashMapElementProperties properties, int propID)
    {
        if (value == null)
            return;

        Integer newValue = lookupFillType(value);
        if (newValue != null)
            properties.putProperty(propID, IntProperty.create(newValue));
        else
            assert (false);
    }

    public static void setBlackWhiteMode(String value, HashMapElementProperties properties, int propID)
    {
        if (value == null)
            return;

        Integer newValue = lookupFillMethod(value);
        if (newValue != null)
            properties.putProperty(propID, IntProperty.create(newValue));
        else
            assert (false);
    }

    public static void setTargetScreenSize(String value, HashMapElementProperties properties, int propID)
    {
        if (value == null)
            return;

        Integer newValue = lookupVmlKeyword(value);
        if (newValue != null)
            properties.putProperty(propID, IntProperty.create(newValue));
        else
            assert (false);
    }

    /**
     * Returns null for a name not in the table. The index of a name in DocxTagNames.backgroundModes is the code
     * returned.
     */
    public static Integer lookupFillType(String value)
    {
        return fillTypes.get(value.trim().toLowerCase());
    }

    /**
     * All three lookups trim and lowercase the input before the HashMap get and return null for an
     * unmatched value; the value itself must not be null.
     */
    public static Integer lookupFillMethod(String value)
    {
        return fillMethods.get(value.trim().toLowerCase());
    }

    public static Integer lookupVmlKeyword(String value)
    {
        return vmlKeywords.get(value.trim().toLowerCase());
    }

    /**
     * Hex colors lose any "[...]" suffix, and three digits are doubled, so "#f0a" becomes "ff00aa"
     * and parses to 0xFF00AA. Other text loses its bracket suffix and is looked up in namedColors,
     * giving null for an unknown name. Any exception, such as a null value or hex beyond the int
     * range, gives null when isTextProperty is true and the fixed value -7829368 otherwise,
     * provided assertions are disabled.
     */
    public static Integer parseColor(String value, boolean isTextProperty)
    {
        Integer result;
        try
        {
            if (value.startsWith("#"))
            {
                String hexValue = value.substring(1);
                if (hexValue.contains("["))
                    hexValue = hexValue.substring(0, hexValue.indexOf("[")).trim();
                // expand the short form "#rgb" to "rrggbb"
                if (hexValue.length() == 3)
                {
                    char[] chars = new char[3];
                    hexValue.getChars(0, 3, chars, 0);
                    hexValue = String.copyValueOf(new char[]{chars[0], chars[0], chars[1], chars[1], chars[2], chars[2]});
                }
                return result = Integer.valueOf(hexValue, 16);
            }
            else
            {
                String namedValue = value;
                if (value.contains("["))
                    namedValue = value.substring(0, value.indexOf("[")).trim();
                result = namedColors.get(namedValue.trim().toLowerCase());
            }
        }
        catch (Exception e)
        {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
            assert (false);
            if (isTextProperty)
                return null;
            else
                return Integer.valueOf(-7829368);
        }
        return result;
    }

    public static VMLColorProperty parseVmlColor(String value)
    {
        try
        {
            // Passing true makes a bad hex value come back as null, so it falls through to the
            // function forms below instead of taking the fixed fallback.
            Integer solid = parseColor(value, true);
            if (solid != null)
                return new VMLColorProperty(solid);
            else
            {
                if (value.contains("(") && value.contains(")"))
                {
                    // Only the text between the first "(" and the first ")" is read, as an int:
                    // "fill darken(128)" gives n = 128 and VMLColorProperty(1, 0, 128). "add" is
                    // treated like "darken", and "lighten" uses 1, 1.
                    String[] tk = new String[]{value.substring(value.indexOf("(") + 1, value.indexOf(")"))};
                    int n = parseInt(tk[0]);
                    if (value.contains("darken") || value.contains("add"))
                        return new VMLColorProperty((byte) 1, (byte) 0, n);
                    else if (value.contains("lighten"))
                        return new VMLColorProperty((byte) 1, (byte) 1, n);
                }
                else
                {
                    if (value.contains("windowText"))
                        return new VMLColorProperty(-7829368);
                }
            }
        }
        catch (Exception e)
        {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
            assert (false);
        }

        // Any value matching none of the forms above, including an unrecognised function name,
        // ends here with the same fixed value used for windowText.
        return new VMLColorProperty(-7829368);
    }

    public static void setColorProperty(String value, HashMapElementProperties properties, int propID)
    {
        if (value != null)
            properties.putProperty(propID, parseVmlColor(value));
    }

    /**
     * Matching ignores case: "atLeast" gives 0, "atMost" 1 and "ignore" 2, and any other value
     * stores nothing.
     */
    public static void setLineRuleProperty(String value, HashMapElementProperties properties, int propID)
    {
        if (value == null)
            return;

        Integer newValue = null;

        if (value.equalsIgnoreCase("atleast"))
            newValue = Integer.valueOf(0);
        else if (value.equalsIgnoreCase("atmost"))
            newValue = Integer.valueOf(1);
        else if (value.equalsIgnoreCase("ignore"))
            newValue = Integer.valueOf(2);

        if (newValue != null)
            properties.putProperty(propID, IntProperty.create(newValue));
        else
            assert (false);
    }

    /**
     * Unlike parsePercentOrFixed, this returns the whole number: "75%" gives 75, not 0.75.
     * Surrounding spaces are trimmed first, and a lone "%" leaves an empty string that falls back
     * to def.
     */
    public static int parsePercentInt(String value, int def)
    {
        if (value == null || value.length() == 0)
            return def;

        value = value.trim();
        boolean isPercent = value.endsWith("%");
        if (isPercent)
            value = value.substring(0, value.length() - 1);

        return parseIntOrDefault(value, def);
    }

    /**
     * Integer.valueOf rejects decimals, text and values outside the int range, as well as null;
     * each of these returns def.
     */
    public static int parseIntOrDefault(String value, int def)
    {
        int i = def;
        try
        {
            i = Integer.valueOf(value);
        }
        catch (Exception e)
        {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
            assert (false);
        }
        return i;
    }

    public static int parseInt(String value)
    {
        return parseIntOrDefault(value, 0);
    }

    public static double parseDouble(String value)
    {
        return parseDoubleOrDefault(value, 0);
    }

    public static double parseDoubleOrDefault(String value, double def)
    {
        double d = def;
        try
        {
            d = Double.valueOf(value);
        }
        catch (Exception e)
        {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
            assert (false);
        }
        return d;
    }

    /**
     * Keys are lowercase to match the lowercased lookup in parseColor; "grey" and "gray" both map
     * to the same value.
     */
    static HashMap<String, Integer> namedColors = new HashMap<String, Integer>();

    static
    {
        namedColors.put("aqua", Integer.valueOf(0x00FFFF));
        namedColors.put("black", Integer.valueOf(0x000000));
        namedColors.put("blue", Integer.valueOf(0x0000FF));
        namedColors.put("fuchsia", Integer.valueOf(0xFF00FF));
        namedColors.put("green", Integer.valueOf(0x008000));
        namedColors.put("grey", Integer.valueOf(0x808080));
        namedColors.put("gray", Integer.valueOf(0x808080));
        namedColors.put("lime", Integer.valueOf(0x00FF00));
        namedColors.put("maroon", Integer.valueOf(0x800000));
        namedColors.put("navy", Integer.valueOf(0x000080));
        namedColors.put("olive", Integer.valueOf(0x808000));
        namedColors.put("purple", Integer.valueOf(0x800080));
        namedColors.put("red", Integer.valueOf(0xFF0000));
        namedColors.put("silver", Integer.valueOf(0xC0C0C0));
        namedColors.put("teal", Integer.valueOf(0x008080));
        namedColors.put("white", Integer.valueOf(0xFFFFFF));
        namedColors.put("yellow", Integer.valueOf(0xFFFF00));

    }

    /**
     * The code for each fill type is its index in DocxTagNames.backgroundModes, so reordering that array
     * changes the stored codes.
     */
    static HashMap<String, Integer> fillTypes;

    /**
     * Nine entries, codes 0 to 8, so backgroundModes must hold at least nine names when the class
     * initializes. If two names are equal, HashMap.put keeps the later index.
     */
    static
    {
        fillTypes = new HashMap<String, Integer>();

        fillTypes.put(DocxTagNames.backgroundModes[0], 0);
        fillTypes.put(DocxTagNames.backgroundModes[1], 1);
        fillTypes.put(DocxTagNames.backgroundModes[2], 2);
        fillTypes.put(DocxTagNames.backgroundModes[3], 3);
        fillTypes.put(DocxTagNames.backgroundModes[4], 4);
        fillTypes.put(DocxTagNames.backgroundModes[5], 5);
        fillTypes.put(DocxTagNames.backgroundModes[6], 6);
        fillTypes.put(DocxTagNames.backgroundModes[7], 7);
        fillTypes.put(DocxTagNames.backgroundModes[8], 8);

    }

    /**
     * The code for each fill method is its index in DocxTagNames.blackWhiteModes.
     */
    static HashMap<String, Integer> fillMethods;

    /**
     * Twelve entries, codes 0 to 11, taken from blackWhiteModes in order. A repeated name keeps
     * the higher code.
     */
    static
    {
        fillMethods = new HashMap<String, Integer>();

        fillMethods.put(DocxTagNames.blackWhiteModes[0], 0);
        fillMethods.put(DocxTagNames.blackWhiteModes[1], 1);
        fillMethods.put(DocxTagNames.blackWhiteModes[2], 2);
        fillMethods.put(DocxTagNames.blackWhiteModes[3], 3);
        fillMethods.put(DocxTagNames.blackWhiteModes[4], 4);
        fillMethods.put(DocxTagNames.blackWhiteModes[5], 5);
        fillMethods.put(DocxTagNames.blackWhiteModes[6], 6);
        fillMethods.put(DocxTagNames.blackWhiteModes[7], 7);
        fillMethods.put(DocxTagNames.blackWhiteModes[8], 8);
        fillMethods.put(DocxTagNames.blackWhiteModes[9], 9);
        fillMethods.put(DocxTagNames.blackWhiteModes[10], 10);
        fillMethods.put(DocxTagNames.blackWhiteModes[11], 11);

    }

    /**
     * The code for each keyword is its index in DocxTagNames.targetScreenSizes.
     */
    static HashMap<String, Integer> vmlKeywords;

    /**
     * Six entries, codes 0 to 5, taken from targetScreenSizes in order and used by
     * setTargetScreenSize through lookupVmlKeyword.
     */
    static
    {
        vmlKeywords = new HashMap<String, Integer>();

        vmlKeywords.put(DocxTagNames.targetScreenSizes[0], 0);
        vmlKeywords.put(DocxTagNames.targetScreenSizes[1], 1);
        vmlKeywords.put(DocxTagNames.targetScreenSizes[2], 2);
        vmlKeywords.put(DocxTagNames.targetScreenSizes[3], 3);
        vmlKeywords.put(DocxTagNames.targetScreenSizes[4], 4);
        vmlKeywords.put(DocxTagNames.targetScreenSizes[5], 5);
    }
}
