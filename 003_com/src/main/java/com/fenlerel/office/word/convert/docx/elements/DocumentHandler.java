/*
 * Handles the document root. Its rules send background and body children to handlers built on the
 * same writer context. On open it stores the root's namespace and attribute lists in slot 0 of
 * that context and registers the WordprocessingML main namespace under the prefix found for
 * namespace id -1.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.util.Pair2;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class DocumentHandler extends SequentialElementHandler 
{
	public DocumentHandler(DocxWriterContext ctx)
	{
		super("document");
		assert(ctx != null);
		this.ctx = new WeakReference<DocxWriterContext>(ctx);
		ElementRule rules[] = {
				new ElementRule("background", new BackgroundHandler(ctx)),
				new ElementRule("body", new BodyHandler(ctx))
		};
		this.rules = rules;
	}
	
	@Override
	public void open(String uri, Attributes attr,
			BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.open(uri, attr, handler);
		LinkedList<XMLNamespace> ns = new LinkedList<XMLNamespace>();
		LinkedList<Pair2<String, String>> atts = new LinkedList<Pair2<String, String>>();
		// collectAttributes fills ns with XMLNamespace entries and atts with name/value pairs
		// taken from the root element's attributes.
		BaseOoxmlHandler.collectAttributes(attr, ns, atts);
		ctx.get().setNamespaces(0, ns);
		ctx.get().addHyperlinkAttributes(0, atts);
		String prefix = handler.findNamespaceById(-1).getPrefix();
		XMLNamespace pNS = null;
		if (prefix == null || prefix.length() == 0)
		{
			pNS = new XMLNamespace(null, "http://schemas.openxmlformats.org/wordprocessingml/2006/main".getBytes());
		}
		else
		{
			// A non-empty prefix loses its last character here, so a stored prefix of "w:" becomes
			// "w"; a null or empty prefix instead gives a namespace with no prefix.
			String prefClone = prefix.substring(0, prefix.length() - 1);
			pNS = new XMLNamespace(prefClone.getBytes(), "http://schemas.openxmlformats.org/wordprocessingml/2006/main".getBytes());
		}
		ctx.get().setNamespace(0, pNS);
	}
	
	protected WeakReference<DocxWriterContext> ctx;
}
