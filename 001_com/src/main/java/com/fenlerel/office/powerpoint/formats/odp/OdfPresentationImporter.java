/*
 * Adapts the shared ODF importer to presentations. The constructor registers a fixed table that
 * maps the OpenDocument and XLink namespace URIs to negative ids. Before the base class sees a
 * part path, addPart resolves it. getStylesRoot returns the root for id -100, createHandler makes
 * an OdfElementHandler bound to the slide-show state, and openContentStream opens content.xml.
 */
package com.fenlerel.office.powerpoint.formats.odp;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.NamespaceEntry;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.StyleRoot;
import com.fenlerel.office.odf.OdfImporterBase;
import com.fenlerel.office.odf.handlers.OdfElementHandler;

import java.io.InputStream;
import java.util.zip.ZipFile;

public class OdfPresentationImporter extends OdfImporterBase
{	
	/**
	 * Each URI gets its own negative id, spaced by 100. getStylesRoot looks up -100, the office
	 * namespace. The table ends with an entry that has a null URI and id 0.
	 */
	protected static final NamespaceEntry namespaces [] = new NamespaceEntry[] {
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:office:1.0", -100),
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:style:1.0", -200),
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", -300),		
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", -400),
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", -500),
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:text:1.0", -600),
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:presentation:1.0", -700),
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:animation:1.0", -800),
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:smil-compatible:1.0", -900),
		new NamespaceEntry("http://www.w3.org/1999/xlink", -1200),
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0", -1400),		
		new NamespaceEntry(null, 0)
	};
	
	public OdfPresentationImporter(ZipFile file, OdpSlideShowState state)
	{
		super(file, state);
		setNamespaces(namespaces);
	}
	
	public void addPart(String relativePath, ProgressListener2 listener)
	{
		super.addPart(resolvePath(relativePath), listener);
	}
	
	public StyleRoot getStylesRoot()
	{
		return getNamespaceRoot(-100);
	}
	
	public ParseState createHandler()
	{
		// Casts the stored state back to OdpSlideShowState, the type the constructor takes.
		return new OdfElementHandler((OdpSlideShowState)getState());
	}
	
	public InputStream openContentStream()
	{
		return openEntry("content.xml", true);
	}
}
