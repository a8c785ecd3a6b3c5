/*
 * Keeps a box tree in step with a text document. Document callbacks queue each edit as a
 * Modification and mark affected text in _notWrapedRanges. WrapperThread alternates between
 * applying the queue to the tree in processModifications and wrapping one pending range at a time
 * through _wrapper, and it reports each wrapped span to a weakly held listener. _validTreeSync
 * guards the queue and the thread flags, the instance monitor guards the tree and the range list,
 * and code holding both takes _validTreeSync first. Edits made between endBatch and its matching
 * flushBatch are queued without waking the thread.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.util.Log;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntHolder;
import com.fenlerel.office.word.WordCounter2;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.DocumentModelListener;
import com.fenlerel.office.word.view.Base.BlockLayout;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.TableGrid2;
import com.fenlerel.office.word.view.pageView.PageLayoutModel;

import java.io.Externalizable;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DocumentBoxesModel extends DocumentBoxTree implements DocumentModelListener, Externalizable {

	/**
	*  A queued document change; type 1 insert, 2 delete, 3 invalidate, 4 begin block,
	*  5 end block, 6 flush block, 7 invalidate all, 8 refresh
	*/
	static class Modification {
		int type;
		int startOffset;
		/**
		 * For a begin-block entry this holds the document's text length at the time of the call,
		 * not the length of a span.
		 */
		int length;
	}

	/**
	 * Pending edits, read and changed only while holding _validTreeSync; onInsert and onDelete
	 * keep insert and delete entries ordered by offset and shift later ones.
	 */
	ArrayList<Modification> _modificationQueue = new ArrayList<Modification>();
	/**
	 * Text spans whose boxes still need wrapping; edits add to them and the wrapper thread clears
	 * what it wraps.
	 */
	protected RangeList _notWrapedRanges = new RangeList();

	/**
	 * Volatile because setWrapPosition writes these without a lock while WrapperThread reads them.
	 */
	volatile int _startWrappingPosition = 0;
	volatile int _screenHeightHint = 800;

	/**
	 * Monitor for the queue and the thread flags, and the object used for the wait/notify handoff
	 * between callers and WrapperThread.
	 */
	Object _validTreeSync = new Object();

	/**
	 * Called on the wrapper thread: onRangeWrapped after each wrapped chunk, and onQueueDrained,
	 * while _validTreeSync is held, when processModifications empties the queue.
	 */
	public interface BoxesModelListener {
		void onRangeWrapped(int start, int end);
		void onQueueDrained();
	}

	/**
	 * May be null, in which case processModifications skips expanding and shrinking rows.
	 */
	protected PageLayoutModel _pages;
	protected WeakReference<BoxesModelListener> _listener;

	private WordCounter2 _statsUpdater;
	protected WrapperThread _thread;

	/**
	 * Nesting depth of endBatch calls not yet matched by flushBatch; while it is above zero, the
	 * queuing calls skip notifyWrapper.
	 */
	int _groupNotifyCount = 0;
	/**
	 * Each operation object is reused for every matching entry in processModifications.
	 */
	private InsertOperation _insertOperation = new InsertOperation();
	private DeleteOperation _deleteOperation = new DeleteOperation();
	private UpdateListsOperation _updateListsOperation = new UpdateListsOperation();

	/**
	 * Clears the stop flag and wakes WrapperThread from its wait loop so it drains the queue.
	 */
	private void notifyWrapper() {
		synchronized (_validTreeSync) {
			_wrapperStop = false;
			_validTreeSync.notifyAll();
		}
	}

	/**
	 * Asks WrapperThread to park and blocks until it reports that it is not running. wait releases
	 * _validTreeSync even when the caller already holds it, so the thread can reach its stop loop
	 * and clear _wrapperRunning; an interrupt is ignored and the wait resumes.
	 */
	private void stopAndWait()
	{
		synchronized (_validTreeSync)
		{
			_wrapperStop = true;
			_wrapper.onLayoutStart();
		}
		synchronized (_validTreeSync)
		{
			while (_wrapperRunning)
			{
				try
				{
					_validTreeSync.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * True when Java assertions are off for this class, so the explicit AssertionError checks
	 * below only run with assertions enabled.
	 */
	static final boolean assertionsDisabled = !DocumentBoxesModel.class.desiredAssertionStatus();

	/**
	 * Marks the span unwrapped without queuing a Modification, so the tree itself is left as it
	 * is.
	 */
	@Override
	void onRangeChanged(int startOffset, int length) {
		_notWrapedRanges.add(startOffset, length);
	}

	@Override
	public DocumentModelCore getTextDocument() {
		return _document;
	}


	/**
	 * Registers as a document listener before starting WrapperThread and the word counter. When
	 * the document is not loading, beginBatch queues its current text length, so the first pass
	 * builds boxes for the text already present.
	 */
	public DocumentBoxesModel( DocumentModel document,
		                       DocumentModelCore core, BoxLayout wrapper,
		                       BoxesModelListener listener, PageLayoutModel pages){
		super(document, core, wrapper);
		_pages = pages;
		_listener = new WeakReference<BoxesModelListener> (listener);
		_document.addListener(this);
		if (!document.isLoading())
			beginBatch();

		_statsUpdater = new WordCounter2(core, this);
		_thread = new WrapperThread();
		_thread.start();
		_statsUpdater.start();
	}

	/**
	 * _running is cleared before stopAndWait, so once the thread wakes it returns instead of
	 * waiting again; only after that are the listener, the counter and the tree released.
	 */
	@Override
	public void dispose() {

		synchronized (_validTreeSync) {
			_running = false;
			stopAndWait();
			_validTreeSync.notifyAll();
		}

		_document.removeListener(this);
		_listener = null;
		_statsUpdater.stop();
		_statsUpdater = null;
		synchronized (this) {
			super.dispose();
		}
	}

	/**
	 * Queues a begin-block entry carrying the current text length, and processModifications then
	 * fills the tree up to that length; _groupNotifyCount is not changed.
	 */
	@Override
	public void beginBatch() {
		synchronized (_validTreeSync) {
			{
				Modification r = new Modification();
				r.type = 4; // begin block
				r.length = _document.getTextLength();
				_modificationQueue.add(r);
				if (_groupNotifyCount == 0)
					notifyWrapper();
			}

			return;
		}
	}


/**
 * Records an insertion while keeping queued inserts and deletes ordered by offset. The new text
 * extends a queued insert it touches, or is placed just before the first entry that starts after
 * it, and every entry past it shifts forward. With inserts (10,5) and (30,2) queued, inserting 3
 * at 12 gives (10,8) and (33,2); inserting 2 at 4 gives (4,2), (12,5) and (32,2).
 */
@Override
public void onInsert(int startOffset, int length) {
	boolean inserted = false;
	synchronized (_validTreeSync) {
		synchronized (this) {
			// Existing unwrapped spans move along with the inserted text.
			_notWrapedRanges.shiftRanges(startOffset, length);
		}
		ArrayList<Modification> modQueue = _modificationQueue;
		int count = modQueue.size();
		for (int index = 0; index < count; index++) {
			Modification r = modQueue.get(index);
			if (r.type == 1) {
				if (r.startOffset + r.length >= startOffset) {
					// A touching insert absorbs the new text, including one that ends exactly at
					// startOffset.
					if (r.startOffset <= startOffset && startOffset <= r.startOffset + r.length) {
						if (!assertionsDisabled) {
							if (inserted)
								throw new AssertionError();
						}
						r.length += length;
						inserted = true;
						continue;
					}
					else {
						if (!assertionsDisabled) {
							if (startOffset >= r.startOffset)
								throw new AssertionError();
						}

						if (!inserted) {
							{
								Modification newMod = new Modification ();
								newMod.type = 1; // insert
								newMod.startOffset = startOffset;
								newMod.length = length;
								modQueue.add(index, newMod);
							}
							// Keeps index on r, now one slot later, and keeps count matching the
							// longer list.
							index ++;
							count ++;
							inserted = true;
						}

						r.startOffset += length;
					}
				}
			}
			else if (r.type == 2) {
				if (r.startOffset > startOffset) {
					if (!inserted) {
						{
							Modification newMod = new Modification ();
							newMod.type = 1; // insert
							newMod.startOffset = startOffset;
							newMod.length = length;
							modQueue.add(index, newMod);
						}
						index ++;
						count ++;
						inserted = true;
					}
					r.startOffset += length;
				}
			}
		}
		// Nothing queued reaches startOffset, so the insert is appended.
		if (!inserted) {
				Modification newMod = new Modification ();
				newMod.type = 1; // insert
				newMod.startOffset = startOffset;
				newMod.length = length;
				modQueue.add(newMod);
		}

		if (_groupNotifyCount == 0)
			notifyWrapper();
	}	 // synchronized (_validTreeSync)
} // onInsert()

/**
 * Records a deletion and keeps the queue ordered like onInsert: the entry goes before the first
 * queued insert or delete lying wholly after it, and those entries move back by length. An overlap
 * with a queued insert, or a delete that reaches into a later queued delete, throws AssertionError
 * when assertions are on; otherwise that entry is left unchanged.
 */
@Override
public void onDelete(int startOffset, int length) {
	boolean deleted = false;
	synchronized (_validTreeSync) {

		synchronized (this) {
			// Marks the character before the deletion point and the one at it: deleting at 10
			// marks 9 to 11, and at offset 0 the span is 0 to 2.
			int invStart = startOffset > 0 ? startOffset - 1 : startOffset;
			_notWrapedRanges.add(invStart, 2);
		}

		ArrayList<Modification> modQueue = _modificationQueue;
		int count = modQueue.size();
		for (int index = 0; index < count; index++) {
			Modification r = modQueue.get(index);
			if (r.type == 1) {
				if (r.startOffset + r.length > startOffset) {
					// If it's above us
					if (startOffset + length <= r.startOffset) {
						if (!deleted) {
								Modification newMod = new Modification ();
								newMod.type = 2; // delete
								newMod.startOffset = startOffset;
								newMod.length = length;
								modQueue.add(index, newMod);
							index++;
							count++;
							deleted = true;
						}
						// The new delete sits earlier in the queue, so this entry's offset moves
						// back by the deleted length.
						r.startOffset -= length;
					}
					else {
						// we can't safely queue a delete request
						if (!assertionsDisabled) {
							if (deleted)
								throw new AssertionError();
						}
						if (!assertionsDisabled)
							throw new AssertionError();
					}
				}
			}
			else if (r.type == 2) {
				if (r.startOffset > startOffset) {
					// are we above ?
					if (startOffset + length <= r.startOffset) {
						if (!deleted) {
								Modification newMod = new Modification ();
								newMod.type = 2; // delete
								newMod.startOffset = startOffset;
								newMod.length = length;
								modQueue.add(index, newMod);
							index++;
							count++;
							deleted = true;
						}
						r.startOffset -= length;
					}
					else {
						// we can't queue the delete request safely
						if (!assertionsDisabled) {
							if (deleted)
								throw new AssertionError();
						}
						if (!assertionsDisabled)
							throw new AssertionError();
					}
				}
			}
		}

		// No queued entry lies past startOffset, so the delete is appended.
		if (!deleted) {
				Modification newMod = new Modification ();
				newMod.type = 2; // delete
				newMod.startOffset = startOffset;
				newMod.length = length;
				modQueue.add(newMod);
		}

		if (_groupNotifyCount == 0)
			notifyWrapper();
	}	 // synchronized (_validTreeSync)
}

	/**
	 * Queues an invalidate entry and marks the span unwrapped at once, before the thread applies
	 * the entry.
	 */
	@Override
	public void onChange(int startOffset, int length) {
		synchronized (_validTreeSync) {
			synchronized (this) {
				_notWrapedRanges.add(startOffset, length);
			}
			{
				Modification r = new Modification();
				r.type = 3; // invalidate
				r.startOffset = startOffset;
				r.length = length;
				_modificationQueue.add(r);
				if (_groupNotifyCount == 0 ) {
					notifyWrapper();
				}
		}
		}
	}



	/**
	 * Parks the thread, queues an end-block marker and raises _groupNotifyCount. Until the
	 * matching flushBatch brings the count back to zero, queued edits do not wake the thread, and
	 * processModifications stops at this marker.
	 */
	@Override
	public void endBatch() {
		synchronized (_validTreeSync) {
			stopAndWait();
			Modification r = new Modification();
			r.type = 5; // end block
			_modificationQueue.add(r);

			_groupNotifyCount++;
			return;
		}
	}

	/**
	 * Queues the flush-block marker that lets processModifications pass the matching end block,
	 * and wakes the thread once the outermost batch closes. Each call must follow an endBatch,
	 * because a negative count stops every later wake-up.
	 */
	@Override
	public void flushBatch() {
		synchronized (_validTreeSync) {
			Modification r = new Modification();
			r.type = 6; // flush block
			_modificationQueue.add(r);
			_groupNotifyCount--;

			if (_groupNotifyCount == 0 ) {
				notifyWrapper();
			}
			return;
		}
	}


	/**
	 * Parks the thread, marks the whole tree length unwrapped and queues an invalidate-all entry;
	 * processModifications does nothing for that entry, so the rewrap comes from the marked range.
	 */
	public void invalidateAll() {
		synchronized (_validTreeSync) {
			stopAndWait();
			synchronized (this) {
				_notWrapedRanges.add(0, _documentLengthInTree);
			}
			{
				Modification r = new Modification();
				r.type = 7; // invalidate all
				_modificationQueue.add(r);
				if (_groupNotifyCount == 0 )
					notifyWrapper();
			}
		}
	}


	/**
	 * _wrapperRunning is true while the thread is outside its stop loop, _running false makes it
	 * return, and _wrapperStop asks it to park; all three are read and written under
	 * _validTreeSync.
	 */
	boolean _wrapperRunning = false;
	boolean _running = true;
	boolean _wrapperStop = false;

	/**
	 * The one background worker for both queue processing and incremental wrapping; the
	 * constructor starts it, and it returns only once _running is false.
	 */
	class WrapperThread extends Thread
	{
		/**
		 * newRngAddedQueueEmpty gates wrapping: it starts false, so the first pass only processes
		 * the queue, and it becomes true once processModifications empties the queue. If a loop
		 * wraps no chunk and does not empty the queue, _wrapperStop is set and the next loop parks
		 * until notifyWrapper.
		 */
		@Override
		public void run()
		{
			boolean newRngAddedQueueEmpty = false;
			boolean needsRelayout = true;
			try
			{
				// Below Thread.NORM_PRIORITY, which is 5; if the call fails, the error is printed
				// and ignored.
				setPriority(2);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			do
			{
				synchronized (_validTreeSync)
				{
					// Each pass through this loop clears _wrapperRunning and notifies, which is
					// what releases a caller blocked in stopAndWait.
					while (_wrapperStop)
					{
						_wrapperRunning = false;
						_validTreeSync.notifyAll();
						if (!_running)
							break;

						try
						{
							_validTreeSync.wait();
						}
						catch (Throwable e)
						{
						}
					}
					if (!_running)
					{
						synchronized (_validTreeSync)
						{
							_wrapperRunning = false;
							_validTreeSync.notifyAll();
							return;
						}
					}
					_wrapperRunning = true;
				}

				boolean stopWrapping;
				synchronized (_validTreeSync)
				{
					// Pending edits come first: wrapping is skipped until the queue has been
					// drained again.
					if (!_modificationQueue.isEmpty())
						newRngAddedQueueEmpty = false;
				}
				if (newRngAddedQueueEmpty)
				{
					FlaggedRange wrappedRange;
					synchronized (DocumentBoxesModel.this)
					{
						wrappedRange = _notWrapedRanges.rangeAt(_startWrappingPosition);
					}
					if (wrappedRange == null || wrappedRange.getLength() <= 0)
					{
						stopWrapping = true; // stop running
						newRngAddedQueueEmpty = false;
					}
					else
					{
						int pos = _startWrappingPosition;
						final int rangeStart = wrappedRange.getStart();
						final int rangeEnd = wrappedRange.getEnd();

						int highLimit;
						// For a non-sticky range the start is clamped into it and no height limit
						// applies, so position 10 with range 50 to 80 starts at 50; a sticky range
						// keeps the position and is limited to _screenHeightHint.
						if (!wrappedRange.isSticky(pos))
						{
							if (pos < rangeStart)
								pos = rangeStart;
							if (pos >= rangeEnd)
								pos = rangeEnd - 1;
							highLimit = Integer.MAX_VALUE;
						}
						else
							highLimit = _screenHeightHint;

						// wrap some text

						BlockLayout wrapped = _wrapper.wrapRange(pos, rangeStart, rangeEnd, highLimit,
							_documentLengthInTree, wrappedRange.getSticky(), needsRelayout);

						synchronized (DocumentBoxesModel.this)
						{
							// Only the span the wrapper reports as done is cleared, and the rest
							// of the range stays pending for later loops.
							_notWrapedRanges.remove(wrapped.getStart(), wrapped.getLength());
						}
						if (_wrapper.needsRelayout)
							needsRelayout = true;

						int invalidStart = wrapped.getEnd();
						// After a change that needs a relayout, and while the wrapper reports a
						// valid layout, everything from the wrapped end to the tree end is
						// re-marked pending with addRange's flag set.
						if (needsRelayout && invalidStart < _documentLengthInTree)
						{
							if (_wrapper.isLayoutValid())
							{
								// invalidate the rest of the text for a later time
								synchronized (_validTreeSync)
								{
									synchronized (DocumentBoxesModel.this)
									{
										_notWrapedRanges.addRange(invalidStart, _documentLengthInTree - invalidStart, true);
									}
								}
							}
						}

						invalidStart = wrapped.getEnd();
						if (needsRelayout)
						{
							synchronized (DocumentBoxesModel.this)
							{
								// The reported end goes through snapToRange; once it reaches the
								// tree length it is capped there and needsRelayout is cleared.
								invalidStart = _notWrapedRanges.snapToRange(invalidStart);
							}
							if (invalidStart >= _documentLengthInTree)
							{
								invalidStart = _documentLengthInTree;
								needsRelayout = false;
							}
						}
						notifyWrapped(wrapped.getStart(), invalidStart);

						if (DebugFlags.DEBUG)
							debugDump();

						// Wakes any thread waiting on _validTreeSync after each chunk.
						synchronized (_validTreeSync)
						{
							_validTreeSync.notifyAll();
						}
						stopWrapping = false;
					}
				}
				else
					stopWrapping = true;

				// Add new modifications in
				synchronized (_validTreeSync)
				{
					if (!_modificationQueue.isEmpty())
					{
						// Combined with |=, so a relayout requested here lasts until the wrapping
						// step clears it.
						needsRelayout |= processModifications();
						// Only a fully drained queue notifies the listener and turns wrapping on;
						// a queue still holding an unclosed batch keeps wrapping off.
						if (_modificationQueue.isEmpty())
						{
							if (_listener != null)
							{
								BoxesModelListener l = _listener.get();
								if (l != null)
									l.onQueueDrained();
							}

							if (DebugFlags.DEBUG)
								debugDump();

							stopWrapping = false;
							newRngAddedQueueEmpty = true;
						}
						else
							newRngAddedQueueEmpty = false;
					}
					if (stopWrapping)
						_wrapperStop = true; // stop running
				}
			}
			while (true);
		}
	}

	/**
	 * Applies every queued entry in order while both monitors are held, keeping in invalidate the
	 * lowest offset whose layout may change. It then drops pending ranges past the tree end,
	 * clears the queue, calls updateLists from invalidate to the tree end and resets the word
	 * counter if the tree changed. It returns whether any entry asked for a new layout.
	 */
	private synchronized boolean processModifications() {
		// We scan for the minimum modification
		ArrayList<Modification> modQueue = _modificationQueue;
		int invalidate = Integer.MAX_VALUE;

		boolean layoutChanged = false;
		boolean newLayoutNeeded = false;

		int count = modQueue.size();
		for (int index = 0; index < count; index++) {
			Modification r = modQueue.get(index);

			switch(r.type) {
			case 1: // insert
				if(this._pages != null) {
					this._pages.expandRows(r.startOffset, r.length);
				}

				_insertOperation.fill(this, r.startOffset, r.length);
				if (_insertOperation.containsCell)
					refreshBoxesAt(r.startOffset);

				_documentLengthInTree = _documentBox.length();

				newLayoutNeeded |= _insertOperation.needsRelayout;
				// if as a result of insertion, a new paragraph appeared, renew a paragraph
				//	ending range
				if (_insertOperation.startsParagraph && r.startOffset > 0)
				 _notWrapedRanges.add(r.startOffset - 1, 1);

				// When the insert contains a cell, the span from the reported text start to the
				// end of the inserted text is marked pending; this is skipped when startTextOffset
				// is -1.
				if (_insertOperation.containsCell && _insertOperation.startTextOffset != -1) {

					_notWrapedRanges.add(_insertOperation.startTextOffset,
						r.startOffset + r.length - _insertOperation.startTextOffset);
				}
				// newLayoutNeeded accumulates, so once an earlier entry has needed a layout, every
				// later insert lowers invalidate too.
				invalidate = newLayoutNeeded ? Math.min(invalidate, r.startOffset) : invalidate;
				layoutChanged = true;
				break;
			case 2: // delete

				if (_pages != null) {
					// A change in page rows forces a new layout by itself.
					boolean changed  = _pages.shrinkRows(r.startOffset, r.length);
					newLayoutNeeded |= changed;
				}

				_deleteOperation.removeRange(this, r.startOffset, r.length);
				if (_deleteOperation.removedFieldBox)
					refreshBoxesAt(r.startOffset);
				_documentLengthInTree = _documentBox.length();

				newLayoutNeeded |= _deleteOperation.needsRelayout;
				if (newLayoutNeeded)
					invalidate = Math.min(invalidate, r.startOffset);
				layoutChanged = true;
				break;

			case 5: // end block
				// Looks ahead for a flush-block marker; without one the method returns before the
				// trim, clear and list steps, leaving the whole queue in place.
				int waitIndex = index + 1;
				boolean hasEndBlock = false;
				while (waitIndex < count && !hasEndBlock) {
					Modification afterRange = modQueue.get(waitIndex);
					if (afterRange.type == 6)
						hasEndBlock = true;
					waitIndex ++;
				}
				if (!hasEndBlock)
					return newLayoutNeeded;
				break;

			case 4: // begin block
				int length = r.length;
				// Builds boxes for text added past the tree end: with a tree length of 100 and a
				// queued length of 150, offsets 100 to 150 are filled and marked; a length that is
				// not larger changes nothing.
				if (length > _documentLengthInTree) {
					_insertOperation.fill(this, _documentLengthInTree, length - _documentLengthInTree);
					_notWrapedRanges.add(_documentLengthInTree, length - _documentLengthInTree);
					invalidate = Math.min(invalidate, _documentLengthInTree);
					_documentLengthInTree = _documentBox.length();
					layoutChanged = true;
				}
				break;


			case 8: // refresh
				List<LayoutIterator> path = getPathToOffset(r.startOffset, null);

				// We get the table grid
				for (int li = 0, li_max = path.size(); li < li_max; li++) {
					LayoutElement p = path.get(li).peek();
					if (p instanceof TableGrid2) {
						((TableGrid2)p).setLastIndex(-1);
					}
				}

				break;

			case 3: // invalidate
				invalidate = Math.min(invalidate, r.startOffset);
				{
					_notWrapedRanges.add(r.startOffset, r.length);
				}
				break;

			case 6: break; // flush block
			case 7: break; // invalidate all
			}

		} // for


		// Drops pending spans past the tree end; with length 200, everything from 200 up to
		// Integer.MAX_VALUE is removed.
		_notWrapedRanges.remove(_documentLengthInTree, Integer.MAX_VALUE - _documentLengthInTree);

		_modificationQueue.clear();

		// Skipped when no entry lowered invalidate or when it sits at or past the tree end.
		if (invalidate < Integer.MAX_VALUE && _documentLengthInTree - invalidate > 0) {
			layoutChanged |= _updateListsOperation.updateLists(this, invalidate, _documentLengthInTree - invalidate);
		}

		if (layoutChanged)
			_statsUpdater.reset();

		return newLayoutNeeded;
	}

	/**
	 * The listener is read through the weak reference, so after it is collected, or after dispose,
	 * the call is skipped.
	 */
	private void notifyWrapped(int startWrapped, int endWrapped) {
		BoxesModelListener l = null;
		if (_listener != null) {
			l = _listener.get();
		}
		if (l != null)
			l.onRangeWrapped(startWrapped, endWrapped);
	}


	/**
	 * Descends from the document box, recording one iterator per level. next followed by previous
	 * peeks at the child and leaves the iterator where it was, and subtracting the iterator's text
	 * offset makes off relative to that child: offset 50 in a child starting at 40 continues as
	 * 10. remainingOffset receives the offset left inside the deepest element.
	 */
	@Override
	public synchronized List<LayoutIterator> getPathToOffset(int offset, IntHolder remainingOffset) {
		List<LayoutIterator> path = new ArrayList<LayoutIterator>();
		int off = offset;
		if (_documentBox != null) {
			LayoutElement documentBox = _documentBox;
			LayoutIterator iterator = null;
			while (true) {
				synchronized(documentBox) {
					iterator = documentBox.iteratorAtOffset(off);
					if (iterator != null && iterator.hasNext()) {
						// get the element, it will have to have the textOffset info
						path.add(iterator);
						LayoutElement child = iterator.next();
						iterator.previous();
						off -= iterator.getTextOffset();
						documentBox = child;
					}
					else
						break;
				}
			}
		}
		if (remainingOffset != null)
			remainingOffset._value = off;
		return path;
	}

	@Override
	public synchronized LayoutElement findBoxAt(int offset) {
		return super.findBoxAt(offset);
	}


	@Override
	public synchronized int measureRange(int start, int end, IntHolder heightRet)
	{
		return super.measureRange (start, end, heightRet);
	}

	@Override
	public synchronized int getRangeHeight(int start, int end)
	{
		return super.getRangeHeight (start, end);
	}

	/**
	 * Returns 0 for an empty tree and throws NotValidBoxException unless _notWrapedRanges reports
	 * start to end as free.
	 */
	@Override
	public synchronized int getMaxWidth(int start, int end) throws NotValidBoxException
	{
		assert(end >= start);

		if (_documentBox == null)
			return 0;
		if (!_notWrapedRanges.isFree (start, end - start))
			throw new NotValidBoxException();
		return super.getMaxWidth(start, end);
	}

	/**
	 * Sets rng to the span findRangeAt reports at the wrap position, or to an empty span there
	 * when it finds none; with a length of -1, start 300 and a tree length of 1000 give length
	 * 700.
	 */
	public synchronized void setValidRange(BlockLayout rng) {
		if (_notWrapedRanges.findRangeAt(_startWrappingPosition, rng)) {
			// a length of -1 means the range goes to the end of the document
			if (rng.getLength() == -1) {
				int startPos = rng.getStart();
				rng.set(startPos, _documentLengthInTree - startPos);
			}
		}
		else {
			rng.set(_startWrappingPosition, 0);
		}

		if (DebugFlags.DEBUG)
			Log.v("DocumentBoxesModel", "Valid range is " + rng.getStart() + " to " + rng.getEnd());
	}
	/**
	 * A negative length answers false; otherwise the answer is whether _notWrapedRanges reports
	 * the span as free.
	 */
	@Override
	public synchronized boolean isDetached(int start, int length) {
		if (length < 0)
			return false;
		return _notWrapedRanges.isFree(start, length);
	}

	/**
	 * The sticky height limit becomes twice the given height, so 800 gives 1600.
	 */
	public void setWrapPosition(int pos, int height) {
		_startWrappingPosition = pos;
		_screenHeightHint = height + height;
		if (_wrapper != null)
			_wrapper.onLayoutStart();
	}

	/**
	 * Exposes the queue monitor so callers can synchronize with the queue and WrapperThread.
	 */
	@Override
	public Object getOwnerBox() {
		return _validTreeSync;
	}

	public void debugDump() {
	}

	public WordCounter2 getStatsUpdater() {
		return _statsUpdater;
	}

	/**
	 * Externalizable is declared, but both directions fail with NotSerializableException after a
	 * debug assertion.
	 */
	@Override
	public void readExternal(ObjectInput in) throws NotSerializableException {
		DebugFlags.assertTrue(false);
		throw new NotSerializableException();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws NotSerializableException {
		DebugFlags.assertTrue(false);
		throw new NotSerializableException();
	}

	/**
	 * Queues a refresh entry, whose processing clears the last index of each table grid on the
	 * path to startOffset, and marks the span pending at once.
	 */
	@Override
	public void onRefresh(int startOffset, int length) {
		synchronized (_validTreeSync) {
			synchronized (this) {
				_notWrapedRanges.add(startOffset, length);
			}
			{
				Modification r = new Modification();
				r.type = 8; // refresh
				r.startOffset = startOffset;
				r.length = length;
				_modificationQueue.add(r);
				if (_groupNotifyCount == 0 ) {
					notifyWrapper();
				}
			}
		}
	}

	/**
	 * We invalidate all the boxes containing a text range starting at <code>offset</code>
	 * @param offset
	 */
	private void refreshBoxesAt(int offset) {

		// if we need to generate new cell, we refresh the cell
		List<LayoutIterator> path = getPathToOffset(offset, null);
		// Walks from the deepest level upward; each table grid on the path has its last index
		// cleared and its whole length, starting at the iterator's text offset, marked pending.
		for (int li = path.size() - 1; li >= 0;  li--) {
			LayoutIterator i = path.get(li);
			LayoutElement p = i.peek();
			if (p instanceof TableGrid2) {
				((TableGrid2)p).setLastIndex(-1);
				_notWrapedRanges.add(i.getTextOffset(), ((TableGrid2)p).length());
			}
		}

	}
}
