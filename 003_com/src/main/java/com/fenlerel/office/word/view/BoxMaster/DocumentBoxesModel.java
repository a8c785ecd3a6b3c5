/*
 * Keeps a tree of layout boxes in step with a document model, using a background thread. Document
 * callbacks record each edit as a ModificationEntry in _modificationQueue and mark the affected
 * text in _notWrapedRanges. Unless a change group is open, they then wake the WrapperThread. On
 * each pass the thread lays out one chunk of the unwrapped span nearest _startWrappingPosition
 * through _wrapper.createBox, then drains the queue through applyModifications, and it sleeps when
 * it has nothing to do. _validTreeSync guards the queue and the thread flags, and the instance
 * monitor guards the tree and the span list; methods here that take both take _validTreeSync
 * first.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.util.Log;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.BackgroundTextScanner;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.TextChangeListener;
import com.fenlerel.office.word.view.Base.LayoutResult;
import com.fenlerel.office.word.view.pageView.LayoutModel;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.TableLayout;

import java.io.Externalizable;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DocumentBoxesModel extends DocumentBoxMaster implements TextChangeListener, Externalizable {
   /**
    * Created in the constructor over the facade, reset whenever applied modifications touched the
    * tree, and stopped and set to null by dispose, so getStatsUpdater returns null after disposal.
    */
   private BackgroundTextScanner _statsUpdater;
   /**
    * Written only while _validTreeSync is held and drained by applyModifications on the wrapper
    * thread; textInserted and textDeleted keep insert and delete entries in offset order by
    * shifting the entries that follow a new one.
    */
   ArrayList<DocumentBoxesModel.ModificationEntry> _modificationQueue;
   /**
    * Text not yet laid out, in current document offsets; read and written under the instance
    * monitor.
    */
   protected SpanList _notWrapedRanges;
   /**
    * Volatile because setWrappingPosition writes these hints without a lock while the wrapper
    * thread reads them.
    */
   volatile int _startWrappingPosition;
   /**
    * Twice the screen height last given to setWrappingPosition; the thread passes it to createBox
    * as maxEndOffset when the wrapping position lies inside the chosen span.
    */
   volatile int _screenHeightHint;
   /**
    * Lock and wait/notify condition shared by the callbacks, pauseWrapper, resumeWrapper and the
    * wrapper thread; getBoxMaster hands it out.
    */
   Object _validTreeSync;
   /**
    * Depth of open change groups; while it is above zero, new entries do not wake the wrapper.
    */
   int _groupNotifyCount;
   private BoxFiller _insertOperation;
   private BoxRemover _deleteOperation;
   private NumberingUpdater _updateListsOperation;
   protected WrapperThread _thread;
   /**
    * Set to false only by dispose; once false, the wrapper thread returns the next time it checks.
    */
   boolean _running;
   /**
    * True while the wrapper thread is in a pass; pauseWrapper waits for it to drop to false.
    */
   boolean _wrapperRunning;
   /**
    * Request for the thread to park; the thread sets it itself when a pass finds no work, and
    * resumeWrapper clears it.
    */
   boolean _wrapperStop;
   protected LayoutModel _pages;
   /**
    * A weak reference, so this model does not keep the listener reachable; dispose sets it to
    * null.
    */
   protected WeakReference<Listener> _listener;

   @Override
   public ElementRangeSink getDocument() {
      return this._document;
   }

   /**
    * Registers with the document before queuing the initial length entry, so no edit falls between
    * the two. While the document reports it is still loading, no length entry is queued here.
    * _wrapperStop starts false, so the thread's first pass runs at once and applies whatever is
    * queued.
    */
   public DocumentBoxesModel(DocumentModel document, ElementRangeSink facade, TableLayoutBase wrapper, DocumentBoxesModel.Listener l, LayoutModel pages) {
      super(document, facade, wrapper);
      this._modificationQueue = new ArrayList();
      this._notWrapedRanges = new SpanList();
      this._startWrappingPosition = 0;
      this._screenHeightHint = 800;
      this._validTreeSync = new Object();
      this._groupNotifyCount = 0;
      this._insertOperation = new BoxFiller();
      this._deleteOperation = new BoxRemover();
      this._updateListsOperation = new NumberingUpdater();
      this._running = true;
      this._wrapperRunning = false;
      this._wrapperStop = false;
      this._pages = pages;
      this._listener = new WeakReference(l);
      this._document.addListener(this);
      if (!document.isStateLoading()) {
         this.documentLengthChanged();
      }

      this._statsUpdater = new BackgroundTextScanner(facade, this);
      this._thread = new DocumentBoxesModel.WrapperThread();
      this._thread.start();
      this._statsUpdater.start();
   }

   /**
    * Clears the stop request and wakes every waiter on _validTreeSync, including a wrapper thread
    * parked in its stop loop.
    */
   private void resumeWrapper() {
      synchronized(this._validTreeSync) {
         this._wrapperStop = false;
         this._validTreeSync.notifyAll();
      }
   }

   /**
    * Sets the stop request and calls relayout, then blocks until the thread reports it is not
    * running. wait releases _validTreeSync, so callers that already hold it do not deadlock. If
    * the thread has already exited, _wrapperRunning is false and this returns at once. Interrupts
    * are ignored and the wait resumes.
    */
   private void pauseWrapper() {
      synchronized(this._validTreeSync) {
         this._wrapperStop = true;
         this._wrapper.relayout();
      }

      synchronized(this._validTreeSync) {
         while(this._wrapperRunning) {
            try {
               this._validTreeSync.wait();
            } catch (InterruptedException e) {
            }
         }
      }
   }

   /**
    * Applies the queue in order and returns whether the box tree changed. It also tracks the
    * lowest offset at which the tree changed, so numbering is refreshed from there to the end of
    * the tree. Because treeModified is cumulative, once one entry modifies the tree, every later
    * insert or delete also lowers that offset. For example, an insert at 10 followed by a delete
    * at 4, both modifying the tree, refreshes numbering from 4.
    */
   private synchronized boolean applyModifications() {
      ArrayList queue = this._modificationQueue;
      int n = queue.size();
      // Set whenever the tree was touched at all; it triggers the stats scanner reset at the end.
      boolean templyTreeChange = false;
      int minTreeChangePos = Integer.MAX_VALUE;
      boolean treeModified = false;

      for(int i = 0; i < n; ++i) {
         DocumentBoxesModel.ModificationEntry entry = (DocumentBoxesModel.ModificationEntry)queue.get(i);
         switch(entry.type) {
         case 1:
            if (this._pages != null) {
               this._pages.insertRange(entry.startOffset, entry.length);
            }

            this._insertOperation.reset(this, entry.startOffset, entry.length);
            templyTreeChange = true;
            // When the inserted text lies in a table cell, the tables on the path are reset and
            // their ranges are queued for layout again.
            if (this._insertOperation.containsCell) {
               this.invalidateBoxesAt(entry.startOffset);
            }

            this._documentLengthInTree = this._documentBox.length();
            treeModified |= this._insertOperation.modified;
            // When the filler reports atStart and a character precedes the insertion, that single
            // preceding character is also marked for layout.
            if (this._insertOperation.atStart && entry.startOffset > 0) {
               this._notWrapedRanges.addSpan(entry.startOffset - 1, 1);
            }

            // Marks from the paragraph start to the end of the insert; for example, paragraphStart
            // 40 with an insert of 5 at 50 marks 15 characters from 40.
            if (this._insertOperation.containsCell && this._insertOperation.paragraphStart != -1) {
               this._notWrapedRanges.addSpan(this._insertOperation.paragraphStart, entry.startOffset + entry.length - this._insertOperation.paragraphStart);
            }

            minTreeChangePos = treeModified ? Math.min(minTreeChangePos, entry.startOffset) : minTreeChangePos;
            break;
         case 2:
            if (this._pages != null) {
               // The page model can also report the deletion as a tree change.
               treeModified |= this._pages.deleteRange(entry.startOffset, entry.length);
            }

            this._deleteOperation.removeRange(this, entry.startOffset, entry.length);
            templyTreeChange = true;
            if (this._deleteOperation.tableTouched) {
               this.invalidateBoxesAt(entry.startOffset);
            }

            this._documentLengthInTree = this._documentBox.length();
            treeModified |= this._deleteOperation.changed;
            if (treeModified) {
               minTreeChangePos = Math.min(minTreeChangePos, entry.startOffset);
            }
            break;
         case 3:
            minTreeChangePos = Math.min(minTreeChangePos, entry.startOffset);
            this._notWrapedRanges.addSpan(entry.startOffset, entry.length);
            break;
         // Only grows the tree, filling it up to the document length. With a tree of 100 and a
         // document of 130, it inserts 30 at 100 and marks 100 to 130. A shorter or equal length
         // does nothing.
         case 4:
            int fileSize = entry.length;
            if (fileSize > this._documentLengthInTree) {
               this._insertOperation.reset(this, this._documentLengthInTree, fileSize - this._documentLengthInTree);
               this._notWrapedRanges.addSpan(this._documentLengthInTree, fileSize - this._documentLengthInTree);
               minTreeChangePos = Math.min(minTreeChangePos, this._documentLengthInTree);
               this._documentLengthInTree = this._documentBox.length();
               templyTreeChange = true;
            }
            break;
         case 5:
            int j;
            boolean groupfound = false;

            // Scans ahead for the first group-end entry after this one; when one is found, control
            // falls through to the break below.
            for(j = i + 1; j < n && !groupfound; ++j) {
               groupfound |= ((DocumentBoxesModel.ModificationEntry)queue.get(j)).type == 6;
            }

            // the group is still open: leave the queue as it is until it ends
            if (!groupfound) {
               return treeModified;
            }
         // Group ends and invalidate-all need no tree work here; invalidateAll already marked its
         // spans.
         case 6:
         case 7:
            break;
         case 8:
            // Clears the anchor index of every table on the box path at the changed offset.
            List<NodeIterator> path = this.getBoxPath(entry.startOffset, (IntRef)null);

            for(int k = 0; k < path.size(); ++k) {
               NodeIterator iterator = path.get(k);
               LayoutNode node = iterator.peek();
               if (node instanceof TableLayout) {
                  ((TableLayout)node).setAnchorIndex(-1);
               }
            }
         }
      }

      // Drops marked spans that now lie beyond the end of the tree, for example after a deletion
      // shortened it.
      this._notWrapedRanges.removeRange(this._documentLengthInTree, Integer.MAX_VALUE - this._documentLengthInTree);
      this._modificationQueue.clear();
      // Numbering is refreshed only when the lowest change lies inside the tree; the refresh can
      // itself count as a tree change.
      if (minTreeChangePos < Integer.MAX_VALUE && this._documentLengthInTree - minTreeChangePos > 0) {
         templyTreeChange |= this._updateListsOperation.refreshNumbering(this, minTreeChangePos, this._documentLengthInTree - minTreeChangePos);
      }

      if (templyTreeChange) {
         this._statsUpdater.reset();
      }

      return treeModified;
   }

   /**
    * Skips the call when the listener reference has been cleared by dispose or the listener has
    * been collected.
    */
   private void notifyRangeValid(int start, int limit) {
      Listener l = null;
      if (this._listener != null) {
         l = this._listener.get();
      }

      if (l != null) {
         l.onValidRangeChanged(start, limit);
      }

   }

   /**
    * Walks the box path from the innermost node outwards. It resets each table it finds and marks
    * the table's length for layout, starting at that iterator's offset.
    */
   private void invalidateBoxesAt(int removeAt) {
      List<NodeIterator> iterators = this.getBoxPath(removeAt, (IntRef)null);

      for(int j = iterators.size() - 1; j >= 0; --j) {
         NodeIterator it = iterators.get(j);
         LayoutNode node = it.peek();
         if (node instanceof TableLayout) {
            ((TableLayout)node).setAnchorIndex(-1);
            this._notWrapedRanges.addSpan(it.getOffset(), ((TableLayout)node).length());
         }
      }

   }

   @Override
   public void documentLengthChanged() {
      synchronized(this._validTreeSync) {
         DocumentBoxesModel.ModificationEntry entry = new DocumentBoxesModel.ModificationEntry();
         entry.type = 4;
         entry.length = this._document.getLength();
         this._modificationQueue.add(entry);
         if (this._groupNotifyCount == 0) {
            this.resumeWrapper();
         }

      }
   }

   @Override
   public void changeStarted() {
      synchronized(this._validTreeSync) {
         this.pauseWrapper();
         DocumentBoxesModel.ModificationEntry entry = new DocumentBoxesModel.ModificationEntry();
         entry.type = 5;
         this._modificationQueue.add(entry);
         ++this._groupNotifyCount;
      }
   }

   @Override
   public void changeFinished() {
      synchronized(this._validTreeSync) {
         DocumentBoxesModel.ModificationEntry entry = new DocumentBoxesModel.ModificationEntry();
         entry.type = 6;
         this._modificationQueue.add(entry);
         --this._groupNotifyCount;
         if (this._groupNotifyCount == 0) {
            this.resumeWrapper();
         }
      }

   }

   @Override
   public synchronized int moveByOffset(int offset, int delta, IntRef outNewOffset) throws NotValidBoxException {
      return super.moveByOffset(offset, delta, outNewOffset);
   }

   @Override
   public void dispose() {
      synchronized(this._validTreeSync) {
         this._running = false;
         this.pauseWrapper();
         this._validTreeSync.notifyAll();
      }

      this._document.removeListener(this);
      this._listener = null;
      this._statsUpdater.stop();
      this._statsUpdater = null;
      synchronized(this) {
         super.dispose();
      }
   }

   /**
    * Marks the whole current tree for layout and queues a type 7 entry. The entry makes the thread
    * drain the queue and then start wrapping again.
    */
   public void invalidateAll() {
      synchronized(this._validTreeSync) {
         this.pauseWrapper();
         synchronized(this) {
            this._notWrapedRanges.addSpan(0, this._documentLengthInTree);
         }

         DocumentBoxesModel.ModificationEntry entry = new DocumentBoxesModel.ModificationEntry();
         entry.type = 7;
         this._modificationQueue.add(entry);
         if (this._groupNotifyCount == 0) {
            this.resumeWrapper();
         }

      }
   }

   @Override
   public Object getBoxMaster() {
      return this._validTreeSync;
   }

   public void logDebugState() {
   }

   public BackgroundTextScanner getStatsUpdater() {
      return this._statsUpdater;
   }

   @Override
   public void textInserted(int startOffset, int length) {
      boolean newEntryAdded = false;
      synchronized(this._validTreeSync) {
         synchronized(this) {
            this._notWrapedRanges.insertAndShift(startOffset, length);
         }

         ArrayList queue = this._modificationQueue;
         int n = queue.size();

         for(int i = 0; i < n; ++i) {
            DocumentBoxesModel.ModificationEntry entry = (DocumentBoxesModel.ModificationEntry)queue.get(i);
            if (entry.type == 1) {
               // The strict comparison means an insertion exactly at an entry's end (15 in the
               // example) still extends that entry.
               if (entry.startOffset + entry.length < startOffset) {
                  continue;
               }

               if (entry.startOffset <= startOffset && startOffset <= entry.startOffset + entry.length) {
                  assert !newEntryAdded;

                  entry.length += length;
                  newEntryAdded = true;
                  continue;
               }

               assert startOffset < entry.startOffset;

               if (!newEntryAdded) {
                  DocumentBoxesModel.ModificationEntry newEntry = new DocumentBoxesModel.ModificationEntry();
                  newEntry.type = 1;
                  newEntry.startOffset = startOffset;
                  newEntry.length = length;
                  queue.add(i, newEntry);
                  ++n;
                  ++i;
                  newEntryAdded = true;
               }

               entry.startOffset += length;
            } else if (entry.type == 2 && entry.startOffset > startOffset) {
               if (!newEntryAdded) {
                  DocumentBoxesModel.ModificationEntry newEntry = new DocumentBoxesModel.ModificationEntry();
                  newEntry.type = 1;
                  newEntry.startOffset = startOffset;
                  newEntry.length = length;
                  queue.add(i, newEntry);
                  ++n;
                  ++i;
                  newEntryAdded = true;
               }

               entry.startOffset += length;
            }
         }

         // No later entry was found, so the insert is appended.
         if (!newEntryAdded) {
            DocumentBoxesModel.ModificationEntry newEntry = new DocumentBoxesModel.ModificationEntry();
            newEntry.type = 1;
            newEntry.startOffset = startOffset;
            newEntry.length = length;
            queue.add(newEntry);
         }

         if (this._groupNotifyCount == 0) {
            this.resumeWrapper();
         }

      }
   }

   @Override
   public void textDeleted(int startOffset, int length) {
      boolean newEntryAdded = false;
      synchronized(this._validTreeSync) {
         // At offset 0 there is no preceding character, so the two-character mark starts at 0.
         int sensitivePos_a = startOffset > 0 ? startOffset - 1 : startOffset;
         synchronized(this) {
            this._notWrapedRanges.addSpan(sensitivePos_a, 2);
         }

         ArrayList queue = this._modificationQueue;
         int n = queue.size();

         for(int i = 0; i < n; ++i) {
            DocumentBoxesModel.ModificationEntry entry = (DocumentBoxesModel.ModificationEntry)queue.get(i);
            if (entry.type == 1) {
               // A queued insert that ends at or before the deletion start is unaffected.
               if (entry.startOffset + entry.length <= startOffset) {
                  continue;
               }

               if (startOffset + length <= entry.startOffset) {
                  if (!newEntryAdded) {
                     DocumentBoxesModel.ModificationEntry newEntry = new DocumentBoxesModel.ModificationEntry();
                     newEntry.type = 2;
                     newEntry.startOffset = startOffset;
                     newEntry.length = length;
                     queue.add(i, newEntry);
                     ++n;
                     ++i;
                     newEntryAdded = true;
                  }

                  entry.startOffset -= length;
                  continue;
               }

               assert !newEntryAdded;

               assert false;
            } else if (entry.type == 2 && entry.startOffset > startOffset) {
               // A later queued delete shifts left only when the deleted range ends strictly
               // before it.
               if (startOffset + length < entry.startOffset) {
                  if (!newEntryAdded) {
                     DocumentBoxesModel.ModificationEntry newEntry = new DocumentBoxesModel.ModificationEntry();
                     newEntry.type = 2;
                     newEntry.startOffset = startOffset;
                     newEntry.length = length;
                     queue.add(i, newEntry);
                     ++n;
                     ++i;
                     newEntryAdded = true;
                  }

                  entry.startOffset -= length;
                  continue;
               }

               assert !newEntryAdded;

               assert false;
            }
         }

         if (!newEntryAdded) {
            DocumentBoxesModel.ModificationEntry newEntry = new DocumentBoxesModel.ModificationEntry();
            newEntry.type = 2;
            newEntry.startOffset = startOffset;
            newEntry.length = length;
            queue.add(newEntry);
         }

         if (this._groupNotifyCount == 0) {
            this.resumeWrapper();
         }

      }
   }

   @Override
   public void rangeChanged(int startOffset, int length) {
      synchronized(this._validTreeSync) {
         synchronized(this) {
            this._notWrapedRanges.addSpan(startOffset, length);
         }

         DocumentBoxesModel.ModificationEntry entry = new DocumentBoxesModel.ModificationEntry();
         entry.type = 3;
         entry.startOffset = startOffset;
         entry.length = length;
         this._modificationQueue.add(entry);
         if (this._groupNotifyCount == 0) {
            this.resumeWrapper();
         }

      }
   }

   @Override
   public void paragraphsChanged(int startOffset, int length) {
      synchronized(this._validTreeSync) {
         synchronized(this) {
            this._notWrapedRanges.addSpan(startOffset, length);
         }

         DocumentBoxesModel.ModificationEntry entry = new DocumentBoxesModel.ModificationEntry();
         entry.type = 8;
         entry.startOffset = startOffset;
         entry.length = length;
         this._modificationQueue.add(entry);
         if (this._groupNotifyCount == 0) {
            this.resumeWrapper();
         }

      }
   }

   /**
    * Asks the span list to locate the wrapping position and fill r. A length of -1 left in r is
    * replaced by the rest of the tree; for example, start 120 in a tree of 500 gives length 380.
    * If locate reports nothing, r becomes an empty range at the wrapping position.
    */
   public synchronized void fillValidRange(LayoutResult r) {
      if (this._notWrapedRanges.locate(this._startWrappingPosition, r)) {
         if (r.getLength() == -1) {
            int start = r.getStart();
            r.set(start, this._documentLengthInTree - start);
         }
      } else {
         r.set(this._startWrappingPosition, 0);
      }

      if (DebugFlags.DEBUG) {
         Log.v("DocumentBoxesModel", "Valid range is " + r.getStart() + " to " + r.getEnd());
      }
   }

   @Override
   public synchronized int getRangeHeight(int startOffset, int maxLength) {
      return super.getRangeHeight(startOffset, maxLength);
   }

   @Override
   public synchronized boolean isDetached(int offset, int length) {
      // A negative length always gives false; otherwise the span list decides.
      return length < 0 ? false : this._notWrapedRanges.isFree(offset, length);
   }

   /**
    * Stores twice the screen height, so 900 becomes 1800. Both fields are written without a lock,
    * and relayout is called only when a wrapper exists.
    */
   public void setWrappingPosition(int position, int screenHeight) {
      this._startWrappingPosition = position;
      this._screenHeightHint = 2 * screenHeight;
      if (this._wrapper != null) {
         this._wrapper.relayout();
      }

   }

   @Override
   void onRangeChanged(int start, int end) {
      this._notWrapedRanges.addSpan(start, end);
   }

   @Override
   public synchronized List<NodeIterator> getBoxPath(int offset, IntRef outBoxStart) {
      List<NodeIterator> iterators = new ArrayList();
      if (this._documentBox != null) {
         LayoutNode curNode = this._documentBox;

         while(true) {
            synchronized(curNode) {
               NodeIterator iterator = curNode.cursorAt(offset);
               if (iterator == null || !iterator.hasNext()) {
                  break;
               }

               iterators.add(iterator);
               LayoutNode nextNode = iterator.next();
               iterator.previous();
               offset -= iterator.getOffset();
               curNode = nextNode;
            }
         }
      }

      if (outBoxStart != null) {
         outBoxStart._value = offset;
      }

      return iterators;
   }

   @Override
   public void readExternal(ObjectInput input) throws NotSerializableException {
      DebugFlags.assertTrue(false);
      throw new NotSerializableException();
   }

   @Override
   public synchronized LayoutNode getBoxAt(int offset) {
      return super.getBoxAt(offset);
   }

   @Override
   public void writeExternal(ObjectOutput output) throws NotSerializableException {
      DebugFlags.assertTrue(false);
      throw new NotSerializableException();
   }

   /**
    * Both methods are called on the wrapper thread; onQueueEmpty is called while _validTreeSync is
    * held.
    */
   public interface Listener {
      void onValidRangeChanged(int start, int limit);

      void onQueueEmpty();
   }

   // type: 1 insert, 2 delete, 3 range changed, 4 document length, 5 group begin,
   // 6 group end, 7 invalidate all, 8 table changed
   static class ModificationEntry {
      /**
       * For type 4 the length field holds the document length and startOffset is unused; types 5,
       * 6 and 7 carry only their type.
       */
      int type;
      int startOffset;
      int length;
   }

   class WrapperThread extends Thread {
      /**
       * Each loop first parks while a stop is requested and returns once disposed. Next it lays
       * out one chunk if the tree is current, then applies queued edits, and finally requests its
       * own stop if the pass did nothing.
       */
      @Override
      public void run() {
         // Starts true and is passed to createBox; it is raised when the wrapper reports dirty or
         // modifications changed the tree, and cleared once the valid limit reaches the tree end.
         boolean endMassChange = true;
         // true once the queued modifications have been applied and wrapping may continue
         boolean treeValid = false;

         try {
            // Runs at low priority; a failure to set it is printed and otherwise ignored.
            this.setPriority(2);
         } catch (Throwable e) {
            e.printStackTrace();
         }

         while(true) {
            synchronized(DocumentBoxesModel.this._validTreeSync) {
               // Each time it parks, it reports not running and notifies, which releases
               // pauseWrapper; during disposal it leaves the loop instead of waiting.
               while(DocumentBoxesModel.this._wrapperStop) {
                  DocumentBoxesModel.this._wrapperRunning = false;
                  DocumentBoxesModel.this._validTreeSync.notifyAll();
                  if (!DocumentBoxesModel.this._running) {
                     break;
                  }

                  try {
                     DocumentBoxesModel.this._validTreeSync.wait();
                  } catch (Throwable ex) {
                  }
               }

               if (!DocumentBoxesModel.this._running) {
                  DocumentBoxesModel.this._wrapperRunning = false;
                  DocumentBoxesModel.this._validTreeSync.notifyAll();
                  return;
               }

               DocumentBoxesModel.this._wrapperRunning = true;
            }

            synchronized(DocumentBoxesModel.this._validTreeSync) {
               // Pending edits make the tree stale, so layout is skipped until they have been
               // applied.
               if (!DocumentBoxesModel.this._modificationQueue.isEmpty()) {
                  treeValid = false;
               }
            }

            // set when nothing was done in this pass, so the thread goes to sleep
            boolean idle;
            if (treeValid) {
               Span span;
               synchronized(DocumentBoxesModel.this) {
                  span = DocumentBoxesModel.this._notWrapedRanges.findNearestSpan(DocumentBoxesModel.this._startWrappingPosition);
               }
               // With no span left to wrap, treeValid drops to false, and only a later drained
               // queue sets it back to true.
               if (span != null && span.getLength() > 0) {
                  int start = DocumentBoxesModel.this._startWrappingPosition;
                  int chunk = span.getStart();
                  int chunkEnd = span.getEnd();
                  int maxEndOffset = Integer.MAX_VALUE;
                  // A start outside the span is clamped into it: with a span from 200 to 300,
                  // start 50 becomes 200 and start 400 becomes 299. Only a start inside the span
                  // gets the screen hint as its end bound.
                  if (!span.contains(start)) {
                     if (start < chunk) {
                        start = chunk;
                     }

                     if (start >= chunkEnd) {
                        start = chunkEnd - 1;
                     }
                  } else {
                     maxEndOffset = DocumentBoxesModel.this._screenHeightHint;
                  }

                  LayoutResult r = DocumentBoxesModel.this._wrapper.createBox(start, chunk, chunkEnd, maxEndOffset, DocumentBoxesModel.this._documentLengthInTree, span.isSticky(), endMassChange);
                  synchronized(DocumentBoxesModel.this) {
                     // The laid-out range is no longer marked for layout.
                     DocumentBoxesModel.this._notWrapedRanges.removeRange(r.getStart(), r.getLength());
                  }

                  endMassChange |= DocumentBoxesModel.this._wrapper.dirty;
                  int end = r.getEnd();
                  // During a mass change, everything from the chunk end to the tree end is marked
                  // again as a sticky span, so the rest is laid out in later passes.
                  if (endMassChange && end < DocumentBoxesModel.this._documentLengthInTree && DocumentBoxesModel.this._wrapper.canLayout()) {
                     synchronized(DocumentBoxesModel.this._validTreeSync) {
                        synchronized(DocumentBoxesModel.this) {
                           DocumentBoxesModel.this._notWrapedRanges.insertSpan(end, DocumentBoxesModel.this._documentLengthInTree - end, true);
                        }
                     }
                  }

                  int limit = r.getEnd();
                  // The reported limit is extended through findLimit; reaching the tree end clamps
                  // it there and ends the mass change.
                  if (endMassChange) {
                     synchronized(DocumentBoxesModel.this) {
                        limit = DocumentBoxesModel.this._notWrapedRanges.findLimit(limit);
                     }
                     if (limit >= DocumentBoxesModel.this._documentLengthInTree) {
                        limit = DocumentBoxesModel.this._documentLengthInTree;
                        endMassChange = false;
                     }
                  }

                  DocumentBoxesModel.this.notifyRangeValid(r.getStart(), limit);
                  if (DebugFlags.DEBUG) {
                     DocumentBoxesModel.this.logDebugState();
                  }

                  synchronized(DocumentBoxesModel.this._validTreeSync) {
                     DocumentBoxesModel.this._validTreeSync.notifyAll();
                     idle = false;
                  }
               } else {
                  idle = true;
                  treeValid = false;
               }
            } else {
               idle = true;
            }

            // Drains the queue; when it ends up empty, the listener is told and the tree is marked
            // current for the next pass.
            synchronized(DocumentBoxesModel.this._validTreeSync) {
               if (!DocumentBoxesModel.this._modificationQueue.isEmpty()) {
                  endMassChange |= DocumentBoxesModel.this.applyModifications();
                  if (DocumentBoxesModel.this._modificationQueue.isEmpty()) {
                     WeakReference<Listener> ref = DocumentBoxesModel.this._listener;
                     Listener l = ref != null ? ref.get() : null;
                     if (l != null) {
                        l.onQueueEmpty();
                     }

                     if (DebugFlags.DEBUG) {
                        DocumentBoxesModel.this.logDebugState();
                     }

                     idle = false;
                     treeValid = true;
                  } else {
                     treeValid = false;
                  }
               }

               // A pass with no work parks the thread until resumeWrapper clears the flag.
               if (idle) {
                  DocumentBoxesModel.this._wrapperStop = true;
               }
            }
         }
      }
   }
}
