/*
 * Parses one OMML argument element, such as e, sup, sub, deg or the oMath root, into a
 * HorizontalMathContainer. beginElement starts a fresh property set and container. Child handlers
 * add their finished elements through addElement and report argument size through setSize.
 * endElement attaches the properties and passes the container, with its tag name, to the
 * MathPropertySink. For an oMath tag it also attaches the DocxContext to the parse context at the
 * start and records start and end positions at the end. Nested structures get a new handler per
 * occurrence from createHandler, so each one keeps its own state.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementContainer;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.omml.listeners.MathPropertySink;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.MathElement;
import com.fenlerel.office.word.documentModel.math.OMath;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class MathElementHandler extends ElementContainer implements ArgPropsParser.Listener, MathElementSink {
	
	/**
	 * Replaced on every beginElement. It collects the argument size and, for oMath, the start and
	 * end positions.
	 */
	protected MathProperties mathProps;
	/**
	 * Replaced on every beginElement: an OMath for an oMath tag, otherwise a plain
	 * HorizontalMathContainer.
	 */
	protected HorizontalMathContainer container;
	
	/**
	 * Held weakly, so this handler does not keep the context or the listener reachable.
	 */
	protected WeakReference<DocxContext> readerRef;
	protected WeakReference<MathPropertySink> listenerRef;
	
	public MathElementHandler(String name, MathPropertySink listener, DocxContext reader) {
		super(name);
		readerRef = new WeakReference<DocxContext>(reader);
		listenerRef = new WeakReference<MathPropertySink>(listener);
		// Maps a child's local tag name to its handler entry. The map is registered under the key
		// -9, the same key the handlers pass to getNamespacePrefix.
		HashMap<String, HandlerEntry> mathElsHash = new HashMap<String, HandlerEntry>();
		// argPr and r each use one parser instance, built here and reused for every occurrence
		// under this handler.
		mathElsHash.put("argPr", new HandlerEntry(this, new ArgPropsParser(this)));
		mathElsHash.put("r", new HandlerEntry(this, new RunParser(this, reader)));
		try {
			// Math element handlers are created on demand through createHandler, looked up by name
			Method createHandlerMethod = MathElementHandler.class.getDeclaredMethod("createHandler", new Class[]{int.class});
			// Each trailing int must match a case in createHandler's switch. For example, "nary"
			// registers 6, which createHandler turns into a SubSupHandler.
			mathElsHash.put("f", new HandlerEntry(this, createHandlerMethod, this, 0));
			mathElsHash.put("sSup", new HandlerEntry(this, createHandlerMethod, this, 1));
			mathElsHash.put("sSub", new HandlerEntry(this, createHandlerMethod, this, 2));
			mathElsHash.put("sSubSup", new HandlerEntry(this, createHandlerMethod, this, 3));
			mathElsHash.put("sPre", new HandlerEntry(this, createHandlerMethod, this, 4));
			mathElsHash.put("rad", new HandlerEntry(this, createHandlerMethod, this, 5));
			mathElsHash.put("nary", new HandlerEntry(this, createHandlerMethod, this, 6));
			mathElsHash.put("eqArr", new HandlerEntry(this, createHandlerMethod, this, 7));
			mathElsHash.put("func", new HandlerEntry(this, createHandlerMethod, this, 8));
			mathElsHash.put("limLow", new HandlerEntry(this, createHandlerMethod, this, 9));
			mathElsHash.put("limUpp", new HandlerEntry(this, createHandlerMethod, this, 10));
			mathElsHash.put("bar", new HandlerEntry(this, createHandlerMethod, this, 11));
			mathElsHash.put("acc", new HandlerEntry(this, createHandlerMethod, this, 12));
			mathElsHash.put("groupChr", new HandlerEntry(this, createHandlerMethod, this, 13));
			mathElsHash.put("box", new HandlerEntry(this, createHandlerMethod, this, 14));
			mathElsHash.put("borderBox", new HandlerEntry(this, createHandlerMethod, this, 15));
			mathElsHash.put("d", new HandlerEntry(this, createHandlerMethod, this, 16));
			mathElsHash.put("m", new HandlerEntry(this, createHandlerMethod, this, 17));
		} catch (Exception e) {
			if (DebugFlags.DEBUG) {
				e.printStackTrace();
			}
		}
		// The map takes effect only once it is stored here, after all of its entries are in place.
		handlerMaps.put(-9, mathElsHash);		
	}
	
	/*******************************************************************************
	 * Element functionality
	 */
	
	@Override
	public void beginElement(String uri, Attributes attributes,
			BaseOoxmlHandler context) {
		super.beginElement(uri, attributes, context);
		// Only the oMath root binds the reader to the parse context and marks the math start.
		// endElement reads that start back.
		if (this.getTagName() == "oMath") {
			try {
				context.attachReader(readerRef.get());
				readerRef.get().startMath(attributes);
			} catch (IOException e) {
				if (DebugFlags.DEBUG) {
					e.printStackTrace();
				}
				// An IOException is printed only in debug mode and stops the run only when
				// assertions are enabled. Otherwise parsing continues.
				assert(false);
			}
		}
		// Fresh properties on each begin keep values from an earlier sibling argument from leaking
		// into this one.
		mathProps = new MathProperties();
		if (this.getTagName() == "oMath") {
			container = new OMath();
		} else {
			container = new HorizontalMathContainer();
		}
	}
	
	@Override
	protected void endElement(BaseOoxmlHandler context) {
		super.endElement(context);
		if (this.getTagName() == "oMath") {
			try {
				// The start position saved by startMath is cast to int and paired with the
				// reader's current position as the end. detachReader then undoes the attach made
				// in beginElement.
				mathProps.putProperty(MathProperties.START_POSITION, IntProperty.create((int)readerRef.get().getMathStartPosition()));
				mathProps.putProperty(MathProperties.END_POSITION, IntProperty.create(readerRef.get().getCurrentPosition()));
			} catch (IOException e) {
				if (DebugFlags.DEBUG) {
					e.printStackTrace();
				}
				assert(false);
			}
			context.detachReader();
		}
		// The tag name passed with the container lets the sink tell which slot it fills, for
		// example e versus sup.
		container.setProperties(mathProps);
		listenerRef.get().acceptChild(container,tagName);
	}
	
	/*******************************************************************************
	 * Children handling
	 */
	
	public ParseState createHandler(int typeIdx) {
		// Returns a new handler whose sink is this handler, so its finished element lands in this
		// container. Indexes outside 0 to 17 return null. Indexes 9 and 10 both build a
		// LimitHandler, with false for limLow and true for limUpp.
		MappedElementHandler parser = null;
		switch (typeIdx) {
		case 0:
			parser = new FractionHandler(this, readerRef.get());
			break;
		case 1:
			parser = new SupParser(this, readerRef.get());
			break;
		case 2:
			parser = new SubParser(this, readerRef.get());
			break;
		case 3:
			parser = new SubSupParser(this, readerRef.get());
			break;
		case 4:
			parser = new ScriptPreHandler(this, readerRef.get());
			break;
		case 5:
			parser = new RadicalHandler(this, readerRef.get());
			break;
		case 6:
			parser = new SubSupHandler(this, readerRef.get());
			break;
		case 7:
			parser = new EqArrHandler(this, readerRef.get());
			break;
		case 8:
			parser = new FunctionHandler(this, readerRef.get());
			break;
		case 9:
			parser = new LimitHandler(this, readerRef.get(), false);
			break;
		case 10:
			parser = new LimitHandler(this, readerRef.get(), true);
			break;
		case 11:
			parser = new AccentParser(this, readerRef.get());
			break;
		case 12:
			parser = new AccentHandler(this, readerRef.get());
			break;
		case 13:
			parser = new GroupChrHandler(this, readerRef.get());
			break;
		case 14:
			parser = new BoxHandler(this, readerRef.get());
			break;
		case 15:
			parser = new BorderBoxHandler(this, readerRef.get());
			break;
		case 16:
			parser = new DelimiterHandler(this, readerRef.get());
			break;
		case 17:
			parser = new MatrixHandler(this, readerRef.get());
			break;
		}
		return parser;
	}
	
	/*******************************************************************************
	 * MathElementSink realization
	 */
	
	@Override
	public void addElement(MathElement element) {
		// Appends to the container created by the current beginElement, so it is meant for calls
		// between begin and end.
		container.addElement(element);
	}
	
	/*******************************************************************************
	 * ArgPropsParser.Listener realization
	 */

	@Override
	public void setSize(int value) {
		// Stores the argPr size in this argument's properties. A later argPr overwrites the value.
		mathProps.putProperty(MathProperties.ARGUMENT_SIZE, IntProperty.create(value));
	}
	
}
