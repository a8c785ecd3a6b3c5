/*
 * Runs an Android word-processing editor: a document model is loaded by a DocumentLoadThread,
 * imported by startImport with an importer chosen by format or text encoding, or created empty by
 * openNewDocument, and each path attaches it to the WordEditorView, fills the spinners and enters
 * readMode. Saving picks an exporter by extension in openFileInEditor and pauses layout until
 * onFileReady or cancelOpen. Input goes to currentMode, one of two touch controllers, and
 * find-and-replace runs a multi-phase counting flow over numbered dialogs. Worker and UI threads
 * share document, saveLock and progressCount, and activity results that arrive before document
 * exists are replayed once the load thread attaches a model.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.fenlerel.ActivityClasses;
import com.fenlerel.TempFiles;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.SpinnerPro;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.android.ui.menu.MenuBuilder;
import com.fenlerel.evernote.Evernote;
import com.fenlerel.office.AboutDialog;
import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.DocumentRecoveryManager;
import com.fenlerel.office.HelpLinks;
import com.fenlerel.office.IntentUtils;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.OverflowMenuHelper;
import com.fenlerel.office.PasswordConfirmDialog;
import com.fenlerel.office.PasswordDialog2;
import com.fenlerel.office.PercentProgressDialog;
import com.fenlerel.office.PrintHelper;
import com.fenlerel.office.R;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.filesList.IntentEntry;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.msdict.DictionaryChooserDialog;
import com.fenlerel.office.msdict.DictionaryConfiguration;
import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.recentFiles.ThumbnailTarget;
import com.fenlerel.office.ui.ActivityWithToolbar;
import com.fenlerel.office.ui.DocumentInfo;
import com.fenlerel.office.ui.FileOpenTask;
import com.fenlerel.office.ui.SearchListener;
import com.fenlerel.office.ui.TextEncodingDialog;
import com.fenlerel.office.ui.textenc.EncodingDialog;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.ImagePicker;
import com.fenlerel.office.word.convert.Converter;
import com.fenlerel.office.word.convert.Exporter;
import com.fenlerel.office.word.convert.Importer;
import com.fenlerel.office.word.convert.ImporterBase;
import com.fenlerel.office.word.convert.Recognizer;
import com.fenlerel.office.word.convert.odt.OdtImporter;
import com.fenlerel.office.word.convert.doc.DocExporter;
import com.fenlerel.office.word.convert.doc.DocImporter;
import com.fenlerel.office.word.convert.docx.DocxExporter;
import com.fenlerel.office.word.convert.docx.DocxImporter;
import com.fenlerel.office.word.convert.rtf.RtfImporter;
import com.fenlerel.office.word.convert.rtf.RtfWriter;
import com.fenlerel.office.word.convert.txt.PlainTextExporter;
import com.fenlerel.office.word.convert.txt.TxtImporter;
import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.DocumentListener;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.EditorContext;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.RecoveryListener;
import com.fenlerel.office.word.documentModel.exceptions.OldStateFileException;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.implementation.DocumentModelImpl;
import com.fenlerel.office.word.documentModel.implementation.FlaggedListIterator;
import com.fenlerel.office.word.documentModel.implementation.MarkedIterator;
import com.fenlerel.office.word.documentModel.implementation.NestedIterator;
import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.implementation.TextDocument;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesResolver;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.view.Base.LayoutResult;
import com.fenlerel.office.word.view.BoxMaster.LayoutState;
import com.fenlerel.office.word.view.pageView.PageView;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFilesManagerDeadException;
import com.fenlerel.util.FileUtils;
import com.fenlerel.view.textservice.SpellChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Registers itself for many roles at once: dismiss listener of its own dialogs, text watcher of
 * the search view, click listener of the navigation bar buttons, toolbar menu listener, PDF export
 * listener, search listener and the model's recovery and status listener. Most callbacks below
 * therefore come from those objects, some of them on worker threads, rather than from the activity
 * lifecycle.
 */
public class WordEditor extends ActivityWithToolbar
	implements DialogInterface.OnDismissListener,
		TextWatcher,
		View.OnClickListener,
		MSToolbar.MenuListener,
		PdfExportListener,
		SearchListener,
		RecoveryListener,
		DocumentModelImpl.StatusListener,
		InsertBreakDialog.Listener,
		TableSizeDialog.DimensionsListener,
		com.fenlerel.office.word.view.View.SearchCallback,
		com.fenlerel.office.word.view.View.EditorListener
{
	/**
	 * Helper that the editor view hands out through getHelper and that the navigation bar drives:
	 * the prev and next buttons call goToPrevious and goToNext, the replace button pairs
	 * getReplacement with replaceWith at the selection start, replace-all uses startReplaceAt and
	 * cancelReplace, and hasNavigationItems decides whether the navigation layout's child views
	 * follow the enabled state.
	 */
	public static interface PageViewController
	{
		public void onShown ();
		public void release ();

		void updateCursor (int selectionStart);
		public void pause ();
		public void resume ();

		void attach (WordEditor editor, DocumentModel document, com.fenlerel.office.word.view.View wordView);
		void goToPrevious ();
		void goToNext ();
		void cancelReplace ();
		void startReplaceAt (int charOffset);
		String getReplacement (int position);
		void replaceWith (String text, int position);
		boolean hasNavigationItems ();
	}

	/**
	 * How the document was shown when it was last closed or the activity recreated: page or flow
	 * view, zoom and selection. Kept with the recent file and as the retained state.
	 */
	static class DocumentState implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Chooses between switchToPageView and switchToPageLayout when startImport restores the
		 * view.
		 */
		boolean _inPageView;
		float _zoom;
		/**
		 * Text offsets fed back to setSelection in onDocumentReady; equal values give a plain
		 * cursor.
		 */
		int _selStart;
		int _selEnd;
	}

	/**
	 * One entry of the heading spinner: the style and its index in Styles, which
	 * selectStyleInSpinner compares with a style id; toString gives the adapter's label and falls
	 * back to an empty string when no style is set.
	 */
	public static class StyleItem
	{
		SpanStyle _style;
		int styleIndex;

		@Override
		public String toString ()
		{
			if (_style == null)
				return "";
			else
				return _style.getName ();
		}
	}

	/**
	 * Receives an image chosen by pickImage or captureImage once onActivityResult has turned it
	 * into a file plus a MIME type.
	 */
	public static interface PictureCallback
	{
		void onPictureSelected (File tempFile, String pictureType);
	}

	/**
	 * Shared by every DelayedProgressRunnable: each new runnable takes the next value, and each
	 * search or replace result increments it. A runnable created with value 5 fires after 1.5 s
	 * and shows the progress dialog only if the counter is still 5, so a result that arrived first
	 * (counter now 6) suppresses the dialog.
	 */
	private static int progressCount;
	/**
	 * Built once per process in onCreate from a placeholder bitmap and shared by every editor
	 * instance; the DOCX and DOC exporters are given it.
	 */
	public static BitmapLoader imageCache;
	/**
	 * Passed with toolbarIdsSecondary to OverflowMenuHelper in onCreateOptionsMenu.
	 */
	private static final int[] toolbarIdsPrimary = new int[] {R.id.menu_primary_first,
															  R.id.menu_primary_second};
	private static final int[] toolbarIdsSecondary = new int[] {R.id.menu_insert,
															   R.id.menu_format};
	/**
	 * Four dp values (left, top, right, bottom) that onCreate scales by screen density into
	 * insetRect; at density 2.0 the left value 15 becomes 30 px and the top value 30 becomes 60
	 * px.
	 */
	private static final Rect pageMarginsDp = new Rect (15, 30, 33, 33);

	/**
	 * Together with pendingRequestCode and pendingIntent2 this holds one activity result that
	 * arrived while document was still null; runPendingActivityResult replays it.
	 */
	private int resultCode;
	private Menu optionsMenu;
	private boolean fullscreen;
	/**
	 * Set only by printDocument; onFinished prints the file when the export was not cancelled and
	 * then clears it, so an export started another way is not printed.
	 */
	private File pdfExportFile;
	/**
	 * Pixel margins computed in onCreate; decorateMenuItemIcon uses its right and bottom values as
	 * minimum bitmap width and height.
	 */
	Rect insetRect;
	ImagePicker imageCapture;
	private String capturedPicturePath;
	private PercentProgressDialog progressDialog;
	/**
	 * Either readMode or editMode, or null before the first switch and after onDestroy; most menu,
	 * toolbar and option callbacks forward to it and check it for null first.
	 */
	private EditorActionHandler currentMode;
	private OverflowMenuHelper toolbarHelper;
	private boolean recoveringDocument;
	private boolean searchProgressShown;
	/**
	 * Set when startPdfExport had to switch the view to page view; closeLoadingView switches back
	 * with switchToPageLayout and clears it.
	 */
	private boolean pendingPageView;
	/**
	 * Read from loadRecentState in startImport and consumed once in onDocumentReady, which applies
	 * the selection and then drops it.
	 */
	private DocumentState savedState;
	private LayoutState selectedBox;
	/**
	 * Instance state kept by restoreFromBundle until the load thread has a model;
	 * restoreSavedState then applies its search direction, view mode and view state.
	 */
	private Bundle savedBundle;
	private int pendingRequestCode;
	private Intent pendingIntent2;
	/**
	 * Remembers that showPanel opened the format panel, so applyLayoutMode can open it again after
	 * a layout change on small screens.
	 */
	private boolean toolbarVisible;
	DocumentModelImpl document;
	private EditorActionHandler editMode;
	private WordTouchController2 readMode;
	/**
	 * Weak so the toast can be collected; while it is still alive the same toast is shown again
	 * instead of stacking a new one.
	 */
	private WeakReference<Toast> toastRef;
	/**
	 * Replacement text from the find dialog, used by repeatSearch and by the count and replace
	 * calls of the replace-all flow; cleared when edit mode starts or the search view ends.
	 */
	private CharSequence searchSequence;
	private String searchString;
	private int searchFlags;
	/**
	 * Match count shown by confirmation dialog 9, written by onFindResult and saved with the
	 * instance state.
	 */
	private int replaceMatchCount;
	/**
	 * Running total that onReplaceFinished adds to and reports; replace-all phase 3 overwrites it
	 * with the count reported by replaceAll.
	 */
	private int replacedTotal;
	/**
	 * Plural resource that dialog 9 shows, and also the step selector: the dialog's yes button
	 * counts from the start after replace_all_prompt and replaces everything after
	 * replace_from_start_prompt.
	 */
	private int replacePhaseResId;
	/**
	 * Step of the replace-all flow that onFindResult switches on: 0 counts from the cursor, 1
	 * counts from the start after nothing was found, 2 counts from the start after the user
	 * agreed, 3 is the actual replacement.
	 */
	private int replacePhase;
	/**
	 * State of the spell-check replace-all run that showReplaceConfirmDialog switches on when a
	 * run ends.
	 */
	private ReplaceMisspelledState replaceState;
	/**
	 * Replacements made by a spell-check run from the cursor, carried into the second run from the
	 * document start so the final toast shows their sum.
	 */
	private int pendingReplaceCount;
	private WeakReference<Toast> pageToastRef;
	/**
	 * Modified flag that the title was last built with; onAfterChange only posts a title update
	 * when the model's flag differs from it.
	 */
	private boolean documentModified;
	/**
	 * Exporter of the save in progress; volatile because it is set by openFileInEditor and cleared
	 * by onFileReady or cancelOpen, which may run on different threads.
	 */
	private volatile Exporter activeConverter;
	private boolean twoPaneLayout;
	private PasswordPrompt passwordPrompt;
	/**
	 * Set by createNewDocument so that finish starts a new document before this activity goes
	 * away.
	 */
	private boolean saveOnFinish;
	/**
	 * True from startPdfExport until closeLoadingView; onPause skips its wait for running tasks
	 * while it is set.
	 */
	private boolean pendingReload;
	/**
	 * Labels offered by the save-as dialog; ".txt;.log" is one entry that covers both text
	 * extensions.
	 */
	final String [] supportedExtensions =
	{
		".docx", ".doc",
		".rtf",  ".txt;.log"
	};
	/**
	 * Token of the search action view; null means no search view is open, which dispatchKeyEvent
	 * and the find methods test.
	 */
	private Object toolbarToken = null;
	/**
	 * Monitor between onPause, which waits while the model reports running save or reload tasks,
	 * and onStateChanged, which notifies all waiters when the state drops to 0.
	 */
	Object saveLock = new Object ();
	private boolean searchForward = true;
	/**
	 * Charset of the last text import or text save, offered again when a text file is reopened.
	 */
	private String txtCharset = null;
	/**
	 * Last hardware keyboard state seen by onConfigurationChanged, so only a change to an open
	 * keyboard triggers the mode switch there.
	 */
	private int lastKeyboardHidden = 0;
	/**
	 * View id of the navigation bar container (portrait or landscape) that every navigation getter
	 * looks up.
	 */
	private int _toolbarLayoutId = R.id.navigation_bar_portrait;
	private PictureCallback pendingPictureCallback = null;
	private boolean wordPrefEnabled = false;
	private boolean spellingAllowed = true;
	/**
	 * A single reusable task; progressTask_set writes its value and posts it again, and onDestroy
	 * nulls it so later progress calls from worker threads do nothing.
	 */
	private volatile ProgressUpdater progressTask = new ProgressUpdater ();

	/**
	 * REPLACE_TO_END is the first spell-check replace run from the cursor, REPLACE_FROM_BEGINNING
	 * the second run after the user agreed to continue from the start, and REPLACE_CANCELED marks
	 * a run stopped from the progress dialog.
	 */
	private enum ReplaceMisspelledState
	{
		REPLACE_TO_END, REPLACE_FROM_BEGINNING, REPLACE_CANCELED;
	}

	public boolean isSaveAllowedForEditor ()
	{
		return true;
	}

	@Override
	protected int getSaveOptionCount ()
	{
		return R.array.word_file_types;
	}

	/**
	 * Starts a fresh launcher activity with the NEW_DOCUMENT action and the current document's
	 * directory as data, so openNewDocument there records the same directory; with no directory
	 * the data is null.
	 */
	protected void launchNewDocument ()
	{
		Uri data = null;
		if (savedDocument._dirUri != null)
			data = Uri.parse (savedDocument._dirUri);
		startActivity (new Intent ("com.fenlerel.office.Intent.NEW_DOCUMENT", data, this, WordEditorLauncher.class));
	}

	/**
	 * Called when the search action mode closes; dropping the token lets startFindToolbar create a
	 * new search view next time.
	 */
	@Override
	public void onActionModeEnded ()
	{
		toolbarToken = null;
		searchSequence = null;
		searchString = null;
		releaseToolbar ();
	}

	/**
	 * Editing needs all of: a mode in edit state, a model that is not loading state, no save
	 * restriction and bit 2 of the running-task flags clear; showOpenDialog and isSaveAllowed
	 * build on this.
	 */
	protected boolean isEditingAllowed ()
	{
		return currentMode != null && currentMode.isInEditMode () &&
			document != null &&
			!document.isStateLoading () &&
			!isSaveRestricted () &&
			(document.getRunningTaskFlags () & 2) == 0;
	}

	@Override
	protected boolean isSaveAllowed ()
	{
		return isEditingAllowed () && document.hasUnsavedChanges ();
	}

	@Override
	protected String[] getSaveOptionLabels ()
	{
		return supportedExtensions;
	}

	/**
	 * Stored with the recent-file entry; returns null while the model is still loading its state,
	 * so a half-built view is not recorded.
	 */
	@Override
	protected Serializable createRecentState ()
	{
		DocumentState state = null;
		if (!document.isStateLoading ())
		{
			state = new DocumentState ();
			state._inPageView = getEditorView ().isPageView ();
			state._zoom = getEditorView ().getPageZoom ();
			state._selStart = getEditorView ().wordView.getSelectionStart ();
			state._selEnd = getEditorView ().wordView.getSelectionEnd ();
		}
		return state;
	}

	/**
	 * Creates the search action view at most once; the token stays until releaseToolbar or
	 * onActionModeEnded clears it.
	 */
	private void startFindToolbar ()
	{
		if (toolbarToken == null)
			toolbarToken = VersionCompatibilityUtils.getInstance ().createSearchView (this, this);
	}

	@Override
	protected void onOpenError (Throwable t)
	{
		super.onOpenError (t);
		ErrorDialogs.showActivityError (this, t);
	}

	/**
	 * Runs when a PDF export ends or its progress dialog is cancelled: stops the export, restores
	 * the flow layout if startPdfExport switched to page view, and calls resumeLayout to balance
	 * the pauseLayout made by startPdfExport.
	 */
	private void closeLoadingView ()
	{
		WordEditorView view = getEditorView ();
		((PageView) view.wordView).cancelPdfExport ();
		if (pendingPageView)
		{
			view.switchToPageLayout ();
			pendingPageView = false;
		}
		resumeLayout ();

		pendingReload = false;
	}

	/**
	 * Fire-and-forget: the constructor itself schedules the runnable on the editor view 1.5 s
	 * later, so callers only write new DelayedProgressRunnable ().
	 */
	private final class DelayedProgressRunnable implements Runnable
	{
		private int requestId;

		private DelayedProgressRunnable ()
		{
			progressCount++;
			requestId = progressCount;
			getEditorView ().postDelayed (this, 1500L);
		}

		@Override
		public void run ()
		{
			if (requestId == progressCount)
			{
				// Dialog 14 is the cancellable searching spinner; onPrepareDialog sets
				// searchProgressShown so the result callbacks know to dismiss it.
				showDialog (14);
			}
		}
	}

	/**
	 * New and read-only documents have no file to write back to, so they go through the save-as
	 * dialog; otherwise the base save runs only when isSaveEnabled agrees.
	 */
	@Override
	protected void save ()
	{
		if (!isNewDocument () && !isReadOnly ())
		{
			if (isSaveEnabled ())
			{
				super.save ();
			}
		}
		else
		{
			showOpenDialog ();
		}
	}

	/**
	 * Derives every visibility from fullscreen, twoPaneLayout and the navigation bar. With nothing
	 * set, the action bar shows and the format panel may show; with the navigation bar open, the
	 * panel hides and the search action mode is closed; in fullscreen, the action bar hides, the
	 * window gets FLAG_FULLSCREEN and the view enters low-profile mode.
	 */
	private void applyLayoutMode ()
	{
		boolean showNavigation = isNavigationVisible ();
		boolean showToolbar = !fullscreen && !twoPaneLayout;
		boolean showPanels = !showNavigation && !twoPaneLayout && !fullscreen;
		boolean fullScreenChanged = fullscreen || showNavigation;

		boolean refreshLayout = fullscreen;
		boolean showFrame = !fullscreen;

		if (showToolbar)
			VersionCompatibilityUtils.getInstance ().showActionBar (this);
		else
			VersionCompatibilityUtils.getInstance ().hideActionBar (this);
		// Panel and toolbar visibility are only managed here on normal or smaller screens; larger
		// screens keep their layout as is.
		int size = getResources ().getConfiguration ().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			if (!showPanels)
			{
				getPanelView ().setVisibility (View.GONE);
			}
			else if (toolbarVisible)
			{
				showPanel ();
			}
			getToolbar ().setVisibility (showPanels ? View.VISIBLE : View.GONE);
		}
		if (fullScreenChanged)
			releaseToolbar ();

		if (refreshLayout)
		{
			getWindow ().addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			VersionCompatibilityUtils.getInstance ().enableLowProfileMode (getEditorView ());
		}
		else
		{
			VersionCompatibilityUtils.getInstance ().disableLowProfileMode (getEditorView ());
			getWindow ().addFlags (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setToolbarEnabled (showFrame);
	}

	public boolean isWordPrefEnabled ()
	{
		return wordPrefEnabled;
	}

	/**
	 * saveOnFinish is consumed before the activity finishes so the new document is launched
	 * exactly once.
	 */
	@Override
	public void finish ()
	{
		if (saveOnFinish)
		{
			launchNewDocument ();
			saveOnFinish = false;
		}
		super.finish ();
	}

	public boolean isSpellingEnabled ()
	{
		return spellingAllowed;
	}

	/**
	 * Shows the footnote or endnote referenced at the selected box or, with no box, at the cursor
	 * (returning when there is none). While the dialog is open the host's main text range is set
	 * to the one character at textPos, and the dismiss listener clears it.
	 */
	void showFieldDialog (LayoutState selectedBox)
	{
		com.fenlerel.office.word.view.View wordView = getEditorView ().wordView;
		int textPos;
		if (selectedBox == null)
		{
			textPos = wordView.getCursorPosition ();
			if (textPos == -1)
				return;
		}
		else
			textPos = selectedBox._textPos;

		ArrayList<ElementRangeSink> list = new ArrayList<ElementRangeSink> ();
		ElementRangeSink doc = wordView.getTextDocument ();
		DocumentModel model = doc.getTextModel ();

		ElementProperties props = doc.getProperties (textPos, ElementPropertiesType.spanProperties);
		int fieldType;
		// -1 is the default for a missing property, so the footnote reference is tried first and
		// the endnote reference only when it is absent; fieldType 0 means neither, and nothing is
		// shown.
		int fieldId = props.getIntProperty (SpanProperties.FOOTNOTE_REFERENCE, -1);
		if (fieldId != -1)
			fieldType = 1;
		else
		{
			fieldId = props.getIntProperty (SpanProperties.ENDNOTE_REFERENCE, -1);
			if (fieldId != -1)
				fieldType = 2;
			else
				fieldType = 0;
		}

		if (fieldType != 0)
		{
			DocumentHost host;
			if (fieldType == 1)
			{
				host = model.getFootnotes ();
			}
			else
			{
				host = model.getEndnotes ();
			}

			list.add (host.getSubDocument (fieldId));

			host.setMainTextRange (new LayoutResult (textPos, 1));

			// Edit mode opens the editable TextBoxDialog, other modes the read-only
			// WordPreviewDialog over the same sub-document list.
			WordPreviewDialog x1;
			if (currentMode.isInEditMode ())
			{
				x1 = new TextBoxDialog (this, list);
			}
			else
			{
				x1 = new WordPreviewDialog (this, list);
			}
			final DocumentHost docHost = host;
			x1.setOnDismissListener (new DialogInterface.OnDismissListener ()
			{
				@Override
				public void onDismiss (DialogInterface dialog)
				{
					docHost.setMainTextRange (null);
				}
			});
			x1.show ();
		}
	}

	/**
	 * Syncs the heading, font and size spinners with the formatting at the selection. The style id
	 * read from property 0 is used only for a paragraph selection, where a span style linked to a
	 * paragraph style is replaced by that style; with no id and a paragraph selection the list
	 * style is used; otherwise the id becomes -1 and the default paragraph style is shown.
	 */
	void updateStyleSpinners (RunPropertiesResolver props, ParagraphPropertiesReader reader)
	{
		int styleId = props.getIntProperty (0, -1);
		if (styleId == -1 && getEditorView ().wordView.isParagraphSelection (false))
		{
			styleId = reader.getListStyle ();
		}
		else if (getEditorView ().wordView.isParagraphSelection (true))
		{
			Style style = document.getStyles ().getStyle (styleId);
			if (style instanceof SpanStyle && ((SpanStyle) style).getLinkStyleId () != -1)
			{
				styleId = ((SpanStyle) style).getLinkStyleId ();
			}
		}
		else
			styleId = -1;

		if (styleId == -1)
		{
			styleId = document.getStyles ().getDefaultParagraphStyleId ();
		}

		// A style the spinner does not list (for example a hidden one) resets the spinner to its
		// first entry.
		if (styleId != -1 && !selectStyleInSpinner (styleId))
		{
			getHeadingSpinner ().setSelectionSilently (0);
		}

		// A font or size of -1 means mixed or unset formatting, so that spinner keeps its current
		// entry.
		int span = props.getIntProperty (SpanProperties.FONT_ID, -1);
		if (span != -1)
		{
			getSpanSpinner ().setSelectionSilently (span);
		}
		int size = props.getIntProperty (SpanProperties.FONT_SIZE, -1);
		if (size != -1)
		{
			int selIndex = FontDialog.findFontSizeIndex (size);
			getSizeSpinner ().setSelectionSilently (selIndex);
		}
	}

	/**
	 * PDF export listener: on success with pdfExportFile set, the exported file is handed to the
	 * print helper as a PDF item.
	 */
	@Override
	public void onFinished (boolean cancelled)
	{
		if (cancelled)
			Toast.makeText (this, R.string.pdf_export_failed, Toast.LENGTH_LONG).show ();
		dismissProgress ();
		closeLoadingView ();

		if (cancelled == false && pdfExportFile != null)
		{
			PrintHelper.printFileItem (this, new LocalFileItem (pdfExportFile, 0), pdfExportFile.getName (),
											 LocalFileItem.getMimeTypeForExtension ("pdf"), true);
		}
		pdfExportFile = null;
	}

	private void dismissProgress ()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss ();
			progressDialog = null;
		}
	}

	/**
	 * Uses the vertical dpi from the default display's metrics.
	 */
	public float getScreenDpi ()
	{
		final DisplayMetrics metrics = new DisplayMetrics ();
		getWindowManager ().getDefaultDisplay ().getMetrics (metrics);
		return metrics.ydpi;
	}

	/**
	 * Begins model task 3; every call must be balanced by resumeLayout, as openFileInEditor is by
	 * onFileReady or cancelOpen and startPdfExport by closeLoadingView.
	 */
	public void pauseLayout ()
	{
		document.beginTask (3);
	}

	public void resumeLayout ()
	{
		document.endTask (3);
	}

	/**
	 * Builds the heading spinner list from span styles, leaving out those whose hidden, invisible
	 * or semihidden property (1204 to 1206) is true and span styles linked to another style. It
	 * also offers the next unused heading level: with "Heading 1" and "Heading 2" listed,
	 * headingLevel becomes 2 and "heading 3" is added if it exists as a paragraph style.
	 */
	private ArrayList<StyleItem> collectHeadingStyles ()
	{
		int headingLevel = 0;
		Styles styles = document.getStyles ();
		int count = styles.getStyleCount ();
		final ArrayList<StyleItem> paragraphStyles = new ArrayList<StyleItem> (count);
		for (int i = 0; i < count; i++)
		{
			Style style = styles.getStyle (i);
			if (style instanceof SpanStyle)
			{
				SpanStyle span = (SpanStyle) style;
				BooleanProperty hidden = (BooleanProperty) span.getProperty (1204);
				BooleanProperty invisible = (BooleanProperty) span.getProperty (1205);
				BooleanProperty semihidden = (BooleanProperty) span.getProperty (1206);
				int linkStyleId = span.getLinkStyleId ();
				if (!(hidden != null && hidden.booleanValue () ||
					invisible != null && invisible.booleanValue () ||
					semihidden != null && semihidden.booleanValue () ||
					linkStyleId != -1 && !(span instanceof ParagraphStyle)))
				{
					StyleItem x = new StyleItem ();
					x._style = span;
					x.styleIndex = i;
					paragraphStyles.add (x);
					String name = span.getName ();
					// Matches names of exactly nine characters such as "Heading 3", whose ninth
					// character gives level 3.
					if (name.length () == 9 && name.toLowerCase ().startsWith ("heading "))
					{
						int level = name.charAt (8) - '0';
						if (level > headingLevel)
							headingLevel = level;
					}
				}
			}
		}
		// Level 9 is the last one, so no "heading 10" is looked up.
		if (headingLevel < 9)
		{
			int i = styles.indexOfStyle ("heading " + (headingLevel + 1));
			// A negative result means the style is absent; index 0 is skipped as well.
			if (i > 0)
			{
				Style style = styles.getStyle (i);
				if (style instanceof ParagraphStyle)
				{
					StyleItem x = new StyleItem ();
					x._style = (SpanStyle) style;
					x.styleIndex = i;
					paragraphStyles.add (x);
				}
			}
		}
		Collections.sort (paragraphStyles, new StyleComparator ());
		return paragraphStyles;
	}

	private void refreshHeadingStyles ()
	{
		ArrayList<StyleItem> styles = collectHeadingStyles ();
		getHeadingSpinner ().setAdapter (new StyleDropDownAdapter (this, document, styles));
	}

	/**
	 * Orders by the integer property 1201 ascending, with styles lacking it placed last as
	 * Integer.MAX_VALUE; equal values fall back to name order. A style with value 1 sorts before
	 * one without the property; two without it compare by name.
	 */
	static class StyleComparator implements Comparator
	{
		public int compareStyles (StyleItem o1, StyleItem o2)
		{
			SpanStyle s1 = o1._style;
			SpanStyle s2 = o2._style;
			IntProperty iss1 = (IntProperty) s1.getProperty (1201);
			IntProperty iss2 = (IntProperty) s2.getProperty (1201);
			int c1 = iss1 == null ? Integer.MAX_VALUE : iss1.getValue ();
			int c2 = iss2 == null ? Integer.MAX_VALUE : iss2.getValue ();
			if (c1 == c2)
				return s1.getName ().compareTo (s2.getName ());
			else
				return c1 < c2 ? -1 : 1;
		}

		@Override
		public int compare (Object o1, Object o2)
		{
			return compareStyles ((StyleItem) o1, (StyleItem) o2);
		}
	}

	/**
	 * Linear search of the adapter for the style index; returns false when no entry matches so the
	 * caller can reset the spinner.
	 */
	private boolean selectStyleInSpinner (int styleIndex)
	{
		SpinnerPro spinner = getHeadingSpinner ();

		StyleDropDownAdapter adapter = (StyleDropDownAdapter) spinner.getAdapter ();

		for (int i = 0; i < adapter.getCount (); i++)
		{
			if (adapter.getItem (i).styleIndex == styleIndex)
			{
				spinner.setSelectionSilently (i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Replays a result stored by onActivityResult while document was null; the load thread calls
	 * this once the model is attached, and the intent is then dropped so it runs only once.
	 */
	private void runPendingActivityResult ()
	{
		if (pendingIntent2 != null && document != null)
		{
			onActivityResult (pendingRequestCode,
							  resultCode,
							  pendingIntent2);
			pendingIntent2 = null;
		}
	}

	/**
	 * The path names a saved model that DocumentLoadThread reopens off the UI thread; the
	 * indeterminate progress bar and edit mode are set up before the thread starts.
	 */
	@Override
	protected void onDocumentPathSet (String path)
	{
		final DocumentLoadThread loader = new DocumentLoadThread (path);
		setProgressIndeterminate (true);
		setSupportProgressBarVisibility (true);
		enterEditMode ();
		loader.start ();
	}

	/**
	 * State 2 is reported as a corrupted file and no listener is added. Otherwise the listener
	 * refreshes the mode and the menu on each change, and posts a title update only when the
	 * unsaved flag flips; the initial title and menu refresh is posted because this method is also
	 * called from worker threads.
	 */
	private void setupDocumentListeners ()
	{
		if (document.getState () == 2)
		{
			ErrorDialogs.reportError (this, new FileCorruptedException (), null, null);
		}
		else
		{
			document.addDocumentListener (new DocumentListener ()
			{
				@Override
				public void onBeforeChange ()
				{
				}

				@Override
				public void onAfterChange ()
				{
					currentMode.onDocumentChanged ();
					updateOptionsMenuAsync ();
					if (document.hasUnsavedChanges () != documentModified)
					{
						new FileOpenTask (WordEditor.this)
						{
							@Override
							protected void doWork ()
							{
								updateTitle ();
							}
						}.postToUiThread ();
					}
				}
			});
			runOnUiThread (new Runnable ()
			{
				@Override
				public void run ()
				{
					updateTitle ();
					updateOptionsMenu ();
				}
			});
		}
	}

	public void updateOptionsMenu ()
	{
		if (optionsMenu != null)
			updateMenuItems (optionsMenu);
	}

	/**
	 * Callable from any thread; the menu is touched only on the UI thread.
	 */
	public void updateOptionsMenuAsync ()
	{
		runOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				updateOptionsMenu ();
			}
		});
	}

	/**
	 * With no running task the toolbar and view are enabled; otherwise they are disabled and the
	 * progress bar shows, indeterminate only when no save-as is in progress and the model state is
	 * not 0. In edit mode without a selection, bit 2 of the flags marks the layout as pending and
	 * keeps the navigation controls disabled.
	 */
	private void refreshLoadingState ()
	{
		int state = document.getRunningTaskFlags ();
		if (state == 0)
		{
			if (currentDocument == null && document.getState () != 0)
				setSupportProgressBarVisibility (false);

			setToolbarEnabled2 (true);
			getEditorView ().setEnabled (true);
		}
		else
		{
			setProgressIndeterminate (currentDocument == null && document.getState () != 0);
			setSupportProgressBarVisibility (true);
			setToolbarEnabled2 (false);
			getEditorView ().setEnabled (false);
		}
		if (currentMode.isInEditMode () && !getEditorView ().wordView.hasSelection ())
		{
			if ((state & 2) != 0)
			{
				getEditorView ().setLayoutPending (true);
				setToolbarEnabled2 (false);
			}
			else
			{
				getEditorView ().setLayoutPending (false);
				setToolbarEnabled2 (true);
			}
		}
		// Spell checking is re-allowed 50 ms later through the handler rather than in this pass.
		_handler.postDelayed (new Runnable ()
		{
			@Override
			public void run ()
			{
				currentMode.setSpellingAllowed (isSaveAllowedForEditor ());
			}
		}, 50L);
		// laid out again once no task (a save, a paste on its thread) holds the document
		if (state == 0)
			getEditorView ().wordView.refresh ();
	}

	/**
	 * Called once the exporter has written the file. If the model has no converter or one the
	 * exporter cannot continue from, the exporter supplies a new one; an importer instead prepares
	 * to import from the new file. The model is then marked saved, the exporter released and
	 * layout resumed, balancing pauseLayout in openFileInEditor; any failure is rethrown
	 * unchecked.
	 */
	@Override
	protected void onFileReady (File file)
	{
		try
		{
			activeConverter.setTargetFile (file);
			Converter converter = document.getConverter ();
			if (converter == null || !activeConverter.isCompatible (converter))
			{
				document.setConverter (activeConverter.createConverter ());
			}
			else if (converter instanceof Importer)
			{
				((Importer) converter).prepareImport (file, document);
			}
			document.markSaved ();
			try
			{
				activeConverter.release ();
			}
			catch (Exception e)
			{
				if (DebugFlags.DEBUG)
					e.printStackTrace ();
			}
			activeConverter = null;
			resumeLayout ();
		}
		catch (Exception e)
		{
			throw new RuntimeException (e);
		}
	}

	/**
	 * Only screens smaller than xlarge switch between the landscape and portrait navigation bars;
	 * other orientation values leave the current bar.
	 */
	public void applyScreenOrientation ()
	{
		Configuration configuration = getResources ().getConfiguration ();
		if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				setToolbarLayout (R.id.navigation_bar_landscape);
			}
			else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				setToolbarLayout (R.id.navigation_bar_portrait);
			}
		}
	}

	/**
	 * The old bar must be hidden while _toolbarLayoutId still points at it, because
	 * hideNavigationBar and showNavigationBar look up their views through that id.
	 */
	private void setToolbarLayout (int layoutId)
	{
		if (isNavigationVisible ())
		{
			hideNavigationBar ();
			_toolbarLayoutId = layoutId;
			showNavigationBar ();
		}
		else
			_toolbarLayoutId = layoutId;
	}

	/**
	 * Undoes a save that will not finish: resumes the layout paused in openFileInEditor, releases
	 * the exporter and hides the progress bar.
	 */
	@Override
	protected void cancelOpen ()
	{
		super.cancelOpen ();
		resumeLayout ();
		if (activeConverter != null)
		{
			try
			{
				activeConverter.release ();
			}
			catch (Exception e)
			{
				if (DebugFlags.DEBUG)
					e.printStackTrace ();
			}
			activeConverter = null;
		}
		hideLoadingIndicator ();
	}

	/**
	 * Only an actual change re-runs applyLayoutMode.
	 */
	void setFullscreen (boolean value)
	{
		if (fullscreen != value)
		{
			fullscreen = value;
			applyLayoutMode ();
		}
	}

	/**
	 * currentDocument set means a save-as or reopen just finished: the written file is put in
	 * place (openCurrentDocument, which also renews the thumbnail). Otherwise this is the first
	 * load, and the UI is set up after the import.
	 */
	@Override
	public void onDocumentReady ()
	{
		if (currentDocument != null)
		{
			openCurrentDocument ();
		}
		else
		{
			final Converter converter = document.getConverter ();
			// A text import remembers its charset so later text dialogs offer it again.
			if (converter instanceof TxtImporter)
			{
				txtCharset = ((TxtImporter) converter).getCharset ();
			}
			new FileOpenTask (this)
			{
				@Override
				protected void doWork ()
				{
					if (converter instanceof ImporterBase && ((ImporterBase) converter)._graphicsCanNotBeLoaded)
					{
						Toast.makeText (
							WordEditor.this,
							R.string.graphics_not_supported,
							Toast.LENGTH_LONG).show ();
					}
					// The temp directory is marked as loaded for the recovery manager before the
					// UI switches to read mode.
					DocumentRecoveryManager.markLoaded (WordEditor.this, tempFiles.getTempDir ().getPath ());
					enterReadMode ();
					currentMode.setSpellingAllowed (isSaveAllowedForEditor ());
					getEditorView ().startSpellCheck ();
					setupSpinners ();
					if (isNewDocument ())
						getEditorView ().showKeyboard ();
					// The selection saved with the recent-file state is applied once and then
					// dropped.
					if (savedState != null)
					{
						getEditorView ().wordView.setSelection (savedState._selStart, savedState._selEnd, true);
						savedState = null;
					}
					runAsyncUpdate ();
				}
			}.postToUiThread ();
		}
		// 10000 is the full progress value; onProgressChanged stops at 9990, so only this call
		// completes the bar.
		progressTask_set (10000);
	}

	private void hideLoadingIndicator ()
	{
		new FileOpenTask (this)
		{
			@Override
			protected void doWork ()
			{
				try
				{
					setSupportProgressBarVisibility (false);
				}
				catch (Throwable t)
				{
					t.printStackTrace ();
				}
			}
		}.postToUiThread ();
	}

	/**
	 * A single task reused for every progress update: each post shows whatever progressValue holds
	 * when it runs, so several posts in a row settle on the last value written.
	 */
	class ProgressUpdater extends FileOpenTask
	{
		public int progressValue;

		public ProgressUpdater ()
		{
			super (WordEditor.this);
		}

		@Override
		protected void doWork ()
		{
			setSupportProgress (progressValue);
		}
	}

	private void progressTask_set (int value)
	{
		ProgressUpdater task = progressTask;
		if (task != null)
		{
			task.progressValue = value;
			task.postToUiThread ();
		}
	}

	@Override
	public void onProgress2 (int progress)
	{
		if (progressDialog != null)
			progressDialog.setProgress (progress);
	}

	@Override
	public void onProgressChanged (int progress)
	{
		// Maps the model's 0 to 1000 scale onto 0 to 9990: 500 becomes 5000, and 1000 or more is
		// clamped to 999, giving 9990.
		progressTask_set ((progress >= 1000 ? 999 : progress) * 10);
	}

	/**
	 * State 0 wakes every thread blocked in onPause on saveLock; the UI refresh is posted because
	 * this listener can be called from worker threads.
	 */
	@Override
	public void onStateChanged (int progress)
	{
		if (progress == 0)
		{
			synchronized (saveLock)
			{
				saveLock.notifyAll ();
			}
		}
		new FileOpenTask (this)
		{
			@Override
			protected void doWork ()
			{
				refreshLoadingState ();
			}
		}.postToUiThread ();
	}

	/**
	 * Dialog 16, asked after a spell-check replace run reached the end. No drops the carried count
	 * and collapses the selection to its start; yes shows progress dialog 15 and starts a second
	 * run from offset 0 in REPLACE_FROM_BEGINNING state, so the counts of both runs are added in
	 * showReplaceConfirmDialog.
	 */
	private Dialog createReplaceAllDialog ()
	{
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder (this);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_NEGATIVE:
					{
						pendingReplaceCount = 0;
						int selStart = getEditorView ().wordView.getSelectionStart ();
						getEditorView ().wordView.setSelection (selStart, selStart, true);
						break;
					}
					case Dialog.BUTTON_POSITIVE:
					{
						showDialog (15);
						replaceState = ReplaceMisspelledState.REPLACE_FROM_BEGINNING;
						getEditorView ().getHelper ().startReplaceAt (0);
						break;
					}
					default:
						assert false;
						break;
				}
			}
		};
		// The message is filled in by onPrepareDialog before each showing.
		builder.setMessage ("");
		builder.setNegativeButton (R.string.no, clickListener);
		builder.setPositiveButton (R.string.yes, clickListener);
		return builder.create ();
	}

	/**
	 * Dialog 9 of the find-and-replace flow. Yes after replace_all_prompt counts matches from the
	 * document start (phase 2), and yes after replace_from_start_prompt replaces every match
	 * (phase 3); each path shows a delayed progress dialog first. No ends the flow.
	 */
	private Dialog createReplaceConfirmDialog ()
	{
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder (this);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_NEGATIVE:
						break;
					case Dialog.BUTTON_POSITIVE:
						new DelayedProgressRunnable ();
						if (replacePhaseResId == R.plurals.replace_all_prompt)
						{
							replacePhase = 2;
							replacePhaseResId = R.plurals.replace_from_start_prompt;
							getEditorView ().wordView.countMatchesFromStart (searchString, searchSequence, searchFlags);
							break;
						}
						if (replacePhaseResId == R.plurals.replace_from_start_prompt)
						{
							replacePhase = 3;
							getEditorView ().wordView.replaceAll (searchString, searchSequence, searchFlags);
							break;
						}
						assert false;
						break;
					default:
						assert false;
						break;
				}
			}
		};
		builder.setMessage ("");
		builder.setNegativeButton (R.string.no, clickListener);
		builder.setPositiveButton (R.string.yes, clickListener);
		return builder.create ();
	}

	/**
	 * Picks the plural form of the current prompt by replaceMatchCount; with 3 matches the "other"
	 * form is filled with 3.
	 */
	private void setReplaceDoneMessage (Dialog dialog)
	{
		String message = getResources ().getQuantityString (replacePhaseResId,
															replaceMatchCount,
															Integer.valueOf (replaceMatchCount));

		((AlertDialog) dialog).setMessage (message);
	}

	/**
	 * Result 0 starts a plain search with the find text and opens the search view; result 1 starts
	 * replace-all by counting matches from the cursor in phase 0, behind a delayed progress
	 * dialog. Other results do nothing.
	 */
	private void handleFindDialog (FindReplaceDialog fd)
	{
		com.fenlerel.office.word.view.View wordView = getEditorView ().wordView;
		switch (fd.getResult ())
		{
			case 0:
				searchSequence = fd.getReplaceText ();
				searchForward = true;
				showFindToolbar ();
				wordView.startSearch (fd.getFindText ().toString (), fd.getFlags (), true);
				break;
			case 1:
				new DelayedProgressRunnable ();
				searchString = fd.getFindText ().toString ();
				searchSequence = fd.getReplaceText ();
				searchFlags = fd.getFlags ();
				replacePhase = 0;
				wordView.countMatches (searchString, searchSequence, searchFlags);
				break;
			default:
				break;
		}
	}

	/**
	 * Recognition and import run on the executor. DOC, DOCX and RTF are saved back in their own
	 * format, while anything unrecognized is treated as text and sends the user to the encoding
	 * dialog on the UI thread instead of importing.
	 */
	private void openDocumentFromUri (final Uri uri, final String originalExtension)
	{
		executor.execute (new Runnable ()
		{
			@Override
			public void run ()
			{
				try
				{
					Recognizer.Format format = Recognizer.recognize (originalExtension, uri.getPath ());
					ImporterBase importer;
					String saveExtension;
					switch (format)
					{
						case DOC:
							importer = new DocImporter ();
							saveExtension = ".doc";
							break;
						case DOCX:
							importer = new DocxImporter ();
							saveExtension = ".docx";
							break;
						case RTF:
							importer = new RtfImporter ();
							saveExtension = ".rtf";
							break;
						case ODT:
							// OpenDocument text is read, and saved back as DOCX.
							importer = new OdtImporter ();
							saveExtension = ".docx";
							break;
						default:
							runOnUiThread (new Runnable ()
							{
								@Override
								public void run ()
								{
									showEncodingDialog ();
								}
							});
							return;
					}
					// The extension a later save uses for this document is recorded before the
					// import starts.
					savedDocument._importerFileType = saveExtension;
					startImport (importer);
				}
				catch (Exception e)
				{
					e.printStackTrace ();
					ErrorDialogs.reportError (WordEditor.this, e, getSourceFile (), getDisplayName ());
				}
			}
		});
	}

	/**
	 * The preview reads the document's data file; this activity's onDismiss then collects the
	 * chosen encoding and starts the text import.
	 */
	private void showEncodingDialog ()
	{
		EncodingDialog encodingDialog = new EncodingDialog (this,
															getString (R.string.text_encoding));
		encodingDialog.show ();
		encodingDialog.setOnDismissListener (this);

		encodingDialog.setPreviewSource (
			new WordEncodingTask (this, new File (savedDocument._dataFilePath)));
	}

	@Override
	public void onUriLoaded (Uri uri)
	{
		openDocumentFromUri (uri, null);
	}

	/**
	 * Shares the "word_settings" preferences and "txt_encoding" key with saveEncoding; null when
	 * nothing was stored.
	 */
	protected String getSavedEncoding ()
	{
		SharedPreferences prefs = getSharedPreferences ("word_settings", MODE_PRIVATE);
		return prefs.getString ("txt_encoding", null);
	}

	protected void saveEncoding (String newEncoding)
	{
		SharedPreferences prefs = getSharedPreferences ("word_settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit ();
		editor.putString ("txt_encoding", newEncoding);
		editor.commit ();
	}

	/**
	 * The save-as dialog is offered only while editing is allowed, which also blocks it during
	 * loading and running tasks.
	 */
	@Override
	public void showOpenDialog ()
	{
		if (isEditingAllowed ())
			super.showOpenDialog ();
	}

	/**
	 * Only a visible navigation bar is updated; without a helper its items are cleared.
	 */
	public void updateNavigationPosition ()
	{
		if (getToolbarContainer ().getVisibility () == View.VISIBLE)
		{
			PageViewController helper = getEditorView ().getHelper ();
			if (helper != null)
			{
				helper.updateCursor (getEditorView ().wordView.getSelectionStart ());
			}
			else
			{
				clearNavigation ();
			}
		}
	}

	/**
	 * Uses the selection start when there is a selection, otherwise the cursor position.
	 */
	public void updateNavigationState ()
	{
		updateNavigationButtons (getEditorView ().wordView.hasSelection () ?
			getEditorView ().wordView.getSelectionStart () :
			getEditorView ().wordView.getCursorPosition ());
	}

	@Override
	public void onDocumentOpened (Uri uri, String originalExtension, String fileName, Uri dirUri)
	{
		openDocumentFromUri (uri, originalExtension);
	}

	/**
	 * Toolbar menu events are ignored until a mode exists.
	 */
	@Override
	public void onMenuItemSelected (MenuItem item)
	{
		if (currentMode != null)
			currentMode.onMenuItem (item.getItemId (), item.isChecked ());
	}

	@Override
	public void onMenuUpdate (MenuBuilder menu)
	{
		if (currentMode != null)
			currentMode.onPopupBuilt (menu);
	}

	/**
	 * Every item of the newly built toolbar menu gets its framed icon.
	 */
	@Override
	public void onMenuCreated (MenuBuilder menu)
	{
		for (int i = 0; i < menu.size (); i++)
		{
			decorateMenuItemIcon (menu, i);
		}
	}

	void openLink (final String link)
	{
		if (link != null)
		{
			handleLinkText (link);
		}
	}

	/**
	 * A leading '#' names a bookmark, so "#intro" jumps to bookmark "intro"; anything else is
	 * opened as a URI by another app, with a toast when none can handle it. An empty string does
	 * nothing.
	 */
	void handleLinkText (CharSequence s)
	{
		if (s.length () > 0)
		{
			if (s.charAt (0) == '#')
			{
				getEditorView ().wordView.goToBookmark (s.subSequence (1, s.length ()).toString ());
			}
			else
			{
				try
				{
					startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse (s.toString ())));
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText (this, R.string.cannot_open_link, Toast.LENGTH_LONG).show ();
				}
			}
		}
	}

	/**
	 * Any failure, not only a missing handler, ends in the short "unavailable" toast.
	 */
	void webSearch (final String query)
	{
		try
		{
			Intent intent = new Intent (Intent.ACTION_WEB_SEARCH);
			intent.putExtra ("query", query);
			startActivity (intent);
		}
		catch (Throwable t)
		{
			Toast.makeText (this, R.string.web_search_unavailable, Toast.LENGTH_SHORT).show ();
		}
	}

	void showHelpLink (final String query)
	{
		Evernote.searchNotes (this, query);
	}

	/**
	 * Dictionaries are enumerated asynchronously. With a default one set, the query opens there
	 * directly; otherwise a chooser lists the installed dictionaries, with a built-in dictionary
	 * entry put first when absent (marked "showAd" when its package is not installed) and a "more
	 * dictionaries" entry last.
	 */
	void lookupDictionary (final String query)
	{
		DictionaryConfiguration.enumerateDictionaries (this, new DictionaryConfiguration.DictionariesCallback ()
		{
			@Override
			public void onDictionariesLoaded (ArrayList<DictionaryConfiguration.DictionaryDescriptor> dictionaries)
			{
				if (dictionaries == null)
					dictionaries = new ArrayList<DictionaryConfiguration.DictionaryDescriptor> (2);
				int default_ = WordPreferences.findDefaultDictionaryIndex (WordEditor.this, dictionaries);
				if (default_ != -1)
				{
					// Found default dictionary in the list of installed dicts
					openDictionary (dictionaries.get (default_), query);
				}
				else
				{
					if (DictionaryConfiguration.findDictionaryIndexByPackagePrefix (dictionaries,
						"com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish", null) == -1)
					{
						dictionaries.add (0,
										new DictionaryConfiguration.DictionaryDescriptor (
											"com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office",
											DictionaryConfiguration.isPackageInstalled (WordEditor.this,
												"com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office") ? "" : "showAd",
											getString (R.string.oxford_dictionary),
											R.drawable.dictionary_oxford));
					}
					dictionaries.add (new DictionaryConfiguration.DictionaryDescriptor ("com.fenlerel.office", "dicts_ad",
																					  getString (R.string.more_dictionaries), R.drawable.dictionary_more));
					final ArrayList<DictionaryConfiguration.DictionaryDescriptor> chooserDictionaries = dictionaries;
					new DictionaryChooserDialog (WordEditor.this, dictionaries, new DialogInterface.OnClickListener ()
					{
						@Override
						public void onClick (DialogInterface dialog, int which)
						{
							// The last entry is the appended "more dictionaries" item, which opens
							// the dictionary store.
							if (which == chooserDictionaries.size () - 1)
							{
								openDictionaryStore ();
							}
							else if ("com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office".equals (chooserDictionaries.get (which)._package) &&
								"showAd".equals (chooserDictionaries.get (which)._id))
							{
								WordPreferences.openDictionaryPage (WordEditor.this, "dict_chooser");
							}
							else
							{
								openDictionary (chooserDictionaries.get (which), query);
							}
						}
					}).show ();
				}
			}
		});
	}

	private void openDictionaryStore ()
	{
		startActivity (IntentEntry.createIntent (Uri.parse (DictionaryConfiguration.getDictionaryUrl (this))));
	}

	/**
	 * The query is URI-encoded into "msdict:" + id + "?variants&txt=": id "en" and query "big cat"
	 * give "msdict:en?variants&txt=big%20cat", sent to the fixed article activity of the
	 * dictionary's package.
	 */
	private void openDictionary (DictionaryConfiguration.DictionaryDescriptor dict, String query)
	{
		assert dict != null;
		Intent intent = new Intent ("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
			Uri.parse ("msdict:" + dict._id + "?variants&txt=" + Uri.encode (query)));
		intent.setClassName (dict._package, "com.fenlerel.msdict.viewer.ArticleActivity");

		try
		{
			startActivity (intent);
		}
		catch (ActivityNotFoundException e)
		{
			ErrorDialogs.showActivityError (this, e);
		}
	}

	void showRangeListDialog ()
	{
		new RangesListDialog (this).show ();
	}

	/**
	 * Called when a spell-check replace run ends. After a run from the cursor, the count is
	 * carried over and dialog 16 asks whether to continue from the start; after the second run or
	 * a cancel, the carried count and this run's count are added and shown. Example: 4 replaced to
	 * the end, then 2 from the start, toast shows 6.
	 */
	public void showReplaceConfirmDialog (int replaceCount, int selTo)
	{
		dismissDialog (15);
		getEditorView ().wordView.setSelection (selTo, selTo, true);
		clearNavigation ();
		switch (replaceState)
		{
			case REPLACE_FROM_BEGINNING:
			case REPLACE_CANCELED:
				pendingReplaceCount += replaceCount;
				showReplacedCount (pendingReplaceCount);
				pendingReplaceCount = 0;
				break;
			case REPLACE_TO_END:
				pendingReplaceCount = replaceCount;
				showDialog (16);
				break;
			default:
				break;
		}
	}

	private void openHelp ()
	{
		startActivity (HelpLinks.createHelpIntent (this, "DocumentEditor.html"));
	}

	/**
	 * Marks that finish must launch a new document, then goes through the normal close path, which
	 * may first ask about unsaved changes.
	 */
	private void createNewDocument ()
	{
		saveOnFinish = true;
		setNavigationVisible (false);
	}

	/**
	 * Does nothing if read mode is already current. Otherwise clears any search, leaves
	 * fullscreen, disables the previous controller, creates the read controller on first use, and
	 * makes it the view's callback before enabling it.
	 */
	private void enterReadMode ()
	{
		if (currentMode == null || currentMode != readMode)
		{
			setFullscreenMode (false);
			getEditorView ().wordView.clearSearch ();
			setFullscreen (false);
			if (currentMode != null)
				currentMode.disable ();
			if (readMode == null)
			{
				readMode = new WordTouchController2 (this, null, getEditorView ());
				readMode.setEditable (true);
			}
			currentMode = readMode;
			getEditorView ().setCallback (currentMode);
			currentMode.enable ();
			getToolbar ().update ();
			refreshOptionsMenu ();
		}
	}

	public void refreshToolbar ()
	{
		getToolbar ().update ();
	}

	/**
	 * Runs on a worker thread. A new model gets the importer as its converter and this activity as
	 * status listener and is attached to the view; view mode and zoom from the recent-file state
	 * are applied on the UI thread; the importer then detects the format of the data file and
	 * starts importing. Any failure is reported and clears the converter.
	 */
	protected void startImport (Importer importer)
	{
		try
		{
			document = new DocumentModelImpl (tempFiles,
					new EditorContext (this), true);
			setupDocumentListeners ();
			document.setConverter (importer);
			document.setStatusListener (this);
			ElementRangeSink doc = document.getTextDocument ();
			getEditorView ().setDocument ((TextDocument) doc, document);
			Object state = loadRecentState ();
			if (state != null && state instanceof DocumentState)
			{
				savedState = (DocumentState) state;
			}
			runOnUiThread (new Runnable ()
			{
				@Override
				public void run ()
				{
					enterEditMode ();
					showLoadingIndicator ();

					if (savedState != null)
					{
						if (savedState._inPageView)
						{
							getEditorView ().switchToPageView ();
						}
						else
						{
							getEditorView ().switchToPageLayout ();
						}
						getEditorView ().setZoom (savedState._zoom);
					}
				}
			});
			importer.detectFormat (new File (savedDocument._dataFilePath));
			importer.startImport (tempFiles, document.getHelper (), this);
		}
		catch (Exception pe)
		{
			pe.printStackTrace ();
			ErrorDialogs.reportError (this, pe, getSourceFile (),
									   getDisplayName ());
			if (document != null)
				document.setConverter (null);
		}
	}

	private void showLoadingIndicator ()
	{
		try
		{
			setProgressIndeterminate (false);
			setSupportProgressBarVisibility (true);
		}
		catch (Throwable t)
		{
			t.printStackTrace ();
		}
	}

	/**
	 * The import runs on the executor because startImport does its work on the calling thread.
	 */
	private void importTextAsync (final String charset)
	{
		executor.execute (new Runnable ()
		{
			@Override
			public void run ()
			{
				startImport (new TxtImporter (charset));
			}
		});
	}

	/**
	 * The dialog starts with the model's current password; onDismiss applies the result.
	 */
	private void showPasswordDialog ()
	{
		PasswordConfirmDialog dlg = new PasswordConfirmDialog (this);
		dlg.setOnDismissListener (this);
		dlg.show ();
		dlg.setInitialPassword (document.getPassword ());
	}

	/**
	 * Like enterReadMode, but also drops the stored replacement text, and leaves fullscreen only
	 * after the new controller is enabled.
	 */
	private void enterEditMode ()
	{
		if (currentMode == null || currentMode != editMode)
		{
			searchSequence = null;
			getEditorView ().wordView.clearSearch ();
			if (currentMode != null)
				currentMode.disable ();
			if (editMode == null)
			{
				editMode = new WordTouchController (this, null, getEditorView ());
			}
			currentMode = editMode;
			getEditorView ().setCallback (currentMode);
			currentMode.enable ();
			setFullscreenMode (false);
			getToolbar ().update ();
			refreshOptionsMenu ();
		}
	}

	/**
	 * Fills the three format spinners. Each font entry sets the same font index for all four font
	 * id properties, so picking font 3 sets font 3 for every script category; the size spinner
	 * starts at entry 4.
	 */
	void setupSpinners ()
	{
		ArrayList<StyleItem> styles = collectHeadingStyles ();
		Spinner spinner = getHeadingSpinner ();
		spinner.setAdapter (new StyleDropDownAdapter (this, document, styles));
		spinner.setOnItemSelectedListener (new HeadingSelectionListener ());

		int spansCount = document.getFontCount ();
		ArrayList<ElementProperties> spans = new ArrayList<ElementProperties> (spansCount);
		for (int i = 0; i < spansCount; i++)
		{
			HashMapElementProperties props = new HashMapElementProperties ();
			// A single properties object per font, used both as the preview in the adapter and as
			// the change applied by FontSelectionListener.
			props.setProperty (SpanProperties.FONT_ID, IntProperty.valueOf (i));
			props.setProperty (SpanProperties.FONT_ID_EAST_ASIAN, IntProperty.valueOf (i));
			props.setProperty (SpanProperties.FONT_ID_COMPLEX, IntProperty.valueOf (i));
			props.setProperty (SpanProperties.FONT_ID_OTHER, IntProperty.valueOf (i));
			spans.add (props);
		}
		Spinner spanSpinner = getSpanSpinner ();
		spanSpinner.setAdapter (new FontPreviewAdapter (this, document, spans));
		spanSpinner.setOnItemSelectedListener (new FontSelectionListener ());

		Spinner sizeSpinner = getSizeSpinner ();
		sizeSpinner.setAdapter (new ArrayAdapter (this, R.layout.spinner_item,
												  R.id.spinner_text, FontDialog.fontSizeLabels));
		sizeSpinner.setSelection (4);
		sizeSpinner.setOnItemSelectedListener (new SpacingSelectionListener ());
	}

	/**
	 * Ignored in fullscreen, where the layout is already fixed.
	 */
	public void setTwoPaneLayout (boolean value)
	{
		if (!fullscreen && twoPaneLayout != value)
		{
			twoPaneLayout = value;
			applyLayoutMode ();
		}
	}

	/**
	 * The same query again steps to the next match, a new one starts a search with flags 2; either
	 * way repeatSearch will replace forward.
	 */
	@Override
	public void onFind (String query)
	{
		if (query == null || !getEditorView ().wordView.canSearch ())
			return;
		// do action only if query changed
		String oldQuery = getEditorView ().wordView.getSearchText ();
		if (oldQuery != null && query.compareTo (oldQuery) == 0)
		{
			getEditorView ().wordView.findNext ();
			searchForward = true;
		}
		else
		{
			getEditorView ().wordView.startSearch (query, 2, true);
			searchForward = true;
		}
	}

	/**
	 * The same query steps to the previous match; a new one starts a search, and the direction is
	 * set to backward so repeatSearch replaces the previous match.
	 */
	@Override
	public void onReplace (String query)
	{
		if (query == null || !getEditorView ().wordView.canSearch ())
			return;
		String oldQuery = getEditorView ().wordView.getSearchText ();
		if (oldQuery != null && query.compareTo (oldQuery) == 0)
		{
			getEditorView ().wordView.findPrevious ();
			searchForward = false;
		}
		else
		{
			getEditorView ().wordView.startSearch (query, 2, true);
			searchForward = false;
		}
	}

	public void onSearchOptions ()
	{
		releaseToolbar ();
		getEditorView ().wordView.clearSearch ();
		showDialog (8);
	}

	public void findNext ()
	{
		if (getEditorView ().wordView.canSearch ())
		{
			getEditorView ().wordView.findNext ();
			searchForward = true;
		}
	}

	public void findPrevious ()
	{
		if (getEditorView ().wordView.canSearch ())
		{
			getEditorView ().wordView.findPrevious ();
			searchForward = false;
		}
	}

	/**
	 * Replaces in the direction of the last search step, using the replacement text from the find
	 * dialog.
	 */
	public void repeatSearch ()
	{
		com.fenlerel.office.word.view.View wordView = getEditorView ().wordView;
		if (searchForward)
		{
			wordView.replaceNext (searchSequence);
		}
		else
		{
			wordView.replacePrevious (searchSequence);
		}
	}

	/**
	 * Closes the search action view if one is open and clears the search highlight; in edit mode
	 * the keyboard is hidden as well.
	 */
	public void releaseToolbar ()
	{
		if (toolbarToken != null)
		{
			VersionCompatibilityUtils.getInstance ().finishActionMode (toolbarToken);
			toolbarToken = null;
		}
		getEditorView ().wordView.clearSearch ();
		if (currentMode == editMode)
			getEditorView ().hideKeyboard ();
	}

	/**
	 * Needs a helper; without one nothing opens. The click listeners wired here are removed again
	 * in hideNavigationBar, stale items are cleared before the helper's onShown refills them, and
	 * the layout is recomputed because a visible bar hides the format panel.
	 */
	public void showNavigationBar ()
	{
		if (getEditorView ().getHelper () != null)
		{
			VersionCompatibilityUtils.getInstance ().hideKeyboard (getEditorView (), this);
			getToolbarContainer ().setVisibility (View.VISIBLE);
			getPrevButton ().setOnClickListener (this);
			getNextButton ().setOnClickListener (this);
			getReplaceButton ().setOnClickListener (this);
			getReplaceAllButton ().setOnClickListener (this);
			getCloseButton ().setOnClickListener (this);
			clearNavigation ();
			PageViewController helper = getEditorView ().getHelper ();
			if (helper != null)
				helper.onShown ();
			applyLayoutMode ();
		}
	}

	/**
	 * Incrementing progressCount cancels a pending delayed progress dialog; the count is added to
	 * the running total before the toast.
	 */
	@Override
	public void onReplaceFinished (int count, int selStart, int selEnd)
	{
		progressCount++;
		if (searchProgressShown)
			dismissDialog (14);
		replacedTotal += count;
		Toast.makeText (this, getResources ().getQuantityString (R.plurals.replaced_count,
															   replacedTotal,
															   Integer.valueOf (replacedTotal)), Toast.LENGTH_LONG).show ();
		getEditorView ().wordView.setSelection (selStart, selEnd, true);
	}

	@Override
	public void onDimensionsChanged (int rows, int columns)
	{
		getEditorView ().wordView.commitInlineText ();
		getEditorView ().wordView.insertTable (rows, columns);
	}

	/**
	 * Posted to the UI thread so worker threads can move the selection and scroll to it.
	 */
	public void setSelectionAsync (final int selStart, final int selEnd)
	{
		runOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				WordEditorView editorView = getEditorView ();
				editorView.wordView.setSelection (selStart, selEnd, true);
				editorView.wordView.scrollToCursor ();
			}
		});
	}

	public void showReplacedCount (int count)
	{
		Toast.makeText (this, getResources ().getQuantityString (R.plurals.replaced_count,
																 pendingReplaceCount,
																 Integer.valueOf (pendingReplaceCount)), Toast.LENGTH_LONG).show ();
	}

	/**
	 * Drives the replace-all flow by phase. Phase 0 with count 0 or more asks dialog 9 with the
	 * replace_all_prompt; a negative count instead restarts counting from the document start as
	 * phase 1, which asks with replace_from_start_prompt. Phase 2 asks again with the count from
	 * the start, and phase 3 reports the replacements.
	 */
	@Override
	public void onFindResult (int count, int selStart, int selEnd)
	{
		progressCount++;
		if (searchProgressShown)
			dismissDialog (14);
		switch (replacePhase)
		{
			case 0:
				if (count >= 0)
				{
					getEditorView ().wordView.setSelection (selStart, selEnd, true);
					replaceMatchCount = count;
					replacedTotal = count;
					replacePhaseResId = R.plurals.replace_all_prompt;
					showDialog (9);
					break;
				}
				new DelayedProgressRunnable ();
				replacePhase = 1;
				getEditorView ().wordView.countMatchesFromStart (searchString, searchSequence, searchFlags);
				break;
			case 1:
				getEditorView ().wordView.setSelection (selStart, selEnd, true);
				replaceMatchCount = count;
				replacedTotal = count;
				replacePhaseResId = R.plurals.replace_from_start_prompt;
				showDialog (9);
				break;
			case 2:
				getEditorView ().wordView.setSelection (selStart, selEnd, true);
				replaceMatchCount = count;
				replacedTotal += replaceMatchCount;
				showDialog (9);
				break;
			case 3:
				getEditorView ().wordView.setSelection (selStart, selEnd, true);
				// the counts that the questions showed are matches, not replacements: replaceAll's are
				replacedTotal = count;
				Toast.makeText (WordEditor.this, getResources ().getQuantityString (R.plurals.replaced_count,
																					replacedTotal,
																					Integer.valueOf (replacedTotal)), Toast.LENGTH_LONG).show ();
				break;
			default:
				// Should not happen
				assert false;
				break;
		}
	}

	/**
	 * Only a failed search shows the toast, placed near the top of the screen.
	 */
	private void showSearchToast (boolean notFound)
	{
		Toast toast = null;
		if (toastRef != null)
			toast = toastRef.get ();
		if (notFound)
		{
			if (toast == null)
			{
				toast = Toast.makeText (this, R.string.search_not_found, Toast.LENGTH_SHORT);
				toast.setGravity (Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
				toastRef = new WeakReference<Toast> (toast);
			}
			toast.show ();
		}
	}

	@Override
	public void onSearchFinished (boolean found)
	{
		progressCount++;
		if (searchProgressShown)
			dismissDialog (14);
		showSearchToast (!found);
	}

	@Override
	public void onPageLoaded (int page)
	{
	}

	@Override
	public void onZoomChanged (float zoom)
	{
	}

	@Override
	public void onLayoutChanged ()
	{
	}

	@Override
	public void beforeTextChanged (CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * Called as the search view's text changes: non-empty text starts a new search with flags 2,
	 * and empty text stops the search and collapses the selection to its start. Exceptions are
	 * swallowed.
	 */
	@Override
	public void afterTextChanged (Editable s)
	{
		try
		{
			boolean hasText = s != null && s.length () > 0;
			if (hasText)
			{
				if (s != null)
				{
					getEditorView ().wordView.startSearch (s.toString (), 2, true);
					searchForward = true;
				}
			}
			else
			{
				getEditorView ().wordView.stopSearch ();
				int selStart = getEditorView ().wordView.getSelectionStart ();
				getEditorView ().wordView.setSelection (selStart, selStart, false);
			}
		}
		catch (Throwable t)
		{
		}
	}

	@Override
	public void onTextChanged (CharSequence s, int start, int before, int count)
	{
	}

	public void refreshOptionsMenu ()
	{
		if (optionsMenu != null)
			onPrepareOptionsMenu (optionsMenu);
	}

	@Override
	public boolean isFullscreen ()
	{
		return fullscreen;
	}

	public boolean isTwoPaneLayout ()
	{
		return twoPaneLayout;
	}

	@Override
	protected void openUriInEditor (Uri uri, boolean replaceExisting)
	{
		// An account entry's segment carries its name, then its server id
		final String name = ("account".equals (uri.getScheme ()) ? com.fenlerel.office.onlineDocs.OnlineDocsUtils.getFileName (uri)
			: uri.getLastPathSegment ()).toLowerCase ();

		// Text and log files first ask for an encoding, offering the last text charset; RTF shows
		// its own confirmation without a charset; everything else goes straight to the importer.
		if (name.endsWith (".txt"))
		{
			new TextEncodingDialog (this,
				R.string.txt_open_title,
				R.string.txt_open_message, "", txtCharset, replaceExisting,
				new TxtConfirmListener (uri, replaceExisting, ".txt"));
		}
		else if (name.endsWith (".log"))
		{
			new TextEncodingDialog (this,
				R.string.txt_open_title,
				R.string.txt_open_message, "", txtCharset, replaceExisting,
				new TxtConfirmListener (uri, replaceExisting, ".log"));
		}
		else if (name.endsWith (".rtf"))
		{
			new TextEncodingDialog (this, R.string.rtf_open_title,
				R.string.rtf_open_message, "", null, false,
				new RtfConfirmListener (uri, replaceExisting));
		}
		else
			openWithImporter (uri, (String) null, replaceExisting);
	}

	/**
	 * Writes the document for save-as. The model is flushed first, then the exporter is chosen by
	 * the extension, ignoring case, so ".DOCX" matches; DOCM and DOTX are written by the DOCX
	 * exporter, DOT by the DOC one. Layout stays paused until onFileReady; an unknown extension
	 * cancels the open instead.
	 */
	@Override
	protected void openFileInEditor (File file,
									 String originalExtension, String charSet)
	{
		document.flush ();
		Exporter exporter = null;
		if (".docx".equalsIgnoreCase (originalExtension) ||
			".docm".equalsIgnoreCase (originalExtension) ||
			".dotx".equalsIgnoreCase (originalExtension))
			exporter = new DocxExporter (imageCache);
		else if (".doc".equalsIgnoreCase (originalExtension) ||
			".dot".equalsIgnoreCase (originalExtension))
		{
			exporter = new DocExporter (imageCache);
		}
		else if (".txt".equalsIgnoreCase (originalExtension) ||
				 ".log".equalsIgnoreCase (originalExtension))
		{
			txtCharset = charSet;
			exporter = new PlainTextExporter (charSet);
		}
		else if (".rtf".equalsIgnoreCase (originalExtension))
		{
			exporter = new RtfWriter ();
		}
		if (exporter != null)
		{
			activeConverter = exporter;
			pauseLayout ();
			activeConverter.export (file, document, tempFiles, document.getConverter (),
				this);
		}
		else
		{
			cancelOpen ();
		}
	}

	/**
	 * Request code 0, which onActivityResult passes to importPictureStream.
	 */
	public void pickImage (PictureCallback callback)
	{
		this.pendingPictureCallback = callback;
		Intent intent = new Intent (Intent.ACTION_GET_CONTENT);
		intent.addCategory (Intent.CATEGORY_OPENABLE);
		intent.setType ("image/*");
		startActivityForResult (intent, 0);
	}

	/**
	 * Remembers the path ImagePicker chose, because onActivityResult for request code 3 reads the
	 * captured picture from that path.
	 */
	public void captureImage (PictureCallback callback)
	{
		this.pendingPictureCallback = callback;
		imageCapture.setTempFiles (tempFiles);
		capturedPicturePath = imageCapture.getFilePath ();
	}

	/**
	 * A result arriving before the model exists is stored and replayed later. Otherwise codes 0
	 * and 3 load a picture for the pending callback, 1 writes the selected picture to the returned
	 * URI, and 1001 exports a PDF there. The callback is dropped after every result, cancelled
	 * ones included.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (document == null)
		{
			storePendingResult (requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult (requestCode, resultCode, data);
			if (resultCode != RESULT_CANCELED)
			{
				switch (requestCode)
				{
					case 0:
						if (pendingPictureCallback != null)
							importPictureStream (data.getData (), pendingPictureCallback);
						break;
					case 1:
						insertPictureFromUri (data.getData ());
						break;
					case 3:
						if (pendingPictureCallback != null)
							insertCapturedPicture ();
						break;
					case 1001:
						startPdfExport (data.getData ());
						break;
					default:
						break;
				}
			}
			pendingPictureCallback = null;
		}
	}

	private void storePendingResult (int requestCode, int resultCode, Intent data)
	{
		pendingRequestCode = requestCode;
		this.resultCode = resultCode;
		pendingIntent2 = data;
	}

	/**
	 * Layout is paused for the whole export and resumed in closeLoadingView. The view switches to
	 * page view if needed, and pendingReload makes onPause skip its wait meanwhile.
	 */
	protected void startPdfExport (Uri newUri)
	{
		pendingReload = true;
		pauseLayout ();
		WordEditorView editorView = getEditorView ();
		if (!editorView.isPageView ())
		{
			editorView.switchToPageView ();
			pendingPageView = true;
		}
		((PageView) editorView.wordView).startPdfExport (newUri, this);
		showProgressDialog (FileUtils.getFileName (newUri.getPath ()));
	}

	/**
	 * Cancelling the dialog ends the export the same way onFinished does, through
	 * closeLoadingView.
	 */
	private void showProgressDialog (String title)
	{
		PercentProgressDialog dialog = new PercentProgressDialog (this, title);
		dialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
		{
			@Override
			public void onCancel (DialogInterface dialog)
			{
				closeLoadingView ();
				progressDialog = null;
			}
		});
		progressDialog = dialog;
		dialog.show ();
	}

	/**
	 * The do-while(false) lets each failed step exit with break. The image of the selected graphic
	 * is copied to the URI's local file, or to a temp file for other schemes; a file URI then
	 * shows a toast, and an account URI uploads the copy.
	 */
	private void insertPictureFromUri (Uri uri)
	{
		do
		{
			if (uri == null)
				break;
			File destFile = null;
			try
			{
				if (uri.toString ().startsWith ("file://"))
				{
					String path = uri.getPath ();
					if (path != null)
						destFile = FileUtils.getFile (path);
				}
				else
					destFile = TempFiles.createTempFile (this, "content", ".tmp");
			}
			catch (Exception ioe)
			{
				if (DebugFlags.DEBUG)
					ioe.printStackTrace ();
			}
			if (destFile == null)
				break;
			int graphicId = getEditorView ().wordView.getSelectedGraphicId ();
			DrawingLayout drawing = graphicId < 0 ? null : document.getGraphic (graphicId);
			if (drawing == null)
				break;
			int id = drawing.getShapeId ();
			IImageSource imageSource = document.acquireImageSource (id);
			OutputStream os = null;
			try
			{
				os = new FileOutputStream (destFile);
				FileUtils.copy (imageSource.openStream (), os);
			}
			catch (Throwable t)
			{
				if (DebugFlags.DEBUG)
					t.printStackTrace ();
				ErrorDialogs.showActivityError (this, t);
				break;
			}
			finally
			{
				if (os != null)
				{
					try
					{
						os.close ();
					}
					catch (IOException e)
					{
					}
				}
				// Released in finally, so the image source is handed back whether or not the copy
				// succeeded.
				document.releaseImageSource (id);
			}
			if (uri.toString ().startsWith ("file://"))
			{
				runOnUiThread (new Runnable ()
				{
					@Override
					public void run ()
					{
						Toast toast = Toast.makeText (WordEditor.this, R.string.picture_saved, Toast.LENGTH_SHORT);
						toast.setGravity (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 30);
						toast.show ();
					}
				});
			}
			else if (uri.toString ().startsWith ("account://"))
			{
				try
				{
					AccountFileHelper.uploadFile (this, uri, null, destFile, false);
				}
				catch (Throwable t)
				{
					ErrorDialogs.showActivityError (this, t);
				}
			}
		}
		while (false);
	}

	/**
	 * Copies the picked content into a new temp file in 8 KB chunks and hands it to the pending
	 * callback. The MIME type comes from the content resolver or, when that returns null, from the
	 * last path segment's extension. Running out of memory shows an error dialog; any other
	 * failure shows the "picture load failed" toast.
	 */
	private void importPictureStream (Uri uri, PictureCallback callback)
	{
		byte [] buffer;
		try
		{
			buffer = new byte [8192];
		}
		catch (Throwable e)
		{
			ErrorDialogs.showActivityError (this, e);
			return;
		}
		try
		{
			File tempFile = tempFiles.createTempFile ();
			String pictureType;
			InputStream is = null;
			RandomAccessFile ras = null;
			try
			{
				ContentResolver cr = getContentResolver ();
				pictureType = cr.getType (uri);
				if (pictureType == null)
					pictureType = LocalFileItem.getMimeTypeForExtension (LocalFileItem.extractExtension (uri.getLastPathSegment ()));
				is = cr.openInputStream (uri);
				ras = new RandomAccessFile (tempFile, "rw");
				int read;
				while ((read = is.read (buffer)) != -1)
					ras.write (buffer, 0, read);
			}
			finally
			{
				if (ras != null)
					ras.close ();
				if (is != null)
					is.close ();
			}
			pendingPictureCallback.onPictureSelected (tempFile, pictureType);
		}
		catch (OutOfMemoryError e)
		{
			ErrorDialogs.showActivityError (this, e);
		}
		catch (Throwable e)
		{
			e.printStackTrace ();
			Toast.makeText (this, R.string.picture_load_failed, Toast.LENGTH_LONG).show ();
		}
	}

	/**
	 * The captured picture is passed on as a JPEG file from the stored path; a null path does
	 * nothing.
	 */
	private void insertCapturedPicture ()
	{
		try
		{
			String pictureName = capturedPicturePath;
			if (pictureName != null)
			{
				File f = new File (pictureName);
				String pictureType = LocalFileItem.getMimeTypeForExtension ("jpeg");
				pendingPictureCallback.onPictureSelected (f, pictureType);
			}
		}
		catch (OutOfMemoryError e)
		{
			ErrorDialogs.showActivityError (this, e);
		}
		catch (Throwable e)
		{
			e.printStackTrace ();
			Toast.makeText (this, R.string.picture_load_failed, Toast.LENGTH_LONG).show ();
		}
	}

	/**
	 * Layers each icon over a frame. The two dropdown items get a third layer, an empty
	 * transparent bitmap at least as large as the frame and insetRect's right and bottom values;
	 * the two toggle items get the selected frame, and the plain-icon item keeps its icon
	 * unchanged.
	 */
	private final void decorateMenuItemIcon (android.view.Menu menu, int index)
	{
		final Drawable singleFrame = getResources ().getDrawable (R.drawable.menu_item_frame);
		MenuItem menuItem = menu.getItem (index);
		Drawable menuIcon = menuItem.getIcon ();
		Drawable decor;
		if (menuIcon instanceof BitmapDrawable)
			((BitmapDrawable) menuIcon).setGravity (Gravity.CENTER);
		if (menuItem.getItemId () == R.id.menu_dropdown_first ||
			menuItem.getItemId () == R.id.menu_dropdown_second)
		{
			int frame1Width = singleFrame.getIntrinsicWidth ();
			int frame1Height = singleFrame.getIntrinsicHeight ();
			Bitmap icon = Bitmap.createBitmap (
				Math.max (frame1Width, insetRect.right),
				Math.max (frame1Height, insetRect.bottom),
				Bitmap.Config.ARGB_8888);
			final Drawable singleFrame2 = new BitmapDrawable (icon);
			LayerDrawable resultIcon = new LayerDrawable (new Drawable[]{
				singleFrame,
				menuIcon,
				singleFrame2,
			});
			menuItem.setIcon (resultIcon);
		}
		else if (menuItem.getItemId () != R.id.menu_plain_icon)
		{
			if (menuItem.getItemId () == R.id.menu_toggle_first ||
				menuItem.getItemId () == R.id.menu_toggle_second)
			{
				decor = getResources ().getDrawable (R.drawable.menu_item_frame_selected);
			}
			else
				decor = singleFrame;
			LayerDrawable resultIcon = new LayerDrawable (new Drawable[]{
				decor,
				menuIcon,
			});
			menuItem.setIcon (resultIcon);
		}
	}

	/**
	 * Reopens a saved model off the UI thread. While recovering, the password is checked first,
	 * which can block on PasswordPrompt. An existing converter reopens the data file, or is
	 * dropped when there is no path. The model is then attached, given the saved state and put in
	 * read mode on the UI thread.
	 */
	class DocumentLoadThread extends Thread
	{
		private DocumentModelImpl loadedDocument;
		private String filePath;

		private DocumentLoadThread (String filePath)
		{
			this.filePath = filePath;
		}

		@Override
		public void run ()
		{
			try
			{
				loadedDocument = new DocumentModelImpl (tempFiles,
						new EditorContext (WordEditor.this), true);

				runOnUiThread (new Runnable ()
				{
					@Override
					public void run ()
					{
						showLoadingIndicator ();
					}
				});
				if (recoveringDocument)
				{
					loadedDocument.checkPassword (WordEditor.this);
				}
				loadedDocument.setStatusListener (WordEditor.this);
				Converter converter = loadedDocument.getConverter ();
				if (converter != null)
				{
					if (filePath != null)
					{
						converter.reopen (new File (filePath), loadedDocument);
					}
					else
					{
						loadedDocument.setConverter (null);
					}
				}

				new FileOpenTask (WordEditor.this)
				{
					@Override
					protected void doWork ()
					{
						document = loadedDocument;
						setupDocumentListeners ();
						ElementRangeSink doc = document.getTextDocument ();
						getEditorView ().setDocument (
								(TextDocument) doc,
								document);
						document.setState (1);
						setSupportProgressBarVisibility (false);
						setupSpinners ();
						enterReadMode ();
						restoreSavedState ();
						if (currentMode != null)
						{
							currentMode.setSpellingAllowed (isSaveAllowedForEditor ());
						}
						runPendingActivityResult ();
						if (WordPreferences.isSpellcheckAvailable (WordEditor.this) &&
							WordPreferences.isSpellcheckEnabled (WordEditor.this))
							getEditorView ().startSpellCheck ();
					}
				}.postToUiThread ();
			}
			catch (TempFilesManagerDeadException e)
			{
				// The temp file store is gone, so the model is abandoned without an error dialog.
				if (loadedDocument != null)
					loadedDocument.setConverter (null);
			}
			catch (OldStateFileException e)
			{
				// A state file too old to reopen is imported again from the data file instead.
				openDocumentFromUri (Uri.fromFile (new File (filePath)), null);
			}
			catch (Throwable e)
			{
				ErrorDialogs.reportError (WordEditor.this, e, getSourceFile (), getDisplayName ());
				if (loadedDocument != null)
					loadedDocument.setConverter (null);
			}
		}
	}

	/**
	 * Restores search direction, page or flow view, and selection from the bundle kept by
	 * restoreFromBundle; a bundle without "page_view" leaves the current view mode.
	 */
	private void restoreSavedState ()
	{
		if (savedBundle != null)
		{
			searchForward = savedBundle.getBoolean ("last_search_forward");
			if (savedBundle.containsKey ("page_view"))
			{
				if (savedBundle.getBoolean ("page_view"))
					getEditorView ().switchToPageView ();
				else
					getEditorView ().switchToPageLayout ();
			}
			Serializable viewState = savedBundle.getSerializable ("view_state");
			if (viewState != null)
				getEditorView ().wordView.restoreState (viewState);
		}
	}

	/**
	 * An "assets" URI opens a bundled document directly; any other URI records its directory. The
	 * new model is built on the executor, with its style set updated there, and is attached and
	 * put in read mode, with the keyboard shown, on the UI thread.
	 */
	private void openNewDocument ()
	{
		Uri uri = getIntent ().getData ();
		if (uri != null)
		{
			if (uri.getScheme ().equals ("assets"))
			{
				openDocument (uri, null, tempFiles);
				return;
			}
			setDirectory (uri.toString ());
		}
		executor.execute (new Runnable ()
		{
			@Override
			public void run ()
			{
				try
				{
					document = new DocumentModelImpl (tempFiles,
						new EditorContext (WordEditor.this), false);
					document.updateStyles (true);
					setupDocumentListeners ();
					onUiRefresh ();
					document.setStatusListener (WordEditor.this);
					final ElementRangeSink doc = document.getTextDocument ();
					runOnUiThread (new Runnable ()
					{
						@Override
						public void run ()
						{
							document.setState (1);
							getEditorView ().setDocument (
								(TextDocument) doc,
								document);
							setupSpinners ();
							DocumentRecoveryManager.markLoaded (WordEditor.this, tempFiles.getTempDir ().getPath ());
							enterReadMode ();
							getEditorView ().showKeyboard ();
							getEditorView ().startSpellCheck ();
						}
					});
				}
				catch (Throwable t)
				{
					ErrorDialogs.reportError (WordEditor.this, t, null, "New Document");
				}
			}
		});
	}

	/**
	 * Returns 0 when the bundle has no document info, 1 when setDocumentSource refuses the source
	 * (onCreate then skips the rest of its setup), and 2 when the document and replace state were
	 * restored.
	 */
	private int restoreFromBundle (Bundle bundle)
	{
		DocumentInfo info = (DocumentInfo) bundle.getSerializable ("doc_info");
		int result;
		if (info == null)
		{
			result = 0;
		}
		else
		{
			savedDocument = info;
			recoveringDocument = false;
			if (!setDocumentSource (savedDocument._dataFilePath == null ? null : Uri.fromFile (new File (savedDocument._dataFilePath)),
					tempFiles, isNewDocument ()))
			{
				result = 1;
			}
			else
			{
				restoreReplaceState (bundle);
				savedBundle = bundle;
				result = 2;
			}
		}
		return result;
	}

	/**
	 * Describes a text box as its position among the document's text box fields plus its name from
	 * property 1400, or the untitled string when it has none; null when the element is not a text
	 * box.
	 */
	public String getElementDescription (ElementRangeSink element)
	{
		DocumentHost host = document.getTextBoxes ();
		int p = host.getSubDocumentIndex (element);
		String result = null;
		if (p >= 0)
		{
			String format = getString (R.string.element_description_format);
			String defaultDocName = getString (R.string.untitled_element);
			ElementProperties props = host.getSubDocumentProperties (p);
			String name = props != null ? props.getStringProperty (1400, defaultDocName) : defaultDocName;
			result = String.format (format, Integer.valueOf (findElementPosition (p)), name);
		}
		return result;
	}

	/**
	 * Counts, in document order, the field entries marked as last in their group and returns the
	 * 1-based count at the entry whose property 1300 equals the id; the third such entry gives 3.
	 */
	private int findElementPosition (int documentPartId)
	{
		int position = 0;
		NestedIterator positions = getEditorView ().wordView.getTextDocument ().getFieldsIterator ();
		while (positions.hasNext ())
		{
			MarkedIterator itPositions = (MarkedIterator) positions.next ();
			while (itPositions.hasNext ())
			{
				boolean isLast = itPositions.isLast ();
				ElementProperties value = (ElementProperties) itPositions.next ();
				if (isLast)
				{
					position++;
					if (value.getIntProperty (1300, -1) == documentPartId)
					{
						return position;
					}
				}
			}
		}
		assert false;
		return -1;
	}

	/**
	 * Back first leaves fullscreen, then closes the navigation bar, then, with no search view and
	 * no read-mode selection, starts closing the document; each step consumes the key.
	 */
	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{
		if (event.getKeyCode () == KeyEvent.KEYCODE_BACK && event.getAction () == KeyEvent.ACTION_DOWN)
		{
			if (isFullscreen ())
			{
				setFullscreen (false);
				return true;
			}
			if (getToolbarContainer ().getVisibility () == View.VISIBLE)
			{
				hideNavigationBar ();
				return true;
			}
			if (toolbarToken == null && (readMode == null || readMode.selectionState == null))
			{
				setNavigationVisible (false);
				return true;
			}
		}
		return super.dispatchKeyEvent (event);
	}

	/**
	 * The shared image cache is created before super.onCreate. The temp file store comes from the
	 * intent's TEMP_PATH extra, and a restored bundle takes priority over the intent. NEW_DOCUMENT
	 * builds an empty model, the two recover actions set recoveringDocument so the load thread
	 * checks the password, and any other action opens the intent data or finishes.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		FontManager.refreshInstalled (this);
		if (imageCache == null)
		{
			Bitmap placeholder = BitmapFactory.decodeResource (getResources (), R.drawable.image_placeholder);
			imageCache = new BitmapLoader (placeholder, this);
		}
		super.onCreate (savedInstanceState);
		if (!Analytics.isInitialized ())
		{
			Analytics.init (this);
		}
		requestWindowFeature (2L);
		setContentView (R.layout.word_editor);
		applyScreenOrientation ();
		passwordPrompt = new PasswordPrompt ();
		Intent intent = getIntent ();
		tempFiles = TempFileFactory.getTempFiles (intent.getStringExtra ("com.fenlerel.office.TEMP_PATH"));
		int restoreResult = 0;
		if (savedInstanceState != null)
		{
			restoreResult = restoreFromBundle (savedInstanceState);
		}
		if (restoreResult != 1)
		{
			// Its captures come back as activity results with request code 3.
			imageCapture = new ImagePicker (this, 3);
			if (restoreResult == 0)
			{
				if (intent.getAction ().equals ("com.fenlerel.office.Intent.NEW_DOCUMENT"))
				{
					openNewDocument ();
				}
				else if (!intent.getAction ().equals ("com.fenlerel.office.Intent.RECOVER_DOCUMENT")
						&& !intent.getAction ().equals ("com.fenlerel.office.Intent.RECOVER_NEW_DOCUMENT"))
				{
					if (intent != null && intent.getData () != null)
					{
						Uri data = intent.getData ();
						// Old temp files are cleared before the new document is opened into the
						// store.
						tempFiles.clear ();
						openDocument (data, intent.getStringExtra (OriginalUriKeys.getOriginalUriKey (this)), tempFiles);
					}
					else
					{
						finish ();
					}
				}
				else
				{
					recoveringDocument = true;
					if (!setDocumentSource (intent.getData (), tempFiles,
							intent.getAction ().equals ("com.fenlerel.office.Intent.RECOVER_NEW_DOCUMENT")))
					{
						return;
					}
				}
			}
			DisplayMetrics metrics = new DisplayMetrics ();
			getWindowManager ().getDefaultDisplay ().getMetrics (metrics);
			// Each dp margin is scaled and rounded by adding 0.5 before truncation: 33 dp at
			// density 1.5 is 49.5, giving 50 px.
			int left = (int) (pageMarginsDp.left * metrics.density + 0.5);
			int top = (int) (pageMarginsDp.top * metrics.density + 0.5);
			int right = (int) (pageMarginsDp.right * metrics.density + 0.5);
			float bottomDp = pageMarginsDp.bottom;
			int bottom = (int) (metrics.density * bottomDp + 0.5);
			insetRect = new Rect (left, top, right, bottom);
			getEditorView ().setEditorListener (this);
			getEditorView ().wordView.setSearchCallback (this);
			IntentUtils.initialize (this);
			RegistrationHelper.checkRegistration (this);
			getToolbar ().setMenuListener (this);
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged (newConfig);
		// On one manufacturer's devices, opening a hardware keyboard while the model is
		// recovering, not reloading and not in edit mode switches to read mode with a toast.
		if ("Sony Ericsson".equals (ActivityClasses.MANUFACTURER))
		{
			if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO &&
				lastKeyboardHidden != newConfig.hardKeyboardHidden && document.isStateRecovering ()
				&& (document.getRunningTaskFlags () & 2) == 0 && !currentMode.isInEditMode ())
			{
				enterReadMode ();
				Toast.makeText (this, R.string.keyboard_opened, Toast.LENGTH_SHORT).show ();
			}
			lastKeyboardHidden = newConfig.hardKeyboardHidden;
		}
		// Same orientation rule as applyScreenOrientation, applied to the new configuration.
		if ((newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				setToolbarLayout (R.id.navigation_bar_landscape);
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				setToolbarLayout (R.id.navigation_bar_portrait);
			}
		}
	}

	/**
	 * Cancels the converter and the view's background tasks, detaches the model from the view, and
	 * destroys both controllers before closing the model. Closing the password prompt wakes any
	 * thread still waiting in requestPassword with a null password.
	 */
	@Override
	protected void onDestroy ()
	{
		removeDialog (1);
		removeDialog (2);
		removeDialog (3);
		removeDialog (4);
		removeDialog (5);
		removeDialog (13);
		if (document != null)
		{
			Converter converter = document.getConverter ();
			if (converter != null)
				converter.cancel ();
		}
		com.fenlerel.office.word.view.View wordView = getEditorView ().wordView;
		wordView.cancelBackgroundTasks ();
		wordView.setSearchCallback (null);

		// The view is detached before the model is closed, so it does not draw from a closed
		// model.
		getEditorView ().setDocument (null, null);
		getEditorView ().releaseDocumentHelper ();

		if (readMode != null)
		{
			readMode.destroy ();
			readMode = null;
		}
		if (editMode != null)
		{
			editMode.destroy ();
			editMode = null;
		}
		getEditorView ().setCallback (null);
		currentMode = null;

		if (document != null)
		{
			try
			{
				document.close (2);
				document = null;
			}
			catch (Throwable e)
			{
				if (DebugFlags.DEBUG)
					e.printStackTrace ();
			}
		}
		progressTask = null;
		passwordPrompt.close ();
		if (toolbarHelper != null)
		{
			toolbarHelper.destroy ();
		}
		if (getEditorView ().isPageView ())
		{
			((PageView) wordView).cancelPdfExport ();
		}
		dismissProgress ();
		super.onDestroy ();
	}

	/**
	 * The find dialog's result is handled by handleFindDialog. The password dialog gives null when
	 * cancelled and an empty string to remove the password. For the encoding dialog, null finishes
	 * the activity, a non-empty encoding is remembered, and either way a non-null encoding starts
	 * the text import.
	 */
	@Override
	public void onDismiss (DialogInterface dialog)
	{
		if (dialog instanceof FindReplaceDialog)
		{
			handleFindDialog ((FindReplaceDialog) dialog);
		}
		else if (dialog instanceof PasswordConfirmDialog)
		{
			String password = ((PasswordConfirmDialog) dialog).getPassword ();
			if (password != null)
			{
				String newPassword = password.length () == 0 ? null : password;
				try
				{
					document.setPassword (newPassword);
				}
				catch (IOException e)
				{
					ErrorDialogs.showActivityError (this, e);
				}
				updateTitle ();
				updateOptionsMenuAsync ();
			}
		}
		else if (dialog instanceof EncodingDialog)
		{
			EncodingDialog encodingDialog = (EncodingDialog) dialog;
			String encoding = ((WordEncodingTask) encodingDialog.getPreviewSource ()).getEncoding ();
			encodingDialog.setOnDismissListener (null);
			encodingDialog.setPreviewSource (null);
			if (encoding == null)
			{
				finish ();
			}
			else
			{
				if (encoding.length () > 0)
				{
					saveEncoding (encoding);
				}
				importTextAsync (encoding);
			}
		}
	}

	/**
	 * Search, F1 and F12 are consumed here; other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_SEARCH:
				openFindDialog ();
				break;
			case KeyEvent.KEYCODE_F1:
				openHelp ();
				break;
			case KeyEvent.KEYCODE_F12:
				showOpenDialog ();
				break;
			default:
				return super.onKeyDown (keyCode, event);
		}
		return true;
	}

	/**
	 * Written only once a model has loaded its state; restoreFromBundle and restoreSavedState read
	 * these keys back.
	 */
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		if (document != null && !document.isStateLoading ())
		{
			if (currentMode != null)
			{
				outState.putBoolean ("edit_mode", currentMode.isInEditMode ());
			}
			outState.putSerializable ("doc_info", savedDocument);
			outState.putBoolean ("last_search_forward", searchForward);
			if (getEditorView ().wordView.hasSelection () || getEditorView ().wordView.isCursorVisible ())
				outState.putSerializable ("view_state", getEditorView ().wordView.saveState ());
			outState.putBoolean ("page_view", getEditorView ().isPageView ());
			saveReplaceState (outState);
		}
	}

	@Override
	protected void onStart ()
	{
		super.onStart ();
		VersionCompatibilityUtils.getInstance ().setHomeButtonEnabled (this, true);
	}

	/**
	 * Blocks until the model has no task with bits 1 or 2 set, so the flush below does not run
	 * during a save or reload; onStateChanged wakes the loop. The model is not flushed when the
	 * activity is finishing.
	 */
	@Override
	protected void onPause ()
	{
		super.onPause ();
		getEditorView ().pauseSpellCheck ();
		getEditorView ().hidePopup ();
		if (document != null && !pendingReload)
		{
			while (true)
			{
				synchronized (saveLock)
				{
					// wait while the document is being saved or reloaded
					if ((document.getRunningTaskFlags () & 3) == 0)
						break;
					try
					{
						saveLock.wait ();
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			if (!isFinishing ())
				document.flush ();
		}
	}

	/**
	 * Pairs with restoreReplaceState, so dialog 9 can show its prompt again after recreation.
	 */
	private void saveReplaceState (Bundle outState)
	{
		outState.putInt ("replace_all_phase", replacePhaseResId);
		outState.putInt ("replace_all_matches", replaceMatchCount);
	}

	private void restoreReplaceState (Bundle savedInstanceState)
	{
		replacePhaseResId = savedInstanceState.getInt ("replace_all_phase");
		replaceMatchCount = savedInstanceState.getInt ("replace_all_matches");
	}

	/** After a save the title names the file saved. */
	@Override
	public void onUiRefresh ()
	{
		runOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				updateTitle ();
			}
		});
	}

	/**
	 * Builds "name*" while there are unsaved changes or no name yet, plus the read-only label: a
	 * modified read-only "report.docx" shows "report.docx* (read-only label)".
	 */
	public void updateTitle ()
	{
		StringBuilder title = new StringBuilder ();
		if (savedDocument._name != null)
		{
			title.append (savedDocument.getFullName ());
		}
		else
			title.append (getString (R.string.untitled_document));
		documentModified = document != null && document.hasUnsavedChanges ();
		if (documentModified || savedDocument._name == null)
			title.append ('*');

		if (savedDocument._readOnly)
		{
			title.append (" ");
			title.append (getString (R.string.read_only));
		}

		setTitle (title);
	}

	public boolean isNavigationVisible ()
	{
		return getToolbarContainer ().getVisibility () == View.VISIBLE;
	}

	/**
	 * Closes the document: finishes right away with no model; while a save or reload runs, only
	 * the pending intent is cleared; finishes when nothing is unsaved and the call is not a
	 * just-toolbar close of a new document; otherwise asks save changes dialog 1.
	 */
	@Override
	protected void setNavigationVisible (boolean justToolbar)
	{
		if (document == null)
		{
			finishWithResult ();
		}
		else if ((document.getRunningTaskFlags () & 3) != 0)
		{
			clearPendingIntent ();
		}
		else if (!document.hasUnsavedChanges () && (!justToolbar || !isNewDocument ()))
		{
			finishWithResult ();
		}
		else
		{
			showDialog (1);
		}
	}

	/**
	 * A cancelled save-as is undone; a cancelled first load closes the activity.
	 */
	@Override
	public void onDocumentLoadCancelled ()
	{
		if (currentDocument != null)
		{
			cancelOpen ();
		}
		else
		{
			new FileOpenTask (this)
			{
				@Override
				protected void doWork ()
				{
					finishWithResult ();
				}
			}.postToUiThread ();
		}
	}

	/**
	 * A save-as failure goes to onOpenError; a failed first load reports the error with the source
	 * file name.
	 */
	@Override
	public void onLoadError (final Throwable error)
	{
		if (currentDocument != null)
		{
			onOpenError (error);
		}
		else
		{
			new FileOpenTask (this)
			{
				@Override
				protected void doWork ()
				{
					setResult (RESULT_OK);
					ErrorDialogs.reportError (WordEditor.this, error, getSourceFile (), getDisplayName ());
				}
			}.postToUiThread ();
		}
	}

	@Override
	protected void doBackgroundWork ()
	{
		getEditorView ().setRecentFile ((ThumbnailTarget) this);
	}

	/**
	 * Called from the load thread; blocks it until the password dialog is dismissed or the prompt
	 * is closed.
	 */
	@Override
	public String requestPassword ()
	{
		return passwordPrompt.requestPassword ();
	}

	/**
	 * Refreshes the spell-check availability flags, which settings may have changed, and resumes
	 * checking only when it is both available and enabled.
	 */
	@Override
	protected void onResume ()
	{
		super.onResume ();
		Evernote.reset ();
		wordPrefEnabled = WordPreferences.isSpellcheckAvailable (this);
		spellingAllowed = isSpellingAllowedForMode ();
		if (wordPrefEnabled && WordPreferences.isSpellcheckEnabled (this))
		{
			getEditorView ().resumeSpellCheck ();
		}
		refreshToolbar ();
	}

	/**
	 * After settings change, spell checking restarts when enabled; when disabled or unavailable,
	 * the helper is released and the navigation bar hidden.
	 */
	@Override
	protected void onRestart ()
	{
		super.onRestart ();
		wordPrefEnabled = WordPreferences.isSpellcheckAvailable (this);
		spellingAllowed = isSpellingAllowedForMode ();
		if (wordPrefEnabled)
		{
			if (WordPreferences.isSpellcheckEnabled (this))
				getEditorView ().startSpellCheck ();
			else
			{
				getEditorView ().releaseDocumentHelper ();
				hideNavigationBar ();
			}
		}
		else
		{
			if (getEditorView ().wordView.isSpellCheckActive ())
			{
				getEditorView ().releaseDocumentHelper ();
				hideNavigationBar ();
			}
		}
	}

	@Override
	public void closeOptionsMenu ()
	{
		super.closeOptionsMenu ();
		if (currentMode != null)
			currentMode.onOptionsMenuClosed ();
	}

	@Override
	public void onContextMenuClosed (android.view.Menu menu)
	{
		super.onContextMenuClosed (menu);
		getEditorView ().dismissMenu ();
	}

	/**
	 * Removes the helper's items and hides both replace buttons until the helper shows them again.
	 */
	public void clearNavigation ()
	{
		getNavigationLayout ().removeAllViews ();
		getReplaceButton ().setVisibility (View.GONE);
		getReplaceAllButton ().setVisibility (View.GONE);
	}

	public LinearLayout getNavigationContainer ()
	{
		return getNavigationLayout ();
	}

	SpinnerPro getSizeSpinner ()
	{
		return (SpinnerPro) findViewById (R.id.size_spinner);
	}

	SpinnerPro getSpanSpinner ()
	{
		return (SpinnerPro) findViewById (R.id.span_spinner);
	}

	SpinnerPro getHeadingSpinner ()
	{
		return (SpinnerPro) findViewById (R.id.heading_spinner);
	}

	View getPanelView ()
	{
		return findViewById (R.id.format_panel);
	}

	/**
	 * The spinners are synced to the selection before the panel becomes visible.
	 */
	void showPanel ()
	{
		updateStyleSpinners (getEditorView ().wordView.getSpanProperties (), getEditorView ().wordView.getParagraphProperties ());
		getPanelView ().setVisibility (View.VISIBLE);
		toolbarVisible = true;
	}

	void hidePanel ()
	{
		toolbarVisible = false;
		getPanelView ().setVisibility (View.GONE);
	}

	boolean isPanelVisible ()
	{
		return getPanelView ().getVisibility () == View.VISIBLE;
	}

	/**
	 * Reuses the last hint toast while it is still referenced.
	 */
	public void showPageToast ()
	{
		Toast toast = null;
		if (pageToastRef != null)
			toast = pageToastRef.get ();
		if (toast == null)
		{
			toast = Toast.makeText (this, R.string.navigation_hint,
									Toast.LENGTH_SHORT);
			pageToastRef = new WeakReference<Toast> (toast);
		}
		toast.show ();
	}

	private void showFindToolbar ()
	{
		if (toolbarToken == null)
			toolbarToken = VersionCompatibilityUtils.getInstance ().createSearchView (this, this);
	}

	public void showReplaceButton ()
	{
		getReplaceButton ().setVisibility (View.VISIBLE);
		getReplaceAllButton ().setVisibility (View.GONE);
	}

	public void hideReplaceButton ()
	{
		getReplaceButton ().setVisibility (View.GONE);
	}

	public void showReplaceAllButton ()
	{
		getReplaceButton ().setVisibility (View.GONE);
		getReplaceAllButton ().setVisibility (View.VISIBLE);
	}

	/**
	 * Both buttons are enabled when any misspelling exists before the cursor or at or after the
	 * next position: cursor 10, a misspelling at 3 and none after gives both enabled. Without a
	 * misspellings list nothing changes.
	 */
	public void updateNavigationButtons (int cursorPosition)
	{
		com.fenlerel.office.word.view.View wordView = getEditorView ().wordView;
		if (wordView.getMisspellings () != null)
		{
			boolean hasNext, hasPrevious;
			hasPrevious = wordView.getMisspellings ().prevOf (cursorPosition) != -1;
			hasNext = wordView.getMisspellings ().startOf (cursorPosition + 1) != -1;
			getNextButton ().setEnabled (hasPrevious || hasNext);
			getPrevButton ().setEnabled (hasPrevious || hasNext);
		}
	}

	private void updateMenuItems (Menu menu)
	{
		if (currentMode != null)
			currentMode.updateUndoRedoState (menu);
	}

	/**
	 * The prev, next and replace buttons assume a helper exists, which showNavigationBar ensures
	 * before wiring these listeners.
	 */
	@Override
	public void onClick (View v)
	{
		int id = v.getId ();
		if (id == R.id.navigation_next)
		{
			getEditorView ().getHelper ().goToNext ();
		}
		else if (id == R.id.navigation_prev)
		{
			getEditorView ().getHelper ().goToPrevious ();
		}
		else if (id == R.id.navigation_replace)
		{
			int current = getEditorView ().wordView.getSelectionStart ();
			PageViewController helper = getEditorView ().getHelper ();
			helper.replaceWith (helper.getReplacement (current), current);
		}
		else if (id == R.id.navigation_replace_all)
			startReplaceAll ();
		else if (id == R.id.navigation_close)
		{
			hideNavigationBar ();
		}
	}

	/**
	 * A spell-check replace run from the selection start; showReplaceConfirmDialog gets the
	 * result.
	 */
	private void startReplaceAll ()
	{
		showDialog (15);
		replaceState = ReplaceMisspelledState.REPLACE_TO_END;
		int selStart = getEditorView ().wordView.getSelectionStart ();
		getEditorView ().getHelper ().startReplaceAt (selStart);
	}

	/**
	 * Unwires the listeners set by showNavigationBar and recomputes the layout, so the format
	 * panel can return.
	 */
	public void hideNavigationBar ()
	{
		getToolbarContainer ().setVisibility (View.GONE);
		getPrevButton ().setOnClickListener (null);
		getNextButton ().setOnClickListener (null);
		getReplaceButton ().setOnClickListener (null);
		getReplaceAllButton ().setOnClickListener (null);
		getCloseButton ().setOnClickListener (null);
		applyLayoutMode ();
		refreshToolbar ();
	}

	public LayoutState getSelectedBox ()
	{
		return selectedBox;
	}

	public void setSelectedBox (LayoutState selectedBox)
	{
		this.selectedBox = selectedBox;
	}

	/**
	 * The && binds first: allowed when no external spell checker is installed and the "don't ask"
	 * setting is off, or whenever spell checking is available.
	 */
	private boolean isSpellingAllowedForMode ()
	{
		return !SpellChecker.isMobiSpellCheckerInstalled (this) &&
			!WordPreferences.isAdvertiseDontAsk (this) ||
			WordPreferences.isSpellcheckAvailable (this);
	}

	/**
	 * Does nothing unless spell checking is available; when it is disabled, dialog 17 offers to
	 * turn it on instead.
	 */
	public void toggleNavigationBar ()
	{
		if (wordPrefEnabled)
		{
			if (WordPreferences.isSpellcheckEnabled (this))
			{
				if (getToolbarContainer ().getVisibility () == View.GONE)
					showNavigationBar ();
				else
					hideNavigationBar ();
			}
			else
				showDialog (17);
		}
	}

	/**
	 * Looked up on every call rather than cached, as are the other view getters below.
	 */
	WordEditorView getEditorView ()
	{
		return (WordEditorView) findViewById (R.id.word_editor_view);
	}

	private LinearLayout getNavigationLayout ()
	{
		return (LinearLayout) getToolbarContainer ().findViewById (R.id.navigation_items);
	}

	private View getToolbarContainer ()
	{
		return findViewById (_toolbarLayoutId);
	}

	private ImageButton getPrevButton ()
	{
		return (ImageButton) getToolbarContainer ().findViewById (R.id.navigation_prev);
	}

	private ImageButton getNextButton ()
	{
		return (ImageButton) getToolbarContainer ().findViewById (R.id.navigation_next);
	}

	private Button getReplaceButton ()
	{
		return (Button) getToolbarContainer ().findViewById (R.id.navigation_replace);
	}

	private Button getReplaceAllButton ()
	{
		return (Button) getToolbarContainer ().findViewById (R.id.navigation_replace_all);
	}

	private ImageButton getCloseButton ()
	{
		return (ImageButton) getToolbarContainer ().findViewById (R.id.navigation_close);
	}

	MSToolbar getToolbar ()
	{
		return (MSToolbar) findViewById (R.id.toolbar);
	}

	/**
	 * Disabling turns off prev and next directly; enabling recomputes them from the misspellings
	 * instead of blindly enabling. The replace and close buttons, and the helper's items when it
	 * has any, follow the flag.
	 */
	private void setToolbarEnabled2 (boolean enabled)
	{
		if (!enabled)
		{
			getNextButton ().setEnabled (enabled);
			getPrevButton ().setEnabled (enabled);
		}
		else
			updateNavigationState ();
		getReplaceButton ().setEnabled (enabled);
		getReplaceAllButton ().setEnabled (enabled);
		getCloseButton ().setEnabled (enabled);
		PageViewController helper = getEditorView ().getHelper ();
		boolean hasNavigationItems = helper != null && helper.hasNavigationItems ();
		if (hasNavigationItems)
		{
			LinearLayout navigationLayout = getNavigationLayout ();
			int childCount = getNavigationLayout ().getChildCount ();
			for (int i = 0; i < childCount; i++)
				navigationLayout.getChildAt (i).setEnabled (enabled);
		}
	}

	/**
	 * The menu is kept for later refreshes, and a mode that already exists is told the menu now
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		super.onCreateOptionsMenu (menu);
		getSupportMenuInflater ().inflate (R.menu.word_editor, menu);
		getSupportMenuInflater ().inflate (R.menu.word_editor_more, menu);
		toolbarHelper =
			new OverflowMenuHelper (this, menu, toolbarIdsPrimary, toolbarIdsSecondary);

		optionsMenu = menu;
		if (currentMode != null)
		{
			currentMode.onOptionsMenuCreated ();
		}
		return true;
	}

	/**
	 * The spell item is always visible but enabled only when spelling is allowed.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		super.onPrepareOptionsMenu (menu);
		if (currentMode != null)
		{
			currentMode.prepareOptionsMenu (menu, isSaveAllowedForEditor ());
			com.actionbarsherlock.view.MenuItem spell = menu.findItem (R.id.menu_spell);
			if (spell != null)
			{
				spell.setVisible (true);
				spell.setEnabled (isSpellingEnabled ());
			}
		}

		return true;
	}

	/**
	 * The "more" item re-prepares the menu so its submenu reflects current state before the action
	 * is dispatched.
	 */
	@Override
	public boolean onOptionsItemSelected (com.actionbarsherlock.view.MenuItem item)
	{
		getEditorView ().hidePopup ();
		super.onOptionsItemSelected (item);
		if (item.getItemId () == R.id.menu_more && optionsMenu != null)
		{
			onPrepareOptionsMenu (optionsMenu);
		}
		return dispatchMenuAction (item.getItemId (), item.isChecked (), "menu");
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		super.onContextItemSelected (item);
		return dispatchMenuAction (item.getItemId (), item.isChecked (), "context_menu");
	}

	/**
	 * An item is offered to the overflow helper's submenus first, then to the current mode, and
	 * only then handled here; sender ("menu" or "context_menu") labels the analytics event.
	 * Unknown ids return false.
	 */
	private boolean dispatchMenuAction (final int itemId, boolean checked, final String sender)
	{
		boolean handled = true;
		if ((toolbarHelper == null || !toolbarHelper.showSubMenu (itemId)) &&
			(currentMode == null || !currentMode.handleCommand (itemId, checked, sender)))
		{
			if (itemId == R.id.menu_font)
			{
				Analytics.trackEvent ("Word", sender, "font");
				FontDialog.newInstance (this, document, getEditorView ().wordView,
										getEditorView ().getPropertiesAt (FontDialog.propertyKeys)).show ();
			}
			else if (itemId == R.id.menu_insert_table)
			{
				Analytics.trackEvent ("Word", sender, "insert_table");
				TableSizeDialog.create (this, this).show ();
			}
			else if (itemId == R.id.menu_insert_shape)
			{
				Analytics.trackEvent ("Word", sender, "insert_shape");
				ShapeGalleryDialog.create (this, new TextSizeCallback ()).show ();
			}
			else if (itemId == R.id.menu_insert_break)
			{
				Analytics.trackEvent ("Word", sender, "insert_break");
				new InsertBreakDialog (this, this).show ();
			}
			else if (itemId == R.id.menu_insert_link)
			{
				Analytics.trackEvent ("Word", sender, "insert_link");
				getEditorView ().insertHyperlink ();
			}
			else if (itemId == R.id.menu_paragraph)
			{
				Analytics.trackEvent ("Word", sender, "paragraph");
				ParagraphSpacingDialog.create (this,
					getEditorView ().getParagraphPropertiesAt (ParagraphSpacingDialog.propertyIds), new ElementApplier ()).show ();
			}
			else if (itemId == R.id.menu_table_design)
			{
				Analytics.trackEvent ("Word", sender, "table_design");
				openTableDesign ();
			}
			else if (itemId == R.id.menu_zoom_fit_page)
			{
				Analytics.trackEvent ("Word", sender, "zoom_fit_page");
				// Negative zoom values select the fit modes: -2 for fit page, -1 for fit width.
				getEditorView ().setZoom (-2.0F);
			}
			else if (itemId == R.id.menu_zoom_fit_width)
			{
				Analytics.trackEvent ("Word", sender, "zoom_fit_width");
				getEditorView ().setZoom (-1.0F);
			}
			else if (itemId == R.id.menu_zoom_100)
			{
				Analytics.trackEvent ("Word", sender, "zoom_100");
				getEditorView ().setZoom (1.0F);
			}
			else if (itemId == R.id.menu_zoom_75)
			{
				Analytics.trackEvent ("Word", sender, "zoom_75");
				getEditorView ().setZoom (0.75F);
			}
			else if (itemId == R.id.menu_zoom_50)
			{
				Analytics.trackEvent ("Word", sender, "zoom_50");
				getEditorView ().setZoom (0.5F);
			}
			else if (itemId == R.id.menu_zoom_25)
			{
				Analytics.trackEvent ("Word", sender, "zoom_25");
				getEditorView ().setZoom (0.25F);
			}
			else if (itemId == R.id.menu_insert_list)
			{
				Analytics.trackEvent ("Word", sender, "insert_list");
				showDialog (5);
			}
			else if (itemId == R.id.menu_insert_bookmark)
			{
				Analytics.trackEvent ("Word", sender, "insert_bookmark");
				showDialog (2);
			}
			else if (itemId == R.id.menu_goto_bookmark)
			{
				Analytics.trackEvent ("Word", sender, "goto_bookmark");
				showDialog (3);
			}
			else if (itemId == android.R.id.home ||
				itemId == R.id.menu_close ||
				itemId == R.id.menu_open)
			{
				if (itemId == android.R.id.home)
					Analytics.trackEvent ("Word", sender, "home");
				else if (itemId == R.id.menu_close)
					Analytics.trackEvent ("Word", sender, "close");
				else
					Analytics.trackEvent ("Word", sender, "open");
				setNavigationVisible (false);
			}
			else if (itemId == R.id.menu_new_file)
			{
				Analytics.trackEvent ("Word", sender, "new_file");
				createNewDocument ();
			}
			else if (itemId == R.id.menu_ranges)
			{
				showRangeListDialog ();
			}
			else if (itemId == R.id.menu_increase_indent)
			{
				Analytics.trackEvent ("Word", sender, "increase_indent");
				getEditorView ().changeIndent (1);
			}
			else if (itemId == R.id.menu_decrease_indent)
			{
				Analytics.trackEvent ("Word", sender, "decrease_indent");
				getEditorView ().changeIndent (-1);
			}
			else if (itemId == R.id.menu_remove_list)
			{
				Analytics.trackEvent ("Word", sender, "remove_list");
				getEditorView ().removeList ();
			}
			else if (itemId == R.id.menu_special_symbols)
			{
				Analytics.trackEvent ("Word", sender, "special_syms");
				getEditorView ().insertSpecialSymbol ();
			}
			else if (itemId == R.id.menu_goto_top)
			{
				Analytics.trackEvent ("Word", sender, "goto_top");
				getEditorView ().goToTop (currentMode == readMode);
			}
			else if (itemId == R.id.menu_goto_bottom)
			{
				Analytics.trackEvent ("Word", sender, "goto_bottom");
				getEditorView ().goToBottom (currentMode == readMode);
			}
			else if (itemId == R.id.menu_select_all)
			{
				Analytics.trackEvent ("Word", sender, "select_all");
				getEditorView ().selectAll ();
			}
			else if (itemId == R.id.menu_insert_picture ||
				itemId == R.id.menu_insert_picture_camera)
			{
				// One callback serves both sources: the chosen or captured picture is loaded into
				// the view, with an error dialog on I/O failure.
				final PictureCallback callback = new PictureCallback ()
				{
					@Override
					public void onPictureSelected (File tempFile, String pictureType)
					{
						try
						{
							getEditorView ().loadFile (tempFile, pictureType);
						}
						catch (IOException e)
						{
							ErrorDialogs.showActivityError (WordEditor.this, e);
						}
					}
				};
				if (itemId == R.id.menu_insert_picture_camera)
				{
					Analytics.trackEvent ("Word", sender, "insert_pic_cam");
					captureImage (callback);
				}
				else
				{
					Analytics.trackEvent ("Word", sender, "insert_pic");
					pickImage (callback);
				}
			}
			else if (itemId == R.id.menu_save_as)
			{
				Analytics.trackEvent ("Word", sender, "save_as");
				showOpenDialog ();
			}
			else if (itemId == R.id.menu_search)
			{
				Analytics.trackEvent ("Word", sender, "search");
				openFindDialog ();
			}
			else if (itemId == R.id.menu_save ||
				itemId == R.id.menu_save_secondary)
			{
				Analytics.trackEvent ("Word", sender, "save");
				save ();
			}
			else if (itemId == R.id.menu_word_count)
			{
				Analytics.trackEvent ("Word", sender, "word_count");
				showWordStatistics ();
			}
			else if (itemId == R.id.menu_settings)
			{
				Analytics.trackEvent ("Word", sender, "settings");
				Intent intent = new Intent (this, WordPreferences.class);
				startActivityForResult (intent, 2);
			}
			else if (itemId == R.id.menu_about)
			{
				Analytics.trackEvent ("Word", sender, "about");
				AboutDialog.create (this).show ();
			}
			else if (itemId == R.id.menu_fullscreen)
			{
				Analytics.trackEvent ("Word", sender, "fullscreen");
				setFullscreen (true);
			}
			else if (itemId == R.id.menu_normalscreen)
			{
				Analytics.trackEvent ("Word", sender, "normalscreen");
				setFullscreen (false);
			}
			else if (itemId == R.id.menu_export_pdf)
			{
				Analytics.trackEvent ("Word", sender, "export_pdf");
				launchPdfBrowser ();
			}
			else if (itemId == R.id.menu_print ||
				itemId == R.id.menu_print_secondary)
			{
				Analytics.trackEvent ("Word", sender, "print");
				printDocument ();
			}
			else if (itemId == R.id.menu_protect)
			{
				Analytics.trackEvent ("Word", sender, "protect");
				showPasswordDialog ();
			}
			else if (itemId == R.id.menu_help)
			{
				Analytics.trackEvent ("Word", sender, "help");
				openHelp ();
			}
			else if (itemId == R.id.menu_remove_bookmark)
			{
				Analytics.trackEvent ("Word", sender, "remove_bookmark");
				showDialog (4);
			}
			else if (itemId == R.id.menu_register)
			{
				Analytics.trackEvent ("Word", sender, "register");
				RegistrationHelper.showRegistrationIfNeeded (this, getIntent ());
			}
			else if (itemId == R.id.menu_spell)
			{
				Analytics.trackEvent ("Word", sender, "spell");
				spellCheck ();
			}
			else
				handled = false;
		}
		return handled;
	}

	/**
	 * Without an installed external checker, and unless the platform service is supported and the
	 * user chose "don't ask", dialog 18 offers the options; otherwise the navigation bar toggles
	 * directly.
	 */
	public void spellCheck ()
	{
		boolean spellCheckerInstalled = SpellChecker.isMobiSpellCheckerInstalled (this);
		boolean serviceSupported = VersionCompatibilityUtils.getInstance ().isSpellCheckerServiceSupported (this);
		if (!spellCheckerInstalled && !(serviceSupported && WordPreferences.isAdvertiseDontAsk (this)))
		{
			showDialog (18);
		}
		else
		{
			toggleNavigationBar ();
		}
	}

	public void hideReplaceAllButton ()
	{
		getReplaceAllButton ().setVisibility (View.GONE);
	}

	/**
	 * Id map: 1 save changes, 2 add bookmark, 3 bookmarks, 4 remove bookmarks, 5 list type, 8 find
	 * and replace, 9 replace confirm, 10 password, 13 dictionary info, 14 search progress, 15
	 * replace progress, 16 continue from start, 17 enable spell check, 18 spell-check options.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 1:
			{
				dialog = new Dialog (this);
				dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
				dialog.setContentView (R.layout.save_changes_dialog);
				dialog.setTitle (R.string.save_changes_title);
				dialog.getWindow ().setFlags (WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				Button okButton = (Button) dialog.findViewById (R.id.save_button);
				okButton.setEnabled (!isSaveRestricted ());
				okButton.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						dismissDialog (1);
						// Save file.
						saveIfIdle ();
					}
				});

				Button noSaveButton = (Button) dialog.findViewById (R.id.dont_save_button);
				noSaveButton.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						dismissDialog (1);
						// quit without saving
						finishWithResult ();
					}
				});

				Button cancelButton = (Button) dialog.findViewById (R.id.cancel_button);
				cancelButton.setOnClickListener (new View.OnClickListener ()
				{
					@Override
					public void onClick (View v)
					{
						dismissDialog (1);
						clearPendingIntent ();
					}
				});
				break;
			}
			case 2:
				dialog = new AddBookmarkDialog (this, new AddBookmarkDialog.BookmarkNameListener ()
				{
					@Override
					public void onNameEntered (String bookmarkName)
					{
						getEditorView ().wordView.addBookmark (bookmarkName);
					}
				});
				break;
			case 3:
				dialog = new BookmarksDialog (this);
				break;
			case 4:
			{
				// Built from the current bookmarks and sorted on each creation; the dismiss
				// listener removes the dialog so the next showing lists fresh bookmarks.
				Collection<RangesTree.Range<ElementProperties>> bookmarkList = getEditorView ().wordView.getBookmarks ();
				final BookmarksDialog.Bookmark[] items = new BookmarksDialog.Bookmark[bookmarkList.size ()];
				Iterator<RangesTree.Range<ElementProperties>> iterator = bookmarkList.iterator ();
				for (int i = 0; i < items.length; i++)
				{
					items[i] = new BookmarksDialog.Bookmark (iterator.next ());
				}
				Arrays.sort (items, BookmarksDialog.Bookmark.COMPARATOR);

				AlertDialog.Builder builder = ThemedAlertDialog.createBuilder (this);
				builder.setTitle (R.string.remove_bookmarks_title);
				builder.setMultiChoiceItems (items, null, null);
				builder.setNegativeButton (R.string.cancel, null);
				builder.setPositiveButton (R.string.ok, new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						// The sparse array maps list positions to checked flags; keyAt gives the
						// position in the sorted items array, and only true values are removed.
						SparseBooleanArray checkedItems = ((AlertDialog) dialog).getListView ().getCheckedItemPositions ();
						final int itemCount = checkedItems.size ();
						ArrayList bookmarks = null;
						for (int i = 0; i < itemCount; i++)
						{
							if (checkedItems.valueAt (i))
							{
								if (bookmarks == null)
									bookmarks = new ArrayList (itemCount - i);
								bookmarks.add (items[checkedItems.keyAt (i)].getName ());
							}
						}
						if (bookmarks != null)
							getEditorView ().wordView.removeBookmarks (bookmarks);
					}
				});
				dialog = builder.create ();
				dialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
				{
					@Override
					public void onDismiss (DialogInterface dialog)
					{
						removeDialog (4);
					}
				});
				break;
			}
			case 5:
				dialog = new ListTypeDialog (this, new ListTypeDialog.ListTypeListener ()
				{
					@Override
					public void onListTypeSelected (int style)
					{
						getEditorView ().applyListFormat (style);
						refreshToolbar ();
					}
				});
				break;
			case 8:
				dialog = new FindReplaceDialog (this);
				dialog.setOnDismissListener (this);
				break;
			case 9:
				dialog = createReplaceConfirmDialog ();
				break;
			case 10:
				dialog = passwordPrompt.createPasswordDialog ();
				break;
			case 13:
				dialog = DictionaryConfiguration.createDictionaryInfoDialog (this);
				break;
			case 14:
			{
				new ProgressDialog (this);
				ProgressDialog progressDialog = new ProgressDialog (this);
				dialog = progressDialog;
				progressDialog.setMessage (getString (R.string.searching));
				progressDialog.setCancelable (true);
				progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
				progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public void onCancel (DialogInterface dialog)
					{
						getEditorView ().wordView.stopSearch ();
					}
				});
				progressDialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
				{
					@Override
					public void onDismiss (DialogInterface dialog)
					{
						searchProgressShown = false;
					}
				});
				break;
			}
			case 15:
			{
				ProgressDialog progressDialog = new ProgressDialog (this);
				dialog = progressDialog;
				progressDialog.setMessage (getString (R.string.searching));
				progressDialog.setCancelable (true);
				progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
				progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public void onCancel (DialogInterface dialog)
					{
						replaceState = ReplaceMisspelledState.REPLACE_CANCELED;
						PageViewController helper = getEditorView ().getHelper ();
						if (helper != null)
							helper.cancelReplace ();
					}
				});
				break;
			}
			case 16:
				dialog = createReplaceAllDialog ();
				break;
			case 17:
				dialog = createSpellcheckPromptDialog ();
				break;
			case 18:
			{
				// On systems with the platform spell-checker service, dismissing the options
				// dialog goes on to toggle the navigation bar.
				boolean useQuickSpell = VersionCompatibilityUtils.getInstance ().isSpellCheckerServiceSupported (this);
				dialog = new QuickSpellOption (this, useQuickSpell);
				if (useQuickSpell)
				{
					dialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
					{
						@Override
						public void onDismiss (DialogInterface dialog)
						{
							toggleNavigationBar ();
						}
					});
				}
				break;
			}
			default:
				dialog = null;
				break;
		}
		return dialog == null ? super.onCreateDialog (id) : dialog;
	}

	/**
	 * Yes enables spell checking in preferences, starts it and opens the navigation bar; no does
	 * nothing.
	 */
	private Dialog createSpellcheckPromptDialog ()
	{
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder (this);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener ()
		{
			@Override
			public void onClick (DialogInterface dlg, int which)
			{
				if (which == Dialog.BUTTON_POSITIVE)
				{
					WordPreferences.setSpellcheckEnabled (WordEditor.this, true);
					getEditorView ().startSpellCheck ();
					toggleNavigationBar ();
				}
			}
		};
		builder.setMessage (R.string.enable_spellcheck_prompt);
		builder.setPositiveButton (R.string.yes, clickListener);
		builder.setNegativeButton (R.string.no, null);
		return builder.create ();
	}

	/**
	 * Runs before every showing of a managed dialog, so messages use the current counts and
	 * searchProgressShown is set whenever dialog 14 appears.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);
		switch (id)
		{
			case 9:
				setReplaceDoneMessage (dialog);
				break;
			case 14:
				searchProgressShown = true;
				break;
			case 16:
				setReplaceMisspelledMessage (dialog);
				break;
			default:
				break;
		}
	}

	/**
	 * The plural form follows pendingReplaceCount, the number of replacements in the run that
	 * reached the end.
	 */
	private void setReplaceMisspelledMessage (Dialog dialog)
	{
		String message = getResources ().getQuantityString (R.plurals.replace_from_start_prompt,
															pendingReplaceCount,
															Integer.valueOf (pendingReplaceCount));

		((AlertDialog) dialog).setMessage (message);
	}

	/**
	 * Options 1 to 3 insert one of three private-use characters with the SYMBOL property set;
	 * options 5 to 8 insert break types 0, 2, 3 and 4. Pending inline text is committed first.
	 */
	@Override
	public void applyStyleOption (int option)
	{
		String symbol = null;
		int breakType = -1;
		switch (option)
		{
			case 1:
				symbol = "\ue000";
				break;
			case 2:
				symbol = "\ue001";
				break;
			case 3:
				symbol = "\ue002";
				break;
			case 5:
				breakType = 0;
				break;
			case 6:
				breakType = 2;
				break;
			case 7:
				breakType = 3;
				break;
			case 8:
				breakType = 4;
				break;
			default:
				assert false;
				break;
		}

		com.fenlerel.office.word.view.View wordView = getEditorView ().wordView;
		getEditorView ().wordView.commitInlineText ();
		if (symbol == null)
			wordView.insertBreak (true, breakType);
		else
		{
			wordView.setSpanProperties (new SingleElementProperties (SpanProperties.SYMBOL, BooleanProperty.TRUE), true);
			wordView.insertText (symbol);
		}
	}

	/**
	 * The line the preview dialog shows above a footnote or endnote: its name and its number in
	 * the document; null (no line) for a text box.
	 */
	String getItemInfo (ElementRangeSink item)
	{
		int index = document.getFootnotes ().getSubDocumentIndex (item);
		if (index >= 0)
			return getString (R.string.footnoteName) + " " + (index + 1);
		index = document.getEndnotes ().getSubDocumentIndex (item);
		if (index >= 0)
			return getString (R.string.endnoteName) + " " + (index + 1);
		// Comments are numbered the same way, from 1.
		index = document.getComments ().getSubDocumentIndex (item);
		if (index >= 0)
			return getString (R.string.commentName) + " " + (index + 1);
		return null;
	}

	public void showWordStatistics ()
	{
		// The whole-document scanner comes from the view; a second scanner is started here only
		// for a non-empty selection, and the dialog shows both.
		BackgroundTextScanner wholeDocumentScanner = getEditorView ().wordView.getDocumentScanner ();
		if (wholeDocumentScanner != null)
		{
			BackgroundTextScanner selectionScanner = null;
			final int selStart = getEditorView ().wordView.getSelectionStart ();
			final int selEnd = getEditorView ().wordView.getSelectionEnd ();
			if (selStart < selEnd)
			{
				selectionScanner = new BackgroundTextScanner (
					getEditorView ().wordView.getTextSource (),
					getEditorView ().wordView.getLayoutSource (), selStart, selEnd);
				selectionScanner.start ();
			}
			new WordStatisticsDialog (this,
			wholeDocumentScanner, selectionScanner).show ();
		}
	}

	public void openTableDesign ()
	{
		// an opened file's model has not loaded the built-in table styles (a new document and a
		// recovered one load them when made): they are loaded for the dialog's first showing
		if (document.getSynchronizedStyles ().getStyleCount () == 0)
			document.updateStyles (false);
		TableStyleDialog.create (this, document,
								 getEditorView ().getElementPropertiesAt (TableStyleDialog.propertyIds),
								 new PropertyApplier ()).show ();
	}

	/**
	 * The PDF goes to the export directory as the document name plus ".pdf". onFinished
	 * prints it if the export was not cancelled.
	 */
	public void printDocument ()
	{
		File dir = FileUtils.getExportDirectory (this, false);
		if (dir != null && !dir.exists ())
		{
			dir.mkdirs ();
		}
		// The name is used as stored: a document named "report" is exported as "report.pdf".
		pdfExportFile = new File (dir, savedDocument._name + ".pdf");
		startPdfExport (Uri.fromFile (pdfExportFile));
	}

	class PropertyApplier
	{
		/**
		 * Applies the table style chosen in TableStyleDialog at the selection.
		 */
		public void apply (HashMapElementProperties props, int styleIndex)
		{
			getEditorView ().wordView.applyTableStyle (props, styleIndex);
		}
	}

	class ElementApplier implements ParagraphSpacingDialog.PropertiesListener
	{
		@Override
		public void applyProperties (ElementProperties props)
		{
			getEditorView ().wordView.setParagraphProperties (props);
		}
	}

	class TextSizeCallback implements ShapeGalleryDialog.ShapeSelectionListener
	{
		@Override
		public void insertShape (int shape)
		{
			getEditorView ().wordView.insertShape (shape);
		}
	}

	/**
	 * Applying a style rebuilds the heading list (the next heading level may now be offered) and
	 * refreshes the toolbar after the current event.
	 */
	class HeadingSelectionListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
		{
			getEditorView ().wordView.applyStyle ((int) id);
			refreshHeadingStyles ();
			_handler.post (new Runnable ()
			{
				@Override
				public void run ()
				{
					refreshToolbar ();
				}
			});
		}

		@Override
		public void onNothingSelected (AdapterView<?> parent)
		{
		}
	}

	class FontSelectionListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
		{
			ElementProperties item = (ElementProperties) parent.getAdapter ().getItem (position);
			getEditorView ().wordView.setSpanProperties (item, true);
		}

		@Override
		public void onNothingSelected (AdapterView<?> parent)
		{
		}
	}

	/**
	 * Position 0 is skipped. Other sizes are stored doubled: an entry whose value is 12 sets
	 * FONT_SIZE to 24.
	 */
	class SpacingSelectionListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
		{
			if (position > 0)
			{
				int size = FontDialog.fontSizeValues[position] << 1;
				SingleElementProperties props = new SingleElementProperties (SpanProperties.FONT_SIZE, IntProperty.valueOf (size));
				getEditorView ().wordView.setSpanProperties (props, true);
			}
		}

		@Override
		public void onNothingSelected (AdapterView<?> parent)
		{
		}
	}

	/**
	 * RTF needs no charset; the chosen encoding is ignored and the importer opens the file.
	 */
	class RtfConfirmListener implements TextEncodingDialog.EncodingListener
	{
		Uri uri;
		boolean replaceExisting;

		public RtfConfirmListener (Uri uri, boolean replaceExisting)
		{
			this.uri = uri;
			this.replaceExisting = replaceExisting;
		}

		@Override
		public void onEncodingCancelled ()
		{
			cancelOpen ();
		}

		@Override
		public void onEncodingSelected (String encoding)
		{
			openWithImporter (uri, (String) null, replaceExisting);
		}
	}

	/**
	 * The charset falls back step by step: with no encoding chosen and no replacement, the last
	 * text charset; then the saved preference; then "UTF-8". The extension is stored in
	 * saveExtension so a later save keeps ".txt" or ".log".
	 */
	class TxtConfirmListener implements TextEncodingDialog.EncodingListener
	{
		Uri uri;
		boolean replaceExisting;
		String _extension;

		public TxtConfirmListener (Uri uri, boolean replaceExisting, String extension)
		{
			this.uri = uri;
			this.replaceExisting = replaceExisting;
			_extension = extension;
		}

		@Override
		public void onEncodingCancelled ()
		{
			cancelOpen ();
		}

		@Override
		public void onEncodingSelected (String encoding)
		{
			String charset;
			if (encoding == null && !replaceExisting)
				charset = txtCharset;
			else
				charset = encoding;
			if (charset == null)
				charset = getSavedEncoding ();
			String selected = charset == null ? "UTF-8" : charset;
			saveExtension = _extension;
			openWithImporter (uri, selected, replaceExisting);
		}
	}

	/**
	 * Hands a password from the UI thread to a waiting worker. requestPassword posts doWork, which
	 * shows dialog 10, then waits on this object, retrying after interrupts; onDismiss stores the
	 * dialog's password and notifies. close stores null and notifies, so a worker still waiting
	 * during onDestroy returns null.
	 */
	class PasswordPrompt extends FileOpenTask implements DialogInterface.OnDismissListener
	{
		private String password;

		private PasswordPrompt ()
		{
			super (WordEditor.this);
		}

		private Dialog createPasswordDialog ()
		{
			Dialog dialog = new PasswordDialog2 (WordEditor.this);
			dialog.setOnDismissListener (this);
			return dialog;
		}

		private synchronized String requestPassword ()
		{
			postToUiThread ();
			boolean interrupted;
			do
			{
				interrupted = true;
				try
				{
					wait ();
					interrupted = false;
				}
				catch (InterruptedException e)
				{
				}
			}
			while (interrupted);
			return password;
		}

		private synchronized void close ()
		{
			password = null;
			notifyAll ();
		}

		@Override
		protected void doWork ()
		{
			showDialog (10);
		}

		@Override
		public synchronized void onDismiss (DialogInterface dialog)
		{
			password = ((PasswordDialog2) dialog).getPassword ();
			notifyAll ();
		}
	}

	/**
	 * Does nothing without a model, without a mode, or while bit 2 of the task flags is set; edit
	 * mode opens the find dialog, other modes the search view.
	 */
	public void openFindDialog ()
	{
		if (document != null && currentMode != null &&
			(document.getRunningTaskFlags () & 2) == 0)
		{
			if (currentMode.isInEditMode ())
				showDialog (8);
			else
				startFindToolbar ();
		}
	}

	/**
	 * Collects the text boxes anchored at one position, the cursor in edit mode or the last
	 * touch-down point otherwise, from fields with property 1300, reading the fields under their
	 * tree's lock. Edit mode opens them for editing, other modes for preview; with none found
	 * nothing is shown.
	 */
	void findAllMatches ()
	{
		com.fenlerel.office.word.view.View wordView = getEditorView ().wordView;
		int pos;
		if (currentMode.isInEditMode ())
		{
			pos = wordView.getCursorPosition ();
			if (pos == -1)
				return;
		}
		else
		{
			pos = wordView.getCursorAt (currentMode.touchDownX, currentMode.touchDownY)._textPos;
		}
		ArrayList<ElementRangeSink> list = new ArrayList<ElementRangeSink> ();
		ElementRangeSink doc = wordView.getTextDocument ();
		DocumentHost host = doc.getTextModel ().getTextBoxes ();
		synchronized (doc.getFieldsTree ())
		{
			FlaggedListIterator<ElementProperties> tree = doc.getFieldsCursor (pos);
			while (tree.hasNext ())
			{
				int docId = tree.next ().getIntProperty (1300, -1);
				if (docId != -1)
				{
					list.add (host.getSubDocument (docId));
				}
			}
		}
		if (list.size () > 0)
		{
			WordPreviewDialog x1;
			if (currentMode.isInEditMode ())
			{
				x1 = new TextBoxDialog (this, list);
			}
			else
			{
				x1 = new WordPreviewDialog (this, list);
			}
			x1.show ();
		}
	}

	/**
	 * Each query change from the search view starts a fresh forward search with flags 2.
	 */
	@Override
	public void onQueryChanged (String query)
	{
		getEditorView ().wordView.startSearch (query, 2, true);
		searchForward = true;
	}
}
