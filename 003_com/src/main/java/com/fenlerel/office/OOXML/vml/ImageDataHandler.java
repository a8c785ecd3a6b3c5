/*
 * Reads the relid attribute of an imagedata element (element namespace 4001) and passes its value
 * to the listener.
 */
package com.fenlerel.office.OOXML.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLException;

import org.xml.sax.Attributes;

public class ImageDataHandler extends ElementHandler {

	public interface RelIdListener {
		public void onRelId(String id);
	}

	RelIdListener listener;

	public ImageDataHandler(RelIdListener listener) {
		super(4001, "imagedata");
		this.listener = listener;
	}

	@Override
	public void onStart(String qname, Attributes attributes, BaseOoxmlHandler parser)
		throws OOXMLException{

		super.onStart(qname, attributes, parser);


		Namespace ns = parser.findNamespaceById(4002);
		String prefix = ns.getPrefix();

		// The attribute is looked up by the name formed from namespace 4002's registered prefix
		// followed by relid; if it is absent or there is no listener, nothing is reported.
		String v = attributes.getValue(prefix + "relid");
		if(v != null && listener != null)
			listener.onRelId(v);
	}

}
