/*
 * Parses an mr element by collecting its e children, in order, as HorizontalMathContainers. One
 * MathElementHandler is reused for every e child, and it reports each finished container back
 * through setContainer, which appends it to the list. begin starts a new list; end hands the list
 * to the MathRunsListener and then drops its own reference.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MathRunsHandler extends ElementHandler implements MathContainerListener {

    public interface MathRunsListener {
        void setRuns(ArrayList<HorizontalMathContainer> elements);
    }

    /**
     * Exists only between begin and end; setContainer relies on it being non-null.
     */
    protected ArrayList<HorizontalMathContainer> _elements;

    protected MathElementHandler elementHandler;
    protected WeakReference<DocxWriterContext> textContext;
    protected WeakReference<MathRunsListener> listenerRef;

    public MathRunsHandler(MathRunsListener listener, DocxWriterContext tc) {
        super("mr");

        textContext = new WeakReference<DocxWriterContext>(tc);
        listenerRef = new WeakReference<MathRunsListener>(listener);

        // Shared by all e children; its begin builds a new container each time, so the collected
        // containers are distinct objects.
        elementHandler = new MathElementHandler("e", this, tc);
    }


    @Override
    public void handleChild(BaseOoxmlHandler handler, String uri,
            Attributes attr) throws OOXMLException {

        String tagName = getLocalName(uri, handler.findNamespaceById(-9));

        // Any child other than e is not parsed.
        if (tagName.compareTo("e") == 0)
            startChild(elementHandler, handler, uri, attr);
        else
            assert(false);
    }


    @Override
    public void setContainer(HorizontalMathContainer container, String tagName) {
        if (tagName.compareTo("e") == 0) {
            _elements.add(container);
        }
        else
            assert(false);
    }


    @Override
    public void begin(String uri, Attributes attrs, BaseOoxmlHandler handler)
            throws OOXMLException {
        super.begin(uri, attrs, handler);
        _elements = new ArrayList<HorizontalMathContainer>();
    }

    @Override
    protected void end(BaseOoxmlHandler handler) throws OOXMLException {
        super.end(handler);
        // After this call the list belongs to the listener; nulling the field keeps a later
        // element from appending to it.
        listenerRef.get().setRuns(_elements);
        _elements = null;
    }

}
