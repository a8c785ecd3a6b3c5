/*
 * Runs spell checker operations on a dedicated background HandlerThread. Each public request
 * becomes a Message whose what code selects the action in dispatchMessage. The constructor starts
 * the thread and queues code 1 to create the SpellChecker session; because one looper handles
 * messages in order, requests queued afterwards run only after creation has finished. session and
 * handlerThread are shared between the caller's thread and the handler thread and are guarded by
 * the instance lock when created or closed, while close() stops the thread and clears the handler.
 */
package com.fenlerel.view.textservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.Locale;

public class SpellCheckerSession2 {

    /**
     * Main session, set by code 1 on the handler thread and closed and cleared by close().
     */
    SpellChecker session;

    /**
     * Separate session handled by codes 100 (create), 101 (settings) and 102 (close), touched only
     * inside dispatchMessage on the handler thread.
     */
    SpellChecker startupSession;

    private HandlerThread handlerThread;

    private Handler handler;

    /**
     * Payload for codes 2, 222 and 22. messageType repeats the what value, but dispatchMessage
     * switches on msg.what.
     */
    private static class SpellCheckRequest {
        public final int messageType;

        public final TextInfo[] infos;
        public final int maxSuggestions;

        public SpellCheckRequest(final int messageType, final TextInfo[] infos, final int maxSuggestions) {
            this.messageType = messageType;
            this.infos = infos;
            this.maxSuggestions = maxSuggestions;
        }
    }
    /**
     * Arguments for SpellChecker.createSession, carried through the message so that creation
     * happens on the handler thread rather than on the caller's thread.
     */
    private static class SessionParams {
        public final Context mContext;
        public final Bundle bundle;
        public final Locale locale;
        public final SpellChecker.SpellCheckerListener listener;
        public final boolean preferCached;

        public SessionParams(final Context context, final Bundle bundle, final Locale locale, final SpellChecker.SpellCheckerListener listener, final boolean preferCached) {
            mContext = context;
            this.bundle = bundle;
            this.locale = locale;
            this.listener = listener;
            this.preferCached = preferCached;
        }
    }

    public SpellCheckerSession2(final Context context, final Bundle bundle, final Locale locale, final SpellChecker.SpellCheckerListener listener, final boolean preferCached) {
        // The thread and handler are built under the lock so that close(), which reads them under
        // the same lock, sees them fully set.
        synchronized (this) {
            // Background priority keeps spell checking from competing with foreground threads for
            // CPU time.
            handlerThread = new HandlerThread("MobiSpellCheckerSession", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    SpellCheckerSession2.this.dispatchMessage(msg);
                }
            };
        }
        final SessionParams parameters = new SessionParams(context, bundle, locale, listener, preferCached);
        // Code 1 is the first message on the new looper, so it runs before any request queued
        // later through handler.
        handler.sendMessage(Message.obtain(handler, 1, parameters));
    }

    private void dispatchMessage(final Message msg) {
        switch (msg.what) {
            case 1: { // open the session
                final SessionParams params = (SessionParams) msg.obj;
                final SpellChecker created = SpellChecker.createSession(params.mContext, params.bundle, params.locale, params.listener, params.preferCached);
                synchronized (this) {
                    // A null handlerThread means close() ran while createSession was working, so
                    // the new session is closed at once instead of being kept.
                    if (handlerThread == null) {
                        if (created != null) {
                            created.close();
                        }
                    } else {
                        session = created;
                    }
                }
                break;
            }
            case 100: { // open the startup session
                final SessionParams params = (SessionParams) msg.obj;
                startupSession = SpellChecker.createSession(params.mContext, params.bundle, params.locale, params.listener, params.preferCached);
                break;
            }
            case 102: { // close the startup session
                if (startupSession!=null) {
                    startupSession.close();
                    startupSession = null;
                } else {
                    // Requests that arrive when no session exists are dropped with a warning; they
                    // are not queued again.
                    Log.w("MobiSpellCheckManager", "Startup Session is not present!");
                }
                break;
            }
            // Codes 4, 101 and 3 only forward the call to a session, and any return value is
            // ignored here.
            case 4: {
                if (session!=null) {
                    session.getSettings();
                } else {
                    Log.w("MobiSpellCheckManager", "Session is not present!");
                }
                break;
            }
            case 101: {
                if (startupSession!=null) {
                    startupSession.getSettings();
                } else {
                    Log.w("MobiSpellCheckManager", "Startup Session is not present!");
                }
                break;
            }
            case 3: {
                if (session!=null) {
                    session.getInstalledDictionaries();
                } else {
                    Log.w("MobiSpellCheckManager", "Session is not present!");
                }
                break;
            }
            case 2: {
                final SpellCheckRequest params = (SpellCheckRequest) msg.obj;
                if (session!=null) {
                    session.getSentenceSuggestions(params.infos, params.maxSuggestions);
                } else {
                    Log.w("MobiSpellCheckManager", "Session is not present!");
                }
                break;
            }
            case 222: {
                final SpellCheckRequest params = (SpellCheckRequest) msg.obj;
                if (session!=null) {
                    session.getSuggestionsForAll(params.infos, params.maxSuggestions, true);
                } else {
                    Log.w("MobiSpellCheckManager", "Session is not present!");
                }
                break;
            }
            case 22: {
                final SpellCheckRequest params = (SpellCheckRequest) msg.obj;
                if (session!=null) {
                    // Only the first TextInfo is checked; an empty array throws
                    // ArrayIndexOutOfBoundsException on the handler thread.
                    session.getSuggestions(params.infos[0], params.maxSuggestions);
                } else {
                    Log.w("MobiSpellCheckManager", "Session is not present!");
                }
                break;
            }
        }
    }

    public void requestSpellCheck(final TextInfo[] textInfos, final int suggestionsLimit) {
        // Returns at once; the check runs on the handler thread after earlier messages, including
        // session creation, are done.
        final SpellCheckRequest params = new SpellCheckRequest(2, textInfos, suggestionsLimit);
        handler.sendMessage(Message.obtain(handler, 2, params));
    }

    @Deprecated
    public void requestSpellCheckLegacy(final TextInfo[] textInfos, final int suggestionsLimit, final boolean returnWords) {
        // Queued as code 222, for which dispatchMessage calls getSuggestionsForAll with true as
        // its last argument.
        final SpellCheckRequest params = new SpellCheckRequest(222, textInfos, suggestionsLimit);
        handler.sendMessage(Message.obtain(handler, 222, params));
    }

    /**
     * An open session is closed on the calling thread; one still being created is closed once
     * created. quit() discards messages still pending, and
     * handler becomes null, so request methods must not be called after close.
     */
    public void close() {
        synchronized (this) {
            if (session!=null) {
                session.close();
            }
            if (handlerThread!=null) {
                handlerThread.quit();
            }
            session = null;
            handlerThread = null;
            handler = null;
        }
    }

    public boolean isSessionDisconnected() {
        // Reports disconnected when no session exists, for example before code 1 has finished or
        // after close().
        return session!=null?session.isSessionDisconnected():true;
    }

}
