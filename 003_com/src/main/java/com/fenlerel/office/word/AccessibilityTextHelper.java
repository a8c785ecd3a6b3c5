/*
 * Gives the document editor view its accessibility behaviour. It answers
 * next/previous-at-granularity and scroll actions from a screen reader by moving the editor cursor
 * and sending traversal or scroll events, and it posts spoken announcements. A move asks
 * getTextIterator for a boundary finder over the view's document, takes a span following or
 * preceding the current position, records the new position through setPosition, then reports the
 * span with sendTraversalEvent. currentPosition and lastPosition are shared by getCurrentPosition
 * and setPosition, so the helper keeps its own position while the cursor stays where setPosition
 * last put it.
 */
package com.fenlerel.office.word;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.ElementRangeSink;

import java.util.List;

@SuppressLint("NewApi")
public class AccessibilityTextHelper extends View.AccessibilityDelegate
{
	private WordEditorView view;
	private AccessibilityManager accessibilityManager;
	/**
	 * Sentinel for no traversal position yet; moveBackward treats it as the end of the text.
	 */
	private final int noPosition = -1;

	private final int announceDelayMillis = 1 * 1000; // 1 second

	/**
	 * Traversal position as setPosition received it, before any cursor adjustment, so it can
	 * differ from the cursor by one.
	 */
	private int currentPosition = noPosition;
	/**
	 * Cursor offset that setPosition last moved to; it starts at noPosition, so the first
	 * getCurrentPosition adopts the real cursor.
	 */
	private int lastPosition = noPosition;
	/**
	 * Shared by both runnables, which read it when they run, so a later announce call replaces
	 * text that has not been spoken yet.
	 */
	private String pendingDescription;
	/**
	 * Two separate instances, so removeCallbacks for an immediate announcement does not cancel a
	 * pending delayed one, and the reverse.
	 */
	private Runnable delayedAnnounceRunnable;
	private Runnable announceRunnable;

	private class AnnounceRunnable implements Runnable
	{
		@Override
		public void run()
		{
			announceText(pendingDescription);
		}
	};

	public AccessibilityTextHelper(WordEditorView view)
	{
		delayedAnnounceRunnable = new AnnounceRunnable();
		announceRunnable = new AnnounceRunnable();

		this.view = view;
		this.accessibilityManager = (AccessibilityManager)this.view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
	}

	/**
	 * Builds a traversal event for the span fromIndex..toIndex and also selects that span in the
	 * view; the event text is cleared and holds only the given span text.
	 */
	private void sendTraversalEvent(int action, int movementGranularity, int fromIndex, int toIndex, CharSequence text)
	{
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY);

		onInitializeAccessibilityEvent(view, event);
		onPopulateAccessibilityEvent(view, event);
		event.setFromIndex(fromIndex);
		event.setToIndex(toIndex);
		view.setSelection(fromIndex, toIndex);
        VersionCompatibilityUtils.getInstance().populateAccessibilityEvent(event, action);

		final List<CharSequence> eventText = event.getText();
		eventText.clear();
		eventText.add(text);

		event.setMovementGranularity(movementGranularity);
		view.sendAccessibilityEventUnchecked(event);
	}

    private void announceText(String text)
    {
        if (isEnabled())
        {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            event.setContentDescription(text);
            event.setBeforeText(text);

            // Cuts off any speech in progress so the new text is heard at once.
            accessibilityManager.interrupt();
            sendAccessibilityEventUnchecked(view, event);
        }
    }

	private boolean moveForward(int granularity)
	{
		CharSequence text = view.getDocumentText();

		if (text == null || text.length() == 0)
			return false;

		BoundaryFinders.BoundaryFinder iterator = getTextIterator(granularity);
		if (iterator == null)
			return false;

		// A null span means no further boundary, and returning false tells the screen reader the
		// move failed.
		int[] span = iterator.following(getCurrentPosition());
		if (span == null)
			return false;

		int startPos = span[0];
		int endPos = span[1];

		setPosition(endPos, 1, granularity);

		CharSequence subText = text.subSequence(startPos, endPos);

		sendTraversalEvent(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY,
						   granularity, startPos, endPos, subText);
		return true;
	}

	private boolean moveBackward(int granularity)
	{
		CharSequence text = view.getDocumentText();

		if (text == null || text.length() == 0)
			return false;

		BoundaryFinders.BoundaryFinder iterator = getTextIterator(granularity);
		if (iterator == null)
			return false;

		int textLength = text.length();

		// With no position yet, backward traversal starts from the end of the text; for characters
		// the stored position is pulled back one before the lookup, other granularities use it as
		// is.
		int currentPosition = getCurrentPosition();
		if (currentPosition == noPosition)
		{
			currentPosition = textLength;
		}
		else
		{
			if (granularity == AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER)
			{
				currentPosition--;
			}
		}

		int[] span = iterator.preceding(currentPosition);
		if (span == null)
			return false;

		int startPos = span[0];
		int endPos = span[1];

		// For characters the span end is stored, otherwise the span start. For example, a
		// character span 3..4 stores 4, and the next backward move looks up from 3.
		if (granularity == AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER)
		{
			setPosition(endPos, -1, granularity);
		}
		else
		{
			setPosition(startPos, -1, granularity);
		}

		CharSequence subText = text.subSequence(startPos, endPos);

		sendTraversalEvent(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY,
						   granularity, startPos, endPos, subText);
		return true;
	}

	public void sendScrollEvent()
	{
		// Fire a scrolling event.
		if (isEnabled())
		{
			sendAccessibilityEvent(view, AccessibilityEvent.TYPE_VIEW_SCROLLED);
		}
	}

	/**
	 * Adopts the real cursor only when it differs from the offset setPosition left it at, meaning
	 * something else moved it. Otherwise it keeps currentPosition. For example, a paragraph move
	 * forward ending at 20 stores 20 but puts the cursor at 19. The next call sees cursor 19 equal
	 * to lastPosition and returns 20.
	 */
	public int getCurrentPosition()
	{
		int pos = view.getCursorPosition();

		if (pos != lastPosition)
		{
			currentPosition = pos;
		}

		return currentPosition;
	}

	public void announceTextNow(String text)
	{
		if (isEnabled())
		{
			pendingDescription = text;

			Handler handler = view.getHandler();
			handler.removeCallbacks(announceRunnable);
			handler.post(announceRunnable);
		}
	}

	public void announceTextDelayed(String text)
	{
		if (isEnabled())
		{
			pendingDescription = text;

			Handler handler = view.getHandler();
			handler.removeCallbacks(delayedAnnounceRunnable);
			// Each call restarts the one-second timer, so only the text from the last call in a
			// burst is announced.
			handler.postDelayed(delayedAnnounceRunnable, announceDelayMillis);
		}
	}

	public boolean isEnabled()
	{
		return accessibilityManager == null ? false : accessibilityManager.isEnabled();
	}

	public boolean isTouchExplorationEnabled()
	{
		return accessibilityManager == null ? false : accessibilityManager.isTouchExplorationEnabled();
	}

	/**
	 * Returns null for any other granularity or for a null or empty document, and both move
	 * methods treat null as failure. The chosen finder is given the current document on every
	 * call.
	 */
	public BoundaryFinders.BoundaryFinder getTextIterator(int granularity)
	{
		BoundaryFinders.AbstractBoundaryFinder iterator = null;

		switch (granularity)
		{
		case AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH:
		{
			ElementRangeSink doc = view.getTextDocument();

			if (doc != null && doc.getLength() > 0)
			{
				iterator = BoundaryFinders.ParagraphBoundaryFinder.getInstance();
				iterator.setDocument(doc);
			}

			break;
		}
		case AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER:
		{
			ElementRangeSink doc = view.getTextDocument();

			if (doc != null && doc.getLength() > 0)
			{
				iterator = BoundaryFinders.CharacterBoundaryFinder.getInstance();
				iterator.setDocument(doc);
			}

			break;
		}
		case AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD:
		{
			ElementRangeSink doc = view.getTextDocument();

			if (doc != null && doc.getLength() > 0)
			{
				iterator = BoundaryFinders.WordBoundaryFinder.getInstance2();
				iterator.setDocument(doc);
			}

			break;
		}
		}

		return iterator;
	}

	@Override
	public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event)
	{
		// Events that already carry a content description, such as those built by announceText,
		// get only source, class, package and enabled state, so the description set on them is
		// kept.
		if (event.getContentDescription() == null)
		{
			super.onInitializeAccessibilityEvent(host, event);
		}
		else
		{
			event.setSource(host);
			event.setClassName(host.getClass().getName());
			event.setPackageName(host.getContext().getPackageName());
			event.setEnabled(host.isEnabled());
		}

		switch (event.getEventType())
		{
		case AccessibilityEvent.TYPE_VIEW_FOCUSED:
		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
		{
			// Don't update description if we have passed as a contentDescription
			// instead of the standard event text
			if (event.getContentDescription() == null)
			{
				event.setScrollable(true);

				final Resources res = view.getContext().getResources();

				String description = res.getString(
					AppResources.string.accessibilityDescription,
					res.getString(AppResources.string.documentLabel),
					view.formatPageInfo());

				// The page-info description is added only when the event has no text yet, so text
				// supplied by the caller wins.
				if (event.getText().isEmpty())
				{
					event.getText().add(description);
				}
			}

			break;
		}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info)
	{
		super.onInitializeAccessibilityNodeInfo(host, info);

		info.setClassName(view.getClass().getName());

		info.addAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
        info.addAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);

        VersionCompatibilityUtils.getInstance().setNodeInfoFlags(info, 11);
	}

	/**
	 * Granularity actions that arrive without arguments break out of the switch and return false.
	 */
	@Override
	public boolean performAccessibilityAction(View host, int action, Bundle arguments)
	{
		switch (action)
		{
		case AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
		{
			if (arguments != null)
			{
				int granularity = arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT);
				return moveForward(granularity);
			}
			break;
		}
		case AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
		{
			if (arguments != null)
			{
				int granularity = arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT);
				return moveBackward(granularity);
			}
			break;
		}
		case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
		{
			// The view scrolls before the check, so a scroll can happen even when the method then
			// returns false.
			view.wordView.scrollForward();
			view.showPageInfo();

			int cursorPos = view.getCursorPosition();
			ElementRangeSink doc = view.getTextDocument();

			// Compares cursor plus one with the document length. With length 100 and the cursor at
			// 99 it returns false and sends no scroll event; a null document also returns false.
			if (doc != null && doc.getLength() != ++cursorPos)
			{
				sendAccessibilityEvent(view, AccessibilityEvent.TYPE_VIEW_SCROLLED);
				return true;
			}

			return false;
		}
		case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
		{
			view.wordView.scrollBackward();
			view.showPageInfo();

			int cursorPos = view.getCursorPosition();

			// Reports failure once the cursor sits at offset 0.
			if (cursorPos != 0)
			{
				sendAccessibilityEvent(view, AccessibilityEvent.TYPE_VIEW_SCROLLED);
				return true;
			}

			return false;
		}
		default:
			return super.performAccessibilityAction(host, action, arguments);
		}

		return false;
	}

	/**
	 * Stores the position unchanged and moves the cursor to a possibly adjusted offset. A forward
	 * paragraph move puts the cursor one before the boundary, and a backward character move puts
	 * it one before the span end, each only when position is above 1. For example, a backward
	 * character span 6..7 stores 7 and puts the cursor at 6.
	 */
	public void setPosition(int position, int direction, int granularity)
	{
		currentPosition = position;

		if (granularity == AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH)
		{
			if (direction > 0 && position > 1)
			{
				position--;
			}
		}
		if (granularity == AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER)
		{
			if (direction < 0 && position > 1)
			{
				position--;
			}
		}

		view.moveCursorTo(position);
		// Records the offset actually used, so getCurrentPosition can tell moves made here from
		// cursor moves made elsewhere.
		lastPosition = position;
	}
}
