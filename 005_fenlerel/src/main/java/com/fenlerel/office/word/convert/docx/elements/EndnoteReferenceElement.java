/*
 * Binds ReferenceElement's parsing to endnoteReference elements and hands each option name and
 * flag to the run listener as an endnote reference.
 */
package com.fenlerel.office.word.convert.docx.elements;

public class EndnoteReferenceElement extends ReferenceElement {
    public EndnoteReferenceElement(RunListener listener) {
        super("endnoteReference", listener);
    }

    @Override
    public void onReference(String optionName, boolean optionVal) {
        handlerRef.get().addEndnoteReference(optionName, optionVal);
    }
}
