/*
 * Builds ready-made list definitions for twelve list types. create maps a type number to one of
 * four builders, and each fills properties 804 to 812 with nine level definitions made by
 * createLevel. createLevel sets a start of 1, a format, suffix, alignment, level text and a
 * paragraph container (909) with a hanging indent. Bullet levels also get a span container (910)
 * pointing the label at a bullet font when the model has that font. Property 801 is 2 for numbered
 * and bullet lists and 1 for outline and multilevel lists.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.documentModel.DocumentModel;

public class NumberingPropertiesFactory
{
	/**
	 * bulletFonts and bulletChars are parallel: createBulletLevel uses one index for both, so
	 * their order must match.
	 */
	private final static String[] bulletFonts = new String[]{ "Symbol", "Courier New", "Wingdings" };
	private final static String[] bulletChars = new String[]{ "\uf0b7", "o", "\uf0a7" };

	/**
	 * Only level 0 uses the caller's format, suffix, alignment and text; levels 1 to 8 cycle
	 * formats 4, 2, 0 with texts %2. to %9. A nonzero suffix adds 18 points to the indent of all
	 * nine levels.
	 */
	private static ListProperties createNumberedList(int format, int suffix, int align, String text)
	{
		ListProperties list = new ListProperties();
		list.setProperty(801, IntProperty.create(2));
		int alignParam = 0;
		if(suffix!=0)
			alignParam = 18;		
		LvlProperties level;
		
		level = createLevel(0, format, suffix, align, alignParam, text);		
		list.setProperty(804, new LvlDefinitionProperty(level));
		
		level = createLevel(1, 4, 0, 0, alignParam, "%2.");
		list.setProperty(805, new LvlDefinitionProperty(level));
		
		level = createLevel(2, 2, 2, 0, alignParam, "%3.");
		list.setProperty(806, new LvlDefinitionProperty(level));
		
		level = createLevel(3, 0, 0, 0, alignParam, "%4.");
		list.setProperty(807, new LvlDefinitionProperty(level));
		
		level = createLevel(4, 4, 0, 0, alignParam, "%5.");
		list.setProperty(808, new LvlDefinitionProperty(level));
		
		level = createLevel(5, 2, 2, 0, alignParam, "%6.");
		list.setProperty(809, new LvlDefinitionProperty(level));
		
		level = createLevel(6, 0, 0, 0, alignParam, "%7.");
		list.setProperty(810, new LvlDefinitionProperty(level));
		
		level = createLevel(7, 4, 0, 0, alignParam, "%8.");
		list.setProperty(811, new LvlDefinitionProperty(level));
		
		level = createLevel(8, 2, 2, 0, alignParam, "%9.");
		list.setProperty(812, new LvlDefinitionProperty(level));

		return list;
	}
	
	/**
	 * A listType outside 0 to 11 gets the outline list; the assert fires only when assertions are
	 * enabled. Example: type 4 has suffix 2, so alignParam is 18 and level 0 is indented
	 * (0+1)*18+18 = 36 points.
	 */
	public static ListProperties create(int listType, DocumentModel model)
	{	
		ListProperties properties;
		switch(listType)
		{
			case 0: properties = createNumberedList(0, 0, 0, "%1."); break;
			case 1: properties = createBulletList(model, 0); break;
			case 2: properties = createNumberedList(3, 0, 0, "%1."); break;
			case 3: properties = createNumberedList(4, 0, 0, "%1."); break;
			case 4: properties = createNumberedList(1, 2, 0, "%1."); break;
			case 5: properties = createNumberedList(2, 2, 0, "%1."); break;
			case 6: properties = createNumberedList(0, 0, 0, "%1)"); break;
			case 7: properties = createNumberedList(4, 0, 0, "%1)"); break;
			case 8: properties = createOutlineList(); break;
			case 9: properties = createMultilevelList(); break;
			case 10: properties = createBulletList(model, 1); break;
			case 11: properties = createBulletList(model, 2); break;
				default: properties = createOutlineList(); assert(false);
		}		
		return properties;
	}

	/**
	 * firstCharPos picks the bullet of level 1 only; levels 2 to 9 rotate through the pairs 1, 2,
	 * 0 in turn.
	 */
	private static ListProperties createBulletList(DocumentModel model, int firstCharPos)
	{
		ListProperties list = new ListProperties();
		list.setProperty(801, IntProperty.create(2));
		list.setProperty(804, createBulletLevel(model, firstCharPos, 0)); // Level 1
		list.setProperty(805, createBulletLevel(model, 1, 1)); // Level 2
		list.setProperty(806, createBulletLevel(model, 2, 2)); // Level 3
		list.setProperty(807, createBulletLevel(model, 0, 3)); // Level 4
		list.setProperty(808, createBulletLevel(model, 1, 4)); // Level 5
		list.setProperty(809, createBulletLevel(model, 2, 5)); // Level 6
		list.setProperty(810, createBulletLevel(model, 0, 6)); // Level 7
		list.setProperty(811, createBulletLevel(model, 1, 7)); // Level 8
		list.setProperty(812, createBulletLevel(model, 2, 8)); // Level 9
		return list;
	}

	/**
	 * Bullet levels use format 23 with the bullet character as level text and no extra indent.
	 */
	private static LvlDefinitionProperty createBulletLevel(DocumentModel model, int index, int levelIndex)
	{
		LvlProperties level = createLevel(levelIndex, 23, 0, 0, 0, bulletChars[index]);
		
		// When the model has no font of that name (-1), no span container is added and the label's
		// font comes from the usual span fallbacks.
		int fontIndex = findFontIndex(model, index);
		if(fontIndex != -1)
		{
			SpanProperties bulletProperties = new SpanProperties();
			IntProperty fontIndexProperty = IntProperty.create(fontIndex);
			bulletProperties.setProperty(SpanProperties.fontId, fontIndexProperty);
			// The same index is set for both fontId and fontHAnsi.
			bulletProperties.setProperty(SpanProperties.fontHAnsi, fontIndexProperty);
			level.setProperty(910, new ContainerProperty(bulletProperties));
		}

		return new LvlDefinitionProperty(level);
	}

	/**
	 * Indent is (levelIndex+1)*18 + firstLine points, and the first line is pulled back 18 points.
	 * Example: levelIndex 2 with firstLine 0 gives 54 points, which is 1080 twips at 20 twips per
	 * point.
	 */
	private static LvlProperties createLevel(int levelIndex, int format, int suffix, int align, int firstLine, String text)
	{
		LvlProperties level = new LvlProperties();
		level.setProperty(900, IntProperty.create(1));
		level.setProperty(902, IntProperty.create(format));
		level.setProperty(905, BooleanProperty.falseValue);
		level.setProperty(906, IntProperty.create(align));
		level.setProperty(908, IntProperty.create(suffix));
		// A null text leaves 907 unset, so ListLevelProperties falls back to the level defaults
		// for it.
		if(text != null)
			level.setProperty(907, new StringProperty(text));
		ParagraphProperties paragraphProperties = new ParagraphProperties();
		int indentation = UnitConverter.pointsToTwips((levelIndex+1) * 18 + firstLine);
		int firstLineIndent = UnitConverter.pointsToTwips(-18);
		paragraphProperties.setProperty(200, IntProperty.create(indentation));
		paragraphProperties.setProperty(202, IntProperty.create(firstLineIndent));
		level.setProperty(909, new ContainerProperty(paragraphProperties));
		
		return level;
	}
	
	/**
	 * Formats cycle 0, 4, 2 as in numbered lists, with texts %1) to %3), then (%4) to (%6), then
	 * %7. to %9.
	 */
	private static ListProperties createOutlineList()
	{
		ListProperties list = new ListProperties();
		list.setProperty(801, IntProperty.create(1));
		LvlProperties level;

		level = createLevel(0, 0, 0, 0, 0, "%1)");		
		list.setProperty(804, new LvlDefinitionProperty(level));

		level = createLevel(1, 4, 0, 0, 0, "%2)");
		list.setProperty(805, new LvlDefinitionProperty(level));
		
		level = createLevel(2, 2, 2, 0, 0, "%3)");
		list.setProperty(806, new LvlDefinitionProperty(level));
		
		level = createLevel(3, 0, 0, 0, 0, "(%4)");
		list.setProperty(807, new LvlDefinitionProperty(level));
		
		level = createLevel(4, 4, 0, 0, 0, "(%5)");
		list.setProperty(808, new LvlDefinitionProperty(level));

		level = createLevel(5, 2, 2, 0, 0, "(%6)");
		list.setProperty(809, new LvlDefinitionProperty(level));
		
		level = createLevel(6, 0, 0, 0, 0, "%7.");
		list.setProperty(810, new LvlDefinitionProperty(level));
		
		level = createLevel(7, 4, 0, 0, 0, "%8.");
		list.setProperty(811, new LvlDefinitionProperty(level));
		
		level = createLevel(8, 2, 2, 0, 0, "%9.");
		list.setProperty(812, new LvlDefinitionProperty(level));

		return list;
	}

	/**
	 * Every level uses format 0, and its text chains all the higher levels; level 3, for example,
	 * shows %1.%2.%3.%4.
	 */
	private static ListProperties createMultilevelList()
	{	
		ListProperties list = new ListProperties();
		list.setProperty(801, IntProperty.create(1));
		LvlProperties level;

		level = createLevel(0, 0, 0, 0, 0, "%1.");		
		list.setProperty(804, new LvlDefinitionProperty(level));

		level = createLevel(1, 0, 0, 0, 0, "%1.%2.");
		list.setProperty(805, new LvlDefinitionProperty(level));
		
		level = createLevel(2, 0, 0, 0, 0, "%1.%2.%3.");
		list.setProperty(806, new LvlDefinitionProperty(level));
		
		level = createLevel(3, 0, 0, 0, 0, "%1.%2.%3.%4.");
		list.setProperty(807, new LvlDefinitionProperty(level));
		
		level = createLevel(4, 0, 0, 0, 0, "%1.%2.%3.%4.%5.");
		list.setProperty(808, new LvlDefinitionProperty(level));

		level = createLevel(5, 0, 0, 0, 0, "%1.%2.%3.%4.%5.%6.");
		list.setProperty(809, new LvlDefinitionProperty(level));
		
		level = createLevel(6, 0, 0, 0, 0, "%1.%2.%3.%4.%5.%6.%7.");
		list.setProperty(810, new LvlDefinitionProperty(level));
		
		level = createLevel(7, 0, 0, 0, 0, "%1.%2.%3.%4.%5.%6.%7.%8.");
		list.setProperty(811, new LvlDefinitionProperty(level));
		
		level = createLevel(8, 0, 0, 0, 0, "%1.%2.%3.%4.%5.%6.%7.%8.%9.");
		list.setProperty(812, new LvlDefinitionProperty(level));

		return list;
	}
	
	/**
	 * The parameter is a position in bulletFonts; the result is the model's index for that font
	 * name, and createBulletLevel treats -1 as not found.
	 */
	private static int findFontIndex(DocumentModel model, int fontIndex)
	{
		return model.indexOfFontName(bulletFonts[fontIndex]);
	}
}
