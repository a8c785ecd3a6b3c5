/*
 * Builds a Matrix model object from an OOXML math m element. The mPr child goes to a
 * MathPropsHandler, which calls the property setters here, each storing one value under its
 * MathProperties key. Every mr child goes to a MathRunsHandler, which passes that row's cell
 * containers to setRuns. Rows are added to the matrix as they arrive, while the properties are
 * attached only in endElement, just before the matrix is handed to the parent consumer.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.Matrix;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.documentModel.properties.math.MatrixColumnProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MatrixHandler extends ElementHandler implements MathPropsHandler.MathPropsListener, MathRunsHandler.MathRunsListener
{
    public MatrixHandler(MathElementConsumer parent, DocxWriterContext context)
    {
        super("m");
        contextRef = new WeakReference<DocxWriterContext>(context);
        parentRef = new WeakReference<MathElementConsumer>(parent);
        rowHandler = new MathRunsHandler(this, context);
        propsHandler = new MathPropsHandler(this, context);
    }    
    
    @Override
    public void handleChild(BaseOoxmlHandler parser, String childName, Attributes attrs)
    throws OOXMLException
    {
        // Child names are compared after resolving the namespace with id -9; other children are
        // skipped, failing an assertion only with assertions enabled.
        String name = getLocalName(childName, parser.findNamespaceById(-9));
        if (name.compareTo("mPr") == 0)
            delegate(propsHandler, parser, childName, attrs);
        else if (name.compareTo("mr") == 0)
            delegate(rowHandler, parser, childName, attrs);
        else
            assert (false);
    }    
    
    //
    //      MathPropsListener methods
    //
    
    @Override
    public void applySpanProperties(SpanProperties spanProps)
    {
        mathProperties.setProperty(MathProperties.SPAN_PROPERTIES, new ContainerProperty(spanProps));
    }
    
    @Override
    public void startElement(String localName, Attributes attributes, BaseOoxmlHandler parser)
    throws OOXMLException
    {
        super.startElement(localName, attributes, parser);
        // Fresh objects for each m element, so rows and properties from a previous matrix parsed
        // by this instance are not reused.
        mathProperties = new MathProperties();
        matrix = new Matrix();
    }

    @Override
    protected void endElement(BaseOoxmlHandler parser)
    throws OOXMLException
    {
        super.endElement(parser);
        // Because properties are attached last, mPr values still apply even if mPr came after some
        // mr rows.
        matrix.setProperties(mathProperties);
        parentRef.get().addMathElement(matrix);
        // After the hand-off the field is cleared, so a setRuns call outside an m element would
        // then throw NullPointerException.
        matrix = null;
    }
    
    //
    //      MathProperties methods
    //
    
    @Override
    public void setHidden(boolean isHidden)
    {
        mathProperties.setProperty(MathProperties.PLACEHOLDER_HIDDEN, BooleanProperty.fromBoolean(isHidden));
    }
    
    @Override
    public void setBaseJc(int baseJc)
    {
        // These setters store the raw int codes they receive unchanged, wrapped as IntProperty; no
        // range check happens here.
        mathProperties.setProperty(MathProperties.BASE_JUSTIFICATION, IntProperty.valueOf(baseJc));
    }
    
    @Override
    public void setRSp(int rSp)
    {
        mathProperties.setProperty(MathProperties.ROW_SPACING, IntProperty.valueOf(rSp));
    }
    
    @Override
    public void setRSpRule(int rSpRule)
    {
        mathProperties.setProperty(MathProperties.ROW_SPACING_RULE, IntProperty.valueOf(rSpRule));
    }
    
    @Override
    public void setCGpRule(int cGpRule)
    {
        mathProperties.setProperty(MathProperties.COLUMN_GAP_RULE, IntProperty.valueOf(cGpRule));
    }
    
    @Override
    public void setCSp(int cSp)
    {
        mathProperties.setProperty(MathProperties.COLUMN_SPACING, IntProperty.valueOf(cSp));
    }
    
    @Override
    public void setCGp(int cGp)
    {
        mathProperties.setProperty(MathProperties.COLUMN_GAP, IntProperty.valueOf(cGp));
    }
    
    @Override
    public void setMatrixColumns(ArrayList<MatrixColumnProperties> columns)
    {
        mathProperties.setProperty(MathProperties.MATRIX_COLUMNS, new ArrayProperty<MatrixColumnProperties>(columns));
    }
    
    //
    //      MathRunsListener methods
    //
    
    @Override
    public void setRuns(ArrayList<HorizontalMathContainer> rows)
    {
        // Called once per mr element, so rows go in document order. For example, two mr elements
        // of three cells each give two addRow calls of three containers each.
        matrix.addRow(rows);
    }
    
    protected WeakReference<DocxWriterContext> contextRef;
    protected WeakReference<MathElementConsumer> parentRef;
    
    /**
     * Both child handlers are created once in the constructor and reused for each mPr and mr
     * encountered.
     */
    protected MathPropsHandler propsHandler;
    
    protected MathRunsHandler rowHandler;
    
    protected Matrix matrix;
    protected MathProperties mathProperties;
}
