/*
 * Reads one comment element. open parses the required id and gathers the author, initials and date
 * attributes into a fresh CommentDocumentProperties. The inherited block-container handling reads
 * the comment's content, and finishElement passes the id and properties to the context. One
 * instance is reused for every comment, so open replaces both fields each time.
 */
package com.fenlerel.office.word.convert.docx.comments;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.elements.BlockContainerHandler;
import com.fenlerel.office.word.convert.odt.elements.OdtStyleConverter;
import com.fenlerel.office.word.documentModel.properties.CommentDocumentProperties;
import com.fenlerel.office.word.documentModel.properties.DateProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.util.GregorianCalendar;

import org.xml.sax.Attributes;

/**
 * One comment: its author (1400), initials (1401) and date (1402) are handed to the context with
 * the file's comment id once the comment's paragraphs have been written.
 */
public class CommentHandler extends BlockContainerHandler
{
	protected int commentId;
	protected CommentDocumentProperties properties;

	public CommentHandler(String name, DocxWriterContext ctx)
	{
		super(name, ctx);
	}

	@Override
	public void open(String name, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException
	{
		super.open(name, atts, parser);

		// A missing id, or one that is not a decimal int such as "abc" or "3000000000", throws
		// OOXMLException.
		String id = getAttribute(atts, "id", parser);
		if (id == null)
			throw new OOXMLException();
		try
		{
			commentId = Integer.parseInt(id);
		}
		catch (NumberFormatException e)
		{
			throw new OOXMLException();
		}

		properties = new CommentDocumentProperties();
		String author = getAttribute(atts, "author", parser);
		if (author != null)
			properties.setProperty(1400, new StringProperty(author));
		String initials = getAttribute(atts, "initials", parser);
		if (initials != null)
			properties.setProperty(1401, new StringProperty(initials));
		String date = getAttribute(atts, "date", parser);
		// A date that parseDate cannot read gives null, and the comment then has no 1402 property;
		// a missing author or missing initials likewise leaves 1400 or 1401 unset.
		GregorianCalendar calendar = date != null ? OdtStyleConverter.parseDate(date) : null;
		if (calendar != null)
			properties.setProperty(1402, new DateProperty(calendar));
	}

	@Override
	protected void finishElement(BaseOoxmlHandler parser) throws OOXMLException
	{
		super.finishElement(parser);
		// Keyed by the id taken from the file, so two comments that share an id both reach
		// setCommentProperties under that id, in document order.
		ctx.get().setCommentProperties(commentId, properties);
	}
}
