/*
 * Builds an editable outline of a slide show inside a LinearLayout, where each slide becomes one
 * row holding its number label and title editor, followed by one indented editor view per body
 * shape. As the d.a callback it mirrors slide inserts, removals, refreshes and reorders by
 * detaching every child view and re-adding the views in the new order, using per-slide offsets
 * into the old child list. Focus changes on the editors set currentEditor, which the menu,
 * keyboard and indent checks act on. Pending text is committed when an editor loses focus or
 * through commitPending. load must run before the other methods, and after clear the controller
 * cannot be reused.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.fenlerel.AdSettings;
import com.fenlerel.android.drawing.ScaledSpannableBuilder;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.c.d;

public class SlideShowController implements d.a {
    private PowerPointViewer viewer;
    private d _slideShow;
    private LinearLayout container;
    /**
     * Holder of the editor that has focus, or null when no outline editor is focused; most public
     * methods act only when it is set.
     */
    private SlideOutlineItem.ShapeEditHolder currentEditor = null;
    /**
     * One entry per slide in display order; entry i matches slide i of the show and container
     * children starting at computeOffsets()[i].
     */
    private ArrayList<SlideOutlineItem> items = new ArrayList<SlideOutlineItem>();

    public SlideShowController(PowerPointViewer viewer, d slideShow, LinearLayout container) {
        _slideShow = slideShow;
        this.viewer = viewer;
        this.container = container;
    }

    /**
     * Creates one outline item per slide with 1-based numbers, each appending its views to the
     * container, then links all editors for keyboard focus navigation.
     */
    public void load() {
        ai[] slides = _slideShow.SF();
        int slideNo = 1;
        for (ai slide : slides) {
            items.add(new SlideOutlineItem(viewer, container, slide, slideNo));
            slideNo++;
        }

        // Setup navigation about edit text fields.
        ArrayList<SlideOutlineItem.ShapeEditHolder> editors = new ArrayList<SlideOutlineItem.ShapeEditHolder>();
        for (SlideOutlineItem item : items) {
            item.collectEditors(editors);
        }
        // Consecutive view ids let focus move up and down between neighbouring editors.
        for (int i = 0; i < editors.size() - 1; ++i) {
            OutlineEditText editText = (OutlineEditText) editors.get(i).editor.getEditText();
            OutlineEditText nextEditText = (OutlineEditText) editors.get(i + 1).editor.getEditText();
            editText.setId(2113929217 + i);
            nextEditText.setId(2113929217 + i + 1);
            editText.setNextFocusDownId(2113929217 + i + 1);
            nextEditText.setNextFocusUpId(2113929217 + i);
        }
    }

    /**
     * Releases every item's editors and drops the references, so no other method may be called
     * afterwards.
     */
    public void clear() {
        for (SlideOutlineItem item : items) {
            item.clear();
        }
        this._slideShow = null;
        this.items = null;
        this.currentEditor = null;
        this.container = null;
    }

    /**
     * Acts only while an editor has focus: the keyboard toggle id shows the soft keyboard for that
     * editor, and any other id is passed to the text view's own context-menu handling. Returns
     * whether the id was handled.
     */
    public boolean dispatchMenuItem(PowerPointViewer activity, int id) {
        boolean retVal = false;
        if (null != currentEditor) {
            if (AppResources.IdRes.pp_toggle_keyboard == id) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(currentEditor.editor.getEditText(), 0);
                retVal = true;
            } else
                retVal = currentEditor.editor.getEditText().onTextContextMenuItem(id);
        }
        return retVal;
    }

    /**
     * The views of one slide: a row layout (number label plus optional title editor) and one
     * container child per body shape, so it owns getBodyCount() + 1 consecutive container
     * children.
     */
    private class SlideOutlineItem {
        TextView numberLabel;
        ShapeEditHolder titleEditor;
        ArrayList<ShapeEditHolder> bodyEditors;

        public SlideOutlineItem(Context context, LinearLayout container, ai slide, int number) {
            build(context, container, slide, number);
        }

        /**
         * Rebuilds the item in place; clear only drops references, so the caller must already have
         * detached the old views from the container.
         */
        void reset(Context context, LinearLayout container, ai slide, int number) {
            clear();
            build(context, container, slide, number);
        }

        /**
         * Appends the views to the end of the container, so callers that need the item elsewhere
         * re-add the other slides' views around this call.
         */
        private void build(Context context, LinearLayout container, ai slide, int number) {
            LinearLayout lay = new LinearLayout(context);
            lay.setPadding(5, 0, 0, 0);

            numberLabel = new TextView(context);
            numberLabel.setVisibility(View.VISIBLE);
            numberLabel.setTextColor(Color.BLACK);
            numberLabel.setPadding(5, 0, 5, 0);
            // The label is shown even when the slide has no title shape, keeping the row count at
            // exactly one per slide.
            numberLabel.setBackgroundResource(AppResources.DrawableIds.boxtiled);
            numberLabel.setText("" + number);
            lay.addView(numberLabel);

            at textShape = slide.aKu();
            if (null != textShape) {
                titleEditor = createEditor(context, textShape, number);
                titleEditor.editor.getEditText().setPadding(5, 0, 0, 0);
                titleEditor.editor.getEditText().setTypeface(Typeface.DEFAULT_BOLD);
                lay.addView(titleEditor.editor.getEditText(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // The row is always added, so each item takes one container child for the row plus one
            // per body editor, which computeOffsets relies on.
            container.addView(lay);

            at[] shapes = slide.aKv();
            if (null != shapes && shapes.length > 0) {
                if (null == bodyEditors)
                    bodyEditors = new ArrayList<ShapeEditHolder>();
                for (at shape : shapes) {
                    ShapeEditHolder editor = createEditor(context, shape, number);
                    // Body editors are indented 30 pixels and added straight to the container
                    // rather than into the row.
                    editor.editor.getEditText().setPadding(30, 0, 0, 0);
                    container.addView(editor.editor.getEditText());
                    int id = editor.editor.getEditText().getId();
                    if (id == -1)
                        --id;
                    bodyEditors.add(editor);
                }
            }
        }

        /**
         * Releases the editors and nulls the fields but leaves the views in the container.
         */
        void clear() {
            numberLabel = null;
            if (null != titleEditor) {
                titleEditor.editor.clear();
                titleEditor = null;
            }

            if (null != bodyEditors) {
                for (ShapeEditHolder holder : bodyEditors)
                    holder.editor.clear();
                bodyEditors = null;
            }
        }

        /**
         * True when the focused editor's text view is this slide's title view or one of its body
         * views, compared by identity.
         */
        boolean isSelected() {
            if (null != SlideShowController.this.currentEditor) {
                if (null != titleEditor) {
                    if (titleEditor.editor.getEditText() == SlideShowController.this.currentEditor.editor.getEditText())
                        return true;
                }
                if (null != bodyEditors) {
                    for (ShapeEditHolder holder : bodyEditors) {
                        if (holder.editor.getEditText() == SlideShowController.this.currentEditor.editor.getEditText())
                            return true;
                    }
                }
            }
            return false;
        }

        int getBodyCount() {
            return null != bodyEditors ? bodyEditors.size() : 0;
        }

        void setIndex(int index) {
            numberLabel.setText("" + index);
        }

        /**
         * Puts the cursor at the start of the title, or of the first body editor when there is no
         * title; does nothing for a slide with neither.
         */
        void focusFirst() {
            if (null != titleEditor) {
                titleEditor.editor.getEditText().requestFocus();
                titleEditor.editor.getEditText().setSelection(0);
            } else if (null != bodyEditors && bodyEditors.size() > 0) {
                bodyEditors.get(0).editor.getEditText().requestFocus();
                bodyEditors.get(0).editor.getEditText().setSelection(0);
            }
        }

        /**
         * Looks for the editor whose text shape is this exact object, first the title and then the
         * bodies, rebuilds its text from the shape, and returns false when this slide does not own
         * the shape.
         */
        boolean updateShape(at shape, int paraNo, int selStart, int selEnd) {
            ShapeEditHolder holder = null;
            if (null != titleEditor && titleEditor.editor.getTextShape() == shape)
                holder = titleEditor;
            if (null == holder && null != bodyEditors) {
                for (ShapeEditHolder bodyHolder : bodyEditors) {
                    if (bodyHolder.editor.getTextShape() == shape) {
                        holder = bodyHolder;
                        break;
                    }
                }
            }

            boolean retVal = false;

            if (null != holder) {
                TextShapeStringBuilder builder = new TextShapeStringBuilder(shape, TextShapeStringBuilder.ViewType.OUTLINE, paraNo, PptResources.getInstance());
                ScaledSpannableBuilder edText = builder.build();
                holder.editor.getEditText().setText(edText);
                // The selection is restored only when both ends are given; -1 in either leaves the
                // position set by setText.
                if (-1 != selStart && -1 != selEnd)
                    holder.editor.getEditText().setSelection(selStart, selEnd);
                holder.editor.setTextDirty(false);
                if (holder.editor.isTextDirty() && null != viewer)
                    viewer.Qe();
                retVal = true;
            }

            return retVal;
        }

        void collectEditors(ArrayList<ShapeEditHolder> holders) {
            if (null != titleEditor)
                holders.add(titleEditor);

            if (null != bodyEditors) {
                for (ShapeEditHolder holder : bodyEditors)
                    holders.add(holder);
            }
        }

        /**
         * One holder per EditText. It ties the text view to a BulletTextEditor and tracks which
         * editor has focus.
         */
        class ShapeEditHolder implements View.OnFocusChangeListener {
            private BulletTextEditor editor;

            public ShapeEditHolder(at shape, OutlineEditText editText) {
                editText.setOnFocusChangeListener(this);

                this.editor = new BulletTextEditor(_slideShow, SlideShowController.this.viewer);
                editor.setEditText(editText);
                editor.addWatcher(SlideShowController.this.viewer);
                editor.setTextShape(shape);
            }

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving an editor with unsaved text writes it back to the shape; any failure is
                // shown to the user in an error dialog instead of being thrown out of the focus
                // callback.
                if (!hasFocus && editor.isTextDirty()) {
                    try {
                        editor.commitTextChange();
                    } catch (Throwable e) {
                        ErrorDialogs.showError(viewer, e);
                    }
                }
                // Gaining focus makes this the current editor, and losing it clears the current
                // editor.
                if (hasFocus)
                    SlideShowController.this.currentEditor = this;
                else
                    SlideShowController.this.currentEditor = null;
            }
        }

        /**
         * Inflates the edit-text layout only to take the text view out of it, fills it with the
         * shape's text and sets a hint that matches the shape's text type.
         */
        private ShapeEditHolder createEditor(Context context, at shape, int paraNo) {
            ShapeEditHolder editor;

            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout root = (LinearLayout)inflater.inflate(AppResources.LayoutIds.pp_outline_edit, null);

            OutlineEditText editText = (OutlineEditText)root.findViewById(AppResources.IdRes.pp_outline_edit_text);
            // A view can have only one parent, so it is removed from the inflated root before
            // being added to the row or the container.
            root.removeView(editText);
            editText.setVisibility(View.VISIBLE);
            editText.setTextColor(context.getResources().getColor(android.R.color.background_dark));
            // With no key listener the view cannot take typed input, so the outline stays
            // read-only when editing is disabled.
            if(AdSettings.isEditingDisabled())
            	editText.setKeyListener(null);
            TextShapeStringBuilder builder = new TextShapeStringBuilder(shape, TextShapeStringBuilder.ViewType.OUTLINE, paraNo, PptResources.getInstance());
            ScaledSpannableBuilder edText = builder.build();
            editor = new ShapeEditHolder(shape, editText);
            editor.editor.setText(edText);

            editText.setBackgroundResource(0);
            // The text type picks the hint: title, subtitle or body.
            int phid = shape.getTextRun().aKS();
            CharSequence hint = PptResources.getInstance().getHintText(phid);
            // Try to check if there is leading margin for the hint.
            LeadingMarginSpan[] lms = edText.getSpans(0, 0, LeadingMarginSpan.class);
            if (lms.length > 0) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(hint);
                ssb.setSpan(lms[0], 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hint = ssb;
            }
            editText.setHint(hint);

            return editor;
        }
    }

    /**
     * The four checks below are false when no editor has focus and otherwise forward to the
     * focused editor's bullet and indent checks.
     */
    public boolean canUndoInk() {
        return !isPenActive() ? false : currentEditor.editor.canIncreaseIndent();
    }

    public boolean canRedoInk() {
        return !isPenActive() ? false : currentEditor.editor.canDecreaseIndent();
    }

    public boolean canEraseInk() {
        return !isPenActive() ? false : currentEditor.editor.canInsertBullet();
    }

    public boolean canClearInk() {
        return !isPenActive() ? false : currentEditor.editor.canDeleteBullet();
    }

    /**
     * Writes the focused editor's unsaved text to its shape, showing any failure in an error
     * dialog; does nothing when there is no focused editor or its text is not dirty.
     */
    void commitPending() {
        if (null != currentEditor && currentEditor.editor.isTextDirty())
            try {
                currentEditor.editor.commitTextChange();
            } catch (Throwable t) {
                ErrorDialogs.showError(viewer, t);
            }
    }

    public boolean hasPendingEdits() {
        return null != currentEditor && currentEditor.editor.isTextDirty();
    }

    public boolean handleMenuItem(int id) {
        return null == currentEditor ? false : currentEditor.editor.handleMenuItemClick(id);
    }

    public boolean isPenActive() {
        return null != currentEditor;
    }

    /**
     * Returns the 0-based position of the slide whose editor has focus, or -1 when no editor has
     * focus or no item claims it.
     */
    public int getCurrentSlideIndex() {
        int selindex = -1;
        if (isPenActive()) {
            for (int i = 0; i < items.size(); ++i) {
                SlideOutlineItem item = items.get(i);
                if (item.isSelected()) {
                    selindex = i;
                    break;
                }
            }
        }
        return selindex;
    }

    /**
     * Focuses the first editor of the given 0-based slide; an index out of range is ignored.
     */
    public void setStartSlide(int index) {
        if (index >= 0 && index < items.size()) {
            SlideOutlineItem item = items.get(index);
            item.focusFirst();
        }
    }

    /**
     * Offsets are prefix sums of each item's view count (bodies + 1), with one extra entry at the
     * end. For body counts 2, 0 and 1 the result is [0, 3, 4, 6], so slide 1 owns child 3 only.
     */
    private int[] computeOffsets() {
        int offsets[] = new int[items.size() + 1];
        offsets[0] = 0;
        int offIndex = 1;
        for (SlideOutlineItem item : items) {
            offsets[offIndex] = offsets[offIndex - 1] + item.getBodyCount() + 1;
            offIndex += 1;
        }
        return offsets;
    }

    /**
     * Nothing in the outline changes for this callback.
     */
    @Override
    public void jc(int index) {
    }

    /**
     * Handles a slide inserted at index: it updates the sorter, then rebuilds the container so the
     * new slide's views sit between the earlier and later slides.
     */
    @Override
    public void iZ(int index) {
        viewer.slideSorter.insertSlide(index);

        TextView focused = null;
        if (null != currentEditor)
            focused = currentEditor.editor.getEditText();
        // Move all children away from the container.
        View children[] = new View[container.getChildCount()];
        for (int i = 0; i < container.getChildCount(); ++i)
            children[i] = container.getChildAt(i);
        container.removeAllViews();

        // Offsets are computed before the new item is added, so they still describe the old layout
        // of the saved children.
        int offsets[] = computeOffsets();
        // Add back items except the one at [index].
        for (int i = 0; i < index; ++i)
            for (int j = offsets[i]; j < offsets[i + 1]; ++j)
                container.addView(children[j]);

        // The new item appends its views right after the earlier slides re-added above, which
        // places it at index.
        SlideOutlineItem newItem = new SlideOutlineItem(viewer, container, _slideShow.SF()[index], index + 1);
        for (int i = index; i < items.size(); ++i) {
            for (int j = offsets[i]; j < offsets[i + 1]; ++j)
                container.addView(children[j]);
            // Each later slide moves down one place, so old item i now shows number i + 2;
            // inserting at 1 makes the old second slide show 3.
            items.get(i).setIndex(i + 2);
        }

        items.add(index, newItem);

        // Focus is requested again because detaching the views can drop it from the edited text
        // view.
        if (null != focused)
            focused.requestFocus();
    }

    /**
     * Handles a slide removed at index: it drops exactly that slide's block of children and
     * renumbers the slides after it, so old item i shows number i.
     */
    @Override
    public void ja(int index) {
        viewer.slideSorter.removeSlide(index);

        int offsets[] = computeOffsets();
        container.removeViews(offsets[index], offsets[index + 1] - offsets[index]);
        for (int i = index + 1; i < items.size(); ++i)
            items.get(i).setIndex(i);
        items.remove(index);
    }

    /**
     * Handles a changed slide at index: the views of the other slides are kept, while this slide's
     * old views are dropped and rebuilt from the current slide data.
     */
    @Override
    public void jb(int index) {
        viewer.slideSorter.invalidateThumbnail(index);

        // Move all children away from the container.
        View children[] = new View[container.getChildCount()];
        for (int i = 0; i < container.getChildCount(); ++i)
            children[i] = container.getChildAt(i);
        container.removeAllViews();

        int offsets[] = computeOffsets();
        // Add back items except the one at [index].
        for (int i = 0; i < index; ++i)
            for (int j = offsets[i]; j < offsets[i + 1]; ++j)
                container.addView(children[j]);

        SlideOutlineItem refreshItem = items.get(index);
        // The rebuild appends at the container's end, right after the earlier slides, and may
        // produce a different body count; the old offsets stay valid for indexing the saved
        // children.
        refreshItem.reset(viewer, container, _slideShow.SF()[index], index + 1);

        for (int i = index + 1; i < items.size(); ++i)
            for (int j = offsets[i]; j < offsets[i + 1]; ++j)
                container.addView(children[j]);
    }

    /**
     * toPos lists, for each new position, the old index of the slide that goes there; for {1, 0,
     * 2} the first two slides swap, get numbers 1, 2, 3, and their thumbnails at positions 0 and 1
     * are invalidated.
     */
    @Override
    public void c(int[] toPos) {
        TextView focused = null;
        if (null != currentEditor)
            focused = currentEditor.editor.getEditText();
        // Move all children away from the container.
        View children[] = new View[container.getChildCount()];
        for (int i = 0; i < container.getChildCount(); ++i)
            children[i] = container.getChildAt(i);
        container.removeAllViews();

        int offsets[] = computeOffsets();
        ArrayList<SlideOutlineItem> newitems = new ArrayList<SlideOutlineItem>();
        int index = 1;
        for (int pos : toPos) {
            if (pos != index - 1)
                viewer.slideSorter.invalidateThumbnail(index - 1);
            SlideOutlineItem item = items.get(pos);
            item.setIndex(index++);
            newitems.add(item);
            // Then add the views of the moved item in its new place.
            for (int j = offsets[pos]; j < offsets[pos + 1]; ++j)
                container.addView(children[j]);
        }
        // The item list is replaced by the new order, so it holds exactly the items named in
        // toPos.
        items = newitems;

        if (null != focused)
            focused.requestFocus();
    }

    /**
     * Adds the focused editor's context menu items; with no focused editor the menu is left
     * unchanged.
     */
    public void prepareMenu(Menu menu) {
        if (isPenActive())
            currentEditor.editor.addContextMenuItems(menu);
    }

    @Override
    public void b(org.apache.poi.hslf.b.w sl) {
    }

    @Override
    public void c(org.apache.poi.hslf.b.w sl) {
    }

    /**
     * Passes the notification on to the viewer when one is set.
     */
    @Override
    public void Qe() {
        if (null != viewer)
            viewer.Qe();
    }

    /**
     * Invalidates the sorter thumbnail at jQ() - 1 when the shape sits directly on an ai slide,
     * then offers the update to each item in order until one reports that it owns the shape.
     */
    @Override
    public void a(at shape, int paraNo, int cookie) {
        af parent = shape.Vy();
        if (parent instanceof ai) {
            ai slide = (ai) parent;
            int indexOfList = slide.jQ();
            viewer.slideSorter.invalidateThumbnail(indexOfList - 1);
        }
        int item = 1;
        Iterator<SlideOutlineItem> iterator = items.iterator();
        // The counter passed along is the 1-based position of the item being tried, and the loop
        // stops at the first item that returns true.
        while (iterator.hasNext() && !iterator.next().updateShape(shape, item, paraNo, cookie))
            ++item;
    }

    public boolean modified = false;

    /**
     * Hides the soft keyboard using the focused text view's window token; does nothing when no
     * editor has focus.
     */
    public void hideKeyboard() {
        if (null != currentEditor && null != currentEditor.editor.getEditText()) {
            InputMethodManager imm = (InputMethodManager) viewer.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentEditor.editor.getEditText().getWindowToken(), 0);
        }
    }
}
