/*
 * Activity that opens a PDF from its intent URI and shows it in the PdfView with id page_view.
 * onDocumentOpened starts document.open with the file path. The open result, handled in
 * onRequestCompleted, either asks for a password or runs a StateRequest, whose completion attaches
 * the document to the view and jumps to the saved page. onPageReady recomputes the 100% zoom, and
 * onUiRefresh posts a title showing the current page and the page count. Buttons, keys, menus and
 * a page-number dialog drive navigation and zoom. A thumbnail is loaded once page cache 0 is
 * ready, but only after doBackgroundWork has flagged it.
 */
package com.fenlerel.office.pdf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.KeyCodes;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.BuyDialog;
import com.fenlerel.office.HelpLinks;
import com.fenlerel.office.LayoutBase;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.PrintHelper;
import com.fenlerel.office.R;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.ChoiceDialog;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.Serializable;

public class PdfViewer extends ActivityWithToolbar implements View.OnClickListener, PasswordDialog.PasswordListener, PageView.PageReadyListener, PageView.ZoomListener, PdfDocumentV2.RequestListener,
        PageNumberDialog.OnPageSelectedListener, ChoiceDialog.ChoiceListener {
    /**
     * Created from the intent URI's path in onCreate and handed to openUri.
     */
    TempFileManager tempFile;
    /**
     * Shared by the view and by all request callbacks; set to null in onDestroy, so code that runs
     * later checks it first.
     */
    PdfDocumentV2 document;

    File _file = null;

    /**
     * onChoiceSelected maps a chosen index back through this array, so the order here is the order
     * shown in the zoom dialog.
     */
    protected static final int[] zoomOptionIds = new int[] { R.string.zoom_fit_width, R.string.zoom_fit_page, R.string.zoom_100,
                    R.string.zoom_75, R.string.zoom_50, R.string.zoom_25 };

    private PageNumberDialog pageJumpDialog;
    private String documentTitle;
    /**
     * The scale treated as 100%: page user unit times density*160, recomputed on each onPageReady;
     * the 75, 50 and 25 options are fractions of it.
     */
    private float baseZoom = 1f;
    /**
     * Saved so refreshOptionsMenu can re-run onPrepareOptionsMenu outside the framework's own
     * calls.
     */
    private Menu optionsMenu;

    private PageView getPageView() {
        return (PageView)findViewById(R.id.page_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewerRegistry.register(this);

        // Finalization and collection run before the base onCreate and again in onDestroy, so
        // memory from earlier objects is reclaimed around the document's lifetime.
        System.runFinalization();
        System.gc();
        System.runFinalization();

        super.onCreate(savedInstanceState);
        document = new PdfDocumentV2(this);

        // Attached before any open, so the first cache change is not missed; the thumbnail result
        // returns to onRequestCompleted as a ThumbnailRequest.
        document.setOnPageCacheListener(new PdfDocumentV2.OnPageCacheListener() {
            @Override
            public void onPageCacheChanged(int p) {
                if (p == 0) {
                    if (thumbnailPending) {
                        if (document != null)
                            document.loadThumbnail(getThumbnailSize(), PdfViewer.this);
                    }
                }
            }
        });

        // The layout must be set before getPageView, because findViewById searches the content
        // view.
        setContentView(R.layout.pdf_viewer);

        Intent intent = getIntent();

        PageView page = getPageView();

        page.setProgressIndicator(progressValue);
        page.setPageReadyListener(this);
        page.setZoomListener(this);

        // With no data URI, nothing is opened and the view stays empty.
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            tempFile = TempFileFactory.create(this, uri.getPath(), false);
            openUri(uri, intent.getStringExtra(OriginalUriKeys.getOriginalUriKey(this)), tempFile);
        }

        initToolbar(R.id.toolbar_superior, R.layout.tool_bar_reader, R.id.page_view);

        findViewById(R.id.button_next).setOnClickListener(this);
        findViewById(R.id.button_previous).setOnClickListener(this);
        findViewById(R.id.zoom_in).setOnClickListener(this);
        findViewById(R.id.zoom_out).setOnClickListener(this);
        LayoutBase.init(this);
        RegistrationHelper.showRegistration(this, intent);        
    }

    /**
     * Set by doBackgroundWork and cleared once a thumbnail has been drawn, so page-cache changes
     * load at most one thumbnail per request.
     */
    private boolean thumbnailPending = false;

    @Override
    protected void doBackgroundWork() {
        thumbnailPending = true;
    }

    //
    // save
    //
    @Override
    protected String[] getSaveOptionLabels() {
        // Saving is not offered: no labels and a count of zero.
        return null;
    }

    @Override
    protected int getSaveOptionCount() {
        return 0;
    }

    @Override
    protected void setFullscreenMode(boolean mode) {
        super.setFullscreenMode(mode);
        if (mode)
            VersionCompatibilityUtils.getInstance().hideSystemBars(getPageView());
        else
            VersionCompatibilityUtils.getInstance().showSystemBars(getPageView());
    }

    @Override
    protected void openUriInEditor(Uri uri, boolean isTemporaryFile) {
    }

    @Override
    protected void openFileInEditor(File file, String path, String originalUri) {
    }

    @Override
    protected void onFileReady(File file) {
    }

    @Override
    protected Serializable createRecentState() {
        // Returns null when no document is loaded; otherwise it records page index, scale and
        // scroll offsets.
        PdfDocumentState state = null;
        if (document != null) {
            state = new PdfDocumentState();

            PageView page = getPageView();
            state._pageIdx = page.getCurrentPageIndex();
            state._zoom = page.getScale();
            state._scrollX = page.getScrollX();
            state._scrollY = page.getScrollY();
        }

        return state;
    }

    /**
     * A request run on the document that calls getSavedDocumentState inside captureState; its
     * completion in onRequestCompleted uses the state to restore the page.
     */
    class StateRequest extends PdfDocumentV2.Request {
        Object state;

        StateRequest(PdfDocumentV2 document, PdfDocumentV2.RequestListener listener) {
            // Request is an inner class of PdfDocumentV2, so its constructor needs this qualified
            // super call on a document instance.
            document.super(listener);
        }

        @Override
        int captureState() {
            state = PdfViewer.this.getSavedDocumentState();
            return 0;
        }
    }

    // == RequestDispatcher ============

    public void releaseBitmap() {
        Log.d("PDF", "PdfViewer.releaseBitmap()");
        if (document != null) {
            // Pending document work is cancelled before the view's pages are cleared.
            document.cancelOperation();

            ((PageView)findViewById(R.id.page_view)).clearPages();
        }
    }

    @Override
    public void onPageReady() {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics met = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(met);

        PdfView pv = (PdfView)findViewById(R.id.page_view);
        // Density times 160 gives the screen dpi; e.g. density 2.0 gives 320, so a page user unit
        // of 1 makes baseZoom 320.
        float xdpi = met.density * 160f;
        baseZoom = pv.userUnit() * xdpi;
        updateButtons();
        onUiRefresh();
    }

    // == onRequestCompleted ==================

    @Override
    public void onRequestCompleted(PdfDocumentV2.Request request, Throwable exception) {
        Log.d("PDF", "PdfViewer.onRequestCompleted()");
        // Any error is reported, whichever request produced it.
        if (exception != null) {
            ErrorDialogs.reportError(this, exception, getDocumentName(), getDocumentPath());
        } else if (request.getClass() == PdfDocumentV2.ThumbnailRequest.class) {
            PdfDocumentV2.ThumbnailRequest _r = (PdfDocumentV2.ThumbnailRequest)request;
            // The height is pixels.length / width; e.g. 19200 pixels at width 120 gives a 120x160
            // bitmap.
            Bitmap bmp = Bitmap.createBitmap(_r.getWidth(), _r.getPixels().length / _r.getWidth(), RecentFilesClient.THUMB_CONFIG);
            Canvas c = new Canvas(bmp);
            c.drawBitmap(_r.getPixels(), 0, _r.getWidth(), 0, 0, _r.getWidth(), _r.getPixels().length / _r.getWidth(), false, null);
            setThumbnail(bmp);
            thumbnailPending = false;
        } else if (request instanceof StateRequest) {
            Object state = ((StateRequest)request).state;
            PdfView _view = (PdfView)findViewById(R.id.page_view);
            // setDocument opens page 0; goToPage then moves to the saved index if saved state
            // exists, otherwise the view stays on the first page.
            _view.setDocument(document);
            if ((state != null) && (state instanceof PdfDocumentState))
                _view.goToPage(((PdfDocumentState)state)._pageIdx);
        } else {
            // Any remaining request is handled as the OpenRequest from document.open; another
            // request type would fail the cast below.
            onUiRefresh();
            progressValue.refresh();

            if (((PdfDocumentV2.OpenRequest)request).isPasswordRequired()) {
                // must ask the user to enter the password and set it into the document
                PasswordDialog.show(this, this, documentTitle);
            } else {
                // The view gets the document only when this StateRequest completes, in the branch
                // above.
                document.execRequest(new PdfViewer.StateRequest(document, this));                
            }
        }
    }

    // == updateButtons ================

    private void updateButtons() {
        PageView pv = getPageView();
        View btn = findViewById(R.id.button_next);
        if (btn != null)
            btn.setEnabled((document != null) && ((pv.getCurrentPageIndex() + 1) < document.pages()));

        btn = findViewById(R.id.button_previous);
        if (btn != null)
            btn.setEnabled((document != null) && (pv.getCurrentPageIndex() > 0));

        if (pv != null) {
            findViewById(R.id.zoom_in).setEnabled(pv.canZoomIn());
            findViewById(R.id.zoom_out).setEnabled(pv.canZoomOut());
        }
    }

    @Override
    protected void onDocumentPathSet(String path) {
    }

    // == onStart =================

    @Override
    public void onStart() {
        ViewerRegistry.notifyOthers(this);
        super.onStart();
        VersionCompatibilityUtils.getInstance().setHomeButtonEnabled(this, true);
    }

    protected void showNextPage() {
        getPageView().goToNextPage();
    }

    protected void showPreviousPage() {
        getPageView().goToPreviousPage();
    }

    public void showZoomOptions() {
        String[] options = new String[zoomOptionIds.length];

        for (int i = 0; i < zoomOptionIds.length; ++i)
            options[i] = getString(zoomOptionIds[i]);

        new ChoiceDialog(this, options, this).show();
    }

    @Override
    public void onPageSelected(int page) {
        // The dialog numbers pages from 1, while the view counts from 0.
        getPageView().goToPage(page - 1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rv = true;

        switch (keyCode) {
            // Up and left go back a page; down and right go forward.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                showPreviousPage();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showNextPage();
                break;
            default:
                // these key codes are not compile-time constants
                if (keyCode == KeyCodes.KEYCODE_ZOOM) {
                    showZoomOptions();
                    break;
                }
                if (keyCode == KeyCodes.KEYCODE_PAGE_DOWN) {
                    showNextPage();
                    break;
                }
                if (keyCode == KeyCodes.KEYCODE_PAGE_UP) {
                    showPreviousPage();
                    break;
                }
                // Unhandled keys go to the base class, whose result is returned; keys handled here
                // return true.
                rv = super.onKeyDown(keyCode, event);
                break;
        }

        return rv;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's ACTION_DOWN is inspected; in fullscreen it just leaves fullscreen
        // and is consumed, otherwise navigation is hidden and the event continues to the base.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // back leaves fullscreen first
            if (isFullscreen()) {
                setFullscreenMode(false);
                return true;
            }
            setNavigationVisible(false);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onPasswordEntered(String password) {
        // Any nonzero result is an error: -993 is reported as PasswordInvalidException, and other
        // codes go through document.convertError.
        int err = document.setPassword(password);
        if (err != 0) {
            if (err == -993)
                ErrorDialogs.reportError(this, new PasswordInvalidException(), getDocumentName(), getDocumentPath());
            else
                ErrorDialogs.reportError(this, document.convertError(err), getDocumentName(), getDocumentPath());
        } else {
            PdfView pv = (PdfView)findViewById(R.id.page_view);
            // After a password the view is attached directly, without the StateRequest restore.
            pv.setDocument(document);
        }
    }

    @Override
    public void onChoiceSelected(int index) {
        PageView pv = (PageView)findViewById(R.id.page_view);
        // Matching compares string resource ids, not positions, so each branch follows its option
        // wherever it sits in zoomOptionIds.
        if (zoomOptionIds[index] == R.string.zoom_fit_width)
            pv.zoomToFitWidth();
        else if (zoomOptionIds[index] == R.string.zoom_fit_page)
            pv.zoomToFit();
        else if (zoomOptionIds[index] == R.string.zoom_100)
            pv.setScale(baseZoom);
        else if (zoomOptionIds[index] == R.string.zoom_75)
            pv.setScale((float) (baseZoom * 0.75));
        else if (zoomOptionIds[index] == R.string.zoom_50)
            pv.setScale((float) (baseZoom * 0.5));
        else if (zoomOptionIds[index] == R.string.zoom_25)
            pv.setScale((float) (baseZoom * 0.25));
        // A new scale can change whether further zoom in or out is possible.
        updateButtons();
    }

    @Override
    public void onChoiceCancelled() {
    }

    // ----------------------------------------
    // onUriLoaded()
    // ----------------------------------------
    @Override
    public void onUriLoaded(Uri uri) {
        // The last path segment becomes the title, which onDocumentOpened stores in documentTitle
        // before setTitle uses it.
        onDocumentOpened(uri, null, uri.getLastPathSegment(), null);
        setTitle(documentTitle);
    }

    @Override
    public void onDocumentOpened(Uri docUri, String password, String fileName, Uri versionUri) {
        String docPath = docUri.getPath();

        // A null or empty path is ignored: no title, no progress and no open.
        if ((docPath != null) && (docPath.length() > 0)) {
            if (fileName != null)
                documentTitle = fileName;
            else
                documentTitle = getString(R.string.default_document_title);

            _file = new File(docPath);
            progressValue.notifyBegin();
            // documentInfo is what the print menu item passes to PrintHelper.
            documentInfo._importerFileType = ".pdf";
            // The result arrives in onRequestCompleted and is handled by its final branch.
            document.open(docPath, this);
        }
    }

    // == onClick =================

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.button_next) {
            showNextPage();
        } else if (id == R.id.button_previous) {
            showPreviousPage();
        } else if (id == R.id.zoom_in) {
            ((PageView)findViewById(R.id.page_view)).zoomIn();
        } else if (id == R.id.zoom_out) {
            ((PageView)findViewById(R.id.page_view)).zoomOut();
        }

        // Runs after every click, including ids not matched above.
        updateButtons();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog id shared with showDialog in onOptionsItemSelected and with onPrepareDialog.
            case 43254:
                synchronized (this) {
                    // Any previous dialog is released first; for a document of one page or fewer
                    // none is created and null is returned.
                    if (pageJumpDialog != null) {
                        pageJumpDialog.release();
                        pageJumpDialog = null;
                    }
                    if (document != null && document.pages() > 1) {
                        pageJumpDialog = new PageNumberDialog(this, this);
                        dialog = pageJumpDialog.getDialog();
                    }
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // == onCreateOptionsMenu =================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            super.onCreateOptionsMenu(menu);
    
            MenuInflater mi = getSupportMenuInflater();
            mi.inflate(R.menu.pdf_viewer, menu);
    
            // Both fullscreen items start hidden; onPrepareOptionsMenu then shows the one matching
            // the current mode.
            menu.findItem(R.id.menu_fullscreen).setVisible(false);
            menu.findItem(R.id.menu_unfullscreen).setVisible(false);
            optionsMenu = menu;
        }
        catch (OutOfMemoryError _ex) {
            // Out-of-memory is reported with the document's name and path, and any other throwable
            // is shown; the method returns true either way.
            ErrorDialogs.reportError(this, _ex, getDocumentName(), getDocumentPath());
        }
        catch (Throwable e) {
            ErrorDialogs.showError(this, e);
        }

        return true;
    }

    @Override
    protected synchronized void onDestroy() {
        ViewerRegistry.unregister(this);

        if (pageJumpDialog != null) {
            pageJumpDialog.release();
            pageJumpDialog = null;
        }

        PageView page = getPageView();
        page.setProgressIndicator(null);
        // With no provider, PdfView.onRequestCompleted returns early, so late results from the
        // document are ignored.
        page.setPageProvider(null);
        if (document != null) {
            document.clearCache();
        }
        document = null;

        System.runFinalization();
        System.gc();
        System.runFinalization();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        try {
            if (item.getItemId() == R.id.menu_go_to_page) {
                synchronized (this) {
                    // Synchronized like onCreateDialog and onPrepareDialog, which guard
                    // pageJumpDialog.
                    showDialog(43254);
                }
            } else if (item.getItemId() == R.id.menu_help) {
                startActivity(HelpLinks.createHelpIntent(this, "PdfViewer.html"));
            } else if (item.getItemId() == R.id.menu_zoom) {
                showZoomOptions();
            } else if (item.getItemId() == R.id.menu_print) {
                // Print, fullscreen, buy, register and home return false; go-to-page, help and
                // zoom return true.
                ret = false;
                PrintHelper.printDocument(this, documentInfo);
            } else if (item.getItemId() == R.id.menu_fullscreen || item.getItemId() == R.id.menu_unfullscreen) {
                ret = false;
                setFullscreenMode(!isFullscreen());
            } else if (item.getItemId() == R.id.menu_buy) {
                ret = false;
                BuyDialog.create(this).show();
            } else if (item.getItemId() == R.id.menu_register) {
                ret = false;
                RegistrationHelper.showRegistrationIfNeeded(this, getIntent());
            } else if (item.getItemId() == android.R.id.home) {
                ret = false;
                setNavigationVisible(false);
                finish();
            } else {
                // Unknown items show a toast and return the base class's result.
                Toast.makeText(this, "Not supported yet.", Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
        }
        catch (OutOfMemoryError _ex) {
            ret = false;
            ErrorDialogs.reportError(this, _ex, getDocumentName(), getDocumentPath());
        }
        catch (Throwable e) {
            ret = false;
            ErrorDialogs.showError(this, e);
        }

        return ret;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 43254:
                synchronized (this) {
                    PdfView pv = (PdfView)findViewById(R.id.page_view);
                    // Relies on onCreateDialog having built pageJumpDialog, which it does only for
                    // documents with more than one page, the same case in which the menu item is
                    // enabled.
                    pageJumpDialog.setPageCount(this, document.pages(), pv.getCurrentPageIndex() + 1);
                }
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public synchronized boolean onPrepareOptionsMenu(Menu menu) {
        // Stays false if any item lookup or update throws.
        boolean ret = false;

        try {
            menu.findItem(R.id.menu_print).setVisible(true);
            menu.findItem(R.id.menu_register).setVisible(!RegistrationHelper.isRegistrationNeeded(this));
            menu.findItem(R.id.menu_bookmarks).setVisible(false);
            menu.findItem(R.id.menu_go_to_page).setEnabled(
                            (document != null) &&
                            (document.pages() > 1));
            menu.findItem(R.id.menu_fullscreen).setVisible(!isFullscreen());
            menu.findItem(R.id.menu_unfullscreen).setVisible(isFullscreen());

            ret = super.onPrepareOptionsMenu(menu);
        } catch (OutOfMemoryError _ex) {
            ErrorDialogs.reportError(this, _ex, getDocumentName(), getDocumentPath());
        } catch (Throwable e) {
            ErrorDialogs.showError(this, e);
        }
        return ret;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (document != null) {
            PageView pv = (PageView)findViewById(R.id.page_view);
            // Pages are refreshed on restart only when a document is loaded.
            pv.refreshPages();
        }
    }

    @Override
    public void onViewportChanged(PageView view) {
        // runOnUiThread runs the update at once on the UI thread and otherwise queues it, so the
        // buttons are only touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButtons();
            }
        });
    }

    @Override
    public void onZoomEnd(PageView view) {
    }

    @Override
    public void onZoomStart(PageView view) {
    }

    @Override
    public void onPasswordCancelled() {
        // Cancelling the password prompt closes the viewer.
        finish();
    }

    @Override
    protected void setNavigationVisible(boolean visible) {
        // The argument is ignored; navigation is always hidden.
        hideNavigation();
    }

    @Override
    public void onUiRefresh() {
        PdfViewer.TitleUpdater task;
        if (document != null && document.pages() > 0) {
            PdfView pv = (PdfView)findViewById(R.id.page_view);
            // Shows the page as index + 1; e.g. index 2 of 10 pages formats 3 and 10 into
            // title_format with the document title.
            task = new PdfViewer.TitleUpdater(String.format(getString(R.string.title_format), documentTitle, pv.getCurrentPageIndex() + 1,
                            document.pages()));
        } else {
            task = new PdfViewer.TitleUpdater(documentTitle);
        }

        // Posted to the UI thread because request callbacks also call onUiRefresh.
        runOnUiThread(task);
    }

    protected class TitleUpdater implements Runnable {
        private String title;

        public TitleUpdater(String title) {
            this.title = title;
        }

        @Override
        public void run() {
            setTitle(title);
            // The menu is refreshed after the title, so go-to-page enabling follows the current
            // page count.
            refreshOptionsMenu();
        }
    }

    public void refreshOptionsMenu() {
        // Skipped until an action bar exists and onCreateOptionsMenu has stored the menu.
        if (VersionCompatibilityUtils.getInstance().hasActionBar(this) && (optionsMenu != null)) {
            onPrepareOptionsMenu(optionsMenu);
        }
    }
}
