package com.fenlerel.office.odf.styles;

/**
 * The paragraph properties of a style (style:paragraph-properties) with their tab stops, kept
 * where a style holds its cell properties.
 */
public class ParagraphProperties2 extends TableCellProperties {
}
