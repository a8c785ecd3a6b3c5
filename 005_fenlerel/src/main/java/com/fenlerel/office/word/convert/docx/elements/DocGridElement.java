/*
 * Reads the charSpace, linePitch and type attributes of a docGrid element when it starts, and
 * passes each value it recognises to a DocGridListener held by weak reference. Numeric attributes
 * that fail to parse are dropped. The type text is turned into an integer code through a static
 * lookup table.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.parsing.NumberParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class DocGridElement extends ElementHandler {
    public interface DocGridListener {
        public void setType(int type);

        public void setCharSpace(int charSpace);

        public void setLinePitch(int linePitch);
    }

    /**
     * Maps each grid type name to its index in DOC_GRID_TYPE_NAMES. It is filled once in the
     * static block, so the order of the put calls has no effect on lookups.
     */
    protected static HashMap<String, Integer> docGridTypes;

    static {
        docGridTypes = new HashMap<String, Integer>();

        docGridTypes.put(DocxAttributeValues.DOC_GRID_TYPE_NAMES[0], 0);
        docGridTypes.put(DocxAttributeValues.DOC_GRID_TYPE_NAMES[2], 2);
        docGridTypes.put(DocxAttributeValues.DOC_GRID_TYPE_NAMES[1], 1);
        docGridTypes.put(DocxAttributeValues.DOC_GRID_TYPE_NAMES[3], 3);
    }

    protected WeakReference<DocGridListener> listenerRef;

    public DocGridElement(DocGridListener listener) {
        super("docGrid");

        assert null != listener;
        this.listenerRef = new WeakReference<DocGridListener>(listener);
    }

    @Override
    public void startElement(String name, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(name, attributes, context);

        String val = getAttributeValue(attributes, "charSpace", context);
        if (null != val) {
            // A parse failure yields -1, and a literal value of -1 is dropped in the same way, so
            // the listener never receives -1.
            int type = NumberParser.parseInt(val, -1);

            if (-1 != type) {
                listenerRef.get().setCharSpace(type);
            }
        }

        val = getAttributeValue(attributes, "linePitch", context);
        if (null != val) {
            int lpitch = NumberParser.parseInt(val, -1);

            if (-1 != lpitch) {
                listenerRef.get().setLinePitch(lpitch);
            }
        }

        val = getAttributeValue(attributes, "type", context);
        if (null != val) {
            // A name missing from the table gives null, and the listener is then not called at
            // all.
            Integer type = docGridTypes.get(val);

            if (null != type) {
                listenerRef.get().setType(type);
            }
        }
    }
}
