package com.fenlerel.office.OOXML.shape.api;

import com.fenlerel.office.OOXML.theme.BoxHost;

/**
 * Something parsed inside a theme: gives the theme that colors and style references resolve
 * against.
 */
public interface ContextSource {
	BoxHost getShape();
}
