/*
 * Parses a "sectPr" element into a SectionProperties object. open creates a fresh object. Children
 * in the namespace registered under id -1 are sent through a name map to handlers that call back
 * into this parser, either directly as a listener for page size, margins, numbering, columns and
 * grid, or through small nested scoped handlers. Each callback stores a value under a fixed
 * numeric property id. close passes the finished object to the SectionSink. Callbacks are
 * meaningful only between open and close, because open replaces the object.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.properties.StringProperty2;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.values.StringValueHandler;
import com.fenlerel.office.word.convert.docx.values.BooleanValueHandler;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.NoteDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class SectionPropertiesParser extends com.fenlerel.office.OOXML.MappedElementHandler implements 
PageMarginHandler.PageMarginListener, PageNumTypeHandler.PageNumTypeListener, PageSizeHandler.PageSizeListener,
ColumnsParser.ColumnsListener, DocGridHandler.DocGridListener
{
	/**
	 * Receives the completed properties from close, once for each sectPr element.
	 */
	public interface SectionSink
	{
		void onSectionProperties(BaseOoxmlHandler handler, SectionProperties sectProps);
	}

	static class SectionTypeHandler extends ScopedHandler<SectionPropertiesParser> implements StringValueHandler.StringValueListener
	{
		public SectionTypeHandler(SectionPropertiesParser owner) 
		{
			super(owner);
		}

		public void onStringValue(StringProperty2 type) throws OOXMLException 
		{
			// A missing value throws. Any string not listed below keeps the value 0, the same as
			// "nextPage"; for example, "evenPage" stores 3 and "foo" stores 0.
			if (type.isNull())
				throw new OOXMLException();
			
			String tmp = type.getValue();
			int val = 0;
			if (tmp.compareTo("continuous") == 0)
			{
				val = 2;
			}
			else if (tmp.compareTo("evenPage") == 0)
			{
				val = 3;
			}
			else if (tmp.compareTo("nextColumn") == 0)
			{
				val = 1;
			}
			else if (tmp.compareTo("nextPage") == 0)
			{
				val = 0;
			}
			else if (tmp.compareTo("oddPage") == 0)
			{
				val = 4;
			}

			this.ownerRef.get().sectionProps.setProperty(300, IntProperty.valueOf(val));
		}
	}

	static class TitlePgHandler extends ScopedHandler<SectionPropertiesParser> implements BooleanValueHandler.BooleanValueListener
	{
		public TitlePgHandler(SectionPropertiesParser owner) 
		{
			super(owner);
		}

		public void onBooleanValue(BooleanProperty2 prop) 
		{
			boolean value;
			// A titlePg element with no value counts as true.
			if (prop.isNull())
				value = true;
			else
				value = prop.getValue();
			this.ownerRef.get().sectionProps.setProperty(325, BooleanProperty.fromBoolean(value));
		}
	}
	
	static class FooterReferenceHandler extends ScopedHandler<SectionPropertiesParser> implements RelationshipHandler.RelationshipListener
	{
		public FooterReferenceHandler(SectionPropertiesParser owner) 
		{
			super(owner);
		}

		public void addRelationship(String type, String r) 
		{
			// Header and footer references share setReference and differ only in the kind passed.
			this.ownerRef.get().setReference(KIND_FOOTER, type, r);
		}
	}
	static class HeaderReferenceHandler extends ScopedHandler<SectionPropertiesParser> implements RelationshipHandler.RelationshipListener
	{
		public HeaderReferenceHandler(SectionPropertiesParser owner) 
		{
			super(owner);
		}

		public void addRelationship(String type, String r) 
		{
			this.ownerRef.get().setReference(KIND_HEADER, type, r);
		}
	}

	static class EndnotePrHandler extends ScopedHandler<SectionPropertiesParser> implements NotePropertiesHandler.NoteDefinitionListener
	{
		public EndnotePrHandler(SectionPropertiesParser owner) 
		{
			super(owner);
		}

		public void addNoteDefinition(NoteDefinitionProperty props) 
		{
			this.ownerRef.get().sectionProps.setProperty(316, props);
		}
	}

	static class FootnotePrHandler extends ScopedHandler<SectionPropertiesParser> implements NotePropertiesHandler.NoteDefinitionListener
	{
		public FootnotePrHandler(SectionPropertiesParser owner) 
		{
			super(owner);
		}

		public void addNoteDefinition(NoteDefinitionProperty props) 
		{
			this.ownerRef.get().sectionProps.setProperty(315, props);
		}
	}
	
	/**
	 * Both the resolver and the sink are held weakly and dereferenced without null checks, so
	 * callers must keep them reachable.
	 */
	protected WeakReference<DocxIdResolver> ctx;
	protected SectionProperties sectionProps;
	protected WeakReference<SectionSink> listenerRef;
	
	protected FootnotePrHandler footnoteHandler;
	protected EndnotePrHandler endnoteHandler;
	protected HeaderReferenceHandler headerHandler;
	protected FooterReferenceHandler footerHandler;
	
	/**
	 * Selects the header or footer branch in setReference.
	 */
	private static int KIND_HEADER = 0;
	private static int KIND_FOOTER = 1;
	
	public SectionPropertiesParser(DocxIdResolver ctx, SectionSink listener)
    {
    	super("sectPr");
    	
    	assert ctx != null;
    	this.ctx = new WeakReference<DocxIdResolver>(ctx);

    	assert listener != null;
    	this.listenerRef = new WeakReference<SectionSink>(listener);
    	
    	// The child handlers are built once here and reused for every sectPr element this instance
    	// parses.
    	this.footnoteHandler = new FootnotePrHandler(this);
    	this.endnoteHandler = new EndnotePrHandler(this);    	
    	this.headerHandler = new HeaderReferenceHandler(this);    	
    	this.footerHandler = new FooterReferenceHandler(this);    	
    	
    	HashMap<String, ParseState> parsersMap = new HashMap<String, ParseState>();
		
    	parsersMap.put("headerReference", new RelationshipHandler("headerReference", this.headerHandler));
    	parsersMap.put("footerReference", new RelationshipHandler("footerReference", this.footerHandler)); 
    	parsersMap.put("footnotePr", new NotePropertiesHandler("footnotePr", this.footnoteHandler)); 
    	parsersMap.put("endnotePr", new NotePropertiesHandler("endnotePr", this.endnoteHandler)); 
    	parsersMap.put("type", new StringValueHandler("type", new SectionTypeHandler(this))); 
    	parsersMap.put("pgSz", new PageSizeHandler(this)); 
    	parsersMap.put("pgMar", new PageMarginHandler(this)); 
    	parsersMap.put("pgNumType", new PageNumTypeHandler(this)); 
    	parsersMap.put("cols", new ColumnsParser(this)); 
    	parsersMap.put("titlePg", new BooleanValueHandler("titlePg", new TitlePgHandler(this)));		 
    	parsersMap.put("docGrid", new DocGridHandler(this)); 
    		
	    // TODO: lnNumType, formProt, vAlign, paperSrc, pgBorders, bidi, rtlGutter, printerSettings, sectPrChange
		
		this.namespaceHandlers.put(-1, parsersMap);

    }
	
	public void setReference(int kind, String _type, String rel)
	{
		assert _type != null && rel != null;
		
		int ref;
		
		// Reference types map to index 0 for "default", 1 for "even" and 2 for "first", and any
		// other type also maps to 0; the index chooses the slot in headerIntIds or footerIntIds.
		// Example: a "first" header resolving to id 7 stores 7 under headerIntIds[2].
		if (_type.compareTo("default") == 0)
		{
			ref = 0;
		}
		else if (_type.compareTo("even") == 0)
		{
			ref = 1;
		}
		else if (_type.compareTo("first") == 0)
		{
			ref = 2;
		}
		else
			ref = 0;
		
		if (kind == KIND_HEADER)
		{
			int id = this.ctx.get().getImageRelId(ref, rel);
	        // A resolved id of -1 stores nothing, so that reference is dropped without an error.
	        if (id != -1)
	        {
	            this.sectionProps.setProperty(SectionProperties.headerIntIds[ref], IntProperty.valueOf(id));
	        }
		}
		else
		{
			int id = this.ctx.get().getRelId(ref, rel);
	        if (id != -1)
	        {
	        	this.sectionProps.setProperty(SectionProperties.footerIntIds[ref], IntProperty.valueOf(id));
	        }
		}
	}

	public void setColumns(ColumnsProperty columns) 
	{
		this.sectionProps.setProperty(317, columns);
	}

	public void open(String name, Attributes atts, BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.open(name, atts, handler);
		
    	// Each sectPr starts from an empty property set, so values never carry over from the
    	// previous section.
    	this.sectionProps = new SectionProperties();
	}
	
    protected void close(BaseOoxmlHandler handler) 
    {
    	this.listenerRef.get().onSectionProperties(handler, this.sectionProps);
    }

	public void setLandscape(boolean b) 
	{
		if (b)
		{
			// Orientation is stored as an integer, 1 for true and 0 for false.
			this.sectionProps.setProperty(301, IntProperty.valueOf(1));
		}
		else
		{
			this.sectionProps.setProperty(301, IntProperty.valueOf(0));
		}
	}

	public void setSeparator(boolean b) 
	{
		this.sectionProps.setProperty(314, BooleanProperty.fromBoolean(b));
	}

	public void setEqualWidth(boolean b) 
	{
		this.sectionProps.setProperty(318, BooleanProperty.fromBoolean(b));
	}

	public void setCharSpace(int nTwipSpace) 
	{
		this.sectionProps.setProperty(326, IntProperty.valueOf(nTwipSpace));
	}

	public void setLinePitch(int nTwipSpacing) 
	{
		this.sectionProps.setProperty(327, IntProperty.valueOf(nTwipSpacing));
	}
	
	public void setTopMargin(int twips)
	{
		this.sectionProps.setProperty(304, IntProperty.valueOf(twips));
	}
	
	public void setRightMargin(int twips)
	{
		this.sectionProps.setProperty(307, IntProperty.valueOf(twips));
	}
	
	public void setBottomMargin(int twips)
	{
		this.sectionProps.setProperty(305, IntProperty.valueOf(twips));
	}

	public void setLeftMargin(int twips)
	{
		this.sectionProps.setProperty(306, IntProperty.valueOf(twips));
	}

	public void setHeaderMargin(int twips)
	{
		this.sectionProps.setProperty(310, IntProperty.valueOf(twips));
	}

	public void setFooterMargin(int twips)
	{
		this.sectionProps.setProperty(309, IntProperty.valueOf(twips));
	}

	public void setGutterMargin(int twips)
	{
		this.sectionProps.setProperty(308, IntProperty.valueOf(twips));
	}

	public void setStartPageNumber(int pageNum) 
	{
		this.sectionProps.setProperty(311, IntProperty.valueOf(pageNum));
	}
	public void setWidth(int twips)
	{
		this.sectionProps.setProperty(303, IntProperty.valueOf(twips));
	}
	
	public void setHeight(int twips)
	{
		this.sectionProps.setProperty(302, IntProperty.valueOf(twips));
	}
	
	/**
	 * This setter and setColumnCount receive values forwarded by ColumnsParser.open from the
	 * "cols" attributes.
	 */
	public void setSpacing(int twips)
	{
		this.sectionProps.setProperty(313, IntProperty.valueOf(twips));
	}
	
	public void setColumnCount(int columnNum)
	{
		this.sectionProps.setProperty(312, IntProperty.valueOf(columnNum));
	}
	
	public void setType(int type)
	{
		this.sectionProps.setProperty(328, IntProperty.valueOf(type));
	}
}
