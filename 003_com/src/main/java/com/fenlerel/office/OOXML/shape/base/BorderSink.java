package com.fenlerel.office.OOXML.shape.base;

import com.fenlerel.office.OOXML.shape.ThemeContext;
import com.fenlerel.office.OOXML.theme.LineStyle;

/**
 * Takes one border of a table style's cell (left, right, top...) once it is read; its line's
 * scheme colors resolve in getHost().
 */
public interface BorderSink extends ThemeContext {
	void setBorder(LineStyle border);
}
