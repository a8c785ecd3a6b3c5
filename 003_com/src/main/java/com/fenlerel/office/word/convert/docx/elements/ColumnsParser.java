/*
 * Parses a "cols" element in three steps. open forwards the element's own attributes to a
 * ColumnsListener straight away. handleElement turns each "col" child into a ColumnElement and
 * collects it. close hands the collected list to the listener as a single ColumnsProperty. The
 * list is recreated in open, so open has to run before any child reaches handleElement, or
 * handleElement will hit a null list or add to the previous element's list.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnElement;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ColumnsParser extends SimpleElementHandler
{
	public interface ColumnsListener
	{
		void setColumns(ColumnsProperty columns);
		void setSeparator(boolean b);
		void setEqualWidth(boolean b);
		void setSpacing(int spacing);
		void setColumnCount(int columnNum);
	}
	
	/**
	 * Receives every value parsed here, from open (spacing, count, separator, equal width) and
	 * from close (the column list).
	 */
	protected ColumnsListener listener;
	
    public ColumnsParser(ColumnsListener listener)
    {
    	super("cols");
    	
    	this.listener = listener;
    }
	
	public void handleElement(BaseOoxmlHandler handler, String name, Attributes atts) 
	{
		// Only "col" children produce a ColumnElement; any other child is skipped without effect.
		String uri = getLocalName(name, handler);
		if (uri.compareTo("col") == 0)
		{
			// A missing "w" gives a width of -1 and a missing "space" gives 0; Integer.decode also
			// accepts hex such as "0x10" and throws NumberFormatException on non-numeric text.
			String valueStr = getAttributeValue(atts, "w", handler);
			int width = (valueStr != null)? Integer.decode(valueStr): -1;

			valueStr = getAttributeValue(atts, "space", handler);
			int space = (valueStr != null)? Integer.decode(valueStr): 0;
			
			ColumnElement col = new ColumnElement(width, space);
			
			this.columnList.add(col);
		}
			
		// Skip is requested for every child, "col" or not, so this handler never sees elements
		// nested below a child.
		handler.redirectToSkip();
	}
	
	/**
	 * Filled by handleElement between open and close, and replaced by a new empty list on each
	 * open.
	 */
	protected ArrayList<ColumnElement> columnList;

	public void open(String name, Attributes atts, BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.open(name, atts, handler);
		
		IntegerProperty tmp = new IntegerProperty();
		
		String s;
		// Attribute names are looked up with the prefix of the namespace registered under id -1.
		String prefix = handler.findNamespaceById(-1).getPrefix();
		
        if ((s = atts.getValue(prefix + "space")) != null)
		{
        	tmp.parseString(s);
        	this.listener.setSpacing(tmp.getValue());
		}
		
        if ((s = atts.getValue(prefix + "num")) != null)
        {
        	tmp.parseString(s);
        	int tmpInt = tmp.getValue();
        	// A count of zero or below is raised to 1, so num="0" or num="-3" reports 1 column.
        	if (tmpInt <= 0)
        		tmpInt = 1;
        	
        	this.listener.setColumnCount(tmpInt);
        }
		
        if ((s = atts.getValue(prefix + "sep")) != null)
        {
        	BooleanProperty2 bValue = new BooleanProperty2();
        	bValue.parseString(s);
        	this.listener.setSeparator(bValue.getValue());
        }
        
        if ((s = atts.getValue(prefix + "equalWidth")) != null)
        {
        	boolean b = BooleanProperty2.parseBoolean(s);
        	this.listener.setEqualWidth(b);
        }
        
        this.columnList = new ArrayList<ColumnElement>();
	}

    protected void close(BaseOoxmlHandler handler) throws OOXMLException
    {
    	super.close(handler);
    	
    	// When no "col" child appeared, setColumns is not called and the listener keeps only the
    	// attribute values sent from open.
    	if (this.columnList.size() > 0)
    	{
	    	ColumnsProperty props = new ColumnsProperty(this.columnList);
	    	this.listener.setColumns(props);
    	}
    }
}
