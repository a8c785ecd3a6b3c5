package com.fenlerel.office.OOXML.drawingml.theme;

/**
 * A part of the document that a theme applies to (a slide master and the sheets based on it).
 */
public interface ThemeElement {
}
