/*
 * Tracks which field elements apply at a text position, for a caller that walks the text forward.
 * seekTo opens a cursor over the model's fields from the position to the end of the text and loads
 * the cursor's next step into three parallel vectors: elements, start flags and end flags.
 * windowEnd comes from the cursor's remaining(), and a seekTo inside [textPos, windowEnd) keeps
 * the loaded window. advance moves textPos to windowEnd and loads the next step from the same
 * cursor.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.ElementCollection;
import com.fenlerel.office.word.documentModel.implementation.MarkedIterator;
import com.fenlerel.office.word.documentModel.implementation.NestedIterator;
import java.util.ConcurrentModificationException;
import java.util.Vector;

public class PropertiesWindow implements ElementCollection
{
	private ElementRangeSink model;
	private int _textPos;
	private int windowEnd;
	private Vector<ElementProperties> elements;
	private Vector<Boolean> startFlags;
	private Vector<Boolean> endFlags;
	private NestedIterator<ElementProperties> propertyCursor;
	
	public PropertiesWindow()
	{
	}

	public PropertiesWindow(ElementRangeSink model)
	{
		this.model = model;
	}
	
	/**
	 * An exhausted cursor empties the vectors, so getElementCount returns 0; the vectors are
	 * created only when there is something to load.
	 */
	private void refreshWindow()
	{
		if(propertyCursor == null || !propertyCursor.hasNext())
		{
			if(elements != null)
			{
				elements.removeAllElements();
				startFlags.removeAllElements();
				endFlags.removeAllElements();
			}
		}
		else
		{
			if(elements == null)
			{
				elements = new Vector<ElementProperties>();
				startFlags = new Vector<Boolean>();
				endFlags = new Vector<Boolean>();
			}
			loadWindow();
		}
	}
	
	// The document may change while iterating; the cursor is recreated and retried a few times.
	private MarkedIterator<ElementProperties> nextCursor()
	{
		int retry = 0;
		while(true)
		{
			try
			{
				// After five failed attempts it returns null and loadWindow leaves the window
				// empty.
				return retry < 5 ? propertyCursor.next() : null;
			}
			catch(ConcurrentModificationException e)
			{
				// The cursor is rebuilt from _textPos, so the retry restarts at the window's
				// start.
				propertyCursor = model.getFieldsIteratorRange(_textPos, model.getLength());
				retry++;
			}
		}
	}
	
	private void loadWindow()
	{
		elements.removeAllElements();
		startFlags.removeAllElements();
		endFlags.removeAllElements();
		
		MarkedIterator<ElementProperties> cursor = nextCursor();
		if(cursor != null)
		{
			while(cursor.hasNext())
			{
				// Both flags are read before next() moves the cursor; the start flag stores isLast
				// and the end flag stores isFirst.
				startFlags.add(Boolean.valueOf(cursor.isLast()));
				endFlags.add(Boolean.valueOf(cursor.isFirst()));
				elements.add(cursor.next());
			}
		}
	}
	
	private int getNextBoundary()
	{
		// Integer.MAX_VALUE when exhausted, so the range check in seekTo keeps the empty window
		// for any later position.
		return propertyCursor == null || !propertyCursor.hasNext() ? Integer.MAX_VALUE : propertyCursor.remaining();
	}
	
	public void attach(ElementRangeSink model, int position)
	{
		if(this.model != model)
		{
			this.model = model;
			// Setting both to Integer.MAX_VALUE makes the range check in seekTo fail for any
			// smaller position, which forces a reload from the new model.
			windowEnd = _textPos = Integer.MAX_VALUE;
		}
		seekTo(position);
	}

	@Override
	public int getElementCount()
	{
		return elements == null ? 0 : elements.size();
	}

	public void advance()
	{
		_textPos = getWindowEnd();
		refreshWindow();
		windowEnd = getNextBoundary();
	}
	
	public int getTextPos()
	{
		return _textPos;
	}

	public int getWindowEnd()
	{
		return windowEnd;
	}

	/**
	 * 0 - None
	 * 1 - PAGE
	 * 2 - NUMPAGES
	 */
	public int getPageFieldType()
	{
		int count = getElementCount();
		for (int i = 0; i < count; i++)
		{
			if(isStartFlag(i))
			{
				// Only elements whose start flag is set are examined, and the first match wins.
				StringProperty p = (StringProperty)getElementProperties(i).getProperty(700);
				if(p != null && p.getValue() != null)
				{
					String s = p.getValue().trim();
				    // This is a prefix match after trimming, so any value starting with PAGE (but not
				    // PAGEREF) also returns 1.
				    if(s.startsWith("PAGE") && !s.startsWith("PAGEREF"))
				    	return 1;
				    if(s.startsWith("NUMPAGES"))
				    	return 2;
				}
			}
		}
		return 0;
	}

	@Override
	public ElementProperties getElementProperties(int index)
	{
		return elements.elementAt(index);
	}

	@Override
	public boolean isLeaf(int index)
	{
		return endFlags.elementAt(index).booleanValue();
	}

	/**
	 * Requires a model, from the constructor or attach; a new instance has _textPos and windowEnd
	 * at 0, so its first seek always loads.
	 */
	public void seekTo(int position)
	{
		if(_textPos <= position && position < windowEnd)
			return;

		_textPos = position;
		propertyCursor = model.getFieldsIteratorRange(position, model.getLength());
		refreshWindow();
		windowEnd = getNextBoundary();
	}

	public boolean isStartFlag(int index)
	{
	 	return startFlags.elementAt(index).booleanValue();
	}
}
