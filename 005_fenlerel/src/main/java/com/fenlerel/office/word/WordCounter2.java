/*
 * Runs a counting pass over a document, or over an offset range in selection mode, on its own
 * thread and accumulates the results in a WordCounter. That stats object is also the lock and
 * wait/notify monitor guarding the listener, the current worker and wakeTime. start launches a
 * CountWorker that sleeps until wakeTime, resets stats and walks the text paragraph by paragraph,
 * feeding list labels and text chunks and notifying the listener about every 2000 characters.
 * reset reschedules a pass, which makes a running pass stop at its next check and begin again;
 * stop retires the worker, and a selection-mode pass stops itself once complete.
 */
package com.fenlerel.office.word;

import android.os.SystemClock;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ListLevelProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxesModel;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.ListInfo;

import java.util.List;

/**
 * Counts the document (or a range of it) in a background thread. The counts
 * themselves are kept in a WordCounter.
 */
public class WordCounter2 {

    /**
     * Current state
     */
    private final WordCounter stats = new WordCounter();

    /**
     * Guarded by the stats lock; WordCountDialog sets it in onStart and clears it in onStop.
     */
    private WordCountListener listener;

    /**
     * The live worker: any CountWorker that finds this field no longer equals itself returns,
     * which is how stop and a repeated start end an older thread.
     */
    private CountWorker worker;

    /**
     * Elapsed-realtime millis at which the next pass should begin, or -1 once a pass has claimed
     * it; any value >= 0 seen during a pass abandons that pass. It starts at 0, so a pass is
     * pending from construction.
     */
    private long wakeTime;

    private final DocumentModelCore _document;
    private final DocumentBoxesModel boxesModel;
    int startOffset = 0;
    int endOffset = Integer.MAX_VALUE;
    boolean selectionMode = false;

    public WordCounter2(DocumentModelCore doc, DocumentBoxesModel boxesModel) {
        _document = doc;
        this.boxesModel = boxesModel;
    }

    public WordCounter2(DocumentModelCore doc, DocumentBoxesModel boxesModel, int startOffset, int endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.selectionMode = true;
        _document = doc;
        this.boxesModel = boxesModel;
    }


    public WordCounter getStats() {
        return stats;
    }

    public void setListener(WordCountListener listener) {
        // Example: a reset with no listener sets wakeTime to now+10000; attaching a listener moves
        // it to now so the pass starts immediately.
        synchronized (stats) {
            // set listener
            this.listener = listener;
            // check if count requested hasn't been done yet
            // and start background count process for that
            if (listener != null && wakeTime >= 0) {
                // schedule counting 'next moment'
                scheduleWake(0);
            }
        }
    }

    public void start() {
        // worker is assigned under the lock before the thread starts, so the new thread's first
        // identity check passes.
        synchronized (stats) {
            worker = new CountWorker();
            scheduleWake(0);
        }
        new Thread(worker).start();
    }

    public void stop() {
        synchronized (stats) {
            // notifyAll wakes a worker waiting in run so it sees the cleared field and returns.
            worker = null;
            stats.notifyAll();
        }
    }

    private void notifyListener() {
        // The listener is copied under the lock and called after releasing it, so a slow callback
        // does not hold up setListener; calls made from inside a synchronized block still hold the
        // lock.
        WordCountListener l;
        synchronized (stats) {
            l = listener;
        }
        if (l != null) {
            l.onCountsChanged(stats, this);
        }
    }

    private void scheduleWake(long millis) {
        assert millis >= 0;
        synchronized (stats) {
            wakeTime = SystemClock.elapsedRealtime() + millis;
            // notifyAll lets a worker waiting on an older wake time, or with no deadline, re-read
            // wakeTime.
            stats.notifyAll();
        }
    }

    public void reset() {
        synchronized (stats) {
            scheduleWake(listener == null ? 1000*10 : 0);
        }
    }

    /**
     * Returns the list label of the paragraph starting at p's range start, not the paragraph text.
     * The label comes from the last iterator on the layout path when its next element has kind 0
     * and a ListInfo. Any missing step yields an empty string.
     */
    private String extractText(ParagraphPropertiesResolver p) {

        List<LayoutIterator> l = boxesModel.getPathToOffset(p.getRangeStart(), null);
        int n = l.size();
        if(n>0 ) {
            LayoutIterator i = l.get(n - 1);
            if(i.hasNext()){
                LayoutElement e = i.peek();
                if(e.getKind()== 0){
                    ListInfo li = ((LayoutBox) e).getListInfo();
                    if(li!=null){
                        String s2 = ListNumberFormatter.formatLabel(_document.getDocumentModel(), li, p);
                        if(s2!=null)
                            return s2;
                    }
                }
            }
        }
        return "";
    }


    class CountWorker implements Runnable {

        public void run() {
            while (true) {
                boolean restart;
                // wait until the scheduled wake time is reached
                synchronized (stats) {
                    // Loops until a scheduled wake time is reached, then claims it by setting
                    // wakeTime to -1 and resets stats. Example: a wakeTime of now+10000 waits up
                    // to 10000 ms, re-checking the time after each notify; a wakeTime of -1 waits
                    // until notified.
                    do {
                        if (CountWorker.this != worker) {
                            return;
                        }
                        if (wakeTime >= 0) {
                            long now;
                            while (true) {
                                now = SystemClock.elapsedRealtime();
                                if (now >= wakeTime) {
                                    wakeTime = -1;
                                    stats.reset();
                                    restart = true;
                                    break;
                                }
                                try {
                                    stats.wait(wakeTime - now);
                                } catch(InterruptedException e) {
                                    // NOP
                                }
                                if (CountWorker.this != worker) {
                                    return;
                                }
                            }
                        } else {
                            restart = false;
                            try {
                                stats.wait();
                            } catch(InterruptedException e) {
                                // NOP
                            }
                        }
                    } while (!restart);
                }
                notifyListener();
                try {
                    ParagraphPropertiesResolver p = new ParagraphPropertiesResolver();

                    // Example: endOffset MAX_VALUE on a 500-character document gives 500.
                    int docLength = Math.min(endOffset, _document.getTextLength());
                    DocumentModel doc = _document.getDocumentModel();
                    int ci = startOffset;
                    // Characters left before the next listener notification.
                    int ctr = 2000;
                    while(ci<docLength){
                        int partLen = _document.getElementLength(ci, ElementPropertiesType.paragraphProperties);
                        // When the section element at ci is as long as the paragraph, the
                        // paragraph closes a section, and that is counted below in characterTotal.
                        int scropLen = _document.getElementLength(ci, ElementPropertiesType.sectionProperties);
                        synchronized (stats) {
                            if (CountWorker.this != worker) {
                                return;
                            }
                            if (wakeTime >= 0) {
                                // Breaking out here falls through to the post-loop check, whose
                                // continue restarts the outer loop and picks up the new wake time.
                                break;
                            }
                            stats.resetWordLength();
                        }
                            p.loadParagraph(doc, _document, ci);

                            ListLevelProperties lp = p.getListInfo();
                        if(lp != null){
                            String label = extractText(p);
                            int trailingType = lp.getTrailingType();
                            synchronized (stats) {
                                if (CountWorker.this != worker) {
                                    return;
                                }
                                if (wakeTime >= 0) {
                                    break;
                                }
                                stats.addBlock(label,trailingType);
                            } // synchronized
                            // A label can overshoot ctr, and the remainder carries over. Example:
                            // ctr 3 and a 5-character label give -2, so ctr becomes 2000 + (-2 %
                            // 2000) = 1998.
                            ctr -= label.length();
                            if(ctr<=0){
                                ctr = 2000 + ctr%2000;
                                notifyListener();
                            }


                        }

                        int partLenInt = partLen;
                        int paragrphEnd = ci+partLenInt;
                        // ei stops one short of the paragraph end, which leaves the paragraph mark
                        // out of the text. Chunks are at most ctr long, so ctr lands on exactly 0.
                        // Example: a 4500-character paragraph with ctr 2000 reads 2000, 2000 and
                        // 499, notifying twice and leaving ctr at 1501.
                        int ei = Math.min(docLength, paragrphEnd -1);
                        while (ci<ei){
                            int bulkLen = Math.min(ei-ci, ctr);
                            CharSequence TEXT = _document.getText(ci, bulkLen);
                            synchronized (stats) {
                                if (CountWorker.this != worker) {
                                    return;
                                }
                                if (wakeTime >= 0) {
                                    // This break leaves only the chunk loop; the paragraph-end
                                    // block checks wakeTime again and then leaves the paragraph
                                    // loop.
                                    break;
                                }
                                stats.addText(TEXT);
                            }
                            ctr -= bulkLen;
                            if(ctr==0){
                                ctr = 2000;
                                notifyListener();
                            }

                            ci += bulkLen;
                        }

                        // mark paragraph end
                        synchronized (stats) {
                            if (CountWorker.this != worker) {
                                return;
                            }
                            if (wakeTime >= 0) {
                                break;
                            }
                            if (scropLen == partLen){
                                stats.setCharacterTotal(stats.getCharacterTotal() + 1);
                            }
                            stats.finishParagraph();
                            // Steps over the paragraph mark that the chunks left out.
                            ci+=1;
                        } // synchronized
                    } // paragraph loop

                    synchronized (stats) {
                        if (CountWorker.this != worker) {
                            return;
                        }
                        if (wakeTime >= 0) {
                            continue;
                        }
                        stats.finish();
                        // In selection mode, the section and paragraph counts are replaced by
                        // element counts over the range, and stop retires this worker so the next
                        // loop pass returns.
                        if(selectionMode){
                            stats.setCharacterTotal((int) countElements(ElementPropertiesType.sectionProperties));
                            stats.setParagraphCount(countElements(ElementPropertiesType.paragraphProperties));
                            notifyListener();
                            // done with counting in selection mode
                            stop();
                        }
                    } // synchronized
                    notifyListener();

                } catch (Throwable e) {
                    if (DebugFlags.DEBUG) {
                        e.printStackTrace();
                    }
                    synchronized (stats) {
                        if (wakeTime < 0) {
                            scheduleWake(0);
                        }
                    }
                }

            }
        }
    }

    public boolean isSelectionMode(){
        return selectionMode;
    }

    /**
     * Counts the element starts that follow the first element at startOffset and fall before
     * endOffset. Example: with every length 10, startOffset 0 and endOffset 25, co goes 10, 20, 30
     * and the result is 2.
     */
    private long countElements(ElementPropertiesType type){
        int count = 0;
        int co = startOffset+ _document.getElementLength(startOffset, type);
        while(co< endOffset)
        {
            count++;
            co += _document.getElementLength(co, type);
        }

        return count;
    }

    public static interface WordCountListener {
        /**
         * Called on the counting thread with the shared stats object, which should be read under
         * its own lock, as WordCountDialog.updateCounts does.
         */
        public void onCountsChanged(WordCounter stats, WordCounter2 c);
    }
}
