/*
 * Handles instrText elements by passing each piece of their character data to the DocxContext's
 * addInstructionText. FldCharElement makes its begin, separate and end calls on the same context.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.TextElementHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;

import java.lang.ref.WeakReference;

public class InstrTextElement extends TextElementHandler {
    protected WeakReference<DocxContext> contextRef;

    public InstrTextElement(DocxContext context) {
        super("instrText");

        assert null != context;
        this.contextRef = new WeakReference<DocxContext>(context);
    }

    protected void onText(String chars, BaseOoxmlHandler context) {
        DocxContext docCtx = contextRef.get();
        docCtx.addInstructionText(chars);
    }
}
