/*
 * Tracks misspelled words in a text document as a tree of word lengths keyed by start position,
 * rechecking only a pending range after each edit. Edit callbacks widen that range under the lock
 * and push a deadline about a second ahead. The background thread waits out the deadline, reads
 * the range in chunks, answers known words from a verdict cache and sends the rest, up to 64 per
 * batch, to the session for each word's language. Session callbacks return results through the
 * lock's condition, and a completed pass empties the range and reports the tree. startSession
 * starts all this and stop ends it.
 */
package com.fenlerel.office.word;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.SystemClock;
import android.provider.UserDictionary;
import android.text.GetChars;
import android.util.SparseArray;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.cache.WordCache;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.TextChangeListener;
import com.fenlerel.office.word.documentModel.properties.PropertyMappings;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTree;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SettingsInfo;
import com.fenlerel.view.textservice.SpellChecker;
import com.fenlerel.view.textservice.SpellCheckerSession2;
import com.fenlerel.view.textservice.SuggestionsInfo;
import com.fenlerel.view.textservice.TextInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps a tree of misspelled words for a ElementRangeSink and rechecks only the pending range from
 * _startPosition to _endPosition on a background SpellCheckThread. Shared state is guarded by
 * lock. Every wait and loop of the thread ends once checkThread no longer points to it.
 */
public class SpellCheckController2 extends ContentObserver implements TextChangeListener
{
    /**
     * Set by onChange while the thread is paused, so resume schedules the deferred recheck instead
     * of only waking waiters.
     */
    private boolean pendingChange;

    /**
     * Notified on the UI thread once AddWordRunnable has stored a word and cleared its matching
     * entries from the tree.
     */
    public interface WordAddedCallback
    {
        void onWordAdded();
    }

    /**
     * Called from the check thread, not the UI thread, after a pass completes without a newer
     * deadline arriving.
     */
    public interface TreeUpdateListener
    {
        public void onTreeChanged(ElementsTree<Integer> misspelledTree);
    }

    /**
     * Each entry maps a word's start position to its length; edits shift, clear and delete entries
     * so positions follow the text.
     */
    protected final ElementsTree<Integer> misspelledTree = new ElementsTree<Integer>();

    /**
     * Set to null in stop; a thread compares itself against this field to decide whether to keep
     * running.
     */
    protected volatile SpellCheckThread checkThread = null;
    /**
     * Elapsed-realtime deadline before which the thread must not start a pass; -1 means nothing is
     * scheduled. A positive value also makes a running pass abort, so it restarts after the newer
     * deadline.
     */
    protected volatile long pauseUntil = -1L;

    protected ElementRangeSink _textDocument;
    protected DocumentModel _wordDocument;

    protected final TreeUpdateListener listener;
    /**
     * Document length when the last pass began; onChanged treats text beyond it as newly
     * inserted.
     */
    protected int lastCheckedLength = -1;

    protected WeakReference<Context> contextRef;
    /**
     * Sessions used by the check thread, keyed by language id; key -1 holds the default session
     * created in startSession.
     */
    protected final SparseArray<SpellCheckerSession2> sessionsByLocale = new SparseArray<SpellCheckerSession2>();
    protected SpellCheckerSession2 currentSession = null;
    /**
     * Reused by the check thread for language lookups, while suggestWord uses languageProperties,
     * so the two threads do not seek one resolver.
     */
    protected RunPropertiesResolver cachedProperties = null;

    /**
     * Sessions used by suggestWord, keyed the same way, each reporting to the listener given when
     * it was made.
     */
    protected final SparseArray<SpellCheckerSession2> sessionsByLanguage = new SparseArray<SpellCheckerSession2>();
    protected SpellCheckerSession2 languageSession = null;
    protected RunPropertiesResolver languageProperties = null;

    /**
     * Most recent thread waiting for a new suggestion session to connect; a later request
     * interrupts it.
     */
    protected Thread suggestionThread;

    protected final ReentrantLock lock = new ReentrantLock();
    protected Condition workAvailable = lock.newCondition();

    // Guarded by lock
    protected int _startPosition = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE and Integer.MIN_VALUE mark an empty pending range, so the first edit's
     * comparisons in updateRange replace both bounds.
     */
    protected int _endPosition = Integer.MIN_VALUE;
    /**
     * Verdicts by word text: true for accepted words, false for misspelled ones, letting repeated
     * words skip the session.
     */
    protected WordCache<String, Boolean> wordCache = new WordCache<String, Boolean>(128);

    public SpellCheckController2(ElementRangeSink textDocument, TreeUpdateListener listener)
    {
        // A null Handler makes onChange run on the thread that delivers the notification, which is
        // why onChange takes the lock.
        super(null);

        this._textDocument = textDocument;
        this._wordDocument = _textDocument.getTextModel();
        this.listener = listener;
    }

    private RunPropertiesResolver getCachedProperties()
    {
        if (cachedProperties == null)
            cachedProperties = new RunPropertiesResolver();
        return cachedProperties;
    }

    private RunPropertiesResolver getLanguageProperties()
    {
        if (languageProperties == null)
            languageProperties = new RunPropertiesResolver();
        return languageProperties;
    }

    /**
     * Seeks the resolver to startPosition and reads the language property for the script of
     * startChar, or -1 when unset. A failed seek clears the resolver's state and retries once; a
     * second failure propagates.
     */
    private int lookupLanguage(char startChar, int startPosition, RunPropertiesResolver rpr)
    {
        try{
            rpr.seek(_wordDocument, _textDocument, startPosition);
        } catch(Exception e){
            rpr.clear();
            rpr.seek(_wordDocument, _textDocument, startPosition);
        }
        return rpr.getIntProperty(SpanProperties.getLanguageProperty(CharClassifier.getScript(startChar)), -1);
    }

    /**
     * Below API level 16 the legacy request form is used; both send textInfos under the given
     * sequence number.
     */
    public static void submitTexts(SpellCheckerSession2 session, TextInfo[] textInfos, int sequence)
    {
        if (VersionCompatibilityUtils.getSdkInt() < 16) {
            session.requestSpellCheckLegacy(textInfos, sequence, true);
        } else {
            session.requestSpellCheck(textInfos, sequence);
        }
    }

    /**
     * Moves the deadline millis ahead of now and wakes every waiter, so waitForDeadline re-reads
     * it and a running pass sees pauseUntil > 0 and stops early.
     */
    private void setDeadline(long millis)
    {
        assert(millis >= 0);
        lock.lock();
        try {
            pauseUntil = SystemClock.elapsedRealtime() + millis;
            workAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Widens the pending range to cover an edit of diff characters at position (negative for a
     * deletion). Entries overlapping the edit are cleared so they are rechecked, and the tree is
     * shifted or has the deleted span removed.
     */
    private void updateRange(int position, int diff)
    {
        lock.lock();
        try{
            // find the correct start position.
            if(position < _startPosition){
                // Start from the misspelling covering position if there is one; otherwise from the
                // end of the previous misspelling, or from its start when that end reaches
                // position, or from 0 when none precedes it.
                int start = misspelledTree.startOf(position);
                if (start > position || start < 0) {
                    int idx = misspelledTree.prevOf(position);
                    if (idx < 0) start = 0;
                    else {
                        start = idx + misspelledTree.elementAt(idx);
                        if (start >= position) start = idx;
                    }
                }
                _startPosition = start;
            }
            // Deletion, e.g. position 10 and diff -3: entries in [_startPosition, 14) are cleared
            // and the span from 10 to 13 is removed from the tree.
            if (diff < 0){
                misspelledTree.clearRange(_startPosition, position - diff + 1);
                misspelledTree.deleteRange(position, position - diff);
            } else if(diff > 0){
                int old = position;
                position += diff;
                misspelledTree.shiftFrom(old+1, diff);
                misspelledTree.clearRange(_startPosition, position);
            } else {
                // No length change: -1 forces the else branch below, which only clamps
                // _endPosition to the document length.
                position = -1;
            }
            // find the correct end position.
            if(position > _endPosition){
                int end = misspelledTree.startOf(position);
                _endPosition = end < 0 ? _textDocument.getLength() : end;
            } else {
                _endPosition = Math.min(_endPosition+diff, _textDocument.getLength());
            }
        }finally{
            lock.unlock();
        }
    }

    /**
     * Records a misspelled word of length characters at position in the tree, first blocking while
     * the check thread is paused; resume signals the condition to release it.
     */
    private void removeMisspelling(int position, int length)
    {
        lock.lock();
        try{
            while(checkThread.paused){
                try{
                    workAvailable.await();
                } catch(InterruptedException ie){}
            }
            misspelledTree.insertAt(length, position);
        }finally{
            lock.unlock();
        }
    }

    /**
     * With no misspellings recorded there is nothing to shift, so the whole document becomes the
     * pending range.
     */
    private void invalidateRange(int position, int diff)
    {
        lock.lock();
        try {
            int length = _textDocument.getLength();
            if (!misspelledTree.isEmpty())
                updateRange(position, diff);
            else{
                _startPosition = 0;
                _endPosition = length;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Maps a language id to a Locale by splitting its tag at the first '-', e.g. "en-US" gives
     * language en and country US. Returns null for -1 or an unmapped id.
     */
    private Locale getLocale(int span)
    {
        if(span != -1){
            String l = PropertyMappings.LANGUAGE_TAGS.get(span);
            if(l != null){
                int sep = l.indexOf('-');
                String language = l.substring(0, sep);
                String country = l.substring(sep+1, l.length());
                return new Locale(language, country);
            }
        }
        return null;
    }

    public ReentrantLock getLock(){
        return lock;
    }

    public ElementsTree<Integer> getElementsTree()
    {
        return misspelledTree;
    }

    /**
     * Treats growth since the last pass began as text inserted at the old end: with
     * lastCheckedLength 100 and a length of 130, invalidateRange gets position 100 and diff 30.
     */
    @Override
    public void onChanged()
    {
        lock.lock();
        try{
            invalidateRange(lastCheckedLength, _textDocument.getLength() - lastCheckedLength);
        } finally{
            lock.unlock();
        }
    }

    @Override
    public void onBeforeChange()
    {
    }

    /**
     * Hands the pending range to the thread and restarts the one-second wait, so a burst of edits
     * yields one pass after the last of them.
     */
    @Override
    public void onAfterChange()
    {
        checkThread.rangeStart = _startPosition;
        checkThread.rangeEnd = _endPosition;
        setDeadline(1000L);
    }

    @Override
    public void onTextInserted(int index, int count)
    {
        invalidateRange(index, count);
    }

    /**
     * Deletions pass a negative diff, which updateRange uses to clear and remove the span.
     */
    @Override
    public void onTextDeleted(int index, int count)
    {
        invalidateRange(index, -count);
    }

    @Override
    public void onSpanPropertiesChanged(int index, int count)
    {
    }

    @Override
    public void onParagraphPropertiesChanged(int index, int count)
    {
    }

    /**
     * Ignores change notifications this observer caused itself.
     */
    @Override
    public boolean deliverSelfNotifications()
    {
        return false;
    }

    /**
     * True from the start of a pass until it finishes and reports, and still true while a pass
     * restarts after a newer deadline.
     */
    public boolean isBusy(){
        return checkThread.busy;
    }

    /**
     * A content change outside the document invalidates every cached verdict, so the cache is
     * replaced and the whole document becomes pending.
     */
    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        lock.lock();
        try{
            _startPosition = 0;
            _endPosition = _textDocument.getLength();
            wordCache = new WordCache<String, Boolean>();
            if(checkThread != null){
                checkThread.rangeStart = _startPosition;
                checkThread.rangeEnd = _endPosition;
                // While paused, scheduling waits for resume through pendingChange.
                if (checkThread.paused) {
                    pendingChange = true;
                } else {
                    setDeadline(1000L);
                }
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Only sets the flag; runCheck notices it between batches, and removeMisspelling blocks on it.
     */
    public void pause()
    {
        lock.lock();
        try{
            if(checkThread != null) 
                checkThread.paused = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clears the flag, then either schedules the change deferred by onChange or just wakes the
     * threads blocked on the flag.
     */
    public void resume()
    {
        lock.lock();
        try{
            if(checkThread != null)
                checkThread.paused = false;
            if (pendingChange) {
                setDeadline(1000L);
                pendingChange = false;
            } else {
                workAvailable.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes every session in both maps and drops the edit listener. Setting checkThread to null
     * before signalling is what lets the woken thread see it has been replaced.
     */
    public void stop()
    {
        lock.lock();
        try{
            for (int i = 0; i < sessionsByLocale.size(); i++)
                sessionsByLocale.valueAt(i).close();
            sessionsByLocale.clear();
            currentSession = null;

            for (int i = 0; i < sessionsByLanguage.size(); i++)
                sessionsByLanguage.valueAt(i).close();
            sessionsByLanguage.clear();
            languageSession = null;

            _textDocument.removeListener(this);
            checkThread = null;
            workAvailable.signalAll(); // to make check thread exit
        }finally{
            lock.unlock();
        }
    }

    /**
     * Registers for edits, creates the check thread as listener of the default check session, and
     * creates the default suggestion session reporting to dummy; both are stored under key -1, the
     * value lookupLanguage returns when no language is set.
     */
    public void startSession(Context context, SpellChecker.SpellCheckerListener dummy)
    {
        lock.lock();
        try {
            contextRef = new WeakReference<Context>(context);
            _textDocument.addListener(this);
            // The first pass waits a second, since waitForDeadline sees a future pauseUntil.
            pauseUntil = SystemClock.elapsedRealtime() + 1000L;
            this.checkThread = new SpellCheckThread();
            this.currentSession = new SpellCheckerSession2(context.getApplicationContext(), null, null, checkThread, true);
            this.sessionsByLocale.put(Integer.valueOf(-1), currentSession);
            this.languageSession = new SpellCheckerSession2(context.getApplicationContext(), null, null, dummy, true);
            this.sessionsByLanguage.put(Integer.valueOf(-1), languageSession);
            // The thread starts while this method holds the lock, so it cannot read the range or
            // pauseUntil until both are set below.
            checkThread.start();
            checkThread.rangeStart = _startPosition = 0;
            checkThread.rangeEnd = _endPosition = _textDocument.getLength();
            workAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Requests suggestions for text through the session for its language at position. A known
     * session gets the request at once; otherwise a new session is made and a helper thread
     * submits once it connects.
     */
    public void suggestWord(Context context, String text, final int position, final int sequence, SpellChecker.SpellCheckerListener listener)
    {
        char startChar = text.charAt(0);
        int language = lookupLanguage(startChar, position, getLanguageProperties());
        languageSession = sessionsByLanguage.get(language);
        final TextInfo[] infos = new TextInfo[] { new TextInfo(text) };
        if (languageSession != null) {
            submitTexts(languageSession, infos, sequence);
        } else {
            // Only one helper waits at a time; an interrupted helper returns without submitting.
            if(suggestionThread != null){
                if(suggestionThread.isAlive()){
                    suggestionThread.interrupt();
                }
            }
            Locale locale = getLocale(language);
            languageSession = new SpellCheckerSession2(context, null, locale, listener, locale != null ? false : true);
            sessionsByLanguage.put(language, languageSession);
            final SpellCheckerSession2 session = languageSession;
            // Polls every 5 ms on its own monitor for up to a second; after that it submits even
            // if the session is still disconnected.
            Runnable waitForSession = new Runnable(){
                public void run()
                {
                    long t = System.currentTimeMillis();
                    synchronized (this) {
                        while (session.isSessionDisconnected()) {
                            if(System.currentTimeMillis() - t < 1000L)
                                try{
                                wait(5L);
                            } catch(InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                            else break;
                        }
                    }
                    submitTexts(session, infos, sequence);
                }
            };
            suggestionThread = new Thread(waitForSession);
            suggestionThread.start();
        }
    }

    /**
     * Stores a word in the user dictionary off the UI thread, then drops the tree entries for that
     * word so it stops showing as misspelled.
     */
    class AddWordRunnable implements Runnable{
        private final Activity activity;
        private final String text;
        private final WordAddedCallback callback;
        private final Locale locale;
        public AddWordRunnable(Activity activity, String text, Locale locale, WordAddedCallback callback){
            this.activity = activity;
            this.text = text;
            this.callback = callback;
            this.locale = locale;
        }
        public void run(){
            // The older overload takes a locale type instead of a Locale; both add the word with
            // frequency 1.
            if (VersionCompatibilityUtils.getSdkInt() < 16) {
                UserDictionary.Words.addWord(activity, text, 1, 0);
            } else {
                UserDictionary.Words.addWord(activity, text, 1, null, locale);
            }
            boolean scan = false;
            int start = 0;
            int length = text.length();
            do{
                lock.lock();
                try{
                    scan = false;
                    // scan at most 2000 entries per lock hold
                    int max = 2000;
                    // Resumes from the last visited position, so a lock hold that ends at the 2000
                    // limit continues where it stopped, and edits can run between holds.
                    ElementsTreeIterator<Integer> iterator = misspelledTree.listIterator(start);
                    // scan keeps the last hasNext result: when max runs out first it stays true
                    // and the outer loop repeats, and when entries run out it becomes false.
                    while(max-->0 && (scan = iterator.hasNext())){
                        start = iterator.nextPosition();
                        int len = iterator.next();
                        // Matches entries of the same length whose document text equals the word,
                        // ignoring case.
                        if(len == length && _textDocument.getText(start, len).toString().equalsIgnoreCase(text)){
                            misspelledTree.clearRange(start, start+1);
                            // The iterator is recreated from start after the tree is modified,
                            // rather than continuing the one that walked it before the change.
                            iterator = misspelledTree.listIterator(start);
                        }
                    }
                } finally{
                    lock.unlock();
                }
            }while(scan);

            // The callback runs on the UI thread, after the tree scan ends.
            activity.runOnUiThread(new Runnable(){
                public void run()
                {
                    callback.onWordAdded();
                }
            });
        }
    }

    /**
     * Resolves a Locale only on API level 16 and above, the sole branch that uses it, then runs
     * AddWordRunnable on a new thread.
     */
    public void addWordToDictionary(String text, int spanId, Activity activity, WordAddedCallback callback)
    {
        Locale locale = null;
        if (VersionCompatibilityUtils.getSdkInt() >= 16) {
            char startChar = text.charAt(0);
            // A fresh resolver keeps this caller's thread off the resolvers used by the check
            // thread and suggestWord.
            int language = lookupLanguage(startChar, spanId, new RunPropertiesResolver());
            locale = getLocale(language);
        }
        Runnable addWord = new AddWordRunnable(activity, text, locale, callback);
        new Thread(addWord).start();
    }
    
    /**
     * Runs passes over the pending range and acts as the listener of the check sessions, so their
     * results land in pendingSuggestions.
     */
    private class SpellCheckThread extends Thread implements SpellChecker.SpellCheckerListener 
    {
        /**
         * Latest results from a session callback, read and cleared by applySuggestions; null means
         * still waiting.
         */
        private SuggestionsInfo[] pendingSuggestions = null;
        public boolean paused = false;
        private final char[] textBuffer = new char[1024];
        /**
         * Splits buffered text into words keyed by document position, at most 64 per scan.
         */
        private PositionalWordCollector chunker = new PositionalWordCollector(64);
        /**
         * Words of the chunk being processed and the index of the next one; kept across scanText
         * calls so a full batch or a session switch can resume mid-chunk.
         */
        private SparseArray<String> suggestionsByKey = null;
        private int suggestionIndex = -1;
        private final TextInfo[] textInfos = new TextInfo[64];
        /**
         * Index of the last filled slot in textInfos, -1 when the batch is empty.
         */
        private int textInfoCount = -1;

        public int rangeStart = 0;
        public int rangeEnd = 0;

        public volatile boolean busy = false;

        /**
         * Language id of currentSession, starting at -1 like the default session.
         */
        private int currentSessionKey = -1;

        /**
         * Set when a word's language differs from currentSessionKey; the next scanText call
         * switches sessions before queuing that word.
         */
        private boolean sessionSwitch = false;

        /**
         * Blocks until the scheduled deadline passes, or indefinitely while none is set. Returns
         * early once the thread has been replaced.
         */
        private void waitForDeadline()
        {
            lock.lock();
            try{
                while(true){
                    if (pauseUntil >= 0) {
                        // Re-reads pauseUntil after each timed wait, so a deadline that
                        // setDeadline pushed later extends the wait.
                        for (long now = SystemClock.elapsedRealtime(); now < pauseUntil; now = SystemClock.elapsedRealtime()) {
                            try {
                                workAvailable.await(pauseUntil - now, TimeUnit.MILLISECONDS);
                            } catch(InterruptedException ie) {}
                            if ((this != checkThread))
                                return;
                        }
                        // Consumes the deadline, so a later positive value means a new edit
                        // arrived during the pass.
                        pauseUntil = -1;
                        break;
                    } else {
                        try{
                            workAvailable.await();
                        } catch(InterruptedException ie){}
                    }
                    if(this != checkThread)
                        return;
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Sends the queued words to currentSession with sequence 1. A partial batch is copied to
         * an array of exact size, e.g. textInfoCount 9 gives 10 entries; a full one, at 63, goes
         * as is.
         */
        private void flushPendingTexts() 
        {
            if(textInfoCount >= 0){
                TextInfo[] infos = textInfos;
                if(textInfoCount < textInfos.length-1){
                    int last = textInfoCount+1;
                    infos = new TextInfo[last];
                    System.arraycopy(textInfos, 0, infos, 0, last);
                }
                submitTexts(currentSession, infos, 1);
            }
        }

        /**
         * Waits for the session's results, then records each word's verdict in the cache and adds
         * misspelled words to the tree.
         */
        private void applySuggestions()
        {
            lock.lock();
            try{
                while(true){
                    if(pendingSuggestions != null) break;
                    try{
                        workAvailable.await();
                    }catch(InterruptedException e){}
                    if(this != checkThread)
                        return;
                }
            } finally {
                lock.unlock();
            }
            for(int i = 0; i < pendingSuggestions.length; ++i){
                SuggestionsInfo info = pendingSuggestions[i];
                // getSequence is the slot index given when the TextInfo was queued, and getCookie
                // is the word's document position.
                String word = textInfos[info.getSequence()].getText();
                Boolean verdict = true;
                // A newer deadline or a replacement abandons the remaining results; their words
                // stay uncached and are checked again in the next pass.
                if (pauseUntil > 0 || this != checkThread)
                    break;
                // Results without bit 1 in their attributes count as misspelled.
                if ((info.getSuggestionsAttributes() & 1) != 1) {
                    removeMisspelling(info.getCookie(), word.length());
                    verdict = false;
                }
                wordCache.put(word, verdict);
                textInfos[info.getSequence()] = null;
            }
            lock.lock();
            try{
                // Cleared so the next batch waits for its own results.
                pendingSuggestions = null;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Checks the pending range in batches: scanText queues words until a batch fills or the
         * language changes, then the batch is sent and its results applied before scanning
         * continues.
         */
        private void runCheck()
        {
            int length = _textDocument.getLength(), start, end;
            lock.lock();
            try{
                start = rangeStart;
                end = rangeEnd;
                // Recorded so onChanged can tell how much text appeared after this pass began.
                lastCheckedLength = length;
            } finally {
                lock.unlock();
            }
            textInfoCount = -1;
            chunker.reset();
            while(start < end) {
                lock.lock();
                try{
                    // The document may have shrunk since the range was taken, so end is clamped on
                    // each batch.
                    end = Math.min(end, _textDocument.getLength());
                } finally {
                    lock.unlock();
                }
                start = scanText(start, end);
                if(this != checkThread || pauseUntil > 0) return;
                // A batch is sent only when the session is connected; otherwise it is dropped and
                // those words stay unchecked.
                if(textInfoCount >= 0) {
                    if(currentSession != null && !currentSession.isSessionDisconnected()){
                        flushPendingTexts();
                        applySuggestions();
                    }
                    textInfoCount = -1;
                }
                lock.lock();
                try{
                    // Blocks between batches while paused, unless a newer deadline or a
                    // replacement ends the pass.
                    while(paused){
                        if(this != checkThread || pauseUntil > 0)
                            return;
                        try{
                            workAvailable.await();
                        } catch(InterruptedException e){}
                    }
                } finally{
                    lock.unlock();
                }
            }
            lock.lock();
            try{
                // Reached only when the whole range was scanned; resetting to the empty range lets
                // the next edit set fresh bounds.
                _startPosition = Integer.MAX_VALUE;
                _endPosition = Integer.MIN_VALUE;
            }finally{
                lock.unlock();
            }
        }

        /**
         * Gives a newly created session up to a second to connect, checking every 20 ms; after
         * that scanning continues regardless.
         */
        private void waitForSession()
        {
            synchronized (this) {
                long t = System.currentTimeMillis();
                while (currentSession.isSessionDisconnected()){
                    if(System.currentTimeMillis() - t < 1000L)
                        try{
                        wait(20L);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                    else break;
                }
            }
        }

        /**
         * Queues uncached words from start up to end and returns where to continue: the chunk end
         * when the batch fills, a word's position on a language change, or Integer.MAX_VALUE when
         * aborted.
         */
        private int scanText(int start, int end)
        {
            while(start < end){
                if(this != checkThread || pauseUntil > 0)
                    return Integer.MAX_VALUE;
                if(suggestionsByKey == null || suggestionIndex >= suggestionsByKey.size()) {
                    // A new chunk is read only after every word of the previous one is handled, at
                    // most 1024 characters at a time.
                    int left = Math.min(end - start, textBuffer.length);
                    GetChars text = (GetChars) _textDocument.getText(start, left);
                    text.getChars(0, left, this.textBuffer, 0);
                    // Limits the chunk to the free slots in textInfos, e.g. 10 queued words leave
                    // room for 54.
                    this.chunker.setMaxWords(64 - (textInfoCount+1));
                    this.chunker.scanChars(textBuffer, left, start);;
                    start = chunker.getEndPosition();
                    suggestionsByKey = chunker.getWordsByPosition();
                    suggestionIndex = 0;
                }
                while(suggestionIndex < suggestionsByKey.size()) {
                    int pos = suggestionsByKey.keyAt(suggestionIndex);
                    String word = suggestionsByKey.valueAt(suggestionIndex);
                    if (word.length() >= 1) {
                        Boolean verdict = wordCache.get(word);
                        if (verdict != null) {
                            // Cached false means misspelled, so the word is recorded without
                            // asking a session; cached true needs nothing.
                            if (verdict == false) {
                                removeMisspelling(pos, word.length());
                            }
                        } else {
                            char startChar = word.charAt(0);
                            int spanId = lookupLanguage(startChar, pos, getCachedProperties());
                            // The switch happens here, on the retry of the word that triggered it,
                            // after runCheck has flushed the previous batch.
                            if (sessionSwitch) {
                                currentSessionKey = spanId;
                                currentSession = sessionsByLocale.get(currentSessionKey);
                                if (currentSession == null) {
                                    Locale locale = getLocale(spanId);
                                    Context context = contextRef.get();
                                    if (context == null) {
                                        // A session cannot be created once the Context has been
                                        // collected; the exception reaches run, which reschedules
                                        // when no deadline is pending.
                                        throw new RuntimeException();
                                    }
                                    currentSession = new SpellCheckerSession2(context.getApplicationContext(), null, locale, this, locale == null);
                                    sessionsByLocale.put(currentSessionKey, currentSession);
                                    waitForSession();
                                }
                                sessionSwitch = false;
                            }
                            // The word belongs to another language: return without advancing
                            // suggestionIndex, so it is retried after runCheck flushes the current
                            // batch.
                            if(spanId != currentSessionKey){
                                sessionSwitch = true;
                                return pos;
                            }
                            // The index is incremented before the constructor arguments are
                            // evaluated, so the sequence equals the slot, e.g. the first word goes
                            // to slot 0 with sequence 0.
                            textInfos[++textInfoCount] = new TextInfo(word, pos, textInfoCount);
                            // At 64 queued words the batch is full; the index moves past this word
                            // and the chunk end is returned.
                            if(textInfoCount >= 63) {
                                ++suggestionIndex;
                                return start;
                            }
                        }
                    }
                    ++suggestionIndex;
                }
            }
            return start;
        }

        /**
         * Keeps the first SuggestionsInfo of each sentence result and wakes applySuggestions.
         */
        @Override
        public void onSentenceSuggestions(SentenceSuggestionsInfo[] info)
        {
            lock.lock();
            try{
                List<SuggestionsInfo> infos = new ArrayList<SuggestionsInfo>();
                for (int i = 0; i < info.length; ++i)
                    infos.add(info[i].getSuggestionsInfo(0));
                pendingSuggestions = new SuggestionsInfo[infos.size()];
                pendingSuggestions = infos.toArray(pendingSuggestions);
                workAvailable.signalAll();
            }finally{
                lock.unlock();
            }
        }

        /**
         * Stores the results and wakes applySuggestions.
         */
        @Override
        public void onSuggestions(SuggestionsInfo[] results)
        {
            lock.lock();
            try {
                this.pendingSuggestions = results;
                workAvailable.signalAll();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onSettings(SettingsInfo settings)
        {
        }

        @Override
        public void onInstalledDictionaries(String[] dictionaries)
        {
        }

        /**
         * Each round waits for the deadline and runs a pass. If a newer deadline arrived mid-pass
         * the round repeats without reporting; otherwise the tree goes to the listener.
         */
        public void run()
        {
            while(this == checkThread){
                waitForDeadline();
                busy = true;
                try{
                    if(this != checkThread){
                        busy = false;
                        return;
                    }
                    runCheck();
                    // Forces the next pass to read its text afresh.
                    suggestionsByKey = null;
                    if(pauseUntil > 0) continue;
                    busy = false;
                    if(this == checkThread)
                        listener.onTreeChanged(misspelledTree);
                } catch(Throwable e) {
                    if (DebugFlags.DEBUG) {
                        e.printStackTrace();
                    }
                    // After a failure with no deadline pending, an immediate deadline makes the
                    // next round retry.
                    if (pauseUntil < 0) {
                        setDeadline(0);
                    }
                }
            }
        }
    }
}
