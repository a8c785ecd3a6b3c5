/*
 * Parses the presentation root element and sends master ids, slide ids, slide size and default
 * text style each to its own child handler. A single DefaultTextStyleProvider is kept per handler.
 * startElement binds it to the current SlideContext and gives it an empty style table before the
 * children are parsed. endElement hands the collected level styles to that context after all
 * children have finished.
 */
package com.fenlerel.office.powerpoint.formats.loader.handlers.presentation;

import com.fenlerel.office.OOXML.drawing.context.XmlContextSource;
import com.fenlerel.office.OOXML.drawing.context.XmlParseContext;
import com.fenlerel.office.OOXML.drawing.handlers.text.ListLevelsHandler;
import com.fenlerel.office.OOXML.drawing.handlers.text.TextStyle;
import com.fenlerel.office.OOXML.ListElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

import org.xml.sax.Attributes;

public class PresentationHandler extends MappedElementHandler
{    
    DefaultTextStyleProvider styleProvider = new DefaultTextStyleProvider();
    
    public PresentationHandler()
    {
        super("presentation");
        
        childElements = new ElementRule[]
        {
            new NamedElementHandler("sldMasterIdLst", 
                new ListElementHandler("sldMasterId", new SlideMasterIdHandler())),
            new NamedElementHandler("sldIdLst", new SlideIdListHandler()),
            new NamedElementHandler("sldSz", new SlideSizeHandler()),
            new NamedElementHandler("defaultTextStyle",
                new ListLevelsHandler(styleProvider)),
        };
    }
    
    @Override
    public void startElement (String uri, Attributes attrs, BaseOoxmlHandler c)
    {
        SlideContext context = (SlideContext) c.getUserContext();
        // Must come before super.startElement so the table is fresh before any defaultTextStyle
        // child calls setLevelStyle.
        styleProvider.setContext( context );
        
        super.startElement(uri, attrs, c);
    }
    
    @Override
    protected void endElement(BaseOoxmlHandler c)
    {
        // Runs after super so every level set by the child handlers is in the table; levels never
        // set stay null in the array the context receives.
        super.endElement(c);
        styleProvider.context.setDefaultTextStyles(styleProvider.styles);
    }
    
    static class DefaultTextStyleProvider implements ListLevelsHandler.LevelListener
    {
        private TextStyle[] styles;
        SlideContext context;
        
        @Override
        public XmlContextSource getContextSource() {
            return getParseContext();
        }

        public void setContext( SlideContext c )
        {
            context = c;
            // Ten slots, indexes 0 to 9; a new array on each call drops styles from an earlier
            // parse.
            styles = new TextStyle[10];
        }

        // falls back to the first level's style, then to the default style
        @Override
        public TextStyle getLevelStyle(String str, int level)
        {
            // For example, level 3 with no style of its own but a level-0 style gives a copy of
            // level 0, and level 0 with none gives a copy of DEFAULT_STYLE. A level outside 0 to
            // 9, or a call before setContext, throws inside the try and yields a new TextStyle.
            TextStyle st = null;
            
            try
            {
                if( styles[level] != null )
                    st = (TextStyle)styles[level].clone();
                else if( level > 0 && styles[0] != null )
                    st = (TextStyle)styles[0].clone();
                else
                    st = (TextStyle)TextStyle.DEFAULT_STYLE.clone();
            }
            catch( Exception e )
            {
                e.printStackTrace();
                st = new TextStyle();
            }
            
            return st;
        }

        @Override
        public boolean isInheriting()
        {
            return false;
        }

        @Override
        public void setLevelStyle(String str, int level, TextStyle st)
        {
            // There is no range check, so a level outside 0 to 9 throws
            // ArrayIndexOutOfBoundsException.
            styles[level] = st;
        }

        public XmlParseContext getParseContext()
        {
            return context.getParseContext();
        }
    }
}
