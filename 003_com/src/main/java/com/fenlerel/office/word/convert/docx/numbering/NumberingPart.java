/*
 * Root handler of the numbering stream. It dispatches abstractNum and num elements, looked up
 * under namespace id -1, to one AbstractNumbering and one NumInstance that share the conversion
 * context.
 */
package com.fenlerel.office.word.convert.docx.numbering;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;

import java.util.HashMap;

/**
 * Root handler of the numbering part.
 */
public class NumberingPart extends MappedElementHandler {
	public NumberingPart(DocxWriterContext ctx) {
		super("numbering");
		HashMap<String, ParseState> nsStates = new HashMap<String, ParseState>();
		nsStates.put("abstractNum", new AbstractNumbering(ctx));
		nsStates.put("num", new NumInstance(ctx));
		namespaceStates.put(-1, nsStates);
	}
}
