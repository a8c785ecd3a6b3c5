package com.fenlerel.office.odf.styles;

/**
 * The graphic properties of a style (style:graphic-properties), also kept for its text.
 */
public class GraphicProperties extends PropertySet {
}
