/*
 * Reads the val attribute of a jc element, looks it up in MathTagNames.ALIGNMENT_INDEX and passes
 * the resulting alignment index to a weakly held paragraph-properties listener.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.math2.MathTagNames;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class JcHandler extends SimpleElementHandler
{
	protected WeakReference<OMathParaPrHandler.OMathParaPrListener> listenerRef;

	public JcHandler(OMathParaPrHandler.OMathParaPrListener listener)
	{
		super("jc");
		
		listenerRef = new WeakReference<OMathParaPrHandler.OMathParaPrListener>(listener);
	}
	
	@Override
	public void startElement(String localName, Attributes attrs,
			BaseOoxmlHandler from) throws OOXMLException
	{
		super.startElement(localName, attrs, from);
		
		String jc = getAttributeValue(attrs, "val", -9, from);
		
		// A missing val attribute results in no call at all.
		if (jc != null)
		{
			// Only keys present in MathTagNames.ALIGNMENT_INDEX are accepted. Any other value is dropped
			// without a call.
			Integer align = MathTagNames.ALIGNMENT_INDEX.get(jc);
			
			if (align != null)
			{
				// Throws NullPointerException if the weakly held listener has already been
				// collected.
				listenerRef.get().setParaJc(align);
			}
			else
			{
				// unknown value
				
				assert(false);
			}	
		}		
	}
}
