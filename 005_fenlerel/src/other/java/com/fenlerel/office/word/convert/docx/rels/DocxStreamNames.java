/*
 * Resolves the package paths of a Word document's parts. The constructor reads the package-level
 * relationships to find the main document, takes that document's folder as the root, and loads the
 * main document's relationships. Relationships of sub-documents are created or loaded later and
 * cached by document path. Path getters find a relationship by integer type code, by id or by
 * target, then turn its target into a package path with resolveRelativePath against the root. The
 * getOrAdd methods add a missing relationship with a fixed file name and type, so they return a
 * path where the plain getters return null.
 */
package com.fenlerel.office.word.convert.docx.rels;

import com.fenlerel.office.OOXML.OODocumentRels;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.HashMap;
import java.util.zip.ZipFile;

public class DocxStreamNames implements Serializable
{
	private static final long serialVersionUID = 2746230558329704843L;

	/**
	 * Folder of the main document, with its trailing slash, against which relationship targets are
	 * resolved.
	 */
	protected String _OfficeDocumentRoot;        
	
	protected OODocumentRels _rels;
	protected DocxDocumentRels _DocumentRels;
	
	/**
	 * Relationships of other parts, keyed by the part's full path as the caller gives it.
	 */
	protected HashMap<String, DocxSubDocumentRels> _subDocumentsRels;
	
	/**
	 * Order matters: the root must be known before DocxDocumentRels is built from it. For a main
	 * document at "word/document.xml", the root is "word/" and docFileName is "document.xml".
	 */
	public DocxStreamNames(ZipFile file, RandomAccessFile documentFile)
	{
		_rels = new OODocumentRels(file);
		
		initOfficeDocumentRoot();
		
		String docPath = _rels.getMainDocumentPath();
		String docFileName = docPath.substring(docPath.lastIndexOf('/') + 1);
		
		_DocumentRels = new DocxDocumentRels(file, _OfficeDocumentRoot, docFileName, documentFile);
		
		_subDocumentsRels = new HashMap<String, DocxSubDocumentRels>();		
	}
	
	/**
	 * Needed after deserialization, since the backing file is transient.
	 */
	public void setDocumentFile(RandomAccessFile documentFile)
	{
		_DocumentRels.setDocumentFile(documentFile);
	}
	
	/**
	 * Defaults for a new document at word/document.xml with core properties at docProps/core.xml;
	 * nothing is read from a package.
	 */
	public DocxStreamNames()
	{		
		_OfficeDocumentRoot = "word/";
		
		_rels = new OODocumentRels("word/document.xml", "docProps/core.xml");	
		_DocumentRels = new DocxDocumentRels();
		
		_subDocumentsRels = new HashMap<String, DocxSubDocumentRels>();		
	}
	
	public OODocumentRels getRels()
	{
		return _rels;
	}
	
	public DocxDocumentRels getDocumentRels()
	{
		return _DocumentRels;
	}
	
	public String getDocumentPath()
	{
		return _rels.getMainDocumentPath();
	}
	
	public String getOfficeDocumentRoot()
	{
		return _OfficeDocumentRoot;
	}
	
	public String getDocPropsPath()
	{
		return _rels.getCorePropertiesPath();
	}
	
	/**
	 * Type codes match the table in DocxDocumentRels: 0 font table, 1 styles, 2 theme, 3
	 * numbering, 4 comments, 5 footnotes, 6 endnotes, 7 settings.
	 */
	public String getFontTablePath()
	{
		return getPathByType(0);
	}
	
	/**
	 * Matches by target "fontTable.xml", giving "word/fontTable.xml" for root "word/". A font
	 * table stored under another target name is not found, so a second relationship is added.
	 */
	public String getOrAddFontTablePath()
	{
		XMLRelationship rel = _DocumentRels.getOrAddRelationship(FontTableFileName, FontTableRelPath);
		return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
	}
	
	public String getStylesPath()
	{
		return getPathByType(1);
	}
	
	public String getOrAddStylesPath()
	{
		XMLRelationship rel = _DocumentRels.getOrAddRelationship(StylesFileName, StylesRelPath);
		return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
	}
	
	public String getThemePath()
	{
		return getPathByType(2);		
	}
	
	public String getOrAddThemePath()
	{
		// The nested target "theme/theme1.xml" resolves to "word/theme/theme1.xml" for root
		// "word/".
		XMLRelationship rel = _DocumentRels.getOrAddRelationship(ThemeFileName, ThemeRelPath);
		return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
	}
	
	public String getNumberingPath()
	{
		return getNumberingPath(false);
	}
	
	/**
	 * With retFileName set, only the last segment of the target is resolved against the root.
	 */
	public String getNumberingPath(boolean retFileName)
	{
		return getPath(3, retFileName);
	}
	
	public String getOrAddNumberingPath()
	{
		XMLRelationship rel = _DocumentRels.getOrAddRelationship(NumberingFileName, NumberingRelPath);
		return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
	}
	
	/**
	 * A null subDocName means the main document; an unknown sub-document or id gives null rather
	 * than an exception.
	 */
	public String getResolvedPath(String subDocName, String id)
	{
		String target;
		
		if (subDocName == null)
		{
			target = _DocumentRels.getTarget(id);
		}
		else
		{		
			DocxSubDocumentRels subDocRels = getSubDocumentRels(subDocName); 
			target = subDocRels != null ? subDocRels.getTarget(id) : null;
		}
		
		return target != null ? resolveRelativePath(_OfficeDocumentRoot, target) : null;
	}
	
	/**
	 * Same lookup as getResolvedPath, but returns the target as stored, unresolved.
	 */
	public String getTarget(String subDocName, String id)
	{
		String target = null;
		
		if (subDocName == null)
		{
			target = _DocumentRels.getTarget(id);
		}
		else
		{
			DocxSubDocumentRels subDocRels = getSubDocumentRels(subDocName); 
			target = subDocRels != null ? subDocRels.getTarget(id) : null;
		}
		
		return target;
	}
	
	public String getPathByType(int type)
	{
		return getPath(type, false);
	}
	
	/**
	 * Example for root "word/": target "media/pic.png" gives "word/pic.png" with retFileName set
	 * and "word/media/pic.png" without it. An unknown code gives null.
	 */
	public String getPath(int type, boolean retFileName)
	{
		if (_DocumentRels != null)
		{			
			XMLRelationship rel = _DocumentRels.getRelationshipById(type);
			
			if (rel != null)
			{
				if (retFileName && (rel._Target != null) && (rel._Target.length() != 0))
				{
					// With retFileName set, the part after the last '/' is kept before
					// resolving.
					int lastInd = rel._Target.lastIndexOf('/');
					
					if (lastInd != -1)					
						return resolveRelativePath(_OfficeDocumentRoot, rel._Target.substring(lastInd + 1));		            						
					else
						return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
				}
				else
					return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
			}
		}
		
		return null;
	}
	
	/**
	 * A null or empty root returns the path unchanged, and a null path returns null. Each leading
	 * "./" is skipped and each "../" drops the last folder of the root. For root "word/",
	 * "../customXml/item1.xml" gives "customXml/item1.xml" and "media/a.png" gives
	 * "word/media/a.png". A leading '/' is removed and the root ignored. A '.' not followed by "/"
	 * or "./" raises OOXMLException.
	 */
	protected String resolveRelativePath(String rootPath, String path)
	{
		if (rootPath == null || rootPath.length() == 0)
			return path;
		
		String retPath = path;
		
		if (retPath == null)
			return null;
		else
		{			
			int rootSubPos = rootPath.length();
			
			int pos = 0;			
			
			// consume leading "./" and "../" parts, walking up the root for each "../"
			for (;;)
			{		
				char curChar = retPath.charAt(pos);
				if (curChar == '.')
				{
					++pos;
					curChar = retPath.charAt(pos);
					
					if (curChar == '.')
					{
						++pos;
						curChar = retPath.charAt(pos);
						
						if (curChar == '/')
						{						
							++pos;
							
							// Steps back over the trailing slash, then back to the previous slash.
							// Once rootSubPos reaches 0 the root is used up, and a further "../"
							// throws.
							if (rootSubPos > 0 && rootPath.charAt(rootSubPos - 1) == '/')
							{
								--rootSubPos;										
									
								while (rootSubPos > 0 && rootPath.charAt(rootSubPos - 1) != '/')
									--rootSubPos;	
							}
							else
								throw new OOXMLException();
						}
						else
							throw new OOXMLException();
					}
					else if (curChar == '/')
					{
						++pos;
					}
					else
						throw new OOXMLException();
				}
				else
				{
					// a target starting with '/' is already a package path
					if (pos == 0 && curChar == '/')
					{
						retPath = retPath.substring(1);
						break;
					}
					
					// The part before rootSubPos is what is left of the root, still ending in its
					// slash.
					String prefix = rootPath.substring(0, rootSubPos);											
					retPath = prefix + retPath.substring(pos);					
					break;
				}
			}
		}
		
		return retPath;
	}
	
	/**
	 * A package without a main document path is rejected as unsupported.
	 */
	private void initOfficeDocumentRoot()
	{
		String docSrting = _rels.getMainDocumentPath();
		
		if (docSrting != null)
			_OfficeDocumentRoot = getDirectory(docSrting);
		else
			throw new UnsupportedFileFormatException();
	}
	
	/**
	 * Keeps the trailing slash: "word/document.xml" gives "word/".
	 */
	private String getDirectory(String fileName)
	{			
		int pos = fileName.lastIndexOf('/') + 1;		
		return fileName.substring(0, pos);
	}
	
	private String getFileName(String fileName)
	{	
		return fileName.substring(fileName.lastIndexOf('/') + 1);
	}
	
	public String getCommentsPath()
	{
		return getPathByType(4);
	}	
	
	public String getOrAddCommentsPath()
	{
		XMLRelationship rel = _DocumentRels.getOrAddRelationship(CommentsFileName, CommentsRelPath);
		return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
	}
	
	public String getFootnotesPath()
	{
		return getPathByType(5);
	}
	
	public String getOrAddFootnotesPath()
	{
		XMLRelationship rel = _DocumentRels.getOrAddRelationship(FootnotesFileName, FootnotesRelPath);
		return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
	}
	
	public String getEndnotesPath()
	{
		return getPathByType(6);
	}
	
	public String getOrAddEndnotesPath()
	{
		XMLRelationship rel = _DocumentRels.getOrAddRelationship(EndnotesFileName, EndnotesRelPath);
		return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
	}
	
	public String getSettingsPath()
	{
		return getPathByType(7);
	}
	
	public String getOrAddSettingsPath()
	{
		XMLRelationship rel = _DocumentRels.getOrAddRelationship(SettingsFileName, SettingsRelPath);
		return resolveRelativePath(_OfficeDocumentRoot, rel._Target);
	}
	
	/**
	 * getPathById and getPathByRelId do the same lookup in the main document relationships; an
	 * unknown id gives null.
	 */
	public String getPathById(String id)
	{
		String target = _DocumentRels.getTarget(id);
		return resolveRelativePath(_OfficeDocumentRoot, target);
	}
	
	public String getPathByRelId(String id)
	{
		String target = _DocumentRels.getTarget(id);
		return resolveRelativePath(_OfficeDocumentRoot, target);
	}
	
	/**
	 * Returns the id of a relationship matched by target alone, or of one newly added, such as
	 * "rId9".
	 */
	public String getOrAddRelationId(String target, String type)
	{
		XMLRelationship rel = _DocumentRels.getOrAddRelationship(target, type);
		return rel._Id;
	}
	
	public String resolvePath(String path)
	{
		return resolveRelativePath(_OfficeDocumentRoot, path);
	}
	
	/**
	 * Always a fresh id, even for a file already referenced.
	 */
	public String addImageRelationId(String fileName)
	{
		XMLRelationship rel = _DocumentRels.addImageRelationship(fileName);
		return rel._Id;
	}
	
	/**
	 * If no relationships are cached for the document, creates an empty set without reading the
	 * package. It then adds an image relationship to the target without first looking the target
	 * up, so each call yields a new id.
	 */
	public String getOrAddSubDocumentRelId(String document, String target)
	{
		DocxSubDocumentRels subDocRels = _subDocumentsRels.get(document);
		
		if (subDocRels == null)
		{
			subDocRels = new DocxSubDocumentRels(getDirectory(document), getFileName(document));
			_subDocumentsRels.put(document, subDocRels);
		}
		
		XMLRelationship rel = subDocRels.addImageRelationship(target);
		return rel._Id;
	}
	
	public DocxSubDocumentRels getSubDocumentRels(String document)
	{
		return _subDocumentsRels.get(document);
	}
	
	public XMLRelationship getRelationship(String subDocName, String id)
	{
		if (subDocName == null)
			return _DocumentRels.getRelationship(id);
		else
		{
			DocxSubDocumentRels subDoc = getSubDocumentRels(subDocName);			
			return subDoc != null ? subDoc.getRelationship(id) : null;
		}
	}
	
	/**
	 * A sub-document with no relationships part is left uncached, so getSubDocumentRels returns
	 * null for it; other load errors propagate. The assertion expects one call per document.
	 */
	public void loadSubDocumentRels(ZipFile docxFile, String document)
	{
		assert  getSubDocumentRels(document) == null;
		
		if (document != null)
		{
			try
			{				
				DocxSubDocumentRels rels = new DocxSubDocumentRels(getDirectory(document), getFileName(document));
				rels.load(docxFile);			
				_subDocumentsRels.put(document, rels);
			}
			catch(OOXMLStreamMissing e)
			{
				// the sub-document has no relationships part
			}		
		}
	}
	
	//relations fileNames
	public static final String FontTableFileName = "fontTable.xml";
	public static final String StylesFileName = "styles.xml";
	public static final String ThemeFileName = "theme/theme1.xml";
	public static final String NumberingFileName = "numbering.xml";	
	public static final String CommentsFileName = "comments.xml";
	public static final String FootnotesFileName = "footnotes.xml";
	public static final String EndnotesFileName = "endnotes.xml";
	public static final String SettingsFileName = "settings.xml";	
	
	//relations paths
	public static final String FontTableRelPath = "officeDocument/2006/relationships/" + "fontTable";
	public static final String StylesRelPath = "officeDocument/2006/relationships/" + "styles";
	public static final String ThemeRelPath = "officeDocument/2006/relationships/" + "theme";
	public static final String NumberingRelPath = "officeDocument/2006/relationships/" + "numbering";	
	public static final String CommentsRelPath = "officeDocument/2006/relationships/" + "comments";
	public static final String FootnotesRelPath = "officeDocument/2006/relationships/" + "footnotes";
	public static final String EndnotesRelPath = "officeDocument/2006/relationships/" + "endnotes";
	public static final String SettingsRelPath = "officeDocument/2006/relationships/" + "settings";	
}
