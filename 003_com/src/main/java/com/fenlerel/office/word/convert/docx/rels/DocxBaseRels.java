/*
 * Holds the relationships of one package part, keyed by Id, loads them from that part's rels entry
 * in a zip file, and writes them back through an XmlWriter. loadRelationships finds the entry and
 * passes its stream to parseStream, whose SAX handlers check the root element and then send each
 * Relationship element's attributes to parseRelationship, which ends in addRelationshipEntry.
 * _lastRelId keeps the highest numeric "rId" suffix seen, so that addRelationship and
 * addImageRelationship produce Ids above the loaded ones. Subclasses override init and
 * addRelationshipEntry to keep extra indexes; init runs from both constructors.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DocxBaseRels implements Serializable
{
  private static final long serialVersionUID = 3098098508151205774L;
  /**
   * Maps each relationship Id to its relationship; a repeated Id replaces the earlier entry.
   */
  public HashMap<String, XMLRelationship> _standardRels;
  /**
   * Highest number seen after an "rId" prefix, among loaded and generated Ids; init resets it to
   * 0.
   */
  protected int _lastRelId;
  protected String _docummentRoot;
  protected String _docummentFileName;
  /**
   * Zip entry name of the rels part, for example root "word/" and file "document.xml" give
   * "word/_rels/document.xml.rels"; the no-argument constructor leaves it null.
   */
  protected String _streamName;
  // used for parsing rels
  protected transient RelationshipHandler relationshipHandler;
  /**
   * RootElementHandler uses this reader to hand later elements to relationshipHandler.
   */
  protected transient XMLReader _parser;
  protected transient SAXParser _saxParser;

  public DocxBaseRels()
  {
    // init is overridable, so a subclass's init runs here, before the subclass constructor body.
    init();
  }

  public DocxBaseRels(String docummentRoot, String documentFileName)
  {
    this._docummentRoot = docummentRoot;
    this._docummentFileName = documentFileName;

    // No separator is inserted, so the root must end in '/' to give a valid entry name.
    _streamName = new String(_docummentRoot);
    _streamName += "_rels/"; // Todo constant "_rels/"
    _streamName += _docummentFileName;
    _streamName += ".rels"; // Todo constant ".rels"
    init();
  }

  public void writeRelationships(XmlWriter xmlWriter) throws IOException
  {
    // Output order follows HashMap iteration, not Id order.
    for (XMLRelationship rel : _standardRels.values())
      xmlWriter.writeRelationship(rel);
  }

  public String getStreamName()
  {
    return _streamName;
  }

  /**
   * Get the target of a given relationship
   *
   * @return the target or <b>null</b> if the relationship cannot be found
   */
  public String getTargetOf(String relId) throws OOXMLException
  {
    XMLRelationship rel = getRelationship(relId);
    if (rel != null)
      return rel._Target;
    return null;
  }

  /**
   * Get a relationship by Id
   */
  public XMLRelationship getRelationship(String relId) throws OOXMLException
  {
    if (relId == null)
      return null;
    return _standardRels.get(relId);
  }

  /**
   * It should be overrided by the child classes
   */
  protected void init()
  {
    _lastRelId = 0;
    _standardRels = new HashMap<String, XMLRelationship>();
  }

  /**
   * Add a new image relationship
   *
   * @return the generated Relationship object
   */
  public XMLRelationship addImageRelationship(String target)
  {
    // The counter is raised before the Id is built, so an empty set gets "rId1" and a set loaded
    // up to "rId7" gets "rId8".
    _lastRelId++;
    String relId = "rId" + Integer.toString(_lastRelId);
    XMLRelationship rel = new XMLRelationship(
      relId, target, new XMLOfficePrefixedString("officeDocument/2006/relationships/image"), null);
    _standardRels.put(relId, rel);
    return rel;
  }

  /**
   * Add a new relationship
   */
  public XMLRelationship addRelationship(String target, String type)
  {
    _lastRelId++;
    String relId = "rId" + Integer.toString(_lastRelId);

    // The type is wrapped in XMLOfficePrefixedString, while parsed entries keep the raw type
    // string.
    XMLRelationship rel = new XMLRelationship(relId, target, new XMLOfficePrefixedString(type), null);
    _standardRels.put(relId, rel);
    return rel;
  }


  /**
   * Parse an entire rels document
   */
  protected void parseStream(InputStream stream) throws IOException, ParserConfigurationException, SAXException
  {
    // A fresh parser is built on each call. The handler chain always starts at the root element
    // handler.
    // The handlers match local names and namespace URIs, which a parser reports only when it
    // is namespace aware.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    _saxParser = factory.newSAXParser();
    _parser = _saxParser.getXMLReader();
    // rels parts need no external entities
    try
    {
      _parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      _parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (SAXException e)
    {
      // the parser does not support these features
    }
    relationshipHandler = new RelationshipHandler();
    // relationshipHandler is created first because the root handler switches to it on the first
    // element.
    _parser.setContentHandler(new RootElementHandler());
    InputSource inputsource = new InputSource(stream);
    _parser.parse(inputsource);
  }

  public void loadRelationships(ZipFile zipFile) throws IOException, ParserConfigurationException, SAXException
  {
    // A missing entry throws OOXMLStreamMissing, which callers may catch to treat the part as
    // having no relationships.
    ZipEntry entry = zipFile.getEntry(_streamName);
    if (entry == null)
      throw new OOXMLStreamMissing();
    InputStream str = zipFile.getInputStream(entry);
    try
    {
      parseStream(str);
    }
    finally
    {
      // Closed in finally so the stream is released even when parsing throws.
      str.close();
    }
  }

  /**
   * Parse a rels entry starting with the "<Relationship" element
   */
  public void parseRelationship(Attributes atts) throws OOXMLException
  {
    // Target, Type and Id are all required; a missing one throws and stops the whole parse.
    String target = atts.getValue("Target");
    if (target == null)
      throw new OOXMLException();

    String type = atts.getValue("Type");
    if (type == null)
      throw new OOXMLException();

    String id = atts.getValue("Id");

    if (id == null)
      throw new OOXMLException();

    // For "rId12" the counter rises to 12 if it was lower; an Id like "rIdx" fails to parse and is
    // still stored, but leaves the counter alone.
    if (id.startsWith("rId"))
      try
      {
        int n = Integer.parseInt(id.substring(3));
        if (n > _lastRelId)
          _lastRelId = n;
      }
      catch (NumberFormatException nfe)
      {
      }

    // TargetMode is optional and stays null when absent.
    String targetMode = atts.getValue("TargetMode");
    addRelationshipEntry(target, type, id, targetMode);
  }

  class RootElementHandler extends DefaultHandler
  {
    @Override
    public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws OOXMLException
    {
      // Any other root element or namespace aborts the parse.
      if (localName.compareTo("Relationships") != 0 || namespaceURI.compareTo("http://schemas.openxmlformats.org/package/2006/relationships") != 0)
        throw new OOXMLException();
      // From here on every start element goes to relationshipHandler.
      _parser.setContentHandler(relationshipHandler);
    }
  }

  class RelationshipHandler extends DefaultHandler
  {
    @Override
    public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws OOXMLException
    {
      // Each element under the root must be a Relationship in the same namespace, otherwise the
      // parse fails.
      if (localName.compareTo("Relationship") != 0 || namespaceURI.compareTo("http://schemas.openxmlformats.org/package/2006/relationships") != 0)
        throw new OOXMLException();
      parseRelationship(atts);
    }
  }

  protected void addRelationshipEntry(String target, String type, String id, String targetMode) throws OOXMLException
  {
    // The base class keeps every parsed entry in memory.
    XMLRelationship rel = new XMLRelationship(id, target, type, targetMode);
    _standardRels.put(id, rel);
  }
}
