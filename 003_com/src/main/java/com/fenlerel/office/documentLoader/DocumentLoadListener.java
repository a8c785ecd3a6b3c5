/*
 * Callbacks through which a document load reports its progress, a failure, completion or
 * cancellation.
 */
package com.fenlerel.office.documentLoader;

public interface DocumentLoadListener {
    public void onProgress(int progress);
    public void onError(Throwable ex);
    public void onLoaded();
    public void onCancelled();
}
