/*
 * Keeps the numbered bullets of an editable text view in step with edits to a slide text shape,
 * and turns typing and bullet or indent menu actions into commands that are passed to
 * _slideShow.c. As a TextWatcher it records where each change happened and how many characters
 * came in. In afterTextChanged it then adds a zero-width marker, carrying a copy of the line's
 * NumberedBulletSpan, after each inserted newline, or strips marker spans after a deletion; the
 * order of the bullets list gives each span its number. Typing marks the text dirty,
 * queueTextUpdate and commitTextChange fold the text into an UpdateTextCommand, and
 * applyBulletCommand commits pending text before running a format command on the selection.
 * setEditText and setTextShape must be called before the text and formatting methods, which use
 * both fields without null checks.
 */
package com.fenlerel.office.powerpoint;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.LeadingMarginSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.fenlerel.android.drawing.ScaledSpannableBuilder;
import com.fenlerel.android.ui.ClipChangeListener;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.menu.ContextMenuImpl;
import com.fenlerel.android.ui.menu.MenuItemImpl;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.powerpoint.TextShapeStringBuilder.NumberedBulletSpan;
import com.fenlerel.office.powerpoint.commands.DecreaseIndentCommand;
import com.fenlerel.office.powerpoint.commands.DeleteBulletCommand;
import com.fenlerel.office.powerpoint.commands.FormatShapeBaseCommand;
import com.fenlerel.office.powerpoint.commands.IncreaseIndentCommand;
import com.fenlerel.office.powerpoint.commands.InsertBulletCommand;
import com.fenlerel.office.powerpoint.commands.UpdateTextCommand;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.c.d;
import org.apache.poi.hslf.record.cd;

public class BulletTextEditor
    implements TextWatcher, ContextMenuEditText.SelectionListener
{
    private PowerPointViewer viewer;
    private at textShape;
    private ContextMenuEditText editText;
    /**
     * Listeners that get onStarted on every text change and onFinished on every selection change.
     */
    private ArrayList<ZoomableView.Listener> watchers;
    /**
     * Text removed by the last pure deletion, captured in beforeTextChanged and read in
     * afterTextChanged to see whether a zero-width marker was deleted.
     */
    private String previousText;
    /**
     * Start and length of the newly inserted text from the last onTextChanged; a count of zero
     * marks a deletion.
     */
    private int textStart;
    private int textCount;
    /**
     * Bullet spans in text order, taken from the builder in setText; a span's 1-based position in
     * this list is the number it shows.
     */
    private ArrayList<NumberedBulletSpan> bullets;
    private TextCommitListener listener;

    /**
     * Command built up by queueTextUpdate between commits; null after a commit or a new
     * setEditText.
     */
    private UpdateTextCommand updateTextCommand;
    private d _slideShow;
    /**
     * Set by every onTextChanged and cleared only after a commit has been passed to _slideShow.c.
     */
    boolean textDirty;

    public BulletTextEditor(d slideShow, PowerPointViewer viewer)
    {
        textShape = null;
        editText = null;
        updateTextCommand = null;
        textDirty = false;
        watchers = new ArrayList<ZoomableView.Listener>();
        this.viewer = viewer;
        _slideShow = slideShow;

        // Each clipboard change runs pasteText.
        VersionCompatibilityUtils.getInstance().addClipboardListener(this.viewer, new ClipChangeListener()
        {
            @Override
            public void onPrimaryClipChanged()
            {
                pasteText();
            }
        });
    }

    /**
     * If the clipboard holds styled text, puts back only its plain string, so a paste does not
     * carry foreign spans into the slide text.
     */
    private void pasteText()
    {
    	CharSequence text = VersionCompatibilityUtils.getInstance().getClipboardText(viewer);
		if (text instanceof Spanned)
			VersionCompatibilityUtils.getInstance().copyToClipboard(viewer, text.toString());
    }

    /**
     * Ignores a null list or an index outside 0..size, then renumbers from the insert point; for
     * example, inserting C at 1 into [A, B] gives [A, C, B] with C numbered 2 and B numbered 3.
     */
    private void addBulletSpan(NumberedBulletSpan bullet, int index)
    {
        if (bullets != null)
            if (index >= 0 && index <= bullets.size())
            {
                bullets.add(index, bullet);
                updateBulletIndices(index);
            }
    }

    /**
     * The marker is a single zero-width space at index, and the bullet span covers just that
     * character; the return value is the number of characters added, so callers can shift later
     * positions.
     */
    private int insertBulletMarker(int index, SpannableStringBuilder text, NumberedBulletSpan bullet)
    {
        boolean charAdded = false;
        int bulletInsertIndex = -1;

        // An existing marker at index is reused, so running this twice at the same spot does not
        // stack characters.
        if (text.length() > index && text.charAt(index) == '\u200b')
            charAdded = false;
        else
        {
            text.insert(index, "\u200b");
            charAdded = true;
        }

        // Each line gets its own copy, because one span object cannot sit at two ranges and each
        // line needs its own number.
        bullet = new NumberedBulletSpan(bullet);
        // Runs before setSpan, so the new span is not found yet and the next existing bullet after
        // index decides the list position.
        bulletInsertIndex = findBulletIndex(index, text);
        addBulletSpan(bullet, bulletInsertIndex);
        text.setSpan(bullet, index, index + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return (charAdded ? 1 : 0);
    }

    /**
     * Scans back from start for a newline that is not the last character and returns the index
     * after it; for example, "ab\ncd" with start 4 returns 3. With no such newline it returns 0,
     * and a negative start gives -1.
     */
    private int findLineStart(SpannableStringBuilder text, int start)
    {
        if (start >= 0)
        {
            int lineStart = -1;

            while (start >= 0)
            {
                if (text.charAt(start) == '\n' && start + 1 < text.length())
                {
                    lineStart = start + 1;
                    break;
                }
                -- start;
            }

            return (lineStart == -1) ? 0 : lineStart;
        }

        return -1;
    }

    private void removeBulletSpan(NumberedBulletSpan bullet)
    {
        if (bullets != null && !bullets.isEmpty())
        {
            int index = bullets.indexOf(bullet);
            if (index != -1)
            {
                bullets.remove(index);
                updateBulletIndices(index);
            }
        }
    }

    /**
     * Looks at spans overlapping the single character at index; with onlyAtIndex only those that
     * start exactly there are removed.
     */
    private <T> boolean removeSpans(int index, SpannableStringBuilder text, Class<T> kind, boolean onlyAtIndex)
    {
        Object[] objects = text.getSpans(index, index + 1, kind);
        for (int i = 0; i < objects.length; i++)
        {
            if (!onlyAtIndex || text.getSpanStart(objects[i]) == index)
            {
                text.removeSpan(objects[i]);
            }
        }
        // Reports whether any span overlapped, even when onlyAtIndex left them all in place.
        return objects.length != 0;
    }

    /**
     * Same as removeSpans, but also takes each removed bullet out of the list so the following
     * bullets are renumbered.
     */
    private boolean removeBulletSpans(int index, SpannableStringBuilder text, boolean onlyAtIndex)
    {
        NumberedBulletSpan[] bullets = text.getSpans(index, index + 1, NumberedBulletSpan.class);
        for (int i = 0; i < bullets.length; i++)
        {
            if (!onlyAtIndex || text.getSpanStart(bullets[i]) == index)
            {
                text.removeSpan(bullets[i]);
                removeBulletSpan(bullets[i]);
            }
        }
        return bullets.length != 0;
    }

    /**
     * Null when no bullet overlaps the character at index; otherwise the start of the first one
     * found.
     */
    private Integer getBulletStart(int index, SpannableStringBuilder text)
    {
        NumberedBulletSpan[] bullets = text.getSpans(index, index + 1, NumberedBulletSpan.class);
        if (bullets.length == 0)
            return null;
        return text.getSpanStart(bullets[0]);
    }

    /**
     * Codes 1 to 4 match handleMenuItemClick; any other value gives null, and applyBulletCommand
     * would then throw inside its try and show the error dialog.
     */
    private FormatShapeBaseCommand createFormatCommand(int command)
    {
        FormatShapeBaseCommand formatCommand = null;

        switch (command)
        {
            case 1:
                formatCommand = new InsertBulletCommand();
                break;
            case 2:
                formatCommand = new DeleteBulletCommand();
                break;
            case 3:
                formatCommand = new IncreaseIndentCommand();
                break;
            case 4:
                formatCommand = new DecreaseIndentCommand();
                break;
        }

        return formatCommand;
    }

    /**
     * Numbers are 1-based list positions, rewritten from index to the end.
     */
    private void updateBulletIndices(int index)
    {
        for (int i = index; i < bullets.size(); i++)
            bullets.get(i).setNumber(i + 1);
    }

    public boolean canIncreaseIndent()
    {
        if (!canFormatSelection())
            return false;
        return FormatShapeBaseCommand.canIncreaseIndent(textShape, editText.getSelectionStart(),
                editText.getSelectionEnd());
    }

    public boolean canDecreaseIndent()
    {
        if (!canFormatSelection())
            return false;
        return FormatShapeBaseCommand.canDecreaseIndent(textShape, editText.getSelectionStart(),
                editText.getSelectionEnd());
    }

    public boolean canInsertBullet()
    {
        if (!canFormatSelection())
            return false;
        return FormatShapeBaseCommand.hasLtrRun(textShape, editText.getSelectionStart(),
                editText.getSelectionEnd());
    }

    public boolean canDeleteBullet()
    {
        if (!canFormatSelection())
            return false;
        return FormatShapeBaseCommand.hasRtlRun(textShape, editText.getSelectionStart(), editText.getSelectionEnd());
    }

    public at getTextShape()
    {
        return textShape;
    }

    public boolean isTextDirty()
    {
        return textDirty;
    }

    /**
     * Does nothing while clean; the first call creates the command and passes false to applyText,
     * and later calls reuse the same object and pass true.
     */
    public void queueTextUpdate()
    {
        if (!isTextDirty())
            return;
        
        if (updateTextCommand == null)
        {
            updateTextCommand = new UpdateTextCommand();
            updateTextCommand.applyText(textShape, editText.getText(), false);
        }
        else
            updateTextCommand.applyText(textShape, editText.getText(), true);
    }

    public void commitTextChange() throws IOException
    {
    	// The listener runs before the dirty check, so it is told even when there is nothing to
    	// commit.
    	if (listener != null)
    		listener.onBeforeCommit();
    	
        if (!isTextDirty())
            return;

        // With a queued command the current text is folded into it once more; without one a fresh
        // command takes the text through setText2.
        UpdateTextCommand cmd;
        if (updateTextCommand != null)
        {
            queueTextUpdate();
            cmd = updateTextCommand;
        }
        else
        {
            cmd = new UpdateTextCommand();
            cmd.setText2(textShape, editText.getText());
        }

        _slideShow.c(cmd);
        // Reached only after _slideShow.c returns; if it throws, the text stays dirty and the
        // queued command is kept for another try.
        setTextDirty(false);
        updateTextCommand = null;
    }

    /**
     * Needs the text run's aKS value to pass cd.Ac or equal 4, and a selection with both ends set;
     * -1 means no selection.
     */
    public boolean canFormatSelection()
    {
        if (!((cd.Ac(textShape.getTextRun().aKS()) || textShape.getTextRun().aKS() == 4)))
            return false;
        return (editText.getSelectionStart() != -1 && editText.getSelectionEnd() != -1);
    }

    /**
     * Gives the list position at which a bullet placed at index belongs: before the first bullet
     * found at the next bullet span transition after index, at the end if none is found, or 0 when
     * there is no list.
     */
    public int findBulletIndex(int index, SpannableStringBuilder text)
    {
        int bulletIndex;

        int transition = text.nextSpanTransition(index, text.length(), NumberedBulletSpan.class);
        NumberedBulletSpan[] bullets = text.getSpans(transition, transition, NumberedBulletSpan.class);

        if (this.bullets != null)
            bulletIndex = (bullets.length != 0) ? this.bullets.indexOf(bullets[0]) : this.bullets
                    .size();
        else
            bulletIndex = 0;

        return bulletIndex;
    }

    public void setText(ScaledSpannableBuilder text)
    {
        // The watcher is detached so that loading text neither marks it dirty nor runs the bullet
        // logic; the finally block reattaches it, even on the null return.
        editText.removeTextChangedListener(this);
        try
        {
            editText.setText(text, TextView.BufferType.SPANNABLE);
            if (text == null)
                return;

            bullets = text.getBullets();

            int autoType = textShape.getTextRun().aKS();
            CharSequence hint = PptResources.getInstance().getHintText(autoType);
            LeadingMarginSpan[] lspans = text.getSpans(0, 0, LeadingMarginSpan.class);

            // A leading margin at position 0 is copied onto the hint, so the hint lines up with
            // where typed text would start.
            if (lspans.length > 0)
            {
                SpannableStringBuilder sb = new SpannableStringBuilder(hint);
                sb.setSpan(lspans[0], 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                editText.setHint(sb);
            }
            else
                editText.setHint(hint);
        }
        finally
        {
            editText.addTextChangedListener(this);
        }
    }

    /**
     * Registers as both text and selection listener and drops any command queued for the previous
     * view.
     */
    public void setEditText(ContextMenuEditText editText)
    {
        this.editText = editText;
        this.editText.addTextChangedListener(this);
        this.editText.setSelectionListener(this);
        updateTextCommand = null;
    }

    public void setListener(TextCommitListener listener)
    {
    	this.listener = listener;
    }
    
    public void setTextShape(at aTextShape)
    {
        textShape = aTextShape;
    }

    /**
     * Passes a click on the mirrored menu item to the listener of the wrapped MenuItemImpl,
     * handing it the wrapped item rather than the clicked one.
     */
    static class ContextMenuClickListener implements MenuItem.OnMenuItemClickListener
    {
        MenuItemImpl menuItem;

        public ContextMenuClickListener(MenuItemImpl menuItem)
        {
            this.menuItem = menuItem;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            return menuItem.getLsitener().onMenuItemClick(menuItem);
        }
    }

    // TextWatcher implementation
    @Override
    public void afterTextChanged(Editable text)
    {
        // Despite its name, oldString holds the newly inserted text, since textStart and textCount
        // come from onTextChanged.
        String oldString = text.subSequence(textStart, textStart + textCount).toString();
        int insertIndex = textStart;

        SpannableStringBuilder sb = text instanceof SpannableStringBuilder ?
            (SpannableStringBuilder) text : null;

        // if the text is inserted (otherwise it was deleted)
        if (sb != null && textCount != 0)
        {
            // Starts from the character before the insertion; an insertion at 0 gives -1, so no
            // bullet work is done there.
            int lineStart = findLineStart(sb, insertIndex - 1);
            if (lineStart >= 0)
            {
                NumberedBulletSpan[] numberedBullets = sb.getSpans(lineStart, insertIndex,
                        NumberedBulletSpan.class);
                // Only a line that already has a bullet spreads it; the first bullet on the line
                // is the one copied.
                if (numberedBullets != null && numberedBullets.length != 0)
                {
                    int insertOffset = 0;
                    NumberedBulletSpan bullet = numberedBullets[0];

                    // Marker inserts below would otherwise call this watcher again from inside
                    // itself.
                    if (editText != null)
                        editText.removeTextChangedListener(this);
                    
                    /* if we are at the start of the text on the current line,
                     * we check if there is a bullet there and shift it
                     */
                    Integer bulletStart = getBulletStart(insertIndex, sb);
                    if (bulletStart != null)
                    {
                        removeBulletSpans(insertIndex, sb, false);
                        insertOffset += insertBulletMarker(bulletStart, sb, bullet);
                    }
                    // Each newline in the inserted text gets a marker right after it; for example,
                    // "x\ny" inserted at 5 puts a marker at 7, the start of "y", and insertOffset
                    // grows by 1 so later markers shift past it.
                    int pos = 0;
                    while (true)
                    {
                        pos = oldString.indexOf('\n', pos);
                        if (pos != -1)
                        {
                            ++pos;
                            insertOffset += insertBulletMarker(insertOffset + pos + insertIndex, sb,
                                    bullet);
                        }
                        else
                            break;
                    }
                    
                    if (editText != null)
                        editText.addTextChangedListener(this);
                }
            }
        }
        else if (insertIndex != 0 && textCount == 0)
        {
            // On deletion, line spacing and bullet spans starting where the text was cut are
            // dropped.
            if (sb != null)
            {
                removeSpans(insertIndex, sb, TextShapeStringBuilder.LineSpacingSpan.class, true);
                removeBulletSpans(insertIndex, sb, true);

                // If the deleted text held a marker, the character before the cut goes too; this
                // delete runs with the watcher attached, so it re-enters these callbacks with
                // previousText set to that character.
                if (previousText.contains("\u200b"))
                {
                    if (insertIndex != 0)
                        sb.delete(insertIndex - 1, insertIndex);
                }
            }
        }
    }

    /**
     * Copies the edit text's context menu into the Edit submenu as group 13.
     */
    public void addContextMenuItems(Menu menu)
    {
        SubMenu subMenu = menu.findItem(AppResources.AppViewIds.editMenu).getSubMenu();
        // Clearing the group first stops items from piling up when the menu is rebuilt.
        subMenu.removeGroup(13);
        if (editText != null)
        {
            ContextMenuEditText edit = editText;
            ContextMenuImpl cm = new ContextMenuImpl(viewer);
            edit.populateContextMenu(cm);
            int size = cm.size();
            for (int i = 0; i < size; i++)
            {
                MenuItemImpl item = cm.getItemAt(i);
                MenuItem miItem = null;
                // Items with a title resource use it, others their plain title; order i + 2 places
                // them after lower-order entries.
                if (item.getTitleId() != 0)
                    miItem = subMenu.add(13, item.getItemId(),
                            i + 2, item.getTitleId());
                else
                    miItem = subMenu.add(13, item.getItemId(),
                            i + 2, item.getTitle());

                miItem.setOnMenuItemClickListener(new ContextMenuClickListener(item));

                miItem.setAlphabeticShortcut(item.getAlphabeticShortcut());
                miItem.setNumericShortcut(item.getNumericShortcut());
            }
        }
    }

    public void addWatcher(ZoomableView.Listener watcher)
    {
        watchers.add(watcher);
    }

    public void setTextDirty(boolean aTextDirty)
    {
        textDirty = aTextDirty;
    }

    // ContextMenuEditText.SelectionListener implementation
    @Override
    public void selectionChanged()
    {
        for (int i = 0; i < watchers.size(); ++i)
        {
            ZoomableView.Listener watcher = watchers.get(i);
            if (watcher != null)
                watcher.onFinished();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Only pure deletions are recorded, so previousText keeps its last deletion across
        // inserts.
        if (after == 0)
            previousText = s.subSequence(start, start + count).toString();
    }

    /**
     * After this getEditText returns null and the text and formatting methods cannot be used until
     * setEditText is called again.
     */
    public void clear()
    {
        if (editText != null)
        {
            editText.removeTextChangedListener(this);
        }

        editText = null;
    }

    public EditText getEditText()
    {
        return editText;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        setTextDirty(true);
        for (int i = 0; i < watchers.size(); ++i)
        {
            ZoomableView.Listener watcher = watchers.get(i);
            if (watcher != null)
                watcher.onStarted();
        }
        // Kept for afterTextChanged, which Android calls after this with the same edit.
        textStart = start;
        textCount = count;
    }

    public boolean handleMenuItemClick(int id)
    {
        // True for every recognised id, even when the can-check blocks the action; false only for
        // other ids.
        boolean handled = true;
        if (id == AppResources.AppViewIds.insertBulletItem)
        {
            if (canInsertBullet())
                applyBulletCommand(1);
        }
        else if (id == AppResources.AppViewIds.deleteBulletItem)
        {
            if (canDeleteBullet())
                applyBulletCommand(2);
        }
        else if (id == AppResources.AppViewIds.increaseIndentItem)
        {
            if (canIncreaseIndent())
                applyBulletCommand(3);
        }
        else if (id == AppResources.AppViewIds.decreaseIndentItem)
        {
            if (canDecreaseIndent())
                applyBulletCommand(4);
        }
        else if (id == android.R.id.paste)
        {
           pasteText();
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    public void applyBulletCommand(int command)
    {
        try
        {
            // if fast text editing is on, we need to close it
            if (textShape != null && editText != null && isTextDirty())
                commitTextChange();
    
            // Built after the commit, so the command sees the text just written to textShape.
            FormatShapeBaseCommand cmd = createFormatCommand(command);
            cmd.applySelection(textShape, editText.getSelectionStart(), editText.getSelectionEnd());
    
            _slideShow.c(cmd);
        }
        catch(Throwable t)
        {
            ErrorDialogs.showError(viewer, t);
        }
    }

    /**
     * Called at the start of every commitTextChange, before the dirty check.
     */
    public interface TextCommitListener
    {
    	public void onBeforeCommit();
    }
}
