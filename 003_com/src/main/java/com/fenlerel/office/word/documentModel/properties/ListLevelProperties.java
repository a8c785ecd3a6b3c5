/*
 * Resolves how the label of one numbering level of a list is formatted. attach binds it to a
 * model, a list id, a level index and the paragraph's property source, and loads the list's
 * properties and, through property 800, those of its abstract list. Level data (paragraph
 * container 909, label span container 910, numbering style 904) is resolved lazily by resolveLevel
 * on first use and cached until attach or clear resets it. Level getters fall back to
 * LvlProperties.defaults, and span lookups try the label span, then the parent paragraph, then the
 * numbering style, then span defaults.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.styles.NumberingStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

public class ListLevelProperties extends RunPropertiesBase 
{
	int _listId;	
	int levelIndex;
	private ElementProperties listProperties;
	
	private PropertySource parentProperties;

	private ElementProperties abstractProperties;
	/**
	 * True once resolveLevel has filled levelProperties, paragraphProperties, bulletSpanProperties
	 * and numberingStyle; attach and clear set it back to false so the next lookup resolves again.
	 */
	private boolean resolved;
	private ElementProperties levelProperties;
	private ElementProperties bulletSpanProperties;
	private ElementProperties paragraphProperties;
	private Style numberingStyle;
	
	boolean pending; 
	Style cachedStyle;


	/**
	 * Runs its body once per attach; every getter and lookup calls it first, so callers need no
	 * explicit resolve step.
	 */
	private final void resolveLevel()
	{
		if(!resolved)
		{
			levelProperties = getLevelDefinition(this.levelIndex);
			if(levelProperties != null)
			{
				// Containers 909 and 910 may be absent, which leaves paragraphProperties or
				// bulletSpanProperties null; the lookups below check for that.
				ContainerProperty paragraphProperty = (ContainerProperty)levelProperties.getProperty(909);
				if(paragraphProperty != null)
					paragraphProperties = paragraphProperty.getProperties();

				ContainerProperty spanProperty = (ContainerProperty)levelProperties.getProperty(910);
				if(spanProperty != null)
					bulletSpanProperties = spanProperty.getProperties();
				
				// 904 names a style id, and -1 means the level has no numbering style.
				int numberStyleId = levelProperties.getIntProperty(904, -1);
				if(numberStyleId != -1)
				{
					Style style = model.getStyles().getStyle(numberStyleId);
					numberingStyle = style;
				}
			}
			// Set even when nothing was found, so a level without data is not looked up again.
			resolved = true;
		}
	}
	
	private final Property findProperty(ElementProperties collection, int propertyId )
	{
		// The int getters below call getValue on the result without a null check, so they rely on
		// LvlProperties.defaults holding 900, 902, 903, 906 and 908.
		Property property = collection.getProperty( propertyId );
		
		//if property not found 
		// we apply LvlProperties defaults
		
		if(property == null)
			property = LvlProperties.defaults.getProperty(propertyId);
		
		return property;
	}
	
	private final Property getLevelProperty(int propertyId)
	{
		resolveLevel();
		return findProperty(levelProperties, propertyId);
	}
	
	private ElementProperties resolveListProperties(int abstractNumber)
	{
		// Example: a list whose abstract list has 803 = style S takes element N, the numbering id
		// of S; if N has 800 = A, element A is returned instead of N.
		ElementProperties result = model.getElementProperties(abstractNumber);
		
		// a list that refers to a numbering style takes the properties of the style's numbering
		int styleId = result.getIntProperty(803, -1);
		if(styleId != -1)
		{
			// The cast assumes that any style named by 803 is a NumberingStyle.
			int numberingId = ((NumberingStyle)model.getStyles().getStyle(styleId)).getNumberingId();
			result = model.getElementProperties(numberingId);
			// and of its abstract list, if it has one
			int resultAbstractId = result.getIntProperty(800, -1);
			if(resultAbstractId != -1)
				result = model.getElementProperties(resultAbstractId);
	    }
		
		return result;
	}
	
	/**
	 * Never returns null, so callers read the result without a check; levelIndex must be a valid
	 * index into ListProperties.levelIds or the array access throws.
	 */
	private final ElementProperties getLevelDefinition(int levelIndex)
	{
		// the list's own level definition first
		ElementProperties result = null;
		LvlDefinitionProperty levelDefinitionProperty = (LvlDefinitionProperty)listProperties.getProperty(ListProperties.levelIds[levelIndex]);
		if(levelDefinitionProperty != null)
			result = levelDefinitionProperty.getProperties();
		
		// if not, the level definition of the abstract list
		if(result == null && abstractProperties != null)
		{
			levelDefinitionProperty = (LvlDefinitionProperty)abstractProperties.getProperty(ListProperties.levelIds[levelIndex]);
			if(levelDefinitionProperty != null)
				result = levelDefinitionProperty.getProperties();
		}
		
		if(result == null)
			result = LvlProperties.defaults;
			
		return result;
	}
	
	/**
	 * Must be called before any getter, since the lookups dereference model and listProperties;
	 * cached level data is reset so a reused instance resolves against the new list.
	 */
	public void attach(DocumentModel model, int listId, int levelIndex, PropertySource parentProperties)
	{
		this.model = model;
		this.parentProperties = parentProperties;
		_listId = listId;
		this.levelIndex = levelIndex;
		
		listProperties = this.model.getElementProperties(_listId);
		
		// Without an abstract list (-1), level definitions come only from the list itself or from
		// the defaults.
		int abstractId = listProperties.getIntProperty(800, -1);
		if(abstractId == -1)//no abstract list
			abstractProperties = null;
		else
			abstractProperties = resolveListProperties(abstractId); 
		pending = false;
		cachedStyle = null;
		
		resolved = false;
		levelProperties = null;
		bulletSpanProperties = null;
		paragraphProperties = null;
		numberingStyle = null;
	}

	/**
	 * Each level getter resolves the level if needed and reads the level definition, falling back
	 * to the defaults.
	 */
	public int getSuffixChar()
	{
		return ((IntProperty)getLevelProperty(908)).getValue();
	}
	
	public int getStartAt()
	{
		return ((IntProperty)getLevelProperty(900)).getValue();
	}
	
	public int getFormatType()
	{
		return ((IntProperty)getLevelProperty(902)).getValue();
	}	
	
	public int getAlignmentValue()
	{
		return ((IntProperty)getLevelProperty(906)).getValue();
	}
	
	public final ElementProperties getListProperties() 
	{
		return listProperties;
	}

	public int getFontSize()
	{
		// Font size is never taken from the paragraph (see getProperty), so it comes from the
		// label span, the numbering style or the span defaults.
		return ((IntProperty)getSpanProperty(SpanProperties.fontSize)).getValue();
	}
	
	public int getIndentSpacing()
	{
		return ((IntProperty)getSpanProperty(SpanProperties.charSpacing)).getValue();		
	}
	
	public int getForegroundColor()
	{
		ColorProperty fgColor = (ColorProperty)getSpanProperty(SpanProperties.fontColor);
		// A missing or auto label color defers to getDefaultColor, which also consults the
		// paragraph.
		return (fgColor != null && !fgColor.isAutoColor() ? fgColor.getColor() : getDefaultColor());
	}
	
	/**
	 * getSpanProperty never reaches the parent for fontColor, so the parent is checked here.
	 * Example: label color auto, parent color set, and that color is returned; parent null or its
	 * color auto, and -16777216 is returned.
	 */
	public int getDefaultColor()
	{
		int color = -16777216;
		ColorProperty colorProperty = (ColorProperty)getSpanProperty(SpanProperties.fontColor);
		if(colorProperty == null || colorProperty.isAutoColor())
		{
			if(parentProperties != null)
				colorProperty = (ColorProperty)parentProperties.getProperty(SpanProperties.fontColor);
			if(colorProperty == null || colorProperty.isAutoColor())
				color = -16777216;
			else
				color = colorProperty.getColor();
		}
		else
			color = colorProperty.getColor();
		return color;
	}

	public StringProperty getLevelText()
	{
		return (StringProperty)getLevelProperty(907);
	}
	
	public int getRestartLevel()
	{
		return ((IntProperty)getLevelProperty(903)).getValue();
	}

	/**
	 * The largest number a level shows: 32767, the upper bound the binary format sets on level
	 * numbers. Past it the numbering starts again at getStartAt.
	 */
	public int getMaxNumber()
	{
		return Short.MAX_VALUE;
	}

	/**
	 * Style of the label's underline (span property underlineType), 0 for none.
	 */
	public int getUnderlineStyle()
	{
		return ((IntProperty)getSpanProperty(SpanProperties.underlineType)).getValue();
	}
	
	@Override
	public boolean hasCustomSpanProperties()
	{
		return false;
	}


	/**
	 * Drops the model, the parent and the cached level data; listProperties, abstractProperties
	 * and the ids keep their values until the next attach.
	 */
	public void clear() 
	{
		model = null;
		parentProperties = null;
		pending = false;
		cachedStyle = null;

		resolved = false;
		levelProperties = null;
		bulletSpanProperties = null;
		paragraphProperties = null;
		numberingStyle = null;
	}
	
	public void drawNumbering(DrawingCanvas canvas)
	{		
		NumberingRenderer.render(this.model, canvas, this);
	}
	
	/**
	 * Returns the name of the label's font, looked up in the model by the span property fontId,
	 * not the label text.
	 */
	public String getNumberText()
	{
		IntProperty fontIndexProperty = (IntProperty)getSpanProperty(SpanProperties.fontId);
		return (model.getFontNameAt(fontIndexProperty.getValue()));
	}

	
	
	/**
	 * Raw lookups go through getSpanProperty, so they include span defaults.
	 */
	@Override
	public Property getRawProperty(int name)
	{
		return getSpanProperty(name);
	}
	
	/**
	 * Resolves the given level's definition on each call without touching the cached level, so any
	 * level of the same list can be queried.
	 */
	public int getStartAtFor(int level)
	{
		ElementProperties levelDefinition = getLevelDefinition(level);
		return (  ( IntProperty ) findProperty(levelDefinition, 900)).getValue();
	}
	
	public int getFormatTypeFor(int level)
	{
		ElementProperties levelDefinition = getLevelDefinition(level);
		return ((IntProperty)findProperty(levelDefinition, 902)).getValue();
	}
	
	/**
	 * Order: label span, then the parent paragraph, then the numbering style; parentProperties is
	 * dereferenced without a check, so attach needs a non-null parent for lookups that reach it.
	 */
	@Override
	public Property getProperty(int name)
	{
		resolveLevel();
		Property result = null;
		if(bulletSpanProperties != null)
			result = bulletSpanProperties.getProperty(name);
		// Size and color are not inherited from the paragraph: size falls through to the style or
		// defaults, and color is handled in getDefaultColor.
		if(result == null && (name != SpanProperties.fontSize) && name != SpanProperties.fontColor)
			result = parentProperties.getProperty(name);
		if(result == null&& numberingStyle != null)
			result = findSpanStyleProperty(numberingStyle, name);
		return result;
	}
	
	/**
	 * No defaults here, so null means neither the level's paragraph container nor the numbering
	 * style has the property.
	 */
	public Property findParagraphProperty(int name)
	{
		resolveLevel();
		Property result = null;
		if(paragraphProperties != null)
			result = paragraphProperties.getProperty(name);
		if(result == null && numberingStyle != null)
			result = findParagraphProperty(numberingStyle, name);
		return result;
	}

	public Property getSpanProperty(int name)
	{
		Property property = getProperty(name);
		if(property == null)
			property = findDefaultSpanProperty(name);
		
		return property;
	}
}
