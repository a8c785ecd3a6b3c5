package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.ColumnProperties;
import com.fenlerel.office.odf.styles.ListStyle;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.NoteStyle;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtNumericProperties;
import com.fenlerel.office.word.convert.odt.OdtStateManager;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.convert.odt.shape.ArcShape;
import com.fenlerel.office.word.convert.odt.shape.CustomShape;
import com.fenlerel.office.word.convert.odt.shape.GroupShape;
import com.fenlerel.office.word.convert.odt.shape.LineShape;
import com.fenlerel.office.word.convert.odt.shape.PathShape;
import com.fenlerel.office.word.convert.odt.shape.PolygonShape;
import com.fenlerel.office.word.convert.odt.shape.PolylineShape;
import com.fenlerel.office.word.convert.odt.shape.RectShape;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class ParagraphHandler extends ElementHandler
{
	protected SpanProperties spanProperties = null;
	protected ParagraphProperties paragraphProperties = null;
	/**
	 * Holds the top style's break-after value for endElement, not a section style name; the local
	 * variable of the same name in startElement shadows it.
	 */
	protected String sectionStyleName = null;

	public ParagraphHandler(String name)
	{
		super(name);
	}

	@Override
	public void startElement(String name, Attributes atts, BaseOoxmlHandler c)
	{
		// Runs on every start, so each paragraph gets fresh child handlers, including a
		// NoteHandler whose label and class are kept per note.
		registerChildHandlers();

		super.startElement(name, atts, c);
		
		int styleCount = applyStyles(atts, c);
        OdtDocumentWriter writer = (OdtDocumentWriter)c.getOwner();
        StyleStack styleStack = writer.getSpanContext();
        OdtStateManager stateManager = writer.getStateManager();

        Style style = null;
        // Only a style pushed by this element's own attributes is checked for breaks and sections;
        // with styleCount 0 the inherited top style is ignored.
        if (styleCount > 0)
        {
        	style = styleStack.getTopStyle();
        }
        
        //process page/column break specified by paragraph style
        sectionStyleName = null;
        // sectionStyleName was cleared just above, so a paragraph without its own style never
        // reuses an earlier break-after value.
        if (style != null)
        {
	        String type = style.getParagraphProperty(StyleProperty.BREAK_BEFORE);
	        if ("page".equals(type))
	        	writer.writeRawText("\ue000");
	        else if ("column".equals(type))
	        	writer.writeRawText("\ue001");
	        
	        //remember the break after the paragraph (if any)
	        sectionStyleName = style.getParagraphProperty(StyleProperty.BREAK_AFTER);
        }

		spanProperties = new SpanProperties();
		paragraphProperties = new ParagraphProperties();
		
		//create paragraph properties container
		Integer styleId = styleStack.applyParagraphStyles
		(
			paragraphProperties,
			spanProperties,
			writer
		);
		
		// Paragraph styles fill both containers, then span styles add to the span container. In
		// each pass the first stacked style with an id is stored under key 0 by reference, and
		// later ones are copied.
		if (styleId != null)
			paragraphProperties.putProperty
			(
				0, 
				IntProperty.create(styleId)
			);
		
		//create span properties container
		styleId = styleStack.applySpanStyles(spanProperties, writer);
		
		//save span style id
		if (styleId != null)
			spanProperties.putProperty
			(
				0,
				IntProperty.create(styleId)
			);
        
        //
        //process style:section-properties
        //
        SectionProperties props = null;
		boolean setupSection = false;
        
        if (style != null)
        {
        	String sectionStyleName = style.getProperty(StyleProperty.SECTION_STYLE_NAME);
        	if (sectionStyleName != null)
        	{
        		OdtNumericProperties sectionStyle = (OdtNumericProperties)stateManager.getMasterPage(sectionStyleName);
        		if (sectionStyle != null)
        		{
        			props = OdtStyleConverter.createSectionProperties(sectionStyle);
        			stateManager.releaseContext();
        			
        			//manage history of sections
    				String sectionName = sectionStyle.getName();
    				
    				// Key 300 becomes 2 when the master page name matches the one remembered on
    				// the style stack, and 0 otherwise. For two paragraphs in a row that name page
    				// A, the first gets 0 and the second gets 2.
    				String savedSectionName = styleStack.getCurrentSectionName();
    				if (savedSectionName != null && savedSectionName.equals(sectionName))
    				{
    					//same section as before
    					props.putProperty
    					(
							300,
							IntProperty.create(2)
						);
    				}
    				else
    				{
    					//another section
    					props.putProperty
    					(
							300, 
							IntProperty.create(0)
						);
    				}
    				
    				//save section name
    				styleStack.setCurrentSectionName(sectionName);
    				
    				OdtStyleConverter.applyNoteProperties(props, stateManager);
    				
    				setupSection = false;
        		}
        	}
        }

		// A note context, when acquired, adjusts the section from the master page or, when there
		// is none, the writer's current section properties.
		NoteStyle noteStyle = stateManager.acquireContext();
		if (noteStyle != null)
		{
	        ColumnProperties columnProperties = noteStyle.getLayoutProperties();

	        boolean nsp_new = false;
	        
	        if (props == null)
	        {
	        	props = writer.getSectionProperties();
				// A borrowed section with key 312 unset counts as new: key 300 becomes 2 and,
				// without column properties, keys 317, 313 and 312 are removed.
				if (props.getPropertyIfSet(312) == null)
					nsp_new = true;
	        }
	        else
	        {
	        	// setupSection is false on every path here, so a section from a master page keeps
	        	// its key 300 value and its column keys.
	        	nsp_new = setupSection;
	        }

			if (nsp_new)
			{
				props.putProperty
				(
					300, 
					IntProperty.create(2)
				);
			}
			
			if (columnProperties != null)
			{
				OdtStyleConverter.applyColumns
				(
					columnProperties, 
					props
				);
			}
			else
			{
				if (nsp_new)
				{
					props.removeProperty(317);
		    		props.removeProperty(313);
		    		props.removeProperty(312);
				}
			}
			
			// Note properties are applied last, after any column settings.
			OdtStyleConverter.applyNoteProperties(props, noteStyle);
		}
		
		// props is non-null only when a master page matched or a note context was acquired;
		// beginParagraph precedes beginSection.
		if (props != null)
		{
			writer.beginParagraph();
			writer.beginSection(props);
		}

		ListStyle listProperties = styleStack.getListStyle();
		// The list level is passed minus one, so level 1 becomes 0.
		if (listProperties != null)
			OdtStyleConverter.applyListStyle
			(
				paragraphProperties, 
				styleStack, 
				listProperties, 
				styleStack.getListLevel() - 1, 
				writer
			);
	}

	@Override
	public void endElement(BaseOoxmlHandler c)
	{
		super.endElement(c);

        // The after-break marker is written only after the paragraph's properties have been
        // applied.
        OdtDocumentWriter writer = (OdtDocumentWriter)c.getOwner();

        //add properties to the domain
        writer.applyStyleProperties(spanProperties, paragraphProperties);
        
        //process any page/column break after the paragraph
		if ("page".equals(sectionStyleName))
			writer.writeRawText("\ue000");
		else if ("column".equals(sectionStyleName))
			writer.writeRawText("\ue001");
	}

	/**
	 * SAX may split one text run into several calls; each chunk is written and given the same span
	 * properties.
	 */
	public void characters(BaseOoxmlHandler c, char[] ch, int start, int length)
	{
		OdtDocumentWriter writer = (OdtDocumentWriter)c.getOwner();
		writer.writeText(String.valueOf(ch, start, length));
		writer.applySpanProperties(spanProperties);
	}

	/**
	 * Inline children are grouped under -600, frames and drawing shapes under -300, and annotation
	 * under -100, after which FieldHandler adds its field handlers. Ellipse and circle share the
	 * ArcShape class, and path and connector share the PathShape class.
	 */
	protected void registerChildHandlers()
	{
		HashMap<String, MappedElementHandler> se = null;
        MappedElementHandler ep = null;

		se = new HashMap<String, MappedElementHandler>();

        ep = new FieldBaseHandler("span");
        se.put("span", ep);
        
        ep = new LineBreakHandler();
        se.put("line-break", ep);
        
        ep = new HyperlinkHandler("a");
        se.put("a", ep);

        ep = new NoteHandler();
        se.put("note", ep);

        ep = new TabHandler();
        se.put("tab", ep);

        ep = new SpaceHandler();
        se.put("s", ep);

        childHandlers.put(-600, se);
        
        
        se = new HashMap<String, MappedElementHandler>();

        ep = new FrameHandler("frame");
        se.put("frame", ep);

        ep = new CustomShape();
        se.put("custom-shape", ep);

        ep = new ArcShape("ellipse");
        se.put("ellipse", ep);
        
        ep = new ArcShape("circle");
        se.put("circle", ep);

        ep = new LineShape();
        se.put("line", ep);

        ep = new PathShape("path");
        se.put("path", ep);

        ep = new PathShape("connector");
        se.put("connector", ep);

        ep = new PolygonShape();
        se.put("polygon", ep);

        ep = new PolylineShape();
        se.put("polyline", ep);

        ep = new RectShape();
        se.put("rect", ep);

        ep = new GroupShape();
        se.put("g", ep);

        childHandlers.put(-300, se);
        

        se = new HashMap<String, MappedElementHandler>();

        ep = new AnnotationHandler();
        se.put("annotation", ep);

        childHandlers.put(-100, se);

        FieldHandler.registerFields(childHandlers);
	}
}
