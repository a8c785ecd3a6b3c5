package com.fenlerel.office.powerpoint.formats.presentation.handlers;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.OOXML.drawingml.handlers.text.TextStyleListHandler;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.OOXML.ChildElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;

import org.xml.sax.Attributes;

/**
 * 
 * A presentation that contains a sequential list of
 * elements that describe the content of this presentation.
 *  
 */
public class PresentationHandler extends SequentialElementHandler
{	
	/**
	 * Collects the default text styles while p:defaultTextStyle is read. It is created once per
	 * handler and rebound on every open.
	 */
	TextStyleSink textStyleSink = new TextStyleSink();
	/** Constructor */
	public PresentationHandler()
	{
		super("presentation");
		
		rules = new ElementRule[] {
			/** Slide Master ID List */
			new PresentationChildElement("sldMasterIdLst", new ChildElementHandler("sldMasterId", new SlideMasterIdHandler())),
				
			/** Slide ID List */
			new PresentationChildElement("sldIdLst", new SlideIdListHandler()),
			
			/** Slide Size */
			new PresentationChildElement("sldSz", new SlideSizeHandler()),
			
			/** Default Text Style */
			new PresentationChildElement("defaultTextStyle", new TextStyleListHandler(textStyleSink))
		};
	}
	
	@Override
	public void open(String namespace, Attributes attr, BaseOoxmlHandler view) throws OOXMLException 
	{
        // Binding before super.open gives the sink a fresh styles array before any child rule
        // writes to it.
        SlideShowContext presentation = (SlideShowContext)view.getContext();
        textStyleSink.bindPresentation(presentation);

		super.open(namespace, attr, view);
	}

	@Override
	protected void close(BaseOoxmlHandler view) throws OOXMLException 
	{
		// Children are finished only after super.close, so the styles are handed over afterwards.
		// Levels that were never set stay null.
		super.close(view);
		textStyleSink.presentation.mergeStyles(textStyleSink.styles);
	}
	
	/** Collects the default text style of each level. */
	static class TextStyleSink implements TextStyleListHandler.Listener
	{
		private LevelStyle[] styles;
        SlideShowContext presentation;
		
		@Override
		public void applyParagraphProperties(String view, int level, LevelStyle style)
		{
			// level must be 0 to 9, the array size set in bindPresentation, or
			// ArrayIndexOutOfBoundsException is thrown. Calling this before bindPresentation
			// throws NullPointerException.
			styles[level] = style;
		}
		
		public void bindPresentation(SlideShowContext presentation)
		{
            this.presentation = presentation;
			styles = new LevelStyle[10];
		}
		
		/** Returns a copy of the level's style, falling back to level 0 and then to the default. */
		@Override
		public LevelStyle createParagraphProperties(String view, int level)
		{
			// Returns a clone, so callers can change the result without altering the stored style.
			LevelStyle result;
			try
			{
				if (styles[level] != null)
					result = (LevelStyle)styles[level].clone();
				else if (level > 0 && styles[0] != null)
					result = (LevelStyle)styles[0].clone();
				else
					result = (LevelStyle)LevelStyle.DEFAULT.clone();
			}
			catch (Exception e)
			{
				// If cloning fails, an empty LevelStyle is returned instead of the default.
				e.printStackTrace();
				result = new LevelStyle();
			}
			
			return result;
		}
		
		@Override
		public ThemeBase getBoxHost()
		{
			return getStyleCollection();
		}

		public ThemeBase getStyleCollection()
		{
			return presentation.getStyleTable();
		}

		@Override
		public boolean isMaster()
		{
			return false;
		}
	}
	
}
