package com.fenlerel.office.OOXML.shape;

import com.fenlerel.office.OOXML.theme.BoxHost;

/**
 * A parse context that knows the theme its colors and fonts resolve against.
 */
public interface ThemeContext {
	BoxHost getHost();
}
