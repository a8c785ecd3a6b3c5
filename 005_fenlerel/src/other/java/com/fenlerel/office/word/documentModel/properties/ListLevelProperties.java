/*
 * Resolves properties for one level of one list. initialize binds a document, list id, level and
 * fallback source, and each getter then lazily loads that level's definition. A level definition
 * comes from the list itself, else from a base list named by id 800, else from
 * LvlProperties.defaults. The paragraph container (909), span container (910) and numbering style
 * (904) are read from the chosen definition. Span lookups go from the level's span properties to
 * the fallback source and then to the numbering style. Level values such as start and format fall
 * back to the defaults.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.styles.NumberingStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.fields.SpanPropertyUtils;
import com.fenlerel.office.word.view.render.PageCanvas;

public class ListLevelProperties extends ElementPropertiesCursorBase
{
	private ElementProperties baseProperties;
	private ElementProperties listProperties;
	int _listId;
	int level;
	Style style;
	boolean resolved;
	private PropertySource fallback;

	private ElementProperties levelProperties;
	private ElementProperties spanProperties;
	private ElementProperties paragraphProperties;

	private boolean levelLoaded;
	private Style numberingStyle;

	/**
	 * Must run before any getter, because every lookup uses model and listProperties. It also
	 * resets the cached level, so one object can be reused for another list.
	 */
	public void initialize(DocumentModel document, int listId, int level, PropertySource fallback)
	{
		this.model = document;
		this.fallback = fallback;
		this._listId = listId;
		this.level = level;
		listProperties = model.getListProperties(_listId);

		// get IID of the base list or -1
		int baseListId = listProperties.getIntProperty(800, -1);
		// set base level list
		baseProperties = baseListId == -1 ? null : getNumberingProperties(baseListId);
		
		resolved = false;
		style  = null;

		levelLoaded = false;
		levelProperties = null;
		spanProperties = null;
		paragraphProperties = null;
		
		numberingStyle = null;
	}

	public void clear()
	{
		// listProperties and baseProperties are kept, so initialize is still needed before reuse.
		model = null;
		fallback = null;
		resolved = false;
		style  = null;

		levelLoaded = false;
		levelProperties = null;
		spanProperties = null;
		paragraphProperties = null;
		numberingStyle = null;
	}

	public ListLevelProperties()
	{
	}

	private ElementProperties getNumberingProperties(int listId)
	{
		// get list properties
		ElementProperties properties = model.getListProperties(listId);
		// A list tied to a numbering style is redirected: the style's paragraph value is read as a
		// list id. If that list names a base list under 800, the base list is returned instead.
		int styleId = properties.getIntProperty(803, -1);
		if (styleId != -1)
		{
			NumberingStyle style = (NumberingStyle)model.getStyles().getStyle(styleId);
			int paragraphId = style.getParagraphIntValue();
			properties = model.getListProperties(paragraphId); // IID of linked list properties
			int linkedListId = properties.getIntProperty(800, -1);
			if (linkedListId != -1)
			{
				properties = model.getListProperties(linkedListId);
			}
		}
		return properties;
	}

	private final void loadLevelProperties()
	{
		// Loads at most once per initialize. A definition that lacks 909, 910 or 904 leaves the
		// matching cache null.
		if (!levelLoaded)
		{
			levelProperties = getLevelDefinition(this.level);
			if (levelProperties != null)
			{
				// get LVL paragraph properties
				ContainerProperty pap = (ContainerProperty)levelProperties
								.getPropertyIfSet(909);
				if (pap != null)
				{
					paragraphProperties = pap.getProperties();
				}

				// get LVL span properties
				ContainerProperty chp = (ContainerProperty)levelProperties
								.getPropertyIfSet(910);
				if (chp != null)
				{
					spanProperties = chp.getProperties();
				}
				
				int styleId = levelProperties.getIntProperty(904, -1);
				if (styleId != -1)
				{
					numberingStyle = model.getStyles().getStyle(styleId);
				}
			}
			levelLoaded = true;
		}
	}

	private final ElementProperties getLevelDefinition(int level)
	{
		ElementProperties definition = null;

		LvlDefinitionProperty lvldef =
			(LvlDefinitionProperty)listProperties.getPropertyIfSet(ListProperties.levelIds[level]);
		if (lvldef != null)
		{
			definition = lvldef.getProperties();
		}

		if (definition == null)
		{
			// check base (parent) list
			if (baseProperties != null)
			{
				lvldef =
					(LvlDefinitionProperty)baseProperties.getPropertyIfSet(ListProperties.levelIds[level]);
			}
			if (lvldef != null)
			{
				definition = lvldef.getProperties();
			}
		}

		// Never returns null: when neither list has a definition, the shared defaults are used.
		if (definition == null)
		{
			// no level definition
			definition = LvlProperties.defaults;
		}

		return definition;
	}

	public final ElementProperties getListProperties()
	{
		return listProperties;
	}

	public Property getLevelProperty(int propertyId)
	{
		loadLevelProperties();

		Property value = null;
		if (paragraphProperties != null)
		{
			value = paragraphProperties.getPropertyIfSet(propertyId);
		}
		// The numbering style is consulted only when the level's paragraph properties do not set
		// the id.
		return value == null && numberingStyle != null ? getParagraphPropertyFromStyle(numberingStyle, propertyId) : value;
	}

	public Property getEffectiveProperty(int propertyId)
	{
		Property value = getProperty(propertyId);
		if (value == null)
			value = getDefaultProperty(propertyId);
		return value;
	}

	@Override
	public Property getProperty(int propertyId)
	{
		loadLevelProperties();

		Property value = null;
		if (spanProperties != null)
		{
			value = spanProperties.getProperty(propertyId);
		}

		// underlineType and underlineColor skip the fallback source, so for them only the level's
		// span properties or the numbering style can supply a value. For other ids, fallback must
		// be non-null here.
		if( value == null && propertyId != SpanProperties.underlineType
				&& propertyId != SpanProperties.underlineColor)
		{
			// use fallback source
			value = fallback.getProperty(propertyId);
		}
		return value == null && numberingStyle != null ? getSpanPropertyFromStyle(numberingStyle, propertyId) : value;
	}

	public void applyTo(PageCanvas canvas)
	{
		SpanPropertyUtils.applySpanProperties(model, canvas, this);
	}

	// ************************* LIST PROPERTIES ******************************

	public int getLeftIndent()
	{
		return ((IntProperty)getEffectiveProperty(SpanProperties.underlineType)).getValue();
	}
	
	public int getRightIndent()
	{
		return ((IntProperty)getEffectiveProperty(SpanProperties.doubleStrikeType)).getValue();
	}
	
	public int getHighlightColor()
	{
		ColorProperty highlight = (ColorProperty)getEffectiveProperty(SpanProperties.underlineColor);

		return (highlight != null && !highlight.isAutocolor())
			? highlight.getColor()
			: getTextColor();
	}

	public int getTextColor()
	{
		ColorProperty textColor = (ColorProperty)getEffectiveProperty(SpanProperties.fontColor);
		
		// An unset or automatic color is retried directly on the fallback source. If that is also
		// unset or automatic, the constant 0xff000000 is returned.
		if (textColor == null || textColor.isAutocolor())
		{
			textColor = (fallback != null) ? (ColorProperty)fallback.getPropertyIfSet(SpanProperties.fontColor) : null;
			
			if (textColor == null || textColor.isAutocolor())
			{
				return 0xff000000;
			}
			
		}

		return textColor.getColor();
	}
	
	public int getTabPosition()
	{
		return ((IntProperty)getListProperty(908)).getValue();
	}

	public String getFontName()
	{
		IntProperty prop = (IntProperty)getEffectiveProperty(SpanProperties.charFontAscii);
		return model.getFontName(prop.getValue());
	}

	public int getTrailingType()
	{
		return ((IntProperty)getListProperty(906)).getValue();
	}

	public int getNumberFormat()
	{
		return ((IntProperty)getListProperty(
				902)).getValue();
	}
	
	public int getNumberFormatAt(int level)
	{
		// Reads another level's definition directly, without touching the cached level.
		return ((IntProperty)getValueOrDefault(
			getLevelDefinition(level), 902)).getValue();
	}

	public StringProperty getLevelText()
	{
		loadLevelProperties();
		// Returns null when the loaded definition has no 907 value; unlike getListProperty, no
		// default is applied here.
		return (StringProperty)levelProperties.getPropertyIfSet(907);
	}
	
	public int getLevelRestart()
	{
		return ((IntProperty)getListProperty(903)).getValue();
	}
	
	public int getStart()
	{
		return ((IntProperty)getListProperty(
				900)).getValue();
	}
	
	public int getStartAt(int level)
	{
		return ((IntProperty)getValueOrDefault(getLevelDefinition(level), 900)).getValue();
	}
	
	// **************************** END OF LEVEL PROPERTIES *************************************

	@Override
	public Property getRawProperty(int propertyId)
	{
		return getEffectiveProperty(propertyId);
	}

	@Override
	public boolean needsSpecialHandling()
	{
		return false;
	}

	// ************************* HELPERS FOR ListProperties *******************
	private final Property getListProperty(int propertyId)
	{
		loadLevelProperties();
		return getValueOrDefault(levelProperties, propertyId);
	}

	private final Property getValueOrDefault(ElementProperties levelDefinition, int propertyId)
	{
		Property value = levelDefinition.getPropertyIfSet(propertyId);
		// Ids absent from the level definition are read from LvlProperties.defaults, which can
		// still yield null.
		return value != null ? value
			: LvlProperties.defaults.getPropertyIfSet(propertyId);
	}
}
