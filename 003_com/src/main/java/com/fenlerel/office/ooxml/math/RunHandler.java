/*
 * Collects one math run from an r element into a TextRun. Text chunks from t children are appended
 * in arrival order, and run properties set a style code or span properties on a MathProperties.
 * When the run closes, end attaches those properties to the run and passes it to the consumer.
 * Child handlers are registered in the inherited handlersByNamespace map, keyed first by namespace
 * id and then by local name. begin replaces the run and properties for every r element.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.elements.PreserveSpaceTextHandler;
import com.fenlerel.office.word.convert.docx.elements.RunPropertiesParser;
import com.fenlerel.office.word.documentModel.math.TextRun;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;
import java.nio.CharBuffer;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class RunHandler extends MappedElementHandler
        implements 
            RunPropsHandler.RunPropsSink,
            RunPropertiesParser.PropertiesListener,
            PreserveSpaceTextHandler.TextCharsListener
{
    protected WeakReference <DocxWriterContext>  textContextRef;
    protected WeakReference <MathElementConsumer>  sinkRef;
    protected MathProperties  mathProperties;
    protected TextRun  textRun;
    
    
    public RunHandler (MathElementConsumer sink, DocxWriterContext textContext) {
        super ("r");
        
        textContextRef = new WeakReference <DocxWriterContext> (textContext);
        sinkRef = new WeakReference <MathElementConsumer> (sink);
        
        // child handlers for the -1 namespace
        HashMap <String, ParseState> commonKinds = new HashMap <String, 
                ParseState> ();
        
        // Under id -1, rPr goes to RunPropertiesParser, which reports through apply; the same text
        // handler type serves t under both ids.
        commonKinds.put ("t", new PreserveSpaceTextHandler ("t", this));
        commonKinds.put ("rPr", new RunPropertiesParser (this, textContext));
        this.handlersByNamespace.put (-1,
            commonKinds);
            
        // child handlers for the -9 namespace
        HashMap <String, ParseState> okml = new HashMap <String, 
                ParseState> ();
        
        // Under id -9, rPr goes to RunPropsHandler, which reports a style code through setStyle
        // instead of span properties.
        okml.put ("rPr", new RunPropsHandler (this));
        okml.put ("t", new PreserveSpaceTextHandler ("t", this));
        this.handlersByNamespace.put (-9, okml);
    }
    
    @Override
    public void apply (SpanProperties spanProps) {
        mathProperties.setProperty (MathProperties.SPAN_PROPERTIES, 
            new ContainerProperty (spanProps));
    }

    @Override
    public void onChars (char[] data, int offset, int len) {
        // Only the len characters starting at offset belong to this call; copying that slice into
        // a String keeps the run independent of the parser's array, which SAX may reuse.
        CharBuffer  buf = CharBuffer.wrap (data, offset, len);
        String  text = buf.toString ();
        
        // A run can receive several chunks, which concatenate; for example "a" then "bc" give
        // "abc".
        textRun.appendText (text);
    }

    @Override
	public void begin (String namespaceURI, Attributes attrs, 
            BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.begin (namespaceURI, attrs, rootHandler);
    
        // Both objects must exist before any child fires, since every callback writes into one of
        // them.
        mathProperties = new MathProperties ();
        textRun = new TextRun ();
    }

    @Override
	protected void end (BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.end (rootHandler);
        
        textRun.setProperties (mathProperties);        
        sinkRef.get().addMathElement (textRun);
        // Dropping the reference after the hand-off leaves the delivered run untouched by later
        // text; the next r element gets the run created in its own begin.
        textRun = null;
    }
    
    @Override
    public void setStyle (int style) {
        // style is an index produced by RunPropsHandler from its styleCodes table.
        mathProperties.setProperty (
            MathProperties.STYLE, 
            IntProperty.fromInt (style));
    }
}
