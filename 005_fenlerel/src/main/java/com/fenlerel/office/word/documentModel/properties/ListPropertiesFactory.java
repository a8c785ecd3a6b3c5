/*
 * Builds default list definitions for list types 0 to 11. Each definition is a ListProperties
 * holding nine level definitions under ids 804 through 812. createListProperties dispatches on the
 * type to one of four builders. Each level is made by createLevel, which fills the level's
 * numbering values and a nested paragraph container with its indents. Bullet lists also look up a
 * symbol font in the document model and, when it is found, attach it to the level as nested span
 * properties.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.documentModel.DocumentModel;

public class ListPropertiesFactory
{
	/**
	 * Indexed together with FONT_NAMES: the symbol at index i goes with the font at the same
	 * index, so both arrays must keep the same length and order.
	 */
	private static final String[] BULLET_SYMBOLS =
	{
		"\uF0B7",
		"o",
		"\uF0A7"
	};
	
	private static final String[] FONT_NAMES =
	{
		"Symbol",
		"Courier New",
		"Wingdings"
	};
	
	public static ListProperties createListProperties(int listType, DocumentModel documentModel)
	{
		ListProperties listProperties;
		// Types 1, 10 and 11 are bullet lists using symbols 0, 1 and 2. Types 8 and 9 are fixed
		// multi-level schemes. The rest are simple lists that differ only in the first level's
		// format value, follow value and level text.
		switch(listType)
		{
			case 0:
				listProperties = createSimpleList(0, 0, 0, "%1.");
				break;
			case 1:
				listProperties = createBulletList(documentModel, 0);
				break;
			case 2:
				listProperties = createSimpleList(3, 0, 0, "%1.");
				break;
			case 3:
				listProperties = createSimpleList(4, 0, 0, "%1.");
				break;
			case 4:
				listProperties = createSimpleList(1, 2, 0, "%1.");
				break;
			case 5:
				listProperties = createSimpleList(2, 2, 0, "%1.");
				break;
			case 6:
				listProperties = createSimpleList(0, 0, 0, "%1)");
				break;
			case 7:
				listProperties = createSimpleList(4, 0, 0, "%1)");
				break;
			case 8:
				listProperties = createParenthesizedList();
				break;
			case 9:
				listProperties = createMultilevelList();
				break;
			case 10:
				listProperties = createBulletList(documentModel, 1);
				break;
			case 11:
				listProperties = createBulletList(documentModel, 2);
				break;
			default:
				// An unknown type fails the assertion when assertions are enabled; otherwise it
				// gets the parenthesized list.
				assert false;
				listProperties = createParenthesizedList();
		}
		return listProperties;
	}

	private static LvlProperties createLevel(int level, int nfc, int followChar,
								   int trailingType, int indentOffset, String text)
	{
		LvlProperties lpLevel = new LvlProperties();
		
		// Each level stores 1 under id 900, which ListLevelProperties.getStart reads. Text under
		// 907 is stored only when non-null.
		lpLevel.putProperty(900, IntProperty.create(1));
		lpLevel.putProperty(902, IntProperty.create(nfc));
		lpLevel.putProperty(905, BooleanProperty.FALSE);
		lpLevel.putProperty(906, IntProperty.create(trailingType));
		lpLevel.putProperty(908, IntProperty.create(followChar));

		if(text != null)
			lpLevel.putProperty(907, new StringProperty(text));

		ParagraphProperties papLevel = new ParagraphProperties();
		int indentInc = 18;
		// Each level moves 18 points further right, plus the offset. Level 0 with offset 0 gives
		// pointsToTwips(18); level 1 with offset 18 gives pointsToTwips(54). The first-line value
		// is always -18 points.
		int indentLeft = UnitConverter.pointsToTwips((level+1)*indentInc + indentOffset);
		int indentFirstLine = UnitConverter.pointsToTwips(-indentInc);
		papLevel.putProperty(200, IntProperty.create(indentLeft));
		papLevel.putProperty(202, IntProperty.create(indentFirstLine));
		// ListLevelProperties reads this nested container under 909 as the level's paragraph
		// properties.
		lpLevel.putProperty(909, new ContainerProperty(papLevel));

		return lpLevel;		
	}

	private static ListProperties createParenthesizedList()
	{
		ListProperties listProperties = new ListProperties();
		// Parenthesized and multilevel lists store 1 under id 801; simple and bullet lists store
		// 2.
		listProperties.putProperty(801, IntProperty.create(1));

		LvlProperties lpLevel;

		// Format values cycle 0, 4, 2 in groups of three, with follow value 2 on the third level
		// of each group. The text pattern changes from N) to (N) to N. every three levels.
		lpLevel = createLevel(0, 0, 0, 0, 0, "%1)");
		listProperties.putProperty(804, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(1, 4, 0, 0, 0, "%2)");
		listProperties.putProperty(805, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(2, 2, 2, 0, 0, "%3)");
		listProperties.putProperty(806, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(3, 0, 0, 0, 0, "(%4)");
		listProperties.putProperty(807, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(4, 4, 0, 0, 0, "(%5)");
		listProperties.putProperty(808, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(5, 2, 2, 0, 0, "(%6)");
		listProperties.putProperty(809, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(6, 0, 0, 0, 0, "%7.");
		listProperties.putProperty(810, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(7, 4, 0, 0, 0, "%8.");
		listProperties.putProperty(811, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(8, 2, 2, 0, 0, "%9.");
		listProperties.putProperty(812, new LvlDefinitionProperty(lpLevel));

		return listProperties;
	}

	private static ListProperties createMultilevelList()
	{
		ListProperties listProperties = new ListProperties();
		listProperties.putProperty(801, IntProperty.create(1));

		LvlProperties lpLevel;

		// Each level's text includes every ancestor counter, so level 2 uses %1.%2.%3. All levels
		// use format value 0 and follow value 0.
		lpLevel = createLevel(0, 0, 0, 0, 0, "%1.");
		listProperties.putProperty(804, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(1, 0, 0, 0, 0, "%1.%2.");
		listProperties.putProperty(805, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(2, 0, 0, 0, 0, "%1.%2.%3.");
		listProperties.putProperty(806, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(3, 0, 0, 0, 0, "%1.%2.%3.%4.");
		listProperties.putProperty(807, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(4, 0, 0, 0, 0, "%1.%2.%3.%4.%5.");
		listProperties.putProperty(808, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(5, 0, 0, 0, 0, "%1.%2.%3.%4.%5.%6.");
		listProperties.putProperty(809, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(6, 0, 0, 0, 0, "%1.%2.%3.%4.%5.%6.%7.");
		listProperties.putProperty(810, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(7, 0, 0, 0, 0, "%1.%2.%3.%4.%5.%6.%7.%8.");
		listProperties.putProperty(811, new LvlDefinitionProperty(lpLevel));

		lpLevel  = createLevel(8, 0, 0, 0, 0, "%1.%2.%3.%4.%5.%6.%7.%8.%9.");
		listProperties.putProperty(812, new LvlDefinitionProperty(lpLevel));

		return listProperties;
	}

	private static ListProperties createSimpleList(int levelNfc, int followChar,
												   int trailingType, String levelText)
	{
		ListProperties listProperties = new ListProperties();
		listProperties.putProperty(801, IntProperty.create(2));

		LvlProperties lpLevel;

		// indent the whole list further when the number is followed by a separator
		int offset = followChar == 0 ? 0 : 18;

		// Only level 0 takes the caller's format, follow value and text, while levels 1 to 8
		// repeat the 4, 2, 0 cycle. Every level gets the same offset. Example: type 5 passes
		// follow value 2, so the offset is 18 and level 0's left indent is pointsToTwips(36).
		lpLevel = createLevel(0, levelNfc, followChar, trailingType, offset, levelText);
		listProperties.putProperty(804, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(1, 4, 0, 0, offset, "%2.");
		listProperties.putProperty(805, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(2, 2, 2, 0, offset, "%3.");
		listProperties.putProperty(806, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(3, 0, 0, 0, offset, "%4.");
		listProperties.putProperty(807, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(4, 4, 0, 0, offset, "%5.");
		listProperties.putProperty(808, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(5, 2, 2, 0, offset, "%6.");
		listProperties.putProperty(809, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(6, 0, 0, 0, offset, "%7.");
		listProperties.putProperty(810, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(7, 4, 0, 0, offset, "%8.");
		listProperties.putProperty(811, new LvlDefinitionProperty(lpLevel));

		lpLevel = createLevel(8, 2, 2, 0, offset, "%9.");
		listProperties.putProperty(812, new LvlDefinitionProperty(lpLevel));

		return listProperties;
	}

	private static ListProperties createBulletList(DocumentModel documentModel, int bulletSymbol)
	{
		ListProperties listProperties = new ListProperties();
		listProperties.putProperty(801, IntProperty.create(2));

		// Only level 0 uses the requested symbol; levels 1 to 8 cycle symbols 1, 2, 0 regardless
		// of it.
		listProperties.putProperty(804, createBulletLevel(documentModel, bulletSymbol, 0));
		listProperties.putProperty(805, createBulletLevel(documentModel, 1, 1));
		listProperties.putProperty(806, createBulletLevel(documentModel, 2, 2));

		listProperties.putProperty(807, createBulletLevel(documentModel, 0, 3));
		listProperties.putProperty(808, createBulletLevel(documentModel, 1, 4));
		listProperties.putProperty(809, createBulletLevel(documentModel, 2, 5));

		listProperties.putProperty(810, createBulletLevel(documentModel, 0, 6));
		listProperties.putProperty(811, createBulletLevel(documentModel, 1, 7));
		listProperties.putProperty(812, createBulletLevel(documentModel, 2, 8));

		return listProperties;
	}

	private static LvlDefinitionProperty createBulletLevel(DocumentModel documentModel, int bulletSymbol, int indentLevel)
	{
		// Every bullet level uses format value 23, and the bullet character itself becomes the
		// level text.
		LvlProperties lpLevel = createLevel(indentLevel, 23, 0, 0, 0, BULLET_SYMBOLS[bulletSymbol]);

		int symbolFontId = getFontId(documentModel, bulletSymbol);
		// When the lookup yields -1, no span container is attached, and
		// ListLevelProperties.getProperty goes on to its fallback source.
		if(symbolFontId != -1)
		{
			SpanProperties symbolProperties = new SpanProperties();
			IntProperty fontIdProperty = IntProperty.create(symbolFontId);
			symbolProperties.putProperty(SpanProperties.FONT_ASCII, fontIdProperty);
			symbolProperties.putProperty(SpanProperties.FONT_HANSI, fontIdProperty);
			lpLevel.putProperty(910, new ContainerProperty(symbolProperties));
		}

		return new LvlDefinitionProperty(lpLevel);
	}

	private static int getFontId(DocumentModel documentModel, int bulletSymbol)
	{
		// bulletSymbol must be 0 to 2, the shared index into both arrays.
		return documentModel.indexOfFontName(FONT_NAMES[bulletSymbol]);
	}
}
