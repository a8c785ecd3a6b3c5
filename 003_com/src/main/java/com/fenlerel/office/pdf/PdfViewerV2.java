/*
 * Displays a PDF document and connects it to the viewer's menus, dialogs, search, zoom and table
 * of contents. onCreate sizes bitmap memory, initialises the engine and opens the URI from the
 * launching intent. onDocumentOpened then builds the PdfDocument, a page hub and the PDFView
 * binding on the UI thread. The static sharedDocument slot is passed between viewer instances:
 * opening or resuming resets the document held by another instance, and onDestroy frees the slot
 * only if this instance holds it. The table of contents arrives through setTocItems and is shown
 * as a side panel on large screens or as a dialog from the menu elsewhere.
 */
package com.fenlerel.office.pdf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.KeyCodes;
import com.fenlerel.adobepdfview.BitmapMemoryConfig;
import com.fenlerel.adobepdfview.EngineInitializer;
import com.fenlerel.adobepdfview.PDFView;
import com.fenlerel.adobepdfview.PdfDocument;
import com.fenlerel.android.ui.SplitViewLayout;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.msrmsdk.MissingResourceObserver;
import com.fenlerel.msrmsdk.TOCItem;
import com.fenlerel.msrmsdk.pdf.PDFEngine;
import com.fenlerel.office.HelpLinks;
import com.fenlerel.office.IntentUtils;
import com.fenlerel.office.OfficeSettings;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.PrintHelper;
import com.fenlerel.office.R;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.pdf.fonts.FontStorage;
import com.fenlerel.office.ui.ChoiceDialog;
import com.fenlerel.office.ui.FileOpenActivity;
import com.fenlerel.office.ui.SearchListener;
import com.fenlerel.pageview.ClipCache;
import com.fenlerel.pageview.PageDisplayMode;
import com.fenlerel.pageview.PageViewHub;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.NodeNotInTreeException;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;

public class PdfViewerV2 extends FileOpenActivity implements PdfDocument.BitmapListener, MissingResourceObserver, PasswordDialog.PasswordListener, PageNumberDialog.OnPageSelectedListener, TocAdapter.OnTocItemClickListener, SearchListener, ChoiceDialog.ChoiceListener
{
  /**
   * Set only in onFontMissing and never cleared here, so the delayed receiver setup and the font
   * download prompt run at most once per activity instance.
   */
  private boolean fontReceiverPending;
  /**
   * Set by onPasswordEntered and cleared by askPassword and onPasswordCancelled; onResume passes
   * it to pageController.setPageTitle when this instance reclaims the shared slot.
   */
  String password;

  /**
   * Built in onCreate from the intent's data path and handed to openDocument.
   */
  TempFileManager tempFile;
  PdfDocument pdfDocument = null; // document, owned by this activity.
  /**
   * Before claiming this static slot, onDocumentOpened and onResume reset whatever document it
   * holds, so a document belonging to another instance is released when this one takes over.
   */
  protected static PdfDocument sharedDocument = null; // document shared between viewer instances.
  /**
   * Becomes true once PDFView state has been restored, either in onCreate or in restoreState;
   * loadSavedStateAsync does nothing while it is true.
   */
  private boolean stateRestored;

  // ToC related fields
  private AlertDialog tocDialog; // on tablets the ToC is shown in the split view instead.
  /**
   * Deepest level reached while building the tree, and -1 before any build. TocAdapter receives
   * tocMaxDepth + 1. For a flat ToC with no children, buildTocTree runs once at level 1 with an
   * empty list, which sets this to 1, so the adapter gets 2.
   */
  private int tocMaxDepth = -1;
  /**
   * Created lazily by the first populateTocList call and reused afterwards. updateTocSelection
   * dereferences it, so it may only run after a populate.
   */
  private TreeStateManager<TOCItem> treeStateManager = null;
  private TOCItem [] tocItems; // either null or valid array of TOC items.

  /**
   * Non-null only from the delayed registration in onFontMissing until onReceive clears it. While
   * it is set, onPause unregisters it and onResume registers it again.
   */
  BroadcastReceiver fontDownloadReceiver;

  /**
   * Cached by updateMenuState so that refreshOptionsMenu can update the menu outside a prepare
   * call. It stays null until the menu is first prepared.
   */
  private Menu optionsMenu;
  private PageNumberDialog pageNumberDialog;
  /**
   * Replaced for each document opened in onDocumentOpened. Key, ToC, page dialog and restore paths
   * call it, and they assume a document has been opened first.
   */
  private PageViewHub pageController;
  File pdfFile = null; // pdf file object
  /**
   * Zero-based page index, kept current by CurrentPageTracker and saved under the key
   * "currentPage".
   */
  private int currentPage = 0;
  /**
   * True for large and extra-large screen layouts. It decides between the ToC side panel and the
   * ToC dialog.
   */
  private boolean isTablet = false;
  private String documentTitle;

  public PdfViewerV2()
  {

  }

  private SplitViewLayout getSplitViewLayout()
  {
    return (SplitViewLayout)findViewById(R.id.split_view);
  }

  private ListView getTocListView()
  {
    return (ListView)findViewById(R.id.toc_list);
  }

  /**
   * Does nothing until onPrepareOptionsMenu has stored a menu.
   */
  private void refreshOptionsMenu()
  {
    if (optionsMenu != null)
      updateMenuState(optionsMenu);
  }

  /**
   * Dismisses any earlier ToC dialog so that only one is tracked in tocDialog. The list is
   * inflated with the dialog's themed context so that it matches the dialog theme. It is reached
   * only from the menu, and only when tocItems is non-null, which populateTocList needs.
   */
  private void showTocDialog()
  {
    if (tocDialog != null)
    {
      tocDialog.dismiss();
      tocDialog = null;
    }
    AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(this);

    Context themedInflatorContext = ThemedAlertDialog.getThemedContext(this, builder);
    LayoutInflater inflator = LayoutInflater.from(themedInflatorContext);
    HorizontalScrollView tocFrame = (HorizontalScrollView)inflator.inflate(R.layout.toc_list, null);
    ListView tocListView = (ListView)tocFrame.findViewById(R.id.toc_list);
    populateTocList(tocListView);

    builder.setTitle(R.string.pdfViewer_toc);
    builder.setView(tocFrame);
    tocDialog = builder.create();
    // populateTocList has already applied the selection once. It is applied again after create,
    // just before the dialog is shown.
    updateTocSelection();
    tocDialog.show();
  }

  private PDFView getPdfView()
  {
    return (PDFView)findViewById(R.id.pdf_view_small);
  }

  /**
   * Must run after pdfDocument and pageController are assigned, because both are handed to the
   * view. The view is always put in single-page mode.
   */
  private void setupPdfView()
  {
    PDFView pdfView = getPdfView();
    pdfView.setDocument(pdfDocument);
    pdfView.setViewHub(pageController);
    pdfView.setDisplayMode(PageDisplayMode.SINGLE_PAGE);
  }

  /**
   * Shown after the fonts-downloaded broadcast arrives. OK finishes the activity and Cancel leaves
   * the viewer open.
   */
  private void showExitDialog() {
      AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(this);
      builder.setTitle(R.string.pdfViewer_noFontsTitle);
      builder.setMessage(R.string.pdfViewer_noFontsExit);
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
              finish();
          }
      });
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
  }

  /**
   * Large screens only: unhides the split view's second pane and fills the ToC list that is
   * embedded in the layout.
   */
  private void showTocPanel()
  {
    getSplitViewLayout().setSecondHidden(false);
    populateTocList(getTocListView());
  }

  /**
   * Resolves the TOCItem for the document's current page and walks upward through the chain of
   * items that treeStateManager.af returns, calling ag on each one, including the last item, whose
   * af result is null. An item missing from the tree raises NodeNotInTreeException, which is only
   * printed.
   */
  private void updateTocSelection()
   {
    try
    {
      treeStateManager.ah(null);
      int currPage = pdfDocument.getCurrentPage();
      TOCItem toc = TOCItem.getToc(tocItems, currPage);
      TOCItem item = treeStateManager.af(toc);
      TOCItem parent;
      while (null != (parent = treeStateManager.af(item)))
      {
        treeStateManager.ag(item);
        item = parent;
      }
      treeStateManager.ag(item);
    }
    catch (NodeNotInTreeException nne)
    {
      nne.printStackTrace();
    }
   }

  /**
   * The tree is built only on the first call. Each top-level item is added at level 0, and its
   * descendants follow directly after it at increasing levels, so every parent is fed to the
   * builder before its children. tocItems must be non-null here; both callers ensure this.
   */
  private void populateTocList(ListView tocListView)
  {
    if (treeStateManager == null)
    {
        treeStateManager = new InMemoryTreeStateManager<TOCItem>();
        final TreeBuilder<TOCItem> treeBuilder = new TreeBuilder<TOCItem>(treeStateManager);

        tocMaxDepth = -1;
        for (int i = 0; i < tocItems.length; ++i)
        {
          treeBuilder.sequentiallyAddNextNode(tocItems[i], 0);
          buildTocTree(tocItems[i].getChildren(), 1, treeBuilder);
        }
    }

    updateTocSelection();

    // A new adapter is created on each call. It is registered as the list's item-click listener
    // and reports ToC selections back to onTocItemClick.
    TocAdapter treeViewAdapter = new TocAdapter(this, treeStateManager, tocMaxDepth + 1);
    treeViewAdapter.setTreeEnabled(true);
    treeViewAdapter.setOnTocItemClickListener(this);
    tocListView.setAdapter(treeViewAdapter);
    tocListView.setOnItemClickListener(treeViewAdapter);
  }

  /**
   * "Go to page" needs more than one page, while thumbnail, zoom, fullscreen and print need at
   * least one. Only one of the two fullscreen items is visible at a time, depending on
   * isFullscreen. The ToC item is hidden on large screens, where the panel is used, and is enabled
   * only when the ToC has entries.
   */
  private void updateMenuState(Menu menu)
  {
    optionsMenu = menu;

    menu.findItem(R.id.pdf_options_menu_register).setVisible(!RegistrationHelper.isRegistrationNeeded(this));
    menu.findItem(R.id.pdf_options_menu_goto_page).setEnabled(pdfDocument != null && pdfDocument.getNumPages() > 1);

    final boolean hasDocument = pdfDocument != null && pdfDocument.getNumPages() >= 1;

    menu.findItem(R.id.pdf_options_menu_thumbnail).setEnabled( hasDocument );
    menu.findItem(R.id.pdf_options_menu_zoom).setEnabled(hasDocument);
    menu.findItem(R.id.pdf_options_menu_fullscreen).setEnabled(hasDocument);
    menu.findItem(R.id.pdf_options_menu_exit_fullscreen).setEnabled(hasDocument);
    menu.findItem(R.id.pdf_options_menu_print).setEnabled(hasDocument);

    MenuItem item = menu.findItem(R.id.pdf_options_menu_fullscreen);
    item.setVisible(!isFullscreen());

    item = menu.findItem(R.id.pdf_options_menu_exit_fullscreen);
    item.setVisible(isFullscreen());

    item = menu.findItem(R.id.pdf_options_menu_toc_goto);
    item.setVisible(!isTablet);

    item.setEnabled(tocItems != null && tocItems.length > 0);
  }

  /**
   * Adds children depth-first. Because tocMaxDepth is updated after the loop on every call, even
   * one with an empty list, it ends one level below the deepest existing node. For example,
   * chapters holding leaf sections give a value of 2.
   */
  private void buildTocTree(List<TOCItem> children, int level, final TreeBuilder<TOCItem> treeBuilder)
  {
    for (int i = 0; i < children.size(); ++i)
    {
      treeBuilder.sequentiallyAddNextNode(children.get(i), level);
      buildTocTree(children.get(i).getChildren(), level + 1, treeBuilder);
    }
    if (level > tocMaxDepth)
      tocMaxDepth = level;
  }

  /**
   * Runs on the UI thread with a bundle that loadSavedStateAsync decoded. It moves the hub to the
   * saved page, restores the PDFView's own state and marks the state as restored.
   */
  private void restoreState(Bundle savedInstanceState)
  {
      currentPage = savedInstanceState.getInt("currentPage");
      pageController.goToPage(currentPage);
      getPdfView().restoreState(savedInstanceState);
      stateRestored = true;
  }

  /**
   * Bound to D-pad right/down and to KeyCodes.KEYCODE_PAGE_DOWN in onKeyDown; it calls the hub's
   * zoomIn.
   */
  protected void goNextPage() {
      pageController.zoomIn();
  }

  /**
   * Bound to D-pad left/up and to KeyCodes.KEYCODE_PAGE_UP; it calls the hub's zoomOut.
   */
  protected void goPreviousPage() {
      pageController.zoomOut();
  }

  /**
   * The array order sets the option positions in the zoom ChoiceDialog and the meaning of the
   * index that onChoiceSelected receives. Both read this array, so reordering it changes them
   * together.
   */
  protected final static int zoomOptionIds[] = new int[]
  { R.string.zoom_fit_width, R.string.zoom_fit_page, R.string.pdfViewer_zoom100, R.string.pdfViewer_zoom75, R.string.pdfViewer_zoom50, R.string.pdfViewer_zoom25 };

  /**
   * Resolves each string id in array order, so that option i corresponds to zoomOptionIds[i].
   */
  public void showZoomDialog()
  {
      String[] options = new String[zoomOptionIds.length];
      for (int i = 0; i < zoomOptionIds.length; ++i)
      {
          String str = getString(zoomOptionIds[i]);
          options[i] = str;
      }
  	new ChoiceDialog(this, options, this).show();
  }



  @Override
  public void onChoiceCancelled()
  {
    // nothing todo.
  }



  public int getScreenWidth()
  {
    return getResources().getDisplayMetrics().widthPixels;
  }

  public int getScreenHeight()
  {
    return getResources().getDisplayMetrics().heightPixels;
  }

  @SuppressLint("NewApi")
@Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Clear memory
    System.runFinalization();
    // Finalization runs before and after the collection so that objects freed by finalizers are
    // also reclaimed before the large bitmap configuration below.
    System.gc();
    System.runFinalization();

    super.onCreate(savedInstanceState);
    // Check is nativ codes are available or not
    try
    {
    	System.loadLibrary("msrmsdk");
    }
    catch (java.lang.UnsatisfiedLinkError e)
    {
    	// MSRM SDK is not ready on this platform. The engine of this build (a Java stand-in) needs no
    	// native library, so this viewer goes on; the older viewer it fell back to is not built.
        e.printStackTrace();
    }

    // On API 11 and later, getRawWidth/getRawHeight are called through reflection. If that fails,
    // each metric gets 48 pixels added; for example, 720x1184 becomes 768x1232.
    if (Build.VERSION.SDK_INT >= 11)
    {
        int fullWidth = 0;
        int fullHeight = 0;
        try
        {
            Display display = getWindowManager().getDefaultDisplay();

            Method mGetRawW = Display.class.getMethod("getRawWidth");
            Method mGetRawH = Display.class.getMethod("getRawHeight");

            fullWidth = (Integer) mGetRawW.invoke(display);
            fullHeight = (Integer) mGetRawH.invoke(display);
        }
        catch (Throwable x)
        {
            fullWidth = getScreenWidth() + 48; // Some guess.
            fullHeight = getScreenHeight() + 48;
        }

        BitmapMemoryConfig.configure(this, fullWidth, fullHeight);
    }
    else
        BitmapMemoryConfig.configure(this, getScreenWidth(), getScreenHeight());
    // The engine is initialised with the default title, the engine options from settings and the
    // absolute font storage path before any document is opened.
    EngineInitializer.init(this, getString(R.string.pdfViewer_noTitle), OfficeSettings.getEngineOptions(this), FontStorage.getStorageDir(this).getAbsolutePath());
	
	// Android requires window features to be requested before setContentView. This enables the
	// indeterminate spinner that is switched on below and off in hideProgressBar.
	requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
    
    setContentView(R.layout.pdf_viewer);
	
	getSupportActionBar();
	setSupportProgressBarIndeterminateVisibility(true);

    // Read early so that the saved page index is set before openDocument runs.
    if (savedInstanceState != null)
        currentPage = savedInstanceState.getInt("currentPage");

    // The mask isolates the screen-size bits. Because they are compared with >=, both LARGE and
    // XLARGE count as tablets.
    isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    // The ToC pane starts hidden. The divider may move between 10% and 50%, starts at 20% and
    // snaps to the edges.
    getSplitViewLayout().setSecondHidden(true);
    getSplitViewLayout().setBaseMinRatio(0.1f);
    getSplitViewLayout().setBaseMaxRatio(0.5f);
    getSplitViewLayout().setSplitRatio(0.2f);
    getSplitViewLayout().setSnapToEdge(true);

    Intent intent = getIntent();
    if (intent != null)
    {
      if (intent.getData() != null)
      {
        final Uri loadedFileUri = intent.getData();
        tempFile = TempFileFactory.createTempFileManager(this, loadedFileUri.getPath(), false);

        openDocument(loadedFileUri, intent.getStringExtra(OriginalUriKeys.getOriginalUriKey(this)), tempFile);

        // Restores the view here only when openDocument has already produced pdfDocument.
        // Otherwise stateRestored stays false, so loadSavedStateAsync may still restore from the
        // recent state.
        if (savedInstanceState != null && pdfDocument != null)
        {
            getPdfView().restoreState(savedInstanceState);
            stateRestored = true;
        }
      }
    }

    IntentUtils.initialize(this);
    RegistrationHelper.showRegistration(this, intent);

	}

  /**
   * Id 43254 is the page-number dialog used by the "go to page" menu item and onPrepareDialog. Any
   * older instance is released before a new one is built. With one page or fewer, null is returned
   * and no dialog appears.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
      Dialog dialog = null;
      switch (id)
      {
          case 43254: synchronized (this)
          {
              if (pageNumberDialog != null)
              {
                  pageNumberDialog.release();
                  pageNumberDialog = null;
              }
              if (pdfDocument != null && pdfDocument.getNumPages() > 1)
              {
                  pageNumberDialog = new PageNumberDialog(this, this);
                  dialog = pageNumberDialog.getDialog();
              }
              break;
          }
          default:
              dialog = super.onCreateDialog(id);
              break;
      }
      return dialog;
  }

  /**
   * Both fullscreen items start hidden. onPrepareOptionsMenu later shows the one that matches
   * isFullscreen. An OutOfMemoryError is reported with the default folder and name, and any other
   * throwable is shown as an error.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    try
    {
      getSupportMenuInflater().inflate(R.menu.pdf_options, menu);
      menu.findItem(R.id.pdf_options_menu_fullscreen).setVisible(false);
      menu.findItem(R.id.pdf_options_menu_exit_fullscreen).setVisible(false);
    }
    catch (OutOfMemoryError e)
    {
      ErrorDialogs.reportError(this, e, getDefaultFolder(), getDefaultName());
    }
    catch (Throwable e)
    {
      ErrorDialogs.showError(this, e);
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Releases the dialogs, then resets this instance's document. The static slot is cleared only if
   * it still points at that document, so a document that another instance has since claimed is
   * left intact.
   */
  @Override
  protected synchronized void onDestroy()
  {
    if (pageNumberDialog != null)
    {
        pageNumberDialog.release();
        pageNumberDialog = null;
    }
    if (tocDialog != null)
    {
      tocDialog.dismiss();
      tocDialog = null;
    }
    if (pdfDocument != null)
    {
        pdfDocument.reset();
        if (sharedDocument == pdfDocument)
            sharedDocument = null;
    }
    pdfDocument = null;
    System.runFinalization();
    System.gc();
    System.runFinalization();

    super.onDestroy();
  }

  /**
   * Arrow keys are matched in the switch. KeyCodes values are tested in the default branch, and
   * any other key goes to the superclass, whose result is returned.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled;

      switch (keyCode) {
          case KeyEvent.KEYCODE_DPAD_LEFT:
          case KeyEvent.KEYCODE_DPAD_UP:
          {
              goPreviousPage();
              handled = true;
              break;
          }
          case KeyEvent.KEYCODE_DPAD_RIGHT:
          case KeyEvent.KEYCODE_DPAD_DOWN:
          {
              goNextPage();
              handled = true;
              break;
          }
          default:
          {
              if (keyCode == KeyCodes.KEYCODE_ZOOM)
              {
                  showZoomDialog();
                  handled = true;
              }
              else if (keyCode == KeyCodes.KEYCODE_PAGE_DOWN)
              {
                  goNextPage();
                  handled = true;
              }
              else if (keyCode == KeyCodes.KEYCODE_PAGE_UP)
              {
                  goPreviousPage();
                  handled = true;
              }
              else
                  handled = super.onKeyDown(keyCode, event);
          }
      }
      return handled;
  }

  /**
   * "Go to page", help, zoom and ToC return true; the other handled items return false. Home calls
   * setNavigationVisible(false), which finishes with a result, and then finish. Print passes the
   * inherited savedDocument. Unknown items show a toast and fall through to the superclass. Any
   * throwable is reported and yields false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    try
    {
    if (item.getItemId() == R.id.pdf_options_menu_goto_page)
    {
      synchronized (this)
      {
        showDialog(43254);
      }
      return true;
    }
    else if (item.getItemId() == R.id.pdf_options_menu_help)
    {
      startActivity(HelpLinks.createHelpIntent(this, "PdfViewer.html"));
      return true;
    }
    else if (item.getItemId() == R.id.pdf_options_menu_zoom)
    {
    	showZoomDialog();
    	return true;
    }
    else if ((item.getItemId() == R.id.pdf_options_menu_fullscreen) || (item.getItemId() == R.id.pdf_options_menu_exit_fullscreen))
    {
      setFullscreenMode(!isFullscreen());
      return false;
    }
    else if (item.getItemId() == R.id.pdf_options_menu_settings)
    {
      OfficeSettings.createSettingsDialog(this).show();
      return false;
    }
    else if (item.getItemId() == R.id.pdf_options_menu_register)
    {
        RegistrationHelper.showRegistrationIfNeeded(this, getIntent());
        return false;
    }
    else if (item.getItemId() == R.id.pdf_options_menu_thumbnail)
    {
        VersionCompatibilityUtils.getInstance().createSearchView(this, this);
        return false;
    }
    else if (item.getItemId() == android.R.id.home)
    {
        setNavigationVisible(false);
        finish();
        return false;
    }
    else if (item.getItemId() == R.id.pdf_options_menu_print)
    {
      PrintHelper.printDocument(this, savedDocument);
      return false;
    }
    else if (item.getItemId() == R.id.pdf_options_menu_toc_goto)
    {
      if (tocItems != null)
      {
        showTocDialog();
      }
      return true;
    }
    else
    {
      Toast.makeText(this, "Not supported yet.", Toast.LENGTH_SHORT).show();
      return super.onOptionsItemSelected(item);
    }
    }
    catch (OutOfMemoryError e)
    {
      ErrorDialogs.reportError(this, e, getDefaultFolder(), getDefaultName());
    }
    catch (Throwable e)
    {
      ErrorDialogs.showError(this, e);
    }
    return false;
  }

  /**
   * While paused, the activity is detached from engine missing-resource callbacks and from the
   * font broadcast; onResume reattaches both.
   */
  @Override
  protected void onPause() {
    PDFEngine.getInstance().unsetMissingResourceObserver(this);
    if (fontDownloadReceiver != null)
      unregisterReceiver(fontDownloadReceiver);
    super.onPause();
  }

  /**
   * Relies on onCreateDialog having created pageNumberDialog for this id. The current page is
   * passed one-based, so index 4 is shown as page 5 of the page count.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch(id) {
      case 43254: synchronized(this) {
          pageNumberDialog.setPageCount(this, pdfDocument.getNumPages(), pdfDocument.getCurrentPage() + 1);
          break;
      }
      default:
          break;
    }
    super.onPrepareDialog(id, dialog);
  }

  /**
   * Synchronized on the activity, which is the same lock used by the page dialog code and
   * onDestroy. Errors are reported and return false.
   */
  @Override
  public synchronized boolean onPrepareOptionsMenu(Menu menu)
  {
    try
    {
      updateMenuState(menu);

      return super.onPrepareOptionsMenu(menu);
    }
    catch (OutOfMemoryError e)
    {
      ErrorDialogs.reportError(this, e, getDefaultFolder(), getDefaultName());
    }
    catch (Throwable e)
    {
      ErrorDialogs.showError(this, e);
    }
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    PDFEngine.getInstance().setMissingResourceObserver(this);
    // Another instance may have claimed the shared slot while this one was paused. In that case
    // the other document is reset and this instance takes the slot back; when the slot already
    // holds pdfDocument, or this instance has no document yet, nothing is reset.
    if (pdfDocument != null && sharedDocument != pdfDocument)
    {
        if (sharedDocument != null) { // release textures, allocated for previous document.
            sharedDocument.reset();
            sharedDocument = null;
        }
        // Re-applies the page title with the current page and the stored password for the document
        // being reclaimed.
        pageController.setPageTitle(currentPage, password);

        sharedDocument = pdfDocument;
    }
    // Registers the font receiver again if it was still pending when the activity was paused.
    if (fontDownloadReceiver != null)
    {
      IntentFilter filter = new IntentFilter("com.fenlerel.office.pdf.fonts.downloaded");
      registerReceiver(fontDownloadReceiver, filter);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      saveState(outState);
  }

  /**
   * Writes nothing when no document is open. The "currentPage" key is read back by onCreate and
   * restoreState.
   */
  protected void saveState(Bundle outState)
  {
      if (pdfDocument != null) {
          outState.putInt("currentPage", currentPage);

          getPdfView().saveState(outState);
      }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Window flags are applied again on every start, including returns from the background.
    VersionCompatibilityUtils.getInstance().applyWindowFlags(this, true);
  }

  /**
   * Cancels pending document jobs before searching for the new text, so earlier queries do not
   * keep running.
   */
  @Override
  public void onQueryChanged(String newText)
  {
      pdfDocument.cancelJobs();
      onFind(newText);
  }

  /**
   * Empty text clears search results. Otherwise the search looks forward for the next match
   * starting from the document's current page.
   */
  @Override
  public void onFind(String newText)
  {
     if (newText.length() == 0)
 	 {
    	pdfDocument.clearSearch();
 	 }
  	else
   	{
        pdfDocument.findNext(newText, pdfDocument.getCurrentPage());
   	}
  }

  /**
   * Searches backward from the current page. Empty text is ignored.
   */
  @Override
  public void onReplace(String newText)
  {
     if (newText.length() != 0)
        {
           pdfDocument.findPrevious(newText, pdfDocument.getCurrentPage());
        }
  }

  /**
   * Captures the title when it is created, so that runOnUiThread can apply it later on the UI
   * thread.
   */
  protected class TitleRunnable implements Runnable {
      private String title;

      public TitleRunnable(String title)
      {
          this.title = title;
      }

      @Override
      public void run() {
          setTitle(title);
      }
  }


  /**
   * Receives the thumbnail produced by loadThumbnail in doBackgroundWork.
   */
  @Override
  public void onBitmapReady(final Bitmap bitmap) {
      setThumbnail(bitmap);
  }

  /**
   * With pages available, pdf_title is formatted with the title, the one-based current page and
   * the page count; index 2 of 10 pages gives the arguments (title, 3, 10). Otherwise only the
   * title is shown.
   */
  @Override
  public void onUiRefresh()
  {
      runOnUiThread((pdfDocument != null && pdfDocument.getNumPages() > 0) ?
              new TitleRunnable( String.format( getString(R.string.pdf_title), documentTitle, pdfDocument.getCurrentPage() + 1, pdfDocument.getNumPages()) ) :
              new TitleRunnable( documentTitle )  );

  }

  /**
   * Stores the password, reattaches the missing-resource observer and re-applies the page title
   * using the password.
   */
  @Override
  public void onPasswordEntered(String password)
  {
      this.password = password;
      PDFEngine.getInstance().setMissingResourceObserver(this);
      pageController.setPageTitle(currentPage, password);
  }

  /**
   * Cancelling the password prompt closes the viewer.
   */
  @Override
  public void onPasswordCancelled()
  {
      password = null;
      finish();
  }

  /**
   * Centred toast moved 30 pixels down.
   */
  void showHint()
  {
      Toast toast = Toast.makeText(this, getResources().getString(R.string.pdf_wait_for_engine), Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 30);
      toast.show();
  }

  void hideProgressBar()
  {
      setSupportProgressBarIndeterminateVisibility(false);
  }



  @Override
  protected void onFileReady(File file) {

  }

  /**
   * Skipped once state has been restored. A worker thread reads the recent state, which is the
   * byte array written by createRecentState, unmarshals it into a Parcel, rewinds it, reads the
   * Bundle and recycles the parcel. restoreState is then posted to the UI thread because it
   * touches views.
   */
  public void loadSavedStateAsync()
  {
      if (!stateRestored) {
          new Thread() {
              @Override
              public void run() {

                  Object recentState = loadRecentState();
                  if (recentState != null)
                  {
                      byte[] data = (byte[]) recentState;

                      final Parcel parcel = Parcel.obtain();
                      parcel.unmarshall(data, 0, data.length);
                      parcel.setDataPosition(0);
                      final Bundle state = parcel.readBundle();
                      parcel.recycle();

                      runOnUiThread( new Runnable() {
                          @Override
                          public void run() {
                              restoreState(state);
                          }
                      });
                  }

              }
          }.start();
      }
  }

  public void onDocumentLoaded()
  {
      notifyFileLoaded();
  }

  /**
   * The old password is cleared before the prompt, so a cancel or a new entry fully replaces it.
   */
  public void askPassword()
  {
      password = null;
      PasswordDialog.show(this, this, documentTitle);
  }

  @Override
  protected void onDocumentPathSet(String path) {

  }

  /**
   * Uses the PDF view's window token to dismiss the soft keyboard.
   */
  protected void hideKeyboard() {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getPdfView().getWindowToken(), 0);
  }

  /**
   * The URI's last path segment becomes the document title.
   */
  @Override
  public void onUriLoaded(Uri uri) {
      onDocumentOpened(uri, null, uri.getLastPathSegment(), null);
      setTitle(documentTitle);
  }

  @Override
  public void onDocumentOpened(final Uri uri, String originalUri, final String docTitle, Uri savedUri)
  {
      final String pa = uri.getPath();

      if (pa != null && pa.length() > 0)
      {
          runOnUiThread( new Runnable()
          {
              @Override
              public void run()
              {
                  if (docTitle != null)
                      documentTitle = docTitle;
                  else
                      documentTitle = getString(R.string.pdfViewer_noTitle);

                  pdfFile = new File(pa);
                  if (!pdfFile.exists())
                  {
                      ErrorDialogs.reportError(PdfViewerV2.this, new FileNotFoundException(pa), null, null);
                  }
                  else
                  {

                          if (pdfDocument != null) pdfDocument.reset();

                          if (sharedDocument != null)
                          {
                              sharedDocument.reset();
                              sharedDocument = null;
                          }

                      savedDocument._importerFileType = ".pdf";

                      pdfDocument = new PdfDocument("file://" + pa, pdfFile.getName());

                      pdfDocument.addListener(new CurrentPageTracker());
                      pageController = new ViewerEventListener(PdfViewerV2.this, pdfDocument);

                      setupPdfView();

                      sharedDocument = pdfDocument;

                      PDFEngine.getInstance().setMissingResourceObserver(PdfViewerV2.this);

                      pageController.setPageTitle(currentPage, null);
                  }
              }
          });
      }
  }

  /**
   * Copies the document's current page into currentPage on each selection, so saving state and
   * titles use the latest page.
   */
  class CurrentPageTracker extends ClipCache
  {
        
    @Override
    public void onPageSelected()
    {
      currentPage = pdfDocument.getCurrentPage();
    }

  }

  /**
   * Turns saveState's Bundle into bytes through a Parcel; loadSavedStateAsync reverses this.
   * Returns null when no document is open.
   */
  @Override
  protected Serializable createRecentState() {
      byte[] data = null;

      if (pdfDocument != null)
      {
          Bundle savedState = new Bundle();
          saveState(savedState);

          // Bundle to byte[]
          Parcel parcel = Parcel.obtain();
          parcel.writeBundle(savedState);
          data = parcel.marshall();
          parcel.recycle();
      }

      return data;
  }

  /**
   * A count of zero with null labels removes the save-as choices.
   */
  @Override
  protected int getSaveOptionCount() {
      return 0; // to disable "Save as" options
  }

  @Override
  protected String[] getSaveOptionLabels() {
      return null;
  }

  @Override
  protected void openFileInEditor(File file, String type, String password) {
  }

  @Override
  protected void openUriInEditor(Uri uri, boolean withStartActivityForResult)
  {

  }

  /**
   * On large screens with a non-empty ToC, fullscreen hides the ToC pane and leaving fullscreen
   * shows it again.
   */
  @Override
  protected void setFullscreenMode(boolean fullscreenMode)
  {
    super.setFullscreenMode(fullscreenMode);

    if (isTablet && tocItems != null && tocItems.length > 0)
    {
      getSplitViewLayout().setSecondHidden(fullscreenMode);
    }
  }

  /**
   * The argument is ignored: the home menu item and the back key both end up calling
   * finishWithResult.
   */
  @Override
  protected void setNavigationVisible(boolean navigationVisible)
  {
      finishWithResult();
  }

  /**
   * The location is cast to int, which truncates, so 3.7 goes to page 3. The dialog exists only on
   * small screens; on large screens the panel stays open.
   */
  @Override
  public void onTocItemClick(TOCItem tocItem)
  {
    double destPage;
    destPage = tocItem.getLocation().asDouble();

    pageController.goToPage((int)destPage);
    if (null != tocDialog && tocDialog.isShowing())
      tocDialog.dismiss();

  }

  /**
   * The array is always stored. A null or empty array leaves the UI unchanged. Otherwise the panel
   * is shown immediately on large screens, or the menu is refreshed elsewhere so that the ToC item
   * becomes enabled.
   */
  public void setTocItems(TOCItem [] tocItems)
  {
    this.tocItems = tocItems;
    if (this.tocItems != null && this.tocItems.length > 0)
    {
        if (isTablet)
            showTocPanel(); // Toc will be shown immediately.
        else {
            refreshOptionsMenu(); // "toc goto" item will be available.
        }
    }
  }

  /**
   * The dialog reports one-based pages, so a choice of 5 moves the hub to index 4.
   */
  @Override
  public void onPageSelected(int newPageIndex) {
    pageController.goToPage(newPageIndex - 1);
  }

  /**
   * In fullscreen, a back press only leaves fullscreen and consumes the event. Otherwise the
   * activity finishes with a result, and the event still reaches the superclass.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
      {
        if (isFullscreen())
        {
            setFullscreenMode(false);
            return true;
        }
        else
        {
            setNavigationVisible(false); // finish instead
        }
      }
      return super.dispatchKeyEvent(event);
  }



  /**
   * Acts only on the first missing font. After a 1000 ms delay on _handler, it registers a
   * receiver for the fonts-downloaded action and then shows the download prompt; the broadcast
   * leads to the exit dialog.
   */
  @Override
  public void onFontMissing(String filePath) {
      if (!fontReceiverPending)
      {
          fontReceiverPending = true;
          // register the download receiver after a short delay.
           _handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    fontDownloadReceiver = new BroadcastReceiver()
                    {
                        @Override
                        public void onReceive(Context context, Intent intent)
                        {
                            // The receiver is unregistered here and the field cleared, so
                            // onResume will not register it again.
                            PdfViewerV2.this.unregisterReceiver(this);
                            fontDownloadReceiver = null;
                            showExitDialog();
                        }
                    };
                    IntentFilter filter = new IntentFilter("com.fenlerel.office.pdf.fonts.downloaded");
                    registerReceiver(fontDownloadReceiver, filter);

                    FontStorage.showDownloadPrompt(PdfViewerV2.this);
                }
            }, 1000);
      }
  }

  @Override
  public void onChoiceSelected(int item) {
      PDFView pdfView = getPdfView();

      // item is a position in zoomOptionIds. The zoom entries pass the percentage (100, 75, 50 or
      // 25) with both offsets at 0.
      // pageDown zooms to the page width, pageUp to the whole page (scale 1).
      if (zoomOptionIds[item] == R.string.zoom_fit_width)
          pdfView.pageDown();
      else if (zoomOptionIds[item] == R.string.zoom_fit_page)
          pdfView.pageUp();

      else if (zoomOptionIds[item] == R.string.pdfViewer_zoom100)
          pdfView.scrollTo(100, 0.0F, 0.0F);
      else if (zoomOptionIds[item] == R.string.pdfViewer_zoom75)
          pdfView.scrollTo(75, 0.0F, 0.0F);
      else if (zoomOptionIds[item] == R.string.pdfViewer_zoom50)
          pdfView.scrollTo(50, 0.0F, 0.0F);
      else if (zoomOptionIds[item] == R.string.pdfViewer_zoom25)
          pdfView.scrollTo(25, 0.0F, 0.0F);
  }

  /**
   * Loads a thumbnail capped by getMaxSize; the bitmap comes back through onBitmapReady.
   */
  @Override
  protected void doBackgroundWork()
  {
      if (pdfDocument != null)
        pdfDocument.loadThumbnail(this, getMaxSize());
  }

  /**
   * Ending search mode clears search results, stops the spinner and hides the keyboard.
   */
  @Override
  public void onActionModeEnded()
  {
      pdfDocument.clearSearch();
      hideProgressBar();
      hideKeyboard();
  }
}
