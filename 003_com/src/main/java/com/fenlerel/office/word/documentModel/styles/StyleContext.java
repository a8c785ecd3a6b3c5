/*
 * Supplies the id and theme lookups the styles parser asks for when all it has is a document
 * model. Apart from getHost and getBookmarkId, each resolver method returns 0 whatever its input.
 * getBookmarkId maps a name to an index in the document's font list. The inner FontResolver
 * answers theme queries with null, except for font names, which all come from the document's
 * default font properties.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.LineStyle;
import com.fenlerel.office.OOXML.theme.ThemeEntry;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class StyleContext implements DocxIdResolver 
{
	private FontResolver nameResolver = new FontResolver();

	private DocumentModel document;
	
	public StyleContext(DocumentModel document)
	{
		this.document = document;
	}

	@Override
	public BoxHost getHost() 
	{
		return nameResolver;
	}

	/**
	 * Every coordinate converts to 0 here.
	 */
	@Override
	public int toTwips(int coord) {
		return 0;
	}
	
	@Override
	public int getRelId(int partId, String relId) {
		return 0;
	}

	@Override
	public int getImageRelId(int partId, String relId) {
		return 0;
	}

	@Override
	public int getNumIdByName(String referenceTable) {
		return 0;
	}

	@Override
	public int getStyleId(String styleName) {
		return 0;
	}

	/**
	 * The font of this name in the document's font list (the style sheet's w:rFonts); a missing
	 * font (-1) is returned as 0, so callers never receive -1.
	 */
	@Override
	public int getBookmarkId(String s) 
	{
		int i = document.indexOfFontName(s);
		if (i == -1)
			i = 0;
		return i;
	}

	/**
	 * Returned by getHost. It reads the enclosing context's document on each call, so it reflects
	 * the default properties as they are at that moment. getVersion ignores its name argument.
	 */
	class FontResolver implements BoxHost
	{

		@Override
		public ThemeEntry getElement(int i) {
			return null;
		}

		@Override
		public LineStyle getLineStyle(int i) {
			return null;
		}

		@Override
		public ArgbColor findColor(String otID) {
			return null;
		}
		
		@Override
		public ArgbColor resolveColor(String otID, int tint, int shade)	{
			return null;
		}

		@Override
		public String getVersion(String name) {
			return getDefaultFontName();
		}

		/**
		 * Reads DEFAULT_STYLE_INDEX from the default span properties, using 0 when that value or
		 * the properties are missing. That index selects the document's font properties, and the
		 * string under key 1700 is returned. "Cambria" is returned when either those properties or
		 * that string is missing.
		 */
		public String getDefaultFontName() {
			ElementProperties defProps = document.getStyles().getDefaultSpanProperties();

			int defaultStyleId;
			if (defProps != null)
				defaultStyleId = defProps.getIntProperty(SpanProperties.DEFAULT_STYLE_INDEX, 0);
			else
				defaultStyleId = 0;
			ElementProperties props = document.getFontProperties(defaultStyleId);
			if (props != null)
			{
				String defFont = props.getStringProperty(1700, null);
				if (defFont != null)
					return defFont;
			}
			
			return "Cambria";
		}

		@Override
		public String getMajorVersion() {
			return getDefaultFontName();
		}
		
		@Override
		public String getMinorVersion() {
			return getDefaultFontName();
		}
	}


}
