/*
 * Base for span builders whose run value is the property object read from the span properties
 * cursor under the id that getPropertyId returns. SpanBuilder compares these objects with equals
 * to detect run changes, and a missing property yields no span.
 */
package com.fenlerel.office.word.hyperlink;

import com.fenlerel.office.word.documentModel.PropertiesReader;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesCursorBase;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.Property;

abstract class PropertySpanBuilder<T extends Property>
	extends SpanBuilder<T> {
	
	@Override
	protected T computeValue(
			ParagraphPropertiesResolver resolver, 
			ElementPropertiesCursorBase cursor,
			PropertiesReader provider) {
		return resolveProperty(resolver, cursor, provider);
	}

	protected abstract int getPropertyId();
	
	protected T resolveProperty(
			ParagraphPropertiesResolver resolver, 
			ElementPropertiesCursorBase cursor,
			PropertiesReader provider) {
		return (T) cursor.getProperty(getPropertyId());
	}
}
