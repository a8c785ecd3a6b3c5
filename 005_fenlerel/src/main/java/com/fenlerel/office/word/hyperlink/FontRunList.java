/*
 * Contract for the span builders driven by FormattedTextBuilder.build. apply starts a walk with
 * the first run. applyChange is called at each later run boundary and returns a finished span,
 * writing its start to spanStartOut. restoreSpan closes the last run.
 */
package com.fenlerel.office.word.hyperlink;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.PropertiesReader;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesCursorBase;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;

interface FontRunList {
	void apply(
			ParagraphPropertiesResolver resolver,
			ElementPropertiesCursorBase propertiesCursor,
			PropertiesReader propertiesProvider,
			int spanStart);
	
	Object applyChange(
			ParagraphPropertiesResolver resolver,
			ElementPropertiesCursorBase propertiesCursor,
			PropertiesReader propertiesProvider,
			int textPos,
			IntRef spanStartOut);

	Object restoreSpan(
			DocumentModelCore document, 
			IntRef spanStartOut);

	int getSpanFlags();
}
