/*
 * Shared base for the ODT part readers: it installs the ODT namespace table into ZipReaderBase and
 * parses whichever zip entry a subclass opens in openXmlStream. applyNamespaces passes that
 * stream, with a progress listener, to parseStream. The createRootState and createRootNamespace
 * overrides give ZipReaderBase the subclass's getStyleHandler result and the office namespace, so
 * a subclass only chooses the entry and the root handler.
 */
package com.fenlerel.office.word.convert.odt.reader;

import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.NamespaceMapping;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.ZipReaderBase;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class OdtReaderBase extends ZipReaderBase
{
	/**
	 * Each namespace URI maps to a distinct negative id that lookups such as
	 * findNamespaceById(-100) use. The last entry has a null URI and id 0.
	 */
	public final static NamespaceMapping[] namespaces = 
	{
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:office:1.0", -100),
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:style:1.0", -200),
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", -300),
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", -400),
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", -500),
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:text:1.0", -600),
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:presentation:1.0", -700),
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:animation:1.0", -800),
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:smil-compatible:1.0", -900),
		new NamespaceMapping("http://www.w3.org/1999/xlink", -1200),
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0", -1400),
		new NamespaceMapping("urn:oasis:names:tc:opendocument:xmlns:table:1.0", -1500),
		new NamespaceMapping("urn:oasis:names:tc:entity:xmlns:xml", -1300),
		new NamespaceMapping("http://purl.org/dc/elements/1.1/", -1600),
		new NamespaceMapping(null, 0)
	};
	
	public OdtReaderBase(ZipFile file, OdtDocumentWriter writer) 
	{
		super(file, writer);
		// Installed in the constructor so the table is in place before applyNamespaces or any id
		// lookup runs.
		setNamespaces(namespaces);
	}
	
	public void applyNamespaces(ProgressListener2 progress) throws IOException, ParserConfigurationException, SAXException
	{
		// openXmlStream is called anew on each call, so every parse reopens the entry and, in the
		// subclasses shown, resets fileSize.
		super.parseStream(openXmlStream(), progress);
	}

	public abstract InputStream openXmlStream();

	/**
	 * The handler of the part's root element.
	 */
	public abstract ParseState getStyleHandler();

	@Override
	public ParseState createRootState()
	{
		return getStyleHandler();
	}

	/**
	 * The root elements of the parts are in the office namespace.
	 */
	@Override
	public Namespace createRootNamespace()
	{
		// -100 is the id the namespaces table gives the office URI.
		return findNamespaceById(-100);
	}
}
