package com.fenlerel.office.OOXML.shape.api.base;

import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.LineRef;

/**
 * The shape properties a style reference fills in.
 */
public interface ShapeBase {
	void setLineRef(LineRef lineRef);

	void setFill(FillStyle fill);
}
