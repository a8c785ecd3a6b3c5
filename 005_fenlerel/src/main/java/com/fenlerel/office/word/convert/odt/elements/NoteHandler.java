/*
 * Converts a note element. startElement opens or ends a writer frame according to the note class,
 * pushes up to two citation body styles the way NoteCitationHandler does, and applies the
 * element's styles. It then turns the resulting stack into noteSpanProperties and pops as many
 * styles as it pushed itself. Child handlers registered per note deliver the citation label
 * through LabelListener, and endElement writes that label with the stored span properties.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStateManager;
import com.fenlerel.office.word.convert.odt.OdtStyle;
import com.fenlerel.office.word.convert.odt.NoteStyle;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * A handler for footnotes and endnotes.
 */
public class NoteHandler extends ElementHandler
{
	protected String noteClass = null;
	protected String noteLabel = null;
	protected SpanProperties noteSpanProperties = null;
	protected boolean isFootnote = false;
	protected boolean isEndnote = false;
	
	public NoteHandler()
	{
		super("note");
	}
	
	@Override
	public void startElement(String name, Attributes atts, BaseOoxmlHandler c)
	{
		noteClass = getAttributeValue(atts, "note-class", -600, c);

        OdtDocumentWriter writer = (OdtDocumentWriter)c.getOwner();
        
        this.isFootnote = "footnote".equals(noteClass);
        this.isEndnote = "endnote".equals(noteClass);
        
        // Endnotes call endFrame and footnotes call beginFrame; any other class calls neither and
        // later writes nothing in endElement.
        if (isEndnote)
        	writer.endFrame();
        else if (isFootnote)
        	writer.beginFrame();
        
        StyleStack styleStack = writer.getSpanContext();

        String anchorStyleName = null;
        // Local counter, separate from the citation handler's styleCount; only the pushes made
        // here are undone at the end of startElement.
        int styleCount = 0;
        OdtStateManager stateManager = writer.getStateManager();
        
        if (isEndnote)
        	anchorStyleName = stateManager.getStyleDefault(StyleProperty.CITATION_BODY_STYLE_NAME);
        else if (isFootnote)
        	anchorStyleName = stateManager.getStyleValue(StyleProperty.CITATION_BODY_STYLE_NAME);
        
        // style for the note anchor
		if (anchorStyleName != null)
		{
			styleStack.pushStyle(stateManager.findStyle(anchorStyleName));
			styleCount++;
		}
		
		Style style = styleStack.getTopStyle();
		if (style != null && style instanceof OdtStyle)
		{
			OdtStyle tStyle = (OdtStyle)style;
			NoteStyle noteStyle = tStyle.findActiveContext();
			if (noteStyle != null)
			{
				if (isEndnote)
					anchorStyleName = noteStyle.getStyleDefault(StyleProperty.CITATION_BODY_STYLE_NAME);
				else if (isFootnote)
					anchorStyleName = noteStyle.getStyleValue(StyleProperty.CITATION_BODY_STYLE_NAME);
		        
		        // style for the note anchor
				if (anchorStyleName != null)
				{
					styleStack.pushStyle(stateManager.findStyle(anchorStyleName));
					
					styleCount++;
				}
			}
		}
        
		super.startElement(name, atts, c);

		applyStyles(atts, c);
		
		// Cleared so that a note without a citation child writes a null label rather than an
		// earlier note's label.
		noteLabel = null;
		// Done per note because noteClass is copied into the new NoteCitationHandler when it is
		// built; handlers fixed at construction would keep the first note's class.
		registerChildHandlers();

		//create note reference properties
		styleStack.getTopStyle();
		noteSpanProperties = new SpanProperties();
		// applySpanStyles returns the id of the first stacked style that has one, and that id is
		// stored under key 0 as a reference; styles after it are copied into the container
		// instead.
		Integer styleId = styleStack.applySpanStyles(noteSpanProperties, writer);
		if (styleId != null)
			noteSpanProperties.putProperty(0, IntProperty.create(styleId));

		//release note anchor style properties
		while (styleCount-- > 0)
			styleStack.popStyle();
	}

	@Override
	public void endElement(BaseOoxmlHandler c)
	{
		super.endElement(c);

        OdtDocumentWriter writer = (OdtDocumentWriter)c.getOwner();
		// The label was set by the citation child's listener while the children were parsed.
		if (isEndnote)
			writer.writeSpanText(noteLabel, noteSpanProperties);
		else if (isFootnote)
			writer.writeSpan(noteLabel, noteSpanProperties);
	}

	protected void registerChildHandlers()
	{
		HashMap<String, MappedElementHandler> se = null;
		MappedElementHandler ep = null;

		se = new HashMap<String, MappedElementHandler>();
		ep = new NoteCitationHandler(new LabelListener()
		{
			public void onNoteLabel(String label)
			{
				noteLabel = label;
			}
		}, noteClass);
		se.put("note-citation", ep);
		ep = new NoteBodyHandler();
		se.put("note-body", ep);
		childHandlers.put(-600, se);
	}
	
	public interface LabelListener
	{
		public void onNoteLabel(String label);
	}
}
