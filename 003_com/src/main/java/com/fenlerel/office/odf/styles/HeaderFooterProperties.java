package com.fenlerel.office.odf.styles;

/**
 * The properties of a page layout's header or footer (style:header-footer-properties).
 */
public class HeaderFooterProperties extends PropertySet {
}
