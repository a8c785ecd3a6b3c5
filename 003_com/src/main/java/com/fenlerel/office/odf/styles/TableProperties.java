package com.fenlerel.office.odf.styles;

/**
 * The table, row or column properties of a style (style:table-properties and its kin).
 */
public class TableProperties extends PropertySet {
}
