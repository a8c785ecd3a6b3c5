/*
 * Hosts a Word document inside an Android view and hands layout, drawing, selection and editing to
 * a swappable BaseLayoutView, which is either a page view or a web layout view. This view itself
 * handles touch, hover, keys, the soft keyboard connection, scrolling and on-screen overlays.
 * Touch and key events go first to overlays and the scroll indicator, then to the
 * WordEditorActions controller, and only moves and flings the controller did not process scroll
 * the layout view. Cursor and selection handles are drawn over the layout after each draw, placed
 * from BoxHit records converted to view coordinates, and each draw also pushes pending selection
 * and text changes to the input method. Graphic editors, table guides and drawing panels are added
 * as overlays in the parent's RelativeLayout and removed when editing ends.
 */
package com.fenlerel.office.word;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import com.fenlerel.AdSettings;
import com.fenlerel.android.ui.ComponentUtils;
import com.fenlerel.android.ui.ScrollIndicator;
import com.fenlerel.android.ui.ScrollIndicatorHost;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.recentFiles.ThumbnailListener;
import com.fenlerel.office.ui.ContextPopup;
import com.fenlerel.office.ui.toolbar.ToolbarBase;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntHolder;
import com.fenlerel.office.util.NetworkUtils;
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.implementation.ExtendedListIterator;
import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.implementation.WordDocument;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.LanguageProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.ListPropertiesFactory;
import com.fenlerel.office.word.fields.HyperlinkFieldParser;
import com.fenlerel.office.word.loader.WordFileLoader;
import com.fenlerel.office.word.view.BaseLayoutView;
import com.fenlerel.office.word.view.BoxMaster;
import com.fenlerel.office.word.view.BoxMaster.BoxSelection;
import com.fenlerel.office.word.view.BoxMaster.BoxSelection.BoxHit;
import com.fenlerel.office.word.view.BoxMaster.LayoutState;
import com.fenlerel.office.word.view.WebLayoutView;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.pageView.PageView;
import com.fenlerel.office.word.view.render.CanvasRenderer;
import com.fenlerel.util.CharUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WordEditorView extends android.view.View implements ScrollIndicatorHost,
		ToolbarBase.ToolbarListener, BaseLayoutView.InputCallback,
		BaseLayoutView.LayoutCallback {

	/**
	 * Y of the last ACTION_DOWN; with downX it gives the drag distance, and positionPopup
	 * hit-tests here when the cursor is off screen.
	 */
	private float downY;
	/**
	 * Becomes true once a gesture moves farther than the controller's touchSlop; only a dragging
	 * gesture may fling on ACTION_UP.
	 */
	private boolean dragging;
	/**
	 * Zoom of the web layout view, stored when leaving it and restored when switching back to it;
	 * starts at 0.75.
	 */
	private float savedZoom = 0.75f;
	/**
	 * Zoom of the page view, stored in switchToDocumentView and restored by switchToPageView;
	 * formatZoomText shows -1 as the fit-width label.
	 */
	private float fitZoom = -1;

	private ContextPopup popup;

	private WordEditorActions controller;
	protected BaseLayoutView documentView;

	private DocumentModelCore _textDocument;
	private DocumentModel _wordDocument;

	/**
	 * Kept here so each newly built layout view gets the same overlay setting in
	 * attachDocumentToView.
	 */
	boolean drawOverlay = false;

	View.AccessibilityDelegate accessibilityDelegate = null;

	ViewTypeListener viewTypeListener;

	/**
	 * Notified at the end of a view switch, after the new layout view is attached and its state
	 * restored.
	 */
	public interface ViewTypeListener {
		public void onSwitchedToPageView();

		public void onSwitchedToDocumentView();
	}

	/**
	 * postInvalidate is used, so this may be called from any thread.
	 */
	@Override
	public void requestRedraw() {
		postInvalidate();
	}

	public void setOnViewTypeChangedListener(
			ViewTypeListener viewTypeListener) {
		this.viewTypeListener = viewTypeListener;
	}

	/**
	 * Does nothing when a PageView is already active. Otherwise it closes the graphic editor,
	 * takes a snapshot of the old view, releases it, builds a PageView with a fresh renderer and
	 * attaches the documents. Old state is restored only when there was an old view and a text
	 * document exists.
	 */
	public void switchToPageView() {
		if ((documentView == null)
				|| !(documentView instanceof PageView)) {
			closeGraphicEditor();

			Serializable oldUserData = null;
			BaseLayoutView.ViewState currentView = null;
			ThumbnailListener thumbnailListener = null;
			if (documentView != null) {
				oldUserData = documentView.getUserData();
				// The outgoing web view's zoom is saved so switchToDocumentView can give it back.
				savedZoom = documentView.getZoom();
				currentView = documentView.getViewState();
				thumbnailListener = documentView.getThumbnailListener();
			}
			// Must follow the snapshot, because releaseView clears documentView and sets it to
			// null.
			releaseView();

			boolean simpleTextOption = VersionCompatibilityUtils.useSimpleText(getContext());

			documentView = new PageView(this,
					new CanvasRenderer(getContext(),
							new BreakLabelProvider(getContext()),
							WordEditor.renderOptions),
					simpleTextOption);

			attachDocumentToView();

			if ((oldUserData != null) && (_textDocument != null)) {
				documentView.setUserData(oldUserData);
				// The page view gets the zoom it had when it was last left, not the outgoing
				// view's zoom.
				documentView.setZoom(fitZoom);
				documentView.setViewState(currentView);
				documentView.setThumbnailListener(thumbnailListener);
			}

			if (controller != null) {
				controller.onViewChanged();
			}

			// spellCheck.attach receives documentView, so it is attached again to the new layout
			// view.
			initSpellCheck();

			if (viewTypeListener != null) {
				viewTypeListener.onSwitchedToPageView();
			}
		}
	}

	/**
	 * Same sequence as switchToPageView for the web layout: the outgoing page view's zoom goes
	 * into fitZoom and savedZoom is restored on the new view.
	 */
	public void switchToDocumentView() {
		if ((documentView == null)
				|| !(documentView instanceof WebLayoutView)) {
			closeGraphicEditor();

			Serializable oldUserData = null;
			BaseLayoutView.ViewState currentView = null;
			ThumbnailListener thumbnailListener = null;
			if (documentView != null) {
				oldUserData = documentView.getUserData();
				fitZoom = documentView.getZoom();
				currentView = documentView.getViewState();
				thumbnailListener = documentView.getThumbnailListener();
			}
			releaseView();

			boolean simpleTextOption = VersionCompatibilityUtils.useSimpleText(getContext());

			documentView = new WebLayoutView(this,
					new CanvasRenderer(getContext(),
							new BreakLabelProvider(getContext()),
							WordEditor.renderOptions),
					simpleTextOption);

			attachDocumentToView();

			if ((oldUserData != null) && (_textDocument != null)) {
				documentView.setUserData(oldUserData);
				documentView.setZoom(savedZoom);
				documentView.setViewState(currentView);
				documentView.setThumbnailListener(thumbnailListener);
			}

			if (controller != null) {
				controller.onViewChanged();
			}

			initSpellCheck();

			if (viewTypeListener != null) {
				viewTypeListener.onSwitchedToDocumentView();
			}
		}
	}

	public boolean isPageViewActive() {
		return ((documentView != null) && (documentView instanceof PageView));
	}

	/**
	 * Gives a new layout view the overlay flag, both documents and this view's current size. Edit
	 * mode defaults to false here when there is no controller; the constructor defaults to true
	 * instead.
	 */
	private void attachDocumentToView() {
		boolean inEditMode = (controller != null) ? controller.isInEditMode() : false;
		documentView.setDrawOverlay(drawOverlay);
		documentView.setDocuments(_textDocument, _wordDocument);
		documentView.setViewBounds(0, 0, getWidth(), getHeight(), inEditMode);
		documentView.invalidate();
	}

	/**
	 * Drops every vector shape's render cache, then clears the layout view and sets it to null; a
	 * new documentView must be created before it is used again.
	 */
	private void releaseView() {
		releaseVectorGraphics();
		if (documentView != null) {
			documentView.clear();
			documentView = null;
		}
	}

	/**
	 * Walks all graphics of the Word document and sets each VectorGraphic shape's render cache to
	 * null; other graphics and vectors without a shape are skipped.
	 */
	public void releaseVectorGraphics() {
		if (_wordDocument != null) {
			ArrayList<GraphicElement> graphics = _wordDocument.getGraphics();
			if (graphics != null) {
				for (GraphicElement graphic : graphics) {
					if (graphic instanceof VectorGraphic) {
						VectorGraphic vectGraphic = (VectorGraphic) graphic;
						if (vectGraphic.getShape() != null) {
							vectGraphic.getShape().setRenderCache(null);
						}
					}
				}
			}
		}
	}

	/**
	 * Gaining focus activates the controller and losing it deactivates it, before the framework
	 * processes the change.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		if(controller != null) {
			if (gainFocus) {
				controller.onActivate();
			} else {
				controller.onDeactivate();
			}
		}
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	/**
	 * One toast reused for zoom and page messages, created lazily by getInfoToast.
	 */
	Toast infoToast;
	private Drawable selPointerStart;
	private Drawable selPointerEnd;
	private Drawable cursorPointer;
	/**
	 * Says whether the selection handles should be drawn; onDraw also needs selPointersEnabled and
	 * bit 2 of the selection flags clear.
	 */
	boolean startPointerVisible;
	boolean cursorPointerVisible;
	/**
	 * Allocated once in the constructor and refilled in place, so callers that hold these objects
	 * through the getters see later updates.
	 */
	BoxMaster.BoxSelection.BoxHit startSelPoint;
	BoxMaster.BoxSelection.BoxHit endSelPoint;
	BoxMaster.BoxSelection.BoxHit tempSelPoint;
	BoxMaster.BoxSelection.BoxHit cursorPoint;
	InputMethodManager inputMethodManager;
	private boolean selPointersEnabled = true;
	private boolean capitalize = true;

	/**
	 * Out-parameters reused by cursor position queries and view position conversions, so those
	 * calls allocate nothing.
	 */
	private IntHolder cursorXHolder = new IntHolder();
	private IntHolder cursorYHolder = new IntHolder();

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	ViewConfiguration viewConfiguration;

	private ScrollIndicator scrollBarDrawable;

	private DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Decided in onCreateInputConnection; when true the layout view gets this view as its input
	 * callback.
	 */
	private boolean useWordEditor = false;

	/**
	 * One-shot flag: onLayoutResized positions the popup once and then clears it.
	 */
	private boolean showPopupOnResize = false;
	/**
	 * When true, hitTestAndSelect does not clear the current selection before selecting at the hit
	 * point.
	 */
	protected boolean keepSelectionOnHit = false;

	/**
	 * lastTouchX and lastTouchY hold the previous move position, so each ACTION_MOVE scrolls by
	 * the difference from the last event only.
	 */
	private float downX, lastTouchX, lastTouchY;

	/**
	 * handleMessage is empty; this handler only posts and cancels runnables, and onDocumentChanged
	 * compares the current thread with its looper's thread.
	 */
	protected Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Creates a PageView as the first layout view before any controller is set, so edit mode
	 * defaults to true here.
	 */
	public WordEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.viewConfiguration = ViewConfiguration.get(context);

		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);

		inputMethodManager = (InputMethodManager) context
				.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

		boolean simpleTextOption = VersionCompatibilityUtils.useSimpleText(context);
		documentView = new PageView(this, new CanvasRenderer(context,
				new BreakLabelProvider(context), WordEditor.renderOptions), simpleTextOption);

		setDrawingCacheEnabled(false);
		setFocusable(true);
		setBackgroundColor(Color.WHITE);

		boolean inEditMode = (controller != null) ? controller.isInEditMode()
				: true;

		// getWidth and getHeight are still 0 at this point; onSizeChanged passes the real size
		// later.
		documentView.setViewBounds(0, 0, getWidth(), getHeight(), inEditMode);
		documentView.invalidate();

		this.selPointerStart = context.getResources().getDrawable(
				AppResources.DrawableIds.selection_pointer_start);
		this.selPointerEnd = context.getResources().getDrawable(
				AppResources.DrawableIds.selection_pointer_end);
		this.cursorPointer = context.getResources().getDrawable(
				AppResources.DrawableIds.cursor_pointer);

		// These four hit records are reused for the whole life of the view.
		this.startSelPoint = new BoxMaster.BoxSelection.BoxHit();
		this.endSelPoint = new BoxMaster.BoxSelection.BoxHit();
		this.tempSelPoint = new BoxMaster.BoxSelection.BoxHit();
		this.cursorPoint = new BoxMaster.BoxSelection.BoxHit();

		this.scroller = new Scroller(context);

		this.scrollBarDrawable = new ScrollIndicator(context, this);

		// The vertical position is shown by the custom ScrollIndicator instead of the framework
		// scroll bar.
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(true);

		initAccessibility();

	}

	public void setControler(WordEditorActions warControler2) {
		this.controller = warControler2;
	}

	public com.fenlerel.office.word.WordEditorActions getControler() {
		return controller;
	}

	/**
	 * A null Word document releases spell check. A null text document also hides the keyboard and
	 * the info toast and cancels a pending highlight removal. The layout view always receives the
	 * new pair, nulls included.
	 */
	public void setDocuments(DocumentModelCore textDocument, DocumentModel wordDocument) {

		if (wordDocument == null)
			releaseSpellCheck();

		this._textDocument = textDocument;
		this._wordDocument = wordDocument;

		if (textDocument == null) {
			noOp();
			hideKeyboard();
			cancelInfoToast();

			this._handler.removeCallbacks(selectionHideRunnable);
		}

		this.documentView.setDocuments(textDocument, wordDocument);
	}

	public DocumentModelCore getTextDocument() {
		return _textDocument;
	}

	/**
	 * Returns the whole text, or an empty sequence when no document is attached.
	 */
	public CharSequence getTextDocumentContent() {
		return _textDocument == null ? "" : _textDocument.getText(0,
				_textDocument.getTextLength());
	}

	/**
	 * In landscape on a screen no larger than the large size class, the height decides fullscreen:
	 * below 30% of the display height it turns on, above 60% it turns off, and in between the
	 * current state is kept. On a 720-pixel-high display that means on below 216 pixels and off
	 * above 432. Other configurations always leave fullscreen.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Without a controller, edit mode is assumed and no fullscreen change is requested.
		boolean inEditMode = true;

		if (controller != null) {
			inEditMode = controller.isInEditMode();

			Configuration configuration = getResources().getConfiguration();

			boolean inSmallLandscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
					&& ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_LARGE);

			// The display metrics are read again here because the display height changes with
			// orientation.
			if (inSmallLandscape) {
				((WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay()
						.getMetrics(displayMetrics);

				if (h < displayMetrics.heightPixels * 0.3)
					setInFullscreenMode(true);
				else if (h > displayMetrics.heightPixels * 0.6)
					setInFullscreenMode(false);
			}

			else
				setInFullscreenMode(false);
		}

		// After the new bounds are set, the cursor handle, selection handles and graphic overlays
		// are placed again from their stored hits.
		documentView.setViewBounds(0, 0, w, h, inEditMode);
		scrollCursorIntoView();

		if (startPointerVisible)
			showStartSelPointer();

		if (cursorPointerVisible)
			setCursorPointerVisible(true);

		if (graphicEditView != null)
			refreshGraphicEditor(true, false);

		if (graphicView != null)
			graphicView.refresh();

		documentView.invalidate();

		if (scrollBarDrawable != null) {
			scrollBarDrawable.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		super.onDraw(canvas);
		// The spell-check hooks wrap the layout draw only while checks are pending or errors
		// exist.
		boolean spellCheck = documentView.isSpellCheckPending()
				|| documentView.hasSpellCheckErrors();
		if (spellCheck)
			spellCheckBeforeDraw();
		this.documentView.draw(canvas);
		if (spellCheck)
			spellCheckAfterDraw();

		// Restoring here undoes any matrix or clip changes made during the layout draw, so the
		// handles below are drawn in plain view coordinates.
		canvas.restore();

		if (_wordDocument != null) {

			if (selPointersEnabled
					&& startPointerVisible
					&& (_wordDocument.getSelectionFlags() & 2) == 0) {

				int selPointerWidth = getSelPointerWidth();
				int selPointerHeight = getSelPointerHeight();

				// Each handle is shifted left by half its width plus two pixels to centre it near
				// the caret x; with a 40-pixel handle its left edge is 22 pixels left of the
				// caret.
				int selPointerStartX = pointerToViewX(startSelPoint)
						- ((selPointerWidth >> 1) + 1) - 1;
				int selPointerStartY = toViewY(startSelPoint.y);
				this.selPointerStart.setBounds(selPointerStartX,
						selPointerStartY, selPointerStartX + selPointerWidth,
						selPointerStartY + selPointerHeight);
				this.selPointerStart.draw(canvas);

				int selPointerEndX = pointerToViewX(endSelPoint)
						- ((selPointerWidth >> 1) + 1) - 1;
				int selPointerEndY = toViewY(endSelPoint.y);

				this.selPointerEnd.setBounds(selPointerEndX, selPointerEndY,
						selPointerEndX + selPointerWidth, selPointerEndY
								+ selPointerHeight);
				this.selPointerEnd.draw(canvas);

			}

			if (cursorPointerVisible
					&& (_wordDocument.getSelectionFlags() & 2) == 0) {

				int cursorPointerWidth = getCursorPointerWidth();
				int cursorPointerHeight = getCursorPointerHeight();

				// The cursor handle is centred with its hot spot, half its width, plus one more
				// pixel.
				int cursorPointerX = pointerToViewX(cursorPoint)
						- getCursorPointerHotSpotX() - 1;
				int cursorPointerY = toViewY(cursorPoint.y);

				this.cursorPointer.setBounds(cursorPointerX, cursorPointerY,
						cursorPointerX + cursorPointerWidth, cursorPointerY
								+ cursorPointerHeight);
				this.cursorPointer.draw(canvas);
			}

			// The framework offsets the canvas by the view's own scroll; translating back by
			// scrollY keeps the indicator fixed in the visible area.
			if (scrollBarDrawable != null) {
				int scrollY = getScrollY();
				if (scrollY != 0) {
					int save = canvas.save();
					canvas.translate(0, scrollY);

					scrollBarDrawable.draw(canvas);
					canvas.restoreToCount(save);
				}
				else
					scrollBarDrawable.draw(canvas);
			}

			// Runs on every draw while a Word document is attached; updateImeState does nothing
			// unless the extracted text was marked dirty.
			updateImeState();
		}
	}

	/**
	 * With hide, any pending hide is cancelled and selectionHideRunnable is posted to call
	 * applyHighlight again after 5000 ms, so repeated calls restart the delay.
	 */
	public void selectTextRange(int start, int end, boolean hide) {
		documentView.applyHighlight();
		this.documentView.highlightRange(start, end);
		if (hide) {
			this._handler.removeCallbacks(selectionHideRunnable);
			this._handler.postDelayed(selectionHideRunnable, 5000);
		}
	}

	public void setSelectionRange(int start, int end) {
		documentView.applyHighlight();
		this.documentView.highlightRange(start, end);
	}

	public int getCursorTextPos() {
		return this.documentView.getSelectionStart();
	}

	/**
	 * Collapses the selection to pos; outside edit mode the selection display is also refreshed,
	 * which hides the cursor handle.
	 */
	public void setCursorTextPos(int pos) {
		this.documentView.setSelection(pos, pos, true);
		if(!controller.isInEditMode())
			refreshSelection();
	}

	/**
	 * Text range of the word last announced by hover; a hover inside it is ignored so the same
	 * word is not spoken twice. -1 to -1 means nothing has been announced yet.
	 */
	private int hoverStart = -1;
	private int hoverEnd = -1;

	/**
	 * Acts only when the WordAccessibilityDelegate reports touch exploration; otherwise it returns
	 * the framework result unchanged.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onHoverEvent(MotionEvent event) {
		boolean ret = super.onHoverEvent(event);
		if(accessibilityDelegate == null
				|| documentView == null
				|| _textDocument == null) {
			return ret;
		}

		if(!(accessibilityDelegate instanceof WordAccessibilityDelegate)
				|| !((WordAccessibilityDelegate)accessibilityDelegate).isTouchExplorationEnabled()){
			return ret;
		}

		int action = event.getAction();
		int y = (int) event.getY();
		int x = (int) event.getX();

		switch(action) {
		case MotionEvent.ACTION_HOVER_MOVE:
		case MotionEvent.ACTION_HOVER_ENTER:
			LayoutState ls = documentView.hitTestBox(x, y);
			if(ls == null)
				return ret;

			// Hover points farther than one box height from the hit box's x or y are ignored.
			if (Math.abs(x - ls.getX()) > ls.getHeight()
					|| Math.abs(y - ls.getY()) > ls.getHeight())
				return ret;

			int textPos = ls._textPos;

			if(hoverStart <= textPos && textPos <= hoverEnd) {
				return ret;
			}
			// Announce the word under the hover point and select it
			AccessibilityEvent event1 = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			event1.setPackageName(getContext().getPackageName());
			event1.setClassName(getClass().getName());
			CharSequence text = _textDocument.getText(0, _textDocument.getTextLength());
			int ts = CharUtils.findWordStart(text, textPos, false);
			int te = CharUtils.findWordEnd(text, textPos, false);

			CharSequence word = text.subSequence(ts, te);
			// The range is announced only if it holds at least one word character, so hovering
			// over spaces or punctuation announces nothing.
			boolean containLetter = false;
			for(int i = 0; !containLetter && i < word.length();i++) {
				if(BoundaryFinders.WordFinder.isWordChar(word.charAt(i)))
					containLetter = true;
			}

			if(containLetter) {
				hoverStart = ts;
				hoverEnd= te;
				event1.getText().add(word.toString());
				// The cursor moves to the word end before the word is highlighted, and
				// selectTextRange removes the highlight after 5 seconds.
				setCursorTextPos(hoverEnd);
				selectTextRange(hoverStart, hoverEnd, true);
				accessibilityDelegate.sendAccessibilityEventUnchecked(this, event1);
				return true;
			}
			break;
		}

		return ret;
	}

	/**
	 * Events go first to the table resize overlay, then to the scroll indicator, and either can
	 * consume them. The rest go to the controller, and only moves and ups it did not process
	 * scroll or fling this view. Always returns true so the rest of the gesture keeps arriving.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// super is called for its side effects; its result is ignored.
		super.onTouchEvent(event);

		if (tableResizeView != null && tableResizeView.onTouchEvent(event)) {
			return true;
		}

		if(scrollBarDrawable != null) {
			if(scrollBarDrawable.onTouchEvent(event)) {
				showPageToast();
				return true;
			}
		}

		// A touch with a controller takes focus, which activates the controller through
		// onFocusChanged.
		if ((controller != null) && event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!hasFocus()) {
				requestFocus();
			}
		}

		boolean processed = false;

		if (controller != null) {
			processed = controller.onTouchEvent(event);
		}

		// Created on the first event of a gesture and recycled at ACTION_UP.
		if (this.velocityTracker == null) {
			this.velocityTracker = VelocityTracker.obtain();
		}

		this.velocityTracker.addMovement(event);

		final int action = event.getAction();
		final float y = event.getY();
		final float x = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			dragging = false;
			downX = x;
			downY = y;
			documentView.setTouchPoint((int) x, (int) y);
			lastTouchY = y;
			lastTouchX = x;
			// A new touch stops any running fling.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}

			// Marks the layout view busy for the gesture. endScrollFreeze undoes this at ACTION_UP
			// when no fling starts, or in computeScroll once the fling ends.
			beginScrollFreeze();

			break;

		case MotionEvent.ACTION_MOVE:
			if (!processed) {
				// Deltas are previous minus current, so moving the finger down gives a negative
				// deltaY and scrolls the content back toward the top.
				final int deltaY = (int) (lastTouchY - y);
				lastTouchY = y;
				final int deltaX = (int) (lastTouchX - x);
				lastTouchX = x;

				scrollBy(deltaX, deltaY);
				showPageToast();

				if (!dragging && (controller != null)) {
					// Manhattan distance from the down point: moves of 6 and 5 pixels give 11,
					// which counts as a drag when touchSlop is 10.
					final float dragDistance = Math.abs(x - downX)
							+ Math.abs(y - downY);

					dragging = (int)dragDistance > controller.touchSlop;
				}
				if(accessibilityDelegate != null &&  accessibilityDelegate instanceof WordAccessibilityDelegate) {
					((WordAccessibilityDelegate)accessibilityDelegate).notifyCursorMoved();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (!processed) {
				final VelocityTracker velocityTracker = this.velocityTracker;
				// Velocity is in pixels per second. A fling starts only if one axis beats the
				// system minimum and the gesture was a drag, and the sign is flipped because
				// scroll offsets grow against finger motion.
				velocityTracker.computeCurrentVelocity(1000);
				final int initialYVelocity = (int) velocityTracker.getYVelocity();
				final int initialXVelocity = (int) velocityTracker.getXVelocity();
				if ((Math.abs(initialXVelocity) > viewConfiguration
						.getScaledMinimumFlingVelocity())
						|| (Math.abs(initialYVelocity) > viewConfiguration
								.getScaledMinimumFlingVelocity())) {
					if (dragging) {
						flingScroll(-initialXVelocity, -initialYVelocity);
					}

				}
			}
			if (this.velocityTracker != null) {
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}

			if(!isScrolling()) {
				endScrollFreeze();
			}

			break;

		default:
			break;
		}

		return true;
	}

	public void setSelectionRange2(int startX, int startY) {
		hitTestAndSelect(startX, startY, false);
	}

	public void setKeepSelectionOnHit(boolean keepSelectionOnHit) {
		this.keepSelectionOnHit = keepSelectionOnHit;
	}

	/**
	 * Unless keepSelectionOnHit is set, the selection is cleared before selecting at the view
	 * point. If the layout view is no longer editing, the controller is told editing is done. A
	 * text hit restarts and shows the cursor; a graphic hit refreshes the selection display
	 * instead.
	 */
	public void hitTestAndSelect(int x, int y, boolean fakeWordSeletion) {
		if (!keepSelectionOnHit)
			documentView.clearSelection();
		this.documentView.selectAt(x, y, fakeWordSeletion);

		if (!documentView.isEditing())
			controller.onEditDone();

		if (!documentView.hasGraphicSelection()) {
			documentView.restartCursor();
			documentView.showCursor();
		} else
			refreshSelection();
		invalidate();
	}

	/**
	 * Keys are ignored completely while input is disabled, for example while the graphic editor is
	 * open. Otherwise the controller sees them first and the framework handles the rest.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isHandled = false;

		if (!inputDisabled) {
			if (controller != null) {
				isHandled = controller.onKeyDown(keyCode, event);
			}

			if (!isHandled) {
				isHandled = super.onKeyDown(keyCode, event);
			}
		}

		return isHandled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean isHandled = false;

		if (!inputDisabled) {
			if (controller != null) {
				isHandled = controller.onKeyUp(keyCode, event);
			}

			if (!isHandled) {
				isHandled = super.onKeyUp(keyCode, event);
			}
		}

		return isHandled;
	}

	/**
	 * Accepts text input only with a controller in edit mode, a text document and input enabled;
	 * onCreateInputConnection depends on this.
	 */
	@Override
	public boolean onCheckIsTextEditor() {

		return (controller != null)
				&& (documentView.getTextDocument() != null)
				&& !inputDisabled ? controller.isInEditMode()
				: false;
	}

	WordEditorInputConnection inputConnection;
	ExtractedTextState extractedState;

	/**
	 * Returns null and drops the connection state when the view is not a text editor. Otherwise
	 * the existing connection is reset and reused, so the same object survives keyboard restarts,
	 * and new extracted-text state is created each time.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		if (!onCheckIsTextEditor()) {
			this.inputConnection = null;
			this.extractedState = null;
			return null;
		}

		outAttrs.inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE;

	    // Above API 15 the ASCII-only flag is left out; both branches turn off the enter action
	    // and fullscreen extract mode.
	    if (VersionCompatibilityUtils.getApiLevel() > 15)
	      outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_FULLSCREEN;
	    else
	      outAttrs.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_FULLSCREEN;

		if (this.inputConnection == null)
			this.inputConnection = new WordEditorInputConnection(this);
		else
			this.inputConnection.resetInputConnection();

		extractedState = new ExtractedTextState();

		// The initial selection and caps mode let the keyboard start in step with the document.
		outAttrs.initialSelStart = documentView.getSelectionStart();
		outAttrs.initialSelEnd = documentView.getSelectionEnd();
		outAttrs.initialCapsMode = this.inputConnection.getCursorCapsMode(outAttrs.inputType);

		// The input callback is installed only if the named component exists, the preference asks
		// for the keyboard prompt, and neither of the two checked keyboard packages is installed.
		useWordEditor =
				ComponentUtils.isComponentAvailable(getContext(), "com.ms.word.WordEditor")
				&& WordPreferences.isKeyboardAdvertiseAsk(getContext())
				&& !isKeyboardInstalled();

		if (useWordEditor) {
			documentView.setInputCallback(this);

		} else {
			documentView.setInputCallback((BaseLayoutView.InputCallback) null);
		}
		return inputConnection;
	}

	/**
	 * True if either of the two packages is installed; the second is checked only when the first
	 * is missing.
	 */
	private boolean isKeyboardInstalled() {
		boolean mfk = NetworkUtils.isPackageInstalled(getContext(), "com.fenlerel.quickwrite.key");
		return mfk ? mfk : NetworkUtils.isPackageInstalled(getContext(), "com.fenlerel.inputmethod.latin");
	}

	public ElementProperties getElementProperties(int[] elementIDs) {
		return documentView.getElementProperties(elementIDs);
	}

	public ElementProperties getMergedProperties(int[] elements) {
		return documentView.getMergedProperties(elements);
	}

	public ElementProperties getPropertiesWithDefaults(int[] elementIDs,
			HashMapElementProperties properties,
			HashMapElementProperties forceDefaultStyleElementPropertys) {
		return documentView.getPropertiesWithDefaults(elementIDs, properties, forceDefaultStyleElementPropertys);
	}

	public ElementProperties getDefaultProperties(int[] elementIDs) {
		return documentView.getDefaultProperties(elementIDs);
	}

	void showKeyboard() {
		showKeyboardWithReceiver(null);
	}

	/**
	 * The layout view is told the keyboard was shown right after the request, whatever its
	 * outcome; receiver may be null.
	 */
	void showKeyboardWithReceiver(ResultReceiver receiver) {
		inputMethodManager.showSoftInput(this, 0, receiver);

		this.documentView.onKeyboardShown();
	}

	public void toggleSoftKeyboard() {
		inputMethodManager.toggleSoftInput(0, 0);
	}

	public void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * May be called off the UI thread: on the handler's thread the update runs at once, otherwise
	 * it is posted through the view.
	 */
	@Override
	public void onDocumentChanged() {
		if ((_handler.getLooper().getThread() == Thread.currentThread()))
			notifyImeUpdate(true);
		else {
			post(new Runnable() {

				@Override
				public void run() {
					notifyImeUpdate(true);
				}
			});
		}
	}

	/**
	 * Sends one batch of changes to the input method: the extracted text if present, then the
	 * selection and composing span, then a cursor rectangle when the method watches the cursor.
	 * Runs only when the state is dirty, no batch edit is open on the connection, and this view is
	 * the active input target; dirty is cleared first, so each change is sent once.
	 */
	private void updateImeState() {

		if ((extractedState != null) && (inputConnection != null)
				&& extractedState.dirty
				&& (inputConnection.batchEditDepth == 0)
				&& (inputMethodManager != null)
				&& inputMethodManager.isActive(this)) {
			ExtractedText extractedText = extractedState.extractedText;
			int token = extractedState.token;

			WordEditorInputConnection currentConnection = inputConnection;

			if (extractedState.dirty) {
				extractedState.dirty = false;

				if (extractedText != null) {
					currentConnection.prepareExtractedText(extractedText);

					if (DebugFlags.DEBUG_WV)
						Log.d("WEVIC", "imm.updateExtractedText "
								+ extractedText.startOffset + " -> "
								+ extractedText.selectionStart + " - "
								+ extractedText.selectionEnd + ", "
								+ extractedText.partialStartOffset + " - "
								+ extractedText.partialEndOffset);

					inputMethodManager.updateExtractedText(this, token,
							extractedText);
				}

				int selectionStart = documentView.getSelectionStart();
				int selectionEnd = documentView.getSelectionEnd();

				// -1 tells the input method there is no composing region.
				int composingSpanStart = (currentConnection != null) ? currentConnection
						.getComposingStart() : -1;
				int composingSpanEnd = (currentConnection != null) ? currentConnection
						.getComposingEnd() : -1;

				if (DebugFlags.DEBUG_WV)
					Log.d("WEVIC", "imm.updateSelection " + selectionStart
							+ " - " + selectionEnd + " composing: "
							+ composingSpanStart + " - " + composingSpanEnd);

				inputMethodManager.updateSelection(this, selectionStart,
						selectionEnd, composingSpanStart, composingSpanEnd);

				if (inputMethodManager.isWatchingCursor(this)) {
					this.documentView.getCursorPosition(cursorXHolder, cursorYHolder);
					int cursorX = cursorXHolder._value;
					int cursorY = cursorYHolder._value;

					// The cursor rectangle is 1 pixel wide and 12 pixels tall, placed at the
					// layout view's cursor position.
					inputMethodManager.updateCursor(this, cursorX, cursorY,
							cursorX + 1, cursorY + 12);
				}
			}
		}
	}

	/**
	 * Sets the flag that the next onDraw reads in updateImeState; has no effect before an input
	 * connection exists.
	 */
	void markExtractedTextDirty() {
		if (extractedState != null)
			extractedState.dirty = true;
	}

	/**
	 * Carries the includeText flag to notifyImeUpdate from a posted runnable.
	 */
	class DispatchRunnable implements Runnable {

		boolean flag;

		public DispatchRunnable(boolean flag) {
			this.flag = flag;
		}

		@Override
		public void run() {
			notifyImeUpdate(flag);
		}
	}

	/**
	 * Ignored without a text document. Otherwise it can mark the text dirty for the next draw, and
	 * it tells the controller the content changed.
	 */
	private void notifyImeUpdate(boolean includeText) {
		if(_textDocument == null) {
			return;
		}

		if (includeText)
			markExtractedTextDirty();

		if (controller != null)
			controller.onContentChanged();
	}

	public void postImeUpdate() {
		postImeUpdateDelayed(true);
	}

	/**
	 * The update is posted with no delay; isMajor becomes includeText.
	 */
	public void postImeUpdateDelayed(boolean isMajor) {
		post(new DispatchRunnable(isMajor));
	}

	/**
	 * Hides the cursor handle before zooming, so it is not drawn at its position from the old
	 * zoom.
	 */
	public void setZoom(float zoom) {
		hideCursorPointer();
		documentView.applyZoom(zoom);
	}

	public float getZoom() {
		return documentView.getZoom();
	}

	public float getZoomScale() {
		return documentView.getZoomScale();
	}

	public void refreshSelection() {
		hideCursorPointer();
		documentView.refreshSelection();
	}

	public void restartCursor() {
		documentView.restartCursor();
	}

	/**
	 * Builds list properties for the style from the document's list table and passes them to the
	 * layout view.
	 */
	public void applyFormatting(int style) {
		ListProperties listProps = ListPropertiesFactory.create(style, documentView
				.getTextDocument().getListTable());

		this.documentView.applyListProperties(listProps);
	}

	/**
	 * Disabling only stops the drawing; startPointerVisible is kept, so enabling again shows the
	 * handles at the current selection.
	 */
	public void setSelectionPointersVisible(boolean selPointersVisible) {
		this.selPointersEnabled = selPointersVisible;

		if (selPointersVisible && startPointerVisible)
			showStartSelPointer();

		invalidate();
	}

	@Override
	public void hideSelectionPointers() {
		startPointerVisible = false;
	}

	/**
	 * Needs a controller and focus, and only a bare cursor or a selection inside a single box
	 * qualifies. It hides the cursor handle, refills both handle hits from the layout view, and
	 * when selection scrolling is on passes the handle height as both pointer margins.
	 */
	@Override
	public void showStartSelPointer() {
		if ((controller != null) && hasFocus()) {
			if (!documentView.hasSelection()
					|| documentView.getBoxSelection().isSingleBox()) {
				setCursorPointerVisible(false);
				startPointerVisible = true;
				this.documentView.getSelectionStartHit(startSelPoint);
				this.documentView.getSelectionEndHit(endSelPoint);

				if(documentView.isSelectionScrollEnabled()) {
					int h = getSelPointerHeight();
					documentView.setPointerMargins(h, h);
				}

				requestRedraw();
			}
		}
	}

	/**
	 * Works out a horizontal offset hsx and a vertical offset startTop from the handle rectangle,
	 * or from a single-box selection when the handles are hidden. The layout view scrolls by both
	 * only if either is non-zero.
	 */
	@Override
	public void scrollSelectionIntoView() {
		// horizontal and vertical offsets needed to bring the selection into view
		int hsx = 0;

		if (!documentView.isSelectionScrollEnabled())
			return;

		BoxSelection bs = documentView.getBoxSelection();

		int selPointerHeight = selPointersEnabled ? getSelPointerHeight() : 0;
		int selPointerWidth = selPointersEnabled ? getSelPointerWidth() : 0;
		LayoutElement targetBox;
		int startLeft;
		int startTop;
		int endRight;
		int endBottom;
		if (startPointerVisible) {
			startLeft = pointerToViewX(startSelPoint) - (selPointerWidth >> 1);
			startTop = toViewY(startSelPoint.y) - startSelPoint.endIndex;
			targetBox = startSelPoint.box;
			endRight = pointerToViewX(endSelPoint) + (selPointerWidth >> 1);
			endBottom = selPointerHeight + toViewY(endSelPoint.y);
			if (targetBox == null) {
				targetBox = endSelPoint.box;
			}
		} else {
			// Without visible handles, only a selection inside a single box is scrolled to, and
			// tempSelPoint is reused for both ends.
			if (!bs.isSingleBox())
				return;

			documentView.getSelectionStartHit(tempSelPoint);
			startLeft = pointerToViewX(tempSelPoint) - (selPointerWidth >> 1);
			startTop = toViewY(tempSelPoint.y) - tempSelPoint.endIndex;
			targetBox = tempSelPoint.box;

			documentView.getSelectionEndHit(tempSelPoint);
			endRight = pointerToViewX(tempSelPoint) + (selPointerWidth >> 1);
			endBottom = selPointerHeight + toViewY(tempSelPoint.y);
			if (targetBox == null) {
				targetBox = tempSelPoint.box;
			}
		}

		// A reversed selection that starts on screen and fits in the view is moved so its end
		// bottom meets the view bottom, clamped at 0. Example: view height 800, startTop 100,
		// endBottom 500 gives -300, clamped to 0, so there is no vertical scroll.
		if (bs.isReversed()) {
			if (startTop >= 0 && endBottom - startTop <= getHeight()) {
				startTop = endBottom - getHeight();
				if (startTop <= 0) {
					startTop = 0;
				}
			}
		} else {
			// Forward selection: if the end is on screen and the span fits, nothing scrolls when
			// the start is on screen, and a start above the top keeps its negative value so the
			// view scrolls up. Otherwise the view scrolls until the end bottom meets the view
			// bottom; endBottom 950 in an 800-pixel view scrolls by 150.
			int newEndBottom = endBottom - getHeight();
			if (newEndBottom <= 0 && endBottom - startTop <= getHeight()) {
				if (startTop >= 0) {
					startTop = 0;
				}
			} else {
				startTop = newEndBottom;
			}
		}

		// When the whole selection lies in one paragraph box, the paragraph's scaled width from
		// its left indent is brought into view first; the handle checks below can still change
		// hsx.
		if (targetBox != null && !bs.isEmpty()
				&& bs.getStartPosition().getParagraphBox() == bs.getEndPosition().getParagraphBox()) {
			LayoutState st = bs.getStartPosition();
			this.documentView.toViewPosition(st.getLeftIndent(), st.getY(), st.getPendingBox(), cursorXHolder, cursorYHolder);
			int left = cursorXHolder._value;
			int right = this.documentView.scaleWidth(st.getParagraphBox().width()) + left;

			if (right > getWidth())
				hsx = right - getWidth() + documentView.scrollMargin;
			if (left < hsx)
				hsx = left - documentView.scrollMargin;
		}

		// The end and then the start are kept inside the width with scrollMargin; the start is
		// checked last, so it wins when both cannot fit.
		if (endRight < hsx) {
			hsx = endRight - documentView.scrollMargin;
		} else if (endRight > getWidth() + hsx) {
			hsx = endRight - getWidth() + documentView.scrollMargin;
		}

		if (startLeft < hsx) {
			hsx = startLeft - documentView.scrollMargin;
		} else if (startLeft > getWidth() + hsx) {
			hsx = startLeft - getWidth() + documentView.scrollMargin;
		}

		if (hsx != 0 || startTop != 0)
			this.documentView.scrollByOffset(hsx, startTop);
	}

	/**
	 * The start and end handles are assumed to have the same size; the assert checks this only
	 * when assertions are enabled.
	 */
	public int getSelPointerHeight() {
		assert selPointerStart.getIntrinsicHeight() == selPointerEnd
				.getIntrinsicHeight();

		return selPointerStart.getIntrinsicHeight();
	}

	public int getSelPointerWidth() {
		assert selPointerStart.getIntrinsicWidth() == selPointerEnd
				.getIntrinsicWidth();

		return selPointerStart.getIntrinsicWidth();
	}

	public int getCursorPointerHeight() {
		return cursorPointer.getIntrinsicHeight();
	}

	public int getCursorPointerWidth() {
		return cursorPointer.getIntrinsicWidth();
	}

	/**
	 * Hot spots are the handle's horizontal centre and one pixel above its top: for a 40-pixel
	 * handle, x is 20 and y is -1.
	 */
	public int getStartSelPointerHotSpotX() {
		return getSelPointerWidth() >> 1;
	}

	public int getStartSelPointerHotSpotY() {
		return -1;
	}

	public int getEndSelPointerHotSpotX() {
		return getStartSelPointerHotSpotX();
	}

	public int getEndSelPointerHotSpotY() {
		return -1;
	}

	public int getCursorPointerHotSpotX() {
		return getCursorPointerWidth() >> 1;
	}

	public int getCursorPointerHotSpotY() {

		return -1;
	}

	/**
	 * Also stores the touch point on the layout view. The hit rectangle has the handle's size and
	 * starts at the caret's view x and y.
	 */
	public boolean isStartPointerHit(BoxHit bh, int pointX, int pointY) {
		documentView.setTouchPoint(pointX, pointY);

		int selPointerStartX = pointerToViewX(bh);
		int selPointerStartY = toViewY(bh.y);

		int selPointerWidth = getSelPointerWidth();
		int selPointerHeight = getSelPointerHeight();

		return (pointX >= selPointerStartX)
				&& (pointX < selPointerStartX + selPointerWidth)
				&& (pointY >= selPointerStartY)
				&& (pointY < selPointerStartY + selPointerHeight);
	}

	/**
	 * Same test as isStartPointerHit, using the cursor handle's size.
	 */
	public boolean isCursorPointerHit(BoxHit bh, int pointX, int pointY) {
		documentView.setTouchPoint(pointX, pointY);

		int cursorPointerStartX = pointerToViewX(bh);
		int cursorPointerStartY = toViewY(bh.y);

		int cursorWidth = getCursorPointerWidth();
		int cursorHeight = getCursorPointerHeight();

		return (pointX >= cursorPointerStartX)
				&& (pointX < cursorPointerStartX + cursorWidth)
				&& (pointY >= cursorPointerStartY)
				&& (pointY < cursorPointerStartY + cursorHeight);
	}

	/**
	 * Stores the document coordinates of the view point in bh, with the box and character index
	 * taken from the layout view's hit state after the touch point is set.
	 */
	public void setPointerPosition(BoxHit bh, int pointX, int pointY) {
		documentView.setTouchPoint(pointX, pointY);

		int ux = documentView.toDocumentX(pointX);
		int uy = documentView.toDocumentY(pointY);

		bh.x = ux;
		bh.y = uy;
		bh.box = this.documentView.getHitBox();
		bh.startIndex = this.documentView.getHitIndex();
	}

	/**
	 * Converts the hit to view x from its stored x, startIndex and box.
	 */
	public int pointerToViewX(BoxHit bh) {
		return this.documentView.toViewX(bh.x, bh.startIndex, bh.box);
	}

	public int toViewY(int y) {
		return this.documentView.toViewY(y);
	}

	public void loadDocument(WordFileLoader wordFileLoader, int start, int end) {
		this.documentView.insertFromLoader(wordFileLoader, start, end);
	}

	/**
	 * Hides the cursor handle before the inserted text changes the layout under it.
	 */
	public void insertText(CharSequence text) {
		hideCursorPointer();
		this.documentView.insertText(text);
	}

	public void insertContent(WordDocument document) {
		this.hideCursorPointer();
		this.documentView.insertDocument(document);
	}

	/**
	 * Hides the keyboard when the vertical speed is over a fifth of the system maximum fling
	 * velocity, for example above 1600 px/s when the maximum is 8000. The Scroller then flings
	 * from the layout view's scroll position, kept within its min and max bounds.
	 */
	public void flingScroll(int vX, int vY) {
		if (Math.abs(vY) > (viewConfiguration.getScaledMaximumFlingVelocity() / 5))
			hideKeyboard();
		this.scroller.fling(documentView.getScrollX(), documentView.getScrollY(), vX, vY,
				documentView.getMinScrollX(), documentView.getMaxScrollX(),
				documentView.getMinScrollY(), documentView.getMaxScrollY());
	}

	/**
	 * While a fling runs, each call scrolls the layout view and updates the page toast; once the
	 * scroller has finished, the layout view is marked idle again.
	 */
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();

			scrollTo(x, y);
			showPageToast();
		}

		if(!isScrolling()) {
			endScrollFreeze();
		}

	}

	public boolean isScrolling() {
		return scroller != null && !scroller.isFinished();
	}

	/**
	 * Idle is false while the user touches or a fling runs, and set back to true when scrolling
	 * stops.
	 */
	void beginScrollFreeze() {
		documentView.setIdle(false);
	}
	void endScrollFreeze() {
		documentView.setIdle(true);
	}

	/**
	 * Width uses the given size for EXACTLY and AT_MOST and Integer.MAX_VALUE for UNSPECIFIED.
	 * Height follows the content: EXACTLY uses the spec, AT_MOST the smaller of spec and content
	 * height, UNSPECIFIED the content height, and never less than the suggested minimum. Example:
	 * AT_MOST 600 with content 400 measures 400.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth;
		int measuredHeight;

		int contentHeight = documentView.getContentHeight();

		if (android.view.View.MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			measuredWidth = android.view.View.MeasureSpec
					.getSize(widthMeasureSpec);
		} else {
			if (View.MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
				measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
				if (Integer.MAX_VALUE <= measuredWidth)
					measuredWidth = Integer.MAX_VALUE;
			} else {
				measuredWidth = Integer.MAX_VALUE;
			}
		}

		if (android.view.View.MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			measuredHeight = android.view.View.MeasureSpec
					.getSize(heightMeasureSpec);
		} else if (View.MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			if (contentHeight <= measuredHeight)
				measuredHeight = contentHeight;
		} else {
			measuredHeight = contentHeight;
		}

		int hintHeight = getSuggestedMinimumHeight();

		if (measuredHeight < hintHeight) {
			measuredHeight = hintHeight;
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Calls View.awakenScrollBars(int) by reflection with a 100 ms delay; any exception, such as
	 * the method not being found or not being accessible, returns false.
	 */
	protected boolean awakenScrollBarsInternal() {
		Method startScrollBarMethod;
		boolean retVal = false;
		try {
			startScrollBarMethod = View.class.getDeclaredMethod(
					"awakenScrollBars", int.class);
			retVal = (Boolean) startScrollBarMethod.invoke(this, new Object[] {
					Integer.valueOf(100) });
		} catch (Exception e) {
			if(DebugFlags.DEBUG_WV)
				e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Scrolls the layout view instead of this View's own offset, then refreshes the graphic
	 * overlays, the indicator and the popup.
	 */
	@Override
	public void scrollBy(int x, int y) {

		this.documentView.scrollBy(x, y);

		awakenScrollBarsInternal();

		if (graphicEditView != null)
			graphicEditView.refresh();

		if (graphicView != null)
			graphicView.refresh();

		updateScrollDependents();
	}

	@Override
	public void scrollTo(int x, int y) {

		this.documentView.scrollTo(x, y);

		awakenScrollBarsInternal();

		if (graphicEditView != null)
			graphicEditView.refresh();

		if (graphicView != null)
			graphicView.refresh();

		updateScrollDependents();
	}

	/**
	 * The indicator gets the layout view's scrollY, the visible height and the full range; the
	 * context popup is hidden because its anchor has moved.
	 */
	private void updateScrollDependents() {
		if (scrollBarDrawable != null) {
			this.scrollBarDrawable.update(this, documentView.getScrollY(), getHeight(),
					this.computeVerticalScrollRange());
		}

		hidePopup();
	}

	@Override
	public int getVerticalScrollbarPosition() {
		return documentView.getScrollY();
	}

	/**
	 * elapsedRealtime keeps timing unaffected by wall-clock changes.
	 */
	@Override
	public long getCurrentTime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Always posts, even when already on the UI thread, so the runnable runs after the current
	 * callback returns.
	 */
	@Override
	public void runOnUiThread(Runnable runnable) {
		post(runnable);
	}

	@Override
	public void postRunnableDelayed(Runnable runnable, long timeMillis) {
		postDelayed(runnable, timeMillis);
	}


	@Override
	public void cancelRunnable(Runnable runnable) {
		removeCallbacks(runnable);
	}

	public String getFormating() {
		return documentView.getFormating();
	}

	public void applyFormatting2(int style) {
		this.documentView.applyStyle(style);
	}

	public void increaseIndent() {
		documentView.increaseIndent();
	}

	public void decreaseIndent() {
		documentView.decreaseIndent();
	}

	/**
	 * True when the range ends before the paragraph-properties run starting at start ends, and
	 * holds no break character. Example: a run of 30 from start 10 ends at 40, so end 40 returns
	 * false, and end 35 returns true only if characters 10 to 34 have no break.
	 */
	private boolean isRangeWithoutParagraphBreak(int start, int end) {
		assert start < end;
		DocumentRangeEditor editor = documentView.getTextDocument();
		int paragraphEnd = start
				+ editor.getPropertyLength(start, ElementPropertiesType.paragraphProperties);
		if (end >= paragraphEnd) {
			return false;
		}
		CharSequence value = editor.getText(start, end - start);
		for (int i = 0, n = value.length(); i < n; i++) {
			if (CharClassifier.isBreakChar(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks the property runs at the selection start and removes the range of the first one whose
	 * hyperlink parse yields a URL; does nothing if none does.
	 */
	public void removeHyperlink() {
		assert (documentView.isInHyperlink());

		int selectionStart = documentView.getSelectionStart();

		ExtendedListIterator<ElementProperties> iterator = documentView.getTextDocument().getPropertiesAt(selectionStart);

		HyperlinkFieldParser hyperParser = new HyperlinkFieldParser();
		while (iterator.hasNext()) {
			ElementProperties props = iterator.next();

			hyperParser.parseFromProperties(props);

			if (hyperParser.getURL() != null) {
				RangesTree.Range<ElementProperties> range = documentView
						.getTextDocument().getPropertyRange(props, selectionStart);

				this.documentView.removeHyperlink(range);
				break;
			}
		}
	}

	/**
	 * Finds the first hyperlink run at the selection start and opens the dialog with its URL. Its
	 * text is offered for editing only when the link contains no paragraph break; otherwise null
	 * is passed.
	 */
	public void editHyperlink() {
		assert (documentView.isInHyperlink());

		int selectionStart = documentView.getSelectionStart();

		ExtendedListIterator<ElementProperties> iterator = documentView.getTextDocument().getPropertiesAt(selectionStart);

		HyperlinkFieldParser hyperParser = new HyperlinkFieldParser();

		while (iterator.hasNext()) {
			ElementProperties props = iterator.next();

			hyperParser.parseFromProperties(props);

			final String url = hyperParser.getURL();
			if (url != null) {
				final RangesTree.Range<ElementProperties> range = documentView
						.getTextDocument().getPropertyRange(props, selectionStart);

				CharSequence selectedText = null;
				if (isRangeWithoutParagraphBreak(
						range.getStart(), range.getEnd())) {
					selectedText = documentView.getTextDocument().getText(
							range.getStart(), range.getEnd() - range.getStart());
				}

				final HyperlinkDialog.HyperlinkDialogListener listener = new HyperlinkDialog.HyperlinkDialogListener() {

					@Override
					public void onLinkApplied(CharSequence text, String url2) {
						// The link is rewritten when the dialog returns text or a different URL;
						// null text with the same URL leaves it as it is.
						if (text != null
								|| !url.equals(url2)) {
							documentView.updateHyperlink(range,
									text, url2);
						}
					}

					@Override
					public void onRemoveLink() {
						documentView.removeHyperlink(range);
					}
				};

				HyperlinkDialog.createDialog(listener,
						getContext(), documentView, selectedText, url, true).show();
				break;
			}
		}
	}

	/**
	 * When the layout view will not accept a new link, the existing one is edited instead. The
	 * dialog gets an empty string when nothing is selected, the selected text when it has no
	 * paragraph break, and null otherwise.
	 */
	public void insertHyperlink() {
		if (!documentView.canInsertHyperlink()) {
			editHyperlink();
		} else {
			CharSequence selectedText = "";

			if (documentView.hasSelection()) {
				int selectioStart = documentView.getSelectionStart();
				int selectionEnd = documentView.getSelectionEnd();

				if (isRangeWithoutParagraphBreak(selectioStart, selectionEnd)) {
					selectedText = documentView.getTextDocument().getText(
							selectioStart, selectionEnd - selectioStart);
				} else {
					selectedText = null;
				}
			}

			final HyperlinkDialog.HyperlinkDialogListener listener = new HyperlinkDialog.HyperlinkDialogListener() {

				@Override
				public void onRemoveLink() {
					// A new link has nothing to remove, so this callback is not expected here.
					assert false;
				}

				@Override
				public void onLinkApplied(CharSequence text, String url) {
					documentView.insertHyperlink(text, url);
				}
			};

			HyperlinkDialog.createDialog(listener,
					getContext(), documentView, selectedText, "", false).show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);

		if (this.controller != null)
			controller.createContextMenu(menu);
	}

	/**
	 * The controller handles shortcuts first; the framework gets only those it does not handle.
	 */
	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		return (controller != null) && controller.onKeyShortcut(keyCode, event) ? true
				: super.onKeyShortcut(keyCode, event);
	}

	/**
	 * When set, content size changes post a requestLayout, so onMeasure reads the new content
	 * height.
	 */
	private boolean wrapContent;

	@Override
	public void onContentSizeChanged() {
		if (wrapContent) {
			post(new Runnable() {

				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	/**
	 * lockHorizontalScroll is called whatever the flag is; false also refreshes the selection.
	 */
	public void setHorizontalScrollLocked(boolean locked) {
		this.documentView.lockHorizontalScroll();
		if(!locked)
			refreshSelection();
	}

	public void setVerticalScrollLocked(boolean locked) {
		this.documentView.lockVerticalScroll();
		if(!locked)
			refreshSelection();
	}

	public void selectAll() {
		this.documentView.selectAll();
	}

	public void loadFile(File file, String charset) {
		restartInputConnection();
		this.documentView.loadFile(file, charset);
	}

	/**
	 * Reads up to 20 characters around the cursor, 10 of them before it, and asks TextKeyListener
	 * whether sentence capitalization applies at the cursor's offset in that window. Near the
	 * start the window begins at 0: cursor 4 gives start 0, size 14, offset 4. Near the end the
	 * size is cut, so in a 55-character text cursor 50 gives start 40 and size 15.
	 */
	public boolean shouldAutoCapitalize() {
		if ((documentView != null) && capitalize) {
			DocumentModelCore f = documentView.getTextDocument();

			if (f != null) {
				int fLength = f.getTextLength();
				int selectionStart = documentView.getSelectionStart();

				int sOffset = 10;
				int size = 20;

				if (selectionStart < sOffset) {
					size = selectionStart + sOffset;
					sOffset = selectionStart;
					selectionStart = 0;
				} else
					selectionStart -= sOffset;

				if (selectionStart + size > fLength)
					size = fLength - selectionStart;

				CharSequence value;

				value = f.getText(selectionStart, size);
				return TextKeyListener.shouldCap(
						TextKeyListener.Capitalize.SENTENCES, value, sOffset);
			}
		}

		return false;
	}

	public void setCapitalize(boolean value) {
		this.capitalize = value;
	}

	/**
	 * Offsets come from the layout view, which holds the real scroll position.
	 */
	@Override
	protected int computeHorizontalScrollOffset() {
		return documentView.getScrollX();
	}

	/**
	 * The range adds the view width to the scroll span: min 0, max 1000 and width 500 give 1500.
	 */
	@Override
	public int computeHorizontalScrollRange() {
		return this.documentView.getMaxScrollX() - documentView.getMinScrollX()
				+ getWidth();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return documentView.getScrollY();
	}

	@Override
	public int computeVerticalScrollRange() {
		return this.documentView.getMaxScrollY() - documentView.getMinScrollY()
				+ getHeight();
	}

	/**
	 * Trying to find word at the clicked point
	 *
	 * @return true if word is found, false otherwise
	 */
	public boolean selectWordAt(LayoutState ls) {
		// The cursor hit is set from the box before the word search, even when no word is found.
		documentView.setHitFromBox(ls, cursorPoint);

		int textLength = documentView.getTextDocument().getTextLength();
		boolean wordFound = false;

		if (textLength != 0) {
			CharSequence text = documentView.getTextDocument().getText(0,
					textLength);
			int startIndex = CharUtils.getWordStart(text, ls._textPos);
			int endIndex = CharUtils.getWordEnd(text, ls._textPos);

			// Trailing whitespace is trimmed from the word end, and a range starting with a break
			// character is rejected; if the end lands after two spaces following "Hi", it is
			// trimmed back to just after "Hi".
			while ((endIndex > startIndex)
					&& Character.isWhitespace(text.charAt(endIndex - 1)))
				--endIndex;

			if ((startIndex < endIndex)
					&& !CharClassifier.isBreakChar(text.charAt(startIndex))) {
				this.documentView.highlightRange(startIndex, endIndex);
				wordFound = true;
			}
		}
		return wordFound;
	}

	public void applyHighlight() {
		this.documentView.applyHighlight();
	}

	/**
	 * Posted by selectTextRange and cancelled in setDocuments when the text document goes away.
	 */
	private Runnable selectionHideRunnable = new Runnable() {

		@Override
		public void run() {
			documentView.applyHighlight();
		}
	};


	public void setZoomListener(
			com.fenlerel.office.word.view.BaseLayoutView.ZoomListener zoomListener) {
		this.documentView.setZoomListener(zoomListener);
	}

	/**
	 * Posted from setInFullscreenMode, so the controller call runs after the current callback
	 * returns; it is skipped if there is no controller at that time.
	 */
	class FullscreenRunnable implements Runnable {
		boolean fullscreen;

		public FullscreenRunnable(boolean fullscreen) {
			this.fullscreen = fullscreen;
		}

		@Override
		public void run() {
			if (controller != null)
				controller.setFullscreen(fullscreen);
		}
	}

	public void setInFullscreenMode(boolean fullscreen) {
		post(new FullscreenRunnable(fullscreen));
	}

	public void setWrapContent(boolean value) {
		wrapContent = value;
	}

	public void setThumbnailListener(
			ThumbnailListener thumbnailListener) {
		documentView.setThumbnailListener(thumbnailListener);
	}

	/**
	 * Built once and anchored at this view's top-left on screen, less the visible frame's top
	 * offset; because this is computed once, later moves of the view do not move the toast.
	 */
	@SuppressLint("ShowToast")
	private Toast getInfoToast() {
		if (infoToast == null) {
			infoToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);

			int[] loc = new int[2];
			getLocationOnScreen(loc);

			Rect rect = new Rect();
			getRootView().getWindowVisibleDisplayFrame(rect);
			loc[1] -= rect.top;

			infoToast.setGravity(Gravity.TOP | Gravity.LEFT, loc[0], loc[1]);
		}
		return infoToast;
	}

	/**
	 * A positive zoom becomes a percentage, so 0.75 gives "75 %"; -1 and -2 map to the fit-width
	 * and fit-page labels; any other value gives null, and showZoomToast then cancels the toast.
	 */
	private String formatZoomText(float zoom) {
		String toastText = null;
		if (zoom > 0) {
			toastText = String.format("%d %%", (int) (100 * zoom));
		} else if (zoom == -1) {
			toastText = getContext().getString(
					AppResources.StringIds.zoom_fit_width);
		} else if (zoom == -2) {
			toastText = getContext().getString(
					AppResources.StringIds.zoom_fit_page);
		}
		return toastText;
	}

	/**
	 * A toast not yet on screen is shown and announced at once; one already showing gets new text
	 * and a delayed announcement.
	 */
	public void showZoomToast() {
		hidePopup();

		Toast toast = getInfoToast();

		float zoom = documentView.getZoom();
		String toastText = formatZoomText(zoom);

		if (toastText != null) {
			toast.setText(toastText);
			if (!toast.getView().isShown()) {
				toast.show();
				announceZoom();
			} else {
				toast.show();
				if (accessibilityDelegate != null
						&& accessibilityDelegate instanceof WordAccessibilityDelegate) {
					((WordAccessibilityDelegate) accessibilityDelegate)
							.announceDelayed(buildZoomMessage(toastText));
				}
			}
		} else {
			toast.cancel();
		}
	}

	private String buildZoomMessage(String zoomMessage) {
		return getResources().getString(
				AppResources.StringIds.page_zoom_text,
				zoomMessage);
	}

	public void announceZoom() {
		if (accessibilityDelegate != null
				&& accessibilityDelegate instanceof WordAccessibilityDelegate) {
			final float zoom = documentView.getZoom();
			final String zoomDescription = formatZoomText(zoom);
			((WordAccessibilityDelegate) accessibilityDelegate).announceNow(buildZoomMessage(zoomDescription));
		}
	}

	public void announcePages() {
		if(accessibilityDelegate != null && accessibilityDelegate instanceof WordAccessibilityDelegate) {
			((WordAccessibilityDelegate)accessibilityDelegate).announceNow(getAccessibilityPagesMessage());
		}
	}

	/**
	 * The page view reports the current page, counted from 1, and the page count. The web layout
	 * reports scroll progress as a whole percent, scrollY * 100 / max(1, maxScrollY): 500 of 2000
	 * gives 25.
	 */
	public String getAccessibilityPagesMessage() {
		String percentMessage;
		if (isPageViewActive()) {
			PageView pv = (PageView) documentView;
			percentMessage = String.format(getResources().getString(
					AppResources.StringIds.pdf_page_number_toast_text),
					pv.getValidStartPage() + 1, pv.getPageCountValue());
		} else {
			percentMessage = String
					.format(getResources()
							.getString(
									AppResources.StringIds.page_progres_percents_text),
									String.format(
											"%.0f",
											(float) (documentView.getScrollY() * 100)
											/ Math.max(1, documentView.getMaxScrollY())));
		}
		return percentMessage;
	}

	/**
	 * Only the page view shows a "page / count" toast; the web layout just announces its
	 * percentage through the accessibility delegate.
	 */
	public void showPageToast() {
		if (isPageViewActive()) {
			PageView pv = (PageView) documentView;

			int page = pv.getValidStartPage();
			int pageCount = pv.getPageCountValue();

			Toast toast = getInfoToast();

			toast.setText(String.format("%d / %d", page + 1, pageCount));

			if (!toast.getView().isShown()) {
				toast.show();
				announcePages();
			} else {
				toast.show();

				if (accessibilityDelegate != null && accessibilityDelegate instanceof WordAccessibilityDelegate) {
					((WordAccessibilityDelegate) accessibilityDelegate).announceDelayed(getAccessibilityPagesMessage());
				}
			}
		} else {
			if (accessibilityDelegate != null
					&& accessibilityDelegate instanceof WordAccessibilityDelegate) {
				((WordAccessibilityDelegate) accessibilityDelegate).announceDelayed(getAccessibilityPagesMessage());
			}
		}
	}

	public void cancelInfoToast() {
		if (infoToast != null) {
			infoToast.cancel();
		}
	}

	/**
	 * Releases the layout view; documentView stays null until a switch method creates a new one.
	 */
	public void clear() {
		releaseView();
	}

	private PopupWindow popupWindow = null;

	public void dismissPopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Overlay views held while they are in the parent layout and null otherwise.
	 */
	private PathCommandPanel contextPanel = null;
	private GuideLineView tableResizeView = null;
	private GraphicSelectionView graphicEditView = null;
	private GraphicResizeView graphicView = null;
	private boolean graphicsSelectEnabled = true;
	private boolean tableEditEnabled = true;
	private boolean layoutLocked = false;
	private boolean inputDisabled = false;

	/**
	 * Creates the drawing panel once; applyDrawing removes it again.
	 */
	public void showContextPanel() {
		if (controller != null) {
			if (contextPanel == null) {
				contextPanel = new PathCommandPanel(getContext());
				contextPanel.setView(this);
				addOverlay(contextPanel);
			} else
				assert false;
		}
	}

	/**
	 * The cursor is moved to the graphic's anchor with graphics selection briefly set from the
	 * enable flag, then turned off, and the controller is told the id and position. Simple vector
	 * shapes get a resize overlay. Everything else gets a full selection overlay, with input
	 * disabled, the keyboard hidden and the cursor handle removed.
	 */
	public void showGraphicEditor() {
		if ((controller != null) && graphicsSelectEnabled) {
			int graphicId = documentView.getSelectedGraphicId();
			int position = documentView.getSelectedGraphicPosition();

			if (this.documentView.getCursorTextPos() != position) {
				this.documentView.setGraphicsSelectable(this.getGraphicsSelectEnabled());
				this.documentView.moveCursorTo(position);
				this.documentView.setGraphicsSelectable(false);
			}

			controller.onScrollChanged(graphicId, position);

			GraphicElement ge = _wordDocument.getGraphic(graphicId);

			if ((ge instanceof VectorGraphic)
					&& ((VectorGraphic) ge).isSimpleShape()) {
				graphicView = new GraphicResizeView(getContext());
				graphicView.initialize(getContext(), this, documentView, graphicId, position);

				addOverlay(graphicView);
			} else if (graphicEditView != null)
				assert false;
			else {
				graphicEditView = new GraphicSelectionView(getContext());

				inputDisabled = true;
				setCursorPointerVisible(false);
				refreshSelection();
				hideKeyboard();
				// A failure while building the editor closes it and reports it to the activity;
				// the finally block refreshes the layout and restarts input either way, since
				// onCheckIsTextEditor depends on inputDisabled.
				try {
					GraphicEditView gEditView = new GraphicEditView(getContext(),
							documentView.getGraphicsContext(), ge, _wordDocument, this);

					graphicEditView.setGraphicEditView(gEditView);
					graphicEditView.initView(getContext(), this, controller, documentView, graphicId, position);

					addOverlay(graphicEditView);
				} catch (Throwable e) {
					closeGraphicEditor();
					ExceptionReporter.report(
							controller.editor.getActivity(), e);
				} finally {
					documentView.refreshView();
					inputMethodManager.restartInput(this);
				}
			}
		}
	}

	/**
	 * The controller is told the selection is done before the overlays are removed.
	 */
	public void closeGraphicEditor() {
		if (controller != null) {
			controller.onSelectionDone();
		}

		cleanupGraphicEditor();
	}

	/**
	 * Does nothing while graphics selection is disabled. Otherwise it enables input again and
	 * removes whichever overlay exists, then restores the cursor handle, leaves graphic edit mode,
	 * clears the layout cache and restarts input.
	 */
	public void cleanupGraphicEditor() {
		if (graphicsSelectEnabled) {
			inputDisabled = false;
			if (graphicEditView != null) {
				setCursorPointerVisible(true);
				restartCursor();
				removeOverlay(graphicEditView);
				graphicEditView.removeAllViews();
				graphicEditView = null;

				documentView.setGraphicEditMode(false);
				documentView.clearCache();
				documentView.refreshView();
				inputMethodManager.restartInput(this);
			} else if (graphicView != null) {
				setCursorPointerVisible(true);
				restartCursor();
				removeOverlay(graphicView);
				graphicView = null;

				documentView.setGraphicEditMode(false);
				documentView.clearCache();
				documentView.refreshView();
				inputMethodManager.restartInput(this);

			}
		}
	}

	/**
	 * Showing sets full opacity, places the handle at the cursor box, restarts the fade, reserves
	 * its height as pointer margin and scrolls it into view. Hiding clears the margin and the
	 * pressed state. The field is written again at the end, so it matches the argument.
	 */
	public void setCursorPointerVisible(boolean cursorPointerVisible) {

		if (cursorPointerVisible) {
			cursorPointer.setAlpha(255);
			documentView.setHitFromBox(this.documentView.getCursorBox(), cursorPoint);
			fadeCursorPointer();
			documentView.setPointerMargins(0, getCursorPointerHeight());
			this.cursorPointerVisible = true;
			scrollCursorIntoView();

		} else {
			if (this.cursorPointerVisible) {
				this.cursorPointerVisible = false;
				documentView.setPointerMargins(0, 0);
			}

			noOp();
			this.setCursorPointerPressed(false);
		}

		postInvalidate();
		this.cursorPointerVisible = cursorPointerVisible;
	}

	private void noOp() {
	}

	Animation cursorFadeAnimation;

	/**
	 * The alpha animation waits 3000 ms, then fades from 1 to 0 over 1500 ms. The fade runnable is
	 * posted only when no fade loop is running, that is the first time or after the last fade
	 * ended; a loop that is still running simply sees the restarted animation.
	 */
	private void fadeCursorPointer() {
		boolean firstTime = false;

		if (cursorFadeAnimation == null) {
			firstTime = true;
			cursorFadeAnimation = new AlphaAnimation(1, 0);
			cursorFadeAnimation.setDuration(1500);
			cursorFadeAnimation.setStartOffset(3000);
		} else {
			firstTime = cursorFadeAnimation.hasEnded();
			cursorFadeAnimation.reset();
		}
		cursorFadeAnimation.startNow();

		if (firstTime)
			this.postDelayed(cursorFadeRunnable, 3000);
	}

	/**
	 * Every 30 ms while the animation runs, it copies the alpha to the handle, so 0.5 becomes 127;
	 * when the animation ends the handle is hidden and unpressed. The loop stops when no Word
	 * document is attached.
	 */
	class CursorFadeRunnable implements Runnable {

		Transformation transformation = new Transformation();

		@Override
		public void run() {
			if (_wordDocument != null) {
				if (!cursorFadeAnimation.hasEnded()) {
					cursorFadeAnimation.getTransformation(
							AnimationUtils.currentAnimationTimeMillis(),
							transformation);

					int alpha = (int) (transformation.getAlpha() * 255);
					cursorPointer.setAlpha(alpha);
					WordEditorView.this.postDelayed(this, 30);
				} else {
					if (cursorPointerVisible) {
						cursorPointerVisible = false;
						documentView.setPointerMargins(0, 0);
					}
					setCursorPointerPressed(false);
				}

				WordEditorView.this.postInvalidate();
			}
		}
	}

	CursorFadeRunnable cursorFadeRunnable = new CursorFadeRunnable();

	@Override
	public void hideCursorPointer() {
		setCursorPointerVisible(false);
	}

	/**
	 * Switches the drawable's state set so it can show a pressed look; the redraw follows through
	 * postInvalidate.
	 */
	public void setCursorPointerPressed(boolean pressed) {
		if (pressed)
			cursorPointer.setState(PRESSED_ENABLED_FOCUSED_STATE_SET);
		else
			cursorPointer.setState(ENABLED_FOCUSED_STATE_SET);

		postInvalidate();
	}

	public void setStartSelPointerPressed(boolean pressed) {
		if (pressed)
			selPointerStart.setState(PRESSED_ENABLED_FOCUSED_STATE_SET);
		else
			selPointerStart.setState(ENABLED_FOCUSED_STATE_SET);

		postInvalidate();
	}

	public void setEndSelPointerPressed(boolean pressed) {
		if (pressed)
			selPointerEnd.setState(PRESSED_ENABLED_FOCUSED_STATE_SET);
		else
			selPointerEnd.setState(ENABLED_FOCUSED_STATE_SET);

		postInvalidate();
	}

	/**
	 * Acts only while the cursor handle is shown. The hot spot y of -1 puts the handle top one
	 * pixel below the caret y, and if its bottom passes this view's bottom the content scrolls by
	 * the overflow: caret 900, handle 60 and bottom 940 scroll by 21.
	 */
	public void scrollCursorIntoView() {
		if (cursorPointerVisible) {
			int cpHeight = getCursorPointerHeight();
			int cursorY = toViewY(cursorPoint.y)
					- getCursorPointerHotSpotY();
			if (cursorY + cpHeight > getBottom()) {
				int dy = cpHeight + cursorY - getBottom();
				scrollBy(0, dy);
			}
		}
	}

	/**
	 * The cursor box height scaled to view pixels at the current zoom.
	 */
	public int getCursorHeight() {
		LayoutState beforeCursor = documentView.getCursorBox();
		int h = documentView.scaleHeight(beforeCursor.getHeight());

		return h;
	}

	private WordEditor.SpellCheckController spellCheck;

	/**
	 * Attaches spell checking only with a controller, an editor that offers it, the preference
	 * turned on and a Word document. The same controller object is reused across view switches and
	 * attached again to the current layout view.
	 */
	public void initSpellCheck() {

		if(controller != null
				&& controller.editor.isSpellCheckAvailable()
				&& WordPreferences.isSpellcheckEnabled(getContext())) {
			if(_wordDocument != null) {
				if (spellCheck == null){
					spellCheck = new SpellCheckController2();
				}
				if (spellCheck != null)
					spellCheck.attach(controller.editor, this._wordDocument, documentView);
			}
		}
	}

	/**
	 * Releases the controller and drops it; initSpellCheck creates a new one next time.
	 */
	public void releaseSpellCheck() {
		if (spellCheck != null) {
			spellCheck.release();
			spellCheck = null;
		}
	}

	public void spellCheckBeforeDraw() {
		if (spellCheck != null)
			spellCheck.beforeDraw();
	}

	public void spellCheckAfterDraw() {
		if (spellCheck != null)
			spellCheck.afterDraw();
	}

	public WordEditor.SpellCheckController getWordSpellCheck() {
		return spellCheck;
	}

	/**
	 * Each touch restarts a 4000 ms timer that hides the popup; returning false lets the touch go
	 * on to its normal handling.
	 */
	class HideDelayTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			_handler.removeCallbacks(hidePopupRunnable);
			_handler.postDelayed(hidePopupRunnable, 4000);
			return false;
		}
	}

	HideDelayTouchListener hideDelayTouchListener = new HideDelayTouchListener();

	/**
	 * Skipped while the layout is locked or graphics selection is off. After a layout pass, the
	 * overlay is hidden in the web layout and given new bounds in the page view. Otherwise the
	 * current graphic selection decides: none closes the editor, a different graphic rebuilds the
	 * overlay, the same graphic updates its anchor and bounds, and no overlay opens one.
	 */
	@Override
	public void refreshGraphicEditor(boolean fromLayout, boolean hScroll) {
		assert (documentView != null);

		if (layoutLocked || (documentView == null) || !graphicsSelectEnabled)
			return;

		if (fromLayout) {
			if (graphicEditView != null) {
				if (!isPageViewActive()) {
					graphicEditView.setVisibility(INVISIBLE);
					documentView.refreshView();
					documentView.hideGraphicSelection();
				} else {
					if (graphicEditView.getVisibility() == INVISIBLE)
						graphicEditView.setVisibility(VISIBLE);
					graphicEditView.updateBounds();
				}
			} else if (graphicView != null) {
				if (!isPageViewActive()) {
					graphicView.setVisibility(INVISIBLE);
					documentView.refreshView();
					documentView.hideGraphicSelection();
				} else {
					if (graphicView.getVisibility() == INVISIBLE)
						graphicView.setVisibility(VISIBLE);
					graphicView.updateBounds();
				}
			}
		} else {
			int graphicId = documentView.getSelectedGraphicId();
			int position = documentView.getSelectedGraphicPosition();

			if ((graphicId == -1) || (position == -1))
				closeGraphicEditor();
			else if (graphicEditView != null) {
				if (graphicId != graphicEditView.getSelectedGraphicId()) {
					graphicEditView.setVisibility(INVISIBLE);
					removeOverlay(graphicEditView);
					graphicEditView.removeAllViews();
					graphicEditView = null;

					if (controller != null)
						controller.onSelectionDone();

					showGraphicEditor();
				} else {
					graphicEditView.textPosition = position;

					if (graphicEditView.getVisibility() == INVISIBLE)
						graphicEditView.setVisibility(VISIBLE);
					graphicEditView.updateBounds();

					// With hScroll, the embedded editor is also given the document again; a
					// failure closes the editor and reports it.
					if (hScroll) {
						try {
							GraphicEditView gEditView = graphicEditView
									.getGraphicEditView();
							gEditView.updateDocument(_wordDocument);
						} catch (Throwable e) {
							closeGraphicEditor();
							if (controller != null)
								ExceptionReporter
										.report(controller.editor.getActivity(),
												e);
						}
					}
				}
			} else if (graphicView != null) {
				if (graphicId != graphicView.getSelectedGraphicId()) {
					graphicView.setVisibility(INVISIBLE);
					removeOverlay(graphicView);
					graphicView = null;

					if (controller != null)
						controller.onSelectionDone();

					showGraphicEditor();
				} else {
					graphicView.anchorPos = position;

					if (graphicView.getVisibility() == INVISIBLE)
						graphicView.setVisibility(VISIBLE);
					graphicView.updateBounds();
				}
			} else
				showGraphicEditor();
		}
	}

	@Override
	public WordEditorInputConnection getInputConnection() {
		return inputConnection;
	}

	/**
	 * Opens a new loader and closes it in every case; an IOException counts as no text.
	 */
	public boolean hasTextInFile() {
		WordFileLoader loader = new WordFileLoader(getContext());

		boolean hasText = false;
		try {
			loader.open();
			hasText = loader.hasText();
		} catch (IOException e) {
			if(DebugFlags.DEBUG_WV)
				e.printStackTrace();
		}
		finally{
			loader.close();
		}

		return hasText;
	}

	public boolean hasSelection() {
		return documentView.hasSelection();
	}

	public BoxHit getStartSelPoint() {
		return startSelPoint;
	}

	public BoxHit getEndSelPoint() {
		return endSelPoint;
	}

	public BoxHit getCursorPoint() {
		return cursorPoint;
	}

	public boolean hasCursorAt(int x, int y) {
		return documentView.hasCursorAt(x, y);

	}

	@Override
	public void invalidateRect(int l, int t, int r, int b) {
		invalidate(l, t, r, b);
	}

	/**
	 * Input is restarted so the keyboard reads onCheckIsTextEditor again with the new value.
	 */
	public void setInputDisabled(boolean inputDisabled) {
		this.inputDisabled = inputDisabled;
		inputMethodManager.restartInput(this);
	}

	public boolean isInputDisabled() {
		return inputDisabled;
	}

	/**
	 * onPopupShow registers the popup with the controller; onPopupHide asks the controller to
	 * prepare it before it is positioned.
	 */
	private void onPopupShow() {
		if(controller != null) {
			controller.registerPopup(popup);
		}
	}

	private void onPopupHide() {
		if(controller != null) {
			controller.preparePopup(popup);
		}
	}

	public void hidePopup() {
		if(popup != null) {
			popup.hide();
		}
	}

	/**
	 * Any old popup is dismissed; a new one is created only when a controller exists.
	 */
	public void showPopup(int contentViewId) {
		if (popup != null) {
			popup.dismiss();
		}

		if(controller != null) {
			popup = new ContextPopup(
					contentViewId, controller.getEditor().getActivity());
		}

		onPopupShow();
	}

	public boolean isPopupShown() {
		return (popup != null) && popup.isShown();
	}

	/**
	 * In edit mode the editor's touched box is cleared first; positioning is posted so it runs
	 * after the current work.
	 */
	public void positionPopupLater() {
		if(controller instanceof EditModeControler) {
			controller.getEditor().setTouchedBox((LayoutState) null);
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				positionPopup();
			}
		});
	}

	/**
	 * If the selection or cursor is off screen, a hit test at the last down point replaces it and
	 * the popup anchors to the cursor. With a selection, the popup sits above the start handle,
	 * moves below the end handle when it would pass the view top, and is centred on the view when
	 * that passes the bottom.
	 */
	public void positionPopup() {
		if (popup == null) {
			return;
		}

		boolean selectionExists = hasSelection();

		boolean hit = selectionExists ? 
				documentView.isSelectionVisible(documentView.getBoxSelection()) :
				documentView.isBoxVisible(documentView.getCursorBox());

		if (!hit) {
			hitTestAndSelect((int) downX, (int) downY, false);
			selectionExists = false;
		}

		onPopupHide();

		popup.getContentView().measure(0, 0);

		int viewWidth = popup.getContentView().getMeasuredWidth();
		int viewHeight = popup.getContentView().getMeasuredHeight();

		BoxHit point;

		int x, y;

		if (selectionExists) {
			point = getStartSelPoint();

			x = pointerToViewX(point) + getSelPointerWidth();
			y = toViewY(point.y) - point.endIndex;

			if (y - viewHeight < getTop()) {
				point = getEndSelPoint();
				x = pointerToViewX(point) + getSelPointerWidth();
				// viewHeight is added here because the shared step below subtracts it again.
				y = toViewY(point.y) + getSelPointerHeight() + viewHeight;

				if (y > getBottom()) {
					x = (getLeft() + getRight()) / 2;
					y = (getTop() + getBottom()) / 2;
				}
			}
		} else {
			// Outside legacy mode the cursor hit is taken again from the current cursor box before
			// it is used.
			if (!AdSettings.isLegacyMode())
				documentView.setHitFromBox(documentView.getCursorBox(), cursorPoint);

			point = getCursorPoint();

			x = pointerToViewX(point);
			y = toViewY(point.y) - point.endIndex;
		}

		int[] location = new int[2];
		getLocationOnScreen(location);

		x += location[0];
		y += (location[1] - viewHeight);

		// Centring: a 200-pixel-wide popup moves 100 pixels left of the anchor.
		x -= (viewWidth / 2);

		popup.showAt(this, x, y, 0);
	}

	public void setShowPopupOnResize(boolean showPopupOnResize) {
		this.showPopupOnResize = showPopupOnResize;
	}

	@Override
	public void onLayoutResized() {
		if (showPopupOnResize) {
			this.documentView.setHitFromBox(this.documentView.getCursorBox(), cursorPoint);

			positionPopupLater();
			showPopupOnResize = false;
		}
	}

	/**
	 * Maps the input method's language to a language code; returns 0 when either lookup gives
	 * nothing.
	 */
	@Override
	public int getKeyboardCode() {
		String language = VersionCompatibilityUtils.get().getInputLanguage(inputMethodManager);
		if (language != null) {
			Integer code = LanguageProperties.getLanguageCode(language);
			if (code != null) {
				return code;
			}
		}
		return 0;
	}

	/**
	 * Resets the existing connection and schedules an IME update that includes the text; does
	 * nothing before a connection exists.
	 */
	public void restartInputConnection() {
		if(inputConnection != null) {
			inputConnection.resetInputConnection();
			postImeUpdate();
		}
	}

	/**
	 * The delegate is created once and set only on API 14 and later; on older platforms
	 * accessibilityDelegate stays null, so the hover and announce paths do nothing.
	 */
	@SuppressLint("NewApi")
	public void initAccessibility() {
		if (Build.VERSION.SDK_INT >= 14){
			if(accessibilityDelegate == null)
				accessibilityDelegate = new WordAccessibilityDelegate(this);
			setAccessibilityDelegate(accessibilityDelegate);
		}
	}

	private Runnable hidePopupRunnable = new Runnable() {

		@Override
		public void run() {
			hidePopup();
		}
	};

	/**
	 * Inserts the drawn canvases over the given text range when present, then removes the context
	 * panel whether or not anything was inserted.
	 */
	public void applyDrawing(RectF size, int textStart, int textEnd, Object canvases) {
		if(canvases != null) {
			documentView.insertDrawing(size, textStart, textEnd, (ArrayList) canvases);
		}

		if (contextPanel != null) {
			removeOverlay(contextPanel);
			contextPanel = null;
		}
	}

	/**
	 * Overlays fill the main RelativeLayout, found by id from this view's parent; if that layout
	 * is missing the overlay is not shown, but callers still keep their reference to it.
	 */
	private void addOverlay(View v) {
		v.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		RelativeLayout mainLayout = (RelativeLayout)((View)getParent()).findViewById(
				AppResources.IdRes.word_edit_view_main_Layout);
		if(mainLayout != null) {
			mainLayout.addView(v);
		}
	}

	private void removeOverlay(View v) {
		RelativeLayout mainLayout = (RelativeLayout)((View)getParent()).findViewById(
				AppResources.IdRes.word_edit_view_main_Layout);
		if(mainLayout != null) {
			mainLayout.removeView(v);
		}
	}

	/**
	 * Created once; hideTableResize removes it. While it exists, onTouchEvent gives it the first
	 * chance at every touch.
	 */
	public void showTableResize() {
		if(controller != null) {
			if (tableResizeView == null) {
				tableResizeView = new GuideLineView(getContext());
				tableResizeView.clear();

				addOverlay(tableResizeView);
			} else {
				assert false;
			}
		}
	}

	public void hideTableResize() {
		if (tableResizeView != null) {
			removeOverlay(tableResizeView);
			tableResizeView = null;
		}
	}

	public GuideLineView getTableResizeView() {
		return tableResizeView;
	}

	public void setGraphicsSelectEnabled(boolean graphicsSelectEnabled) {
		this.graphicsSelectEnabled = graphicsSelectEnabled;
	}

	public boolean getGraphicsSelectEnabled() {
		return graphicsSelectEnabled;
	}

	public void setTableEditEnabled(boolean tableEditEnabled) {
		this.tableEditEnabled = tableEditEnabled;
	}

	public boolean isTableEditEnabled() {
		return tableEditEnabled;
	}

	/**
	 * The input callback is removed and the editor resumes from a posted runnable.
	 */
	@Override
	public void onKeyboardPromptClosed() {
		documentView.setInputCallback((BaseLayoutView.InputCallback) null);

		_handler.post(new Runnable() {

			@Override
			public void run() {
				controller.onResumeEditor();
			}
		});
	}

	/**
	 * Stored for layout views created later and applied to the current one.
	 */
	public void setDrawOverlay(boolean drawOverlay) {
		this.drawOverlay = drawOverlay;

		if (documentView != null)
			documentView.setDrawOverlay(drawOverlay);
	}

	/**
	 * IME state for one connection: the text snapshot and token for updateExtractedText, and
	 * dirty, which markExtractedTextDirty sets and updateImeState clears.
	 */
	static class ExtractedTextState {
		public ExtractedText extractedText;
		public int token;
		boolean dirty;
	}
}
