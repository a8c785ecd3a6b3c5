package com.fenlerel.office.OOXML.shape.theme;

/**
 * A table style of the presentation (an a:tblStyle of tableStyles.xml), looked up by its id.
 */
public class RelatedPart {
}
