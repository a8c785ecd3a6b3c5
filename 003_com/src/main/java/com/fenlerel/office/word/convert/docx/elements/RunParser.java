/*
 * Parses a text run ("r") into the DocumentWriter taken from the context. Characters from "t"
 * children are appended to an open run, and _textLength counts them. flushRun ends that run with
 * the current span properties, but only when the count is above zero. Breaks, separators, note
 * marks, drawings and symbols first flush the open run, then write their own one-character run
 * carrying copied span properties plus a marker property. A delayed symbol sets pendingSpecial,
 * and that property is attached to the next characters from onChars or setIntProperty. Until then,
 * each other emitter asserts it is not pending.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.elements.drawing.DrawingHandler;
import com.fenlerel.office.word.convert.docx.util.ActionElementHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.DocumentWriter;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;
import java.nio.CharBuffer;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class RunParser extends SimpleElementHandler implements RunPropertiesParser.PropertiesListener, PreserveSpaceTextHandler.TextCharsListener, InlineContentListener
{
	/**
	 * Dereferenced with get() and no null check, so the context must stay reachable elsewhere for
	 * the life of this parser.
	 */
	protected WeakReference<DocxWriterContext> ctx;
	protected DocumentWriter document;	
    protected SpanProperties currentSpanProps;
    /**
     * Scratch buffer for single-character output in setIntProperty; only index 0 is used.
     */
    protected char [] charBuf;
    
    /**
     * Built lazily by the first open and reused for every later run handled by this instance.
     */
    protected HashMap<String, ParseState> elementHandlers = null;
    
    /**
     * Reset by open and set after the first child, so "rPr" is recognised only as the first child;
     * a later "rPr" goes through dispatchElement, which has no entry for it and skips it.
     */
    protected boolean rPrHandled;
    
    protected RunPropertiesParser rPrHandler;
    
    // a delayed symbol run whose property is applied to the next characters
    protected boolean pendingSpecial;
    protected int pendingValue;
    protected int pendingId;
   
    /**
     * Characters appended since the last endRun; flushRun ends a run only when this is positive,
     * so an empty run never reaches endRun.
     */
    protected int _textLength;
    
    public RunParser(DocxWriterContext ctx)
    {
    	super("r");
    	
    	assert ctx != null;
    	this.ctx = new WeakReference<DocxWriterContext>(ctx);
    	
    	this.rPrHandler = new RunPropertiesParser(this, ctx);
    	
    	this.charBuf = new char[20];
    }
    
    public void dispatchElement(BaseOoxmlHandler handler, final String name, Attributes attrs) throws OOXMLException
    {
    	// The first lookup uses the local name; if that misses, the name is retried with the
    	// prefix of the namespace registered under id -8 stripped off.
    	String nameKey = getLocalName(name, handler);

    	ParseState handler2 = elementHandlers.get(nameKey);
    	if (handler2 == null)
    	{
    		Namespace transitional = handler.findNamespaceById(-8);
    		nameKey = stripPrefix(name, transitional);
    		handler2 = elementHandlers.get(nameKey);
    	}
    	
    	if (handler2 != null)
		{
    		startChild(handler2, handler, name, attrs);
		}
		else
		{
			// Children with no registered handler are skipped together with their content.
			handler.redirectToSkip();
		}
    }
    
    public void handleElement(BaseOoxmlHandler handler, String name, Attributes attrs) throws OOXMLException 
    {
    	if (rPrHandled)
    	{
    		dispatchElement(handler, name, attrs);
    	}
    	else
    	{	
    		String uri = getLocalName(name, handler);
    		if (uri.compareTo("rPr") == 0)
    		{
    			startChild(rPrHandler, handler, name, attrs);
    		}
    		else
    			dispatchElement(handler, name, attrs);
    		
    		rPrHandled = true;
    	}
    }

    public void open(String name, Attributes atts, BaseOoxmlHandler handler) throws OOXMLException
    {
    	super.open(name, atts, handler);
    	
    	this.rPrHandled = false;
    	this._textLength = 0;
    	
    	if (this.elementHandlers == null)
    		initHandlers();
    	
    	// Fetched again on every open, so each run writes to the context's current target model.
    	this.document = this.ctx.get().getTargetModel();
    }

    protected void initHandlers()
    {
    	this.elementHandlers = new HashMap<String, ParseState>();
    	
    	this.elementHandlers.put("br", new LineBreakHandler(this)); 
    	this.elementHandlers.put("t", new PreserveSpaceTextHandler("t", this)); 
    	this.elementHandlers.put("noBreakHyphen", new ActionElementHandler("noBreakHyphen", new NoBreakHyphenHandler(this))); 
    	this.elementHandlers.put("softHyphen", new ActionElementHandler("softHyphen", new SoftHyphenHandler(this))); 
        

		this.elementHandlers.put("separator", new ActionElementHandler("separator", new SeparatorHandler(this)));
		this.elementHandlers.put("continuationSeparator", new ActionElementHandler("continuationSeparator", new ContinuationSeparatorHandler(this)));
        
    	this.elementHandlers.put("footnoteReference", new FootnoteReferenceHandler(this)); 
    	this.elementHandlers.put("endnoteReference", new EndnoteReferenceHandler(this)); 
    	this.elementHandlers.put("commentReference", new CommentReferenceHandler(this)); 
    	
    	this.elementHandlers.put("footnoteRef", new FootnoteRefHandler(this)); 
    	this.elementHandlers.put("endnoteRef", new EndnoteRefHandler(this)); 
    	this.elementHandlers.put("annotationRef", new AnnotationRefHandler(this)); 
    	this.elementHandlers.put("sym", new SymHandler(this)); 
    	this.elementHandlers.put("tab", new TabHandler(this)); 
        this.elementHandlers.put("object", new ObjectHandler(this, this.ctx.get())); 
        this.elementHandlers.put("pict", new PictHandler(this, this.ctx.get())); 
        
        this.elementHandlers.put("fldChar", new FieldCharHandler(this.ctx.get())); 
        this.elementHandlers.put("instrText", new InstrTextHandler(this.ctx.get())); 
        
    	this.elementHandlers.put("drawing", new DrawingHandler(this, this.ctx.get()));
    	this.elementHandlers.put("AlternateContent", new AlternateContentHandler(this, this.ctx.get())); 
    }

    public void onColumnBreak()
    {
    	// Each of these emitters requires that no delayed symbol is waiting; a pending one must
    	// first be consumed by onChars or setIntProperty.
    	assert !this.pendingSpecial;
    	
    	appendText("\ue001");        
    }

    public void onPageBreak()
    {
    	assert !this.pendingSpecial;
    	
    	appendText("\ue000");        
    }

    public void onLineBreak()
    {
    	assert !this.pendingSpecial;
    	
    	appendText("\ue002");        
    }

    public void onSoftHyphen()
    {
    	assert !this.pendingSpecial;
    	
    	// Unlike the marker methods, this writes into the open text run and counts it, so the next
    	// flushRun closes it with the ordinary span properties.
    	this.document.appendText("\t");
    	this._textLength++;
    	
        // TODO: mark as tab
    }

    public void onAnnotationRef() 
    {
		assert !this.pendingSpecial;
	}

    public void onFootnoteRef() 
    {
		assert !this.pendingSpecial;
    	
    	appendText("\ue007");
	}

    public void onEndnoteRef()
    {
		assert !this.pendingSpecial;
    	
    	appendText("\ue006");
	}

    protected void close(BaseOoxmlHandler handler) throws OOXMLException
    {
    	super.close(handler);
    	
    	// Closes any text still open, and clearing the span properties stops one run's formatting
    	// from carrying into the next run.
    	flushRun();
    	
    	this.currentSpanProps = null;
    }

    private void flushRun()
    {
    	if (this._textLength > 0)
    	{
    		if (this.currentSpanProps != null)
    			this.document.setSpanProperties(this.currentSpanProps);
	    	
	    	this.document.endRun();
	    	this._textLength = 0;
    	}
    }

    public void addDrawing(DrawingLayout layout)
    {
    	assert !this.pendingSpecial;
    	
    	// The open text is closed first so that the drawing marker gets a run of its own; the
    	// properties are copied so currentSpanProps is not altered.
    	flushRun();
    	
    	SpanProperties props;    	
    	if (this.currentSpanProps != null)
    		props = (SpanProperties) this.currentSpanProps.copy();
    	else
    		props = new SpanProperties();

		// The layout is registered with the context, and the returned id is stored as GRAPHIC_ID
		// on the marker run.
		int id = this.ctx.get().addGraphic(layout);
    	
    	props.setProperty(SpanProperties.GRAPHIC_ID, IntProperty.valueOf(id));
    	
    	this.document.appendText("\ue005");
    	this.document.setSpanProperties(props);
    	this.document.endRun();
    }

	public void apply(SpanProperties spanProperties) 
	{
		// Stores the object itself without copying; methods that add properties copy it before
		// adding anything.
		this.currentSpanProps = spanProperties;
	}
    
	public void onChars(char[] ch, int start, int length) 
	{
		// The characters join the open run. If a delayed symbol is waiting, the run is ended here
		// with the pending property added. Example: a delayed symbol stores pendingId and
		// pendingValue after a flush, then text "ab" arrives; the run "ab" is ended with that
		// property and _textLength returns to 0.
		this._textLength += length;
		CharBuffer buffer = CharBuffer.wrap(ch, start, length);
		document.appendText(buffer);
		
		if (this.pendingSpecial)
		{
			this.pendingSpecial = false;
			
			SpanProperties props;    	
	    	if (this.currentSpanProps != null)
	    		props = (SpanProperties) this.currentSpanProps.copy();
	    	else
	    		props = new SpanProperties();
			
			props.setProperty(this.pendingId, IntProperty.valueOf(this.pendingValue));
			this.document.setSpanProperties(props);
	    	this.document.endRun();
	    	
	    	this._textLength = 0;
		}
	}

	public void setIntProperty(String name, int value) 
	{
		// With no name, only the low 16 bits are kept and sent as ordinary text; for example,
		// 0x1F600 becomes the char 0xF600.
		if (name == null)
        {
        	this.charBuf[0] = (char) (value & 0xffff);
        	onChars(this.charBuf, 0, 1);
        }
        else
        {
        	// With a name, the id from getBookmarkId is set as both ASCII_FONT and HIGH_ANSI_FONT
        	// on a one-character run of its own, and any waiting delayed property is also attached
        	// to that run and cleared.
        	int id = this.ctx.get().getBookmarkId(name);

        	SpanProperties props;    	
        	if (this.currentSpanProps != null)
        		props = (SpanProperties) this.currentSpanProps.copy();
        	else
        		props = new SpanProperties();

        	props.setProperty(SpanProperties.ASCII_FONT, IntProperty.valueOf(id));
        	props.setProperty(SpanProperties.HIGH_ANSI_FONT, IntProperty.valueOf(id));
            
        	flushRun();
        	
        	if (this.pendingSpecial)
    		{
    			this.pendingSpecial = false;
    			props.setProperty(this.pendingId, IntProperty.valueOf(this.pendingValue));
    		}
        	
            this.document.setSpanProperties(props);
            
            this.charBuf[0] = (char) (value & 0xffff);
            CharBuffer buffer = CharBuffer.wrap(this.charBuf, 0, 1);
            this.document.appendText(buffer);
            this.document.endRun();
        }
	}

	protected void appendText(String s)
    {
    	SpanProperties props;    	
    	// Shared by all marker emitters: copy the span properties, flag SPECIAL_CHAR, close any
    	// open text, then write the string as a separate run.
    	if (this.currentSpanProps != null)
    		props = (SpanProperties) this.currentSpanProps.copy();
    	else
    		props = new SpanProperties();

    	props.setProperty(SpanProperties.SPECIAL_CHAR, BooleanProperty.trueValue);
    	
    	flushRun();
        this.document.setSpanProperties(props);
        
        this.document.appendText(s);
        this.document.endRun();
    }

    public void onCommentReference(String id)
    {
    	// The open text is closed first. A char style and a table style are started for the id
    	// only when no style with that id is already defined.
    	flushRun();
    	
    	if (!this.ctx.get().isStyleDefined(id))
    	{
    		this.ctx.get().startCharStyle(id);
    		
    		this.ctx.get().startTableStyle(id);
    	}
    }

    public void setBoolFlag(String name, boolean b) 
    {
    	int id;
    	
    	// The value resolved through getFontId is emitted under ENDNOTE_REFERENCE; appendSymbolRun
    	// does nothing when it is -1.
    	int tmp = this.ctx.get().getFontId(name);
    	id = SpanProperties.ENDNOTE_REFERENCE;
    	
    	appendSymbolRun(tmp, id, "\ue003", b);
    }

    public void setOtherBoolFlag(String name, boolean b)
    {    	
    	int id;
    	
    	// The value resolved through getColorId is emitted under FOOTNOTE_REFERENCE;
    	// appendSymbolRun does nothing when it is -1.
    	int tmp = this.ctx.get().getColorId(name);
    	id = SpanProperties.FOOTNOTE_REFERENCE;
    	
    	appendSymbolRun(tmp, id, "\ue004", b);
    }

    private void appendSymbolRun(int ch, int id, String subst, boolean delayed)
    {
    	assert !this.pendingSpecial;
    	
    	// A value of -1 emits nothing and leaves the open run untouched. Otherwise the open run is
    	// flushed, and then either the property is stored for the next characters (delayed) or
    	// subst is written right away as a SPECIAL_CHAR run carrying the property set to ch.
    	if (ch != -1)
    	{
    		flushRun();
    		
	    	if (delayed)
	        {
	    		this.pendingSpecial = true;
	    		this.pendingValue = ch;
	    		this.pendingId = id;
	        }
	        else
	        {
	        	SpanProperties props;    	
	        	if (this.currentSpanProps != null)
	        		props = (SpanProperties) this.currentSpanProps.copy();
	        	else
	        		props = new SpanProperties();
	        	
	        	this.document.appendText(subst);
	        	
	            props.setProperty(SpanProperties.SPECIAL_CHAR, BooleanProperty.trueValue);
	            props.setProperty(id, IntProperty.valueOf(ch));
	            
	            this.document.setSpanProperties(props);
	            this.document.endRun();
	        }
    	}
    }
    
    /**
     * Each nested action handler reaches its RunParser through ownerRef and relies on it still
     * being reachable.
     */
    static class SoftHyphenHandler extends ScopedHandler<RunParser> implements ActionElementHandler.ActionListener
	{
		public SoftHyphenHandler(RunParser owner) 
		{
			super(owner);
		}

		public void onAction() 
		{
			assert !ownerRef.get().pendingSpecial;
			
			ownerRef.get().appendText("\ue00b");
		}
	}
   
    static class NoBreakHyphenHandler extends ScopedHandler<RunParser> implements ActionElementHandler.ActionListener
	{
		public NoBreakHyphenHandler(RunParser owner) 
		{
			super(owner);
		}

		public void onAction() 
		{
			assert !ownerRef.get().pendingSpecial;
			
			// Appended into the open text run and counted, like ordinary text, rather than written
			// as a separate marker run.
			ownerRef.get().document.appendText("\u2011");
			ownerRef.get()._textLength++;
		}
	}

    static class SeparatorHandler extends ScopedHandler<RunParser> implements ActionElementHandler.ActionListener
	{
		public SeparatorHandler(RunParser owner) 
		{
			super(owner);
		}

		public void onAction() 
		{
			assert !ownerRef.get().pendingSpecial;
			
			ownerRef.get().appendText("\ue008");
		}
	}
    
    static class ContinuationSeparatorHandler extends ScopedHandler<RunParser> implements ActionElementHandler.ActionListener
	{
		public ContinuationSeparatorHandler(RunParser owner) 
		{
			super(owner);
		}

		public void onAction() 
		{
			assert !ownerRef.get().pendingSpecial;
			
			ownerRef.get().appendText("\ue009");
		}
	}
}
