/*
 * Turns a color element's attributes into a DocxColor and hands it to a callback. startElement
 * first runs the inherited "val" check, then rejects any tag that does not match this handler's
 * tag, then calls fromValue. fromValue goes through readColor, which collects the theme and value
 * attributes, and resolveColor, which picks the color. The theme host is held through a
 * WeakReference, so once it has been collected the theme branch is skipped and only the explicit
 * value can apply.
 */
package com.fenlerel.office.word.convert.docx.handlers;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.util.ColorUtils;
import com.fenlerel.office.word.convert.docx.model.DocxColor;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ThemedColorProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class ColorAttributes extends FontRunList
{
	public interface ColorCallback {
		public void accept(DocxColor value);
	}
	
	protected ColorCallback callback;
	/**
	 * Weak so this handler does not keep the theme host alive; get() may later return null, which
	 * resolveColor treats as having no theme.
	 */
	private WeakReference<BoxHost> contextRef;
	
	public ColorAttributes(String tagName, ColorCallback callback, BoxHost context)
	{
		super(tagName);
		assert(context != null);
		this.contextRef = new WeakReference<BoxHost>(context);
		this.callback = callback;
	}
	
	@Override
	public void startElement(String tagName, Attributes attributes, BaseOoxmlHandler context)
	{
		super.startElement(tagName, attributes, context);
		if (!isElement(tagName, getTagName(), context)) {
			throw new OOXMLException();
		}
		if (this.callback != null)
		{
			DocxColor value = fromValue(attributes, context, this.contextRef.get());
			this.callback.accept(value);
		}
	}
	
	public static DocxColor fromValue(Attributes attributes, BaseOoxmlHandler context, BoxHost xmlHolder)
	{
		return fromAttribute(attributes, context, "val", xmlHolder);
	}
	
	public static DocxColor fromAttribute(Attributes attributes, BaseOoxmlHandler context, String valueTag, BoxHost xmlHolder)
	{
		ColorProperty colorProp = readColor(attributes, context, valueTag, xmlHolder);
		
		if (colorProp == null) // neither a theme color nor a value was found
		{
			return new DocxColor();
		}
		
		return new DocxColor(colorProp);
	}
	
	public static ColorProperty readColor(Attributes attributes, BaseOoxmlHandler context, String valueTag, BoxHost xmlHolder)
	{
		// Each attribute's local name is compared against this prefix followed by the wanted name,
		// so with valueTag "val" the value attribute must be named prefix + "val".
		String key = context.getNamespace(-1).getPrefix();
	    String themeColor = null;
	    String themeTint = null;
	    String themeShade = null;
	    String value = null;
	    int count = attributes.getLength();
	    for (int i = 0; i < count; i++)
	    {
	      String localName = attributes.getLocalName(i);
	      if (localName.equals(key + "themeColor")) {
	          themeColor = attributes.getValue(i);
	      } else if (localName.equals(key + "themeTint")) {
	          themeTint = attributes.getValue(i);
	      } else if (localName.equals(key + "themeShade")) {
	          themeShade = attributes.getValue(i);
	      } else if (localName.equals(key + valueTag)) {
	          value = attributes.getValue(i);
	      }
	    }
	    return resolveColor(themeColor, themeTint, themeShade, value, xmlHolder);
	}
	
	// A resolvable theme color takes precedence over the explicit value
	public static ColorProperty resolveColor(String themeColor, String themeTint, String themeShade, String value, BoxHost xmlHolder)
	{
		ColorProperty colorProperty = null;
	    if ((xmlHolder != null) && (themeColor != null))
	    {
	      // -1 marks an absent tint or shade. A tint wins over a shade: when both are given only
	      // the tint is parsed and shade stays -1.
	      int tint = -1;
	      int shade = -1;
	      if (themeTint != null) {
	          tint = ColorUtils.parseHexValue(themeTint);
	      } else if (themeShade != null) {
	          shade = ColorUtils.parseHexValue(themeShade);
	      }
	      ArgbColor colorValue = xmlHolder.resolveColor(themeColor, tint, shade);
	      if (colorValue != null) {
	        // Setting the alpha byte to 0xff makes the color opaque whatever alpha the resolved
	        // value carries.
	        colorProperty = new ThemedColorProperty(0xff000000 | colorValue.getArgb(), themeColor, shade, tint);
	      }
	    }
	    // Reached when there is no theme color, no host, or the host could not resolve the color.
	    // "auto" becomes the shared AUTO property, and any other value is parsed and made opaque,
	    // e.g. a parsed 0x00336699 is stored as 0xff336699. With no value the result stays null.
	    if (colorProperty == null) {
	      if (value != null) {
	        if (value.compareTo("auto") != 0) {
	          colorProperty = new ColorProperty(0xff000000 | ColorUtils.parseColor(value));
	        } else {
	          colorProperty = ColorProperty.AUTO;
	        }
	      }
	    }
	    return colorProperty;
	}
}
