/*
 * Builds list-level and list properties, resolves list ids, and produces and measures list labels.
 * formatLabel takes the counters in ListInfo.ids, one per level with the current level last, plus
 * the level properties from the resolver, and either formats the current number alone, uses a
 * symbol text, or fills the %1 to %9 placeholders of the level text through formatNumber.
 * measureLabelWidth gives the width a label takes together with what follows it, a space or a tab
 * offset from computeTabOffset.
 */
package com.fenlerel.office.word.fields;

import com.fenlerel.font.UserFontsManager;
import com.fenlerel.office.CharUtils;
import com.fenlerel.office.fonts.info.FontInfo;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListLevelProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.view.layout.ListInfo;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.util.Locale;

public class ListNumberFormatter
{   
    // Creates paragraph properties with the specified list level and, if not negative, the start number
    public static ParagraphProperties createListLevelProperties(int iLevel, int iFromNumber)
    {
        ParagraphProperties pProp = new ParagraphProperties();
        pProp.putProperty(209, IntProperty.create(iLevel));
        if (iFromNumber >= 0)
            pProp.putProperty(210, IntProperty.create(iFromNumber));
        return pProp;
    }
    
    // Gets the list id stored in the list properties, or the given one if none is stored
    public static int getListId(DocumentModel dm, ListInfo listInfo)
    {
        int realListId = listInfo._listId;

        // Assumes the model holds list properties for this id; the value read from id 800 is the
        // one createListProperties stores.
        ListProperties lProp = dm.getListPropertiesById(listInfo._listId);
        IntProperty iProp = (IntProperty)lProp.getPropertyIfSet(800);
        
        if (null != iProp)
            realListId = iProp.getValue();
        
        return realListId;
    }    

    /**
     * Returns zero when the paragraph has no list level. Otherwise right-to-left labels count
     * their full text width, while left-to-right ones count none when the tab position is 2, half
     * when it is 1 (40 px becomes 20), and the full width otherwise.
     */
    static public float measureLabelWidth(DocumentModel dm, String text, PageCanvas canvas, ParagraphPropertiesResolver pResolver)
    {
        float labelWidth = 0;
        ListLevelProperties llProp = pResolver.getListInfo();
        if (llProp == null)
            return labelWidth;

        int tabPos = llProp.getTabPosition();
        boolean rtl = pResolver.isRightToLeft();

        // width of label text according to RTL or LTR justification
        if (rtl)
            labelWidth = measureText(dm, text, canvas, pResolver);
        else if (tabPos != 2)
        {
            labelWidth = measureText(dm, text, canvas, pResolver);

            if (tabPos == 1)
                labelWidth /= 2;
        }

        // Trailing type 1 adds one space width, 2 adds nothing, and any other value pads the label
        // with computeTabOffset.
        int trailingType = llProp.getTrailingType();

        // list follow setting
        if (trailingType == 1)
        {
            labelWidth += canvas.getLayer().measureText(" ");
        }
        else if (trailingType != 2)
        {
            labelWidth += computeTabOffset(pResolver, canvas, labelWidth);
        }

        return labelWidth;
    }

    /**
     * Measures with the canvas layer only; the model and resolver arguments are not used.
     */
    static public float measureText(DocumentModel dm, String text, PageCanvas canvas, ParagraphPropertiesResolver pResolver)
    {
        float result = canvas.getLayer().measureText(text); 
        return result;
    }
    
    private static final String[] PLACEHOLDERS = new String[]  {
            "%1", "%2", "%3", "%4", "%5", "%6",  "%7", "%8", "%9"
    };

    static public String formatLabel(DocumentModel dm, ListInfo listInfo, ParagraphPropertiesResolver pResolver)
    {
        assert dm != null;
        assert listInfo != null;

        String label = "";
        ListLevelProperties llProp = pResolver.getListInfo();
        if (llProp != null && listInfo != null)
        {
            int currentLevelNumberFormat = llProp.getNumberFormat();
            StringProperty levelText = llProp.getLevelText();
            // ids holds one counter per level down to the current one, so its last entry is the
            // current number; an empty array makes the lookups below throw.
            int currentLevel = listInfo.ids.length;
            
            if (levelText == null)
            {
                // no level text: only the number of the current level
                label = formatNumber(listInfo.ids[currentLevel-1], currentLevelNumberFormat);
            }
            else if (23 == currentLevelNumberFormat)
            {
                // The level text itself becomes the label; when the font lookup gives no file
                // path, CharUtils.fallbackText substitutes text for fontName. fontName must not be
                // null.
                String fontName = llProp.getFontName();
                FontInfo fi = UserFontsManager.n(fontName.toUpperCase(Locale.ENGLISH), 0);
                if (fi != null && fi.getPath() != null)
                {
                    label = levelText.getValue();
                }
                else
                {
                    String charCode = levelText.getValue();
                    String newCode = CharUtils.fallbackText(charCode, fontName);
                    label = newCode;
                }
            }            
            else
            {
                label = levelText.getValue();
                
                // Levels above the current one use their own format, the current level uses its
                // format, and deeper levels become empty. Example: %1.%2. with ids {3, 2} in
                // decimal gives 3.2., and a %3 there would vanish. Only nine placeholders exist,
                // none holding a regex metacharacter, so replaceAll matches them literally.
                for (int i = 0; i <= 8; i++)
                {
                    String placeholder = PLACEHOLDERS[i];
                    if (label.contains(placeholder))
                    {
                        // take number format from the level or from the current one
                        String numberText;
                        if (i < currentLevel - 1)
                        {
                            int currentLevelNumberFormatAt = llProp.getNumberFormatAt(i);
                            numberText = formatNumber(listInfo.ids[i], currentLevelNumberFormatAt);
                        }
                        else
                        {
                            if (i == currentLevel - 1)
                            {
                                numberText = formatNumber(listInfo.ids[i], currentLevelNumberFormat);
                            }
                            else
                            {
                                numberText = "";
                            }
                        }

                        label = label.replaceAll(placeholder, numberText);
                    }
                }
            }
        }

        return label;
    }

    /**
     * Format 1 gives toRoman's result uppercased, 2 gives it as returned, 3 and 4 upper and lower
     * letters, 9 cycling symbols, 23 a fixed bullet, and any other format the decimal number.
     */
    public static String formatNumber(int number, int format)
    {
        String label;

        switch (format)
        {
            case 1:
                label = RomanNumerals.toRoman(number);
                label = label.toUpperCase();
                break;

            case 2:
                label = RomanNumerals.toRoman(number);
                break;

            case 3:
                label = toUpperLetters(number);
                break;

            case 4:
                label = toLowerLetters(number);
                break;

            case 9:                
                label = toBullets(number);
                break;
            
            case 23:
                label = "\u2022";
                break;

            default:
                label = Integer.toString(number);
                break;
        }

        return label;
    }

    /**
     * Counts in letters like spreadsheet columns: 1 gives A, 26 Z, 27 AA. Inputs below 1 trip the
     * assertion when enabled and are otherwise treated as 1.
     */
    private static String toUpperLetters(int number)
    {
        char letter;
        String result;
        if (number < 1)
        {
            assert false;
            number = 1;
        }

        int listVal = number;

        listVal -= 1;
        if (listVal < 26)
        {
            letter = (char)(listVal + (int)'A');
            result = Character.toString(letter);
        }
        else
        {
            StringBuilder labelBuf = new StringBuilder();
            // Each round takes the last letter from the remainder and subtracts one after
            // dividing, since the letters have no zero. Example: 28 gives listVal 27, letter B,
            // then 0, letter A, then -1, which ends the loop, so AB.
            for (; listVal >= 0; listVal = listVal / 26 - 1)
            {
                letter = (char)(listVal % 26 + (int)'A');
                labelBuf.insert(0, letter);
            }
            result = labelBuf.toString();
        }
        return result;
    }

    /**
     * Same scheme as toUpperLetters in lower case: 1 gives a, 27 aa, 28 ab.
     */
    private static String toLowerLetters(int number)
    {
        char letter;
        String result;
        if (number < 1)
        {
            assert false;
            number = 1;
        }

        int listVal = number;

        listVal -= 1;
        if (listVal < 26)
        {
            letter = (char)(listVal + (int)'a');
            result = Character.toString(letter);
        }
        else
        {
            StringBuilder labelBuf = new StringBuilder();
            for (; listVal >= 0; listVal = listVal / 26 - 1)
            {
                letter = (char)(listVal % 26 + (int)'a');
                labelBuf.insert(0, letter);
            }
            result = labelBuf.toString();
        }
        return result;
    }

    /**
     * Cycles through four symbols, asterisk, dagger, double dagger and section sign, adding one
     * repeat per full cycle: 1 gives *, 4 §, 5 **, 8 §§.
     */
    private static String toBullets(int gglistval)
    {
        int character;

        StringBuilder labelBuf = new StringBuilder();
        if (gglistval < 1)
        {
            assert false;
            gglistval = 1;
        }
        int listVal = gglistval - 1;
        int mod = listVal % 4;
        if (mod == 0)
            character = '*';
        else if (mod == 1)
            character = '\u2020';
        else if (mod == 2)
            character = '\u2021';
        else
            character = '\u00a7'; // section sign
        labelBuf.append((char)character);
        int add = listVal / 4;
        for (int i = 0; i < add; i++)
            labelBuf.append((char)character);

        return labelBuf.toString();
    }

    private static float computeTabOffset(ParagraphPropertiesResolver pResolver, PageCanvas canvas, float labelWidth)
    {
        float result;
        if (pResolver == null)
        {
            // Without a resolver, pads to the next multiple of the default hanging indent.
            // Example: tab size 36 px and label 50 px give tab 72 and result 22, while a label of
            // exactly 72 gives 0. A tab size below 0.5 px rounds to 0 and the division throws.
            float tabSize = canvas.tenthsToPixels(ParagraphProperties.defaultHangingIndent);
            int labelInt = (int)labelWidth;
            int tabSizeInt = (int)(tabSize + 0.5);

            int tabBreaks = labelInt / tabSizeInt;
            float tab = tabBreaks * tabSize;
            if (tab < labelWidth)
                tab += tabSize;

            result = tab - labelWidth;
        }
        else
        {
            int rightIndent = pResolver.getRightIndent();
            int leftIndent = pResolver.getLeftIndent();

            float indentWidth = canvas.tenthsToPixels(rightIndent + leftIndent);
            float labelViewWidth = labelWidth + indentWidth;
            float labelStartPos = canvas.tenthsToPixels(leftIndent);

            // A full default tab stop is used unless the label view width ends before the left
            // indent position but within one tab stop of it. Example: left indent 100 px, right 0
            // and label 30 give a view width of 130, not before 100, so the tab stop size is
            // returned.
            float tabSize = pResolver.measureDefaultTabStop(labelViewWidth, canvas);
            if (labelViewWidth + tabSize < labelStartPos
                || labelStartPos <= labelViewWidth)
            {
                result = tabSize;
            }
            else
            {
                // the label ends before the text start: fill up to it
                result = labelStartPos - indentWidth - labelWidth;
            }
        }

        return result;
    }
    
    /**
     * Creates list properties holding only the list id under id 800, which getListId reads back.
     */
    public static ElementProperties createListProperties(int listId)
    {
        ListProperties lp = new ListProperties();
        lp.putProperty(800, IntProperty.create(listId));
        return lp;
    }
}
