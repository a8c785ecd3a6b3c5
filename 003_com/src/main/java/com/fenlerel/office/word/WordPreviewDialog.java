/*
 * Shows one or more document ranges (ElementRangeSink items) read-only in a full-screen
 * WordEditorView and pages between them with arrow buttons when there are several. onCreate picks
 * a title from the collection of the editor's document that holds the first item. It then builds a
 * vertical layout of info header, editor view and close bar, and calls updateView, which also runs
 * on every page change. updateView calls the empty prepareEditor hook before setDocument and
 * onEditorReady after it, and onStop calls releaseEditor, so subclasses can override these hooks.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.TextDocument;

import java.util.ArrayList;

/**
 * Preview dialog which use WordEditorView
 */
public class WordPreviewDialog extends Dialog implements View.OnClickListener
{
    protected WordEditor editor;

    /**
     * The caller's list is stored as passed; the single-item constructor fills a new list after
     * delegating.
     */
    ArrayList<ElementRangeSink> items;
    /**
     * Index into items of the page shown. It starts at 0 and stays within 0..items.size()-1 only
     * because updateView disables the arrow that would leave that range.
     */
    protected int pageIndex;

    // Interface
    protected WordEditorView editorView;

    private ImageButton prevButton;
    private ImageButton nextButton;
    private TextView infoView;
    protected LinearLayout rootLayout;

    protected LinearLayout buttonLayout;
    private Button closeButton;

    public WordPreviewDialog(final WordEditor editor, final ElementRangeSink item)
    {
        this(editor, new ArrayList<ElementRangeSink>());
        items.add(item);
    }

    public WordPreviewDialog(final WordEditor editor, final ArrayList<ElementRangeSink> items)
    {
        // The theme has no title bar, yet onCreate may still set a title when it recognises the
        // item's collection.
        super(editor, android.R.style.Theme_NoTitleBar);
        this.items = items;
        this.editor = editor;
    }

    protected void updateView()
    {
        // The arrow buttons exist only when there is more than one item, and both are created
        // together, so checking one guards both. Example: with 3 items and pageIndex 2, prev is
        // enabled and next disabled.
        if (prevButton != null)
        {
            prevButton.setEnabled(pageIndex > 0);
            nextButton.setEnabled(pageIndex < items.size() - 1);
        }

        // get item preview
        ElementRangeSink item = items.get(pageIndex);

        // update info
        if (infoView != null)
        {
            final String infoText = editor.getItemInfo(item);
            // A null info string hides the header text instead of showing an empty row.
            if (infoText == null)
            {
                infoView.setVisibility(View.GONE);
            }
            else
            {
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(infoText);
            }
        }

        // prepareEditor runs before the new document is set and onEditorReady after it, so
        // overrides see the view in those two states.
        prepareEditor(editorView);
        
        // set content
        editorView.setDocument(item, item.getTextModel());

        onEditorReady(editorView);
    }

    protected void setupEditor(final WordEditorView editorView)
    {
        editorView.clearSelectionAndHide();

        // disable edit behavior
        editorView.setFocusable(false);
        editorView.setFocusableInTouchMode(false);
    }

    protected void prepareEditor(final WordEditorView editorView)
    {
    }

    protected void releaseEditor(final WordEditorView editorView)
    {
    }

    protected void onEditorReady(final WordEditorView editorView)
    {
    }

    @Override
    public void onClick(View v)
    {
        if (v == prevButton)
        {
            // Clicks only reach here from an enabled button, so the index cannot drop below 0.
            pageIndex--;
            updateView();
        }
        else if (v == nextButton)
        {
            pageIndex++;
            updateView();
        }
        else if (v == closeButton)
        {
            dismiss();
        }
    }

    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With assertions disabled, an empty list fails on get(0) instead.
        assert items.size() > 0;
        final ElementRangeSink firstItem = items.get(0);

        // Zero means the first item is in none of the checked collections, which leaves the dialog
        // without a title. Footnotes are tested first, then endnotes, then both text-box
        // collections.
        int resId = 0;

        // fix title bar
        if (editor.document.getFootnotes().getSubDocumentIndex(firstItem) >= 0)
            resId = AppResources.StringIds.footnote_title;
        else if (editor.document.getEndnotes().getSubDocumentIndex(firstItem) >= 0)
            resId = AppResources.StringIds.endnote_title;
        else if (editor.document.getHeaderTextBoxes().getSubDocumentIndex(firstItem) >= 0 || editor.document.getTextBoxes().getSubDocumentIndex(firstItem) >= 0)
            resId = AppResources.StringIds.textbox_title;

        if (resId > 0)
            setTitle(resId);
        else
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // adjust layout mode
        // clear the previous adjust mode
        lp.softInputMode &= ~0x30;
        // set the adjustResize mode
        lp.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        getWindow().setAttributes(lp);

        // create root layout
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.rootLayout = rootLayout;
        setContentView(rootLayout, llp);
	
        // create info view
        View topView = LayoutInflater.from(getContext()).inflate(android.R.layout.preference_category, null);
        // If the inflated layout is not a TextView, infoView stays null and updateView skips the
        // info text.
        if (topView instanceof TextView)
            infoView = (TextView)topView;

        // With several items the header becomes a row. The info view gets weight 1 to take the
        // width the arrows leave, and its background is copied onto the whole row.
        if (items.size() > 1)
        {
            LinearLayout topLayout = new LinearLayout(getContext());
            topLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            topLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            topLayoutParams.weight = 1;
            topView.setLayoutParams(topLayoutParams);
            topLayout.setBackgroundDrawable(topView.getBackground());
            this.prevButton = new ImageButton(getContext());
            prevButton.setImageResource(AppResources.drawable.arrowLeft);
            prevButton.setOnClickListener(this);
            this.nextButton = new ImageButton(getContext());
            nextButton.setImageResource(AppResources.drawable.arrowRight);
            nextButton.setOnClickListener(this);

            topLayout.addView(topView);
            topLayout.addView(prevButton);
            topLayout.addView(nextButton);
            topView = topLayout;            
        }

        rootLayout.addView(topView);
        
        // create editor view

        editorView = (WordEditorView)getLayoutInflater().inflate(AppResources.layout.wordEditorView, rootLayout, false);
        // set layout pending
        editorView.setLayoutPending(true);
        
        // Weight 1 lets the editor fill the height left over; the button bar below uses weight 0
        // to keep its natural height.
        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);        
        rootLayout.addView(editorView, llp);
        // Focus is turned off before the page layout is chosen, so the preview cannot be edited.
        setupEditor(editorView);
        // set layout mode
        editorView.switchToPageLayout();
        
        // Create button bar
        buttonLayout = new LinearLayout(getContext());
        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        llp.topMargin = 5;
        buttonLayout.setLayoutParams(llp);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        rootLayout.addView(buttonLayout);
        
        // Add close button to button bar
        closeButton = new Button(getContext());
        closeButton.setOnClickListener(this);
        closeButton.setText(AppResources.string.close);
        buttonLayout.addView(closeButton);
        
        // Shows the item at pageIndex, which is 0 unless a subclass changed it, and sets the arrow
        // states.
        updateView();
    }
    
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        // unset all
        editorView.setDocument(null, null);
        
        // editor is null only after onStop has run; in that case the view is also cleared and
        // dropped.
        if (editor == null)
        {
            // clear all
            editorView.clear();
            editorView = null;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // The view is hidden before the release hook runs. editorView itself is kept because
        // onDetachedFromWindow still uses it, while the other view references and the editor are
        // dropped.
        editorView.setVisibility(View.INVISIBLE);
        releaseEditor(editorView);
        
        prevButton = null;
        nextButton = null;
        infoView = null;
        rootLayout = null;

        editor = null;
    }

}
