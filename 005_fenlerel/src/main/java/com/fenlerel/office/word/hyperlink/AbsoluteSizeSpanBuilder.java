/*
 * Turns the run's font size property into an AbsoluteSizeSpan in pixels by scaling the stored
 * value by the display density and truncating the result.
 */
package com.fenlerel.office.word.hyperlink;

import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;

import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

final class AbsoluteSizeSpanBuilder extends PropertySpanBuilder<IntProperty> {

	@Override
	protected int getPropertyId() {
		return SpanProperties.fontSize;
	}

	@Override
	protected Object createSpan(IntProperty property, DocumentModelCore document) {
		DisplayMetrics dm = UnitConverter.getDisplayMetrics();
		float ptFontSize = property.getValue();
		// For example, 12 at density 1.5 gives 18 px, and 11 at density 1.5 gives 16.5, which is
		// cast down to 16.
		int pxFontSize = (int)(ptFontSize * dm.density);
		return new AbsoluteSizeSpan(pxFontSize);
	}

}
