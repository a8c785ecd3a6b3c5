package com.fenlerel.office.word.convert.odt.reader;

import com.fenlerel.office.OOXML.NamespaceEntry;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.ZipReaderBase;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Base for ODT part readers. A subclass chooses the entry through openXmlStream, and one shared
 * namespace table applies to all of them.
 */
public abstract class OdtReaderBase extends ZipReaderBase
{
	/**
	 * Each namespace URI maps to a distinct negative id that lookups such as
	 * findStartContext(-100) use. The last entry has a null URI and id 0.
	 */
	public final static NamespaceEntry[] namespaces = 
	{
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
		new NamespaceEntry("urn:oasis:names:tc:opendocument:xmlns:table:1.0", -1500),
		new NamespaceEntry("urn:oasis:names:tc:entity:xmlns:xml", -1300),
		new NamespaceEntry("http://purl.org/dc/elements/1.1/", -1600),
		new NamespaceEntry(null, 0)
	};
	
	public OdtReaderBase(ZipFile file, OdtDocumentWriter writer) 
	{
		super(file, writer);
		setNamespaces(namespaces);
	}
	
	/**
	 * Parses whatever stream the subclass opens and reports to progress.
	 */
	public void applyNamespaces(ProgressListener2 progress)
	{
		super.parseStream(openXmlStream(), progress);
	}

	public abstract InputStream openXmlStream();
}
