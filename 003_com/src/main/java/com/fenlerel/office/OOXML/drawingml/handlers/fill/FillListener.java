package com.fenlerel.office.OOXML.drawingml.handlers.fill;

import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.FillStyle;

/**
 * Takes the fill that a fill handler has read; scheme colors are looked up in getBoxHost().
 */
public interface FillListener {
	void applyFill(FillStyle fill);

	BoxHost getBoxHost();
}
