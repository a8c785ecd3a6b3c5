/*
 * An ordered list of styles keyed by lower-cased name, where a style's position in the list is its
 * ID. For each style type it tracks the default style as both object and index, and it holds the
 * document-level default paragraph and span properties. Styles come in through addStyle or through
 * parsing bundled XML resources, and every add passes through registerDefaultStyle. Serialization
 * writes the list followed by the two default property sets, and reading restores them in that
 * order, then rebuilds the default style fields by scanning the list.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.util.NamedObjectsList;
import com.fenlerel.office.word.convert.docx.DocxStylesWriter;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelHost;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.ThemeFontProperty;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class Styles extends NamedObjectsList<Style>
{
	/**
	 * -1 until a default style of that type is registered; the object fields below are filled at
	 * the same time.
	 */
	private int _defaultSpanStyleId = -1;
	private int _defaultParagraphStyleId = -1;
	private int _defaultTableStyleId = -1;
	private int _defaultNumberingStyleId = -1;
	
	private SpanStyle _defaultSpanStyle;
	private ParagraphStyle _defaultParagraphStyle;
	private TableStyle _defaultTableStyle;
	private NumberingStyle _defaultNumberingStyle;

	/**
	 * Document-level defaults. initDefaultProperties fills only those still null, and readExternal
	 * restores both.
	 */
	ElementProperties _defaultParagraphProperties; 
	ElementProperties _defaultSpanProperties;
	
	@Override
	protected String getKey(Serializable instance)
	{
		// Lower-casing the key makes lookups case-insensitive: "Hyperlink" and "hyperlink" share
		// one key, so two styles whose names differ only in case collide.
		return getLowerCaseName((Style) instance);
	}

	public Styles() {
		super();
	}

	public Styles(Styles other, boolean[] sourceIndices) {
		super(other, sourceIndices);
        }

        public void initDefaultProperties(DocumentModel docModel)
        {
            // Values already set, whether loaded from a document or assigned through the setters,
            // are kept; only missing defaults are built.
            if (_defaultParagraphProperties == null)
            {
                // built-in default paragraph properties
                ParagraphProperties paragraphProps = new ParagraphProperties();
                paragraphProps.putProperty(204, IntProperty.create(200));
                paragraphProps.putProperty(206, IntProperty.create(276));
                paragraphProps.putProperty(205, IntProperty.create(0));
                _defaultParagraphProperties = paragraphProps;
            }
            if (_defaultSpanProperties == null)
            {
                SpanProperties spanProps = new SpanProperties();
                spanProps.putProperty(SpanProperties.charSpacing, IntProperty.create(22));
                // The same font index and second argument 7 go into all three ThemeFontProperty
                // values below.
                int indexOfFontName = docModel.getFontIndex("Calibri");
                spanProps.putProperty(SpanProperties.charStyleId, new ThemeFontProperty(indexOfFontName, 7));
                spanProps.putProperty(SpanProperties.fontSize, new ThemeFontProperty(indexOfFontName, 7));
                spanProps.putProperty(SpanProperties.fontSizeComplex, new ThemeFontProperty(indexOfFontName, 7));
                _defaultSpanProperties = spanProps;
            }

        }

	public void loadDefaultStyles(DocumentModel documentModel, DocumentModelHost modelHost)
	{
		// Parses the bundled defaultStyles.xml into a writer, then applies the result to the host.
		// Any exception is printed and not rethrown, so a caller gets no signal that loading
		// failed.
		StyleProvider provider = new StyleProvider(documentModel);
		DocxStylesWriter writer = new DocxStylesWriter();
		try
		{
			StylesParser parser = new StylesParser("defaultStyles.xml", writer, provider, documentModel.getParserContext());
			parser.parse();
			writer.applyTo(modelHost);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void loadBuiltInTableStyles(DocumentModel documentModel)
	{
		StyleProvider provider = new StyleProvider(documentModel);
		DocxStylesWriter writer = new DocxStylesWriter();
		try
		{
			// Same parse as loadDefaultStyles, using another bundled file, but the parsed styles
			// are added to this list instead of applied to a host.
			StylesParser parser = new StylesParser("buildInTableStyles.xml", writer, provider, documentModel.getParserContext());
			parser.parse();
			writer.addStylesTo(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getHyperlinkStyleId()
	{
		int styleId = getStyleIdByName("Hyperlink");
		// The assert only fires with assertions enabled. Without them, whatever the lookup
		// returns, including -1, goes to the caller unchecked. The same holds for the two
		// note-reference getters below.
		assert(styleId != -1);
		return styleId;
	}

	public int getFootnoteReferenceStyleId()
	{
		final String name = "footnote reference";
		int styleId = getStyleIdByName(name);
		assert(styleId != -1);
		return styleId;
	}

	public int getEndnoteReferenceStyleId() {
		final String name = "endnote reference";
		int styleId = getStyleIdByName(name);
		assert(styleId != -1);
		return styleId;
	}

	public Style getStyle(int index) {
		return getObject(index);
	}

	public int getStyleIdByName(String name) {
		// Lower-cased to match getKey. A null name throws NullPointerException here.
		return getIndexByKey(name.toLowerCase());
	}

	public int getStyleCount() {
		return getSize();
	}

	public ElementProperties getDefaultParagraphProperties() {
		return _defaultParagraphProperties;
	}

	public void setDefaultParagraphProperties(
			ElementProperties defaultParagraphProperties) {
		this._defaultParagraphProperties = defaultParagraphProperties;
	}

	public ElementProperties getDefaultSpanProperties() {
		return _defaultSpanProperties;
	}

	public void setDefaultSpanProperties(ElementProperties defaultSpanProperties) {
		this._defaultSpanProperties = defaultSpanProperties;
	}

	public int addStyle(Style style) 
	{
		// The index returned by addObject becomes the style's ID and is also what gets recorded if
		// the style is a default.
		int styleIndex = addObject(style);
		registerDefaultStyle(style, styleIndex);
		return styleIndex;
	}

	public void registerDefaultStyle(Style style, int styleIndex)
	{
		// Non-default styles are ignored. If two defaults of one type are registered, the later
		// one replaces both the object and the index.
		if(style.isDefault())
		{
			switch(style.getType())
			{
			case Style.TYPE_PARAGRAPH_STYLE:
				_defaultParagraphStyle = (ParagraphStyle)style;
				_defaultParagraphStyleId = styleIndex;
				break;
			case Style.TYPE_NUMBERING_STYLE:
				_defaultNumberingStyle = (NumberingStyle)style;
				_defaultNumberingStyleId = styleIndex;
				break;
			case Style.TYPE_SPAN_STYLE:
				_defaultSpanStyle = (SpanStyle)style;
				_defaultSpanStyleId = styleIndex;
				break;
			case Style.TYPE_TABLE_STYLE:
				_defaultTableStyle = (TableStyle)style;
				_defaultTableStyleId = styleIndex;
				break;
			default:
				// An unknown type is caught only when assertions are enabled; otherwise it is
				// silently ignored.
				assert(false);
			}
		}
	}

	public SpanStyle getDefaultSpanStyle()
	{
		return _defaultSpanStyle;
	}

	public int getDefaultSpanStyleId()
	{
		return _defaultSpanStyleId;
	}
	
	public ParagraphStyle getDefaultParagraphStyle()
	{
		return _defaultParagraphStyle;
	}

	public int getDefaultParagraphStyleId()
	{
		return _defaultParagraphStyleId;
	}

	public int getDefaultTableStyleId()
	{
		return _defaultTableStyleId;
	}

	public int getDefaultNumberingStyleId()
	{
		return _defaultNumberingStyleId;
	}

	public void swapLinkedStyles(int paragraphStyleId, int spanStyleId)
	{
		// Both IDs must refer to styles of the matching kinds, or the casts throw
		// ClassCastException. Example: paragraph 4 and span 9 leave the paragraph style linked to
		// 9 and the span style linked to 4.
		ParagraphStyle paragraphStyle = (ParagraphStyle)getStyle(paragraphStyleId);
		SpanStyle spanStyle = (SpanStyle)getStyle(spanStyleId);

		paragraphStyle.setLinkStyleID(spanStyleId);
		spanStyle.setLinkStyleID(paragraphStyleId);
	}

	protected String getLowerCaseName(Style style)
	{
		// Requires a style whose name was set through setName, since _name starts null.
		return style.getName().toLowerCase();
	}

	@Override
	public void writeExternal(ObjectOutput objectOutput)
	{
		try
		{
			// Write order is list, then paragraph defaults, then span defaults; readExternal must
			// read back in exactly this order.
			super.writeExternal(objectOutput);
			objectOutput.writeObject(_defaultParagraphProperties);
			objectOutput.writeObject(_defaultSpanProperties);
		}
		catch (Exception e)
		{
			// Passes checked exceptions such as IOException through, even though this override
			// declares none. sneakyThrow never returns; its return type only lets this line be
			// written as a throw.
			throw sneakyThrow(e);
		}
	}

	@Override
	public void readExternal(ObjectInput objectInput)
	{
		try
		{
			super.readExternal(objectInput);
			// Default style fields are not written, so they are rebuilt here from each style's
			// isDefault flag at its list index. Null slots are skipped.
			for(int styleIndex = 0, count = _objects.size(); styleIndex < count; styleIndex++)
			{
				Style style = (Style)_objects.get(styleIndex);
				if(style != null)
					registerDefaultStyle(style, styleIndex);
			}
			_defaultParagraphProperties = (ElementProperties)objectInput.readObject();
			_defaultSpanProperties = (ElementProperties)objectInput.readObject();
		}
		catch (Exception e)
		{
			throw sneakyThrow(e);
		}
	}

	// rethrows the given exception unchanged, even a checked one
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
	{
		// The cast to T is erased at run time, so the original exception, checked or not,
		// propagates unchanged. At call sites T is inferred as a runtime type, so no throws clause
		// is needed.
		throw (T) throwable;
	}
}
