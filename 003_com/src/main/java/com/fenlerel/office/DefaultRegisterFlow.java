/*
 * Runs the recovery screen as a browser option: onOptionSelected stores the callback,
 * onBrowserReady registers for the next resume and opens recovery, and that resume reports a false
 * result once and unregisters.
 */
package com.fenlerel.office;

public class DefaultRegisterFlow implements FileBrowser.ResumeListener, FileBrowserListener {
    FileBrowserListener.ActionCallback listener;

    @Override
    public void onOptionSelected(ActionCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onFileBrowserResume(FileBrowser browser) {
        if (listener != null) {
            listener.onResult(this, false);
            listener = null;
            browser.setResumeListener(null);
        }
    }

    @Override
    public void onBrowserReady(FileBrowser browser) {            
        browser.setResumeListener(this);
        browser.openRecovery();
    }
}
