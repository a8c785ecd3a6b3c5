/*
 * Parses an nary element into an NArray built from the containers of its e, sup and sub children.
 * Each of those children has its own MathElementHandler, which returns its container through
 * setContainer under its tag name. naryPr is read by NaryPropsHandler, whose callbacks write into
 * mathProps. begin clears the three slots and creates fresh properties; end builds the NArray,
 * attaches the properties and passes it to the owning MathElementConsumer, and a slot whose child
 * element was absent is still null at that point.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math2.MathTagNames;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.NArray;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class NaryHandler extends ElementHandler implements MathContainerListener, NaryPropsHandler.NaryPropsListener {

    /**
     * Shared by all instances and filled on the first construction. It maps each MathTagNames.NARY_CHARS
     * entry to its own index, 0 through 12.
     */
    static HashMap<String, Integer> operatorCodes;

    protected WeakReference<DocxWriterContext> textContext;
    /**
     * Weakly held; the owner receives the finished NArray in end.
     */
    protected WeakReference<MathElementConsumer> ownerRef;
    
    /**
     * Three separate handlers, so each slot's tag name reaches setContainer distinctly.
     */
    protected MathElementHandler elementHandler;
    protected MathElementHandler supHandler;
    protected MathElementHandler subHandler;
    
    protected NaryPropsHandler naryPropsHandler;

    protected HorizontalMathContainer baseContainer;
    protected HorizontalMathContainer supContainer;
    protected HorizontalMathContainer subContainer;

    /**
     * Recreated in begin; every setter below writes into it, so none may run before begin.
     */
    protected MathProperties mathProps;

    
    public NaryHandler(MathElementConsumer owner, DocxWriterContext tc) {
        super("nary");

        textContext = new WeakReference<DocxWriterContext>(tc);
        ownerRef = new WeakReference<MathElementConsumer>(owner);
        
        elementHandler = new MathElementHandler("e", this, tc);
        supHandler = new MathElementHandler("sup", this, tc);
        subHandler = new MathElementHandler("sub", this, tc);
        
        naryPropsHandler = new NaryPropsHandler(this, tc);
        
        // The insertion order has no effect on lookups; each key still maps to its own index.
        if (operatorCodes == null) {
            operatorCodes = new HashMap<String, Integer>();
            operatorCodes.put(MathTagNames.NARY_CHARS[0], 0);
            operatorCodes.put(MathTagNames.NARY_CHARS[3], 3);
            operatorCodes.put(MathTagNames.NARY_CHARS[1], 1);
            operatorCodes.put(MathTagNames.NARY_CHARS[4], 4);
            operatorCodes.put(MathTagNames.NARY_CHARS[2], 2);
            operatorCodes.put(MathTagNames.NARY_CHARS[5], 5);

            operatorCodes.put(MathTagNames.NARY_CHARS[6], 6);
            operatorCodes.put(MathTagNames.NARY_CHARS[7], 7);
            operatorCodes.put(MathTagNames.NARY_CHARS[8], 8);
            operatorCodes.put(MathTagNames.NARY_CHARS[9], 9);
            operatorCodes.put(MathTagNames.NARY_CHARS[10], 10);
            operatorCodes.put(MathTagNames.NARY_CHARS[11], 11);
            operatorCodes.put(MathTagNames.NARY_CHARS[12], 12);
        }
    }



    @Override
    public void handleChild(BaseOoxmlHandler handler, String uri,
            Attributes attr) throws OOXMLException {

        String tagName = getLocalName(uri, handler.findNamespaceById(-9));
        // An unrecognized child trips the assertion and is otherwise skipped.
        if (tagName.compareTo("naryPr") == 0)
            startChild(naryPropsHandler, handler, uri, attr);        
        else if (tagName.compareTo("e") == 0)
            startChild(elementHandler, handler, uri, attr);
        else if (tagName.compareTo("sup") == 0)
            startChild(supHandler, handler, uri, attr);        
        else if (tagName.compareTo("sub") == 0)
            startChild(subHandler, handler, uri, attr);
        else 
            assert(false);
    }


    @Override
    public void setContainer(HorizontalMathContainer container, String tagName) {
        // The tag name passed by each MathElementHandler selects the slot; a repeated e, sup or
        // sub replaces the earlier container.
        if (tagName.compareTo("e") == 0) {
            baseContainer = container;
        }
        else if (tagName.compareTo("sup") == 0) {
            supContainer = container;
        }
        else if (tagName.compareTo("sub") == 0) {
            subContainer = container;
        }        
        else
            assert(false);
    }



    @Override
    public void applySpanProperties(SpanProperties props) {
        // ctrlPr run properties are stored as a single CTRL_PROPERTIES entry wrapping the
        // SpanProperties.
        mathProps.setProperty(MathProperties.CTRL_PROPERTIES, new ContainerProperty(props));
    }

    
    @Override
    public void begin(String uri, Attributes attrs, BaseOoxmlHandler handler)
            throws OOXMLException {
        super.begin(uri, attrs, handler);
        
        mathProps = new MathProperties();
        // Clearing the slots keeps a reused handler from carrying the sup or sub of a previous
        // nary into the next one.
        supContainer = subContainer = baseContainer = null;
    }

    @Override
    protected void end(BaseOoxmlHandler handler) throws OOXMLException {
        super.end(handler);
        // Slots not filled since begin are passed as null.
        NArray nary = new NArray(baseContainer, supContainer, subContainer);
        nary.setProperties(mathProps);
        // When the owner is a MathElementHandler, this appends the NArray to the container that
        // handler is currently building.
        ownerRef.get().addMathElement(nary);
    }
    
    
    @Override
    public void setSupHide(boolean b) {
        mathProps.setProperty(MathProperties.SUP_HIDE, BooleanProperty.fromBoolean(b));
    }


    @Override
    public void setSubHide(boolean b) {
        mathProps.setProperty(MathProperties.SUB_HIDE, BooleanProperty.fromBoolean(b));
    }


    @Override
    public void setGrow(boolean b) {
        mathProps.setProperty(MathProperties.GROW, BooleanProperty.fromBoolean(b));
    }


    @Override
    public void setChar(String c) {
        // For example, the string at NARY_CHARS[3] yields NARY_CHAR 3; a string not in
        // operatorCodes leaves NARY_CHAR unset.
        Integer value = operatorCodes.get(c);
        if (value != null) {
            mathProps.setProperty(MathProperties.NARY_CHAR, IntProperty.fromInt(value));
        }
    }


    @Override
    public void setLimLoc(int limLoc) {
        // Receives 0 or 1, as decided by NaryPropsHandler from the limLoc text.
        mathProps.setProperty(MathProperties.LIM_LOC, IntProperty.fromInt(limLoc));
    }
}
