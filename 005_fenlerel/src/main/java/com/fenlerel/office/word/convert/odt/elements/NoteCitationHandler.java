/*
 * Handles a note citation by passing the label attribute to the listener and then pushing up to
 * two style names onto the writer's span style stack before the inherited field handling runs.
 * Both names are read the same way: endnotes use getStyleDefault and footnotes use getStyleValue.
 * The first name comes from the state manager, and the second from the active note context of
 * whichever style is then on top.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.NoteStyle;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStateManager;
import com.fenlerel.office.word.convert.odt.OdtStyle;
import com.fenlerel.office.word.convert.odt.StyleStack;

import org.xml.sax.Attributes;

public class NoteCitationHandler extends FieldHandler
{
	protected boolean isFootnote = false;
	protected boolean isEndnote = false;
	protected NoteHandler.LabelListener labelCallback = null;
	
	public NoteCitationHandler(NoteHandler.LabelListener labelCallback, String noteClass)
	{
		super("note-citation");
		
		this.labelCallback = labelCallback;
		
		// At most one flag is true; a missing or other note class pushes no style but still
		// reports the label.
		this.isFootnote = "footnote".equals(noteClass);
		this.isEndnote = "endnote".equals(noteClass);
	}

	@Override
	public void startElement(String name, Attributes atts, BaseOoxmlHandler c)
	{
		String label = getAttributeValue(atts, "label", -600, c);
		if (labelCallback != null)
			labelCallback.onNoteLabel(label);

        OdtDocumentWriter writer = (OdtDocumentWriter)c.getOwner();
        StyleStack styleStack = writer.getSpanContext();
        OdtStateManager stateManager = writer.getStateManager();

		String anchorStyleName = null;
		if (isEndnote)
		{
			anchorStyleName = stateManager.getStyleDefault(StyleProperty.CITATION_STYLE_NAME);
		}
		else if (isFootnote)
		{
			anchorStyleName = stateManager.getStyleValue(StyleProperty.CITATION_STYLE_NAME);
		}

        // style for the note anchor
		if (anchorStyleName != null)
		{
			styleStack.pushStyle(stateManager.findStyle(anchorStyleName));
			// Counted in the inherited styleCount, one per push.
			styleCount++;
		}

		// The top style may be the one just pushed, so the first lookup can decide where the
		// second name comes from.
		Style style = styleStack.getTopStyle();
		if (style != null && style instanceof OdtStyle)
		{
			OdtStyle tStyle = (OdtStyle)style;
			NoteStyle noteStyle = tStyle.findActiveContext();
			if (noteStyle != null)
			{
				if (isEndnote)
				{
					anchorStyleName = noteStyle.getStyleDefault(StyleProperty.CITATION_BODY_STYLE_NAME);
				}
				else if (isFootnote)
				{
					anchorStyleName = noteStyle.getStyleValue(StyleProperty.CITATION_BODY_STYLE_NAME);
				}

		        // style for the note anchor
				if (anchorStyleName != null)
				{
					styleStack.pushStyle(stateManager.findStyle(anchorStyleName));
					styleCount++;
				}
			}
		}

		super.startElement(name, atts, c);
	}
}
