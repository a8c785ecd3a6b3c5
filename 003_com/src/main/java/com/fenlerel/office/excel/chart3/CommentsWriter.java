/*
 * Writes one sheet's cell comments as a SpreadsheetML comments part: a comments root holding an
 * authors list and a commentList. writeXml first runs collectAuthors to fill the authors list from
 * the sheet taken from the CommentsNode, and only then writes the authors and the comments,
 * because each comment's authorId is its author's position in that list. Each comment becomes a
 * text element with two runs: the author name in bold followed by a colon, then the comment text
 * with a leading author prefix removed. Both runs use the fixed font from writeDefaultFont.
 */
package com.fenlerel.office.excel.chart3;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.aj;

public class CommentsWriter extends PartWriter
{

	private aj _sheet = null;
	
	/**
	 * Distinct non-null author names in first-seen order; an author's index in this list is the
	 * authorId written for that author's comments.
	 */
	private ArrayList<String> authors = new ArrayList<String>();
	
	
	public CommentsWriter(ExportContext cxt, CommentsNode commentsNode)
	{
		super(cxt);
		_sheet = commentsNode.getSheet();
	}
	
	private void collectAuthors()
	{
		// Loops over the count from blZ(). Null comments are skipped, and neither duplicates nor
		// null authors are added: findAuthorIndex returns -1 for null, and addAuthor then drops
		// it.
		int commentCount = _sheet.blZ();
		
		for (int i = 0; i < commentCount; i++)
		{
			org.apache.poi.hssf.usermodel.p comment = _sheet.gc(i);
			
			if (comment != null)
			{
				String author = comment.baW();
				if (findAuthorIndex(author) < 0)
					addAuthor(author);
			}
		}
	}
	
	/**
	 * Returns the position of an exact, case-sensitive match in authors, or -1 when there is none
	 * or when author is null.
	 */
	private int findAuthorIndex(String author)
	{
		int res = -1;
		int authorCount = authors.size();
		
		if (author != null)
		{
			for (int i = 0; i < authorCount; i++)
				if (author.compareTo(authors.get(i)) == 0)
				{
					res = i;
					break;
				}
		}
		
		return res;
	}
	
	private void addAuthor(String author)
	{
		if (author != null)
			authors.add(author);
	}
	
	@Override
	void writeXml(XmlWriter xmlWriter) throws IOException {

		xmlWriter.startDocument();
		String localName = "comments";
		xmlWriter.startElement(localName, "");
		xmlWriter.addAttribute("xmlns", "",
				"http://schemas.openxmlformats.org/spreadsheetml/2006/main");
		xmlWriter.closeStartTag();
		
		// Must run before writeAuthors and writeCommentList, which read the list it fills.
		collectAuthors();
		
		writeAuthors(xmlWriter);
		
		writeCommentList(xmlWriter);
		
		xmlWriter.endElement();
	}
	
	void writeComment(XmlWriter xmlWriter, org.apache.poi.hssf.usermodel.p comment) throws IOException
	{
		final String _null = "";
		String localName = "comment";
		xmlWriter.startElement(localName, _null);
		int rowIndex = comment.getRow();
		short colIndex = comment.aVU();
		org.apache.poi.hssf.b.b cra = new org.apache.poi.hssf.b.b(rowIndex, rowIndex, colIndex, colIndex);
		String name = "ref";
		String val = org.apache.poi.hssf.b.b.r(cra);
		xmlWriter.addAttribute(name, _null, val);
		String authorVal = comment.baW();
		
		// A null author, or one not in the list, falls back to id 0, the first author.
		int authorId = findAuthorIndex(authorVal);
		
		// sanity check
		if (authorId < 0)
			authorId = 0;
		
		name = "authorId";
		xmlWriter.addLongAttribute(name, _null, authorId);
		
		xmlWriter.closeStartTag();
		localName = "text";
		xmlWriter.startElement(localName, _null);
		xmlWriter.closeStartTag();
		
		// write the author name
		
		name = authorVal;
		localName = "r";
		xmlWriter.startElement(localName, _null);
		xmlWriter.closeStartTag();
		localName = "rPr";
		xmlWriter.startElement(localName, _null);
		xmlWriter.closeStartTag();
		localName = "b";
		xmlWriter.startElement(localName, _null);
		xmlWriter.endEmptyElement();
		
		writeDefaultFont(xmlWriter);
		
		xmlWriter.endElement();
		
		localName = "t";
		xmlWriter.startElement(localName, _null);
		xmlWriter.closeStartTag();
		
		// The bold run ends with a colon, so author Author1 gives the text Author1:, and a null
		// author writes an empty run.
		xmlWriter.writeText(name != null ? name + ":" : "");
		xmlWriter.endElement();
		
		xmlWriter.endElement();
		
		// write the text of the comment
		
		name = comment.bma().getString();
		localName = "r";
		xmlWriter.startElement(localName, _null);
		xmlWriter.closeStartTag();
		localName = "rPr";
		xmlWriter.startElement(localName, _null);
		xmlWriter.closeStartTag();
		writeDefaultFont(xmlWriter);
		xmlWriter.endElement(); // </rPr>
		localName = "t";
		xmlWriter.startElement(localName, _null);
		// xml:space=preserve keeps the leading newline and any surrounding spaces of the comment
		// text.
		xmlWriter.addAttribute("space", "xml", "preserve");
		xmlWriter.closeStartTag();
		
		if  (name != null)
			if (authorVal != null)
			{
				// When the text starts with the author, that prefix and one following colon are
				// removed and a leading newline is ensured, so the author already shown in the
				// bold run is not shown twice. For example, author Author1 with text Author1:Check
				// totals becomes a newline then Check totals, while Author1:\nCheck keeps its
				// single newline.
				if (name.startsWith(authorVal))
				{
					name = name.substring(authorVal.length());
					
					// check if the character after the author name is :
					
					int skipIndex = 0;
					
					if (name.length() > 0 && name.charAt(0) == ':')
					{
						skipIndex++;
					}
					
					if (skipIndex > 0)
						name = name.substring(skipIndex);
					
					// check if the text will be written on a new line
					
					if (name.length() == 0 || name.charAt(0) != '\n')
						name = "\n" + name;
				}
				
			}
		
		xmlWriter.writeText(name);
		// These three calls close t, r and text in that order; the last call closes comment.
		xmlWriter.endElement();
		xmlWriter.endElement();
		xmlWriter.endElement();

		xmlWriter.endElement(); // </comment>
	}
	
	void writeAuthors(XmlWriter xmlWriter) throws IOException
	{
		String localName = "authors";
		int authorCount = authors.size();
		
		xmlWriter.startElement(localName, "");
		
		// With no authors, an empty authors element is written instead of an open and close pair.
		if (authorCount <= 0)
			xmlWriter.endEmptyElement();
		else
		{
			xmlWriter.closeStartTag();
			
			localName = "author";
			
			for (int i = 0; i < authorCount; i++)
			{
				xmlWriter.startElement(localName, "");
				xmlWriter.closeStartTag();
				
				String name = authors.get(i);
				
				xmlWriter.writeText(name);
				xmlWriter.endElement();
			}
			
			xmlWriter.endElement();
		}
			
	}
	
	void writeCommentList(XmlWriter xmlWriter) throws IOException
	{
		int cCount = _sheet.blZ();
		String localName = "commentList";
		
		xmlWriter.startElement(localName, "");
		
		// The same empty-element rule applies when the sheet has no comments; otherwise each
		// comment goes to writeComment in index order.
		if (cCount <= 0)
			xmlWriter.endEmptyElement();
		else
		{
			xmlWriter.closeStartTag();
			
			for (int i = 0; i < cCount; i++)
			{
				org.apache.poi.hssf.usermodel.p comment = _sheet.gc(i);
				writeComment(xmlWriter, comment);
			}	
			
			xmlWriter.endElement();
		}
	}
	
	/**
	 * Writes only the children of a run's properties, as empty elements: size 8, a colour, the
	 * Tahoma font and charset 1. The caller opens and closes the enclosing rPr.
	 */
	void writeDefaultFont(XmlWriter xmlWriter) throws IOException
	{
		String name = "sz";
		String required = "";
		xmlWriter.startElement(name, required);
		name = "val";
		xmlWriter.addLongAttribute(name, required, 8);
		xmlWriter.endEmptyElement();
		name = "color";
		xmlWriter.startElement(name, required);
		name = "rgb";
		// 0xff000000 is a negative int, and toHexString gives its unsigned form, ff000000.
		String val = Integer.toHexString(0xff000000);
		xmlWriter.addAttribute(name, required, val);
		xmlWriter.endEmptyElement();
		name = "rFont";
		xmlWriter.startElement(name, required);
		name = "val";
		val = "Tahoma";
		xmlWriter.addAttribute(name, required, val);
		xmlWriter.endEmptyElement();
		name = "charset";
		xmlWriter.startElement(name, required);
		name = "val";
		xmlWriter.addLongAttribute(name, required, 1);
		xmlWriter.endEmptyElement();
	}
}
