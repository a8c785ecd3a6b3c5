/*
 * Keeps the element properties that apply at one text position of a document, and the position
 * where they next change. seekTo fetches a properties iterator from the document and loads the
 * current group of elements into three parallel vectors, one for the elements and one for each of
 * two flags. advanceToNextChange then steps the same iterator forward without a new fetch. Callers
 * read the loaded group by index through getLength, getPropertiesAt, isShared and hasPropertiesAt.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.PropertiesReader;
import com.fenlerel.office.word.documentModel.implementation.ExtendedIterator;
import com.fenlerel.office.word.documentModel.implementation.IndexedIterator;

import java.util.ConcurrentModificationException;
import java.util.Vector;

/**
 * This class provides access to the document's properties at
 * a given position.
 */

public class TextPropertyCursor implements PropertiesReader
{
	private IndexedIterator<ElementProperties> cursor;
	private Vector<ElementProperties> elements;
	private Vector<Boolean> sharedFlags, pendingFlags;
	private DocumentModelCore document;
	
	private int _textPos;
	/**
	 * Integer.MAX_VALUE means no further change is known.
	 */
	private int nextChangePos;

	public TextPropertyCursor(DocumentModelCore doc)
	{
		document = doc;
	}

	public TextPropertyCursor()
	{
	}

	public void setDocumentPosition(DocumentModelCore doc, int pos)
	{
		if(document != doc)
		{
			document = doc;
			// need to re-seek
			nextChangePos = Integer.MAX_VALUE;
			_textPos = Integer.MAX_VALUE;
		}
		seekTo(pos);
	}

	public void seekTo(int pos)
	{
		// Reloads only when moving backwards or reaching the next change; positions inside the
		// current span reuse the loaded elements. Example: at position 10 with the next change at
		// 25, seekTo(20) does nothing, while seekTo(5) or seekTo(25) fetches again.
		if(_textPos > pos || pos >= nextChangePos)
		{
			_textPos = pos;

			cursor = document.getPropertiesIterator(pos, document.getTextLength());
			refreshElements();

			nextChangePos = computeNextChangePos();
		}
	}

	private void refreshElements()
	{
		if(cursor != null && cursor.hasNext())
		{
			if(elements == null)
			{
				elements = new Vector<ElementProperties>();
				sharedFlags = new Vector<Boolean>();
				pendingFlags = new Vector<Boolean>();
			}

			loadElements();
		}
		else
		{
			if (elements != null)
			{
				// With no data the vectors are emptied rather than dropped, so getLength reports
				// 0.
				elements.removeAllElements();
				sharedFlags.removeAllElements();
				pendingFlags.removeAllElements();
			}
		}
	}

	// Retry next() several times if the document changes concurrently
	private ExtendedIterator<ElementProperties> nextCursorElement()
	{
		int tryCount = 0;
		while(true)
		{
			try
			{
				// After five failed attempts this returns null, and loadElements leaves the group
				// empty.
				return tryCount < 5 ? cursor.next() : null;
			}
			catch(ConcurrentModificationException e)
			{
				cursor = document.getPropertiesIterator(_textPos, document.getTextLength());
				tryCount++;
			}
		}
	}

	private void loadElements()
	{
		// The three vectors are cleared and filled together, so one index addresses an element and
		// both of its flags.
		elements.removeAllElements();
		sharedFlags.removeAllElements();
		pendingFlags.removeAllElements();

		ExtendedIterator<ElementProperties> i = nextCursorElement();
		if(i != null)
		{
			while(i.hasNext())
			{
				sharedFlags.add(i.isEndOfSection());
				pendingFlags.add(i.isEndOfRun());
				elements.add(i.next());
			}
		}
	}

	public int getNextChangePos()
	{
		return nextChangePos;
	}

	private int computeNextChangePos()
	{
		return cursor != null && cursor.hasNext() ? 
					cursor.getRelativePosition() : Integer.MAX_VALUE;
	}

	public void advanceToNextChange()
	{
		// Reuses the current iterator, so it relies on an earlier seekTo having created the
		// vectors.
		_textPos = getNextChangePos();
		loadElements();
		nextChangePos = computeNextChangePos();		
	}

	public int getTextPos()
	{
		return _textPos;
	}

	@Override
	public int getLength()
	{
		// Returns 0 before any seek has found data.
		return elements == null ? 0 : elements.size();
	}

	@Override
	public ElementProperties getPropertiesAt(int index)
	{
		return elements.elementAt(index);
	}

	public boolean isShared(int index)
	{
		return sharedFlags.elementAt(index).booleanValue();
	}

	@Override
	public boolean hasPropertiesAt(int index)
	{
		return pendingFlags.elementAt(index).booleanValue();
	}

	public int getFieldType()
	{
		int len = getLength();
		for(int index=0; index<len; index++)
		{
			// Only shared-flagged elements are checked. A trimmed instruction starting with PAGE
			// (but not PAGEREF) gives 1, NUMPAGES gives 2, and no match gives 0.
			if(isShared(index))
			{
				StringProperty propInstruction =
					(StringProperty)getPropertiesAt(index)
						.getPropertyIfSet(700);
				if(propInstruction != null && propInstruction.getValue() != null)
				{
					String value = propInstruction.getValue().trim();
					if(value.startsWith("PAGE") && !value.startsWith("PAGEREF"))
						return 1;
					if(value.startsWith("NUMPAGES"))
						return 2;
				}
			}
		}
		return 0;
	}
}
