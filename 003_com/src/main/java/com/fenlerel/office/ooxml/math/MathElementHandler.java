/*
 * Parses one math argument element, named by this instance's tag (such as e, sup, sub or oMath),
 * into a HorizontalMathContainer, or into an OMath when the tag is oMath. The constructor maps
 * child local names to handlers: argPr and r get fixed handler objects, while each composite
 * structure is routed through createHandler with an integer ID. Child handlers receive this object
 * as their MathElementConsumer and return finished elements through addMathElement, which appends
 * them to the current container. begin creates fresh properties and a fresh container; end
 * attaches the properties and hands the container to the MathContainerListener under this
 * handler's tag name.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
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

/**
 * Implements ArgumentListener so an argPr child can set the argument size, and MathElementConsumer
 * so composite child handlers can deliver their results here.
 */
public class MathElementHandler extends MappedElementHandler implements
        ArgumentPropertiesHandler.ArgumentListener,
        MathElementConsumer {
    
    /**
     * Held weakly, so this handler does not keep the listener or writer context alive; callers
     * must keep them referenced for as long as parsing runs, or get() returns null.
     */
    protected WeakReference<MathContainerListener> listenerRef;
    protected WeakReference<DocxWriterContext> textContext;
    
    /**
     * Replaced in begin for each element, so one handler instance can parse successive sibling
     * elements without mixing their contents.
     */
    protected HorizontalMathContainer mathContainer;
    /**
     * Collects the argPr size and, for oMath, the start and end offsets; it is attached to the
     * container in end.
     */
    protected MathProperties mathProperties;

    public MathElementHandler(String tagname, MathContainerListener listener, DocxWriterContext tc) {
        super(tagname);
        
        this.textContext = new WeakReference<DocxWriterContext>(tc);
        this.listenerRef = new WeakReference<MathContainerListener>(listener);
        
        // Keys are local names; the map is registered under namespace id -9, the same id the other
        // handlers pass to findNamespaceById.
        HashMap<String, HandlerEntry> subHandlers = new HashMap<String, HandlerEntry>();

        subHandlers.put("argPr", new HandlerEntry(new ArgumentPropertiesHandler(this)));
        subHandlers.put("r", new HandlerEntry(new RunHandler(this, tc)));

        Exception ex = null;

        // Handlers for composite elements are created on demand through createHandler
        try {
            // The method is looked up before any composite entry is added, so if the lookup
            // throws, only argPr and r remain in the map.
            Method method = MathElementHandler.class.getDeclaredMethod("createHandler", new Class[]{ int.class });

            subHandlers.put("f", new HandlerEntry(method, this, FRACTION_HANDLER ));

            subHandlers.put("sSup", new HandlerEntry(method, this, SUPER_SCRIPT_HANDLER ));
            subHandlers.put("sSub", new HandlerEntry(method, this, SUB_SCRIPT_HANDLER ));
            subHandlers.put("sSubSup", new HandlerEntry(method, this, SUBSUP_HANDLER ));

            subHandlers.put("sPre", new HandlerEntry(method, this, PRE_SCRIPT_HANDLER ));

            subHandlers.put("rad", new HandlerEntry(method, this, RADICAL_HANDLER ));

            subHandlers.put("nary", new HandlerEntry(method, this, NARY_HANDLER ));

            subHandlers.put("eqArr", new HandlerEntry(method, this, EQ_ARRAY_HANDLER ));

            subHandlers.put("func", new HandlerEntry(method, this, FUNCTION_HANDLER ));

            subHandlers.put("limLow", new HandlerEntry(method, this, LIM_LOW_HANDLER ));

            subHandlers.put("limUpp", new HandlerEntry(method, this, LIM_UPP_HANDLER ));

            // bar is given ACCENT_ELEMENT_HANDLER, which is distinct from the ACCENT_HANDLER used
            // for acc.
            subHandlers.put("bar", new HandlerEntry(method, this, ACCENT_ELEMENT_HANDLER ));
            subHandlers.put("acc", new HandlerEntry(method, this, ACCENT_HANDLER ));

            subHandlers.put("groupChr", new HandlerEntry(method, this, GROUP_CHAR_HANDLER ));

            subHandlers.put("box", new HandlerEntry(method, this, BOX_HANDLER ));

            subHandlers.put("borderBox", new HandlerEntry(method, this, BORDER_BOX_HANDLER ));

            subHandlers.put("d", new HandlerEntry(method, this, DELIMITER_HANDLER ));

            subHandlers.put("m", new HandlerEntry(method, this, MATRIX_HANDLER ));
        } catch (Exception x) {
            ex = x;
        }
        // A lookup failure is printed only when DebugFlags.DEBUG is set; otherwise the constructor
        // completes with the reduced map.
        if (ex != null && DebugFlags.DEBUG)
            ex.printStackTrace();
        
        this.namespaceHandlers.put(-9, subHandlers);
    }

    /**
     * Invoked reflectively by the HandlerEntry objects built in the constructor, with the ID
     * stored in each entry. Each call builds a new handler bound to this object as owner and to
     * the current writer context. limLow and limUpp share LimitHandler and are told apart by the
     * boolean: false for limLow, true for limUpp. An ID outside 0 to 17 matches no case and
     * returns null.
     */
    public ParseState createHandler(int handlerID) {

        ElementHandler handler = null;

        switch (handlerID) {
        case FRACTION_HANDLER:
            handler = new FractionHandler(this, textContext.get());
            break;
        case SUPER_SCRIPT_HANDLER:
            handler = new SuperScriptHandler(this, textContext.get());
            break;
        case SUB_SCRIPT_HANDLER:
            handler = new SubScriptHandler(this, textContext.get());
            break;
        case SUBSUP_HANDLER:
            handler = new SubSupHandler(this, textContext.get());
            break;
        case PRE_SCRIPT_HANDLER:
            handler = new PreScriptHandler(this, textContext.get());
            break;
        case RADICAL_HANDLER:
            handler = new RadicalHandler(this, textContext.get());
            break;
        case NARY_HANDLER:
            handler = new NaryHandler(this, textContext.get());
            break;
        case EQ_ARRAY_HANDLER:
            handler = new EquationArrayHandler(this, textContext.get());
            break;
        case FUNCTION_HANDLER:
            handler = new FunctionHandler(this, textContext.get());
            break;
        case LIM_LOW_HANDLER:
            handler = new LimitHandler(this, textContext.get(), false);
            break;
        case LIM_UPP_HANDLER:
            handler = new LimitHandler(this, textContext.get(), true);
            break;
        case ACCENT_ELEMENT_HANDLER:
            handler = new AccentElementHandler(this, textContext.get());
            break;
        case ACCENT_HANDLER:
            handler = new AccentHandler(this, textContext.get());
            break;
        case GROUP_CHAR_HANDLER:
            handler = new GroupCharHandler(this, textContext.get());
            break;
        case BOX_HANDLER:
            handler = new BoxHandler(this, textContext.get());
            break;
        case BORDER_BOX_HANDLER:
            handler = new BorderBoxHandler(this, textContext.get());
            break;
        case DELIMITER_HANDLER:
            handler = new DelimiterHandler(this, textContext.get());
            break;
        case MATRIX_HANDLER:
            handler = new MatrixHandler(this, textContext.get());
            break;
        }
        
        return handler;
    }


    @Override
    public void addMathElement(MathElement element) {
        // Only valid between begin and end, because begin replaces mathContainer; NaryHandler
        // calls this from its own end, so elements are appended in the order their closing tags
        // are reached.
        mathContainer.addElement(element);        
    }

    @Override
    public void begin(String uri, Attributes attrs, BaseOoxmlHandler handler) throws OOXMLException {
        super.begin(uri, attrs, handler);
        
        // Only the oMath tag routes content to the writer context: the context becomes the
        // parser's content listener and receives the element's attributes before any child is
        // read.
        if (getTagName() == "oMath") {
            try {
                handler.setContentListener(textContext.get());
                DocxWriterContext tc = textContext.get();
                tc.onAttributes(attrs);
            } catch (IOException e) {
                if (DebugFlags.DEBUG)
                    e.printStackTrace();
                assert (false);
            }
        }
    
        mathProperties = new MathProperties();
        
        if (getTagName() == "oMath") {
            // The oMath tag produces an OMath, which OMathHandler later receives; every other tag
            // produces a plain HorizontalMathContainer.
            mathContainer = new OMath();
        }
        else {
            mathContainer = new HorizontalMathContainer();
        }
    }


    @Override
    protected void end(BaseOoxmlHandler handler) throws OOXMLException {
        super.end(handler);
        
        if (getTagName() == "oMath") {
            try {            
                // Both offsets are read at the closing tag, after all children have been written:
                // OMATH_START takes the writer's total length narrowed to int, and OMATH_END takes
                // the current position.
                mathProperties.setProperty(MathProperties.OMATH_START, IntProperty.fromInt((int) textContext.get().getTotalLength()));
                mathProperties.setProperty(MathProperties.OMATH_END, IntProperty.fromInt(textContext.get().getCurrentPosition()));
            } catch (IOException e) {
                if (DebugFlags.DEBUG)
                    e.printStackTrace();
                assert (false);
            }
            // Ends the content routing set up in begin, so text after the equation no longer
            // reaches the writer context through this listener.
            handler.clearContentListener();
        }
        
        // Properties are attached before the container is handed over, so a listener such as
        // OMathHandler can add to them inside setContainer.
        mathContainer.setProperties(mathProperties);
        // Passing the tag name lets a parent with several slots tell which slot this container
        // fills, as NaryHandler does with e, sup and sub.
        listenerRef.get().setContainer(mathContainer, this.elementName);
    }

    @Override
    public void setArgSize(int value) {
        mathProperties.setProperty(MathProperties.ARG_SIZE, IntProperty.fromInt(value));
    }

    
    /**
     * These IDs are stored in the HandlerEntry objects and switched on in createHandler; each must
     * stay unique and match a case there.
     */
    private static final int FRACTION_HANDLER = 0;
    private static final int SUPER_SCRIPT_HANDLER = 1;
    private static final int SUB_SCRIPT_HANDLER = 2;
    private static final int SUBSUP_HANDLER = 3;
    private static final int PRE_SCRIPT_HANDLER = 4;
    private static final int RADICAL_HANDLER = 5;
    private static final int NARY_HANDLER = 6;
    private static final int EQ_ARRAY_HANDLER = 7;
    private static final int FUNCTION_HANDLER = 8;
    private static final int LIM_LOW_HANDLER = 9;
    private static final int LIM_UPP_HANDLER = 10;
    private static final int ACCENT_ELEMENT_HANDLER = 11;    
    private static final int ACCENT_HANDLER = 12;
    private static final int GROUP_CHAR_HANDLER = 13;
    private static final int BOX_HANDLER = 14;
    private static final int BORDER_BOX_HANDLER = 15;
    private static final int DELIMITER_HANDLER = 16;
    private static final int MATRIX_HANDLER = 17;
}
