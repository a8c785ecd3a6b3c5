package com.fenlerel.office.word;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.DocumentModelCore;

import java.util.ArrayList;

/**
  Class ElementPreviewDialog is used to preview different document elements
  like footnotes, endnotes, textboxes.
  It contains optional navigation bar to move between the elements.
 */
public class ElementPreviewDialog extends Dialog implements View.OnClickListener {
  /** Back button. */
  private ImageButton backButton;
  
  /** Forward button. */
  private ImageButton forwardButton;
  
  /** Title of the element. */
  private TextView titleView;
  
  /** Editor that will display the elements. */
  protected WordEditorView editorView;
  
  /** Command button for closing the dialog. */
  private Button closeButton;
  
  /** Buttons wrapper. */
  protected LinearLayout buttonBar;
  
  /** Word editor reference. */
  protected WordEditor wordEditor;
    
  /** Elements that will be displayed. */
  ArrayList<DocumentModelCore> items;
    
  /** Currently displayed element. */
  protected int currentIndex;
    
  /** Dialog root layout. */
  protected LinearLayout rootLayout;
  
  /** Application handler. */
  private Handler _handler = new Handler();
  
  /**
    Default constructor for displaying single element.
    
    @param wordEditor The host word editor.
    @param item The element to be displayed.
   */
  public ElementPreviewDialog(WordEditor wordEditor, DocumentModelCore item) {
    // The list is created here so it can be appended to; the single item becomes index 0.
    this(wordEditor, new ArrayList<DocumentModelCore>());
    
    items.add(item);
  }
  
  /**
    Default constructor for displaying multiple elements.
    
    @param wordEditor The host word editor.
    @param items The array of elements to be displayed.
   */
  public ElementPreviewDialog(WordEditor wordEditor, ArrayList<DocumentModelCore> items) {
    super(wordEditor.getHostContext(), android.R.style.Theme_NoTitleBar);
    
    // The list is stored by reference, not copied, so the caller's later changes to it show up in
    // the dialog.
    this.items = items;
    this.wordEditor = wordEditor;
  }
  
  /**
    Refreshes the dialog content.
   */
  protected void refreshView() {
    // The navigation buttons exist only when there is more than one item, and both are created
    // together. Checking one is enough.
    if (backButton != null) {
      backButton.setEnabled(currentIndex > 0);
      // Keeps currentIndex within 0..size-1, because onClick steps the index without its own
      // bounds check.
      forwardButton.setEnabled(currentIndex < items.size() - 1);
    }
    
    DocumentModelCore item = items.get(currentIndex);
    
    if (titleView != null) {
      // update title
      String title = wordEditor.getElementTitle(item);

      if (title == null) {
        titleView.setVisibility(View.GONE);
      } else {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
      }
    }
    
    beforeContentLoaded(editorView);
    
    // The view is cleared first so the previous item is detached before the next one is loaded.
    editorView.setDocument(null, null);
    editorView.setDocument(item, item.getModel());
    
    afterContentLoaded(editorView);
  }
  
  /**
    Handles the navigation and close button clicks.
   */
  @Override
  public void onClick(View view) {
    if (view == backButton) {
      // No bounds check here; the buttons disabled in refreshView keep the index in range.
      --currentIndex;
      refreshView();
    } else if (view == forwardButton) {
      ++currentIndex;
      refreshView();
    } else if (view == closeButton) {
      editorView.hideKeyboard();

      // Dismissal is posted 100 ms later instead of being called directly, so it runs after
      // hideKeyboard and outside this click callback.
      _handler.postDelayed(new DismissRunnable(), 100);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // At least one item is required, and only the first item decides the window title.
    assert items.size() > 0;
    
    DocumentModelCore item = items.get(0);
    
    int titleId = 0;
    
    // set title
    if (wordEditor.document.getFootnotes().findIndex(item) >= 0) {
      // footnote
      titleId = AppResources.StringIds.footnote_title;
    } else if (wordEditor.document.getEndnotes().findIndex(item) >= 0) {
      // endnote
      titleId = AppResources.StringIds.endnote_title;
    } else if (wordEditor.document.getHeaderTextBoxes().findIndex(item) >= 0 || wordEditor.document.getTextBoxes().findIndex(item) >= 0) {
      // textbox
      titleId = AppResources.StringIds.textbox_title;
    }
    
    // titleId stays 0 when the first item is in none of the document's collections, and the title
    // bar is then removed. requestWindowFeature has to come before setContentView.
    if (titleId > 0) {
      setTitle(titleId);
    } else {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    
    // Clears both adjust flags, then sets RESIZE alone, so the keyboard shrinks the editor area
    // instead of panning the window.
    layoutParams.softInputMode &= ~(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    layoutParams.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

    getWindow().setAttributes(layoutParams);
          
    rootLayout = new LinearLayout(getContext());
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    setContentView(rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    
    // inflate a header
    View rootView = LayoutInflater.from(getContext()).inflate(android.R.layout.preference_category, null);

    // titleView is set only if the inflated header is a TextView. Otherwise it stays null and
    // refreshView skips the title.
    if (rootView instanceof TextView) {
      titleView = (TextView) rootView;
    }

    // Navigation appears only for multiple items. The header takes weight 1 so the back and
    // forward buttons sit at the right, and the bar reuses the header's background.
    if (items.size() > 1) {
      LinearLayout buttonBar = new LinearLayout(getContext());
      buttonBar.setOrientation(LinearLayout.HORIZONTAL);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
      params.gravity = Gravity.CENTER_VERTICAL;
      params.weight = 1;

      rootView.setLayoutParams(params);
      buttonBar.setBackgroundDrawable(rootView.getBackground());

      backButton = new ImageButton(getContext());
      backButton.setImageResource(AppResources.DrawableIds.back);
      backButton.setOnClickListener(this);
      
      forwardButton = new ImageButton(getContext());
      forwardButton.setImageResource(AppResources.DrawableIds.forward);
      forwardButton.setOnClickListener(this);
      
      buttonBar.addView(rootView);
      buttonBar.addView(backButton);
      buttonBar.addView(forwardButton);

      rootView = buttonBar;
    }

    rootLayout.addView(rootView);
    
    // inflate document view
    editorView = (WordEditorView) getLayoutInflater().inflate(AppResources.LayoutIds.textbox, rootLayout, false);
    editorView.setGraphicsSelectEnabled(false);
    editorView.setTableEditEnabled(false);
    editorView.setDrawOverlay(true);
    editorView.setWrapContent(true);
    
    RelativeLayout relativeLayout = new RelativeLayout(getContext());
    relativeLayout.addView(editorView, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    // Height 0 with weight 1 lets the editor fill the space between the header and the
    // close-button bar.
    rootLayout.addView(relativeLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

    // Subclass hook, run before switchToDocumentView. The default makes the view read-only and
    // non-focusable.
    setupEditor(editorView);
    editorView.switchToDocumentView();
    
    // add buttons
    buttonBar = new LinearLayout(getContext());
    
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
    param.topMargin = 5;
        
    buttonBar.setLayoutParams(param);
    buttonBar.setOrientation(LinearLayout.HORIZONTAL);
    buttonBar.setGravity(Gravity.CENTER);
    rootLayout.addView(buttonBar);
    
    closeButton = new Button(getContext());
    closeButton.setOnClickListener(this);
    closeButton.setText(AppResources.StringIds.close);
    buttonBar.addView(closeButton);
    
    // initial refresh
    refreshView();
  }
  
  /**
    Performs initial editor setup.
   */
  protected void setupEditor(WordEditorView editorView) {
    editorView.disableEditing();
    editorView.setFocusable(false);
    editorView.setFocusableInTouchMode(false);
  }
  
  /** Called just before document model is loaded into the editor. */
  protected void beforeContentLoaded(WordEditorView editor) {
  }
  
  /** Called just after document model is loaded into the editor. */
  protected void afterContentLoaded(WordEditorView editor) {
  }

  /** Called just before the editor has been released. */
  protected void onEditorReleased(WordEditorView editor) {
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Releases references after the editor hook runs. The null wordEditor later tells
    // onDetachedFromWindow that onStop has already run.
    editorView.setVisibility(View.INVISIBLE);
    onEditorReleased(editorView);

    // release dialog
    backButton = null;
    forwardButton = null;
    titleView = null;
    rootLayout = null;
    wordEditor = null;
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    editorView.setDocument(null, null);
    
    // The editor is cleared and dropped only after onStop has nulled wordEditor. Otherwise only
    // its document is detached.
    if (wordEditor == null) {
      editorView.clear();
      editorView = null;
    }
  }
  
  private class DismissRunnable implements Runnable {
    public void run() {
      dismiss();
    }
  }
}
