/*
 * Reads a part's relationships stream from a zip package into a map keyed by id, and hands out new
 * "rId" ids for relationships added later. The two-argument constructor builds the stream name
 * from the folder and file name. load finds that entry and parses it with SAX: a root handler
 * accepts only the Relationships element and then swaps in a second handler, which turns each
 * Relationship element into a map entry through parseRelationship and addRelationship. The highest
 * numeric "rId" suffix seen while parsing is kept, so getOrAddRelationship and
 * addImageRelationship number new ids above it.
 */
package com.fenlerel.office.word.convert.docx.rels;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.XMLOfficePrefixedString;
import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.OOXML.writers.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DocxBaseRels implements Serializable
{
	private static final long serialVersionUID = 3098098508151205774L;

	/**
	 * Folder of the part, with its trailing slash; the constructor joins it with "_rels/" to form
	 * the stream name.
	 */
	protected String _docummentRoot;
	protected String _docummentFileName;
	protected String _streamName;
	
	/**
	 * Relationships held in memory, keyed by their Id attribute; a later entry with the same id
	 * replaces the earlier one.
	 */
	public HashMap<String, XMLRelationship> _standardRels;
	
	// highest numeric suffix of the "rId" ids read so far; new ids continue from it
	protected int _lastRelId;  
	
	
	/**
	 * Leaves folder, file name and stream name null, so load cannot find a part until something
	 * sets the stream name.
	 */
	public DocxBaseRels()
	{
		init();
	}
	
	public DocxBaseRels(String docummentRoot, String docummentFileName)
	{
		_docummentRoot = docummentRoot;
		_docummentFileName = docummentFileName;
		
		// For folder "word/" and file "document.xml" the stream name becomes
		// "word/_rels/document.xml.rels".
		_streamName = new String(docummentRoot);
		_streamName += "_rels/";
		_streamName += docummentFileName;
		_streamName += ".rels";
		
		init();
	}
	
	/**
	 * Resets the id counter and the map. Subclasses override it to build their own tables, and it
	 * runs from the base constructors, before any subclass constructor body.
	 */
	protected void init()
	{
		_lastRelId = 0;		
		_standardRels = new HashMap<String, XMLRelationship>();
	}
	
	public String getStreamName()
	{
		return _streamName;
	}
	
	/**
	 * Throws OOXMLStreamMissing when the package has no entry of that name. I/O,
	 * parser-configuration and SAX errors leave as their original checked types, although the
	 * method declares none. The entry stream is closed whether parsing succeeds or fails.
	 */
	public void load(ZipFile docxFile)
	{
		try
		{
			ZipEntry docsRels = docxFile.getEntry(_streamName);
			if (docsRels == null)	
			throw new OOXMLStreamMissing();
		
			try (InputStream stream = docxFile.getInputStream(docsRels))
			{
				parseStream(stream);
			}
		}
		catch(IOException | ParserConfigurationException | SAXException e)
		{
			// checked exceptions are passed on unchanged
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Builds a fresh namespace-aware parser on each call and stores it in fields, because the
	 * inner handlers reach _parser and relationshipHandler through the enclosing instance.
	 */
	protected void parseStream(InputStream stream) throws IOException, ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		_saxParser = factory.newSAXParser();
		
		_parser = _saxParser.getXMLReader();
		
		// relationship parts never need external entities
		disableFeature(_parser, "http://xml.org/sax/features/external-general-entities");
		disableFeature(_parser, "http://xml.org/sax/features/external-parameter-entities");
		
		// Must exist before parsing starts, since the root handler switches the reader over to it
		// on the first element.
		relationshipHandler = new RelationshipHandler();
		
		RelationshipsRootHandler relHandler = new RelationshipsRootHandler();
		
		_parser.setContentHandler(relHandler);
		InputSource inputSource = new InputSource(stream);
		
		_parser.parse(inputSource);
	}
	
	/**
	 * Turns off one SAX feature; if the reader does not know or support it, parsing goes on with
	 * the reader's default.
	 */
	private static void disableFeature(XMLReader reader, String feature)
	{
		try
		{
			reader.setFeature(feature, false);
		}
		catch(SAXNotRecognizedException | SAXNotSupportedException e)
		{
			// the parser cannot switch this feature off
		}
	}
	
	/**
	 * Sees only the document element and then hands the reader to RelationshipHandler. Any other
	 * element name, or one outside the package relationships namespace, raises OOXMLException.
	 */
	class RelationshipsRootHandler  extends DefaultHandler
	{
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		  {
			if (localName.compareTo("Relationships") == 0 && uri.compareTo("http://schemas.openxmlformats.org/package/2006/relationships") == 0)
			{
			  //set the handler to relationshipHandler
				_parser.setContentHandler(relationshipHandler);
			}
			else
				throw new OOXMLException();
		}	
	}
	
	/**
	 * Target, Type and Id are required, and a missing one raises OOXMLException; TargetMode may be
	 * absent and is then passed as null. Example: Id "rId12" lifts _lastRelId to 12 if it was
	 * lower, while "rIdx" or "image1" leave the counter alone but are still stored.
	 */
	public void parseRelationship(Attributes attrs)
	{
		String target = attrs.getValue("Target");
		if (target == null)
			throw new OOXMLException();
		
		String type = attrs.getValue("Type");
		if (type == null)
			throw new OOXMLException();
		
		String id = attrs.getValue("Id");
		if (id == null)
			throw new OOXMLException();
		
		if (id.startsWith("rId"))
		{
			try
			{
				int _id = Integer.parseInt(id.substring(3));
				if (_id > _lastRelId)
					_lastRelId = _id;
			}	
			catch(NumberFormatException e)
			{
				// id without a numeric suffix
			}
		}
		String mode = attrs.getValue("TargetMode");
		
		// Goes through the overridable addRelationship so that a subclass decides where each entry
		// is kept.
		addRelationship(target, type, id, mode);
	}
	
	/**
	 * Returns null for a null or unknown id.
	 */
	public String getTarget(String id)
	{
		XMLRelationship rel = getRelationship(id);
		return (rel != null) ? rel._Target : null;
	}
	
	/**
	 * Matches on target only, not type, so an existing relationship to the same target is returned
	 * even if its type differs. Otherwise the counter is advanced: with _lastRelId at 7, the new
	 * relationship gets "rId8" and the counter stays at 8.
	 */
	public XMLRelationship getOrAddRelationship(String target, String type)
	{
		XMLRelationship rel = findByTarget(target);
		
		if (rel == null)
		{
			_lastRelId++;
			String id = RelVariant1Base + _lastRelId;
			
			// The type is wrapped in XMLOfficePrefixedString here, while parsed relationships keep
			// the type string as read.
			rel = new XMLRelationship(id, target, new XMLOfficePrefixedString(type), null);
			_standardRels.put(id, rel);
		}
		
		return rel;
	}
	
	/**
	 * Linear scan of the map values; with duplicate targets, which one is returned depends on
	 * HashMap iteration order.
	 */
	private XMLRelationship findByTarget(String target)
	{
		Iterator<XMLRelationship>iter = _standardRels.values().iterator();		
		
		while (iter.hasNext()) 
		{
			XMLRelationship rel = iter.next();
			if (rel._Target.equals(target))
				return rel;
		}
		
		return null;
	}
	
	public XMLRelationship getRelationship(String id)
	{
		return id == null ? null : _standardRels.get(id);
	}
	
	/**
	 * Base storage: each relationship goes into _standardRels under its id.
	 */
	protected void addRelationship(String target, String type, String id, String mode)
	{
		XMLRelationship rel = new XMLRelationship(id, target, type, mode);
		_standardRels.put(id, rel);
	}
	
	/**
	 * Always takes a new id, even when the same file is already referenced; after loading up to
	 * "rId3", two calls give "rId4" and then "rId5".
	 */
	public XMLRelationship addImageRelationship(String fileName)
	{
		_lastRelId++;
		String id = RelVariant1Base + _lastRelId;
		
		XMLRelationship rel = new XMLRelationship(id, fileName, new XMLOfficePrefixedString("officeDocument/2006/relationships/image"), null);
		_standardRels.put(id, rel);
		
		return rel;
	}
	
	/**
	 * Output order follows HashMap iteration, not id order.
	 */
	public void writeRelationships(XmlWriter writer)
	{
		for(XMLRelationship xmlRel:_standardRels.values())
		{
			writer.writeRelationship(xmlRel);
		}
	}
	
	/**
	 * Rethrows any throwable without wrapping it; the unchecked cast lets a checked exception
	 * escape a method that does not declare it. The RuntimeException return type exists only so
	 * callers can write "throw sneakyThrow(e)"; the method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	// not serialized
	protected transient RelationshipHandler relationshipHandler;
	protected transient XMLReader _parser;
	protected transient SAXParser _saxParser;
	
	/**
	 * Handles every element after the root. Each must be a Relationship in the package
	 * relationships namespace, or OOXMLException stops the parse.
	 */
	class RelationshipHandler extends DefaultHandler
	{
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs)
		{     
			if (localName.compareTo("Relationship") == 0 && uri.compareTo("http://schemas.openxmlformats.org/package/2006/relationships") == 0)
			{
				parseRelationship(attrs);
			}
			else
				throw new OOXMLException();
		} 
	}
	
	/**
	 * Prefix for generated ids.
	 */
	private static final String RelVariant1Base = "rId";
}
