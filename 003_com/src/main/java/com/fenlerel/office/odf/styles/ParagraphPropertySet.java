package com.fenlerel.office.odf.styles;

/**
 * The properties of a list level as a list level style holds them.
 */
public class ParagraphPropertySet extends ListPropertySet {
}
