package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;

/**
 * The info group: title, subject, author and keywords become the document's string properties 600
 * to 603; the other entries are dropped.
 */
public class InfoDestination extends RtfDestination {

    public InfoDestination(RtfDocumentConverter reader) {
        this.children.put("title", new StringValueDestination(reader, 600));
        this.children.put("subject", new StringValueDestination(reader, 601));
        this.children.put("author", new StringValueDestination(reader, 602));
        this.children.put("keywords", new StringValueDestination(reader, 603));
    }
}
