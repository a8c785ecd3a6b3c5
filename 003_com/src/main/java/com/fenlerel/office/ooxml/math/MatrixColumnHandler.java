/*
 * Parses an mc matrix-column element. Its mcPr child is parsed by a MathColumnCountHandler, which
 * reports the column count and justification back through setCount and setJustification. At
 * element end, exactly one MatrixColumnProperties carrying those two values is sent to a weakly
 * held listener.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.math.MatrixColumnProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class MatrixColumnHandler extends ElementHandler implements MathColumnCountHandler.ColumnPropsListener
{
	public interface MatrixColumnListener
	{
		void addColumnProperties(MatrixColumnProperties props);
	}
	
	protected MathColumnCountHandler columnPrHandler;
	
	protected int _count, _mcJc;
    protected WeakReference<MatrixColumnListener> listenerRef;
    protected WeakReference<DocxWriterContext> contextRef;
    
    public MatrixColumnHandler(MatrixColumnListener listener, DocxWriterContext _context)
    {
    	super("mc");
    	
    	listenerRef = new WeakReference<MatrixColumnListener>(listener);
    	contextRef = new WeakReference<DocxWriterContext>(_context);
    	
    	columnPrHandler = new MathColumnCountHandler(this, _context);
    }
    
	@Override
	public void handleChild(
			BaseOoxmlHandler from,
			String fullName, Attributes attributes) throws OOXMLException
	{
		String localName = getLocalName(fullName,
				from.findNamespaceById(-9));

		if (localName.compareTo("mcPr") == 0)
		{
			handleChild(columnPrHandler, from, fullName, attributes);
		}
		else
		{
			assert(false);
		}
	}
	
    @Override
    public void startElement(String localName, Attributes attrs,
            BaseOoxmlHandler from) throws OOXMLException
    {
        super.startElement(localName, attrs, from);
        
        // The defaults are reset for each element. An mc with no mcPr, or whose mcPr reports
        // neither value, therefore yields MatrixColumnProperties(1, 1).
        _mcJc = 1;
        _count = 1;
    }
    
    @Override
    protected void endElement(BaseOoxmlHandler from) throws OOXMLException
    {
        super.endElement(from);
        
        // The mcPr callbacks have already run by this point, because the child is parsed before
        // its parent ends.
        listenerRef.get().addColumnProperties(new MatrixColumnProperties(_count, _mcJc));
    }

	/**
	 * Each call overwrites the previous value, so the last reported count wins.
	 */
	@Override
	public void setCount(int count) 
	{
		_count = count;
	}

	@Override
	public void setJustification(int jc) 
	{
		_mcJc = jc;
	}
}
