/*
 * Counts words and paragraphs of a document, or of a character range, on a worker thread and
 * reports progress to a listener. start() creates a ScanTask on its own thread, and reset() and
 * setListener() request scans by setting deadline; the task waits on the shared WordCounter's
 * monitor until that time arrives. The task then feeds list labels and paragraph text into the
 * counter, closes each paragraph, and calls the listener about every 2000 characters and when the
 * scan ends. Setting a new deadline mid-scan restarts the scan, and the thread exits once stop()
 * or a later start() replaces its task.
 */
package com.fenlerel.office.word;

import android.os.SystemClock;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ListLevelProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxMaster;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.ListLevelInfo;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;

import java.util.List;

public class BackgroundTextScanner {
	public static interface ScanListener {
		void onScanProgress(WordCounter sink, BackgroundTextScanner scanner);
	}

	private final ElementRangeSink _document;
	private final DocumentBoxMaster boxesModel;

	/**
	 * Holds the counts, and its monitor guards deadline, listener and scanTask; the worker waits
	 * on it, and setDeadline and stop wake it with notifyAll.
	 */
	private final WordCounter sink = new WordCounter();
	/**
	 * A value of -1 means no scan is pending; any value of 0 or more is the elapsedRealtime at
	 * which the next scan may begin, and the worker sets it back to -1 as it starts.
	 */
	private long deadline;
	private ScanListener listener;
	/**
	 * Only the thread whose task is still stored here keeps running, so stop() or another start()
	 * makes an older thread return at its next check.
	 */
	private ScanTask scanTask;
	int startPosition = 0;
	/**
	 * Integer.MAX_VALUE leaves the range open; the scan clamps it to the document length.
	 */
	int endPosition = Integer.MAX_VALUE;
	/**
	 * When true, the scan stops itself after one pass and replaces the section and paragraph
	 * counts with countElements results.
	 */
	boolean ranged = false;


	public BackgroundTextScanner(ElementRangeSink document, DocumentBoxMaster boxesModel) {
		_document = document;
		this.boxesModel = boxesModel;
	}


	public BackgroundTextScanner(ElementRangeSink document, DocumentBoxMaster boxesModel, int startPosition, int endPosition) {
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		ranged = true;
		_document = document;
		this.boxesModel = boxesModel;
	}


	class ScanTask implements Runnable {
		@Override
		public void run() {
			WordCounter sink = BackgroundTextScanner.this.sink;
			for ( ; ; ) {
				synchronized (sink) {
					// wait until a scan is requested
					for ( ; ; ) {
						// A task that has been replaced or stopped returns here without touching
						// the counter again.
						if (this != scanTask)
							return;
						if (deadline >= 0) {
							break;
						}
						try {
							sink.wait();
						} catch (InterruptedException e) {
						}
					}
					// then until its deadline has passed
					for ( ; ; ) {
						if (this != scanTask)
							return;
						long now = SystemClock.elapsedRealtime();
						if (now >= deadline) break;
						try {
							sink.wait(deadline - now);
						} catch (InterruptedException e) {
						}
					}
					// Clearing deadline before scanning lets a request made during the scan be
					// seen as deadline >= 0, which aborts and restarts the pass.
					deadline = -1;
					sink.reset();
				}

				notifyListener();

				try {
					ParagraphPropertiesReader ppr = new ParagraphPropertiesReader();
					// Clamped per pass, so a document that has shrunk since construction is not
					// read past its end.
					int endPosition = Math.min(BackgroundTextScanner.this.endPosition, _document.getLength());
					DocumentModel model = _document.getTextModel();

					// Characters left before the next progress callback; text is read in chunks no
					// longer than this.
					int remainingInNode = 2000;

					int i = startPosition;
					while (i < endPosition) {

						final int paragraphLen = _document.getElementLength(i, ElementPropertiesType.paragraphProperties);
						final int sectionLen = _document.getElementLength(i, ElementPropertiesType.sectionProperties);

						synchronized (sink) {
							if (this != scanTask)
								return;
							// This break and the ones below only leave the inner loop; the check
							// after the paragraph leaves the paragraph loop, and the final block
							// restarts the outer loop.
							if (deadline >= 0)
								break;

							sink.resetParagraphChars();
						}

						ppr.update(model, _document, i);
						ListLevelProperties listLevelProps = ppr.getListLevels();
						if (listLevelProps != null) {
							String propertyText = getPropertyText(ppr);
							int propertyAlignment = listLevelProps.getSuffixChar();
							synchronized (sink) {
								if (this != scanTask)
									return;
								if (deadline >= 0)
									break;

								sink.addBlock(propertyText, propertyAlignment);
							}
							remainingInNode -= propertyText.length();
							if (remainingInNode <= 0) {
								// A label can push the budget below zero; the overshoot is carried
								// over, e.g. 100 left minus a 150-character label gives -50, then
								// -50 % 2000 + 2000 = 1950.
								remainingInNode = remainingInNode % 2000 + 2000;
								notifyListener();
							}
						}

						// Stops one character short of the paragraph's end, so its last character
						// is never passed to addText; i++ below steps over it.
						int en = Math.min(endPosition, i + paragraphLen - 1);
						while (i < en) {
							int len = Math.min(en - i, remainingInNode);
							CharSequence seq = _document.getText(i, len);

							synchronized (sink) {
								if (this != scanTask)
									return;
								if (deadline >= 0)
									break;

								sink.addText(seq);
							}

							remainingInNode -= len;
							if (remainingInNode == 0) {
								remainingInNode = 2000;

								notifyListener();
							}

							i += len;
						}

						synchronized (sink) {
							if (this != scanTask)
								return;
							if (deadline >= 0)
								break;
							// A paragraph whose element length equals the section's at the same
							// position adds one to the other count.
							if (sectionLen == paragraphLen) {
								sink.setOtherCount(sink.getOtherCount() + 1);
							}
							sink.endParagraph();
						}
						i++;
					}

					synchronized (sink) {
						if (this != scanTask)
							return;
						// a new scan was requested meanwhile: start over
						if (deadline >= 0)
							continue;
						sink.finish();
						if (ranged) {
							sink.setOtherCount(countElements(ElementPropertiesType.sectionProperties));
							sink.setParagraphCount(countElements(ElementPropertiesType.paragraphProperties));
							notifyListener();
							stop();
						}
					}
					notifyListener();
				} catch (Throwable t) {
					if (DebugFlags.DEBUG) {
						t.printStackTrace();
					}
					synchronized (sink) {
						if (deadline < 0) {
							// After a failure the scan is retried at once, unless a request is
							// already pending.
							setDeadline(0);
						}
					}
				}
			}
		}
	}

	/**
	 * Counts element starts after the first element that fall before endPosition; with three
	 * paragraphs of length 5, start 0 and end 15, positions 5 and 10 are counted and 15 is not,
	 * giving 2.
	 */
	private long countElements(ElementPropertiesType elemenType){
		int i = startPosition;
		long count = 0;
		int position = i + _document.getElementLength(i, elemenType);
		while(position < endPosition){
			count++;
			position += _document.getElementLength(position, elemenType);
		}
		return count;
	}

	/**
	 * Looks up the layout node at the paragraph's start and, when it is a kind-0 node with level
	 * data, formats the list label; any other case yields an empty string, which adds nothing to
	 * the counter.
	 */
	private String getPropertyText(ParagraphPropertiesReader ppr) {
		List<NodeIterator> nodeIters = boxesModel.getBoxPath(ppr.getStartIndex(), null);
		NodeIterator iter;
		LayoutNode node;
		int cellCount = nodeIters.size();
		if (cellCount > 0
				&& ((iter = nodeIters.get(cellCount - 1)).hasNext())
				&& ((node = iter.peek()).getKind() == 0)) {
			ListLevelInfo llInfo = ((SimpleLayoutNode) node).getLevelData();
			if (llInfo != null) {
				String formatLabel = ListNumberFormatter.formatLabel(_document.getTextModel(), llInfo, ppr);
				if (formatLabel != null)
					return formatLabel;
			}
		}
		return "";
	}

	private void setDeadline(long timeout) {
		// Negative timeouts are rejected because negative deadline values mean idle.
		assert timeout >= 0;
		synchronized (sink) {
			this.deadline = SystemClock.elapsedRealtime() + timeout;
			sink.notifyAll();
		}
	}

	/**
	 * The listener is read under the lock but called outside it, so a callback can block or call
	 * back into this scanner without holding the monitor.
	 */
	private void notifyListener() {
		ScanListener listener;
		synchronized (sink) {
			listener = this.listener;
		}
		if (listener != null) {
			listener.onScanProgress(sink, this);
		}
	}

	public WordCounter getSink() {
		return sink;
	}

	public boolean isRanged() {
		return ranged;
	}

	public void setListener(ScanListener listener) {
		synchronized (sink) {
			this.listener = listener;
			// Attaching a listener while a scan is pending moves it forward to run now.
			if (listener != null && deadline >= 0)
				setDeadline(0);
		}
	}

	public void reset() {
		synchronized (sink) {
			// Without a listener the rescan is delayed by ten seconds; with one it runs at once.
			setDeadline(listener == null ? 10 * 1000 : 0);
		}
	}

	public void start() {
		ScanTask task = new ScanTask();
		synchronized (sink) {
			scanTask = task;
			setDeadline(0);
		}
		// The task is stored and the deadline set before the thread starts, so the first pass
		// begins without waiting.
		new Thread(task).start();
	}

	public void stop() {
		synchronized (sink) {
			scanTask = null;
			sink.notifyAll();
		}
	}
}
