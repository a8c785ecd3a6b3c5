/*
 * Runs background spell checking over a text document and records each misspelled word as a
 * position-to-length entry in an ElementsTree. Document edits widen a dirty range (_startPosition
 * to _endPosition). flushBatch hands that range to a SpellCheckThread behind a 1000 ms deadline
 * held in pauseUntil. The thread tokenizes the range and resolves each word's language. It answers
 * each word from a per-locale cache or batches up to 64 words to a SpellCheckSession for that
 * locale, marks the misspelled ones and calls the ElementsCallback. One ReentrantLock and its
 * Condition guard the range, the tree, the deadline and pending results; start must run first, and
 * stop clears spellThread so the thread's loops end.
 */
package com.fenlerel.office.word;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.SystemClock;
import android.provider.UserDictionary;
import android.text.GetChars;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.cache.BoundedCache;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentChangeListener;
import com.fenlerel.office.word.documentModel.TextDocument;
import com.fenlerel.office.word.documentModel.WordDocument;
import com.fenlerel.office.word.documentModel.properties.LanguageTable;
import com.fenlerel.office.word.documentModel.properties.ResolvedProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTree;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.util.CharUtils;
import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SettingsInfo;
import com.fenlerel.view.textservice.SpellCheckSession;
import com.fenlerel.view.textservice.SpellChecker;
import com.fenlerel.view.textservice.SuggestionsInfo;
import com.fenlerel.view.textservice.TextInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Works as a ContentObserver only through onChange, which restarts a full check. As a
 * DocumentChangeListener it turns inserts, deletions and replacements into dirty-range updates.
 */
public class SpellCheckController extends ContentObserver implements DocumentChangeListener {
    public interface WordAddedCallback {
        public void onWordAdded();
    }

    /**
     * start fires onStart. onPosition receives a locale index, not a text position, each time the
     * background thread switches to another language's session.
     */
    public interface ChangeListener {
        void onStart();

        void onPosition(int index);
    }

    /**
     * Receives the shared elementsTree after each pass that finishes without being postponed or
     * replaced; the spell thread makes this call, while other writers change the tree under
     * getLock().
     */
    public interface ElementsCallback {
        public void onElementsReady(ElementsTree<Integer> elements);
    }

    /**
     * Remembers whether each word was judged correct, with one BoundedCache per locale index, so
     * one spelling can get different verdicts per language; index -1 holds words with no resolved
     * language. The spell thread's batch code reads and fills it, and onChange replaces it whole.
     */
    private class SuggestionCache {
        private HashMap<Integer, BoundedCache<String, Boolean>> localeCaches = new HashMap<Integer, BoundedCache<String, Boolean>>();
        private int maxSize;

        public SuggestionCache(int maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * Returns null when the locale has no cache yet; checkRange treats null as an unknown word
         * that must go to the checker.
         */
        public Boolean get(String word, Integer localeIndex) {
            BoundedCache<String, Boolean> localeCache = localeCaches.get(localeIndex);
            return localeCache == null ? null : (Boolean) localeCache.get(word);
        }

        /**
         * A locale's cache is created on first use with the constructor's size, which is 128
         * wherever this class builds one.
         */
        public void put(String word, Integer localeIndex, Boolean valid) {
            BoundedCache<String, Boolean> localeCache = localeCaches.get(localeIndex);
            if (localeCache == null) {
                localeCache = new BoundedCache<String, Boolean>(maxSize);
                localeCaches.put(localeIndex, localeCache);
            }
            localeCache.put(word, valid);
        }
    }

    /**
     * Runs on its own thread: stores the word in the platform user dictionary, strips the marks
     * matching it, then reports on the UI thread.
     */
    class AddToDictionaryTask implements Runnable {
        private final Activity activity;
        private final Locale _locale;
        private final WordAddedCallback callback;
        private final String word;

        public AddToDictionaryTask(Activity activity, String word, Locale locale, WordAddedCallback callback) {
            super();
            this.activity = activity;
            this.word = word;
            this.callback = callback;
            this._locale = locale;
        }

        @Override
        public void run() {
            boolean moreRanges = false;
            // The addWord overload taking a Locale exists only from API level 16, so older levels
            // use the older signature; addWordToDictionary leaves the locale null there anyway.
            if (VersionCompatibilityUtils.getApiLevel() < 16) {
                UserDictionary.Words.addWord(this.activity, this.word, 1, 0);
            } else {
                UserDictionary.Words.addWord(this.activity, this.word, 1, null, this._locale);
            }
            // A mark's value is its word length, so only entries of exactly this length are
            // compared with the document text, ignoring case.
            int wordLength = this.word.length();
            int position = 0;
            // Clears the marks of the added word, at most 2000 ranges per lock hold
            do {
                SpellCheckController.this.lock.lock();
                try {
                    // Each round reopens the iterator at the last position seen, so the lock is
                    // released between rounds of at most 2000 entries and edits or the spell
                    // thread can run in between; 4500 marks need three rounds.
                    ElementsTreeIterator<Integer> iterator = SpellCheckController.this.elementsTree.iteratorAt(position);
                    int maxIterations = 2000;
                    while (true) {
                        // The counter is tested before it is lowered, so a round visits 2000
                        // entries and then ends with moreRanges still true, which starts another
                        // round.
                        int nextIterations = maxIterations - 1;
                        if (maxIterations <= 0) {
                            break;
                        }
                        moreRanges = iterator.hasNext();
                        if (!moreRanges) {
                            break;
                        }
                        position = iterator.currentPosition();
                        if (iterator.next().intValue() == wordLength
                                && SpellCheckController.this._textDocument.getText(position, wordLength).toString().equalsIgnoreCase(this.word)) {
                            // The tree has changed, so iteration carries on from a fresh iterator
                            // at the same position.
                            SpellCheckController.this.elementsTree.removeSpan(position, position + 1);
                            iterator = SpellCheckController.this.elementsTree.iteratorAt(position);
                        }
                        maxIterations = nextIterations;
                    }
                } finally {
                    SpellCheckController.this.lock.unlock();
                }
            } while (moreRanges);
            // The callback fires only after every round has finished, on the given activity's UI
            // thread.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AddToDictionaryTask.this.callback.onWordAdded();
                }
            });
        }
    }

    /**
     * The background checker, and the SpellChecker.Listener of every session it creates, so
     * results come back through the suggestions field and the shared condition. It keeps looping
     * while it is the controller's spellThread; replacing or clearing that field ends it at its
     * next check.
     */
    private class SpellCheckThread extends Thread implements SpellChecker.Listener {
        /**
         * Holds at most 1024 characters per read in checkRange.
         */
        private final char[] charBuffer;
        /**
         * Locale index of sessionForLocale; starts at -1, matching the default session that start
         * caches under -1.
         */
        private int currentLocaleIndex;
        private SparseIntArray keyedAttributes;
        /**
         * Words of the last tokenized block keyed by start position, with keyedAttributes holding
         * their lengths at the same indexes; keyIndex is the next word to handle and survives
         * across checkRange calls, so a batch can stop in the middle of a block.
         */
        private SparseArray<String> keyedSuggestions;
        private int keyIndex;
        /**
         * Set when a word needs another locale than the open batch; the next checkRange call
         * switches sessions before queuing that word.
         */
        private boolean localeChangePending;
        /**
         * pause and resume write it under the lock; runCheck parks between batches, and
         * markRangeWhenReady before each mark, while it is true.
         */
        public boolean paused;
        /**
         * Range for the next pass; start, flushBatch and onChange write it, and runCheck copies it
         * under the lock.
         */
        public int rangeStart;
        public int rangeEnd;
        /**
         * True from the end of the deadline wait until a pass completes; isBusy reads it from
         * other threads.
         */
        public volatile boolean running;
        /**
         * Results delivered by a callback, null while they are awaited; applySuggestions sets it
         * back to null after consuming them.
         */
        private SuggestionsInfo[] suggestions;
        /**
         * 64 slots of queued words; textInfoCount is the index of the last filled slot, -1 when
         * empty, so a slot index always fits in the low byte of a TextInfo sequence.
         */
        private final TextInfo[] textInfos;
        private WordPositionTracker tokenizer;
        private int textInfoCount;

        private SpellCheckThread() {
            this.suggestions = null;
            this.paused = false;
            this.charBuffer = new char[1024];
            this.tokenizer = new WordPositionTracker(64);
            this.keyedSuggestions = null;
            this.keyedAttributes = null;
            this.keyIndex = -1;
            this.textInfos = new TextInfo[64];
            this.textInfoCount = -1;
            this.rangeStart = 0;
            this.rangeEnd = 0;
            this.running = false;
            this.currentLocaleIndex = -1;
            this.localeChangePending = false;
        }

        /**
         * Only suggestion results matter to this listener; word and settings notifications are
         * ignored.
         */
        @Override
        public void onWords(String[] words) {
        }

        @Override
        public void onSettings(SettingsInfo status) {
        }

        // Blocks until the postponed start time has passed or this thread is replaced
        private void waitForDeadline() {
            SpellCheckController.this.lock.lock();
            try {
                do {
                    // A pauseUntil of -1 means no check is scheduled, and the thread parks with no
                    // timeout until signalled; any value of 0 or more is an elapsedRealtime
                    // deadline.
                    if (SpellCheckController.this.pauseUntil >= 0) {
                        long now = SystemClock.elapsedRealtime();
                        // Each postponeCheck moves the deadline and signals, so the loop waits
                        // again for the new remainder: a deadline of 6000 pushed to 6800 at time
                        // 5800 waits another 1000 ms, which merges a burst of edits into one pass.
                        while (now < SpellCheckController.this.pauseUntil) {
                            try {
                                SpellCheckController.this.lockCondition.await(SpellCheckController.this.pauseUntil - now, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                            }
                            if (this != SpellCheckController.this.spellThread) {
                                return;
                            }
                            now = SystemClock.elapsedRealtime();
                        }
                        // Clearing the deadline lets the pass run, since checkRange and runCheck
                        // stop while pauseUntil is above 0.
                        SpellCheckController.this.pauseUntil = -1;
                        return;
                    }
                    // Without a deadline, a wake-up ends this wait only once a deadline has been
                    // set or stop has replaced this thread.
                    try {
                        SpellCheckController.this.lockCondition.await();
                    } catch (InterruptedException e2) {
                    }
                } while (this == SpellCheckController.this.spellThread);
            } finally {
                SpellCheckController.this.lock.unlock();
            }
        }

        /**
         * Sends slots 0 through textInfoCount in one request. A full batch (textInfoCount 63) goes
         * as the array itself, and any other batch as a trimmed copy, so a count of 9 sends 10
         * words.
         */
        private void flushSuggestions() {
            if (this.textInfoCount >= 0) {
                TextInfo[] toRequest = this.textInfos;
                if (this.textInfoCount < this.textInfos.length - 1) {
                    toRequest = new TextInfo[(this.textInfoCount + 1)];
                    System.arraycopy(this.textInfos, 0, toRequest, 0, toRequest.length);
                }
                SpellCheckController.requestSuggestions(SpellCheckController.this.sessionForLocale, toRequest, 1);
            }
        }

        /**
         * Keeps only the first SuggestionsInfo of each sentence result, since each TextInfo holds
         * one tokenized word, and publishes them for applySuggestions.
         */
        @Override
        public void onSentenceSuggestions(SentenceSuggestionsInfo[] results) {
            int i = 0;
            SpellCheckController.this.lock.lock();
            try {
                List<SuggestionsInfo> sentenceSuggestions = new ArrayList<SuggestionsInfo>();
                while (true) {
                    int i2 = i;
                    if (i2 >= results.length) {
                        break;
                    }
                    sentenceSuggestions.add(results[i2].getSuggestionsInfoAt(0));
                    i = i2 + 1;
                }
                this.suggestions = new SuggestionsInfo[sentenceSuggestions.size()];
                this.suggestions = sentenceSuggestions.toArray(this.suggestions);
                SpellCheckController.this.lockCondition.signalAll();
            } finally {
                SpellCheckController.this.lock.unlock();
            }
        }

        /**
         * Handles the per-word results that requestSuggestions asks for below API level 16; the
         * array is published as it is.
         */
        @Override
        public void onSuggestions(SuggestionsInfo[] results) {
            SpellCheckController.this.lock.lock();
            try {
                this.suggestions = results;
                SpellCheckController.this.lockCondition.signalAll();
            } finally {
                SpellCheckController.this.lock.unlock();
            }
        }

        /**
         * Blocks until the callback delivers, then turns each result into a mark and a cache
         * entry.
         */
        private void applySuggestions() {
            SpellCheckController.this.lock.lock();
            try {
                // A wake-up without results keeps waiting while this is still the current thread;
                // a new deadline does not end this wait.
                while (this.suggestions == null) {
                    try {
                        SpellCheckController.this.lockCondition.await();
                    } catch (InterruptedException e) {
                    }
                    if (this != SpellCheckController.this.spellThread) {
                        return;
                    }
                }
            } finally {
                SpellCheckController.this.lock.unlock();
            }
            for (int i = 0; i < this.suggestions.length; i++) {
                SuggestionsInfo si = this.suggestions[i];
                // checkRange built the sequence as length shifted left 8 bits OR'd with the slot
                // index: slot 3 for a 5-letter word gives 1283, then 1283 & 255 = 3 and 1283 >> 8
                // = 5. The cookie carries the word's start position.
                int sequence = si.getSequence();
                int sequenceId = sequence & 255;
                int elementId = sequence >> 8;
                String spelledWord = this.textInfos[sequenceId].getText();
                Boolean valid = Boolean.TRUE;
                // A newly set deadline or a replaced thread drops the rest of the batch, leaving
                // those words unmarked and uncached.
                if (SpellCheckController.this.pauseUntil > 0 || this != SpellCheckController.this.spellThread) {
                    break;
                }
                // A result whose attributes lack bit 1 counts as misspelled and is marked at its
                // position with its length. Either verdict is cached under the batch's locale.
                if ((si.getSuggestionsAttributes() & 1) != 1) {
                    SpellCheckController.this.markRangeWhenReady(si.getCookie(), elementId);
                    valid = Boolean.FALSE;
                }
                SpellCheckController.this.suggestionCache.put(spelledWord, Integer.valueOf(this.currentLocaleIndex), valid);
                this.textInfos[sequenceId] = null;
            }
            SpellCheckController.this.lock.lock();
            try {
                this.suggestions = null;
            } finally {
                SpellCheckController.this.lock.unlock();
            }
        }

        /**
         * Polls every 20 ms, for at most 1000 ms, until a newly created session reports it is
         * connected. After the timeout the pass goes on, and runCheck sends nothing while the
         * session stays disconnected.
         */
        private void waitForSession() {
            synchronized (this) {
                long start = System.currentTimeMillis();
                while (true) {
                    if (!SpellCheckController.this.sessionForLocale.isSessionDisconnected() || System.currentTimeMillis() - start >= 1000) {
                        break;
                    }
                    try {
                        wait(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Tokenizes from position toward end and queues words that need the checker. It returns
         * where the next call resumes: the end of what was read, the start of a word whose locale
         * differs from the open batch, or Integer.MAX_VALUE when the pass must stop. A cached word
         * is marked or passed over at once and takes no slot.
         */
        private int checkRange(int position, int end) {
            while (position < end) {
                if (this != SpellCheckController.this.spellThread || SpellCheckController.this.pauseUntil > 0) {
                    return Integer.MAX_VALUE;
                }
                if (this.keyedSuggestions == null || this.keyIndex >= this.keyedSuggestions.size()) {
                    // Reads at most 1024 characters and caps the tokenizer at the free slots, so
                    // with textInfoCount at 9 it yields at most 54 words; position then moves to
                    // where the tokenizer stopped.
                    int blockEnd = Math.min(end - position, 1024);
                    ((GetChars) SpellCheckController.this._textDocument.getText(position, blockEnd)).getChars(0, blockEnd, this.charBuffer, 0);
                    this.tokenizer.setMaxWords(64 - (this.textInfoCount + 1));
                    this.tokenizer.feed(this.charBuffer, blockEnd, position);
                    position = this.tokenizer.getEndPosition();
                    this.keyedSuggestions = this.tokenizer.getWords();
                    this.keyedAttributes = this.tokenizer.getWordLengths();
                    this.keyIndex = 0;
                }
                while (this.keyIndex < this.keyedSuggestions.size()) {
                    int wordPos = this.keyedSuggestions.keyAt(this.keyIndex);
                    String textPart = this.keyedSuggestions.valueAt(this.keyIndex);
                    if (textPart.length() >= 1) {
                        int suggestionFlags = this.keyedAttributes.valueAt(this.keyIndex);
                        // The language is read at the word's start for its first character's type;
                        // -1 means none was found, which pairs with the default session.
                        int currentLocaleIndex = SpellCheckController.this.findSpanPropertyIndex(textPart.charAt(0), wordPos, SpellCheckController.this.getSearchProperties());
                        Boolean correct = SpellCheckController.this.suggestionCache.get(textPart, Integer.valueOf(currentLocaleIndex));
                        if (correct != null) {
                            if (!correct.booleanValue()) {
                                SpellCheckController.this.markRangeWhenReady(wordPos, suggestionFlags);
                            }
                        } else {
                            // Switching happens only here, at the first uncached word after such a
                            // return, so each batch sent uses a single session; sessions are
                            // cached per locale index, and a new one is waited on for up to a
                            // second.
                            if (this.localeChangePending) {
                                SpellCheckController.this.notifyListenerPosition(currentLocaleIndex);
                                this.currentLocaleIndex = currentLocaleIndex;
                                SpellCheckController.this.sessionForLocale = SpellCheckController.this.cachedSessions.get(this.currentLocaleIndex);
                                if (SpellCheckController.this.sessionForLocale == null) {
                                    Locale locale = SpellCheckController.this.getLocaleForIndex(currentLocaleIndex);
                                    Context context = SpellCheckController.this.contextRef.get();
                                    if (context == null) {
                                        // A new session needs the Context that start stored
                                        // weakly. If that Context is gone, the pass fails here,
                                        // and run retries at once unless a deadline is already
                                        // set.
                                        throw new RuntimeException();
                                    }
                                    // A null locale, from index -1 or an index without a table
                                    // name, makes the last flag true, as start does for the
                                    // default session.
                                    SpellCheckController.this.sessionForLocale = new SpellCheckSession(context.getApplicationContext(), null, locale, this, locale == null);
                                    SpellCheckController.this.cachedSessions.put(this.currentLocaleIndex, SpellCheckController.this.sessionForLocale);
                                    waitForSession();
                                }
                                this.localeChangePending = false;
                            }
                            if (currentLocaleIndex != this.currentLocaleIndex) {
                                // Stop here; the next call switches the session to this word's locale
                                this.localeChangePending = true;
                                return wordPos;
                            }
                            this.textInfoCount++;
                            // Sequence keeps the word length above the slot index in the low byte
                            this.textInfos[this.textInfoCount] = new TextInfo(textPart, wordPos, (suggestionFlags << 8) | this.textInfoCount);
                            // Slot 63 is the last of 64, so a full batch returns before keyIndex
                            // advances, and the next call looks that same word up again first.
                            if (this.textInfoCount >= 63) {
                                return position;
                            }
                        }
                    }
                    this.keyIndex++;
                }
            }
            return position;
        }

        /**
         * Runs one pass over a snapshot of rangeStart to rangeEnd. It alternates checkRange with a
         * blocking send and apply of the queued batch, and clears the dirty range only if the pass
         * reaches the end.
         */
        private void runCheck() {
            int rangeStart;
            int rangeEnd;
            int textLength = SpellCheckController.this._textDocument.getTextLength();
            SpellCheckController.this.lock.lock();
            try {
                rangeStart = this.rangeStart;
                rangeEnd = this.rangeEnd;
                // Records the length this pass starts from; beginBatch measures later growth
                // against it.
                SpellCheckController.this.lastTextLength = textLength;
            } finally {
                SpellCheckController.this.lock.unlock();
            }
            this.textInfoCount = -1;
            this.tokenizer.reset();
            while (rangeStart < rangeEnd) {
                SpellCheckController.this.lock.lock();
                try {
                    // Edits during the pass can shorten the text, so the end is clamped before
                    // each batch.
                    rangeEnd = Math.min(rangeEnd, SpellCheckController.this._textDocument.getTextLength());
                } finally {
                    SpellCheckController.this.lock.unlock();
                }
                rangeStart = checkRange(rangeStart, rangeEnd);
                if (this != SpellCheckController.this.spellThread || SpellCheckController.this.pauseUntil > 0) {
                    return;
                }
                if (this.textInfoCount >= 0) {
                    // With no connected session, the queued words are discarded unsent and stay
                    // unmarked until a later pass.
                    if (!(SpellCheckController.this.sessionForLocale == null || SpellCheckController.this.sessionForLocale.isSessionDisconnected())) {
                        flushSuggestions();
                        applySuggestions();
                    }
                    this.textInfoCount = -1;
                }
                SpellCheckController.this.lock.lock();
                try {
                    // A pause takes effect only between batches; resume, stop and postponeCheck
                    // all signal this wait.
                    while (this.paused) {
                        if (this != SpellCheckController.this.spellThread || SpellCheckController.this.pauseUntil > 0) {
                            return;
                        }
                        try {
                            SpellCheckController.this.lockCondition.await();
                        } catch (InterruptedException e) {
                        }
                    }
                } finally {
                    SpellCheckController.this.lock.unlock();
                }
            }
            SpellCheckController.this.lock.lock();
            try {
                // These empty sentinels make the next edit start a fresh range, because any start
                // is below MAX_VALUE and any end is above MIN_VALUE.
                SpellCheckController.this._startPosition = Integer.MAX_VALUE;
                SpellCheckController.this._endPosition = Integer.MIN_VALUE;
            } finally {
                SpellCheckController.this.lock.unlock();
            }
        }

        /**
         * Each loop waits for a deadline, runs a pass and reports the tree; a pass cut short by a
         * new deadline goes back to waiting without reporting, and running stays true meanwhile.
         */
        @Override
        public void run() {
            while (this == SpellCheckController.this.spellThread) {
                waitForDeadline();
                this.running = true;
                try {
                    if (this != SpellCheckController.this.spellThread) {
                        this.running = false;
                        return;
                    }
                    runCheck();
                    // Dropping leftover tokens makes the next pass tokenize from its own start.
                    this.keyedSuggestions = null;
                    if (SpellCheckController.this.pauseUntil > 0) {
                        continue;
                    }
                    this.running = false;
                    if (this != SpellCheckController.this.spellThread) {
                        return;
                    }
                    SpellCheckController.this.callback.onElementsReady(SpellCheckController.this.elementsTree);
                } catch (Throwable t) {
                    if (DebugFlags.DEBUG) {
                        t.printStackTrace();
                    }
                    // A failure during a pass sets a zero delay, so waitForDeadline returns at
                    // once and the pass is retried, unless a deadline is already set.
                    if (SpellCheckController.this.pauseUntil < 0) {
                        SpellCheckController.this.postponeCheck(0);
                    }
                }
            }
        }
    }

    /**
     * Below API level 16, words go out through requestSuggestions with the true flag; from 16 on,
     * they go as sentence requests, which SpellCheckThread handles in onSuggestions and
     * onSentenceSuggestions respectively.
     */
    public static void requestSuggestions(SpellCheckSession session, TextInfo[] textInfos, int confidenceLevel) {
        if (VersionCompatibilityUtils.getApiLevel() < 16) {
            session.requestSuggestions(textInfos, confidenceLevel, true);
        } else {
            session.requestSentenceSuggestions(textInfos, confidenceLevel);
        }
    }

    private ChangeListener listener;
    protected final ElementsCallback callback;
    protected final ElementsTree<Integer> elementsTree;
    /**
     * Set by onChange while paused, so that resume schedules the full re-check instead of only
     * waking the thread.
     */
    private boolean resumePending;
    protected WordDocument _wordDocument;
    /**
     * elapsedRealtime milliseconds before which no pass may start, or -1 for none. It is volatile
     * because the thread polls it without the lock, and a value above 0 stops a pass in progress.
     */
    protected volatile long pauseUntil;
    protected TextDocument _textDocument;
    protected int lastTextLength;
    /**
     * Sessions for the background thread, keyed by locale index with -1 as the default;
     * sessionForLocale is the one the open batch uses.
     */
    protected final SparseArray<SpellCheckSession> cachedSessions;
    protected SpellCheckSession sessionForLocale;
    protected ResolvedProperties searchProperties;

    /**
     * Sessions for checkWord, keyed the same way but reporting to the caller's listener;
     * pendingSession is the last one looked up or created.
     */
    protected final SparseArray<SpellCheckSession> pendingSessions;
    protected SpellCheckSession pendingSession;
    /**
     * Kept apart from searchProperties, so checkWord does not move the position the background
     * scan set.
     */
    protected ResolvedProperties suggestionProperties;

    /**
     * Guards the ranges, the marks tree, the deadline, the results and the paused flag; getLock
     * hands it to callers.
     */
    protected final ReentrantLock lock;
    protected Condition lockCondition;
    /**
     * Dirty range still to check, MAX_VALUE and MIN_VALUE when empty; edits widen it, and
     * flushBatch copies it to the thread.
     */
    protected int _startPosition;
    protected int _endPosition;
    protected SuggestionCache suggestionCache;
    /**
     * The most recent checkWord helper thread; a newer helper interrupts it.
     */
    protected Thread suggestionThread;
    protected WeakReference<Context> contextRef;
    /**
     * The current checker thread, which compares itself with this field to know when to quit.
     */
    protected volatile SpellCheckThread spellThread;

    /**
     * Only wires up the document and callback; nothing is checked until start.
     */
    public SpellCheckController(TextDocument textDocument, ElementsCallback callback) {
        super(null);
        this.elementsTree = new ElementsTree<Integer>();
        this.spellThread = null;
        this.pauseUntil = -1;
        this.lastTextLength = -1;
        this.cachedSessions = new SparseArray<SpellCheckSession>();
        this.sessionForLocale = null;
        this.searchProperties = null;
        this.pendingSessions = new SparseArray<SpellCheckSession>();
        this.pendingSession = null;
        this.suggestionProperties = null;
        this.lock = new ReentrantLock();
        this.lockCondition = this.lock.newCondition();
        this._startPosition = Integer.MAX_VALUE;
        this._endPosition = Integer.MIN_VALUE;
        this.suggestionCache = new SuggestionCache(128);
        this.resumePending = false;
        this.listener = null;
        this._textDocument = textDocument;
        this._wordDocument = this._textDocument.getWordDocument();
        this.callback = callback;
    }

    public void notifyListenerStart() {
        if (this.listener != null) {
            this.listener.onStart();
        }
    }

    public void notifyListenerPosition(int position) {
        if (this.listener != null) {
            this.listener.onPosition(position);
        }
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public ReentrantLock getLock() {
        return this.lock;
    }

    /**
     * Sets the deadline ms from now and wakes every waiter, which also stops a pass in progress
     * because pauseUntil is then above 0; a value of 0 runs the next pass immediately.
     */
    private void postponeCheck(long ms) {
        assert ms >= 0;
        this.lock.lock();
        try {
            this.pauseUntil = SystemClock.elapsedRealtime() + ms;
            this.lockCondition.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * The thread starts while this method holds the lock, so its first waitForDeadline blocks
     * until the range and the 1000 ms deadline are in place; the first pass covers the whole text.
     */
    public void start(Context context, SpellChecker.Listener listener) {
        this.lock.lock();
        this.notifyListenerStart();
        try {
            this.contextRef = new WeakReference<Context>(context);
            this._textDocument.addListener(this);
            this.pauseUntil = SystemClock.elapsedRealtime() + 1000;
            this.spellThread = new SpellCheckThread();
            // Both default sessions have no locale and are cached under -1, one reporting to the
            // thread and one to the caller's listener for checkWord.
            this.sessionForLocale = new SpellCheckSession(context.getApplicationContext(), null, null, this.spellThread, true);
            this.cachedSessions.put(-1, this.sessionForLocale);
            this.pendingSession = new SpellCheckSession(context.getApplicationContext(), null, null, listener, true);
            this.pendingSessions.put(-1, this.pendingSession);
            this.spellThread.start();
            SpellCheckThread spellCheckThread = this.spellThread;
            this._startPosition = 0;
            spellCheckThread.rangeStart = 0;
            SpellCheckThread spellCheckThread2 = this.spellThread;
            int i = this._textDocument.getTextLength();
            this._endPosition = i;
            spellCheckThread2.rangeEnd = i;
            this.lockCondition.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    public void resume() {
        this.lock.lock();
        try {
            if (this.spellThread != null) {
                this.spellThread.paused = false;
            }
            if (this.resumePending) {
                postponeCheck(1000);
                this.resumePending = false;
            } else {
                this.lockCondition.signalAll();
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Only sets the flag; a batch already sent still completes, but its marks wait in
     * markRangeWhenReady until resume.
     */
    public void pause() {
        this.lock.lock();
        try {
            if (this.spellThread != null) {
                this.spellThread.paused = true;
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Clearing spellThread is what ends the thread, since each of its loops compares itself with
     * that field, and the signal wakes any wait on the condition.
     */
    public void stop() {
        int i;
        this.lock.lock();
        try {
            for (i = 0; i < this.cachedSessions.size(); i++) {
                this.cachedSessions.valueAt(i).close();
            }
            this.cachedSessions.clear();
            this.sessionForLocale = null;
            for (i = 0; i < this.pendingSessions.size(); i++) {
                this.pendingSessions.valueAt(i).close();
            }
            this.pendingSessions.clear();
            this.pendingSession = null;
            this._textDocument.removeListener(this);
            this.spellThread = null;
            this.lockCondition.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Widens the dirty range around an edit of length characters at start, where change is the
     * signed size change, and adjusts the marks to match.
     */
    private void updateRangeAfterEdit(int start, int length, int change) {
        this.lock.lock();
        try {
            // If the edit begins before the range, the start moves back so a mark the edit touches
            // is checked whole. In the branch below, an earlier mark at 10 of length 5 gives 10
            // for an edit at 13, because its end 15 reaches the edit, and 15 for an edit at 20;
            // with no earlier mark it falls back to 0.
            if (start < this._startPosition) {
                int startPosition = this.elementsTree.getRunStart(start);
                if (startPosition > start || startPosition < 0) {
                    int cur = this.elementsTree.getPreviousRunStart(start);
                    if (cur < 0) {
                        startPosition = 0;
                    } else {
                        startPosition = this.elementsTree.getElement(cur).intValue() + cur;
                        if (startPosition >= start) {
                            startPosition = cur;
                        }
                    }
                }
                this._startPosition = startPosition;
            }
            int end;
            // A deletion removes marks from the range start to just past the removed text, then
            // calls insertSpan from start to start plus the deleted count. An insertion shifts
            // later marks by the count before clearing those in the range, and a replacement only
            // clears them.
            if (change < 0) {
                this.elementsTree.removeSpan(this._startPosition, start + length + 1);
                this.elementsTree.insertSpan(start, start - change);
                end = start;
            } else if (change > 0) {
                end = start + length;
                this.elementsTree.shiftAt(start + 1, change);
                this.elementsTree.removeSpan(this._startPosition, end);
            } else {
                end = start + length;
                this.elementsTree.removeSpan(this._startPosition, end);
            }
            // Past the range, the end moves to getRunStart of the edit's end, or to the text
            // length when that is negative; inside the range, it grows by length, capped at the
            // text length.
            if (end > this._endPosition) {
                int runStart = this.elementsTree.getRunStart(end);
                this._endPosition = runStart < 0 ? this._textDocument.getTextLength() : runStart;
            } else {
                this._endPosition = Math.min(this._endPosition + length, this._textDocument.getTextLength());
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Blocks while paused so no mark lands between pause and resume, then records length as the
     * element at position.
     */
    private void markRangeWhenReady(int position, int length) {
        this.lock.lock();
        try {
            while (this.spellThread.paused) {
                try {
                    this.lockCondition.await();
                } catch (InterruptedException e) {
                }
            }
            this.elementsTree.insertObject(length, position);
        } finally {
            this.lock.unlock();
        }
    }

    public ElementsTree<Integer> getElementsTree() {
        return this.elementsTree;
    }

    /**
     * With no marks at all, nothing needs keeping, so the whole text becomes the range: an empty
     * tree and 300 characters give 0 to 300.
     */
    private void updateRange(int start, int length, int change) {
        int textLength;
        this.lock.lock();
        try {
            textLength = this._textDocument.getTextLength();
            if (this.elementsTree.isEmpty()) {
                this._startPosition = 0;
                this._endPosition = textLength;
            } else {
                updateRangeAfterEdit(start, length, change);
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Treats growth since the last pass began as an insertion at the old end: 100 characters then
     * and 120 now gives updateRange(100, 20, 20).
     */
    @Override
    public void beginBatch() {
        this.lock.lock();
        try {
            int length = this._textDocument.getTextLength() - this.lastTextLength;
            updateRange(this.lastTextLength, length, length);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Inserts, deletes and replaces pass count as the length, with +count, -count or 0 as the
     * change.
     */
    @Override
    public void onTextInserted(int at, int count) {
        updateRange(at, count, count);
    }

    @Override
    public void onTextDeleted(int at, int count) {
        updateRange(at, count, -count);
    }

    @Override
    public void onTextReplaced(int at, int count) {
        updateRange(at, count, 0);
    }

    @Override
    public void endBatch() {
    }

    /**
     * Hands the accumulated range to the thread and sets a 1000 ms deadline, so the pass starts a
     * second after the last flush.
     */
    @Override
    public void flushBatch() {
        this.spellThread.rangeStart = this._startPosition;
        this.spellThread.rangeEnd = this._endPosition;
        postponeCheck(1000);
    }

    /**
     * Checks one word for the caller's listener, outside the background pass. A cached session for
     * the word's locale gets the request at once. Otherwise a new session is cached, and a helper
     * thread waits up to 1000 ms, polling every 5 ms, for it to connect before requesting;
     * sequence goes through as the third argument of requestSuggestions.
     */
    public void checkWord(final Context context, String word, int position, final int sequence, SpellChecker.Listener listener) {
        int localeIndex = findSpanPropertyIndex(word.charAt(0), position, getSuggestionProperties());
        this.pendingSession = this.pendingSessions.get(localeIndex);
        final TextInfo[] textInfos = new TextInfo[]{new TextInfo(word)};
        if (this.pendingSession != null) {
            requestSuggestions(this.pendingSession, textInfos, sequence);
            return;
        }
        // An earlier helper that is still waiting is interrupted and returns without sending its
        // request.
        if (this.suggestionThread != null && this.suggestionThread.isAlive()) {
            this.suggestionThread.interrupt();
        }
        Locale locale = getLocaleForIndex(localeIndex);
        SpellCheckSession spellCheckSession = new SpellCheckSession(context, null, locale, listener, locale == null);
        this.pendingSession = spellCheckSession;
        this.pendingSessions.put(localeIndex, this.pendingSession);
        final SpellCheckSession session = spellCheckSession;
        this.suggestionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                synchronized (this) {
                    while (session.isSessionDisconnected() && System.currentTimeMillis() - start < 1000) {
                        try {
                            wait(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                SpellCheckController.requestSuggestions(session, textInfos, sequence);
            }
        });
        this.suggestionThread.start();
    }

    /**
     * True while a pass runs or was cut short by a new deadline; start must have run first.
     */
    public boolean isBusy() {
        return this.spellThread.running;
    }

    /**
     * The locale is resolved only from API level 16 on, using a fresh ResolvedProperties, since
     * older levels drop it; the dictionary work runs on a new thread.
     */
    public void addWordToDictionary(String word, int position, Activity activity, WordAddedCallback callback) {
        Locale locale = null;
        if (VersionCompatibilityUtils.getApiLevel() >= 16) {
            locale = getLocaleForIndex(findSpanPropertyIndex(word.charAt(0), position, new ResolvedProperties()));
        }
        new Thread(new AddToDictionaryTask(activity, word, locale, callback)).start();
    }

    /**
     * Changes this observer causes itself are not delivered to it.
     */
    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    /**
     * Restarts from scratch: the whole text becomes the range, and a new cache drops every verdict
     * so each word is asked again. While paused, the restart waits for resume.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        this.lock.lock();
        try {
            this._startPosition = 0;
            this._endPosition = this._textDocument.getTextLength();
            this.suggestionCache = new SuggestionCache(128);
            if (this.spellThread != null) {
                this.spellThread.rangeStart = this._startPosition;
                this.spellThread.rangeEnd = this._endPosition;
                if (this.spellThread.paused) {
                    this.resumePending = true;
                } else {
                    postponeCheck(1000);
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void onTextStyled(int stylePageId, int styleId) {
    }

    /**
     * Places the properties at position and reads the language property for the character's type,
     * or -1 when it is unset. If placing throws, the properties are cleared and placed once more,
     * and a second failure propagates.
     */
    private int findSpanPropertyIndex(char c, int position, ResolvedProperties searchProperties) {
        try {
            searchProperties.setPosition(this._wordDocument, this._textDocument, position);
        } catch (Exception e) {
            searchProperties.clear();
            searchProperties.setPosition(this._wordDocument, this._textDocument, position);
        }
        return searchProperties.getIntProperty(SpanProperties.getLanguageProperty(CharUtils.getCharType(c)), -1);
    }

    /**
     * Index -1, or an index without a table name, gives null; otherwise the name is split at its
     * first '-', so "en-US" becomes language "en" and country "US".
     */
    private Locale getLocaleForIndex(int localeIndex) {
        Locale locale = null;
        if (localeIndex != -1) {
            String localeName = LanguageTable.getLocaleName(localeIndex);
            if (localeName != null) {
                int i = localeName.indexOf('-');
                locale = new Locale(localeName.substring(0, i), localeName.substring(i + 1, localeName.length()));
            }
        }
        return locale;
    }

    /**
     * Created on first use and reused by the background scan for every word's lookup.
     */
    private ResolvedProperties getSearchProperties() {
        if (this.searchProperties == null) {
            this.searchProperties = new ResolvedProperties();
        }
        return this.searchProperties;
    }

    private ResolvedProperties getSuggestionProperties() {
        if (this.suggestionProperties == null) {
            this.suggestionProperties = new ResolvedProperties();
        }
        return this.suggestionProperties;
    }
}
