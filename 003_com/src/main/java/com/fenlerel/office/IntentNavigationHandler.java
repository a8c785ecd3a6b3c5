/*
 * Drives folder navigation inside the file browser from incoming intents and keeps a back stack.
 * Each history entry pairs a folder URI string with an original-URI string, which navigateTo
 * passes on to loadUriWithOriginal. When an intent aimed at FileBrowser arrives, onOpened pushes
 * the current location and loads the intent's data string. handleBack pops that stack, or derives
 * a parent location with parentUriFor when the stack is empty. onCreate must run before onOpened,
 * handleBack or resetHistory, because it creates the history stack.
 */
package com.fenlerel.office;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.fenlerel.util.Pair2;
import com.fenlerel.util.VolumeManager;
import com.fenlerel.zip.ZipUris;
import com.fenlerel.office.analytics.Analytics;

import java.io.File;
import java.util.Stack;

public class IntentNavigationHandler extends BrowserController {
    /**
     * Holds (folder URI string, original URI string) pairs; it is null until onCreate builds it.
     */
    Stack<Pair2<String, String>> history;

    public IntentNavigationHandler(FileBrowser browser) {
        super(browser);        
    }
    
    public static String parentUriFor(Uri uri) {
        final String uriStr = uri.toString();
        String result = "root://";
        if (uriStr.startsWith("file")) {
            // for file paths you can go the the external storage (removable or non-removable)
            // then to root
            final String extStorage = Environment.getExternalStorageDirectory().getPath();
            final String path = uri.getPath();
            if (extStorage.equals(path) || VolumeManager.isKnownVolume(path)) {
                result = "root://";                
            } else {
                int delimi = uriStr.lastIndexOf('/');
                if (delimi == uriStr.length() - 1)
                    delimi = uriStr.lastIndexOf('/', delimi - 1);
                // if we are at the root of a volume the parent is 
                // root://
                if (delimi > 8) {

                    result = uriStr.substring(0, delimi);
                } else {
                    result = "root://";
                }
            } 
        } else if (uriStr.startsWith("account")) {
            Uri parentUri = AccountFileHelper.getParentUri(uri);
            if (parentUri == null)
                result = "remotefiles://";
            else
                result = parentUri.toString();
        } else if (uriStr.startsWith("zip")) {
            result = ZipUris.toZipUriString(uri);
        } else {
            result = "root://";
        }
        return result;
    }

    @Override
    public void onOpened(Intent data, final File tempFile) {
        // Only intents whose component is the FileBrowser class are handled here; every other
        // intent goes to the superclass.
        if (data != null && data.getComponent() != null && 
                    FileBrowser.class.getName().equals(data.getComponent().getClassName())) {
            // handle open file uris kept as extras
            final String extra = OriginalUriKeys.getOriginalUriKey(browser);
            final String fileUri = browser.getIntent().getStringExtra(extra);

            // assume the data for the new intent holds the path
            // to open a folder
            history.push(Pair2.create(browser.currentUri.toString(), fileUri));

            // openFileUri is read before the new location is loaded; if it was set, the browser is
            // marked for refresh and the field is cleared afterwards.
            Uri openFileUri = browser.openFileUri;

            data.addCategory(Intent.CATEGORY_LAUNCHER);
            browser.setIntent(data);
            open(data.getDataString());

            busy = false;

            browser.addRecent(tempFile);
            if (openFileUri != null) {
                browser.markNeedsRefresh();
                browser.openFileUri = null;                
            }

            // The incoming intent may carry no data.
            if (data.getData() != null) {
                String scheme = data.getData().getScheme();
                Analytics.reportScheme(scheme);
            }
        } else
            super.onOpened(data, tempFile);
    }

    protected void openHistoryEntry(Pair2<String, String> entry) {
        navigateTo(entry.first, entry.second);        
    }
    
    @Override
    public boolean handleBack(boolean checkOnly) {
        if (browser.currentUri.toString().equals("root://"))
            return false;
        else {
            openHistoryEntry(popHistory());
            return true;
                }
    }
    
    @Override
    public boolean onPathChangeShort(String pathUpdated) {
        return false;
    }

    @Override
    public boolean onPathChangeLong(String path) {
        if (path != null && browser.currentUri.toString().startsWith(path)) {
            // the current folder is on the removed volume
            resetHistory();
            open("rf://");
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        history = new Stack<Pair2<String, String>>();

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");

        Intent intent = browser.getIntent();

        if (savedInstanceState != null) {
            open(savedInstanceState.getString("path"));
        } else {
            open(intent.getStringExtra("path"));
        }
        // Writes browser.currentUri into the launching intent's data once the load has been
        // requested.
        intent.setData(browser.currentUri);
    }
        
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent data) {
        // A load still in progress is cancelled and cleared before the new intent is processed;
        // onOpened then runs with no temp file.
        if (browser.loadTask != null) {
            browser.loadTask.cancel(true);
            browser.loadTask = null;
        }

        onOpened(data, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", browser.currentUri.toString());
    }

    protected void open(String path) {
        if (path != null) {
            Uri uri = Uri.parse(path);
            browser.loadUri(uri);
        } else {
            browser.loadUri(Uri.parse("root://"));
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        busy = false;
        // If a file-open request is still pending when the load is cancelled, the browser either
        // finishes or refreshes instead of staying on a half-loaded view.
        if (browser.openFileUri != null) {
            browser.finishOrRefresh();
        }
    }

    /**
     * The second value of a history pair is passed as the original URI to loadUriWithOriginal.
     */
    protected void navigateTo(String path, String name) {
        // Cancels any running load first, so that a slower earlier load cannot finish after the
        // history target.
        browser.cancelLoad();

        if (path != null) {
            Uri uri = Uri.parse(path);
            browser.loadUriWithOriginal(uri, name);
        } else {
            browser.loadUri(Uri.parse("root://"));
        }
    }

    protected Pair2<String, String> popHistory() {
        if (history.empty())
            return Pair2.create(IntentNavigationHandler.parentUriFor(browser.currentUri), null);
        else
            return history.pop();
    }

    /**
     * Same fallback as popHistory, but the stack is left unchanged.
     */
    protected Pair2<String, String> peekHistory() {
        if (history.empty())
            return Pair2.create(IntentNavigationHandler.parentUriFor(browser.currentUri), null);
        else
            return history.peek();
    }

    protected void resetHistory() {
        history.clear();
        history.push(Pair2.create("root://", (String)null));
    }
}
