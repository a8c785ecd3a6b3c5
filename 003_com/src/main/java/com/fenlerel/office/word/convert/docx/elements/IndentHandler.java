/*
 * Reads the left, right, hanging and firstLine attributes of an ind element and passes each
 * present value to an IndentListener as an IntProperty. When both hanging and firstLine are
 * present, hanging wins.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class IndentHandler extends ElementHandler
{
	public interface IndentListener
	{
		void setLeft(IntProperty val);
		
		void setRight(IntProperty val);
		
		void setHanging(IntProperty val);
		
		void setFirstLine(IntProperty val);
	}

	public IndentHandler(IndentListener listener)
	{
		super("ind");
		assert(listener != null);		
		listenerRef = new WeakReference<IndentListener>(listener);
	}
	

	@Override
	public void open( String uri, Attributes attr, BaseOoxmlHandler handler) throws OOXMLException
	{
		super.open(uri, attr, handler);
		IndentListener listener = listenerRef.get();
		// If the weakly held listener has already been collected, the element is ignored.
		if(listener == null)
		{
			return;
		}
		// Attributes are looked up by qualified name: the prefix of namespace id -1 joined
		// directly to the local name.
		String prefix = handler.findNamespaceById(-1).getPrefix();
		String val;
		// One IntegerProperty serves every attribute; each branch calls parseString just before
		// reading it, so every value comes from its own attribute.
		IntegerProperty ip = new IntegerProperty();
		val = attr.getValue(prefix + "left");
		if(val != null)
		{
			ip.parseString(val);
			listener.setLeft(IntProperty.fromInt(ip.getValue().intValue()));
		}
		val = attr.getValue(prefix + "right");
		if(val != null)
		{
			ip.parseString(val);
			listener.setRight(IntProperty.fromInt(ip.getValue().intValue()));
		}
		val = attr.getValue(prefix + "hanging");
		if(val != null)
		{
			ip.parseString(val);
			// The hanging amount is passed negated, so hanging="360" reaches setHanging as -360.
			// firstLine is read only when hanging is absent.
			listener.setHanging(IntProperty.fromInt(-ip.getValue().intValue()));
		}
		else
		{
			val = attr.getValue(prefix + "firstLine");
			if(val != null)
			{
				ip.parseString(val);
				listener.setFirstLine(IntProperty.fromInt(ip.getValue().intValue()));
			}
		}
	} 
	
	protected WeakReference<IndentListener> listenerRef;
}
