/*
 * Shows sample text in the formatting that a document's span properties give. Each setter stores
 * its value and calls applyProperties at once, so the setters can be called in any order.
 * applyProperties reads every property through findProperty, which takes the value from the
 * properties or from the defaults according to the preview and styled settings.
 */
package com.fenlerel.office.word.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

/**
 * A sample text shown with span properties of a document: font, size (half points), bold, italic,
 * underline, strikethrough and colour. A property the properties leave unset comes from the
 * default properties. With a preview property only that one is taken from the properties (the
 * font of a style in the style list); unstyled, the font is not taken from them.
 */
public class FontPreview extends TextView
{
	private DocumentModel documentModel;
	private ElementProperties properties;
	private ElementProperties defaultProperties;
	/**
	 * -1 means no single property is previewed, so every property may come from properties.
	 */
	private int previewProperty = -1;
	private boolean styled = true;

	public FontPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDocumentModel(DocumentModel documentModel)
	{
		this.documentModel = documentModel;
		applyProperties();
	}

	public void setProperties(ElementProperties properties)
	{
		this.properties = properties;
		applyProperties();
	}

	public void setDefaultProperties(ElementProperties defaultProperties)
	{
		this.defaultProperties = defaultProperties;
		applyProperties();
	}

	public void setPreviewProperty(int propertyId)
	{
		previewProperty = propertyId;
		applyProperties();
	}

	public void setStyled(boolean styled)
	{
		this.styled = styled;
		applyProperties();
	}

	private Property findProperty(int propertyId)
	{
		Property value = null;
		// With previewProperty set to the font name, for example, bold is read only from the
		// defaults.
		boolean previewed = previewProperty < 0 || previewProperty == propertyId;
		// When unstyled, the font name is never taken from properties, only from the defaults.
		if (properties != null && previewed && (styled || propertyId != SpanProperties.FONT_NAME))
			value = properties.getProperty(propertyId);
		// Falls back to the defaults when properties is null, lacks the id, or was skipped above;
		// the result is null if neither holds it.
		if (value == null && defaultProperties != null)
			value = defaultProperties.getProperty(propertyId);
		return value;
	}

	private boolean isSet(int propertyId)
	{
		Property value = findProperty(propertyId);
		// A missing or non-Boolean value counts as off.
		return value instanceof BooleanProperty && ((BooleanProperty) value).getValue();
	}

	private void applyProperties()
	{
		int style = (isSet(SpanProperties.BOLD) ? Typeface.BOLD : 0) | (isSet(SpanProperties.ITALIC) ? Typeface.ITALIC : 0);
		Property font = findProperty(SpanProperties.FONT_NAME);
		// Without a document model, or without an int value, the name stays null, and
		// Typeface.create then gives the default family in the chosen style.
		String fontName = font instanceof IntProperty && documentModel != null
				? documentModel.getFontNameAt(((IntProperty) font).getValue()) : null;
		setTypeface(Typeface.create(fontName, style));

		Property size = findProperty(SpanProperties.FONT_SIZE);
		// Half points to points: 22 becomes 11 pt. An unset size leaves the previous text size in
		// place.
		if (size instanceof IntProperty)
			setTextSize(TypedValue.COMPLEX_UNIT_PT, ((IntProperty) size).getValue() / 2f);

		Property underline = findProperty(SpanProperties.UNDERLINE_TYPE);
		Property strike = findProperty(SpanProperties.STRIKE_TYPE);
		// Both flags are cleared first, so a line set by earlier properties does not stay once the
		// new ones leave it unset.
		int flags = getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
		if (underline instanceof IntProperty && ((IntProperty) underline).getValue() != 0)
			flags |= Paint.UNDERLINE_TEXT_FLAG;
		if (strike instanceof IntProperty && ((IntProperty) strike).getValue() != 0)
			flags |= Paint.STRIKE_THRU_TEXT_FLAG;
		setPaintFlags(flags);

		Property color = findProperty(SpanProperties.FONT_COLOR);
		// OR-ing in 0xff000000 forces full alpha whatever getColor returns, for example 0x365F91
		// becomes 0xFF365F91. An automatic or unset colour keeps the previous text colour.
		if (color instanceof ColorProperty && !((ColorProperty) color).isAutoColor())
			setTextColor(0xff000000 | ((ColorProperty) color).getColor());
	}
}
