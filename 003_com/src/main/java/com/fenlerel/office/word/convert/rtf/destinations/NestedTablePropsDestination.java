package com.fenlerel.office.word.convert.rtf.destinations;

/**
 * nesttableprops: the row definition of a nested table, read by the table controls of the
 * enclosing document destination.
 */
public class NestedTablePropsDestination extends UnicodeDestination {
}
