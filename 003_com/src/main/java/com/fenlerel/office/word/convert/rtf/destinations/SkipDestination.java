package com.fenlerel.office.word.convert.rtf.destinations;

/**
 * A group whose content the document model does not keep (pictures, headers and footers, notes,
 * alternative text for old readers): its text and control words are dropped, and so are the
 * groups nested in it, since it opens no children.
 */
public class SkipDestination extends RtfDestination {
}
