/*
 * Base reader for VML parts that registers the VML and office namespace URIs under ids 4001 and
 * 4002, plus a null entry with id 0, before any parsing. Subclasses call parsePart to stream a
 * named part from the zip through the parser.
 */
package com.fenlerel.office.OOXML.vml;

import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.PackageReader;
import com.fenlerel.office.OOXML.ParseResult;
import com.fenlerel.office.OOXML.ProgressListener2;

import java.util.zip.ZipFile;

public abstract class VmlPartHandler extends PackageReader
{
	protected final static Namespace[] namespaces = 
	{
		new Namespace("urn:schemas-microsoft-com:vml", 4001),
		new Namespace("urn:schemas-microsoft-com:office:office", 4002),
		new Namespace(null, 0)
	};

	public VmlPartHandler(ZipFile zf)
	{
		super(zf);
		setNamespaces(namespaces);
	}

	protected final void parsePart(String progressName, ProgressListener2 pl)
	{
		super.parse(openPartStream(progressName), pl);
	}

	public ParseResult getShapeRoot()
	{
		return lookupNamespace(4001);
	}
}
