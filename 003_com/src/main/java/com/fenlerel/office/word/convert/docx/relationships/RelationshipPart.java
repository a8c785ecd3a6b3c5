/*
 * Parses the standard stream registered under a given index, using a RelationshipWrapper around a
 * RelationshipElement as the root handler, and resolves the root namespace through id -1.
 */
package com.fenlerel.office.word.convert.docx.relationships;

import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.parts.DocumentPart;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class RelationshipPart extends DocumentPart {
	/**
	 * Index into the standard paths of DocxStreamNames, fixed at construction.
	 */
	protected int index;

	public RelationshipPart(ZipFile file, DocxStreamNames streamNames,
			DocxWriterContext ctx, String name, String elementName, int index) {
		super(file, streamNames, ctx);
		// name becomes the root element name, and elementName the child element the wrapper
		// expects.
		relationship = new RelationshipWrapper(name, elementName, ctx);
		this.index = index;
	}

	/**
	 * Opens the standard stream registered under {@code index}, or returns
	 * null if there is none.
	 */
	@Override
	public InputStream openStream() throws OOXMLException, IOException {
		String streamName = streamNames.getStandardPath(index);
		// If no path is registered, this returns null rather than throwing.
		return streamName == null ? null : openEntry(streamName);
	}

	@Override
	public Namespace createRootNamespace() {
		return findNamespaceById(-1);
	}

	@Override
	public ParseState createRootState() {
		return relationship;
	}

	protected RelationshipWrapper relationship;
}
