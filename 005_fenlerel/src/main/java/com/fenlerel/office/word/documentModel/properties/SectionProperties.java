/*
 * Validates and supplies section-level properties keyed by the integers 300 to 334. A static table
 * maps each accepted key to the Property class its value must be an instance of, and
 * isValidProperty checks candidate values against that table. A second static block builds shared
 * instances. One is a default set covering most keys. The others are partial presets that hold
 * only keys 303 and 302 (the page-size group) or only keys 304 to 307 (the margins group). The
 * four public id arrays group the header and footer keys by value type for callers that walk them.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class SectionProperties extends HashMapElementProperties
{
	private static final long serialVersionUID = 1;

	/**
	 * Key-to-class registry shared by every instance and filled once during class initialization;
	 * a key absent here is never valid, whatever value is offered.
	 */
	private final static SparseArray<Class> propertyClasses = new SparseArray<Class>();

	/**
	 * Keys 319 to 321, each registered below as IntProperty; footerIntIds continues the same run
	 * with 322 to 324.
	 */
	public final static int[] headerIntIds =
	{
	    319,
	    320,
	    321
	};

	public final static int[] footerIntIds =
	{
	    322,
	    323,
	    324
	};

	/**
	 * Keys 329 to 331, each registered below as StringProperty; footerStringIds continues with 332
	 * to 334, and both string arrays list their keys in ascending order like the int arrays.
	 */
	public final static int[] headerStringIds =
	{
	    329,
	    330,
	    331
	};

	public final static int[] footerStringIds =
	{
	    332,
	    333,
	    334
	};

	static
	{
		// Called with this class before any key is put into the table; what it records is kept in
		// PropertyNames.
		PropertyNames.registerConstants(SectionProperties.class);

		propertyClasses.put(300, IntProperty.class);
		propertyClasses.put(301, IntProperty.class);
		propertyClasses.put(302, IntProperty.class);
		propertyClasses.put(303, IntProperty.class);
		propertyClasses.put(304, IntProperty.class);
		propertyClasses.put(305, IntProperty.class);
		propertyClasses.put(306, IntProperty.class);
		propertyClasses.put(307, IntProperty.class);
		propertyClasses.put(308, IntProperty.class);
		propertyClasses.put(309, IntProperty.class);
		propertyClasses.put(310, IntProperty.class);
		propertyClasses.put(311, IntProperty.class);
		propertyClasses.put(312, IntProperty.class);
		propertyClasses.put(313, IntProperty.class);
		propertyClasses.put(314, BooleanProperty.class);

		// 317 is the only key bound to ColumnsProperty, and 315 and 316 are the only ones bound to
		// NoteDefinitionProperty; keys are put out of numeric order here, which SparseArray
		// absorbs because it keeps its keys sorted itself.
		propertyClasses.put(317, ColumnsProperty.class);
		propertyClasses.put(318, BooleanProperty.class);
		propertyClasses.put(315, NoteDefinitionProperty.class);
		propertyClasses.put(316, NoteDefinitionProperty.class);

		propertyClasses.put(319, IntProperty.class);
		propertyClasses.put(320, IntProperty.class);
		propertyClasses.put(321, IntProperty.class);

		propertyClasses.put(322, IntProperty.class);
		propertyClasses.put(323, IntProperty.class);
		propertyClasses.put(324, IntProperty.class);

		// 325 to 328 mix Boolean and Int values; the last six keys, 329 to 334, are the only
		// string-valued ones in the section.
		propertyClasses.put(325, BooleanProperty.class);
		propertyClasses.put(326, IntProperty.class);
		propertyClasses.put(327, IntProperty.class);
		propertyClasses.put(328, IntProperty.class);
		propertyClasses.put(329, StringProperty.class);
		propertyClasses.put(330, StringProperty.class);
		propertyClasses.put(331, StringProperty.class);
		propertyClasses.put(332, StringProperty.class);
		propertyClasses.put(333, StringProperty.class);
		propertyClasses.put(334, StringProperty.class);

	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.word.documentModel.properties.HashMapElementProperties#isValidProperty(int, com.fenlerel.office.word.documentModel.properties.Property)
	 */
	@Override
	public boolean isValidProperty(int key, Property value)
	{
		// SparseArray.get returns null for an unregistered key, so such keys are rejected before
		// any type test.
		Class spCls = propertyClasses.get(key);
		if (spCls == null)
			return false;
		// isInstance is false for a null value, so null is never accepted; subclasses of the
		// registered class pass, e.g. a ThemeFontProperty for key 300 is valid because it extends
		// IntProperty.
		return spCls.isInstance(value);
	}

	public static final SectionProperties defaultSection;
	public static final SectionProperties pageSizeA4;
	public static final SectionProperties pageSizeA3;
	public static final SectionProperties pageSizeA5;
	public static final SectionProperties pageSizeB4;
	public static final SectionProperties pageSizeB5;
	public static final SectionProperties pageSizeLetter;
	public static final SectionProperties pageSizeTabloid;
	public static final SectionProperties pageSizeLegal;
	public static final SectionProperties pageSizeB6;
	public static final SectionProperties pageSizeExecutive;
	public static final SectionProperties pageSizeA4Landscape;
	public static final SectionProperties pageSizeFolio;

	public static final SectionProperties marginsStandard;
	public static final SectionProperties marginsNarrow;
	public static final SectionProperties marginsModerate;
	public static final SectionProperties marginsWide;

	/**
	 * Static blocks run in source order, so propertyClasses is complete before any putProperty
	 * call below.
	 */
	static
	{
		// Gives a value to 300 through 316 and to 318, 325 and 328; the other registered keys
		// (317, 319 to 324, 326, 327 and 329 to 334) get no entry in the default section.
		defaultSection = new SectionProperties();
		defaultSection.putProperty(300, IntProperty.create(0));
		defaultSection.putProperty(301, IntProperty.create(0));
		// 303 and 302 take the same numbers as pageSizeA4, and 304 to 307 the same 1417 as
		// marginsStandard, so the default section agrees with those two presets.
		defaultSection.putProperty(303, IntProperty.create(11906));
		defaultSection.putProperty(302, IntProperty.create(16838));
		defaultSection.putProperty(304, IntProperty.create(1417));
		defaultSection.putProperty(305, IntProperty.create(1417));
		defaultSection.putProperty(306, IntProperty.create(1417));
		defaultSection.putProperty(307, IntProperty.create(1417));
		defaultSection.putProperty(308, IntProperty.create(0));
		defaultSection.putProperty(309, IntProperty.create(708));
		defaultSection.putProperty(310, IntProperty.create(708));
		defaultSection.putProperty(311, IntProperty.create(1));
		defaultSection.putProperty(312, IntProperty.create(1));
		defaultSection.putProperty(313, IntProperty.create(708));

		// Shared constant instances are stored here rather than newly created ones, so every
		// section holding these defaults refers to the same objects.
		defaultSection.putProperty(314, BooleanProperty.FALSE);
		defaultSection.putProperty(315, NoteDefinitionProperty.footnoteDefault);
		defaultSection.putProperty(316, NoteDefinitionProperty.endnoteDefault);

		defaultSection.putProperty(318, BooleanProperty.TRUE);
		defaultSection.putProperty(325, BooleanProperty.FALSE);
		defaultSection.putProperty(328, IntProperty.create(0));

		// Each page-size preset holds only keys 303 and 302, and each margin preset only 304 to
		// 307, so none of them is a full section on its own.
		pageSizeA4 = new SectionProperties();
		SectionProperties.pageSizeA4.putProperty(303, IntProperty.create(11906));
		SectionProperties.pageSizeA4.putProperty(302, IntProperty.create(16838));

		pageSizeA3 = new SectionProperties();
		SectionProperties.pageSizeA3.putProperty(303, IntProperty.create(16839));
		SectionProperties.pageSizeA3.putProperty(302, IntProperty.create(23814));

		pageSizeA5 = new SectionProperties();
		SectionProperties.pageSizeA5.putProperty(303, IntProperty.create(8392));
		SectionProperties.pageSizeA5.putProperty(302, IntProperty.create(11907));

		pageSizeB4 = new SectionProperties();
		SectionProperties.pageSizeB4.putProperty(303, IntProperty.create(14572));
		SectionProperties.pageSizeB4.putProperty(302, IntProperty.create(20639));

		pageSizeB5 = new SectionProperties();
		SectionProperties.pageSizeB5.putProperty(303, IntProperty.create(10319));
		SectionProperties.pageSizeB5.putProperty(302, IntProperty.create(14572));

		pageSizeLetter = new SectionProperties();
		SectionProperties.pageSizeLetter.putProperty(303, IntProperty.create(12242));
		SectionProperties.pageSizeLetter.putProperty(302, IntProperty.create(15842));

		pageSizeTabloid = new SectionProperties();
		SectionProperties.pageSizeTabloid.putProperty(303, IntProperty.create(15840));
		SectionProperties.pageSizeTabloid.putProperty(302, IntProperty.create(24480));

		pageSizeLegal = new SectionProperties();
		SectionProperties.pageSizeLegal.putProperty(303, IntProperty.create(12242));
		SectionProperties.pageSizeLegal.putProperty(302, IntProperty.create(20163));

		pageSizeB6 = new SectionProperties();
		SectionProperties.pageSizeB6.putProperty(303, IntProperty.create(7938));
		SectionProperties.pageSizeB6.putProperty(302, IntProperty.create(12242));

		pageSizeExecutive = new SectionProperties();
		SectionProperties.pageSizeExecutive.putProperty(303, IntProperty.create(10440));
		SectionProperties.pageSizeExecutive.putProperty(302, IntProperty.create(15120));

		pageSizeA4Landscape = new SectionProperties();
		SectionProperties.pageSizeA4Landscape.putProperty(303, IntProperty.create(11907));
		SectionProperties.pageSizeA4Landscape.putProperty(302, IntProperty.create(18711));

		pageSizeFolio = new SectionProperties();
		SectionProperties.pageSizeFolio.putProperty(303, IntProperty.create(12984));
		SectionProperties.pageSizeFolio.putProperty(302, IntProperty.create(15819));


		// marginsNarrow uses 720 on all four keys, while marginsModerate and marginsWide give 304
		// and 305 one value and 306 and 307 another, e.g. 1440 and 2880 in marginsWide.
		marginsStandard = new SectionProperties();
		SectionProperties.marginsStandard.putProperty(304, IntProperty.create(1417));
		SectionProperties.marginsStandard.putProperty(305, IntProperty.create(1417));
		SectionProperties.marginsStandard.putProperty(306, IntProperty.create(1417));
		SectionProperties.marginsStandard.putProperty(307, IntProperty.create(1417));

		marginsNarrow = new SectionProperties();
		SectionProperties.marginsNarrow.putProperty(304, IntProperty.create(720));
		SectionProperties.marginsNarrow.putProperty(305, IntProperty.create(720));
		SectionProperties.marginsNarrow.putProperty(306, IntProperty.create(720));
		SectionProperties.marginsNarrow.putProperty(307, IntProperty.create(720));

		marginsModerate = new SectionProperties();
		SectionProperties.marginsModerate.putProperty(304, IntProperty.create(1440));
		SectionProperties.marginsModerate.putProperty(305, IntProperty.create(1440));
		SectionProperties.marginsModerate.putProperty(306, IntProperty.create(1080));
		SectionProperties.marginsModerate.putProperty(307, IntProperty.create(1080));

		marginsWide = new SectionProperties();
		SectionProperties.marginsWide.putProperty(304, IntProperty.create(1440));
		SectionProperties.marginsWide.putProperty(305, IntProperty.create(1440));
		SectionProperties.marginsWide.putProperty(306, IntProperty.create(2880));
		SectionProperties.marginsWide.putProperty(307, IntProperty.create(2880));
	}
}
