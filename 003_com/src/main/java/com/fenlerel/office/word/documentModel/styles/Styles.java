/*
 * An index-addressed list of a document's styles, keyed by lowercased name so that lookups ignore
 * case. Adding or deserializing a style also records it as the default of its type when its
 * default flag is set, using type codes 0 for paragraph, 1 for span, 2 for table and 3 for
 * numbering. The list also holds the document-wide default paragraph and span properties, and
 * ensureDefaults fills whichever of them is still null. writeExternal and readExternal serialize
 * those properties after the style list; the default-style fields are rebuilt on reading rather
 * than stored.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.util.NamedObjectsList;
import com.fenlerel.office.word.convert.docx.StyleRegistry;
import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.ThemeFontProperty;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

@SuppressWarnings("serial")
public class Styles extends NamedObjectsList
{	
	/**
	 * The default style of each kind and its index in this list; each index stays -1 until a
	 * default style of that kind is registered.
	 */
	private SpanStyle _defaultSpanStyle;
    private int _defaultSpanStyleId = -1;
    
    private ParagraphStyle _defaultParagraphStyle;
    private int _defaultParagraphStyleId = -1;
    
    private TableStyle _defaultTableStyle;
    private int _defaultTableStyleId = -1;
    
    private NumberingStyle _defaultNumberingStyle;
    private int _defaultNumberingStyleId = -1;
    
	/**
	 * Document-wide defaults, separate from any style; they stay null until they are set or
	 * ensureDefaults runs.
	 */
	ElementProperties _defaultParagraphProperties;
    ElementProperties _defaultSpanProperties;
    
	public Styles()
	{
		super();
	}
	
	public Styles(Styles copiedStyles, boolean[] visited)
	{
		super(copiedStyles, visited);
	}
	
	public void setDefaultSpanProperties(ElementProperties properties)
    {
         _defaultSpanProperties = properties;
    }
	
	public void setDefaultParagraphProperties(ElementProperties properties)
    {
         this._defaultParagraphProperties = properties;
    }
	
	 public void loadDefaultStyles(DocumentModel document, DocumentElements elements)
	    {
	        StyleContext context = new StyleContext(document);
	        StyleRegistry xmlStyles = new StyleRegistry();
	        
	        try
	        {
	        	// Parses the defaultStyles.xml part, read through the document's asset source,
	        	// into a StyleRegistry. The result is registered with the given document elements
	        	// rather than added to this list, and any exception is printed and not rethrown.
	        	DocxPartParser parser = new DocxPartParser(
	                    "defaultStyles.xml", xmlStyles, context, document.getAssetSource()); //$NON-NLS-1$
	            parser.parseDocument();
	            xmlStyles.registerStyles(elements);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	    }
	
	public ParagraphStyle getDefaultParagraphStyle()
    {
        return _defaultParagraphStyle;
    }
	
	public int getHyperlinkStyleId()
    {
        // Case-insensitive lookup; it returns -1 when no style is named Hyperlink, and only the
        // assertion reports that case.
        final int index = indexOfStyle("Hyperlink");
        assert index != -1;
        return index;
    }
	
	public int getStyleCount()
	  {
	        return getSize();
	    }

	public ElementProperties getDefaultParagraphProperties()
    {
        return _defaultParagraphProperties;
    }
	
	public ElementProperties getDefaultSpanProperties()
    {
        return _defaultSpanProperties;
    }
	
	public SpanStyle getDefaultSpanStyle()
    {
        return _defaultSpanStyle;
    }
	
	public int getDefaultSpanStyleId()
    {
        return _defaultSpanStyleId;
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

	  public void swapLinkedStyles(int indexOfParaStyle, int indexOfSpanStyle)
	    {
	        // Both casts throw ClassCastException unless the indices hold a paragraph style and a
	        // span style; ParagraphStyle inherits setLinkStyleId from SpanStyle.
	        ParagraphStyle paraStyle = (ParagraphStyle)getStyle(indexOfParaStyle);
	        SpanStyle spanStyle = (SpanStyle)getStyle(indexOfSpanStyle);

	        paraStyle.setLinkStyleId(indexOfSpanStyle);
	        spanStyle.setLinkStyleId(indexOfParaStyle);
	    }
	  
	  public void registerDefaultStyle(Style style, int styleID)
	    {
	        // Non-default styles are ignored; for a default one, the type code picks the slot, and
	        // a later default of the same type replaces an earlier one.
	        if (!style.isDefault())
	            return;

	        switch (style.getType())
	        {
	            case 3:
	                _defaultNumberingStyle = (NumberingStyle)style;
	                _defaultNumberingStyleId = styleID;
	                return;
	            case 0:
	                _defaultParagraphStyle = (ParagraphStyle)style;
	                _defaultParagraphStyleId = styleID;
	                return;
	            case 1:
	                _defaultSpanStyle = (SpanStyle)style;
	                _defaultSpanStyleId = styleID;
	                return;
	            case 2:
	                _defaultTableStyle = (TableStyle)style;
	                _defaultTableStyleId = styleID;
	                return;
	        }

	        // Reached only for a type code outside 0–3.
	        assert false;
	    }
	  
	    public int addStyle(Style style)
	    {
	        // The index returned by the list becomes the style's id, which is also the value
	        // registerDefaultStyle records.
	        int styleID = addObject(style);

	        registerDefaultStyle(style, styleID);

	        return styleID;
	    }
	    
	    @Override
	    protected String keyOf(Serializable object)
	    {
	        return (toKey((Style)object));
	    }
	    
	    public int indexOfStyle(String styleName)
	    {
	        // Lowercasing here matches toKey, so "Normal" and "normal" find the same entry.
	        return indexOfKey(styleName.toLowerCase());
	    }
	    
	    protected String toKey(Style style)
	    {
	        return style.getName().toLowerCase();
	    }
	    
	    public Style getStyle(int styleID)
	    {
	        return (Style)getObject(styleID);
	    }

	    public void ensureDefaults(DocumentModel model)
	    {
	    	// The paragraph and span defaults are filled independently, and an existing value is
	    	// kept as it is.
	    	if (_defaultParagraphProperties == null)
	        {
	            ParagraphProperties defaultParProps = new ParagraphProperties();

	            defaultParProps.setProperty(204, IntProperty.create(200));
	            defaultParProps.setProperty(206, IntProperty.create(276));
	            defaultParProps.setProperty(205, IntProperty.create(0));

	            _defaultParagraphProperties = defaultParProps;
	        }

	        if (_defaultSpanProperties == null)
	        {
	            SpanProperties defaultSpanProps = new SpanProperties();

	            defaultSpanProps.setProperty(SpanProperties.FONT_SIZE, IntProperty.create(22));

	            // The document's index for the font name is passed to the ASCII, bidi and East
	            // Asian slots, each as its own ThemeFontProperty instance.
	            int calibri = model.indexOfFontName("Calibri");
	            
	            ThemeFontProperty fontProp = new ThemeFontProperty(calibri, 7);
	            defaultSpanProps.setProperty(SpanProperties.FONT_ASCII, fontProp);

	            fontProp = new ThemeFontProperty(calibri, 7);
	            defaultSpanProps.setProperty(SpanProperties.FONT_BIDI, fontProp);

	            fontProp = new ThemeFontProperty(calibri, 7);
	            defaultSpanProps.setProperty(SpanProperties.FONT_FAREAST, fontProp);

	            _defaultSpanProperties = defaultSpanProps;
	        }
		}

	    public void loadBuiltInTableStyles(DocumentModel document)
	    {
	    	StyleContext context = new StyleContext(document);
	        StyleRegistry xmlStyles = new StyleRegistry();
	        
	        try
	        {
	        	// Unlike loadDefaultStyles, this writes the parsed table styles straight into this
	        	// list; failures are printed and not rethrown.
	        	DocxPartParser parser = new DocxPartParser("buildInTableStyles.xml", xmlStyles, context, document.getAssetSource()); //$NON-NLS-1$
	            parser.parseDocument();
	            xmlStyles.writeStyles(this);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	    }
	    
	    @Override
	    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	    {
	        super.readExternal(in);

	        // After the base class restores the list, each non-null style goes to
	        // registerDefaultStyle under its index, which rebuilds the default-style fields that
	        // writeExternal never stores.
	        int size = _objects.size();
	        for (int ind = 0; ind < size; ++ind)
	        {
	            Style style = (Style)_objects.get(ind);

	            if (style != null)
	                registerDefaultStyle(style, ind);
	        }

	        // These must be read in the order writeExternal writes them: paragraph properties
	        // first, then span properties.
	        this._defaultParagraphProperties = (ElementProperties)in.readObject();
	        this._defaultSpanProperties = (ElementProperties)in.readObject();
	    }
	    
	    @Override
	    public void writeExternal(ObjectOutput out) throws IOException
	    {
	        super.writeExternal(out);

	        out.writeObject(_defaultParagraphProperties);
	        out.writeObject(_defaultSpanProperties);
	    }
}
