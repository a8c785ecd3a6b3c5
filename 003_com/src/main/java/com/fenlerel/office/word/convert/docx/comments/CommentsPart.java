/*
 * Sets up the parse of the comments part. The root state is a ChildElementHandler for comments,
 * which passes each comment child to a single CommentHandler that is built once here and reused
 * for every comment. Parsing starts in the same namespace id that the font-table part uses.
 */
package com.fenlerel.office.word.convert.docx.comments;

import com.fenlerel.office.OOXML.ChildElementHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.parts.BasePart;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Comments part: each comment element is read by one shared CommentHandler.
 */
public class CommentsPart extends BasePart
{
	protected ChildElementHandler comments;

	public CommentsPart(ZipFile zipFile, DocxStreamNames streamNames, DocxWriterContext ctx)
	{
		super(zipFile, streamNames, ctx);
		comments = new ChildElementHandler("comments", new CommentHandler("comment", ctx));
	}

	/**
	 * Returns null when the document has no comments part.
	 */
	@Override
	public InputStream openStream() throws OOXMLException, IOException
	{
		// Unlike the core-properties and font-table parts, which throw OOXMLStreamMissing, a
		// missing comments part is not treated as an error here.
		String name = streamNames.getExistingComments();
		return name == null ? null : openEntry(name);
	}

	@Override
	public Namespace createRootNamespace()
	{
		// -1 selects the wordprocessingml main namespace.
		return findNamespaceById(-1);
	}

	@Override
	public ParseState createRootState()
	{
		return comments;
	}
}
