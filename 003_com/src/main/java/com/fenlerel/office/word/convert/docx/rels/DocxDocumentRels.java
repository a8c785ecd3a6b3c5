/*
 * Extends the relationship set for the main document part: relationships whose type is one of ten
 * known short types stay in memory and are also indexed by a number from 0 to 9, while all others
 * are appended to a RandomAccessFile and only their file offsets are kept. Offsets for numeric
 * "rId" Ids go into a sparse int array keyed by the number; other Ids go into a string map.
 * getRelationship and writeRelationships read stored entries back with readRelationship, so
 * storage must be set by the loading constructor or setStorage before entries are loaded, looked
 * up or written.
 */
package com.fenlerel.office.word.convert.docx.rels;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.util.SerializableSparseIntArray;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class keeps track of relationships of the document (word/document.xml).
 */
public class DocxDocumentRels extends DocxBaseRels
{
  private static final long serialVersionUID = -7573026748370218928L;
  private HashMap<String, Integer> _standardTypes;
  /**
   * One relationship per standard index; a later relationship of the same type replaces the
   * earlier one.
   */
  private HashMap<Integer, XMLRelationship> _standartRelsByID;
  private HashMap<String, Integer> _documentRels;
  /**
   * Keys are the numbers after "rId", values are record offsets in storage.
   */
  private SerializableSparseIntArray _intDocumentRels;
  /**
   * Transient, so after deserialization setStorage must be called before stored entries can be
   * read.
   */
  protected transient RandomAccessFile storage;

  public DocxDocumentRels()
  {
    // Nothing is loaded here; init has already run in the superclass constructor, and the main
    // document names are fixed.
    this._docummentRoot = "word/";
    this._docummentFileName = "document.xml";

    _streamName = "word/_rels/document.xml.rels";
  }

  public DocxDocumentRels(ZipFile zipFile, String docummentRoot, String documentFileName, RandomAccessFile storage)
    throws IOException, ParserConfigurationException, SAXException
  {
    super(docummentRoot, documentFileName);
    assert storage != null;
    this.storage = storage;
    // storage is set before loading because addRelationshipEntry writes to it during the parse.
    loadRelationships(zipFile);
  }

  private XMLRelationship readRelationship(Integer relStorageIdx, String relId) throws IOException
  {
    XMLRelationship rel = null;
    if (relStorageIdx != null)
    {
      assert storage != null;
      // The file pointer is saved and restored in finally so a read leaves the position where it
      // was.
      long storagePointerOrig = storage.getFilePointer();
      try
      {
        storage.seek(relStorageIdx);
        // Reads the three strings in the order addRelationshipEntry wrote them; an absent target
        // mode comes back as "" rather than null.
        String target = storage.readUTF();
        String type = storage.readUTF();
        String targetMode = storage.readUTF();
        rel = new XMLRelationship(relId, target, type, targetMode);
      }
      finally
      {
        storage.seek(storagePointerOrig);
      }
    }
    return rel;
  }

  @Override
  public void writeRelationships(XmlWriter xmlWriter) throws IOException
  {
    super.writeRelationships(xmlWriter);
    // Standard relationships are written first, then numbered stored ones in sparse array order,
    // then the remaining stored ones in map order.
    for (int i = 0; i < _intDocumentRels.size(); i++)
    {
      String relId = "rId" + _intDocumentRels.keyAt(i);
      XMLRelationship xmlRelationship = readRelationship(_intDocumentRels.valueAt(i), relId);
      xmlWriter.writeRelationship(xmlRelationship);
    }
    for (Map.Entry<String, Integer> entry : _documentRels.entrySet())
    {
      XMLRelationship xmlRelationship = readRelationship(entry.getValue(), entry.getKey());
      xmlWriter.writeRelationship(xmlRelationship);
    }
  }

  @Override
  protected void addRelationshipEntry(String target, String type, String id, String targetMode) throws OOXMLException
  {
    if (type.startsWith("http://schemas.openxmlformats.org/")) // Todo constants
    {
      // For example ".../officeDocument/2006/relationships/styles" becomes
      // "officeDocument/2006/relationships/styles", index 1.
      String shortType = type.substring("http://schemas.openxmlformats.org/".length());

      Integer stdType = _standardTypes.get(shortType);
      if (stdType != null)
      {
        XMLRelationship rel = new XMLRelationship(id, target, type, targetMode); // Todo if the type is more then one
        // Also put in _standardRels so the base lookup and writer handle standard relationships
        // too.
        _standardRels.put(id, rel);
        _standartRelsByID.put(stdType, rel);
        return;
      }
    }

    // other relationships are kept in the storage file
    assert storage != null;
    try
    {
      // Each record is appended at the end of the file, and the offset of its first byte is what
      // the maps keep.
      storage.seek(storage.length());
      int relStorageIdx = (int) storage.getFilePointer();
      storage.writeUTF(target);
      storage.writeUTF(type);
      // A null target mode is written as "" so every record holds exactly three strings.
      if (targetMode != null)
        storage.writeUTF(targetMode);
      else
        storage.writeUTF("");

      // "rId5" is kept in the sparse array under 5; Ids such as "rIdA" or "image1" go to the
      // string map.
      if (id.startsWith("rId"))   // todo constants: rId
        try
        {
          int n = Integer.parseInt(id.substring(3));
          _intDocumentRels.append(n, relStorageIdx);
        }
        catch (NumberFormatException nfe)
        {
          _documentRels.put(id, relStorageIdx);
        }
      else
        _documentRels.put(id, relStorageIdx);
    }
    catch (IOException e)
    {
      throw new OOXMLException(e);
    }
  }

  @Override
  public XMLRelationship getRelationship(String relId) throws OOXMLException
  {
    if (relId == null)
      return null;
    // Standard relationships are found in memory without touching storage.
    XMLRelationship rel = super.getRelationship(relId);
    if (rel != null)
      return rel;
    Integer relStorageIdx = null;
    if (relId.startsWith("rId"))   // todo constants
      try
      {
        int n = Integer.parseInt(relId.substring(3));
        // -1 is the default for a missing key, so an unknown numeric Id returns null without
        // checking the string map.
        relStorageIdx = _intDocumentRels.get(n, -1);
        if (relStorageIdx == -1)
          return null;
      }
      catch (NumberFormatException nfe)
      {
        relStorageIdx = _documentRels.get(relId);
      }
    else
      relStorageIdx = _documentRels.get(relId);

    if (relStorageIdx == null) // not found
      return null;

    try
    {
      // Each stored lookup builds a new XMLRelationship from the file.
      rel = readRelationship(relStorageIdx, relId);
    }
    catch (IOException e)
    {
      throw new OOXMLException(e);
    }
    return rel;
  }

  public void setStorage(RandomAccessFile storage)
  {
    this.storage = storage;
  }

  @Override
  protected void init()
  {
    // The base init creates _standardRels and resets the Id counter before the indexes below are
    // built.
    super.init();

    _standardTypes = new HashMap<String, Integer>();
    // Todo constants
    _standardTypes.put("officeDocument/2006/relationships/fontTable", 0);
    _standardTypes.put("officeDocument/2006/relationships/styles", 1);
    _standardTypes.put("officeDocument/2006/relationships/theme", 2);
    _standardTypes.put("officeDocument/2006/relationships/numbering", 3);
    _standardTypes.put("officeDocument/2006/relationships/comments", 4);
    _standardTypes.put("officeDocument/2006/relationships/footnotes", 5);
    _standardTypes.put("officeDocument/2006/relationships/endnotes", 6);
    _standardTypes.put("officeDocument/2006/relationships/settings", 7);
    _standardTypes.put("officeDocument/2006/relationships/header", 8);
    _standardTypes.put("officeDocument/2006/relationships/footer", 9);

    _standartRelsByID = new HashMap<Integer, XMLRelationship>();
    _documentRels = new HashMap<String, Integer>();
    _intDocumentRels = new SerializableSparseIntArray();
  }

  /**
   * Returns null when no relationship of that standard type was parsed; relationships added
   * through addRelationship are not indexed here.
   */
  public XMLRelationship getStandardRelationship(int id)
  {
    return _standartRelsByID.get(id);
  }
}
