package com.fenlerel.office.word.documentModel;

/**
 * Told about changes of a text: the bracket around a change, and which ranges had text inserted or
 * deleted, or span or paragraph properties changed (start and count).
 *
 * The texts and the listeners name these calls in several ways; each call runs the next name in
 * turn, so a listener may implement any of them.
 */
public interface TextChangeListener
{
	default void changeStarted()
	{
		onBeforeChange();
	}

	default void onBeforeChange()
	{
		onBeginEdit();
	}

	default void onBeginEdit()
	{
	}

	default void changeFinished()
	{
		onAfterChange();
	}

	default void onAfterChange()
	{
		onEndEdit();
	}

	default void onEndEdit()
	{
	}

	default void documentChanged()
	{
		onChanged();
	}

	default void onChanged()
	{
		onEditStateChanged();
	}

	default void onEditStateChanged()
	{
		documentLengthChanged();
	}

	default void documentLengthChanged()
	{
	}

	default void textInserted(int start, int count)
	{
		onInsertRange(start, count);
	}

	default void onInsertRange(int start, int count)
	{
		onTextInserted(start, count);
	}

	default void onTextInserted(int start, int count)
	{
	}

	default void onDeleteParagraphs(int start, int count)
	{
		textDeleted(start, count);
	}

	default void textDeleted(int start, int count)
	{
		onTextDeleted(start, count);
	}

	default void onTextDeleted(int start, int count)
	{
	}

	default void rangeChanged(int start, int count)
	{
		onSpanPropertiesChanged(start, count);
	}

	default void onSpanPropertiesChanged(int start, int count)
	{
		onTextChanged(start, count);
	}

	default void onTextChanged(int start, int count)
	{
	}

	default void paragraphsChanged(int start, int count)
	{
		onParagraphsChanged(start, count);
	}

	default void onParagraphsChanged(int start, int count)
	{
		onParagraphPropertiesChanged(start, count);
	}

	default void onParagraphPropertiesChanged(int start, int count)
	{
	}
}
