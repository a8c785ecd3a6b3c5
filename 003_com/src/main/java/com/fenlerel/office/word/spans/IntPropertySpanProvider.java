package com.fenlerel.office.word.spans;

import com.fenlerel.office.word.documentModel.ElementCollection;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesBase;

/**
 *
 * Retrieves a Property of specific type from the list of properties.
 * 
 * This is to be used in cases when the Property itself is a span argument.
 */
abstract class IntPropertySpanProvider<T extends Property> extends SpanProvider<T>
{
	@Override
	protected T computeValue(
			ParagraphPropertiesReader textRun, RunPropertiesBase props,
			ElementCollection parProps)
	{
		return getProperty(textRun, props, parProps);
	}


	protected T getProperty(ParagraphPropertiesReader textRun,
			RunPropertiesBase props, ElementCollection parProps)
	{
		// This cast is unchecked. If getPropertyId names a property of another type, the failure
		// surfaces later in createSpan.
		return (T) props.getProperty(getPropertyId());
	}

	/**
	 * @return Returns the ID in the SpanProperty object which defines the
	 * property the subclass is interested in.
	 */
	protected abstract int getPropertyId();
}
