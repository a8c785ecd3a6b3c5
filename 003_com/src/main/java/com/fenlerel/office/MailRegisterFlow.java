/*
 * Runs the mail registration step as a browser option. When registration is needed and
 * MailRegisterActivity allows it, the flow asks the browser to register and waits for the next
 * resume to report a false result. Otherwise it reports that result at once.
 */
package com.fenlerel.office;

import com.fenlerel.office.mailRegister.MailRegisterActivity;

public class MailRegisterFlow implements
    FileBrowser.ResumeListener,
    FileBrowserListener 
{
    FileBrowserListener.ActionCallback listener;

    @Override
    public void onOptionSelected(ActionCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onFileBrowserResume(FileBrowser browser) {
        // The null check makes only the first resume after selection report a result. The resume
        // listener is removed before the callback runs.
        if (listener != null) {
            browser.setResumeListener(null);
            listener.onResult(this, false);
            listener = null;
        }
    }

    @Override
    public void onBrowserReady(FileBrowser browser) {
        if (RegistrationHelper.isRegistrationNeeded(browser) && MailRegisterActivity.shouldShowRegister(browser)) {
            browser.setResumeListener(this);
            browser.maybeRegister(true);            
        } else {
            // Requires onOptionSelected to have been called first; the callback is used without a
            // null check and then cleared.
            listener.onResult(this, false);
            listener = null;
        }

    }
}
