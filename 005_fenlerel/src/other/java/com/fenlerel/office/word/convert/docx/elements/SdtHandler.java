/*
 * Handles an sdt element by passing only its sdtContent child to an SdtContentHandler built on the
 * same document context.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ChildArrayHandler;
import com.fenlerel.office.OOXML.ChildElement;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.common.NamedChildElement;

public class SdtHandler extends ChildArrayHandler {
    public SdtHandler(DocxContext document) {
        super("sdt");
        this.children = new ChildElement[]{new NamedChildElement("sdtContent", new SdtContentHandler(document))};
    }
}
