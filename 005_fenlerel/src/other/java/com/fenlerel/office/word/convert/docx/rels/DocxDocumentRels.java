/*
 * Keeps the main document's relationships in two ways. Ten known types (font table, styles, theme,
 * numbering, comments, footnotes, endnotes, settings, header, footer) stay in memory and are also
 * indexed by an integer code. Every other relationship is appended to a RandomAccessFile as three
 * UTF strings, and only its file offset is kept. Offsets for ids of the form "rId<n>" go into a
 * sparse int array keyed by n; other ids go into a string map. getRelationship and
 * writeRelationships read those records back on demand, so the backing file has to be set before
 * loading or lookup.
 */
package com.fenlerel.office.word.convert.docx.rels;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.util.SerializableSparseIntArray;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

public class DocxDocumentRels extends DocxBaseRels
{	
	private static final long serialVersionUID = -7573026748370218928L;
	private HashMap<String, Integer> _standardTypes;
	/**
	 * Holds the last relationship parsed for each code. A document with several headers keeps only
	 * the last one under code 8 here, though all of them stay in _standardRels by id.
	 */
	private HashMap<Integer, XMLRelationship> _standartRelsByID;
	
	private HashMap<String, Integer> _documentRels;
	private SerializableSparseIntArray _intDocumentRels;
	
	/**
	 * Store for the relationships not kept in memory. It is transient, so after deserialization
	 * setDocumentFile must supply it again before lookups.
	 */
	protected transient RandomAccessFile documentFile;
	
	/**
	 * Fixed names for a document at word/document.xml, with no relationships loaded; the implicit
	 * base constructor still runs init, so all maps exist.
	 */
	public DocxDocumentRels()
	{
		_docummentRoot = "word/";
		_docummentFileName = "document.xml";
		_streamName = "word/_rels/document.xml.rels";
	}
	
	public void setDocumentFile(RandomAccessFile documentFile)
	{
		this.documentFile = documentFile;		
	}
	
	/**
	 * The backing file is stored before load because addRelationship writes to it during parsing.
	 */
	public DocxDocumentRels(ZipFile file, String documentRoot, String documentFileName, RandomAccessFile documentFile)
	{
		super(documentRoot, documentFileName);
		assert documentFile != null;
		this.documentFile = documentFile;		
		load(file);		
	}
	
	/**
	 * Runs from the base constructor, so these tables are ready before load starts parsing.
	 */
	protected void init()
	{
		super.init();
		_standardTypes = new HashMap<String, Integer>();
		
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
	 * Example: a type ending in "officeDocument/2006/relationships/styles" shortens to a key with
	 * code 1 and stays in memory, while a type with no code, such as a hyperlink, is written to
	 * the file.
	 */
	protected void addRelationship(String target, String type, String id, String mode)
	{
		if (type.startsWith("http://schemas.openxmlformats.org/"))
		{	
			String shortType = type.substring("http://schemas.openxmlformats.org/".length());
			
			Integer _id = _standardTypes.get(shortType);			
			if (_id != null)
			{
				XMLRelationship rel = new XMLRelationship(id, target, type, mode);
				_standardRels.put(id, rel);	
				_standartRelsByID.put(_id, rel);
				return;
			}
		}
		
		assert documentFile != null;
		
		//add to file
		try
		{			
			// Records are appended at the end, so earlier offsets stay valid; each offset is kept
			// as an int.
			documentFile.seek(documentFile.length());
			int position = (int) documentFile.getFilePointer();
			
			documentFile.writeUTF(target);
			documentFile.writeUTF(type);
			// An empty string stands for no TargetMode, and readRelationship returns it as an
			// empty mode rather than null.
			if (mode != null)
				documentFile.writeUTF(mode);
			else
				documentFile.writeUTF("");
			
			boolean added = false;
			
			if (id.startsWith("rId"))
			{
				try
				{
					// For "rId15" the offset is stored under key 15; a suffix that is not a
					// number, as in "rIdA", falls through to the string map.
					int intId = Integer.parseInt(id.substring(3));
					
					_intDocumentRels.append(intId, position);
					
					added = true;	
				}
				catch(NumberFormatException e)
				{
					// stored by its string id below
				}
			}
			
			if (!added)
			{
				_documentRels.put(id, position);
			}
		} 
		catch (IOException e) 
		{
			throw new OOXMLException(e);
		}
	}
	
	/**
	 * Looks in memory first, then finds a file offset: numeric "rId" ids in the sparse array,
	 * where -1 means absent, and other ids in the string map. The record is then read back into a
	 * new XMLRelationship.
	 */
	public XMLRelationship getRelationship(String id)
	{
		XMLRelationship rel;
		
		if (id == null)
		{
			rel = null;
		}
		else
		{
			rel = super.getRelationship(id);
			
			if (rel == null)
			{
				Integer position = null;
				
				if (id.startsWith("rId"))
				{
					try
					{
						int intId = Integer.parseInt(id.substring(3));
						position = _intDocumentRels.get(intId, -1);
						
						if (position == -1)
							return null;
					}
					catch(NumberFormatException e)
					{
						position = _documentRels.get(id);
					}
				}
				else
					position = _documentRels.get(id);
				
				if (position == null)
					rel = null;
				else
				{
					try 
					{
						rel = readRelationship(position, id);
					} 
					catch (IOException e) 
					{
						throw new OOXMLException(e);
					}
				}
			}
		}
		
		return rel;
	}
	
	/**
	 * Saves and restores the file pointer around the read, even on failure, so a caller's position
	 * in the shared file does not move.
	 */
	private XMLRelationship readRelationship(Integer position, String id) throws IOException
	{
		XMLRelationship rel;
		
		if (position != null)
		{
			assert documentFile != null;
			
			long oldPostion = documentFile.getFilePointer();
			
			try
			{
				//read relationship from file
				documentFile.seek(position);
				
				String target = documentFile.readUTF();
				String type = documentFile.readUTF();
				String mode = documentFile.readUTF();
				
				rel = new XMLRelationship(id, target, type, mode);
			}
			finally
			{
				//restore position
				documentFile.seek(oldPostion);					
			}					
		}
		else
			rel = null;
		return rel;
	}
	
	/**
	 * Takes a code from _standardTypes, from 0 for font table to 9 for footer; returns null when
	 * the document has no such relationship.
	 */
	public XMLRelationship getRelationshipById(int id)
	{
		return _standartRelsByID.get(id);
	}
	
	/**
	 * Writes the in-memory relationships first, then the file-backed ones. Numeric ids follow the
	 * sparse array's index order, each id rebuilt as "rId" plus its key; string-keyed ones follow
	 * HashMap order.
	 */
	public void writeRelationships(XmlWriter writer)
	{
		super.writeRelationships(writer);
		
		try
		{
			for (int i = 0; i < _intDocumentRels.size(); i++) 
			{
				String id = "rId" + _intDocumentRels.keyAt(i);			
				XMLRelationship rel = readRelationship(_intDocumentRels.valueAt(i), id);
				
				writer.writeRelationship(rel);
			}
			
			Iterator<Map.Entry<String,Integer>> iter = _documentRels.entrySet().iterator();		
			
			while (iter.hasNext()) 
			{
				Map.Entry<String, Integer> iterRel = iter.next();
				XMLRelationship rel = readRelationship(iterRel.getValue(), iterRel.getKey());
				writer.writeRelationship(rel);
			}
		}
		catch (IOException e)
		{
			// passed on unchanged
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Same rethrow helper as in the base class, where it is private.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
