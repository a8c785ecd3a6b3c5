/*
 * Handles span-like inline content. On start it resolves the span style stack into a
 * SpanProperties object, and it writes each text chunk followed by those properties. Nested spans
 * use this same class, so styling resolves again at each level. Line breaks, links, tabs, spaces,
 * notes, frames and shapes, annotations and fields are passed to their own handlers.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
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

public class FieldBaseHandler extends ElementHandler
{
    /**
     * Built anew in each parseStart and then reused for every text chunk until the element ends.
     */
    protected SpanProperties spanProperties = null;
    
    public FieldBaseHandler(String name)
    {
        super(name);
    }
    
    @Override
    public void parseStart(String name, Attributes attrs, BaseOoxmlHandler context)
    {
        // The child maps are rebuilt at the start of every element, before the base parse runs.
        registerChildHandlers();
        super.parseStart(name, attrs, context);
        applyStyles(attrs, context);
        OdtDocumentWriter writer = (OdtDocumentWriter)context.getWriter();
        StyleStack stack = writer.getSpanContext();
        
        spanProperties = new SpanProperties();
        // applyStyles has already pushed this element's styles, so the stack now includes them
        // when it is resolved into spanProperties.
        Integer langCode = stack.applySpanStyles(spanProperties, writer);
        
        // A language code, when the styles give one, is stored under property key 0.
        if(langCode != null)
            spanProperties.putProperty(0, IntProperty.create(langCode));
    }

    public void characters(BaseOoxmlHandler context, char[] ch, int start, int length)
    {
        OdtDocumentWriter writer = (OdtDocumentWriter)context.getWriter();
        
        writer.writeText(String.valueOf(ch, start, length));
        // Properties are applied after each chunk is written, so a run of text split into several
        // character callbacks gets the same span properties on every piece.
        writer.applySpanProperties(spanProperties);
    }

    protected void registerChildHandlers()
    {
        HashMap<String, MappedElementHandler> hm = new HashMap<String, MappedElementHandler>();
        
        // Nested spans get a new FieldBaseHandler, so their styles stack on top of this one's.
        hm.put("span", new FieldBaseHandler("span"));
        hm.put("line-break", new LineBreakHandler());
        hm.put("a", new HyperlinkHandler("a"));
        hm.put("tab", new TabHandler());
        hm.put("s", new SpaceHandler());
        hm.put("note", new NoteHandler());
        
        childHandlers.put(-600, hm);
        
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
        
        hm = new HashMap<String, MappedElementHandler>();
        hm.put("annotation", new AnnotationHandler());
        childHandlers.put(-100, hm);
        
        // Field element handlers are added to the same childHandlers structure.
        FieldHandler.registerFields(childHandlers);
    }
}
