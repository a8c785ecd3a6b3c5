/*
 * Sets up zip-entry parsing for VML: the namespace table gives the VML URI id 4001 and the office
 * URI id 4002, which the shape handlers match against, and the root namespace is the VML one.
 */
package com.fenlerel.office.OOXML.vml;

import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.NamespaceMapping;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.ZipReaderBase;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class VmlParserBase extends ZipReaderBase{

	protected final static NamespaceMapping[] namespaces = {
			new NamespaceMapping("urn:schemas-microsoft-com:vml", 4001),
			new NamespaceMapping("urn:schemas-microsoft-com:office:office", 4002),
			new NamespaceMapping(null, 0),
	};

	public VmlParserBase(ZipFile zipFile)
	{
		super(zipFile, null);
		// Installed in the constructor so the map is in place before parsePart or
		// findNamespaceById can run.
		setNamespaceMap(namespaces);
	}

	protected final void parsePart(String part, ProgressListener2 progressListener) throws IOException, ParserConfigurationException, SAXException
	{
		// The part name is the package entry's path.
		parseStream(openEntry(part), progressListener);
	}

	@Override
	public Namespace createRootNamespace()
	{
		return findNamespaceById(4001);
	}

}
