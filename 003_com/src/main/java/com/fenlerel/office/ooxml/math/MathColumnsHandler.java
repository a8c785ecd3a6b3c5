/*
 * Collects the column properties of a matrix's mcs element. startElement opens a new list. Each mc
 * child is parsed by a MatrixColumnHandler that appends its result through addColumnProperties.
 * endElement then hands the whole list to the ColumnsListener parent.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.math.MatrixColumnProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MathColumnsHandler extends ElementHandler implements MatrixColumnHandler.MatrixColumnListener
{

    public MathColumnsHandler(ColumnsListener parent, DocxWriterContext context)
    {
        super("mcs");
        parentRef = new WeakReference<ColumnsListener>(parent);
        contextRef = new WeakReference<DocxWriterContext>(context);
        columnHandler = new MatrixColumnHandler(this, context);
    }

    @Override
    public void handleChild(BaseOoxmlHandler parser, String childName, Attributes attrs) throws OOXMLException
    {
        String name = getLocalName(childName, parser.findNamespaceById(-9));
        // Any child other than mc is dropped, with an assertion failure only when assertions are
        // enabled.
        if (name.compareTo("mc") == 0)
            delegate(columnHandler, parser, childName, attrs);
        else
            assert(false);
    }

    //
    //      MatrixColumnListener methods
    //
    
    @Override
    public void addColumnProperties(MatrixColumnProperties columnProps)
    {
        columns.add(columnProps);
    }
    
    @Override
    public void startElement(String localName, Attributes attributes, BaseOoxmlHandler parser)
    throws OOXMLException
    {
        super.startElement(localName, attributes, parser);
        // A new list for each mcs, so a list already handed to a parent is never appended to by a
        // later mcs.
        columns = new ArrayList<MatrixColumnProperties>();
    }
    
    @Override
    protected void endElement(BaseOoxmlHandler parser)
    throws OOXMLException
    {
        super.endElement(parser);
        parentRef.get().setColumns(columns);
        // The list now belongs to the listener; a column reported outside an mcs element would hit
        // this null and throw.
        columns = null;
    }
    
    protected WeakReference<ColumnsListener> parentRef;
    protected WeakReference<DocxWriterContext> contextRef;
    protected ArrayList<MatrixColumnProperties> columns;
    protected MatrixColumnHandler columnHandler;
    
    public static interface ColumnsListener
    {
        public void setColumns(ArrayList<MatrixColumnProperties> columns);
    }

}
