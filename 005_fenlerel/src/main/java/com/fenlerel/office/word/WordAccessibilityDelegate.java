/*
 * Gives the document editor view its accessibility behaviour: it fills focus events with a spoken
 * summary of the document and its pages, advertises granularity-movement and scroll actions on the
 * node info, and carries those actions out. A granularity move asks the boundary finder from
 * createSegmentFinder for the segment next to the cursor, moves the cursor with moveCursor,
 * selects that range and sends a traversal event whose text is the segment. currentIndex and
 * previousIndex let getCursorIndex tell the delegate's own cursor moves from moves made elsewhere.
 * Spoken announcements are posted on the view's handler, at once or after one second, and share a
 * single pending description.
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
import com.fenlerel.office.word.documentModel.DocumentModelCore;

import java.util.List;

@SuppressLint("NewApi")
public class WordAccessibilityDelegate extends View.AccessibilityDelegate {
	/**
	 * Looked up once in the constructor and may be null; isEnabled and isTouchExplorationEnabled
	 * both read null as off.
	 */
	private AccessibilityManager accessibilityManager;
	private WordEditorView editorView;

	/**
	 * Sentinel for "no recorded position"; moveToPreviousSegment treats it as the end of the text.
	 */
	private final int noPosition = -1;

	/**
	 * Index the delegate believes the cursor is at, kept unadjusted even when moveCursor places
	 * the real cursor one character earlier.
	 */
	private int currentIndex = noPosition;
	/**
	 * Position that the last moveCursor actually gave the editor, compared against the live cursor
	 * in getCursorIndex.
	 */
	private int previousIndex = noPosition;

	private final int announceDelayMs = 1000;
	/**
	 * Shared by both announcer runnables and read when they run, so the latest announceNow or
	 * announceDelayed call decides the text of any still-pending announcement.
	 */
	private String pendingDescription;
	private Runnable delayedAnnounceRunnable = new DescriptionAnnouncer();

	public WordAccessibilityDelegate(WordEditorView editorView) {
		this.editorView = editorView;
		this.accessibilityManager = (AccessibilityManager) this.editorView.getContext().getSystemService(
				Context.ACCESSIBILITY_SERVICE);
	}

	public boolean isTouchExplorationEnabled() {
		return accessibilityManager == null ? false : accessibilityManager.isTouchExplorationEnabled();
	}

	public boolean isEnabled() {
		return accessibilityManager == null ? false : accessibilityManager.isEnabled();
	}

	@Override
	public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
		// An event with a preset description, as announceDescription builds, skips the default
		// population so that description is kept; only source, class, package and enabled state
		// are filled in.
		if (event.getContentDescription() == null) {
			super.onInitializeAccessibilityEvent(host, event);
		} else {
			event.setSource(host);
			event.setClassName(host.getClass().getName());
			event.setPackageName(host.getContext().getPackageName());
			event.setEnabled(host.isEnabled());
		}

		switch (event.getEventType()) {
		case AccessibilityEvent.TYPE_VIEW_FOCUSED:
		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
			// Populate the descriptions
			if (event.getContentDescription() == null) {
				event.setScrollable(true);
				Resources res = editorView.getContext().getResources();
				String description = res.getString(AppResources.StringIds.document_accessibility_focus,
						res.getString(AppResources.StringIds.home_document),
						editorView.getAccessibilityPagesMessage());

				if (event.getText().isEmpty()) {
					event.getText().add(description);
				}
			}
			break;

		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(host, info);
		info.setClassName(this.editorView.getClass().getName());
		info.addAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
		info.addAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY);
		info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
		info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
		VersionCompatibilityUtils.getInstance().setMovementGranularities(info, 11);
	}

	public void notifyCursorMoved() {
		if (isEnabled()) {
			sendAccessibilityEvent(editorView, AccessibilityEvent.TYPE_VIEW_SCROLLED);
		}
	}

	/**
	 * Sends a focus event carrying the description after interrupting current feedback, so the new
	 * text is heard at once; since the description is already set, onInitializeAccessibilityEvent
	 * keeps it instead of building the pages summary.
	 */
	private void announceDescription(String description) {
		if (isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			event.setContentDescription(description);
			event.setBeforeText(description);
			accessibilityManager.interrupt();

			sendAccessibilityEventUnchecked(editorView, event);
		}
	}

	/**
	 * Reads pendingDescription when it runs, not when it is posted.
	 */
	private class DescriptionAnnouncer implements Runnable {
		public void run() {
			announceDescription(pendingDescription);
		}
	}

	/**
	 * Kept apart from delayedAnnounceRunnable so cancelling a pending immediate announcement
	 * leaves a pending delayed one alone, and the reverse.
	 */
	private Runnable announceRunnable = new DescriptionAnnouncer();

	/**
	 * Posting after removing any earlier post folds several calls made before the handler runs
	 * into one announcement of the last description.
	 */
	public void announceNow(String description) {
		if (isEnabled()) {
			pendingDescription = description;
			Handler handler = editorView.getHandler();
			handler.removeCallbacks(announceRunnable);
			handler.post(announceRunnable);
		}
	}

	/**
	 * Each call restarts the 1000 ms wait, so a burst of calls speaks only the last description,
	 * one second after the final call.
	 */
	public void announceDelayed(String description) {
		if (isEnabled()) {
			pendingDescription = description;
			Handler handler = editorView.getHandler();
			handler.removeCallbacks(delayedAnnounceRunnable);

			handler.postDelayed(delayedAnnounceRunnable, announceDelayMs);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean performAccessibilityAction(View host, int action, Bundle args) {
		// A granularity action that arrives without arguments breaks out of the switch and returns
		// false.
		switch (action) {
		case AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
			if (args != null) {
				int granularity = args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT);

				return moveToNextSegment(granularity);
			}
			break;
		case AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
			if (args != null) {
				int granularity = args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT);
				return moveToPreviousSegment(granularity);
			}
			break;
		case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
			editorView.documentView.scrollForward();
			editorView.showPageToast();

			int cursorIndex = editorView.getCursorTextPos();
			DocumentModelCore doc = editorView.getTextDocument();
			// Reports success unless there is no document or the cursor is on the last character;
			// with text length 100 and cursor 99 it returns false, so focus may move to the next
			// view.
			if (doc != null && doc.getTextLength() != cursorIndex + 1) {
				this.sendAccessibilityEvent(editorView, AccessibilityEvent.TYPE_VIEW_SCROLLED);
				return true;
			}
			// we reached the end so focus next view
			return false;

		case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
			editorView.documentView.scrollBackward();
			editorView.showPageToast();

			cursorIndex = editorView.getCursorTextPos();

			// Backward scrolling fails only once the cursor sits at position 0.
			if (cursorIndex != 0) {
				this.sendAccessibilityEvent(editorView, AccessibilityEvent.TYPE_VIEW_SCROLLED);
				return true;
			}
			return false;

		default:
			return super.performAccessibilityAction(host, action, args);
		}
		
		return false;
	}

	/**
	 * Adopts the editor's cursor only when it differs from what moveCursor last set. After
	 * moveCursor(10, 1, paragraph) the editor cursor is 9 and previousIndex 9, so this returns 10
	 * and the next search starts from the segment end rather than one character before it.
	 */
	public int getCursorIndex() {
		int index = editorView.getCursorTextPos();
		if (index != previousIndex) {
			this.currentIndex = index;
		}

		return this.currentIndex;
	}

	public void moveCursor(int index, int direction, int granularity) {
		currentIndex = index;
		
		// A forward paragraph move leaves the real cursor one before the segment end, for example
		// end 10 gives cursor 9; index 0 or 1 is left as is.
		if (granularity == AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH && 
			direction > 0 && index > 1) {
			index--;
		}
		
		// A backward character move likewise steps the real cursor back one, while currentIndex
		// keeps the unadjusted index.
		if (granularity == AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER &&
			direction < 0 && index > 1) {
			index--;
		}
		
		editorView.setCursorTextPos(index);
		previousIndex = index;
	}

	/**
	 * Returns false for empty text, an unsupported granularity or no following segment; otherwise
	 * moves the cursor to the segment end and announces the range from-to.
	 */
	private boolean moveToNextSegment(int granularity) {
		CharSequence content = editorView.getDocumentText();
		if (content == null || content.length() == 0) {
			return false;
		}

		BoundaryFinders.BoundaryFinder finder = createSegmentFinder(granularity);
		if (finder == null) {
			return false;
		}

		// The finder answers with a two-element array holding the segment start and end, or null
		// when there is none.
		int[] result = finder.following(getCursorIndex());

		if (result == null) {
			return false;
		}
		int from = result[0];
		int to = result[1];

		moveCursor(to, 1, granularity);

		sendTextTraversalEvent(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY, granularity, from,
				to, content.subSequence(from, to));

		return true;
	}

	private boolean moveToPreviousSegment(int granularity) {
		CharSequence content = editorView.getDocumentText();
		if (content == null || content.length() == 0) {
			return false;
		}

		BoundaryFinders.BoundaryFinder finder = createSegmentFinder(granularity);
		if (finder == null) {
			return false;
		}

		int index = getCursorIndex();
		
		// With no recorded position the search starts from the end of the text; for character
		// moves from a known position it starts one character earlier.
		if (index == noPosition) {
			index = content.length();
		} else if(granularity == AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER) {
			index -= 1;
		}
		
		int[] result = finder.preceding(index);

		if (result == null) {
			return false;
		}
		
		int from = result[0];
		int to = result[1];

		// Character moves keep the cursor at the segment end, which moveCursor then steps back
		// one; word and paragraph moves use the segment start.
		if (granularity == AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER) {
			moveCursor(to, -1, granularity);
		}
		else {
			// must put cursor in the begining of the segment
			moveCursor(from, -1, granularity);
		}

		sendTextTraversalEvent(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, granularity, from,
				to, content.subSequence(from, to));

		return true;
	}

	/**
	 * Builds the traversal event through this delegate's own initialization, selects the segment
	 * in the editor and sends the event with only the segment text.
	 */
	private void sendTextTraversalEvent(int action, int granularity, int from, int to, CharSequence text) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);

		onInitializeAccessibilityEvent(editorView, event);
		onPopulateAccessibilityEvent(editorView, event);

		event.setFromIndex(from);
		event.setToIndex(to);
		editorView.setSelectionRange(from, to);
		
		VersionCompatibilityUtils.getInstance().setAction(event, action);
		List<CharSequence> eventText = event.getText();
		// Clearing is needed because onInitializeAccessibilityEvent may already have added the
		// pages summary for this focus event type.
		eventText.clear();
		eventText.add(text);
		event.setMovementGranularity(granularity);
		editorView.sendAccessibilityEventUnchecked(event);
	}

	/**
	 * Gives the finder for character, word or paragraph movement, with the current document set on
	 * it on every call; any other granularity, or a missing or empty document, yields null.
	 */
	public BoundaryFinders.BoundaryFinder createSegmentFinder(int granularity) {
		BoundaryFinders.BoundaryFinder finder = null;
		DocumentModelCore doc = null;
		switch (granularity) {
		case AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER:
			doc = editorView.getTextDocument();
			if (doc != null && doc.getTextLength() > 0) {
				finder = BoundaryFinders.CharacterBoundaryFinder.getInstance();
				((BoundaryFinders.AbstractBoundaryFinder) finder).setDocument(doc);
			}
			break;
		case AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD:
			doc = editorView.getTextDocument();
			if (doc != null && doc.getTextLength() > 0) {
				finder = BoundaryFinders.WordBoundaryFinder.getInstance();
				((BoundaryFinders.AbstractBoundaryFinder) finder).setDocument(doc);
			}
			break;
		case AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH:
			doc = editorView.getTextDocument();
			if (doc != null && doc.getTextLength() > 0) {
				finder = BoundaryFinders.ParagraphBoundaryFinder.getInstance();
				((BoundaryFinders.AbstractBoundaryFinder) finder).setDocument(doc);
			}
			break;
		}
		return finder;
	}

}
