/*
 * Produces the text of a list label and the horizontal space the label takes. formatLabel takes
 * the label from the paragraph's current list level: either the number of the deepest level, or
 * the level text with its %1 to %9 placeholders filled in through formatNumber and its roman,
 * letter and symbol helpers. measureLabel adds the label width, scaled by the level's alignment
 * value, to the gap before the paragraph text, which is nothing, one space, or a tab-like gap from
 * computeIndentGap. The remaining methods read or create property 800 and indent properties.
 */
package com.fenlerel.office.word.fields;

import com.fenlerel.office.CharMapper;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListLevelProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.layout.ListLevelInfo;

public class ListNumberFormatter
{
    // Placeholders in a level text that are replaced by the numbers of the levels.
    private final static String[] LEVEL_PLACEHOLDERS =
        new String[] { "%1", "%2", "%3", "%4", "%5", "%6", "%7", "%8", "%9" };

    /**
     * Computes the pixel width of the label and of the space between the label and the following text.
     */
    public static float measureLabel(DocumentModel docModel,
        String label, DrawingCanvas canvas,
        ParagraphPropertiesReader paragraphReader)
    {
        // Stays 0 for alignment value 2 in a left-to-right paragraph, so only the gap counts then.
        float result = 0;

        ListLevelProperties levelProperties = paragraphReader.getListLevels();
        if (levelProperties != null)
        {
            int justification = levelProperties.getAlignmentValue();
            // Right-to-left paragraphs count the full label width whatever the alignment value.
            if (paragraphReader.isRightToLeft())
            {
                result = measureText(docModel, label, canvas, paragraphReader);
            }
            else if (justification != 2)
            {
                result = measureText(docModel, label, canvas, paragraphReader);

                // Alignment value 1 counts half the width, so a 40-pixel label adds 20.
                if (justification == 1)
                    result /= 2.0f;
            }

            int followingChar = levelProperties.getSuffixChar();
            // Suffix value 2 adds no gap, 1 adds the advance of one space, and any other value
            // adds the computed indent gap.
            if (followingChar == 2)
            {
                // nothing.
            }
            else if (followingChar == 1)
            {
                // A single space follows the label.
                result += canvas.getTextPaintStore().measureAdvance(" ");                
            }
            else
            {
                // The gap is measured from the width computed so far, so a halved or zero label
                // width changes where the text starts.
                result += computeIndentGap(paragraphReader, canvas, result); 
            }
        }

        return result;
    }
    
    /**
     * Computes the gap between the list label and the following text.
     * 
     * @param result Width of list label.
     */
    private static float computeIndentGap(
        ParagraphPropertiesReader paragraphReader,
        DrawingCanvas canvas, float result)
    {
        float result1;

        // Rounds the label end up to the next multiple of the default tab stop: with a 48-pixel
        // tab and a 30-pixel label, x becomes 0 and then 48, giving a gap of 18. A label that ends
        // exactly on a multiple gets no gap.
        if (paragraphReader == null)
        {
            // Advance to the next multiple of the default tab size.
            float tabSize = canvas.tenthsToPixels(ParagraphProperties.defaultTabStop);

            float x = ((int)result / (int)(tabSize + 0.5)) * tabSize;
            if (x < result)
                x += tabSize;
            
            result1 = x - result;
        }
        else
        {
            int hi = paragraphReader.getFirstLineIndent();
            int si = paragraphReader.getLeftIndent();

            // The paragraph text starts at hi plus si in pixels, so numEnd is the label's right
            // edge.
            float textStart = canvas.tenthsToPixels(hi + si);
            float numEnd = result + textStart;

            float stepWidth = canvas.tenthsToPixels(si);
            float tabPos = paragraphReader.getTabStopOffset(numEnd, canvas);

            // If the label ends before the left indent and the next tab offset would reach or pass
            // it, the text goes to the left indent instead of the tab. With textStart -40, a
            // 20-pixel label, left indent 60 and tab offset 100, numEnd is -20, so the gap is 60 +
            // 40 - 20 = 80 and the text starts at 60.
            if (!(numEnd + tabPos < stepWidth) && !(stepWidth <= numEnd))
            {
                result1 = stepWidth - textStart - result;
            }
            else
            {
                // Otherwise the gap is whatever getTabStopOffset returns for the label end.
                result1 = tabPos;
            }
        }
        
        return result1;
    }
    
    /**
     * Reads property 800 of the element with the info's list id, the same property
     * createListProperties writes, and returns its value; without that property the id comes back
     * unchanged. getElementProperties must return an object for that id.
     */
    public static int getListId(DocumentModel docModel, ListLevelInfo listInfo)
    {
    	int listId = listInfo._listId;

        IntProperty numDefinitionId = (IntProperty)docModel.getElementProperties(listId).getProperty(800);
        
        if (numDefinitionId != null)
            listId = numDefinitionId.getValue();
        
        return listId;
    }
    
    public static String formatLabel(DocumentModel docModel,
        ListLevelInfo listInfo, ParagraphPropertiesReader paragraphReader)
    {
        String result;
        
        assert docModel != null;
        assert listInfo != null;
        
        ListLevelProperties levelProperties = paragraphReader.getListLevels();
        if (levelProperties == null || listInfo == null) 
            result = "";
        else
        {
            int levelId = levelProperties.getFormatType();
            StringProperty levelText = levelProperties.getLevelText();
            
            // The last entry of levelIds is the number at the current level, and its index is the
            // current level.
            int levelIndex = listInfo.levelIds.length - 1;

            if (levelText == null)
            {
                // Without a level text the label is the number of the last level.
                result = ListNumberFormatter.formatNumber(
                    listInfo.levelIds[levelIndex], levelId);
            }
            else
            {
                // For format 23 the level text goes through CharMapper with the font name from
                // getNumberText, and placeholders are not filled.
                if (23 == levelId)
                {
                    String symbolFont = levelProperties.getNumberText();
                    result = CharMapper.mapText(levelText.getValue(), symbolFont);
                }
                else
                {
                    result = levelText.getValue();
                    
                    for (int l = 0; l <= 8; l++)
                    {
                        String levelPlaceholder = LEVEL_PLACEHOLDERS[l];

                        if (result.contains(levelPlaceholder))
                        {
                            String s;
                            
                            // Outer levels use their own format type and the current level uses
                            // levelId, while placeholders for deeper levels are removed. With
                            // levelIds {2, 3}, level text "%1.%2." and decimal formats, the label
                            // is "2.3."
                            if (l < levelIndex)
                            {
                                int level_l_id = levelProperties.getFormatTypeFor(l);
                                
                                int levelNumber = listInfo.levelIds[l];

                                s = ListNumberFormatter.formatNumber(
                                    levelNumber, level_l_id);
                            }
                            else if (l == levelIndex)
                            {
                                int levelNumber = listInfo.levelIds[levelIndex];
                                
                                s = ListNumberFormatter.formatNumber(levelNumber,
                                    levelId);
                            }
                            else
                                s = "";
                            
                            // replaceAll replaces every occurrence, so a level that the text
                            // references twice is filled both times.
                            result = result.replaceAll(levelPlaceholder, s);
                        }
                    }
                }
            }
        }
        
        return result;
    }
        
    public static float measureText(DocumentModel docModel,
        String text, DrawingCanvas canvas,
        ParagraphPropertiesReader paragraphReader)
    {
        float result = canvas.getTextPaintStore().measureAdvance(text);

        return result;
    }
    
    /**
     * A negative si leaves property 210 unset, so only hi is stored, under 209.
     */
    public static ParagraphProperties createIndentProperties(int hi, int si)
    {
        ParagraphProperties indentProperties = new ParagraphProperties();
        
        indentProperties.setProperty(209, IntProperty.create(hi));
        
        if (si >= 0)
        {
            indentProperties.setProperty(210,
                IntProperty.create(si));
        }
        
        return indentProperties;
    }
    
    /**
     * Format type 1 upper-cases the RomanNumerals result and 2 keeps it as returned; 3 and 4 give
     * letters, 9 gives repeated symbols, 23 gives the same one-character string for any number,
     * and every other type gives decimal digits.
     */
    public static String formatNumber(int num, int levelId)
    {
        String n;
            
        switch (levelId)
        {
        case 1:
            n = RomanNumerals.toRoman(num).toUpperCase();
            break;
        case 2:
            n = RomanNumerals.toRoman(num);
            break;
        case 3:
            n = toAlphaUpper(num);
            break;
        case 4:
            n = toAlphaLower(num);
            break;
        case 9:
            n = toRepeatedSymbol(num);
            break;
        case 23:
            n = "\u2022";
            break;
        default:
            n = Integer.toString(num);
            break;
        }

        return n;
    }
    
    /**
     * Letters without a zero digit: 1 is A, 26 is Z, 27 is AA and 53 is BA. Values below 1 fail
     * the assertion when assertions are on and are otherwise treated as 1.
     */
    private static String toAlphaUpper(int num)
    {
        String result;
        
        if (num < 1)
        {
            assert false;
            num = 1;
        }

        num -= 1; // zero-based

        if (num < 0x1A)
        {
            result = Character.toString((char)('A' + num));
        }
        else
        {
            StringBuilder realNum = new StringBuilder();
            
            // Each step takes the last letter from num % 26 and subtracts 1 after dividing,
            // because no letter stands for zero; 52, zero-based 51, gives Z and then A, so AZ.
            do
            {
                realNum.insert(0, (char)('A' + (num % 0x1A)));
                num = (num / 0x1A) - 1;
            }
            while (num >= 0);
            
            result = realNum.toString();
        }
        
        return result;
    }

    /**
     * Same scheme as toAlphaUpper with lower-case letters, so 28 gives ab.
     */
    private static String toAlphaLower(int num)
    {
        String result;
        
        if (num < 1)
        {
            assert false;
            num = 1;
        }

        num -= 1; // zero-based
        
        if (num < 0x1A)
        {
            result = Character.toString((char)('a' + num));
        }
        else
        {
            StringBuilder realNum = new StringBuilder();

            do
            {
                realNum.insert(0, (char)('a' + (num % 0x1A)));
                num = (num / 0x1A) - 1;
            }
            while (num >= 0);
            
            result = realNum.toString();
        }
        
        return result;
    }
    
    /**
     * Cycles through four symbols and lengthens the run by one every four numbers: 1 gives *, 5
     * gives ** and 9 gives ***.
     */
    private static String toRepeatedSymbol(int num)
    {
        StringBuilder result = new StringBuilder();
        
        if (num < 1)
        {
            assert false;
            num = 1;
        }

        num--;
         
        char symbol;

        switch (num % 4)
        {
        case 1:
            symbol = (char)0x2020;
            break;
        case 2:
            symbol = (char)0x2021;
            break;
        case 3:
            symbol = (char)0x00A7;
            break;
        case 0:
        default:
            symbol = '*';
            break;
        }
       
        result.append(symbol);

        // Appends num / 4 copies after the first one.
        for (int i = 1, rep = num / 4; i <= rep; i++)
            result.append(symbol);
            
        return result.toString();
    }
    
    /**
     * Stores listId under property 800 of a new ListProperties, the value getListId reads back.
     */
    public static ElementProperties createListProperties(int listId)
    {
        ListProperties p = new ListProperties();
        p.setProperty(800, IntProperty.create(listId));
        
        return p;
    }
}
