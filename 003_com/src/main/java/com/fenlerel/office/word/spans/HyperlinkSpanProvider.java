package com.fenlerel.office.word.spans;

import android.text.style.URLSpan;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.ElementCollection;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesBase;
import com.fenlerel.office.word.fields.FieldCodeParser;

final class HyperlinkSpanProvider extends SpanProvider<ElementProperties>
{
	/**
	 * Holds the result of the latest parseProperties call. Calls to this provider must not
	 * interleave.
	 */
	private FieldCodeParser urlSource = new FieldCodeParser();

	@Override
	protected Object createSpan(ElementProperties element, ElementRangeSink document)
	{
		// The URL is parsed from the element argument, which holds the link being ended.
		urlSource.parseProperties(element);
		String url = urlSource.getURL();
		assert url != null;
		return new URLSpan(url);
	}

	@Override
	protected ElementProperties computeValue(
			ParagraphPropertiesReader textRun, RunPropertiesBase props,
			ElementCollection parProps)
	{
		return resolveLink(textRun, props, parProps);
	}

	/**
	 * Searches backwards through the elements enclosing the text run for
	 * the one which holds a link.
	 * 
	 * @param textRun the run to determine if it is linked
	 * @param props provides access to run's properties
	 * @param parProps provides access to container's properties
	 * @return returns the property set which contains the URL or null
	 * if not applied
	 */
	protected ElementProperties resolveLink(ParagraphPropertiesReader textRun, RunPropertiesBase props, ElementCollection parProps)
	{
		// List label items carry null paragraph properties, so labels never get a link.
		if (parProps == null)
			return null;

		/* the cached link still applies if it encloses the run */
		int runIndex = parProps.getElementCount();
		// This first pass avoids re-parsing when the cached link element still encloses the run.
		// The match is by identity, and only non-leaf elements count.
		ElementProperties candidate = getCachedValue();
		if (candidate != null)
		{
			while (runIndex > 0)
			{
				runIndex--;
				if (!parProps.isLeaf(runIndex) && parProps.getElementProperties(runIndex) == candidate)
					return candidate;
			}
		}
		
		// Scans innermost-last elements backwards and returns the first non-leaf element whose
		// properties parse to a URL.
		runIndex = parProps.getElementCount();
		while (runIndex > 0)
		{
			runIndex--;
			if (parProps.isLeaf(runIndex))
				continue;
			
			ElementProperties props2 = parProps.getElementProperties(runIndex);
			urlSource.parseProperties(props2);
			if (urlSource.hasUrl())
				return props2;
		}
		
		/* no link found */
		return null;
	}
}
