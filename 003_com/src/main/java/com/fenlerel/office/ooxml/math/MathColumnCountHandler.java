/*
 * Reads the mcPr element of a matrix column. Its count and mcJc children go to AttrHandlers that
 * read their val attribute and report back through setAttribute. setAttribute converts each value
 * and forwards it at once to the ColumnPropsListener parent, which is held by weak reference.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class MathColumnCountHandler extends ElementHandler implements AttrHandler.AttrSink
{

    public MathColumnCountHandler(ColumnPropsListener parent, DocxWriterContext context) 
    {
        super("mcPr");
        parentRef = new WeakReference<ColumnPropsListener>(parent);
        contextRef = new WeakReference<DocxWriterContext>(context);
        countHandler = new AttrHandler("count", -9, "val", this);
        justHandler = new AttrHandler("mcJc", -9, "val", this);
    }

    
    @Override
    public void handleChild(BaseOoxmlHandler parser, String childName, Attributes attrs) throws OOXMLException 
    {
        String name = getLocalName(childName, parser.findNamespaceById(-9));
        if (name.compareTo("count") == 0)
            delegate(countHandler, parser, childName, attrs);
        else if (name.compareTo("mcJc") == 0)
            delegate(justHandler, parser, childName, attrs);
        else
            assert(false);
    }

    @Override
    public void setAttribute(String name, String value) 
    {
        if (name.compareTo("count") == 0) {
            // A value that does not parse, or that is null, yields -1 and the listener gets 1. A
            // literal "-1" also ends up as 1, while other negatives such as "-3" pass through
            // unchanged.
            int count = parseIntOr(value, -1);
            if (count != -1)
                parentRef.get().setCount(count);
            else
                parentRef.get().setCount(1);
        } else if (name.compareTo("mcJc") == 0) {
            // The value is lowercased and trimmed first, so " Right " gives 2. An unknown value
            // still sets 1, and only with assertions enabled does the assertion after it throw.
            if (value.toLowerCase().trim().compareTo("left") == 0)
                parentRef.get().setJustification(0);
            else if (value.toLowerCase().trim().compareTo("center") == 0)
                parentRef.get().setJustification(1);
            else if (value.toLowerCase().trim().compareTo("right") == 0)
                parentRef.get().setJustification(2);
            else {
                parentRef.get().setJustification(1);
                assert(false);
            }
        }
        else
            assert(false);
    }

    private int parseIntOr(String value, int alternative) {
        int ret = alternative;
        try {
            // Integer.valueOf throws NumberFormatException for null or non-numeric text, which is
            // caught below. With assertions enabled the assert then throws AssertionError instead
            // of returning the alternative.
            ret = Integer.valueOf(value);
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
            assert (false);
        }

        return ret;
    }    
    
    protected WeakReference<ColumnPropsListener> parentRef;
    protected WeakReference<DocxWriterContext> contextRef;
    protected AttrHandler countHandler;
    protected AttrHandler justHandler;

    public static interface ColumnPropsListener
    {
        public void setJustification(int just);
        public void setCount(int count);
    }
}
