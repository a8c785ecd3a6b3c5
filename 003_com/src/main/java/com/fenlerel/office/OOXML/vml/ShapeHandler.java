/*
 * Handles a shape element: at start it reports the shape id to the listener, and each imagedata
 * child gets an ImageDataHandler that calls back into onRelId, which forwards the id as
 * onImageRelId. All other children are skipped.
 */
package com.fenlerel.office.OOXML.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import org.xml.sax.Attributes;

public class ShapeHandler extends ElementHandler implements ImageDataHandler.RelIdListener {

	public interface ShapeListener {
		public void onSpid(String id);
		public void onImageRelId(String id);
	}

	ShapeListener listener;

	public ShapeHandler(ShapeListener listener) {
		super(4001, "shape");
		this.listener = listener;
	}

	@Override
	public void handleChild(BaseOoxmlHandler parser, String qname, Attributes attributes)
		throws OOXMLException{

		String name = localName(qname, parser.findNamespaceById(4001));
		if(name.compareTo("imagedata") == 0)
			startChild(new ImageDataHandler(this), parser, qname, attributes);
		else
			parser.redirectToSkip();
	}


	@Override
	public void onStart(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException{
		super.onStart(qname, attributes, parser);

		// spid in namespace 4002 wins; plain id is used only when spid is absent, and with neither
		// no id is reported.
		String v = getAttributeValueNS(attributes, "spid", 4002, parser);
		if(v == null)
			v = getAttributeValue(attributes, "id", parser);

		if(v != null)
			listener.onSpid(v);
	}

	@Override
	public void onRelId(String v){
		listener.onImageRelId(v);
	}


}
