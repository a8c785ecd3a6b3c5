/*
 * Works out where the parts of a word-processing package live and gives out their package paths.
 * The loading constructor reads the package relationships through OODocumentRels, takes the main
 * document's directory as the office document root, and loads that document's relationships into a
 * DocxDocumentRels. Sub-document relationships are loaded later on request and kept by location.
 * The getExisting methods look up a standard relationship by index and resolve its target against
 * the root, the add methods create a new relationship and return its target path, and
 * resolveRelativePath turns a relationship target into a path inside the zip package.
 */
package com.fenlerel.office.word.convert.docx.rels;

import com.fenlerel.office.OOXML.OODocumentRels;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.HashMap;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class stores stream names based on the relationship files.
 */
public class DocxStreamNames implements Serializable
{
  private static final long serialVersionUID = 2746230558329704843L;
  /**
   * Directory of the main document ending in '/', for example "word/" for "word/document.xml";
   * every resolved path is built on it.
   */
  protected String _OfficeDocumentRoot;
  protected OODocumentRels _rels;
  protected DocxDocumentRels _DocumentRels;
  /**
   * Keyed by the sub-document location given to loadSubDocumentRels or addSubDocImageId.
   */
  protected HashMap<String, DocxSubDocumentRels> _subDocumentsRels;

  public DocxStreamNames()
  {
    // Fixed default paths; nothing is read, and the document relationships have no storage until
    // setStorage is called.
    this._OfficeDocumentRoot = "word/";
    _rels = new OODocumentRels("word/document.xml", "docProps/core.xml");
    _DocumentRels = new DocxDocumentRels();
    this._subDocumentsRels = new HashMap<String, DocxSubDocumentRels>();
  }

  public DocxStreamNames(ZipFile zipFile, RandomAccessFile storage) throws IOException, ParserConfigurationException, SAXException
  {
    _rels = new OODocumentRels(zipFile);
    // The root must be known first because the document relationships derive their rels entry name
    // from it.
    initOfficeDocumentRoot();
    String documentPath = _rels.getOfficeDocumentPath();
    // For "word/document.xml" this gives "document.xml".
    String documentFileName = documentPath.substring(documentPath.lastIndexOf('/') + 1);
    _DocumentRels = new DocxDocumentRels(zipFile, _OfficeDocumentRoot, documentFileName, storage);
    this._subDocumentsRels = new HashMap<String, DocxSubDocumentRels>();
  }

  private void initOfficeDocumentRoot()
  {
    String documentPath = _rels.getOfficeDocumentPath();
    // A package without a main document path is rejected here, before any path is split.
    if (documentPath == null)
      throw new UnsupportedFileFormatException();
    this._OfficeDocumentRoot = dirOf(documentPath);
  }
  private String dirOf(String filePath)
  {
    // Keeps the trailing '/', so "word/header1.xml" gives "word/"; a path without '/' gives "".
    return filePath.substring(0, filePath.lastIndexOf('/') + 1);
  }
  private String fileNameOf(String filePath)
  {
    // "word/header1.xml" gives "header1.xml"; a path without '/' is returned whole.
    return filePath.substring(filePath.lastIndexOf('/') + 1);
  }

  public OODocumentRels getRels()
  {
    return _rels;
  }

  public String getDocumentPath()
  {
    return _rels.getOfficeDocumentPath();
  }

  public String getCorePropsPath()
  {
    return _rels.getCorePropertiesPath();
  }

  public void loadSubDocumentRels(ZipFile zipFile, String subDocumentLocation) throws IOException, ParserConfigurationException, SAXException
  {
    assert getSubDocumentRels(subDocumentLocation) == null;
    // A null location does nothing, and a sub-document without a rels entry gets no map entry, so
    // later lookups for it return null.
    if (subDocumentLocation != null)
      try
      {
        DocxSubDocumentRels rels = new DocxSubDocumentRels(dirOf(subDocumentLocation), fileNameOf(subDocumentLocation));
        rels.loadRelationships(zipFile);
        _subDocumentsRels.put(subDocumentLocation, rels);
      }
      catch (OOXMLStreamMissing ooxmlStreamMissing)
      {
      }
  }

  public DocxDocumentRels getDocumentRels()
  {
    return _DocumentRels;
  }

  public String getOfficeDocumentRoot()
  {
    return _OfficeDocumentRoot;
  }

  public String getExistingFontTable() throws OOXMLException
  {
    // The indexes passed to getStandardPath follow the type table in DocxDocumentRels, 0 being the
    // font table.
    return getStandardPath(0);
  }

  public String addFontTable() throws OOXMLException
  {
    // With root "word/" this returns "word/fontTable.xml"; the new relationship is not indexed as
    // standard, so getExistingFontTable still returns null afterwards.
    XMLRelationship res = _DocumentRels.addRelationship("fontTable.xml",
        "officeDocument/2006/relationships/fontTable"); // Todo constant

    return resolveRelativePath(_OfficeDocumentRoot, res._Target);
  }

  public String getExistingStyles() throws OOXMLException
  {
    return getStandardPath(1);
  }

  public String addStyles() throws OOXMLException
  {
    XMLRelationship res = _DocumentRels.addRelationship("styles.xml",
        "officeDocument/2006/relationships/styles"); // Todo constant

    return resolveRelativePath(_OfficeDocumentRoot, res._Target);
  }

  public String getExistingTheme() throws OOXMLException
  {
    return getStandardPath(2);
  }

  public String addTheme() throws OOXMLException
  {
    // With root "word/" this returns "word/theme/theme1.xml".
    XMLRelationship res = _DocumentRels.addRelationship("theme/theme1.xml",
        "officeDocument/2006/relationships/theme");  // Todo constant

    return resolveRelativePath(_OfficeDocumentRoot, res._Target);
  }

  public String getExistingNumbering() throws OOXMLException
  {
    // Goes through getNumberingPath with the full target kept.
    return getNumberingPath(false);
  }

  public String addNumbering() throws OOXMLException
  {
    XMLRelationship res = _DocumentRels.addRelationship("numbering.xml",
        "officeDocument/2006/relationships/numbering"); // Todo constant

    return resolveRelativePath(_OfficeDocumentRoot, res._Target);
  }

  public String getExistingComments() throws OOXMLException
  {
    return getStandardPath(4);
  }

  public String addComments() throws OOXMLException
  {
    XMLRelationship res = _DocumentRels.addRelationship("comments.xml",
        "officeDocument/2006/relationships/comments");

    return resolveRelativePath(_OfficeDocumentRoot, res._Target);
  }

  public String getExistingFootnotes() throws OOXMLException
  {
    return getStandardPath(5);
  }

  public String addFootnotes() throws OOXMLException
  {
    XMLRelationship res = _DocumentRels.addRelationship("footnotes.xml",
        "officeDocument/2006/relationships/footnotes"); // Todo constant

    return resolveRelativePath(_OfficeDocumentRoot, res._Target);
  }

  public String getExistingEndnotes() throws OOXMLException
  {
    return getStandardPath(6);
  }

  public String addEndnotes() throws OOXMLException
  {
    XMLRelationship res = _DocumentRels.addRelationship("endnotes.xml",
        "officeDocument/2006/relationships/endnotes"); // Todo constants

    return resolveRelativePath(_OfficeDocumentRoot, res._Target);
  }

  public String getExistingSettings() throws OOXMLException
  {
    return getStandardPath(7);
  }

  public String addSettings() throws OOXMLException
  {
    XMLRelationship res = _DocumentRels.addRelationship("settings.xml",
        "officeDocument/2006/relationships/settings"); // Todo constant

    return resolveRelativePath(_OfficeDocumentRoot, res._Target);
  }


  /**
   * Resolve a path relative to a base directory.
   *
   * @param root     the base directory ending in '/'
   * @param relative Relative or absolute path
   * @return Absolute path or <b>null</b> if the original pathname is <b>null</b>
   * @throws OOXMLException if the relative path is malformed
   */
  protected String resolveRelativePath(String root, String relative) throws OOXMLException
  {
    // A null or empty root returns the target unchanged, null included.
    if (root == null || (root != null && root.length() == 0))
      return relative;
    if (relative == null)
      return null;
    // a target starting with '/' is already a package path
    if (relative.startsWith("/"))
      return relative.substring(1);
    // length marks how much of root is kept as the prefix of the result.
    int length = root.length();
    int i = 0;
    int j;
    // Consumes leading "./" and "../" segments; each "../" cuts the last directory from the root
    // prefix, and climbing above the package root throws.
    while (relative.charAt(i) == '.')
    {
      i++;
      if (relative.charAt(i) == '.')
      {
        i++;
        if (relative.charAt(i) == '/')
        {
          i++;
          // Trace for root "word/" and "../media/a.png": length goes from 5 to 4, then back to 0
          // where no '/' remains, so the result is "media/a.png"; a second "../" would find length
          // 0 and throw.
          if (length > 0 && root.charAt(length - 1) == '/')
          {
            length--;

            for (j = length; j > 0; j = length)
            {
              if (root.charAt(length - 1) == '/')
                break;
              length--;
            }
          }
          else
            throw new OOXMLException();
        }
        else
          throw new OOXMLException();
      }
      else if (relative.charAt(i) == '/')
      {
        // "./" only skips the segment and leaves the root prefix as it is.
        i++;
      }
      else
        throw new OOXMLException();
    }
    // For example root "word/" and "media/image1.png" give "word/media/image1.png".
    return root.substring(0, length) + relative.substring(i);
  }

  /**
   * Resolve the the targetId of the sub document. The path is relative to the
   * office document root directory.
   */
  public String resolveTargetId(String subDocumentPath, String targetId) throws OOXMLException
  {
    String target = null;
    // A null sub-document path means the main document; a sub-document whose relationships were
    // never loaded yields null.
    if (subDocumentPath == null)
      target = _DocumentRels.getTargetOf(targetId);
    else
    {
      DocxSubDocumentRels rels = getSubDocumentRels(subDocumentPath);
      if (rels != null)
        target = rels.getTargetOf(targetId);
    }
    return (target != null ? resolveRelativePath(_OfficeDocumentRoot, target) : null);
  }

  /**
   * Get the targetId of the sub document. It does not resolve the path.
   */
  public String getTarget(String subDocumentPath, String targetId) throws OOXMLException
  {
    String target = null;
    if (subDocumentPath == null)
      target = _DocumentRels.getTargetOf(targetId);
    else
    {
      DocxSubDocumentRels rels = getSubDocumentRels(subDocumentPath);
      if (rels != null)
        target = rels.getTargetOf(targetId);
    }
    return target;
  }


  /**
   * Add a new relationship in the main document and return the newly created
   * target Id.
   *
   * @param relTarget the target
   * @param relType   the type of the relation ship
   */
  public String addRelationshipId(String relTarget, String relType)
  {
    // The Id comes from the document counter, so it continues above the highest "rId" loaded.
    XMLRelationship result = _DocumentRels.addRelationship(relTarget, relType);
    return result._Id;
  }

  /**
   * Add a new image relationship to the sub document, creating its
   * relationships if needed.
   *
   * @return generated Id
   */
  public String addSubDocImageId(String subDocumentPath, String relTarget)
  {
    DocxSubDocumentRels rels = _subDocumentsRels.get(subDocumentPath);
    // A sub-document not seen before gets an empty relationship set, so an image can be added even
    // when no rels entry was loaded for it.
    if (rels == null)
    {
      rels = new DocxSubDocumentRels(dirOf(subDocumentPath), fileNameOf(subDocumentPath));
      _subDocumentsRels.put(subDocumentPath, rels);
    }
    XMLRelationship rel = rels.addImageRelationship(relTarget);
    return rel._Id;
  }

  /**
   * Get a relationship by Id for the sub document
   */
  public XMLRelationship getRelationship(String subDocumentPath, String relId) throws OOXMLException
  {
    XMLRelationship result = null;
    if (subDocumentPath == null)
      result = _DocumentRels.getRelationship(relId);
    else
    {
      DocxSubDocumentRels rels = getSubDocumentRels(subDocumentPath);
      if (rels != null)
        result = rels.getRelationship(relId);
    }
    return result;
  }

  public String getNumberingPath(boolean sarvePath) throws OOXMLException
  {
    // The flag is passed through to resolveStandardPath unchanged.
    return resolveStandardPath(3, sarvePath);
  }

  public void setStorage(RandomAccessFile storage)
  {
    this._DocumentRels.setStorage(storage);
  }

  /**
   * Resolve the document target
   */
  public String resolveDocumentTarget(String targetId) throws OOXMLException
  {
    String target = _DocumentRels.getTargetOf(targetId);
    // An unknown Id gives a null target, which resolveRelativePath returns as null.
    return resolveRelativePath(_OfficeDocumentRoot, target);
  }


  public String resolveRootPath(String path) throws OOXMLException
  {
    return resolveRelativePath(_OfficeDocumentRoot, path);
  }

  public String addImageRelId(String relTarget)
  {
    XMLRelationship result = _DocumentRels.addImageRelationship(relTarget);
    return result._Id;
  }

  public DocxSubDocumentRels getSubDocumentRels(String imageName)
  {
    // Looks up by the location key under which the relationships were stored.
    return _subDocumentsRels.get(imageName);
  }

  /**
   * Get standard path
   */
  public String getStandardPath(int pathId) throws OOXMLException
  {
    return resolveStandardPath(pathId, false);
  }

  /**
   * Resolve standard path
   */
  public String resolveStandardPath(int pathId, boolean servePath) throws OOXMLException
  {
    XMLRelationship rel;
    // The no-argument constructor always sets _DocumentRels, so null here only comes from outside
    // changes to the field.
    if (_DocumentRels != null)
    {
      rel = _DocumentRels.getStandardRelationship(pathId);
      if (rel != null)
      {
        // With servePath set, only the last segment of the target, after its '/', is passed
        // on for resolving.
        if (servePath && rel._Target != null && rel._Target.length() != 0)
        {
          int pos = rel._Target.lastIndexOf('/');
          if (pos != -1)
            return resolveRelativePath(_OfficeDocumentRoot, rel._Target.substring(pos + 1));
          return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
        }
        return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
      }
    }
    // Null when no standard relationship of that index was loaded.
    return null;
  }

}
