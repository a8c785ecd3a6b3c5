package com.fenlerel.office.OOXML.shape.api.text.source;

import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.OOXML.theme.BoxHost;

/**
 * Where a list style's levels are read from and stored to while a text body is parsed.
 */
public interface LevelStyleSource {
	void setLevelStyle(String masterType, int level, LevelStyle levelStyle);

	LevelStyle getLevelStyle(String masterType, int level);

	BoxHost getShape();

	boolean isInitialized();
}
