/*
 * Reads the text style lists of a slide master. One ListLevelsHandler is shared by the title,
 * body, other and notes style children. It gets a new ListLevel for each level from createLevel
 * and reports each filled level back through applyLevel. applyLevel acts only when the current
 * slide is an ak; it then picks a slot index from the path and passes the level, that index and
 * the slide state to a on the slide.
 */
package com.fenlerel.office.powerpoint.formats.slidemaster;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.model.XmlContextSource;
import com.fenlerel.office.OOXML.drawing.model.XmlParseContext;
import com.fenlerel.office.OOXML.drawing.shape.text.ListLevel;
import com.fenlerel.office.OOXML.drawing.shape.text.ListLevelsHandler;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

import org.apache.poi.hslf.model.ak;
import org.apache.poi.hslf.model.ag;
import org.xml.sax.Attributes;

public class TextStyles extends ElementHandler
	implements ListLevelsHandler.LevelListener
{
	SlideShowState	slide;

    /* inherited */
    public XmlContextSource getFill()
    {
        return getBackground();
    }

	public boolean isTextStyles() { return true; }
	public TextStyles()
	{
		super( null );
		// One instance is reused for all four style children, so applyLevel tells them apart only
		// by its path argument.
		ListLevelsHandler llevels = new ListLevelsHandler(this);

		 childHandlers = new LocalLocationFactory[] {
		 	new NamedElementHandler("titleStyle", llevels),
			new NamedElementHandler("bodyStyle", llevels),
			new NamedElementHandler("otherStyle", llevels),
			new NamedElementHandler("notesStyle", llevels)
		 };
	}
	/* inherited */
	public void startElement(String uri, Attributes attrs, BaseOoxmlHandler context)
	{
		// Slide state is captured before super.startElement, so that applyLevel and getBackground,
		// which are called back while the children are parsed, can use it.
		slide = (SlideShowState) context.getState();
		super.startElement(uri, attrs, context);
	}


	/* inherited */
	public ListLevel createLevel( String path, int pos )
	{
		return new ListLevel();
	}
	
	/* inherited */
	public void applyLevel( String path, int level, ListLevel info )
	{
		ag slsh = slide.getCurrentSlide();
		if ( slsh instanceof ak )
		{
			ak sl = (ak) slsh;
			// Worked through the two checks below: bodyStyle gives 1, notesStyle 2, otherStyle 4,
			// and any other path, such as titleStyle, keeps 0.
			int idx = 0;
			if ( path.equals("txStyles"))
			{
				idx = 0;
			}
			else if ( path.equals("bodyStyle"))
			{
				idx = 1;
			}
			if ( path.equals("otherStyle"))
			{
				idx = 4;
			}
			else if ( path.equals("notesStyle"))
			{
				idx = 2;
			}
			sl.a(idx, level, info, true, slide );	
		}
	}
    /* inherited */
    public XmlParseContext getBackground()
    {
        return slide.getShapeStyles();
    }

}
