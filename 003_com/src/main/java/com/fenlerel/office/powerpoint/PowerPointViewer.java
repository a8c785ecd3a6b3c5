/*
 * Runs a presentation editor screen: it picks a loader from the format Recognizer reports, takes
 * the resulting _slideShow when ProgressCallback.onLoaded fires, and binds it to the slide view,
 * the thumbnail cache, the slide animator and the external display controller. Edits are built as
 * command objects and handed to _slideShow.c, and the activity passes itself to _slideShow.a; the
 * overridden iZ, ja, jb, c and b callbacks then redraw thumbnails and pages by slide index. The
 * viewMode field, together with slideShowRunning and magnifierActive, decides what
 * commitPendingEdits flushes, which items onPrepareOptionsMenu shows and what the back key does.
 * Notes for the current slide load through a NoteTextLoader and are written back to the slide they
 * were typed on before the page index moves on. A running show advances through a replaceable
 * AutoAdvanceRunnable posted on _handler, and saving and PDF export report through listener
 * callbacks that drive progress dialogs.
 */
package com.fenlerel.office.powerpoint;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.fenlerel.ActivityClasses;
import com.fenlerel.KeyCodes;
import com.fenlerel.android.ui.SplitViewLayout;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.android.ui.menu.MenuUtils;
import com.fenlerel.customUi.SimpleColorPickerDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.DocumentRecoveryManager;
import com.fenlerel.office.AboutDialog;
import com.fenlerel.office.HelpLinks;
import com.fenlerel.office.IntentUtils;
import com.fenlerel.office.OOXML.crypt.EncryptionInfo;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.OOXML.crypt.ProgressListener2;
import com.fenlerel.office.PasswordConfirmDialog;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.PercentProgressDialog;
import com.fenlerel.office.PrintHelper;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;
import com.fenlerel.office.exceptions.UnsupportedFileFormatException;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.office.pdf.PageView;
import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.powerpoint.animations.EffectTabsPanel;
import com.fenlerel.office.powerpoint.animations.SlideAnimator;
import com.fenlerel.office.powerpoint.commands.ChangeTransitionCommand;
import com.fenlerel.office.powerpoint.commands.CreateNotesCommand;
import com.fenlerel.office.powerpoint.commands.DeleteSlideCommand;
import com.fenlerel.office.powerpoint.commands.DuplicateSlideCommand;
import com.fenlerel.office.powerpoint.commands.InsertPictureShapeCommand;
import com.fenlerel.office.powerpoint.commands.InsertSlideCommand;
import com.fenlerel.office.powerpoint.commands.ReorderSlidesCommand;
import com.fenlerel.office.powerpoint.commands.UpdateTextCommand;
import com.fenlerel.office.powerpoint.shapes.AutoShapePicker;
import com.fenlerel.office.powerpoint.shapes.ShapePropertiesDialog;
import com.fenlerel.office.powerpoint.formats.Recognizer;
import com.fenlerel.office.powerpoint.formats.shapes.DecryptingLoader;
import com.fenlerel.office.powerpoint.formats.shapes.UriLoader;
import com.fenlerel.office.powerpoint.magnifier.SlideThumbnailSource;
import com.fenlerel.office.powerpoint.magnifier.ThumbnailsMagnifier;
import com.fenlerel.office.powerpoint.presentation.PresentationDisplayController;
import com.fenlerel.office.powerpoint.rendering.AbstractSlideLoader;
import com.fenlerel.office.powerpoint.rendering.SlideLoader;
import com.fenlerel.office.powerpoint.rendering.SlideRenderTask;
import com.fenlerel.office.powerpoint.save.SlideExporter;
import com.fenlerel.office.powerpoint.save.SlideSaveThread;
import com.fenlerel.office.powerpoint.save.binary.BinarySlideSaver;
import com.fenlerel.office.powerpoint.save.pptx.PptxSlideSaver;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.BitmapPageView;
import com.fenlerel.office.ui.ChoiceDialog;
import com.fenlerel.office.ui.DocumentInfo;
import com.fenlerel.office.ui.FileOpenActivity;
import com.fenlerel.office.ui.SearchListener;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.ImagePicker;
import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.util.FileUtils;
import com.velnenor.smartconnect.extension.officesuite.IntentActions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.aj;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;
import org.xml.sax.SAXException;

/**
 * Activity that opens, shows, edits and saves a presentation. viewMode drives most behaviour: 0 is
 * the slide view, 1 the outline set up by startSlideShow, 2 and 3 editing on the slide (3 when
 * setEditState reports a transform), 4 the transitions panel opened by enterReorderMode. A
 * running show is tracked apart from viewMode by slideShowRunning, and magnifierActive marks a
 * show sent to an external display through the PresentationDisplayController.
 */
public class PowerPointViewer extends ActivityWithToolbar implements DialogInterface.OnDismissListener, TextWatcher,
        View.OnClickListener, View.OnKeyListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        ErrorDialogs.StateProvider, PageView.PageReadyListener, PageView.ZoomListener, PdfExportListener,
        SlideViewV2.ShapeActionListener, SlideViewV2.EditCallbacks, SlideViewV2.TapListener,
        AutoShapePicker.SelectionListener, SlideDialog.Listener, NoteTextLoader.Listener, SlideExporter.SaveListener,
        ViewerEvents.Listener, ZoomableView.Listener, SearchListener, org.apache.poi.hslf.c.d.a {
    /**
     * Pen color bar drawn by tintHighlightButton, in dp: each edge goes through
     * TypedValue.applyDimension with unit 1 (COMPLEX_UNIT_DIP). At density 2.0 the bar spans x 18
     * to 90 and y 56 to 66 pixels, a 72 by 10 pixel strip on the pen toggle's background.
     */
    private static final RectF pdfHighlightBounds = new RectF(9.0F, 28.0F, 45.0F, 33.0F);
    static final int[] slideSizeOptions = {2, 1, 4, 3};
    /**
     * Labels returned by getSaveOptionLabels; extensionToFormat maps these four, in order, to the
     * format codes 2, 1, 4 and 3.
     */
    static final String[] supportedExtensions = {".pptx", ".ppt", ".ppsx", ".pps"};
    /**
     * Hidden at the start of every onPrepareOptionsMenu pass; while a show runs nothing makes them
     * visible again, so save, undo and redo stay hidden for the whole show.
     */
    private static final int[] alwaysHiddenMenuIds = {AppResources.id.menu_save, AppResources.id.menu_undo_toolbar,
            AppResources.id.menu_redo_toolbar};
    /**
     * Made visible again by onPrepareOptionsMenu when no show runs and viewMode is anything but 1.
     */
    private static final int[] editMenuIds = {AppResources.id.menu_save, AppResources.id.menu_undo_toolbar,
            AppResources.id.menu_redo_toolbar};
    /**
     * Made visible again by onPrepareOptionsMenu when no show runs and the outline view (viewMode
     * 1) is open.
     */
    private static final int[] slideshowMenuIds = {AppResources.id.menu_save, AppResources.id.menu_undo_toolbar,
            AppResources.id.menu_redo_toolbar};
    /**
     * Maps a zoom dialog choice to an option code for ZoomOptionsCallback. The order is reversed,
     * so choice 0 yields option 5 (zoomToFit) and choice 5 yields option 0 (scale 0.5 times the
     * density); BitmapPageView.getZoomLabels builds the labels from the same array, keeping labels
     * and choices aligned.
     */
    protected static final int[] zoomOptionValues = {5, 4, 3, 2, 1, 0};
    /**
     * The open presentation. Null until a loader or onPresentationCreated sets it, and null again
     * after onDestroy or a successful sc(1) in finishWithResult, which is why most handlers test
     * it first.
     */
    org.apache.poi.hslf.c.d _slideShow;
    /**
     * Filled in onCreate and refreshed in onConfigurationChanged; supplies the density for zoom
     * scales and the zoom percentage, and the pixel sizes that scale slide thumbnails on larger
     * screens.
     */
    DisplayMetrics displayMetrics;
    /**
     * Last menu given to onCreateOptionsMenu or onPrepareOptionsMenu; closeOptionsMenu clears it,
     * and refreshOptionsMenu re-runs the preparation only while it is set.
     */
    Menu optionsMenu;
    /**
     * Read-only handle on a binary presentation file. openPpt and setupSourceFile open it;
     * showLoadError, ProgressCallback.onCancelled and onDestroy close and null it, and onOpenError
     * rewinds it to offset 0 before passing it back to _slideShow.c.
     */
    RandomAccessFile slideFile;
    /**
     * Target of a PDF export started from the menu. onFinished(boolean) prints it only when the
     * export was not cancelled and then clears it; an export started from onActivityResult leaves
     * it null, so nothing is printed.
     */
    private File pdfFile;
    /**
     * Object returned by createSearchView while the find bar is open, null otherwise.
     * dispatchKeyEvent commits notes and starts the close flow on back only while it is null;
     * onActionModeEnded clears it.
     */
    private Object searchActive;
    /**
     * Paint for the pen color bar; created the first time tintHighlightButton wraps the button
     * background and reused on later calls, which find the LayerDrawable and skip creation.
     */
    Paint highlightPaint;
    Rect highlightRect;
    /**
     * Camera helper; the take-picture menu item stores its file path in photoPath, and
     * onActivityResult with request code 1 inserts that file.
     */
    private ImagePicker fileChooser;
    /**
     * Path of the photo being taken; read back in onActivityResult case 1, where a null path
     * inserts nothing.
     */
    private String photoPath;
    /**
     * Progress dialog shown during a PDF export; onProgress2 updates it, onFinished(boolean)
     * dismisses it, and cancelling it calls finishLoading.
     */
    private PercentProgressDialog loadingDialog;
    /**
     * Loader for the current slide's notes, non-null while a load is pending. loadNotesForSlide
     * does nothing while it is set; cancelNoteLoad cancels and restarts it and onNotesLoaded
     * clears it. All three are synchronized on the activity so the check and the assignment do not
     * interleave.
     */
    private NoteTextLoader noteTextLoader;
    /**
     * Smart watch extension link, created once per show by startWatchRemote and unregistered by
     * stopSlideShowMode.
     */
    private IntentActions watchRemote;
    /**
     * Set by the New menu item; finish() then launches a fresh new-document activity before
     * finishing this one, and clears the flag.
     */
    private boolean finishAfterSave;
    /**
     * Set true by initScreenLayout. While true, setupSlideSorter builds the slide list adapter and
     * slide insertions, deletions and reorders reload it.
     */
    private boolean thumbnailsVisible;
    private SlideThumbnailsAdapter slideListAdapter;
    private SlideRenderTask renderTask;
    /**
     * Set by restoreState; isSlideShowFile returns false while it is set, so a restored .pps or
     * .ppsx document opens for editing instead of starting a show.
     */
    private boolean newDocumentFlag;
    /**
     * Transition effect panel; enterReorderMode puts its view into the notes container, and its
     * listener is animationCallbacks.
     */
    private EffectTabsPanel transitionAnimator;
    private View notesView;
    /**
     * True when the screen size class is below large; such screens route split visibility through
     * the orientation-aware updateSplitLayout and skip thumbnail rescaling.
     */
    private boolean smallScreen;
    /**
     * True from startPdfExport until finishLoading runs after the export ends or its dialog is
     * cancelled.
     */
    private boolean documentLoading;
    /**
     * Last value given to setSplitVisible; updateSplitLayout applies it only in landscape.
     */
    private boolean splitLayoutVisible;
    /**
     * Last query searched, so afterTextChanged and onQueryChanged skip a search when the text is
     * unchanged.
     */
    private String lastSearchText;
    /**
     * OOXML saver pending between saveAs and onFileReady or cancelOpen, which both flush and drop
     * it.
     */
    private PptxSlideSaver pptxSaveTask;
    /**
     * Toast reused for the page number and zoom level, placed over the slide view's top-left
     * corner by positionToast.
     */
    private Toast toast;
    /**
     * True between onZoomStart and onZoomEnd; onViewportChanged shows the zoom toast only during
     * that gesture.
     */
    private boolean pageDragging;
    /**
     * Loader currently producing _slideShow. ProgressCallback.onLoaded takes the result only while
     * this is non-null, so a load that was cancelled, failed through showLoadError, or outlived
     * onDestroy is dropped.
     */
    AbstractSlideLoader documentTask;
    /**
     * Set while the pen is on or a menu or color picker is open; AutoAdvanceRunnable does nothing
     * while it is true.
     */
    boolean autoAdvancePaused;
    /**
     * Controller for the outline view (viewMode 1); created once per outline session by
     * startSlideShow and dropped by stopSlideShow.
     */
    SlideShowController slideShowController;
    /**
     * Slide thumbnails for the plain slide picker opened by showSlideCopyDialog;
     * SlideDuplicateCallback releases and clears it when the picker closes.
     */
    SlideShowThumbnails insertSlideAdapter;
    /**
     * Thumbnail cache built by setupSlideSorter. Slide callbacks invalidate, insert or remove its
     * entries by index so thumbnails stay in step with the presentation.
     */
    SlideShowThumbnails slideSorter;
    /**
     * One thumbnail adapter per slide master for the layout picker built by copySlidesTo;
     * SlideInsertCallback releases them all on either outcome.
     */
    List<SlideShowThumbnails> sortedSlideAdapters;
    /**
     * External display controller, created lazily by getPresentationController; code reads it
     * through that getter because the field may still be null.
     */
    PresentationDisplayController magnifierHelper;
    /**
     * True when the show options asked for timed advance; startShow stores the inverse of its
     * continuous flag here.
     */
    private boolean autoAdvanceEnabled;
    /**
     * Seconds per slide; scheduleAutoAdvance multiplies by 1000, so 5 posts the advance 5000 ms
     * later.
     */
    private int autoAdvanceDelay;
    /**
     * When true, next on the last slide returns to the first, previous on the first jumps to the
     * last, the navigation buttons stay enabled and timed advance never ends the show.
     */
    private boolean loopSlides;
    /**
     * Cap on the notes pane height; onCreate replaces the default with a third of the screen
     * height, so a 1920 pixel tall screen gives 640, and onConfigurationChanged shrinks the pane
     * to it.
     */
    private int maxNotesHeight = 140;
    /**
     * Index of the outline layout child holding the current search match, or -1 when there is
     * none.
     */
    int searchSlideIndex = -1;
    /**
     * Character offset of the current match inside that child, or -1.
     */
    int searchCharIndex = -1;
    /**
     * One span instance is reused for every match, so clearSearchHighlight removes exactly the
     * highlight that highlightMatch added.
     */
    BackgroundColorSpan highlightSpan = new BackgroundColorSpan(1625317382);
    int unusedSearchPos = -1;
    int unusedIndex = 0;
    int _scrollY = -1;
    int viewMode = 0;
    /**
     * True while an outline controller exists, from its creation in startSlideShow until
     * stopSlideShow clears it.
     */
    boolean slideShowStarted = false;
    /**
     * True while a show runs, locally or on an external display; navigation and menu code branch
     * on it together with magnifierActive.
     */
    boolean slideShowRunning = false;
    boolean magnifierActive = false;
    boolean documentOpened = false;
    /**
     * Most recently scheduled advance. A posted AutoAdvanceRunnable acts only if it is still this
     * field, so replacing or nulling the field cancels older posts without removing them from the
     * handler.
     */
    AutoAdvanceRunnable autoAdvance = null;
    /**
     * Password of the open document; kept in the instance state so a recreated activity can reopen
     * an encrypted file without asking again, and refreshed from apz() after loading or saving.
     */
    private String documentPassword = null;
    /**
     * Decrypter for an encrypted OOXML document, kept in the instance state with the password;
     * openPasswordProtectedPptx reuses it when both are present. Binary saves clear it and OOXML
     * saves take it from the saver.
     */
    private OOXMLDecrypter cryptInfo = null;
    /**
     * Previous hardKeyboardHidden value, so onConfigurationChanged reacts only when the keyboard
     * state changes.
     */
    private int lastHardKeyboardState = 0;
    /**
     * Save progress dialog, created by onStart2 and dismissed by onFileReady or cancelOpen.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Created in onCreate before any document opens; loadNotesForSlide, commitNotes,
     * commitPendingEdits and hasPendingChanges read its textChanged flag without a null check.
     */
    SearchTextWatcher searchWatcher = null;
    String requestedPath = null;
    /**
     * Recomputed by each onPrepareOptionsMenu pass: true when _slideShow.xl() holds or edits are
     * pending. SearchTextWatcher skips menu refreshes while it is already true.
     */
    boolean saveEnabledFlag = false;
    int unusedCounter = 0;
    /**
     * Slide to show after loading or on leaving the outline; set by startSlideShow, restoreState
     * and a restored recent state.
     */
    private int activeSlideIndex = 0;
    /**
     * Slide whose notes are in the notes editor. commitNotes writes to this index, not the current
     * page, so notes typed before a page change land on their own slide; onPageReady moves it on
     * only after committing.
     */
    private int lastSlideIndex = 0;
    /**
     * Position of the long-pressed slide list row, set by SlideContextMenuListener and cleared
     * once a context item acts on it.
     */
    AdapterView.AdapterContextMenuInfo contextMenuInfo = null;
    /**
     * Set while the slide sorter dialog is open so showSlideSorter cannot open a second one;
     * SlideReorderCallback resets it on every outcome.
     */
    private boolean reorderActive = false;
    /**
     * Reused by positionToast to read the window's visible display frame without allocating.
     */
    private Rect visibleFrame = new Rect();
    private TransitionCallback animationCallbacks = new TransitionCallback();
    /**
     * Weak, so the not-found toast can be reused while it lives yet collected once nothing else
     * holds it.
     */
    WeakReference<Toast> toastRef = null;
    /**
     * Set by onNotesReady so getToast repositions the toast on its next use.
     */
    private boolean toastNeedsPosition = true;

    /**
     * After a save, points _slideShow at the written file again, but only for the binary formats
     * (.ppt is 1, .pps is 3). The format comes from saveExtension, not from the file's name.
     */
    private void setupSourceFile(File file) throws FileNotFoundException {
        int type = extensionToFormat(saveExtension);
        if (type == 1 || type == 3) {
            // The previous handle is closed first so each save does not leave another descriptor
            // open.
            if (slideFile != null) {
                try {
                    slideFile.close();
                } catch (IOException e) {}
            }
            slideFile = new RandomAccessFile(file.getPath(), "r");
            _slideShow.c(slideFile, null);
        }
    }

    /**
     * The outline controller knows its own slide; elsewhere the slide view's page is used, so in
     * the outline on the third slide this returns 2.
     */
    private int getCurrentSlideIndex() {
        return viewMode == 1 && slideShowController != null ? slideShowController.getCurrentSlideIndex()
                : getCurrentSlideView().getCurrentPageIndex();
    }

    private void goToNextSlide() {
        boolean lastSlide;
        // A local show tracks its position in the animator, while on an external display the slide
        // view's page is the reference.
        if (!magnifierActive) {
            lastSlide = getSlideAnimator().getCurrentIndex() == getCurrentSlideView().getPageCount() - 1;
        } else {
            lastSlide = getCurrentSlideView().getCurrentPageIndex() == getCurrentSlideView().getPageCount() - 1;
        }
        // Only looping wraps; with looping off, the last slide falls through to the ordinary
        // advance branch below.
        if (lastSlide && loopSlides) {
            goToSlide(0);
        } else if (magnifierActive) {
            getCurrentSlideView().goToNextPage();
            scheduleAutoAdvance();
        } else {
            // Animator and thumbnail magnifier move together so the magnifier shows the slide on
            // screen; rescheduling gives the new slide a full delay.
            getSlideAnimator().nextSlide();
            getThumbnailsMagnifier().next();
            scheduleAutoAdvance();
            updateNavigationButtons();
        }
    }

    private void goToPreviousSlide() {
        boolean firstSlide;
        if (!magnifierActive) {
            firstSlide = getSlideAnimator().getCurrentIndex() == 0;
        } else {
            firstSlide = getCurrentSlideView().getCurrentPageIndex() == 0;
        }
        // Wrapping backward goes to the last index: with 12 slides, goToSlide(11).
        if (firstSlide && loopSlides) {
            goToSlide(getCurrentSlideView().getPageCount() - 1);
        } else if (magnifierActive) {
            getCurrentSlideView().goToPreviousPage();
            scheduleAutoAdvance();
        } else {
            getSlideAnimator().previousSlide();
            getThumbnailsMagnifier().previous();
            scheduleAutoAdvance();
            updateNavigationButtons();
        }
    }

    /**
     * Enters the outline view (viewMode 1). The page shown is remembered in activeSlideIndex so
     * stopSlideShow can return to it when the controller reports no slide.
     */
    private void startSlideShow() {
        if (_slideShow != null) {
            activeSlideIndex = getCurrentSlideView().getCurrentPageIndex();
            // Thumbnail rendering pauses while the outline replaces the split layout;
            // stopSlideShow turns it on again.
            slideSorter.setActive(false);
            clearSearchState();
            getSplitViewLayout().setVisibility(View.GONE);
            findViewById(AppResources.id.outline_container).setVisibility(View.VISIBLE);
            LinearLayout layout = getOutlineLayout();
            layout.setPadding(5, 5, 0, 0);
            // The controller is built only once per outline session; it is passed to _slideShow.a
            // here, and stopSlideShow passes the activity back.
            if (!slideShowStarted) {
                slideShowController = new SlideShowController(this, _slideShow, layout);
                slideShowController.load();
                if (_slideShow != null) {
                    _slideShow.a(slideShowController);
                }
                slideShowStarted = true;
                layout.requestLayout();
            }
            findViewById(AppResources.id.outline_container).requestFocus();
            // viewMode changes before onUiRefresh and the menu invalidation so both see the
            // outline state.
            viewMode = 1;
            onUiRefresh();
            hideKeyboard();
            VersionCompatibilityUtils.getInstance().invalidateOptionsMenu(this);
        }
    }

    /**
     * Leaves the outline view. The controller's slide is read before it is cleared and its pending
     * edits are committed before teardown; a failure there is reported through onError2 but the
     * teardown still completes.
     */
    private void stopSlideShow() {
        clearSearchState();
        if (slideShowController != null) {
            slideShowController.hideKeyboard();
        }
        int slideIndex;
        if (slideShowStarted && slideShowController != null) {
            slideIndex = slideShowController.getCurrentSlideIndex();
        } else {
            slideIndex = -1;
        }
        findViewById(AppResources.id.outline_container).setVisibility(View.GONE);
        if (slideShowStarted) {
            if (_slideShow != null) {
                // The activity takes back the place in _slideShow.a that the controller held since
                // startSlideShow.
                _slideShow.a(this);
            }
            try {
                slideShowController.commitPending();
                slideShowController.clear();
            } catch (Exception e) {
                onError2(e);
            }
            if (_slideShow != null) {
                // If the outline removed every slide, the empty message is shown instead of going
                // to a page that no longer exists.
                if (_slideShow.SF().length == 0) {
                    showEmptySlideMessage();
                } else {
                    // Falls back to the slide remembered on entry when the controller gave -1.
                    getCurrentSlideView().goToPage(slideIndex == -1 ? activeSlideIndex : slideIndex);
                    getCurrentSlideView().renderCurrentPage();
                }
            }
            slideShowStarted = false;
            slideShowController = null;
            // Dropping the controller and its child views makes the next startSlideShow build a
            // fresh outline.
            getOutlineLayout().removeAllViews();
        }
        if (thumbnailsVisible) {
            reloadSlideList();
        }
        getSplitViewLayout().setVisibility(View.VISIBLE);
        viewMode = 0;
        slideSorter.setActive(true);
        onUiRefresh();
        VersionCompatibilityUtils.getInstance().invalidateOptionsMenu(this);
    }

    /**
     * Returns the aKx() object of the slide at the view's current page; loadNotesForSlide and the
     * text-run callback treat it as the notes holder. Yields null when the array is null or the
     * page is past its end, for example page 5 of a 5-entry array.
     */
    private org.apache.poi.hslf.b.r getCurrentSlide() {
        int position = ((SlideViewV2) findViewById(AppResources.id.slide_view)).getCurrentPageIndex();
        ai[] slides = _slideShow.SF();
        return slides != null && position < slides.length ? slides[position].aKx() : null;
    }

    /**
     * The notes editor (notes_edit); SearchTextWatcher listens to it and commitNotes reads notes
     * from it.
     */
    private EditText getSearchEditText() {
        return (EditText) findViewById(AppResources.id.notes_edit);
    }

    private View getNotesContainer() {
        return findViewById(AppResources.id.notes_container);
    }

    private SplitViewLayout getSplitViewLayout() {
        return (SplitViewLayout) findViewById(AppResources.id.thumbnails_split);
    }

    private ListView getSlideListView() {
        return (ListView) findViewById(AppResources.id.slide_list);
    }

    /**
     * The find field (search_text); onKey searches its text on Enter and highlightMatch takes the
     * highlight length from it.
     */
    private EditText getNotesEditText() {
        return (EditText) findViewById(AppResources.id.search_text);
    }

    /**
     * Reuses the not-found toast while the weak reference still holds it, so repeated misses do
     * not stack new toasts.
     */
    private void showSearchNotFound() {
        Toast notFoundToast = null;
        if (toastRef != null) {
            notFoundToast = toastRef.get();
        }
        if (notFoundToast == null) {
            notFoundToast = Toast.makeText(this, AppResources.string.search_not_found, Toast.LENGTH_SHORT);
            // 49 is Gravity.TOP | Gravity.CENTER_HORIZONTAL: the toast appears centered, 30 pixels
            // below the top.
            notFoundToast.setGravity(49, 0, 30);
            toastRef = new WeakReference<>(notFoundToast);
        }
        notFoundToast.show();
    }

    private LinearLayout getOutlineLayout() {
        return (LinearLayout) findViewById(AppResources.id.outline_layout);
    }

    private void clearSearchHighlight() {
        // Precondition: searchSlideIndex names an existing outline child; callers check that it is
        // not -1.
        View slideView = getOutlineLayout().getChildAt(searchSlideIndex);
        OutlineEditText textView;
        // Outline children are either the text field itself or a row whose second child (index 1)
        // is the text field.
        if (slideView instanceof OutlineEditText) {
            textView = (OutlineEditText) slideView;
        } else {
            textView = (OutlineEditText) ((LinearLayout) slideView).getChildAt(1);
        }
        Spannable text = textView.getText();
        text.removeSpan(highlightSpan);
        // Watchers are off while the text is set again, so removing the highlight is not reported
        // as an edit.
        textView.setWatchersEnabled(false);
        textView.setText(text, TextView.BufferType.SPANNABLE);
        textView.setWatchersEnabled(true);
    }

    /**
     * Locks the split layout and stops taps from showing the toolbar while the find bar is open;
     * onActionModeEnded reverses both.
     */
    private void openFindBar() {
        getSplitLayout().setLocked(true);
        showOnTouch = false;
        searchActive = VersionCompatibilityUtils.getInstance().createSearchView(this, this);
    }

    /**
     * Positions the toast again after onNotesReady sets toastNeedsPosition.
     */
    private Toast getToast() {
        // Creates the toast on first use and places it again after onNotesReady, since the slide
        // view may have moved.
        if (toast == null || toastNeedsPosition) {
            positionToast();
            toastNeedsPosition = false;
        }
        return toast;
    }

    private void initScreenLayout() {
        // screenLayout & 0xf is the size class; values below 3 (large) are small or normal
        // screens, so a normal phone (2) counts as small.
        smallScreen = (getResources().getConfiguration().screenLayout & 0xf) < 3;
        thumbnailsVisible = true;
        setSplitVisible(true);
    }

    /**
     * Each button is wired only when the layout contains it.
     */
    private void setupClickListeners() {
        View view = findViewById(AppResources.id.next_slide);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(AppResources.id.prev_slide);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(AppResources.id.exit_slideshow);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(AppResources.id.pen_toggle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(AppResources.id.pen_color);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Opens the blank file kept in temp storage; a failure goes to showLoadError and no
     * presentation is installed.
     */
    private void openEmptyPresentation() {
        org.apache.poi.hslf.c.d slideShow;
        try {
            slideShow = new org.apache.poi.hslf.c.d(tempFiles.getRandomAccessFile("empty.ppt"), null, tempFiles, true);
        } catch (Throwable e) {
            showLoadError(e);
            return;
        }
        onPresentationCreated(slideShow);
    }

    /**
     * Writes edited notes back to the slide at lastSlideIndex. Nothing happens unless the notes
     * editor changed and a document is open, and the changed flag stays set when lastSlideIndex is
     * out of range.
     */
    private void commitNotes() throws IOException {
        if (searchWatcher.textChanged && _slideShow != null) {
            int slideIdx = this.lastSlideIndex;
            ai[] slides = _slideShow.SF();
            if (slideIdx >= 0 && slideIdx < slides.length) {
                // A slide with no notes text gets a CreateNotesCommand; the editor is then
                // refilled with the newly built notes text, numbered from the current page (page 0
                // shows as 1).
                if (CreateNotesCommand.hasNoText(slides[slideIdx])) {
                    CreateNotesCommand command = new CreateNotesCommand();
                    command.setNotesText(slides[slideIdx], getSearchEditText().getText().toString());
                    _slideShow.c(command);
                    final SpannableStringBuilder notesText = new TextShapeStringBuilder(
                            slides[slideIdx].aKx().aIZ()[0], TextShapeStringBuilder.ViewType.OUTLINE,
                            getCurrentSlideView().getCurrentPageIndex() + 1, PptResources.getInstance()).build();
                    // Posted to the UI thread since it replaces the editor's text; setNotesTextRaw
                    // detaches the watcher, so this refill is not taken as a new edit.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PowerPointViewer.this.setNotesTextRaw(notesText);
                        }
                    });
                } else {
                    // Otherwise the editor's Editable, spans included, replaces the text of the
                    // first aIZ() entry.
                    UpdateTextCommand command = new UpdateTextCommand();
                    command.setText2(slides[slideIdx].aKx().aIZ()[0], getSearchEditText().getText());
                    _slideShow.c(command);
                }
                searchWatcher.textChanged = false;
            }
        }
    }

    /**
     * Flushes whatever the current view mode holds in progress: the outline controller in viewMode
     * 1, the slide view's text edit in 2 or 3, the pending transition in 4, and otherwise changed
     * notes. Called before most menu actions and page changes so nothing typed is lost.
     */
    private void commitPendingEdits() {
        if (viewMode == 1 && slideShowController != null) {
            slideShowController.commitPending();
        } else if (viewMode != 2 && viewMode != 3) {
            if (viewMode == 4) {
                animationCallbacks.onClose();
            } else if (searchWatcher.textChanged) {
                try {
                    commitNotes();
                } catch (Throwable e) {
                    // Notes failures are shown in a dialog instead of reaching the caller.
                    ErrorDialogs.showActivityError(this, e);
                }
            }
        } else {
            getCurrentSlideView().commitTextEdit();
        }
    }

    /**
     * Follows the same mode dispatch as commitPendingEdits. In viewMode 0, or viewMode 1 without a
     * controller, the answer is whether the notes editor changed.
     */
    private boolean hasPendingChanges() {
        boolean result = true;
        if (viewMode == 1 && slideShowController != null) {
            result = slideShowController.hasPendingEdits();
        } else if (viewMode != 2 && viewMode != 3) {
            if (viewMode == 4) {
                result = animationCallbacks.hasPendingChanges();
            } else if (!searchWatcher.textChanged) {
                result = false;
            }
        } else {
            result = getCurrentSlideView().hasPendingChanges();
        }
        return result;
    }

    /**
     * In landscape (orientation 2) the second pane follows splitLayoutVisible; in portrait it is
     * always hidden.
     */
    private void updateSplitLayout() {
        if (2 == getResources().getConfiguration().orientation) {
            getSplitViewLayout().setSecondHidden(splitLayoutVisible);
        } else {
            getSplitViewLayout().setSecondHidden(true);
        }
    }

    private void showInsertDialog() {
        AutoShapePicker.create(this, this).show();
    }

    /**
     * Exports to the export directory as the document name plus .pdf, creating the directory if
     * needed; a document named Q3 goes to Q3.pdf, which onFinished(boolean) then prints.
     */
    private void exportToPdf() {
        File dir = FileUtils.getExportDir(this, false);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        pdfFile = new File(dir, savedDocument._name + ".pdf");
        startPdfExport(Uri.fromFile(pdfFile));
    }

    /**
     * Reverses attachNotesView: the attached view goes and the notes editor shows again.
     */
    private void removeNotesView() {
        LinearLayout content = (LinearLayout) findViewById(AppResources.id.notes_container);
        content.removeView(notesView);
        content.findViewById(AppResources.id.notes_edit).setVisibility(View.VISIBLE);
        content.requestLayout();
    }

    /**
     * Enters the transitions view (viewMode 4): the slide view is hidden, the animator and the
     * draw view take its place with drawing off, and the transition panel replaces the notes
     * editor.
     */
    private void enterReorderMode() {
        viewMode = 4;
        ((TextView) findViewById(AppResources.id.notes_title)).setText(AppResources.string.transitions_title);
        getSplitLayout().setLayoutMode(1);
        setFullscreenMode(false);
        hideKeyboard();
        updateAnimatorState();
        updateNavigationButtons();
        getSlideSorter().setVisibility(View.VISIBLE);
        getSlideSorter().setDrawEnabled(false);
        getCurrentSlideView().setVisibility(View.INVISIBLE);
        getSlideAnimator().setVisibility(View.VISIBLE);
        attachNotesView(transitionAnimator.getView());
        // -2 is WRAP_CONTENT, so the notes container sizes itself to the transition panel.
        getNotesContainer().getLayoutParams().height = -2;
        getNotesContainer().requestLayout();
        // Posted, so the jump runs on a later pass of the UI message queue, after the visibility
        // and layout requests made above.
        getSlideAnimator().post(new Runnable() {
            @Override
            public void run() {
                PowerPointViewer.this.getSlideAnimator().jumpToSlide(PowerPointViewer.this.getCurrentSlideIndex());
            }
        });
    }

    /**
     * Only the plain slide view is redrawn; in other modes the refresh item does nothing.
     */
    private void refreshSlideView() {
        if (viewMode == 0) {
            getCurrentSlideView().invalidate();
        }
    }

    @SuppressLint("ShowToast")
    private void positionToast() {
        // Placement is recomputed on each call because the slide view can move with layout
        // changes.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        int[] location = new int[2];
        getCurrentSlideView().getLocationOnScreen(location);
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // Gravity offsets count from the visible frame, so its top is subtracted: a view at screen
        // y 210 with the frame top at 50 puts the toast at offset 160.
        location[1] -= visibleFrame.top;
        // 51 is Gravity.TOP | Gravity.LEFT, pinning the toast to the slide view's top-left corner.
        toast.setGravity(51, location[0], location[1]);
    }

    /**
     * Renders the document thumbnail; BitmapRenderListener hands the finished bitmap to
     * setThumbnail.
     */
    private void startThumbnailRender() {
        SlideViewV2 slideView = getCurrentSlideView();
        if (_slideShow != null && slideView != null) {
            int width = getMaxSize();
            Point pageSize = _slideShow.getPageSize();
            // Scales the page to fit a square of getMaxSize pixels. With 256 and a 720 by 540
            // page, min(0.356, 0.474) gives 0.356, a 256 by 192 image.
            float ratio = Math.min((float) width / pageSize.x, (float) width / pageSize.y);
            SlideSourceImpl source = new SlideSourceImpl(_slideShow, this);
            renderTask = new SlideRenderTask(PptResources.getInstance(), _slideShow, source, 0, ratio,
                    new BitmapRenderListener(), null, 10, ShapeRenderer.MODE_ALTERNATE);
            renderTask.submit();
        }
    }

    /**
     * Called when a PDF export ends or its loading dialog is cancelled.
     */
    private void finishLoading() {
        if (_slideShow != null) {
            _slideShow.aBx();
        }
        documentLoading = false;
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Copies a picked image into a temp file and inserts it on the current slide. The MIME type
     * comes from the content resolver, or from the extension of the URI's last segment when the
     * resolver has none; an unsupported type only shows a toast.
     */
    private void importImageFromUri(Uri uri) {
        InputStream is = null;
        ContentResolver resolver = getContentResolver();
        String mimeType = resolver.getType(uri);
        if (mimeType == null) {
            mimeType = LocalFileItem.getMimeTypeForExtension(LocalFileItem.extractExtension(uri.getLastPathSegment()));
        }
        if (!FilePicture.isSupportedType(mimeType)) {
            Toast.makeText(this, AppResources.string.unsupported_image, Toast.LENGTH_LONG).show();
        } else {
            try {
                File dst = tempFiles.createTempFile();
                OutputStream os = null;
                long size;
                try {
                    is = resolver.openInputStream(uri);
                    os = new FileOutputStream(dst);
                    // Copying first gives insertPicture a local file and its byte count, cast to
                    // int.
                    size = FileUtils.copy(is, os);
                } finally {
                    // The output closes before the input, and both close even when the copy
                    // throws.
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }
                insertPicture(mimeType, dst, (int) size);
            } catch (OutOfMemoryError e) {
                ErrorDialogs.showActivityError(this, e);
            } catch (IOException e) {
                ErrorDialogs.showActivityError(this, e);
            } catch (Throwable e) {
                e.printStackTrace();
                Toast.makeText(this, AppResources.string.image_insert_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Scrolls the field into view and highlights the query at startIndex, remembering the offset
     * so the next search continues from it.
     */
    private void highlightMatch(OutlineEditText editText, int startIndex) {
        editText.requestRectangleOnScreen(new Rect(0, 0, editText.getWidth(), editText.getHeight()), false);
        searchCharIndex = startIndex;
        // The highlight length is that of the text in the find field: a match of road at 12 spans
        // characters 12 to 16.
        int length = getNotesEditText().getText().toString().length();
        Editable text = editText.getText();
        editText.setWatchersEnabled(false);
        Spannable spannable = (Spannable) text;
        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; watchers are off around the change so the
        // highlight is not treated as an edit.
        spannable.setSpan(highlightSpan, startIndex, length + startIndex, 33);
        editText.setText(spannable, TextView.BufferType.SPANNABLE);
        editText.setWatchersEnabled(true);
    }

    /**
     * Builds one thumbnail adapter per getSlideMasters() entry. SlideInsertCallback releases all of them.
     */
    private void copySlidesTo(Integer insertIndex) {
        // Each adapter is activated as it is built, and the list is kept in the field so
        // SlideInsertCallback can release them.
        sortedSlideAdapters = new LinkedList<>();
        for (aj master : _slideShow.getSlideMasters()) {
            SlideListSource source = new SlideListSource(_slideShow, master);
            SlideShowThumbnails adapter = new SlideShowThumbnails(this, _slideShow, source, 10);
            adapter.setActive(true);
            sortedSlideAdapters.add(adapter);
        }
        new SlideSectionDialog(this, _slideShow, new SlideInsertCallback(insertIndex), sortedSlideAdapters).show();
    }

    /**
     * Redraws after a change to a slide shape. The jQ() value minus one indexes the thumbnail, so
     * jQ 4 refreshes thumbnail 3, and the slide view redraws only when that slide is the one
     * shown.
     */
    private void onShapeChanged(af shape) {
        int slideNumber = ((ai) shape).jQ();
        slideSorter.invalidateThumbnail(slideNumber - 1);
        int current = getCurrentSlideView().getCurrentPageIndex();
        if (slideNumber == _slideShow.SF()[current].jQ()) {
            // A full render in the plain view; while editing, only the editing overlay is
            // refreshed so the edit stays in place.
            if (viewMode == 0) {
                getCurrentSlideView().renderCurrentPage();
            } else {
                getCurrentSlideView().refreshEdit();
            }
        }
    }

    /**
     * Installs a presentation built from a template or blank file, without going through the
     * loaders and ProgressCallback. Setup runs before anything is posted; a failure shows the load
     * error and returns before the UI is touched.
     */
    private void onPresentationCreated(org.apache.poi.hslf.c.d slideShow) {
        try {
            _slideShow = slideShow;
            _slideShow.a(_slideShow.getTitleMasters()[0], false);
            _slideShow.a(_slideShow.getSlideMasters()[0], false);
            _slideShow.aRc();
            setupSlideSorter(_slideShow);
        } catch (Throwable e) {
            showLoadError(e);
            return;
        }
        // Posted, so the menu change runs on the UI thread whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PowerPointViewer.this.optionsMenu != null) {
                    PowerPointViewer.this.optionsMenu.findItem(AppResources.id.menu_outline_view).setEnabled(true);
                }
            }
        });
        getCurrentSlideView().goToPage(0);
        // The activity is passed to _slideShow.a only after the first page is set; notes, buttons
        // and title follow in the same post.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PowerPointViewer.this._slideShow.a(PowerPointViewer.this);
                PowerPointViewer.this.loadNotesForSlide();
                PowerPointViewer.this.updateNavigationButtons();
                PowerPointViewer.this.onUiRefresh();
            }
        });
        // Marks the temp directory as holding a loaded document for DocumentRecoveryManager.
        DocumentRecoveryManager.markLoaded(this, tempFiles.getTempDir().getPath());
    }

    // .pps counts as .ppt and .ppsx as .pptx
    private static boolean sameFormatFamily(int format1, int format2) {
        // Maps .pps (3) to .ppt (1) and .ppsx (4) to .pptx (2) before comparing, so (3, 1) is true
        // and (1, 2) false; two unknown formats (0, 0) also count as one family.
        switch (format1) {
            case 3:
                format1 = 1;
                break;
            case 4:
                format1 = 2;
                break;
            default:
                break;
        }
        switch (format2) {
            case 3:
                format2 = 1;
                break;
            case 4:
                format2 = 2;
                break;
            default:
                break;
        }
        return format1 == format2;
    }

    /**
     * Exports the presentation to toUri with the activity as export listener; onProgress2 and
     * onFinished(boolean) report back to the loading dialog opened here.
     */
    private void startPdfExport(Uri toUri) {
        documentLoading = true;
        _slideShow.a(this, toUri, this, PptResources.getInstance(), displayMetrics, tempFiles);
        showLoadingDialog(FileUtils.getFileName(toUri.getPath()));
    }

    /**
     * Outside the outline the slide view searches itself. In the outline the child text fields are
     * walked from the current match, wrapping at either end and ignoring case, with a toast when
     * nothing matches.
     */
    private void searchText(String text, boolean forward, boolean loop) {
        if (viewMode != 1) {
            getCurrentSlideView().search(text, forward, loop, this);
        } else {
            LinearLayout ll = getOutlineLayout();
            if (ll.getChildCount() != 0) {
                // index starts as the last child; it becomes the child where the scan below
                // begins.
                int index = ll.getChildCount() - 1;
                int searchSlideIndex = this.searchSlideIndex;
                // With no current match, forward starts at the first child and backward at the
                // last.
                if (searchSlideIndex == -1) {
                    index = forward ? 0 : index;
                } else {
                    View slideView = ll.getChildAt(searchSlideIndex);
                    OutlineEditText css1;
                    if (slideView instanceof OutlineEditText) {
                        css1 = (OutlineEditText) slideView;
                    } else {
                        css1 = (OutlineEditText) ((LinearLayout) slideView).getChildAt(1);
                    }
                    // The old highlight always goes; an empty query stops right after that.
                    clearSearchHighlight();
                    if ("".equals(text) || text == null) {
                        return;
                    }
                    // While the query is typed (loop false) a match that still fits at the same
                    // offset is kept: extending ro to roa at offset 8 stays at 8.
                    if (!loop && css1.getText().toString().length() > searchCharIndex
                            && css1.getText().toString().substring(searchCharIndex).toLowerCase()
                                    .indexOf(text.toLowerCase()) == 0) {
                        highlightMatch(css1, searchCharIndex);
                        ll.invalidate();
                        return;
                    }
                    int index3 = css1.getText().toString().toLowerCase().indexOf(text.toLowerCase());
                    // Forward: skip occurrences at or before the current match, leaving the first
                    // one after it, or -1.
                    if (forward) {
                        for (; index3 != -1 && index3 <= searchCharIndex; index3 = css1.getText().toString()
                                .toLowerCase().indexOf(text.toLowerCase(), index3 + 1));
                    } else {
                        // Backward: walk occurrences, keeping the previous one, until the current
                        // match is reached. With matches at 3, 10 and 17 and the current one at 17
                        // this yields 10; at 3 it yields -1.
                        int index4 = -1;
                        boolean loop2 = true;
                        while (loop2) {
                            if (index3 == searchCharIndex) {
                                loop2 = false;
                                index3 = index4;
                            } else {
                                index4 = index3;
                                index3 = css1.getText().toString().toLowerCase().indexOf(text.toLowerCase(),
                                        index3 + 1);
                            }
                        }
                    }
                    if (index3 != -1) {
                        highlightMatch(css1, index3);
                        ll.invalidate();
                        return;
                    }
                    // No further match in this child: forward moves to the next child and wraps
                    // past the last to 0; backward moves to the previous child, and from child 0
                    // index keeps its last-child value, wrapping to the end.
                    if (forward) {
                        int index5 = searchSlideIndex + 1;
                        if (index5 > index) {
                            index = 0;
                        } else {
                            index = index5;
                        }
                    } else {
                        int index5 = searchSlideIndex - 1;
                        if (index5 >= 0) {
                            index = index5;
                        }
                    }
                }
                if (!"".equals(text) && text != null) {
                    if (forward) {
                        // Forward scan from index to the end, then from the start up to index, so
                        // every child is visited.
                        for (int i = index; i < ll.getChildCount(); i++) {
                            View child = ll.getChildAt(i);
                            OutlineEditText css2;
                            if (child instanceof OutlineEditText) {
                                css2 = (OutlineEditText) child;
                            } else {
                                // Rows without a second child hold no text field and are skipped.
                                if (((LinearLayout) child).getChildCount() <= 1) {
                                    continue;
                                }
                                css2 = (OutlineEditText) ((LinearLayout) child).getChildAt(1);
                            }
                            int pos = css2.getText().toString().toLowerCase().indexOf(text.toLowerCase());
                            if (pos != -1) {
                                this.searchSlideIndex = i;
                                highlightMatch(css2, pos);
                                ll.invalidate();
                                return;
                            }
                        }
                        for (int i = 0; i <= index; i++) {
                            View child = ll.getChildAt(i);
                            OutlineEditText css3;
                            if (child instanceof OutlineEditText) {
                                css3 = (OutlineEditText) child;
                            } else {
                                if (((LinearLayout) child).getChildCount() <= 1) {
                                    continue;
                                }
                                css3 = (OutlineEditText) ((LinearLayout) child).getChildAt(1);
                            }
                            int pos = css3.getText().toString().toLowerCase().indexOf(text.toLowerCase());
                            if (pos != -1) {
                                this.searchSlideIndex = i;
                                highlightMatch(css3, pos);
                                ll.invalidate();
                                return;
                            }
                        }
                    } else {
                        // Backward scan from index down to 0, then from the end down to index,
                        // taking the last occurrence in each field.
                        for (int i = index; i >= 0; i--) {
                            View child = ll.getChildAt(i);
                            OutlineEditText css4;
                            if (child instanceof OutlineEditText) {
                                css4 = (OutlineEditText) child;
                            } else {
                                if (((LinearLayout) child).getChildCount() <= 1) {
                                    continue;
                                }
                                css4 = (OutlineEditText) ((LinearLayout) child).getChildAt(1);
                            }
                            int pos = css4.getText().toString().toLowerCase().lastIndexOf(text.toLowerCase());
                            if (pos != -1) {
                                this.searchSlideIndex = i;
                                highlightMatch(css4, pos);
                                ll.invalidate();
                                return;
                            }
                        }
                        for (int i = ll.getChildCount() - 1; i >= index; i--) {
                            View child = ll.getChildAt(i);
                            if (child != null) {
                                OutlineEditText css5;
                                if (child instanceof OutlineEditText) {
                                    css5 = (OutlineEditText) child;
                                } else {
                                    if (((LinearLayout) child).getChildCount() <= 1) {
                                        continue;
                                    }
                                    css5 = (OutlineEditText) ((LinearLayout) child).getChildAt(1);
                                }
                                int pos = css5.getText().toString().toLowerCase().lastIndexOf(text.toLowerCase());
                                if (pos != -1) {
                                    this.searchSlideIndex = i;
                                    highlightMatch(css5, pos);
                                    ll.invalidate();
                                    return;
                                }
                            }
                        }
                    }
                    // No match anywhere: clear any highlight and the position, then report it.
                    if (viewMode == 1 && this.searchSlideIndex != -1) {
                        clearSearchHighlight();
                    }
                    this.searchSlideIndex = -1;
                    searchCharIndex = -1;
                    showSearchNotFound();
                }
            }
        }
    }

    /**
     * Binds a loaded presentation to the views. One SlideSourceImpl feeds the slide view, the
     * animator and the external display controller; the thumbnail list is set up only when
     * thumbnailsVisible is true.
     */
    private void setupSlideSorter(org.apache.poi.hslf.c.d slideShow) {
        if (slideShow != null) {
            SlideSourceImpl source = new SlideSourceImpl(_slideShow, this);
            slideSorter = new SlideShowThumbnails(this, _slideShow, source);
            getCurrentSlideView().bind(_slideShow, slideSorter, this);
            // A tap shows the toolbar unless the find bar turned showOnTouch off.
            getCurrentSlideView().setTapListener(new PageView.TapListener() {
                @Override
                public void onTap() {
                    if (PowerPointViewer.this.showOnTouch) {
                        PowerPointViewer.this.showToolbar();
                    }
                }
            });
            getSlideAnimator().setup(slideShow, source, PptResources.getInstance(), this);
            getPresentationController().setSlideShow(slideShow, source, PptResources.getInstance());
            if (thumbnailsVisible) {
                ListView slideList = getSlideListView();
                slideListAdapter = new SlideThumbnailsAdapter(this, slideShow, slideList, slideSorter,
                        AppResources.layout.slide_list_item);
                slideList.setAdapter(slideListAdapter);
                slideList.setOnItemClickListener(this);
                slideList.setItemChecked(0, true);
                slideList.setOnCreateContextMenuListener(new SlideContextMenuListener());
                // Thumbnail pane between 5% and 20% of the split, starting at 15%, locked against
                // dragging.
                getSplitViewLayout().setBaseMinRatio(0.05F);
                getSplitViewLayout().setBaseMaxRatio(0.2F);
                getSplitViewLayout().setSplitRatio(0.15F);
                getSplitViewLayout().setLocked(true);
                setSplitVisible(false);
                // On larger screens thumbnails are sized in dp from the display: 20% of the long
                // side and half the short side. A 1920 by 1200 screen at density 2 gives
                // updateScale(192, 300).
                if (!smallScreen) {
                    float totalWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    float totalHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    slideSorter.updateScale((int) (totalWidth * 0.2F / displayMetrics.density),
                            (int) (totalHeight * 0.5F / displayMetrics.density));
                }
            }
            slideSorter.setActive(true);
        }
    }

    /**
     * Stores the flag, then applies it: small screens go through updateSplitLayout, others pass it
     * straight to setSecondHidden.
     */
    private void setSplitVisible(boolean visible) {
        this.splitLayoutVisible = visible;
        if (smallScreen) {
            updateSplitLayout();
        } else {
            getSplitViewLayout().setSecondHidden(visible);
        }
    }

    /**
     * Cancelling the dialog ends the loading state and forgets the dialog, so onProgress2 stops
     * updating it.
     */
    private void showLoadingDialog(String name) {
        PercentProgressDialog dialog = new PercentProgressDialog(this, name);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                PowerPointViewer.this.finishLoading();
                PowerPointViewer.this.loadingDialog = null;
            }
        });
        loadingDialog = dialog;
        dialog.show();
    }

    /**
     * Returns false when the bundle has no document info, letting onCreate open from the intent
     * instead. Otherwise restores slide, password, decrypter and view mode and reopens the file; a
     * restored viewMode 1 is turned back into an outline session by ProgressCallback once loading
     * completes.
     */
    private boolean restoreState(Bundle savedInstanceState) {
        DocumentInfo info = (DocumentInfo) savedInstanceState.getSerializable("doc_info");
        boolean restored;
        if (info == null) {
            restored = false;
        } else {
            savedDocument = info;
            activeSlideIndex = savedInstanceState.getInt("active_slide_idx");
            documentPassword = savedInstanceState.getString("svsdufil");
            cryptInfo = (OOXMLDecrypter) savedInstanceState.getSerializable("fdsvoipu");
            viewMode = savedInstanceState.getInt("pp.currentView");
            onDocumentPathSet(savedDocument._dataFilePath);
            newDocumentFlag = true;
            restored = true;
        }
        return restored;
    }

    /**
     * Opens a presentation from an asset name such as ppt/empty.ppt or a template entry; a failure
     * goes to showLoadError.
     */
    private void openPresentation(String name) {
        org.apache.poi.hslf.c.d slideShow;
        try {
            slideShow = new org.apache.poi.hslf.c.d(PptResources.getInstance(), name, tempFiles, true);
        } catch (Throwable e) {
            showLoadError(e);
            return;
        }
        onPresentationCreated(slideShow);
    }

    private int extensionToFormat(String extension) {
        // Case-insensitive: .ppt 1, .pptx 2, .pps 3, .ppsx 4, anything else 0, so .PPSX gives 4
        // and a null extension gives 0.
        return ".ppt".equalsIgnoreCase(extension) ? 1
                : ".pptx".equalsIgnoreCase(extension) ? 2
                : ".pps".equalsIgnoreCase(extension) ? 3 : ".ppsx".equalsIgnoreCase(extension) ? 4 : 0;
    }

    /**
     * Resets search in both views; the outline highlight is removed only while the outline is open
     * and holds a match.
     */
    private void clearSearchState() {
        if (viewMode == 1 && searchSlideIndex != -1) {
            clearSearchHighlight();
        }
        searchSlideIndex = -1;
        searchCharIndex = -1;
        getCurrentSlideView().clearSearchState();
    }

    /**
     * Jumps to a slide during a show, moving the slide view and the external display, or the
     * animator and magnifier locally, then restarts the advance timer.
     */
    private void goToSlide(int index) {
        if (magnifierActive) {
            getCurrentSlideView().goToPage(index);
            getPresentationController().setSlideIndex(index);
        } else {
            getSlideAnimator().goToSlide(index);
            getThumbnailsMagnifier().seekTo(index);
            updateNavigationButtons();
        }
        scheduleAutoAdvance();
    }

    // Paints the selected pen color as a bar on the pen toggle button
    private void tintHighlightButton(int color) {
        // On first use the button background is wrapped in a LayerDrawable whose bottom layer is a
        // transparent ARGB_4444 bitmap of the background's size; later calls find the
        // LayerDrawable and reuse that bitmap. The background needs a positive intrinsic size,
        // since Bitmap.createBitmap rejects zero.
        CompoundButton button = (CompoundButton) findViewById(AppResources.id.pen_toggle);
        Drawable background = button.getBackground();
        if (!(background instanceof LayerDrawable)) {
            Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_4444);
            BitmapDrawable highlightDrawable = new BitmapDrawable(bitmap);
            LayerDrawable layered = new LayerDrawable(new Drawable[]{highlightDrawable, background});
            int padding = button.getPaddingLeft();
            highlightPaint = new Paint();
            highlightRect = new Rect(padding, padding, bitmap.getWidth() - padding, bitmap.getHeight() - padding);
            button.setBackgroundDrawable(layered);
            background = layered;
        }
        LayerDrawable layered = (LayerDrawable) background;
        BitmapDrawable highlightDrawable = (BitmapDrawable) layered.getDrawable(0);
        Bitmap bitmap = highlightDrawable.getBitmap();
        Canvas canvas = new Canvas(bitmap);
        // Clears the previous color before painting the bar at pdfHighlightBounds.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(color);
        canvas.drawRect(TypedValue.applyDimension(1, pdfHighlightBounds.left, getResources().getDisplayMetrics()),
                TypedValue.applyDimension(1, pdfHighlightBounds.top, getResources().getDisplayMetrics()),
                TypedValue.applyDimension(1, pdfHighlightBounds.right, getResources().getDisplayMetrics()),
                TypedValue.applyDimension(1, pdfHighlightBounds.bottom, getResources().getDisplayMetrics()),
                highlightPaint);
        highlightDrawable.invalidateSelf();
        layered.invalidateSelf();
    }

    /**
     * In the transitions view, moves the animator to a newly chosen slide, commits the pending
     * transition through onClose, then selects the new slide's current effect in the panel.
     */
    private void scrollThumbnailsTo(int index) {
        getSlideAnimator().jumpToSlide(index);
        animationCallbacks.onClose();
        updateAnimatorState();
    }

    private void attachNotesView(View notesView) {
        LinearLayout content = (LinearLayout) findViewById(AppResources.id.notes_container);
        this.notesView = notesView;
        content.addView(this.notesView);
        content.findViewById(AppResources.id.notes_edit).setVisibility(View.GONE);
    }

    /**
     * Shows the fitting navigation controls: full show controls for a local show, previous and
     * next only in the transitions view, none otherwise. A show on an external display falls into
     * the last case, so no on-screen show controls appear.
     */
    private void updateNavigationButtons() {
        SlideViewV2 slideView = (SlideViewV2) findViewById(AppResources.id.slide_view);
        if (slideShowRunning && !magnifierActive) {
            setSlideShowControlsVisible(true);
            // Looping keeps both buttons enabled; otherwise with 10 slides, index 9 disables next
            // and index 0 disables previous.
            if (loopSlides) {
                findViewById(AppResources.id.next_slide).setEnabled(true);
                findViewById(AppResources.id.prev_slide).setEnabled(true);
            } else {
                findViewById(AppResources.id.next_slide)
                        .setEnabled(getSlideAnimator().getCurrentIndex() < slideView.getPageCount() - 1);
                findViewById(AppResources.id.prev_slide).setEnabled(getSlideAnimator().getCurrentIndex() > 0);
            }
            findViewById(AppResources.id.exit_slideshow).setVisibility(View.VISIBLE);
            findViewById(AppResources.id.pen_toggle).setVisibility(View.VISIBLE);
            findViewById(AppResources.id.pen_color).setVisibility(View.VISIBLE);
            findViewById(AppResources.id.thumbnails_magnifier).setVisibility(View.VISIBLE);
        } else if (viewMode == 4) {
            setSlideShowControlsVisible(true);
            // The transitions view enables the buttons from the slide view's page, checking that
            // each button exists.
            View next = findViewById(AppResources.id.next_slide);
            if (next != null) {
                next.setEnabled(slideView.getCurrentPageIndex() < slideView.getPageCount() - 1);
            }
            View previous = findViewById(AppResources.id.prev_slide);
            if (previous != null) {
                previous.setEnabled(slideView.getCurrentPageIndex() > 0);
            }
            findViewById(AppResources.id.exit_slideshow).setVisibility(View.GONE);
            findViewById(AppResources.id.pen_toggle).setVisibility(View.GONE);
            findViewById(AppResources.id.pen_color).setVisibility(View.GONE);
            findViewById(AppResources.id.thumbnails_magnifier).setVisibility(View.GONE);
        } else {
            setSlideShowControlsVisible(false);
        }
    }

    /**
     * Shows or hides the previous and next slide buttons; updateNavigationButtons sets the others
     * while they show. Hidden, the show's other controls go too.
     */
    private void setSlideShowControlsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        findViewById(AppResources.id.next_slide).setVisibility(visibility);
        findViewById(AppResources.id.prev_slide).setVisibility(visibility);
        if (!visible) {
            findViewById(AppResources.id.exit_slideshow).setVisibility(visibility);
            findViewById(AppResources.id.pen_toggle).setVisibility(visibility);
            findViewById(AppResources.id.pen_color).setVisibility(visibility);
            findViewById(AppResources.id.thumbnails_magnifier).setVisibility(visibility);
        }
    }

    private SplitViewLayout getSplitLayout() {
        return (SplitViewLayout) findViewById(AppResources.id.main_split);
    }

    /**
     * Fills the notes editor once notes are ready, restoring the hint and re-enabling the editor
     * that loadNotesForSlide disabled.
     */
    private void setNotesText(CharSequence text) {
        getSearchEditText().setHint(AppResources.string.notes_hint);
        setNotesTextRaw(text);
        refreshOptionsMenuAsync();
        getSearchEditText().setEnabled(true);
    }

    /**
     * Sets notes without marking them edited: the watcher is detached during the change.
     */
    private void setNotesTextRaw(CharSequence text) {
        TextView textView = getSearchEditText();
        if (searchWatcher != null) {
            textView.removeTextChangedListener(searchWatcher);
        }
        // restartInput makes the input method take up the replaced text instead of the old one.
        textView.setText(text);
        ((InputMethodManager) getSystemService("input_method")).restartInput(textView);
        if (searchWatcher != null) {
            textView.addTextChangedListener(searchWatcher);
        }
    }

    /**
     * Uses the notes editor's window token to hide the soft keyboard.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getSystemService("input_method"))
                .hideSoftInputFromWindow(getSearchEditText().getWindowToken(), 0);
    }

    private void openFromIntent() {
        // The intent's URI goes to setDirectory; the blank presentation then comes from temp
        // storage when present, otherwise from the asset.
        Uri data = getIntent().getData();
        if (data != null) {
            setDirectory(data.toString());
        }
        if (tempFiles != null && tempFiles.createTempFile("empty.ppt").exists()) {
            openEmptyPresentation();
        } else {
            openPresentation("ppt/empty.ppt");
        }
    }

    /**
     * Failures of wA here and wB below are reported through onError2, which shows the error and
     * rewinds the binary file.
     */
    private void undo() {
        try {
            _slideShow.wA();
        } catch (Throwable e) {
            onError2(e);
        }
    }

    private void redo() {
        try {
            _slideShow.wB();
        } catch (Throwable e) {
            onError2(e);
        }
    }

    /**
     * Text added to error reports: aRa() of the presentation, or a fixed message when none is
     * open.
     */
    @Override
    public String getState() {
        return _slideShow == null ? "No undo/redo stack found." : _slideShow.aRa();
    }

    /**
     * Runs on the UI thread after the slide view readies a page. During a local show it only
     * clears pen drawings; otherwise it commits edits for the previous page, syncs the external
     * display, reloads notes and buttons when the page changed, follows the page in the list and
     * transitions view, and shows a page toast such as 3 / 12.
     */
    @Override
    public void onPageReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PowerPointViewer.this.slideShowRunning && !PowerPointViewer.this.magnifierActive) {
                    PowerPointViewer.this.getSlideSorter().clear();
                } else {
                    // Must run before lastSlideIndex moves, so pending notes reach the slide they
                    // were typed on.
                    PowerPointViewer.this.commitPendingEdits();
                    int current = PowerPointViewer.this.getCurrentSlideView().getCurrentPageIndex();
                    if (PowerPointViewer.this.magnifierActive
                            && PowerPointViewer.this.getPresentationController().getSlideIndex() != current) {
                        PowerPointViewer.this.getPresentationController().setSlideIndex(current);
                    }
                    if (current != PowerPointViewer.this.lastSlideIndex) {
                        PowerPointViewer.this.lastSlideIndex = current;
                        PowerPointViewer.this.cancelNoteLoad();
                        PowerPointViewer.this.updateNavigationButtons();
                    }
                    if (PowerPointViewer.this.thumbnailsVisible) {
                        int selected = PowerPointViewer.this.getCurrentSlideView().getCurrentPageIndex();
                        ListView slideList = PowerPointViewer.this.getSlideListView();
                        slideList.setItemChecked(selected, true);
                        // Scrolls only when the checked row is outside the visible range; a row at
                        // the last visible position also counts as outside.
                        if (selected < slideList.getFirstVisiblePosition()
                                || slideList.getLastVisiblePosition() <= selected) {
                            slideList.setSelection(selected);
                        }
                    }
                    if (PowerPointViewer.this.viewMode == 4) {
                        PowerPointViewer.this
                                .scrollThumbnailsTo(PowerPointViewer.this.getCurrentSlideView().getCurrentPageIndex());
                    }
                    if (PowerPointViewer.this.viewMode != 1) {
                        SlideViewV2 slideView = PowerPointViewer.this.getCurrentSlideView();
                        if (slideView != null) {
                            int position = slideView.getCurrentPageIndex() + 1;
                            int total = slideView.getPageCount();
                            if (total > 0) {
                                // The position is 1-based: page index 2 of 12 shows 3 / 12.
                                PowerPointViewer.this.getToast().setText(position + " / " + total);
                                PowerPointViewer.this.getToast().show();
                            }
                        }
                    }
                    PowerPointViewer.this.onUiRefresh();
                }
                // Recorded in every branch so the next call compares against this page.
                PowerPointViewer.this.lastSlideIndex = PowerPointViewer.this.getCurrentSlideView().getCurrentPageIndex();
            }
        });
    }

    /**
     * Choices come from zoomOptionValues; ZoomOptionsCallback applies the chosen one.
     */
    public void showZoomMenu() {
        String[] zoomOptionLabels = BitmapPageView.getZoomLabels(zoomOptionValues, this);
        new ChoiceDialog(this, zoomOptionLabels, new ZoomOptionsCallback()).show();
    }

    @Override
    public void onCloseRequested() {
        finish();
    }

    @Override
    public void onUriLoaded(Uri uri) {
        onDocumentOpened(uri, null, null, null);
        onUiRefresh();
    }

    /**
     * Opens the slide sorter unless one is already open; reorderActive blocks a second one until
     * SlideReorderCallback resets it.
     */
    public void showSlideSorter() {
        if (_slideShow != null && !reorderActive) {
            setFullscreenMode(false);
            hideKeyboard();
            SlideGridDialog dialog = new SlideGridDialog(this, _slideShow, new SlideReorderCallback(), false,
                    slideSorter);
            reorderActive = true;
            dialog.show();
        }
    }

    /**
     * Same dialog and callback as the sorter, with the flag set to true, but without the
     * reorderActive guard.
     */
    public void showSlideDuplicateDialog() {
        if (_slideShow != null) {
            new SlideGridDialog(this, _slideShow, new SlideReorderCallback(), true, slideSorter).show();
        }
    }

    /**
     * Dialog id 5 is built by onCreateDialog as the show options dialog.
     */
    protected void showSlideShowDialog() {
        showDialog(5);
    }

    /**
     * While a show runs, the watch remote (the smart watch extension) gets the slide information
     * and its commands move the show.
     */
    private void startWatchRemote() {
        // Returns when no show runs or a link already exists, so each show registers one link;
        // stopSlideShowMode unregisters it.
        if (!slideShowRunning || watchRemote != null) {
            return;
        }
        watchRemote = new IntentActions(new IntentActions.PlaybackController() {
            @Override
            public void onSlideRequested(int slideIndex) {
                // Requests arriving after the show ended are ignored.
                if (PowerPointViewer.this.slideShowRunning) {
                    PowerPointViewer.this.goToSlide(slideIndex);
                }
            }

            @Override
            public int getCurrentSlideIndex() {
                // The external display reports the slide view's page; locally the animator index
                // is used, with a negative value reported as 0.
                return PowerPointViewer.this.magnifierActive
                        ? PowerPointViewer.this.getCurrentSlideView().getCurrentPageIndex()
                        : Math.max(0, PowerPointViewer.this.getSlideAnimator().getCurrentIndex());
            }

            @Override
            public int getSlideCount() {
                return PowerPointViewer.this._slideShow.SF().length;
            }

            @Override
            public String getSlideNotes(int slideIndex) {
                org.apache.poi.hslf.b.r notes = PowerPointViewer.this._slideShow.SF()[slideIndex].aKx();
                at[] texts = notes != null ? notes.aIZ() : null;
                // Text of the first notes entry with carriage returns turned into newlines and
                // outer space trimmed, so Intro and Points split by a carriage return come back on
                // two lines. Null when there is no such text.
                return texts != null && texts.length > 0 ? texts[0].getText().replace('\r', '\n').trim() : null;
            }

            @Override
            public String getDocumentTitle() {
                return PowerPointViewer.this.getDisplayName();
            }
        });
        watchRemote.register(this);
    }

    /**
     * Ends a show and restores the editing layout; onDestroy calls it whether or not a show ran,
     * so each step here tolerates that.
     */
    protected void stopSlideShowMode() {
        if (watchRemote != null) {
            watchRemote.unregister(this);
            watchRemote = null;
        }
        // External display teardown: the draw view is detached from the presentation view and
        // display listening stops.
        if (magnifierActive) {
            magnifierActive = false;
            getSlideSorter().setPresentationView(null);
            getPresentationController().stopDisplayListening();
            getCurrentSlideView().setInteractionLocked(false);
        }
        getSlideSorter().setCoordinateMapper(null);
        getSlideAnimator().setVisibility(View.INVISIBLE);
        getSlideAnimator().stop();
        if (getThumbnailsMagnifier() != null) {
            getThumbnailsMagnifier().release();
        }
        // Nulling the field makes any advance still posted on the handler do nothing.
        autoAdvance = null;
        slideShowRunning = false;
        getSlideSorter().setVisibility(View.INVISIBLE);
        if (thumbnailsVisible) {
            setSplitVisible(false);
        }
        getSplitLayout().setFirstHidden(false);
        setFullscreenMode(false);
        getCurrentSlideView().setKeepScreenOn(false);
        getCurrentSlideView().setInteractionLocked(false);
        // 128 is FLAG_KEEP_SCREEN_ON, added by startShow for a local show.
        getWindow().clearFlags(128);
        getCurrentSlideView().setVisibility(View.VISIBLE);
        updateNavigationButtons();
        refreshOptionsMenuAsync();
    }

    /**
     * Each call posts a new runnable and replaces autoAdvance, so only the latest post advances; a
     * 5 second delay posts at 5000 ms. Nothing is posted while timed advance is off.
     */
    protected void scheduleAutoAdvance() {
        if (autoAdvanceEnabled) {
            autoAdvance = new AutoAdvanceRunnable();
            _handler.postDelayed(autoAdvance, autoAdvanceDelay * 1000);
        }
    }

    /**
     * Pausing drops the pending advance; resumeAutoAdvance later schedules a fresh full delay.
     */
    protected void pauseAutoAdvance() {
        if (slideShowRunning) {
            autoAdvance = null;
            autoAdvancePaused = true;
        }
    }

    /**
     * Called from onResume, closeOptionsMenu and dismissal of the color picker while the pen is
     * off.
     */
    protected void resumeAutoAdvance() {
        if (slideShowRunning) {
            autoAdvancePaused = false;
            scheduleAutoAdvance();
        }
    }

    /**
     * Delete and duplicate act on the slide from getCurrentSlideIndex, so in the outline the
     * controller's slide is used.
     */
    protected void deleteCurrentSlide() {
        if (_slideShow != null) {
            int cursor = getCurrentSlideIndex();
            if (cursor != -1) {
                deleteSlide(cursor);
            }
        }
    }

    protected void duplicateCurrentSlide() {
        if (_slideShow != null) {
            int cursor = getCurrentSlideIndex();
            if (cursor != -1) {
                duplicateSlide(cursor);
            }
        }
    }

    /**
     * The page is read before startSlideShow so the outline opens at the slide that was showing.
     */
    protected void startSlideShowAtCurrent() {
        if (viewMode != 1) {
            int current = getCurrentSlideView().getCurrentPageIndex();
            startSlideShow();
            if (slideShowController != null) {
                slideShowController.setStartSlide(current);
            }
        }
    }

    public void showEmptySlideMessage() {
        getCurrentSlideView().setLoadingMessage(AppResources.string.no_slides);
    }

    @Override
    public void Qe() {
        refreshOptionsMenuAsync();
    }

    /**
     * Drops any pending notes load and starts one for the current slide.
     */
    protected synchronized void cancelNoteLoad() {
        if (noteTextLoader != null) {
            noteTextLoader.cancel(true);
            noteTextLoader = null;
        }
        loadNotesForSlide();
    }

    /**
     * Fills the notes editor for the current slide. The changed flag is reset first, so edited
     * notes must be committed before calling. With aRi() at 0 the notes pane is locked; otherwise
     * notes with text load through NoteTextLoader, numbered from the page (page 0 is 1), while the
     * editor is cleared and disabled until onNotesLoaded.
     */
    protected synchronized void loadNotesForSlide() {
        if (noteTextLoader == null && _slideShow != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            searchWatcher.textChanged = false;
            if (_slideShow.aRi() == 0) {
                getSplitLayout().setLocked(true);
            } else {
                getSplitLayout().setLocked(false);
                org.apache.poi.hslf.b.r notes = getCurrentSlide();
                if (notes != null) {
                    at[] textRuns = notes.aIZ();
                    if (textRuns != null && textRuns.length > 0) {
                        noteTextLoader = new NoteTextLoader(this);
                        getSearchEditText().setHint(AppResources.string.loading_notes);
                        setNotesTextRaw("");
                        getSearchEditText().setEnabled(false);
                        noteTextLoader.execute(notes, Integer.valueOf(getCurrentSlideView().getCurrentPageIndex() + 1));
                        return;
                    }
                }
                // No notes text: an empty editor is shown at once.
                setNotesText(builder);
            }
        }
    }

    /**
     * Returns saveEnabledFlag, the value computed by the last menu preparation.
     */
    public boolean isSearchPending() {
        return saveEnabledFlag;
    }

    /**
     * Shows the current slide's AV and AW values as the selected effect in the transition panel.
     */
    protected void updateAnimatorState() {
        if (transitionAnimator != null) {
            transitionAnimator.selectEffect(_slideShow.AV(getCurrentSlideIndex()),
                    _slideShow.AW(getCurrentSlideIndex()));
        }
    }

    /**
     * Only marks the toast for repositioning; getToast applies it on next use.
     */
    @Override
    public void onNotesReady() {
        toastNeedsPosition = true;
    }

    @Override
    public void onSlideViewScrolled() {}

    protected SlideAnimator getSlideAnimator() {
        return (SlideAnimator) findViewById(AppResources.id.slide_animator);
    }

    protected ThumbnailsMagnifier getThumbnailsMagnifier() {
        return (ThumbnailsMagnifier) findViewById(AppResources.id.thumbnails_magnifier);
    }

    protected PresentationDisplayController getPresentationController() {
        if (magnifierHelper == null) {
            magnifierHelper = new PresentationDisplayController(this);
        }
        return magnifierHelper;
    }

    protected SlideViewV2 getCurrentSlideView() {
        return (SlideViewV2) findViewById(AppResources.id.slide_view);
    }

    protected TransparentDrawView getSlideSorter() {
        return (TransparentDrawView) findViewById(AppResources.id.draw_view);
    }

    /**
     * Requires slideListAdapter, which exists only when thumbnailsVisible was true at setup.
     */
    protected void reloadSlideList() {
        slideListAdapter.reload();
        getSlideListView().invalidate();
    }

    protected boolean isSlideShowFile() {
        // True for extensions ending in s or sx (.pps, .ppsx) unless the document was restored;
        // ProgressCallback starts a show for such files.
        return !newDocumentFlag && savedDocument != null && savedDocument._extension != null
                && (savedDocument._extension.endsWith("s") || savedDocument._extension.endsWith("sx"));
    }

    @Override
    public void onFinished() {
        hideKeyboard();
    }

    @Override
    public void onStarted() {
        refreshOptionsMenuAsync();
    }

    @Override
    public void onEditStateChanged() {
        refreshOptionsMenuAsync();
    }

    /**
     * Chooses a loader from the detected format and records the importer type. An unrecognized
     * format throws UnsupportedFileFormatException, which, like any failure here, goes to
     * showLoadError.
     */
    @Override
    public void onDocumentOpened(Uri uri, String examineReport, String filePath, Uri originalUri) {
        try {
            // A failure setting the progress range is ignored so loading still starts.
            progressListener.setRange(0, 100);
        } catch (Exception e) {}
        try {
            Recognizer.Format format = Recognizer.detectByPath(examineReport, uri.getPath());
            AnalyticsLogger.logOpenFile(format, examineReport);
            switch (format) {
                case PPTX:
                    savedDocument._importerFileType = ".pptx";
                    openPptx(uri);
                    break;
                case PASSWORD_PROTECTED_PPTX:
                    savedDocument._importerFileType = ".pptx";
                    openPasswordProtectedPptx(uri);
                    break;
                case PPT:
                    savedDocument._importerFileType = ".ppt";
                    openPpt(uri, null);
                    break;
                case PASSWORD_PROTECTED_PPT:
                    savedDocument._importerFileType = ".ppt";
                    openPasswordProtectedPpt(uri);
                    break;
                default:
                    throw new UnsupportedFileFormatException();
            }
        } catch (Exception e) {
            showLoadError(e);
        }
        if (filePath != null) {
            onUiRefresh();
        }
    }

    /**
     * Save options 2 and 4 go through the OOXML saver, with 4 selecting its show variant, and keep
     * its decrypter; every other option uses the binary saver and drops cryptInfo.
     * openCurrentDocument then runs and the menu is refreshed.
     */
    public void saveAs(File toFile, int saveOption) {
        if (saveOption != 2 && saveOption != 4) {
            new BinarySlideSaver(this, _slideShow, savedDocument._dataFilePath).save(toFile);
            cryptInfo = null;
        } else {
            pptxSaveTask = new PptxSlideSaver(this, _slideShow, savedDocument._dataFilePath, saveOption == 4,
                    tempFiles);
            pptxSaveTask.save(toFile);
            cryptInfo = pptxSaveTask.getDecrypter();
        }
        openCurrentDocument();
        refreshOptionsMenuAsync();
    }

    /**
     * Inserts the picture on the current page through an InsertPictureShapeCommand handed to
     * _slideShow.c.
     */
    public void insertPicture(String mimeType, File img, int size) throws IOException {
        InsertPictureShapeCommand command = new InsertPictureShapeCommand();
        command.insertPicture(getCurrentSlideView().getCurrentPageIndex(), _slideShow, img, mimeType, size);
        _slideShow.c(command);
    }

    @Override
    public void onShapeAction(org.apache.poi.hslf.b.ah shape) {
        ShapePropertiesDialog.create(this, _slideShow, shape).show();
    }

    /**
     * Text-run callback: a change on a slide shape redraws that slide, and a change on the current
     * slide's notes holder reloads the notes editor. The owner is taken from Vy().
     */
    @Override
    public void a(at textRun, int start, int count) {
        af shape = textRun.Vy();
        if (shape instanceof ai) {
            onShapeChanged(shape);
        } else if (shape instanceof org.apache.poi.hslf.b.r && getCurrentSlide() == shape) {
            cancelNoteLoad();
        }
    }

    protected void insertSlide(org.apache.poi.hslf.b.p layout, int slide, int insertAfter) {
        // Position after slide; a slide of -1 (giving 0) or one past the end inserts at aRi().
        // With aRi() at 5, slide 2 inserts at 3 and slide 7 at 5.
        int insertIndex = slide + 1;
        try {
            int index = insertIndex == 0 || insertIndex > _slideShow.aRi() ? _slideShow.aRi() : insertIndex;
            InsertSlideCommand command = new InsertSlideCommand();
            command.insertSlide(_slideShow, layout, insertAfter, index);
            _slideShow.c(command);
        } catch (Throwable e) {
            onError2(e);
        }
    }

    /**
     * Starts a show with the options dialog's choices, only when there are slides. Unless
     * forceLocal is set the presentation controller is tried first; when it starts, the show goes
     * to the external display and the device keeps its view, otherwise the show runs locally in
     * fullscreen through the animator.
     */
    protected void startShow(boolean continuous, int slideSeconds, boolean loop, final boolean fromCurrent,
            boolean forceLocal) {
        if (_slideShow != null && _slideShow.SF() != null && _slideShow.SF().length != 0) {
            getCurrentSlideView().getCurrentPageIndex();
            getSlideSorter().setVisibility(View.VISIBLE);
            getSlideSorter().setPageSize(_slideShow.getPageSize());
            getSlideSorter().setDrawEnabled(false);
            // continuous means no timed advance; otherwise slideSeconds is the per-slide delay.
            autoAdvanceEnabled = !continuous;
            this.autoAdvanceDelay = slideSeconds;
            this.loopSlides = loop;
            slideShowRunning = true;
            autoAdvancePaused = false;
            if (!forceLocal && getPresentationController().start(fromCurrent, 0)) {
                // The show runs on an external display
                magnifierActive = true;
                getCurrentSlideView().goToPage(0);
                getSlideSorter().setPresentationView(getPresentationController().getDrawView());
                // The draw view maps touches through the slide view while the external display
                // shows the slide.
                getSlideSorter().setCoordinateMapper(getCurrentSlideView().getCoordinateMapper());
                getCurrentSlideView().setInteractionLocked(true);
                scheduleAutoAdvance();
                updateNavigationButtons();
                refreshOptionsMenuAsync();
                startWatchRemote();
            } else {
                ((CompoundButton) findViewById(AppResources.id.pen_toggle)).setChecked(false);
                getSlideSorter().setCoordinateMapper(getSlideAnimator().getCoordinateMapper());
                // The animator starts 800 ms later when the platform supports animations (API 11
                // and up), otherwise at once.
                int startDelay = VersionCompatibilityUtils.getSdkInt() >= 11
                        && VersionCompatibilityUtils.getInstance().supportsAnimations(this) ? 800 : 0;
                getCurrentSlideView().setVisibility(View.INVISIBLE);
                setFullscreenMode(true);
                slideShowRunning = true;
                autoAdvancePaused = false;
                getSplitLayout().setFirstHidden(true);
                if (thumbnailsVisible) {
                    setSplitVisible(true);
                }
                updateNavigationButtons();
                getCurrentSlideView().setKeepScreenOn(true);
                getCurrentSlideView().setInteractionLocked(true);
                tintHighlightButton(getSlideSorter().getColor());
                hideKeyboard();
                // 128 is FLAG_KEEP_SCREEN_ON; stopSlideShowMode clears it.
                getWindow().addFlags(128);
                SlideThumbnailSource source = new SlideThumbnailSource(slideSorter);
                getThumbnailsMagnifier().show(source, new ThumbnailsMagnifier.MagnifierListener() {
                    @Override
                    public void onDragStart() {
                        // While the magnifier is dragged the toolbar hide is cancelled; it is
                        // scheduled again when the drag ends.
                        PowerPointViewer.this._handler.removeCallbacks(PowerPointViewer.this.hideRunnable);
                    }

                    @Override
                    public void onDragEnd() {
                        PowerPointViewer.this.scheduleToolbarHide();
                    }

                    @Override
                    public void onIndexChanged(int index) {
                        PowerPointViewer.this.getSlideAnimator().goToSlide(index);
                        PowerPointViewer.this.scheduleAutoAdvance();
                        PowerPointViewer.this.updateNavigationButtons();
                    }
                }, _slideShow.getPageSize());
                getSlideAnimator().setVisibility(View.VISIBLE);
                getSlideAnimator().setViewerListener(new AnimatorCallbacks());
                // Starting the animator, the timer, the buttons and the watch link waits for the
                // delay computed above.
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PowerPointViewer.this.getSlideAnimator().start(fromCurrent);
                        PowerPointViewer.this.scheduleAutoAdvance();
                        PowerPointViewer.this.updateNavigationButtons();
                        PowerPointViewer.this.startWatchRemote();
                    }
                }, startDelay);
            }
        }
    }

    /**
     * End of a PDF export: toast, dismiss the dialog, leave the loading state, and print the file
     * when the export completed and was started from the menu.
     */
    @Override
    public void onFinished(boolean cancelled) {
        int doneMessage = AppResources.string.pdf_export_done;
        Toast.makeText(this, cancelled ? AppResources.string.pdf_export_cancelled : doneMessage, Toast.LENGTH_LONG).show();
        dismissLoadingDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PowerPointViewer.this.finishLoading();
            }
        });
        if (!cancelled && pdfFile != null) {
            PrintHelper.printFileItem(this, new LocalFileItem(pdfFile, 0), pdfFile.getName(),
                    LocalFileItem.getMimeTypeForExtension("pdf"), true);
        }
        pdfFile = null;
    }

    /**
     * Reuses a known password; otherwise asks, and PasswordCallback opens the file with the answer
     * or finishes the activity.
     */
    protected void openPasswordProtectedPpt(Uri uri) {
        if (documentPassword == null) {
            PasswordDialog.show(this, new PasswordCallback(uri), uri.getLastPathSegment());
        } else {
            openPpt(uri, documentPassword);
        }
    }

    /**
     * Query typed: empty text clears search; changed text searches forward with loop false, which
     * keeps the current match while it still fits.
     */
    @Override
    public void afterTextChanged(Editable text) {
        String currentText = text.toString();
        if ("".equals(currentText)) {
            clearSearchState();
            ((SlideViewV2) findViewById(AppResources.id.slide_view)).invalidate();
        } else if (!currentText.equals(lastSearchText)) {
            lastSearchText = currentText;
            searchText(currentText, true, false);
        }
    }

    /**
     * With a restored password and decrypter the file is decrypted and loaded directly. Otherwise
     * only standard encryption is accepted and the password dialog takes over with
     * OoxmlPasswordLoader. On failure the file is closed before the exception is rethrown; on
     * success it stays open for the loader.
     */
    protected void openPasswordProtectedPptx(Uri uri) throws IOException {
        String path = uri.getPath();
        File file = new File(path);
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            if (documentPassword != null && cryptInfo != null) {
                cryptInfo.load(randomAccessFile);
                documentTask = new DecryptingLoader(cryptInfo, tempFiles, PptResources.getInstance(),
                        new ProgressCallback(), documentPassword);
                documentTask.startLoading();
            } else {
                EncryptionInfo encryptionInfo = EncryptionInfo.readFile(randomAccessFile);
                if (!encryptionInfo.isStandardEncryption()) {
                    throw new UnsupportedCryptographyException();
                }
                PasswordDialog.show(this, new OoxmlPasswordLoader(randomAccessFile, encryptionInfo),
                        uri.getLastPathSegment());
            }
        } catch (Exception e) {
            randomAccessFile.close();
            throw e;
        }
    }

    /**
     * Unencrypted OOXML loads through UriLoader; ProgressCallback receives the result.
     */
    public void openPptx(Uri uri) {
        documentTask = new UriLoader(uri, tempFiles, PptResources.getInstance(), new ProgressCallback());
        documentTask.startLoading();
    }

    /**
     * Fullscreen also disables the toolbar, hides the action bar and dims system navigation on the
     * slide view; leaving it reverses each step.
     */
    @Override
    protected void setFullscreenMode(boolean fullscreen) {
        super.setFullscreenMode(fullscreen);
        setToolbarEnabled(!fullscreen);
        if (fullscreen) {
            VersionCompatibilityUtils.getInstance().hideActionBar(this);
            VersionCompatibilityUtils.getInstance().enableLowProfileMode(getCurrentSlideView());
        } else {
            VersionCompatibilityUtils.getInstance().showActionBar(this);
            VersionCompatibilityUtils.getInstance().disableLowProfileMode(getCurrentSlideView());
        }
    }

    /**
     * Close flow, used by back and by the close and new menu items. Editing is dismissed first.
     * With no document the activity finishes; when asf() is false and either exit is false or the
     * document is not new, the result is returned without asking; otherwise dialog 0 asks whether
     * to save.
     */
    @Override
    protected void setNavigationVisible(boolean exit) {
        if (viewMode == 2 || viewMode == 3) {
            getCurrentSlideView().dismissEditing();
        }
        if (_slideShow == null) {
            finish();
        } else if (!_slideShow.asf() && (!exit || !isNewDocument())) {
            finishWithResult();
        } else {
            showDialog(0);
        }
    }

    /**
     * A different file that has recovery data conflicts with this session: a message is shown and
     * the open fails instead of importing.
     */
    @Override
    protected void openUriInEditor(Uri uri, boolean recovery) {
        boolean sameFile = savedDocument != null && savedDocument._dataFilePath != null
                && savedDocument._dataFilePath.equals(uri.getPath());
        if (!sameFile && recovery && DocumentRecoveryManager.hasRecoveryFor(this, uri)) {
            ErrorDialogs.showMessage(this, getString(AppResources.string.recover_conflict));
            onOpenError((Throwable) null);
        } else {
            openWithImporter(uri, (String) null, recovery);
        }
    }

    /**
     * Synchronized with loadNotesForSlide and cancelNoteLoad, so clearing the loader cannot
     * interleave with a new load.
     */
    @Override
    public synchronized void onNotesLoaded(SpannableStringBuilder text) {
        setNotesText(text);
        noteTextLoader = null;
    }

    /**
     * Starts SlideSaveThread on the file with the format code from extensionToFormat.
     */
    @Override
    protected void openFileInEditor(File file, String extension, String mimeType) {
        SlideSaveThread.startSave(this, file, extensionToFormat(extension));
    }

    /**
     * When aRy() is not 1 and there are no slide layouts, new slides are copied from existing ones
     * in a grid picker; otherwise copySlidesTo offers layouts from each slide master.
     */
    public void showSlideCopyDialog(Integer insertIndex) {
        if (_slideShow != null) {
            setFullscreenMode(false);
            hideKeyboard();
            if (_slideShow.aRy() != 1 && (_slideShow.getSlideLayouts() == null || _slideShow.getSlideLayouts().length <= 0)) {
                SlideListSource source = new SlideListSource(_slideShow);
                insertSlideAdapter = new SlideShowThumbnails(this, _slideShow, source, 10);
                insertSlideAdapter.setActive(true);
                new SlideGridDialog(this, _slideShow, new SlideDuplicateCallback(insertIndex), false,
                        insertSlideAdapter).show();
            } else {
                copySlidesTo(insertIndex);
            }
        }
    }

    /**
     * A shape whose Vy() owner is a slide redraws that slide.
     */
    @Override
    public void b(org.apache.poi.hslf.b.w shape) {
        af parent = shape.Vy();
        if (parent instanceof ai) {
            onShapeChanged(parent);
        }
    }

    /**
     * The flag locks or unlocks dragging of the notes split.
     */
    @Override
    public void setNotesVisible(boolean locked) {
        getSplitLayout().setLocked(locked);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void c(org.apache.poi.hslf.b.w shape) {
        getCurrentSlideView().onShapeRemoved(shape);
    }

    /**
     * Reorder callback: map[i] is the old index of the slide now at i. The page shown follows its
     * slide and each moved position's thumbnail is invalidated; with map {2, 0, 1} and page 0
     * shown, the view moves to 1.
     */
    @Override
    public void c(int[] map) {
        int newSlideIndex = 0;
        int currentSlide = ((SlideViewV2) findViewById(AppResources.id.slide_view)).getCurrentPageIndex();
        for (int i = 0; i < map.length; i++) {
            if (map[i] == currentSlide) {
                newSlideIndex = i;
            }
            if (map[i] != i) {
                slideSorter.invalidateThumbnail(i);
            }
        }
        if (thumbnailsVisible) {
            reloadSlideList();
        }
        ((SlideViewV2) findViewById(AppResources.id.slide_view)).goToPage(newSlideIndex);
        updateNavigationButtons();
    }

    /**
     * onPrepareOptionsMenu paused timed advance when the menu opened; closing resumes it.
     */
    @Override
    public void closeOptionsMenu() {
        super.closeOptionsMenu();
        resumeAutoAdvance();
        optionsMenu = null;
    }

    /**
     * Opens a binary presentation read-only and loads it through SlideLoader; with no file handle
     * the activity finishes.
     */
    public void openPpt(Uri uri, String password) {
        try {
            String path = uri.getPath();
            slideFile = new RandomAccessFile(path, "r");
        } catch (Exception e) {}
        if (slideFile != null) {
            documentTask = new SlideLoader(slideFile, password, tempFiles, new ProgressCallback());
            documentTask.startLoading();
        } else {
            finish();
        }
    }

    /**
     * Back is handled by the first state that applies: leave fullscreen outside a show, leave the
     * outline, end editing, stop a show not opened from a show file, close the transitions view,
     * or commit notes and start the close flow when no find bar is open. Anything else takes the
     * default path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!slideShowRunning && isFullscreen()) {
                setFullscreenMode(false);
                return true;
            }
            if (viewMode == 1) {
                stopSlideShow();
                return true;
            }
            if (viewMode == 2 || viewMode == 3) {
                getCurrentSlideView().dismissEditing();
                hideKeyboard();
                return true;
            }
            if (slideShowRunning && !isSlideShowFile()) {
                stopSlideShowMode();
                return true;
            }
            if (viewMode == 4) {
                // Commits the pending transition, then restores the plain view.
                animationCallbacks.onClose();
                animationCallbacks.onApply();
                return true;
            }
            if (searchActive == null) {
                try {
                    commitNotes();
                } catch (Throwable e) {
                    onError2(e);
                }
                setNavigationVisible(false);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public synchronized void onError2(Throwable e) {
        onOpenError(e);
    }

    /**
     * Posted to the UI thread; onProgress2 updates the export dialog directly.
     */
    @Override
    public void onProgress(int progress) {
        runOnUiThread(new ProgressRunnable(progress));
    }

    @Override
    public void onProgress2(int progress) {
        if (loadingDialog != null) {
            loadingDialog.setProgress(progress);
        }
    }

    /**
     * For New, the new-document activity is started before this one finishes.
     */
    @Override
    public void finish() {
        if (finishAfterSave) {
            startNewDocument();
            finishAfterSave = false;
        }
        super.finish();
    }

    /**
     * A null path means a new document; a path reopens it with its saved full name and original
     * URI, errors going to an activity error dialog.
     */
    @Override
    protected void onDocumentPathSet(String path) {
        if (path == null) {
            openFromIntent();
        } else {
            try {
                onDocumentOpened(Uri.parse(path), null, savedDocument.getFullName(),
                        Uri.parse(savedDocument._originalUri));
            } catch (Throwable e) {
                ErrorDialogs.startActivityError(this, e);
            }
        }
    }

    /**
     * Saving into another format family asks first with dialog 2: .ppt to .pps goes straight to
     * the browser, .ppt to .pptx asks. An unknown current format never asks.
     */
    @Override
    protected void openChooserFor(String extension) {
        int mainFormat = extensionToFormat(savedDocument._extension);
        int newFormat = extensionToFormat(extension);
        if (mainFormat != 0 && !sameFormatFamily(mainFormat, newFormat)) {
            showDialog(2);
        } else {
            launchBrowserFor(extension);
        }
    }

    /**
     * Editing starts only from viewMode 0 and returns only to it: editing with transform from 0
     * gives 3, ending an edit in 2 or 3 gives 0, and modes 1 and 4 are left as they are.
     */
    @Override
    public void setEditState(boolean editing, boolean transform) {
        if (viewMode == 0 && editing) {
            if (transform) {
                viewMode = 3;
            } else {
                viewMode = 2;
            }
        } else if ((viewMode == 2 || viewMode == 3) && !editing) {
            viewMode = 0;
        }
        refreshOptionsMenu();
        updateNavigationButtons();
    }

    /**
     * Find bar query; handled like afterTextChanged.
     */
    @Override
    public void onQueryChanged(String text) {
        if ("".equals(text)) {
            clearSearchState();
            ((SlideViewV2) findViewById(AppResources.id.slide_view)).invalidate();
        } else if (!text.equals(this.lastSearchText)) {
            this.lastSearchText = text;
            searchText(text, true, false);
        }
    }

    /**
     * Find moves forward and Replace backward, both with loop true, so each moves past the current
     * match.
     */
    @Override
    public void onFind(String text) {
        searchText(text, true, true);
    }

    @Override
    public void onReplace(String text) {
        searchText(text, false, true);
    }

    @Override
    public void onTemplateSelected(int index) {
        openPresentation(getResources().getStringArray(AppResources.array.template_files)[index]);
    }

    /**
     * Slide inserted at index: add its thumbnail, reload the list, rebuild the pages if that index
     * is the page shown, and go to it.
     */
    @Override
    public void iZ(int index) {
        slideSorter.insertSlide(index);
        if (thumbnailsVisible) {
            reloadSlideList();
        }
        SlideViewV2 slideView = getCurrentSlideView();
        if (slideView.getCurrentPageIndex() == index) {
            slideView.clearPages();
            slideView.refreshPages();
        }
        getCurrentSlideView().goToPage(index);
        updateNavigationButtons();
        onUiRefresh();
    }

    /**
     * Slide removed at index. When it was shown, the view moves to the previous slide, or stays at
     * index when the first slide went and slides remain, so deleting slide 0 of 3 shows the old
     * second slide. Removing the last slide leaves the empty message and reloads notes.
     */
    @Override
    public void ja(int index) {
        slideSorter.removeSlide(index);
        if (thumbnailsVisible) {
            reloadSlideList();
        }
        SlideViewV2 slideView = getCurrentSlideView();
        if (index == slideView.getCurrentPageIndex()) {
            slideView.dismissEditing();
            slideView.clearPages();
            if (index > 0) {
                slideView.goToPage(index - 1);
            } else if (_slideShow.aRi() > 0) {
                slideView.goToPage(index);
            } else {
                showEmptySlideMessage();
                cancelNoteLoad();
            }
            slideView.refreshPages();
        }
        updateNavigationButtons();
        onUiRefresh();
    }

    /**
     * Slide content changed: refresh its thumbnail and, if shown, its page.
     */
    @Override
    public void jb(int index) {
        slideSorter.invalidateThumbnail(index);
        if (index == getCurrentSlideView().getCurrentPageIndex()) {
            getCurrentSlideView().renderCurrentPage();
        }
    }

    /**
     * In the transitions view, follows a new slide index, or re-syncs the animator when that index
     * is already shown.
     */
    @Override
    public void jc(int index) {
        if (viewMode == 4) {
            if (index != getCurrentSlideIndex()) {
                getCurrentSlideView().goToPage(index);
                updateAnimatorState();
            } else {
                updateAnimatorState();
                getSlideAnimator().jumpToSlide(getCurrentSlideView().getCurrentPageIndex());
            }
        }
    }

    /**
     * Deletes and duplicates go through commands handed to _slideShow.c; failures are reported
     * through onError2.
     */
    protected void deleteSlide(int index) {
        if (_slideShow != null) {
            try {
                DeleteSlideCommand command = new DeleteSlideCommand();
                command.deleteSlide(_slideShow, index);
                _slideShow.c(command);
            } catch (Throwable e) {
                onError2(e);
            }
        }
    }

    protected void duplicateSlide(int index) {
        if (_slideShow != null) {
            try {
                DuplicateSlideCommand command = new DuplicateSlideCommand();
                command.duplicateSlide(_slideShow, index);
                _slideShow.c(command);
            } catch (Throwable e) {
                onError2(e);
            }
        }
    }

    protected void setProgressValue(int value) {
        if (progressDialog != null) {
            progressDialog.setProgress(value);
        }
    }

    @Override
    public void onShapeSelected(int index) {
        getCurrentSlideView().insertAutoShape(index);
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Style 1 is STYLE_HORIZONTAL with a 0 to 100 range; not cancelable, so it stays until
     * onFileReady or cancelOpen dismisses it.
     */
    protected void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(AppResources.string.saving));
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(1);
        progressDialog.show();
        progressDialog.setProgress(0);
    }

    /**
     * Save output is ready: an OOXML save is completed from the zip file first, then _slideShow is
     * pointed at the new file and aRb runs. Failures are rethrown unchecked. The password is
     * refreshed and the progress dialog closed on the UI thread.
     */
    @Override
    protected void onFileReady(File file) {
        if (pptxSaveTask != null) {
            pptxSaveTask.writeFromZip(file);
            if (pptxSaveTask != null) {
                pptxSaveTask.flush();
            }
            pptxSaveTask = null;
        }
        try {
            setupSourceFile(file);
            _slideShow.aRb();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PowerPointViewer.this.documentPassword = PowerPointViewer.this._slideShow != null
                        ? PowerPointViewer.this._slideShow.apz() : null;
                PowerPointViewer.this.dismissProgressDialog();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 is RESULT_CANCELED; cancelled requests are ignored.
        if (resultCode != 0) {
            switch (requestCode) {
                // Request 0 is a picked image, 1 the camera photo at photoPath treated as JPEG,
                // and 1001 the destination chosen for a PDF export.
                case 0:
                    importImageFromUri(data.getData());
                    break;
                case 1:
                    {
                        String path = photoPath;
                        if (path != null) {
                            File img = new File(path);
                            String mimeType = LocalFileItem.getMimeTypeForExtension("jpeg");
                            if (!FilePicture.isSupportedType(mimeType)) {
                                Toast.makeText(this, AppResources.string.unsupported_image, Toast.LENGTH_LONG).show();
                                break;
                            }
                            try {
                                insertPicture(mimeType, img, (int) img.length());
                            } catch (IOException e) {
                                ErrorDialogs.showActivityError(this, e);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Toast.makeText(this, AppResources.string.image_insert_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    }
                case 1001:
                    startPdfExport(data.getData());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Controls act only with a document open; outside a show the arrows page the slide view
        // and reload notes only when the page actually changed.
        if (_slideShow != null) {
            int id = view.getId();
            if (id == AppResources.id.prev_slide) {
                if (slideShowRunning) {
                    goToPreviousSlide();
                } else if (getCurrentSlideView().goToPreviousPage()) {
                    loadNotesForSlide();
                }
            } else if (id == AppResources.id.next_slide) {
                if (slideShowRunning) {
                    goToNextSlide();
                } else if (getCurrentSlideView().goToNextPage()) {
                    loadNotesForSlide();
                }
            } else if (id == AppResources.id.exit_slideshow) {
                stopSlideShowMode();
            } else if (id == AppResources.id.pen_toggle) {
                // Turning the pen on pauses timed advance so the slide stays while drawing.
                if (((CompoundButton) view).isChecked()) {
                    pauseAutoAdvance();
                    getSlideSorter().setDrawEnabled(true);
                } else {
                    resumeAutoAdvance();
                    getSlideSorter().setDrawEnabled(false);
                }
            } else if (id == AppResources.id.pen_color) {
                pauseAutoAdvance();
                SimpleColorPickerDialog.createWithListener(this, new ColorPickerCallback(), this).show();
            }
            updateNavigationButtons();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Metrics are refreshed for the new orientation, then the notes pane is capped at
        // maxNotesHeight.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (smallScreen) {
            updateSplitLayout();
        }
        int height = getNotesContainer().getHeight();
        if (height >= maxNotesHeight) {
            height = maxNotesHeight;
        }
        if (getNotesContainer().getLayoutParams().height != height) {
            getNotesContainer().getLayoutParams().height = height;
            getNotesContainer().requestLayout();
        }
        super.onConfigurationChanged(newConfig);
        // On devices whose manufacturer matches this string, exposing the hardware keyboard
        // (hardKeyboardHidden 1) in the plain view, with no show and the notes editor unfocused,
        // opens the outline at the current slide.
        if ("Sony Ericsson".equals(ActivityClasses.MANUFACTURER)) {
            if (newConfig.hardKeyboardHidden == 1 && lastHardKeyboardState != newConfig.hardKeyboardHidden
                    && viewMode == 0 && !slideShowRunning && !getSearchEditText().isFocused()) {
                startSlideShowAtCurrent();
            }
            lastHardKeyboardState = newConfig.hardKeyboardHidden;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the list position stored when the context menu was built; the stored info is
        // dropped once an item acts.
        if (contextMenuInfo != null) {
            int itemId = item.getItemId();
            if (itemId == AppResources.id.context_insert_slide) {
                commitPendingEdits();
                showSlideCopyDialog(Integer.valueOf(contextMenuInfo.position));
                contextMenuInfo = null;
            } else if (itemId == AppResources.id.context_delete_slide) {
                commitPendingEdits();
                deleteSlide(contextMenuInfo.position);
                contextMenuInfo = null;
            } else if (itemId == AppResources.id.context_duplicate_slide) {
                commitPendingEdits();
                duplicateSlide(contextMenuInfo.position);
                contextMenuInfo = null;
            } else if (itemId == AppResources.id.menu_move_slides) {
                commitPendingEdits();
                showSlideDuplicateDialog();
                contextMenuInfo = null;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * setContentView has to come before SearchTextWatcher, whose constructor attaches to the notes
     * field. restoreState reopens the document through onDocumentPathSet; otherwise the intent
     * action selects new, recover or open.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ErrorDialogs.init();
        PptResources.init(this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // A third of the screen height, so 1920 pixels gives a 640 pixel cap.
        maxNotesHeight = displayMetrics.heightPixels / 3;
        VersionCompatibilityUtils.getInstance().configureWindow(getWindow());
        setContentView(AppResources.layout.powerpoint_viewer);
        initToolbar(AppResources.id.toolbar_container, AppResources.layout.powerpoint_toolbar,
                AppResources.id.draw_view);
        updateNavigationButtons();
        initScreenLayout();
        getSlideSorter().setDisplayMetrics(displayMetrics);
        // Notes split: at least half for slides, 50% on large screens and 75% otherwise, locked
        // until loadNotesForSlide finds aRi() non-zero.
        getSplitLayout().setBaseMinRatio(0.5F);
        if (VersionCompatibilityUtils.isLargeScreen(this)) {
            getSplitLayout().setSplitRatio(0.5F);
        } else {
            getSplitLayout().setSplitRatio(0.75F);
        }
        getSplitLayout().setSecondHidden(false);
        getSplitLayout().setLocked(true);
        if (!Analytics.isInitialized()) {
            Analytics.init(this);
        }
        Intent intent = getIntent();
        // Temp storage path comes from the launching intent.
        tempFiles = TempFileFactory.getTempFiles(intent.getStringExtra("com.fenlerel.office.TEMP_PATH"));
        fileChooser = new ImagePicker(this, 1);
        // Created before any open path below, since loading and notes code read its flag.
        searchWatcher = new SearchTextWatcher();
        // A restored bundle reopens the document; otherwise the intent action chooses new, open or
        // recover.
        if (bundle == null || !restoreState(bundle)) {
            if (intent.getAction().equals("com.fenlerel.office.Intent.NEW_DOCUMENT")) {
                Uri data = intent.getData();
                // An assets URI names a template in the app; the scheme prefix is stripped to get
                // its asset name.
                if (data != null && data.getScheme().equals("assets")) {
                    openPresentation(data.toString().substring("assets://".length()));
                } else {
                    if (data != null) {
                        requestedPath = data.getPath();
                    }
                    openFromIntent();
                }
                markNewDocument();
            } else if (!intent.getAction().equals("com.fenlerel.office.Intent.RECOVER_DOCUMENT")
                    && !intent.getAction().equals("com.fenlerel.office.Intent.RECOVER_NEW_DOCUMENT")) {
                if (intent != null && intent.getData() != null) {
                    Uri data = intent.getData();
                    // Opening a file starts from empty temp storage.
                    tempFiles.clear();
                    openDocument(data, intent.getStringExtra(OriginalUriKeys.getOriginalUriKey(this)), tempFiles);
                } else {
                    finish();
                }
            } else if (!setDocumentSource(intent.getData(), tempFiles,
                    intent.getAction().equals("com.fenlerel.office.Intent.RECOVER_NEW_DOCUMENT"))) {
                // If recovery setup fails, the rest of the view setup is skipped.
                return;
            }
        }
        getSearchEditText().setHint(AppResources.string.notes_hint);
        findViewById(AppResources.id.slide_view).setOnTouchListener(this);
        setupClickListeners();
        clearSearchState();
        getSplitLayout().setOnRatioChangeListener(new SplitViewLayout.OnRatioChangeListener() {
            @Override
            public void onRatioChanged(float ratio) {
                // Dragging the split above 0.99 hides the notes, so the editor gives up focus,
                // which commits changed notes through SearchTextWatcher.
                if (ratio > 0.99F) {
                    PowerPointViewer.this.getSearchEditText().clearFocus();
                }
            }
        });
        SlideViewV2 slideView = getCurrentSlideView();
        slideView.setEditCallbacks(this);
        slideView.setShapeActionListener(this);
        slideView.setPageReadyListener(this);
        slideView.setZoomListener(this);
        slideView.setTapListener((SlideViewV2.TapListener) this);
        slideView.setLoadingMessage(AppResources.string.loading);
        // Shared by the local animator and the external display controller, so taps and swipes
        // navigate the same way in both.
        SlideAnimator.SlideNavigationListener navigationListener = new SlideAnimator.SlideNavigationListener() {
            @Override
            public void onSlideTap() {
                PowerPointViewer.this.showToolbar();
            }

            @Override
            public void onPreviousSlide() {
                PowerPointViewer.this.goToPreviousSlide();
            }

            @Override
            public void onNextSlide() {
                PowerPointViewer.this.goToNextSlide();
            }

            @Override
            public void onAnimationStateChanged(boolean running) {
                // While a transition animates, touches in its rectangle are excluded and the
                // toolbar hides at once.
                if (running) {
                    PowerPointViewer.this.setTouchExcludeRect(PowerPointViewer.this.getSlideAnimator().getViewRect());
                    PowerPointViewer.this.hideToolbarNow();
                } else {
                    PowerPointViewer.this.setTouchExcludeRect((Rect) null);
                }
            }

            @Override
            public void onSlideChanged(int index) {
                // A new slide clears pen drawings and informs the watch link.
                PowerPointViewer.this.getSlideSorter().clear();
                if (PowerPointViewer.this.watchRemote != null) {
                    PowerPointViewer.this.watchRemote.sendPageChanged(PowerPointViewer.this);
                }
            }
        };
        getSlideAnimator().setNavigationListener(navigationListener);
        getPresentationController().setAnimationListener(navigationListener);
        transitionAnimator = new EffectTabsPanel(this);
        transitionAnimator.setListener(animationCallbacks);
        IntentUtils.initialize(this);
        RegistrationHelper.checkRegistration(this);
        FontManager.refreshInstalled(this);
    }

    /**
     * Dialog ids: 0 save changes, 2 format change, 3 new presentation template, 4 password, 5 show
     * options.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                {
                    dialog = new Dialog(this);
                    // 1 is FEATURE_NO_TITLE; the flag 131072 is FLAG_ALT_FOCUSABLE_IM.
                    dialog.requestWindowFeature(1);
                    dialog.setContentView(AppResources.layout.save_changes_dialog);
                    dialog.setTitle(AppResources.string.save_changes_title);
                    dialog.getWindow().setFlags(131072, 131072);
                    Button button = (Button) dialog.findViewById(AppResources.id.button_save);
                    // Save is disabled when saving is restricted.
                    button.setEnabled(!isSaveRestricted());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PowerPointViewer.this.dismissDialog(0);
                            PowerPointViewer.this.saveIfIdle();
                        }
                    });
                    ((Button) dialog.findViewById(AppResources.id.button_discard))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    PowerPointViewer.this.dismissDialog(0);
                                    PowerPointViewer.this.finishWithResult();
                                }
                            });
                    ((Button) dialog.findViewById(AppResources.id.button_cancel))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    PowerPointViewer.this.dismissDialog(0);
                                    PowerPointViewer.this.cancelOpen();
                                }
                            });
                    break;
                }
            case 2:
                {
                    AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(this);
                    builder.setTitle(AppResources.string.format_change_title);
                    builder.setMessage(AppResources.string.format_change_message);
                    builder.setPositiveButton(AppResources.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            PowerPointViewer.this.launchBrowserFor(PowerPointViewer.this.saveExtension);
                        }
                    });
                    builder.setNegativeButton(AppResources.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            PowerPointViewer.this.cancelOpen();
                        }
                    });
                    dialog = builder.create();
                    break;
                }
            case 3:
                dialog = new SlideDialog(this, AppResources.array.template_names, this,
                        AppResources.string.new_presentation_title);
                break;
            case 4:
                dialog = new PasswordConfirmDialog(this);
                // Dismissal is handled in onDismiss, which applies the entered password.
                dialog.setOnDismissListener(this);
                break;
            case 5:
                {
                    boolean hasDisplay = getPresentationController().hasPresentationDisplay();
                    dialog = SlideShowOptionsDialog.createDialog(this, new SlideShowOptionsCallback(), hasDisplay);
                    break;
                }
            default:
                break;
        }
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    /**
     * The viewing and editing menus are inflated into one menu; onPrepareOptionsMenu then shows
     * the items for the current mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(AppResources.menu.powerpoint_menu, menu);
        getSupportMenuInflater().inflate(AppResources.menu.powerpoint_edit_menu, menu);
        MenuItemClickListener listener = new MenuItemClickListener();
        // Only the show-keyboard item gets its own listener.
        menu.findItem(AppResources.id.menu_show_keyboard).setOnMenuItemClickListener(listener);
        this.optionsMenu = menu;
        return true;
    }

    /**
     * Pending edits are committed and any show stopped while the presentation still exists; then
     * loads are cancelled, thumbnails released, sc(0) applied and the binary file closed.
     */
    @Override
    protected synchronized void onDestroy() {
        commitPendingEdits();
        stopSlideShowMode();
        getCurrentSlideView().close();
        if (thumbnailsVisible) {
            getSlideListView().setAdapter(null);
            if (slideListAdapter != null) {
                slideListAdapter.recycle();
            }
        }
        if (documentTask != null) {
            documentTask.cancel();
        }
        if (slideSorter != null) {
            slideSorter.release();
        }
        documentTask = null;
        if (_slideShow != null) {
            _slideShow.sc(0);
        }
        _slideShow = null;
        if (slideFile != null) {
            try {
                slideFile.close();
            } catch (IOException e) {}
            slideFile = null;
        }
        super.onDestroy();
        tempFiles = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Password dialog: an empty entry becomes null before it goes to kv, and a null result
        // changes nothing. Closing the color picker resumes timed advance unless the pen is on.
        if (dialog instanceof PasswordConfirmDialog) {
            String password = ((PasswordConfirmDialog) dialog).getPassword();
            if (password != null) {
                String newPassword = password.length() == 0 ? null : password;
                try {
                    _slideShow.kv(newPassword);
                } catch (IOException e) {
                    ErrorDialogs.showActivityError(this, e);
                }
                onUiRefresh();
            }
        } else if (dialog instanceof SimpleColorPickerDialog
                && !((CompoundButton) findViewById(AppResources.id.pen_toggle)).isChecked()) {
            resumeAutoAdvance();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap in the thumbnail list ends editing and shows that slide.
        getCurrentSlideView().dismissEditing();
        getCurrentSlideView().goToPage(position);
        getCurrentSlideView().requestFocusFromTouch();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Enter in the find field searches forward with wrapping; other keys pass through.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            getCurrentSlideView().search(getNotesEditText().getText().toString(), true, true);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Both keys are ignored during a show.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Zoom opens the zoom menu and Search opens the find bar, after committing edits and
        // leaving fullscreen.
        boolean handled;
        if (keyCode == KeyCodes.KEYCODE_ZOOM && !slideShowRunning) {
            showZoomMenu();
            handled = true;
        } else {
            handled = false;
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH && !slideShowRunning) {
            commitPendingEdits();
            if (isFullscreen()) {
                setFullscreenMode(false);
            }
            openFindBar();
            handled = true;
        }
        return handled ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Text being edited is committed first. The outline controller and then transform editing
        // get the first chance at an item; only unhandled items reach the chain below, and
        // anything unmatched goes to the superclass.
        boolean result = true;
        boolean handled = true;
        AnalyticsLogger.logMenuItem(item);
        getCurrentSlideView().commitTextEdit();
        if ((viewMode != 1 || slideShowController == null || !slideShowController.handleMenuItem(item.getItemId()))
                && (viewMode != 3 || !getCurrentSlideView().handleMenuItemClick(item.getItemId()))) {
            int id = item.getItemId();
            if (id == AppResources.id.menu_slide_sorter) {
                commitPendingEdits();
                showSlideSorter();
            } else if (id == AppResources.id.menu_go_to_slide) {
                new SlideGridDialog(this, _slideShow, new SlideMoveCallback(), false, slideSorter).show();
            } else if (id == AppResources.id.menu_move_slides) {
                commitPendingEdits();
                showSlideDuplicateDialog();
            } else if (id == AppResources.id.menu_zoom) {
                showZoomMenu();
            } else if (id == AppResources.id.menu_outline_view || id == AppResources.id.menu_slide_view) {
                commitPendingEdits();
                if (viewMode == 1) {
                    stopSlideShow();
                } else {
                    startSlideShow();
                }
            } else if (id == AppResources.id.menu_fullscreen || id == AppResources.id.menu_exit_fullscreen
                    || id == AppResources.id.menu_outline_fullscreen
                    || id == AppResources.id.menu_outline_exit_fullscreen) {
                setFullscreenMode(!isFullscreen());
            } else if (id == AppResources.id.menu_start_slideshow) {
                showSlideShowDialog();
            } else if (id == AppResources.id.menu_help) {
                commitPendingEdits();
                startActivity(HelpLinks.createHelpIntent(this, "PresentationEditor.html"));
            } else if (id == AppResources.id.menu_about) {
                commitPendingEdits();
                AboutDialog.create(this).show();
            } else if (id == AppResources.id.menu_stop_slideshow) {
                commitPendingEdits();
                stopSlideShowMode();
            } else if (id == AppResources.id.menu_find) {
                commitPendingEdits();
                if (isFullscreen()) {
                    setFullscreenMode(false);
                }
                openFindBar();
            } else if (id == AppResources.id.menu_register) {
                commitPendingEdits();
                RegistrationHelper.showRegistration(this, getIntent());
            } else if (id == AppResources.id.menu_save || id == AppResources.id.menu_save_toolbar) {
                commitPendingEdits();
                save();
            } else if (id == AppResources.id.menu_save_as) {
                commitPendingEdits();
                showOpenDialog();
            } else if (id == AppResources.id.menu_send) {
                launchPdfBrowser();
            } else if (id == AppResources.id.menu_export_pdf) {
                exportToPdf();
            } else if (id == AppResources.id.menu_new) {
                // New first sets finishAfterSave, then uses the close flow, so the new document
                // starts when this activity finishes.
                finishAfterSave = true;
                try {
                    commitPendingEdits();
                } catch (Throwable e) {
                    onError2(e);
                }
                setNavigationVisible(false);
            } else if (id == android.R.id.home || id == AppResources.id.menu_close
                    || id == AppResources.id.menu_exit) {
                try {
                    commitPendingEdits();
                } catch (Throwable e) {
                    onError2(e);
                }
                setNavigationVisible(false);
            } else if (id == AppResources.id.menu_undo || id == AppResources.id.menu_undo_toolbar
                    || id == AppResources.id.menu_undo_outline) {
                commitPendingEdits();
                undo();
                refreshOptionsMenu();
            } else if (id == AppResources.id.menu_redo || id == AppResources.id.menu_redo_toolbar
                    || id == AppResources.id.menu_redo_outline) {
                commitPendingEdits();
                redo();
                refreshOptionsMenu();
            } else if (id == AppResources.id.menu_refresh) {
                refreshSlideView();
            } else if (id == AppResources.id.menu_insert_shape) {
                showInsertDialog();
            } else if (id == AppResources.id.menu_take_picture) {
                // The camera helper writes into this session's temp storage.
                fileChooser.setTempFiles(tempFiles);
                photoPath = fileChooser.getFilePath();
            } else if (id == AppResources.id.menu_insert_picture) {
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("image/*");
                // Request code 0 routes the picked image to importImageFromUri.
                startActivityForResult(intent, 0);
            } else if (id == AppResources.id.menu_transitions) {
                commitPendingEdits();
                enterReorderMode();
            } else if (id == AppResources.id.menu_insert_slide || id == AppResources.id.menu_insert_slide_outline) {
                commitPendingEdits();
                showSlideCopyDialog((Integer) null);
            } else if (id == AppResources.id.menu_delete_slide || id == AppResources.id.menu_delete_slide_outline) {
                commitPendingEdits();
                deleteCurrentSlide();
            } else if (id == AppResources.id.menu_duplicate_slide
                    || id == AppResources.id.menu_duplicate_slide_outline) {
                commitPendingEdits();
                duplicateCurrentSlide();
            } else if (id == AppResources.id.menu_set_password) {
                commitPendingEdits();
                showDialog(4);
            } else if (id == AppResources.id.menu_shape_properties) {
                org.apache.poi.hslf.b.w shape = getCurrentSlideView().getSelectedShape();
                if (shape instanceof org.apache.poi.hslf.b.ah) {
                    ShapePropertiesDialog.create(this, _slideShow, (org.apache.poi.hslf.b.ah) shape).show();
                }
            } else if (id == AppResources.id.menu_pen_on) {
                getSlideSorter().setDrawEnabled(true);
                refreshOptionsMenuAsync();
            } else if (id == AppResources.id.menu_pen_off) {
                getSlideSorter().setDrawEnabled(false);
                refreshOptionsMenuAsync();
            } else if (id == AppResources.id.menu_pen_color) {
                pauseAutoAdvance();
                SimpleColorPickerDialog.createWithListener(this, new ColorPickerCallback(), this).show();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            result = handled;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Edits are committed and editing dismissed before pausing. A show on an external display
        // keeps advancing; a local one pauses.
        commitPendingEdits();
        if (!magnifierActive) {
            pauseAutoAdvance();
        }
        if (viewMode == 2 || viewMode == 3) {
            getCurrentSlideView().dismissEditing();
        }
        getCurrentSlideView().commitTextEdit();
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 4:
                // The password dialog is pre-filled with the current apz() value.
                if (_slideShow != null) {
                    ((PasswordConfirmDialog) dialog).setInitialPassword(_slideShow.apz());
                }
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu open and from refreshOptionsMenu. Opening pauses local timed advance
        // until closeOptionsMenu. Visibility and enablement follow viewMode, slideShowRunning,
        // magnifierActive and whether a document is open.
        if (!magnifierActive) {
            pauseAutoAdvance();
        }
        MenuUtils.setVisibleForIds(menu, alwaysHiddenMenuIds, false);
        if (!slideShowRunning) {
            if (viewMode == 1) {
                MenuUtils.setVisibleForIds(menu, slideshowMenuIds, true);
            } else {
                MenuUtils.setVisibleForIds(menu, editMenuIds, true);
            }
        }
        if (slideShowRunning) {
            menu.findItem(AppResources.id.menu_pen_on).setVisible(!getSlideSorter().isDrawEnabled());
            menu.findItem(AppResources.id.menu_pen_off).setVisible(getSlideSorter().isDrawEnabled());
            menu.findItem(AppResources.id.menu_pen_color).setVisible(true);
        } else {
            menu.findItem(AppResources.id.menu_pen_on).setVisible(false);
            menu.findItem(AppResources.id.menu_pen_off).setVisible(false);
            menu.findItem(AppResources.id.menu_pen_color).setVisible(false);
        }
        menu.findItem(AppResources.id.menu_file_group).setVisible(!slideShowRunning);
        boolean saveEnabled = isSaveEnabled();
        menu.findItem(AppResources.id.menu_save_toolbar).setEnabled(saveEnabled);
        menu.findItem(AppResources.id.menu_save_as).setEnabled(isSaveAllowedPpt());
        menu.findItem(AppResources.id.menu_send).setEnabled(isSaveAllowedPpt());
        menu.findItem(AppResources.id.menu_export_pdf).setVisible(true);
        menu.findItem(AppResources.id.menu_export_pdf).setEnabled(_slideShow != null);
        menu.findItem(AppResources.id.menu_save).setEnabled(saveEnabled);
        menu.findItem(AppResources.id.menu_register).setVisible(!RegistrationHelper.isRegistrationNeeded(this));
        menu.findItem(AppResources.id.menu_edit_group).setVisible(viewMode != 0 && viewMode != 4);
        menu.findItem(AppResources.id.menu_insert_group)
                .setVisible(viewMode == 0 && _slideShow != null && !slideShowRunning);
        menu.findItem(AppResources.id.slide_view)
                .setVisible((viewMode == 0 || viewMode == 4) && _slideShow != null && !slideShowRunning);
        menu.findItem(AppResources.id.menu_zoom).setVisible(viewMode != 4);
        menu.findItem(AppResources.id.menu_slide_sorter).setVisible(
                viewMode != 2 && viewMode != 3 && _slideShow != null && _slideShow.SF().length != 0);
        menu.findItem(AppResources.id.menu_go_to_slide).setVisible(slideShowRunning);
        menu.findItem(AppResources.id.menu_start_slideshow)
                .setVisible(viewMode == 0 && !magnifierActive && !slideShowRunning && _slideShow != null);
        menu.findItem(AppResources.id.menu_stop_slideshow)
                .setVisible((magnifierActive || slideShowRunning) && viewMode == 0 && _slideShow != null);
        menu.findItem(AppResources.id.menu_outline_view)
                .setVisible(!slideShowRunning && _slideShow != null && viewMode == 0);
        menu.findItem(AppResources.id.menu_slide_view).setVisible(_slideShow != null && viewMode == 1);
        menu.findItem(AppResources.id.menu_find).setVisible(
                viewMode != 2 && viewMode != 3 && viewMode != 4 && !slideShowRunning && _slideShow != null);
        menu.findItem(AppResources.id.menu_format_group).setVisible(viewMode != 0 && viewMode != 2 && viewMode != 4);
        menu.findItem(AppResources.id.menu_slide_group)
                .setVisible((viewMode == 0 || viewMode == 1) && _slideShow != null && !slideShowRunning);
        menu.findItem(AppResources.id.menu_take_picture).setVisible(false);
        menu.findItem(AppResources.id.menu_shape_properties).setVisible(false);
        // saveEnabledFlag enables undo below; redo needs xm() and no pending edits.
        if (_slideShow != null && (_slideShow.xl() || hasPendingChanges())) {
            saveEnabledFlag = true;
        } else {
            saveEnabledFlag = false;
        }
        // Outline view: controller and ink items follow the controller, and delete needs more than
        // one slide.
        if (viewMode == 1) {
            if (slideShowController != null) {
                slideShowController.prepareMenu(menu);
                menu.findItem(AppResources.id.menu_undo_outline).setEnabled(saveEnabledFlag);
                menu.findItem(AppResources.id.menu_redo_outline)
                        .setEnabled(_slideShow != null && _slideShow.xm() && !hasPendingChanges());
            }
            menu.findItem(AppResources.id.menu_show_keyboard)
                    .setEnabled(slideShowController != null && slideShowController.isPenActive());
            menu.findItem(AppResources.id.menu_refresh).setVisible(false);
            menu.findItem(AppResources.id.menu_insert_picture).setVisible(false);
            menu.findItem(AppResources.id.menu_undo_toolbar).setEnabled(saveEnabledFlag);
            menu.findItem(AppResources.id.menu_redo_toolbar)
                    .setEnabled(_slideShow != null && _slideShow.xm() && !hasPendingChanges());
            menu.findItem(AppResources.id.menu_delete_slide_outline).setEnabled(slideShowController != null
                    && slideShowController.isPenActive() && _slideShow != null && _slideShow.aRi() > 1);
            menu.findItem(AppResources.id.menu_duplicate_slide_outline)
                    .setEnabled(slideShowController != null && slideShowController.isPenActive());
            menu.findItem(AppResources.id.menu_outline_fullscreen).setVisible(_slideShow != null && !isFullscreen());
            menu.findItem(AppResources.id.menu_outline_exit_fullscreen)
                    .setVisible(_slideShow != null && isFullscreen());
            menu.findItem(AppResources.id.menu_ink_undo)
                    .setEnabled(slideShowController != null && slideShowController.canUndoInk());
            menu.findItem(AppResources.id.menu_ink_redo)
                    .setEnabled(slideShowController != null && slideShowController.canRedoInk());
            menu.findItem(AppResources.id.menu_ink_erase)
                    .setEnabled(slideShowController != null && slideShowController.canEraseInk());
            menu.findItem(AppResources.id.menu_ink_clear)
                    .setEnabled(slideShowController != null && slideShowController.canClearInk());
            menu.findItem(AppResources.id.menu_insert_slide_outline).setVisible(true);
        } else if (viewMode != 2 && viewMode != 3) {
            menu.findItem(AppResources.id.menu_take_picture).setVisible(fileChooser.isAvailable());
            menu.findItem(AppResources.id.menu_refresh).setVisible(true);
            menu.findItem(AppResources.id.menu_insert_picture).setVisible(true);
            menu.findItem(AppResources.id.menu_outline_fullscreen).setVisible(false);
            menu.findItem(AppResources.id.menu_outline_exit_fullscreen).setVisible(false);
            menu.findItem(AppResources.id.menu_fullscreen)
                    .setVisible(!slideShowRunning && _slideShow != null && !isFullscreen());
            menu.findItem(AppResources.id.menu_exit_fullscreen)
                    .setVisible(!slideShowRunning && _slideShow != null && isFullscreen());
            menu.findItem(AppResources.id.menu_undo).setEnabled(saveEnabledFlag);
            menu.findItem(AppResources.id.menu_redo)
                    .setEnabled(_slideShow != null && _slideShow.xm() && !hasPendingChanges());
            menu.findItem(AppResources.id.menu_undo_toolbar).setEnabled(saveEnabledFlag);
            menu.findItem(AppResources.id.menu_redo_toolbar)
                    .setEnabled(_slideShow != null && _slideShow.xm() && !hasPendingChanges());
            menu.findItem(AppResources.id.menu_move_slides).setEnabled(_slideShow != null && _slideShow.aRi() > 1);
            menu.findItem(AppResources.id.menu_delete_slide).setEnabled(_slideShow != null && _slideShow.aRi() > 1);
            menu.findItem(AppResources.id.menu_duplicate_slide)
                    .setEnabled(_slideShow != null && _slideShow.aRi() > 0);
        } else {
            menu.findItem(AppResources.id.menu_refresh).setVisible(false);
            menu.findItem(AppResources.id.menu_insert_picture).setVisible(false);
            if (getCurrentSlideView().getSelectedShape() instanceof org.apache.poi.hslf.b.ah) {
                menu.findItem(AppResources.id.menu_shape_properties).setVisible(true);
            }
            getCurrentSlideView().addContextMenuItems(menu);
            menu.findItem(AppResources.id.menu_show_keyboard).setEnabled(viewMode == 3);
            menu.findItem(AppResources.id.menu_show_keyboard).setVisible(viewMode == 3);
            menu.findItem(AppResources.id.menu_undo_outline).setEnabled(saveEnabledFlag);
            menu.findItem(AppResources.id.menu_redo_outline)
                    .setEnabled(_slideShow != null && _slideShow.xm() && !hasPendingChanges());
            menu.findItem(AppResources.id.menu_undo_toolbar).setEnabled(saveEnabledFlag);
            menu.findItem(AppResources.id.menu_redo_toolbar)
                    .setEnabled(_slideShow != null && _slideShow.xm() && !hasPendingChanges());
            menu.findItem(AppResources.id.menu_delete_slide_outline).setVisible(false);
            menu.findItem(AppResources.id.menu_duplicate_slide_outline).setVisible(false);
            menu.findItem(AppResources.id.menu_outline_fullscreen).setVisible(false);
            menu.findItem(AppResources.id.menu_outline_exit_fullscreen).setVisible(false);
            menu.findItem(AppResources.id.menu_ink_undo).setEnabled(getCurrentSlideView().canIncreaseIndent());
            menu.findItem(AppResources.id.menu_ink_redo).setEnabled(getCurrentSlideView().canDecreaseIndent());
            menu.findItem(AppResources.id.menu_ink_erase).setEnabled(getCurrentSlideView().canInsertBullet());
            menu.findItem(AppResources.id.menu_ink_clear).setEnabled(getCurrentSlideView().canDeleteBullet());
            menu.findItem(AppResources.id.menu_insert_slide_outline).setVisible(false);
        }
        // Set again after the mode branches so the final state follows fullscreen.
        menu.findItem(AppResources.id.menu_fullscreen)
                .setVisible(!slideShowRunning && _slideShow != null && !isFullscreen());
        menu.findItem(AppResources.id.menu_exit_fullscreen)
                .setVisible(!slideShowRunning && _slideShow != null && isFullscreen());
        // Kept so refreshOptionsMenu can prepare this menu again later.
        this.optionsMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts timed advance for a local show paused by onPause.
        resumeAutoAdvance();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only with a document open. Editing is dismissed first so no half-done edit is
        // captured, and the view mode lets a recreated activity reopen the outline.
        if (_slideShow != null) {
            if (viewMode == 2 || viewMode == 3) {
                getCurrentSlideView().dismissEditing();
            }
            outState.putSerializable("doc_info", savedDocument);
            outState.putInt("active_slide_idx", getCurrentSlideView().getCurrentPageIndex());
            outState.putString("svsdufil", documentPassword);
            outState.putSerializable("fdsvoipu", cryptInfo);
            outState.putInt("pp.currentView", viewMode);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Confirmed taps go to the presentation controller.
        getPresentationController().dispatchTouchEvent(event);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        VersionCompatibilityUtils.getInstance().setHomeButtonEnabled(this, true);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public void onViewportChanged(PageView pageView) {
        // Button states follow every viewport change, while the zoom toast shows only during a
        // gesture: fit mode 1 is fit page, 2 fit width, else scale over twice the density in
        // percent, so scale 4 at density 2 shows 100%.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PowerPointViewer.this.updateNavigationButtons();
            }
        });
        if (pageDragging) {
            String text = pageView.getFitMode() == 1 ? getString(AppResources.string.fit_page)
                    : pageView.getFitMode() == 2 ? getString(AppResources.string.fit_width)
                    : Integer.toString((int) (pageView.getScale() * 100.0F / (displayMetrics.density * 2.0F))) + "%";
            getToast().setText(text);
            getToast().show();
        }
    }

    @Override
    public void onZoomStart(PageView pageView) {
        pageDragging = true;
    }

    @Override
    public void onZoomEnd(PageView pageView) {
        pageDragging = false;
    }

    @Override
    protected void onOpenError(Throwable throwable) {
        // After the base handling, the binary file is rewound and passed again to _slideShow.c; a
        // failure there gets its own error dialog before the one for the original error.
        super.onOpenError(throwable);
        try {
            if (slideFile != null && _slideShow != null) {
                slideFile.seek(0L);
                _slideShow.c(slideFile, null);
            }
        } catch (Exception e) {
            ErrorDialogs.showActivityError(this, e);
        }
        ErrorDialogs.showActivityError(this, throwable);
    }

    @Override
    public void onUiRefresh() {
        // The title is the document name, or the untitled string when there is none; posted so any
        // thread may call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String displayName = PowerPointViewer.this.getDisplayName();
                String title = displayName == null ? PowerPointViewer.this.getString(AppResources.string.untitled)
                        : displayName;
                PowerPointViewer.this.setTitle(title);
            }
        });
    }

    public void refreshOptionsMenu() {
        // Re-runs preparation on the stored menu; does nothing before the menu exists or after it
        // closed.
        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        }
    }

    public void refreshOptionsMenuAsync() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PowerPointViewer.this.refreshOptionsMenu();
            }
        });
    }

    /**
     * The recent state (the slide shown) is saved first, while the show is open. _slideShow is
     * nulled only when sc(1) completes. After an error it is kept, and the error is printed only in
     * debug builds.
     */
    @Override
    protected void finishWithResult() {
        super.finishWithResult();
        if (_slideShow != null) {
            clearPendingIntent();
            try {
                _slideShow.sc(1);
                _slideShow = null;
            } catch (Throwable e) {
                if (DebugFlags.debug) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The save is written: the bar shows it full until onFileReady closes the dialog.
     */
    @Override
    public void onComplete() {
        runOnUiThread(new ProgressRunnable(100));
    }

    @Override
    public void onStart2() {
        // Save started: the progress dialog is created on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PowerPointViewer.this.createProgressDialog();
            }
        });
    }

    protected void showLoadError(Throwable throwable) {
        // Ends a failed load: the loader and binary file are dropped and the error reported with
        // the source file.
        documentTask = null;
        if (slideFile != null) {
            try {
                slideFile.close();
            } catch (IOException e) {}
            slideFile = null;
        }
        if (DebugFlags.debug) {
            throwable.printStackTrace();
        }
        // Runtime errors other than a wrong password, and XML parse errors, are reported as a
        // corrupt file carrying the original message; others pass through unchanged.
        ErrorDialogs.reportError(this,
                throwable instanceof RuntimeException && !(throwable instanceof PasswordInvalidException)
                || throwable instanceof SAXException ? new CorruptPowerPointFileException(throwable.getMessage())
                        : throwable,
                getSourceFile(), getDisplayName());
    }

    protected boolean isSaveAllowedPpt() {
        // Save As and Send need a document and no save restriction.
        return _slideShow != null && !isSaveRestricted();
    }

    @Override
    protected boolean isSaveAllowed() {
        // Save also needs asf() or pending edits.
        return isSaveAllowedPpt() && (_slideShow.asf() || hasPendingChanges());
    }

    @Override
    protected int getSaveOptionCount() {
        return AppResources.array.save_formats;
    }

    @Override
    protected String[] getSaveOptionLabels() {
        return supportedExtensions;
    }

    @Override
    protected void cancelOpen() {
        // A cancelled save also flushes and drops the OOXML saver and closes the progress dialog.
        super.cancelOpen();
        if (pptxSaveTask != null) {
            pptxSaveTask.flush();
            pptxSaveTask = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PowerPointViewer.this.dismissProgressDialog();
            }
        });
    }

    @Override
    public void onActionModeEnded() {
        // Find bar closed: undoes openFindBar, clears highlights and listens again for Enter in
        // the find field.
        searchActive = null;
        showOnTouch = true;
        getNotesEditText().setOnKeyListener(this);
        clearSearchState();
        getSplitLayout().setLocked(false);
    }

    protected void startNewDocument() {
        // The new document opens in the same directory when one is known.
        Uri uri = savedDocument._dirUri != null ? Uri.parse(savedDocument._dirUri) : null;
        startActivity(new Intent("com.fenlerel.office.Intent.NEW_DOCUMENT", uri, this,
                PowerPointEditorLauncher.class));
    }

    @Override
    protected void doBackgroundWork() {
        startThumbnailRender();
    }

    @Override
    protected Serializable createRecentState() {
        PPDocumentState recentState;
        // Stores the shown page so ProgressCallback.onLoaded can return to it; null with no
        // document.
        if (_slideShow != null) {
            recentState = new PPDocumentState();
            recentState._pageIdx = getCurrentSlideView().getCurrentPageIndex();
        } else {
            recentState = null;
        }
        return recentState;
    }

    /**
     * Receives the thumbnail render; every outcome clears renderTask, and only success hands the
     * bitmap to setThumbnail.
     */
    private class BitmapRenderListener implements DocumentLoadListener {
        @Override
        public void onProgress(int percent) {}

        @Override
        public void onError(Throwable e) {
            PowerPointViewer.this.renderTask = null;
        }

        @Override
        public void onLoaded() {
            Bitmap bitmap = PowerPointViewer.this.renderTask.getBitmap();
            PowerPointViewer.this.renderTask = null;
            PowerPointViewer.this.setThumbnail(bitmap);
        }

        @Override
        public void onCancelled() {
            PowerPointViewer.this.renderTask = null;
        }
    }

    /**
     * Builds the slide list's context menu, titled with the 1-based slide number, hiding delete
     * when only one slide exists.
     */
    class SlideContextMenuListener implements View.OnCreateContextMenuListener {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            PowerPointViewer.this.contextMenuInfo = (AdapterView.AdapterContextMenuInfo) info;
            menu.setHeaderTitle(PowerPointViewer.this.getString(AppResources.string.slide_number,
                    Integer.valueOf(PowerPointViewer.this.contextMenuInfo.position + 1)));
            PowerPointViewer.this.getMenuInflater().inflate(AppResources.menu.slide_context_menu, menu);
            menu.findItem(AppResources.id.context_delete_slide)
                    .setVisible(PowerPointViewer.this._slideShow.aRi() > 1);
        }
    }

    /**
     * Password step for encrypted OOXML. The decrypter and password are stored so a recreated
     * activity can skip the prompt, and after a successful decrypt the DecryptingLoader is started
     * with run() rather than startLoading().
     */
    protected class OoxmlPasswordLoader extends FileOpenActivity.PasswordPromptTask {
        public OoxmlPasswordLoader(RandomAccessFile file, EncryptionInfo encryptionInfo) {
            super(file, encryptionInfo);
        }

        @Override
        protected void decryptDocument(EncryptionInfo encryptionInfo, String password, ProgressListener2 listener)
                throws IOException {
            PowerPointViewer.this.cryptInfo = encryptionInfo.createDecrypter(password, listener);
            PowerPointViewer.this.documentPassword = password;
        }

        @Override
        protected void onDecryptError(Exception e) {
            PowerPointViewer.this.showLoadError(e);
        }

        @Override
        protected void onDecryptSuccess() {
            PowerPointViewer.this.documentTask = new DecryptingLoader(PowerPointViewer.this.cryptInfo,
                    PowerPointViewer.this.tempFiles, PptResources.getInstance(), new ProgressCallback(),
                    PowerPointViewer.this.documentPassword);
            PowerPointViewer.this.documentTask.run();
        }
    }

    /**
     * Binary password prompt: the entered password reopens the file and cancelling closes the
     * activity.
     */
    protected class PasswordCallback implements PasswordDialog.PasswordListener {
        private Uri uri;

        public PasswordCallback(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void onPasswordEntered(String password) {
            PowerPointViewer.this.openPpt(uri, password);
        }

        @Override
        public void onPasswordCancelled() {
            PowerPointViewer.this.finish();
        }
    }

    /**
     * Removing dialog 5 makes the next request build it again, checking external display
     * availability anew.
     */
    class SlideShowOptionsCallback implements SlideShowOptionsDialog.Callback {
        @Override
        public void onCancelled() {
            PowerPointViewer.this.removeDialog(5);
        }

        @Override
        public void onConfirmed(boolean continuous, int slideSeconds, boolean loop, boolean fromCurrent,
                boolean forceLocal) {
            PowerPointViewer.this.removeDialog(5);
            PowerPointViewer.this.startShow(continuous, slideSeconds, loop, fromCurrent, forceLocal);
        }
    }

    /**
     * Advances one slide when it is still the scheduled advance and the show runs unpaused; at the
     * last slide without looping the show ends with a toast.
     */
    protected class AutoAdvanceRunnable implements Runnable {
        @Override
        public void run() {
            // Ignore stale runnables replaced by a newer schedule
            if (PowerPointViewer.this.slideShowRunning && !PowerPointViewer.this.autoAdvancePaused
                    && PowerPointViewer.this.autoAdvance == this) {
                if (!PowerPointViewer.this.loopSlides && PowerPointViewer.this.getSlideAnimator()
                        .getCurrentIndex() >= PowerPointViewer.this._slideShow.SF().length - 1) {
                    PowerPointViewer.this.stopSlideShowMode();
                    Toast.makeText(PowerPointViewer.this, AppResources.string.slideshow_ended, Toast.LENGTH_SHORT).show();
                } else {
                    PowerPointViewer.this.goToNextSlide();
                }
            }
        }
    }

    /**
     * Navigation entry points handed to the slide animator.
     */
    public class AnimatorCallbacks {
        public void goToPreviousSlideFromAnimator() {
            PowerPointViewer.this.goToPreviousSlide();
        }

        public void goToSlideFromAnimator(int index) {
            PowerPointViewer.this.goToSlide(index);
        }

        public void goToNextSlideFromAnimator() {
            PowerPointViewer.this.goToNextSlide();
        }
    }

    /**
     * Layout picker result: inserts after the current slide, or after insertIndex from a context
     * menu, shows the new slide and releases the master adapters.
     */
    protected class SlideInsertCallback implements SlideSectionDialog.Callback {
        private Integer insertIndex;

        public SlideInsertCallback(Integer insertIndex) {
            this.insertIndex = insertIndex;
        }

        @Override
        public void onCancelled() {
            for (SlideShowThumbnails adapter : PowerPointViewer.this.sortedSlideAdapters) {
                adapter.release();
            }
            PowerPointViewer.this.sortedSlideAdapters = null;
        }

        @Override
        public void onItemSelected(org.apache.poi.hslf.b.p layout, int index) {
            int slideIndex = PowerPointViewer.this.getCurrentSlideIndex();
            if (insertIndex != null) {
                slideIndex = insertIndex;
            }
            PowerPointViewer.this.insertSlide(layout, slideIndex, index);
            SlideViewV2 slideView = PowerPointViewer.this.getCurrentSlideView();
            // insertSlide places the slide one past slideIndex, so the view goes there.
            slideIndex++;
            slideView.goToPage(slideIndex);
            PowerPointViewer.this.updateNavigationButtons();
            for (SlideShowThumbnails adapter : PowerPointViewer.this.sortedSlideAdapters) {
                adapter.release();
            }
            PowerPointViewer.this.sortedSlideAdapters = null;
        }
    }

    /**
     * Plain picker result: inserts with no layout, shows the new slide and releases the picker's
     * thumbnails.
     */
    protected class SlideDuplicateCallback implements SlideGridDialog.Callback {
        private Integer insertIndex;

        public SlideDuplicateCallback(Integer insertIndex) {
            this.insertIndex = insertIndex;
        }

        @Override
        public void onCancelled() {
            PowerPointViewer.this.insertSlideAdapter.release();
            PowerPointViewer.this.insertSlideAdapter = null;
        }

        @Override
        public void onConfirmed(int[] map) {}

        @Override
        public void onItemSelected(int index) {
            int slideIndex = PowerPointViewer.this.getCurrentSlideIndex();
            if (insertIndex != null) {
                slideIndex = insertIndex;
            }
            PowerPointViewer.this.insertSlide((org.apache.poi.hslf.b.p) null, slideIndex, index);
            SlideViewV2 slideView = PowerPointViewer.this.getCurrentSlideView();
            slideIndex++;
            slideView.goToPage(slideIndex);
            PowerPointViewer.this.updateNavigationButtons();
            PowerPointViewer.this.insertSlideAdapter.release();
            PowerPointViewer.this.insertSlideAdapter = null;
        }
    }

    /**
     * Go-to-slide picker used during a show; only the selection matters.
     */
    protected class SlideMoveCallback implements SlideGridDialog.Callback {
        @Override
        public void onCancelled() {}

        @Override
        public void onConfirmed(int[] map) {}

        @Override
        public void onItemSelected(int index) {
            PowerPointViewer.this.goToSlide(index);
        }
    }

    /**
     * Sorter result. A confirmed map invalidates each moved position's thumbnail and runs a
     * ReorderSlidesCommand only when some slide moved; an identity map changes nothing.
     */
    protected class SlideReorderCallback implements SlideGridDialog.Callback {
        @Override
        public void onCancelled() {
            PowerPointViewer.this.reorderActive = false;
        }

        @Override
        public void onConfirmed(int[] map) {
            PowerPointViewer.this.reorderActive = false;
            boolean changed = false;
            for (int i = 0; i < map.length; i++) {
                if (map[i] != i) {
                    changed = true;
                    PowerPointViewer.this.slideSorter.invalidateThumbnail(i);
                }
            }
            if (changed) {
                try {
                    ReorderSlidesCommand command = new ReorderSlidesCommand();
                    command.reorderSlides(PowerPointViewer.this._slideShow, map);
                    PowerPointViewer.this._slideShow.c(command);
                } catch (Throwable e) {
                    PowerPointViewer.this.onError2(e);
                }
            }
        }

        @Override
        public void onItemSelected(int index) {
            // Selecting a slide shows it, and in the transitions view also moves the animator.
            PowerPointViewer.this.reorderActive = false;
            PowerPointViewer.this.getCurrentSlideView().goToPage(index);
            if (PowerPointViewer.this.viewMode == 4) {
                PowerPointViewer.this.scrollThumbnailsTo(index);
            }
            PowerPointViewer.this.updateNavigationButtons();
        }
    }

    public class ZoomOptionsCallback implements ChoiceDialog.ChoiceListener {
        @Override
        public void onChoiceCancelled() {}

        @Override
        public void onChoiceSelected(int choice) {
            // Options 0 to 3 set fixed scales of 0.5, 1, 1.5 and 2 times the density, so at
            // density 2 option 2 gives 3.0; options 4 and 5 fit the width or the whole page.
            int option = PowerPointViewer.zoomOptionValues[choice];
            SlideViewV2 slideView = (SlideViewV2) PowerPointViewer.this.findViewById(AppResources.id.slide_view);
            switch (option) {
                case 0:
                    slideView.setScale(0.5F * PowerPointViewer.this.displayMetrics.density);
                    break;
                case 1:
                    slideView.setScale(1.0F * PowerPointViewer.this.displayMetrics.density);
                    break;
                case 2:
                    slideView.setScale(1.5F * PowerPointViewer.this.displayMetrics.density);
                    break;
                case 3:
                    slideView.setScale(2.0F * PowerPointViewer.this.displayMetrics.density);
                    break;
                case 4:
                    slideView.zoomToFitWidth();
                    break;
                case 5:
                    slideView.zoomToFit();
                    break;
                default:
                    break;
            }
            PowerPointViewer.this.updateNavigationButtons();
        }
    }

    class ColorPickerCallback implements SimpleColorPickerDialog.ColorSelectListener {
        @Override
        public void onColorSelected(int color, boolean selected) {
            // A chosen color recolors the pen and its button and turns drawing on; dismissing
            // without a choice turns drawing off.
            if (selected) {
                PowerPointViewer.this.getSlideSorter().setColor(color);
                PowerPointViewer.this.tintHighlightButton(color);
            }
            PowerPointViewer.this.getSlideSorter().setDrawEnabled(selected);
            ((CompoundButton) PowerPointViewer.this.findViewById(AppResources.id.pen_toggle)).setChecked(selected);
        }
    }

    private class MenuItemClickListener implements com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
            // The show-keyboard item toggles the soft keyboard; other items go to the outline
            // controller when one exists.
            int itemId = item.getItemId();
            boolean result;
            if (itemId == AppResources.id.menu_show_keyboard) {
                ((InputMethodManager) PowerPointViewer.this.getSystemService("input_method")).toggleSoftInput(0, 0);
                result = true;
            } else {
                result = PowerPointViewer.this.slideShowController != null
                        ? PowerPointViewer.this.slideShowController.dispatchMenuItem(PowerPointViewer.this, itemId)
                        : false;
            }
            return result;
        }
    }

    /**
     * Watches the notes editor: any edit sets textChanged and refreshes the menu unless saving is
     * already enabled, and losing focus hides the keyboard and commits changed notes.
     */
    private class SearchTextWatcher implements TextWatcher, View.OnFocusChangeListener {
        private boolean textChanged = false;

        SearchTextWatcher() {
            PowerPointViewer.this.getSearchEditText().addTextChangedListener(this);
            PowerPointViewer.this.getSearchEditText().setOnFocusChangeListener(this);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            textChanged = true;
            if (!PowerPointViewer.this.isSearchPending()) {
                PowerPointViewer.this.refreshOptionsMenuAsync();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                PowerPointViewer.this.hideKeyboard();
            }
            if (!hasFocus && textChanged) {
                try {
                    PowerPointViewer.this.commitNotes();
                } catch (Throwable e) {
                    ErrorDialogs.showActivityError(PowerPointViewer.this, e);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * Collects transition changes for the slide shown. onEffectSelected builds one command and
     * updates it on each choice; onClose hands it to _slideShow.c only when it changed, and clears
     * it in every case.
     */
    class TransitionCallback implements EffectTabsPanel.Listener {
        private ChangeTransitionCommand pendingTransition;

        boolean hasPendingChanges() {
            return pendingTransition != null;
        }

        @Override
        public void onClose() {
            try {
                if (pendingTransition == null || PowerPointViewer.this._slideShow == null) {
                    return;
                }
                if (!pendingTransition.hasChanged()) {
                    return;
                }
                try {
                    PowerPointViewer.this._slideShow.c(pendingTransition);
                } catch (IOException e) {
                    ErrorDialogs.showActivityError(PowerPointViewer.this, e);
                }
            } finally {
                pendingTransition = null;
            }
        }

        @Override
        public void onEffectSelected(int effect, int speed) {
            if (pendingTransition == null) {
                pendingTransition = new ChangeTransitionCommand();
            }
            pendingTransition.setTransition(PowerPointViewer.this._slideShow,
                    PowerPointViewer.this.getCurrentSlideIndex(), effect, speed);
        }

        @Override
        public void onApply() {
            ((TextView) PowerPointViewer.this.findViewById(AppResources.id.notes_title))
                    .setText(AppResources.string.notes_title);
            PowerPointViewer.this.updateNavigationButtons();
            PowerPointViewer.this.getSlideSorter().setVisibility(View.INVISIBLE);
            PowerPointViewer.this.getSplitLayout().setLayoutMode(0);
            PowerPointViewer.this.getCurrentSlideView().setVisibility(View.VISIBLE);
            PowerPointViewer.this.getSlideAnimator().setVisibility(View.INVISIBLE);
            PowerPointViewer.this.getSlideAnimator().clearImages();
            PowerPointViewer.this.removeNotesView();
            PowerPointViewer.this.getCurrentSlideView().setInteractionLocked(false);
            PowerPointViewer.this.viewMode = 0;
        }
    }

    /**
     * Receives loader events and installs the loaded presentation.
     */
    class ProgressCallback implements DocumentLoadListener {
        private PPDocumentState savedState;

        @Override
        public void onProgress(int percent) {
            // Loader percent divided by ten: 75 reports 7.
            PowerPointViewer.this.progressListener.setValue(percent / 10);
        }

        @Override
        public void onError(Throwable e) {
            // Errors arriving after the activity started finishing are dropped.
            if (!PowerPointViewer.this.isFinishing()) {
                PowerPointViewer.this.showLoadError(e);
            }
        }

        @Override
        public void onLoaded() {
            // Read before taking the lock; a PPDocumentState from it supplies the page to reopen.
            Object state = PowerPointViewer.this.loadRecentState();
            synchronized (PowerPointViewer.this) {
                // documentTask is nulled by cancel, failure and destroy, so a late result is
                // discarded.
                if (PowerPointViewer.this.documentTask != null && !PowerPointViewer.this.isFinishing()) {
                    PowerPointViewer.this._slideShow = PowerPointViewer.this.documentTask.getSlideShow();
                    PowerPointViewer.this.documentPassword = PowerPointViewer.this._slideShow.apz();
                    try {
                        PowerPointViewer.this._slideShow.aRc();
                    } catch (IOException e) {
                        onError(e);
                        return;
                    }
                    // An encrypted source is recorded with the .ppsx importer type.
                    if (PowerPointViewer.this.documentTask.isEncrypted()) {
                        PowerPointViewer.this.savedDocument._importerFileType = ".ppsx";
                    }
                    PowerPointViewer.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PowerPointViewer.this.setupSlideSorter(PowerPointViewer.this._slideShow);
                            PowerPointViewer.this.showEmptySlideMessage();
                            if (PowerPointViewer.this.optionsMenu != null) {
                                PowerPointViewer.this.optionsMenu.findItem(AppResources.id.menu_outline_view)
                                        .setEnabled(true);
                            }
                            VersionCompatibilityUtils.getInstance().invalidateOptionsMenu(PowerPointViewer.this);
                        }
                    });
                    PowerPointViewer.this.documentTask = null;
                    if (state != null && state instanceof PPDocumentState) {
                        savedState = (PPDocumentState) state;
                    }
                    PowerPointViewer.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show files start a continuous local show from the current slide;
                            // others go to the restored page, load notes and, if the outline was
                            // open before recreation, reopen it.
                            if (PowerPointViewer.this.isSlideShowFile()) {
                                PowerPointViewer.this.startShow(true, 0, false, true, true);
                            } else {
                                if (ProgressCallback.this.savedState != null) {
                                    PowerPointViewer.this.activeSlideIndex = ProgressCallback.this.savedState._pageIdx;
                                    PowerPointViewer.this.getCurrentSlideView()
                                            .goToPage(PowerPointViewer.this.activeSlideIndex);
                                } else {
                                    PowerPointViewer.this.getCurrentSlideView()
                                            .goToPage(PowerPointViewer.this.activeSlideIndex);
                                }
                                PowerPointViewer.this.loadNotesForSlide();
                                PowerPointViewer.this.updateNavigationButtons();
                                if (PowerPointViewer.this.viewMode == 1) {
                                    // viewMode is reset first because startSlideShowAtCurrent does
                                    // nothing while it is 1.
                                    PowerPointViewer.this.viewMode = 0;
                                    PowerPointViewer.this.startSlideShowAtCurrent();
                                }
                            }
                        }
                    });
                    DocumentRecoveryManager.markLoaded(PowerPointViewer.this,
                            PowerPointViewer.this.tempFiles.getTempDir().getPath());
                    if (PowerPointViewer.this._slideShow != null) {
                        PowerPointViewer.this._slideShow.a(PowerPointViewer.this);
                    }
                    PowerPointViewer.this.startThumbnailRender();
                }
            }
        }

        @Override
        public void onCancelled() {
            // Cancelled load: the loader is dropped and the binary file closed.
            PowerPointViewer.this.documentTask = null;
            if (PowerPointViewer.this.slideFile != null) {
                try {
                    PowerPointViewer.this.slideFile.close();
                } catch (IOException e) {}
                PowerPointViewer.this.slideFile = null;
            }
        }
    }

    /**
     * Carries one save progress value to the progress dialog on the UI thread.
     */
    class ProgressRunnable implements Runnable {
        private int progress;

        public ProgressRunnable(int progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            PowerPointViewer.this.setProgressValue(progress);
        }
    }
}
