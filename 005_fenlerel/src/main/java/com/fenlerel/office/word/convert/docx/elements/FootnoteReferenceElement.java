package com.fenlerel.office.word.convert.docx.elements;

/**
 * Reports a w:footnoteReference to the run listener through addFootnoteReference.
 */
public class FootnoteReferenceElement extends ReferenceElement {
    public FootnoteReferenceElement(RunListener listener) {
        super("footnoteReference", listener);
    }

    @Override
    public void onReference(String optionName, boolean optionVal) {
        handlerRef.get().addFootnoteReference(optionName, optionVal);
    }
}
