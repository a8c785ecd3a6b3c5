/*
 * Handles section-like containers such as sections, tables of contents and index bodies. On start
 * it applies the element's styles. If the top style is an OdtStyle with an active NoteStyle, that
 * NoteStyle is pushed onto the state manager, and it is popped again when the element ends. This
 * lets the section's note and column settings apply to everything nested inside. Children include
 * nested sections, paragraphs, headings, links, lists, tables, frames, shapes and fields.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.word.convert.odt.NoteStyle;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStateManager;
import com.fenlerel.office.word.convert.odt.OdtStyle;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.convert.odt.shape.ArcShape;
import com.fenlerel.office.word.convert.odt.shape.CustomShape;
import com.fenlerel.office.word.convert.odt.shape.GroupShape;
import com.fenlerel.office.word.convert.odt.shape.LineShape;
import com.fenlerel.office.word.convert.odt.shape.PathShape;
import com.fenlerel.office.word.convert.odt.shape.PolygonShape;
import com.fenlerel.office.word.convert.odt.shape.PolylineShape;
import com.fenlerel.office.word.convert.odt.shape.RectShape;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class SectionHandler extends ElementHandler
{
    /**
     * When false, the section never pushes or pops a note context.
     */
    protected boolean contextEnabled = true;
    /**
     * The context pushed in parseStart, or null if none was pushed; endElement uses it to decide
     * whether to pop, which keeps pushes and pops paired.
     */
    protected NoteStyle activeNoteStyle;
    
    public SectionHandler(String name)
    {
        super(name);
    }
    
    @Override
    public void parseStart(String name, Attributes attrs, BaseOoxmlHandler context)
    {
        registerChildHandlers();
        super.parseStart(name, attrs, context);
        int styleCount = applyStyles(attrs, context);
        OdtDocumentWriter writer = (OdtDocumentWriter)context.getWriter();
        
        StyleStack stack = writer.getSpanContext();
        
        OdtStateManager stateManager = writer.getStateManager();
        // The top of the stack is only taken as this section's style when applyStyles actually
        // added one; otherwise it could belong to an enclosing element.
        Style topStyle = styleCount > 0 ? stack.getTopStyle() : null;
        // Cleared on each start so a handler reused for a later section does not pop a context
        // left over from an earlier one.
        activeNoteStyle = null;
        
        if(contextEnabled && topStyle != null && (topStyle instanceof OdtStyle))
        {
            activeNoteStyle = ((OdtStyle)topStyle).findActiveContext();
            
            // Only pushed when findActiveContext returns a NoteStyle, which mirrors the null check
            // in endElement.
            if(activeNoteStyle != null)
                stateManager.pushContext(activeNoteStyle);
        }
    }

    @Override
    public void endElement(BaseOoxmlHandler context)
    {
        super.endElement(context);
        
        // Same conditions as the push in parseStart, so a section without a note context leaves
        // the state manager's context stack alone.
        if(contextEnabled && activeNoteStyle != null)
        {   
            OdtDocumentWriter writer = (OdtDocumentWriter)context.getWriter();
            OdtStateManager stateManager = writer.getStateManager();
            stateManager.popContext();
        }
    }

    protected void registerChildHandlers()
    {
        HashMap<String, MappedElementHandler> hm = new HashMap<String, MappedElementHandler>();
        
        // Nested sections get new handler instances, each with its own activeNoteStyle, so inner
        // pushes and pops nest inside the outer ones.
        hm.put("section", new SectionHandler("section"));
        hm.put("table-of-content", new SectionHandler("table-of-content"));
        hm.put("index-body", new SectionHandler("index-body"));
        hm.put("p", new ParagraphHandler("p"));
        hm.put("h", new ParagraphHandler("h"));
        hm.put("a", new HyperlinkHandler("a"));
        hm.put("list", new ListHandler());
        
        childHandlers.put(-600, hm);
        
        hm = new HashMap<String, MappedElementHandler>();
        hm.put("table", new TableHandler("table"));
        
        childHandlers.put(-1500, hm);
        
        hm = new HashMap<String, MappedElementHandler>();
        hm.put("frame", new FrameHandler("frame"));
        hm.put("custom-shape", new CustomShape());
        hm.put("ellipse", new ArcShape("ellipse"));
        hm.put("circle", new ArcShape("circle"));
        hm.put("line", new LineShape());
        hm.put("path", new PathShape("path"));
        hm.put("connector", new PathShape("connector"));
        hm.put("polygon", new PolygonShape());
        hm.put("polyline", new PolylineShape());
        hm.put("rect", new RectShape());
        hm.put("g", new GroupShape());
        
        childHandlers.put(-300, hm);
        
        FieldHandler.registerFields(childHandlers);
    }
}
