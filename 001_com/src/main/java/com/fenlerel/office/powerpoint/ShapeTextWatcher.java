/*
 * Keeps bullet markers in step while the user edits a shape's text in a ContextEditText, and turns
 * edits and formatting requests into commands passed to _slideShow. A bullet added here is a
 * zero-width space carrying a PptBulletSpan, and bulletSpans holds those spans in text order,
 * renumbered whenever one is added or removed. onTextChanged records the changed range and marks
 * the watcher dirty; afterTextChanged then adds markers for new bulleted lines or drops spans at a
 * deletion; updatePendingCommand and commitPendingUpdate carry the text into an UpdateTextCommand.
 * bindTextView, setShape and loadShapeText come first, since several paths use editText and shape
 * unchecked.
 */
package com.fenlerel.office.powerpoint;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.LeadingMarginSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.fenlerel.android.text.ScaledSpannableStringBuilder;
import com.fenlerel.android.ui.OnPrimaryClipChangedListener;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.menu.SimpleMenu;
import com.fenlerel.android.ui.menu.SimpleMenuItem;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.powerpoint.SlideView.ScaleChangeListener;
import com.fenlerel.office.powerpoint.TextShapeStringBuilder.LineSpacingSpan;
import com.fenlerel.office.powerpoint.TextShapeStringBuilder.PptBulletSpan;
import com.fenlerel.office.powerpoint.commands.DecreaseIndentCommand;
import com.fenlerel.office.powerpoint.commands.DeleteBulletCommand;
import com.fenlerel.office.powerpoint.commands.FormatShapeBaseCommand;
import com.fenlerel.office.powerpoint.commands.IncreaseIndentCommand;
import com.fenlerel.office.powerpoint.commands.InsertBulletCommand;
import com.fenlerel.office.powerpoint.commands.UpdateTextCommand;

import java.util.ArrayList;

import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.record.cg;

/** Class that implements the logic of the in-shape text edit
 * 
 */
public class ShapeTextWatcher implements TextWatcher, ContextEditText.SelectionChangedListener
{
	private org.apache.poi.hslf.b.j _slideShow;

	private at shape = null;

	private ContextEditText editText = null;
	private UpdateTextCommand pendingUpdate = null;
	/**
	 * Set by every text change; cleared only when commitPendingUpdate submits a command.
	 */
	boolean dirty = false;

	/**
	 * Start and length of the text inserted by the last onTextChanged; a length of 0 means the
	 * change was a pure deletion.
	 */
	private int selectionStart, selectionLength;
	/**
	 * Text removed by the last pure deletion, saved in beforeTextChanged and checked in
	 * afterTextChanged for a zero-width marker.
	 */
	private String removedText;

	/**
	 * Bullet spans in text order, taken from the loaded builder; the span at index i carries
	 * number i + 1. While null, insertBulletSpan and removeBulletSpan do nothing.
	 */
	private ArrayList<PptBulletSpan> bulletSpans;
	private PowerPointViewer viewer;

	/**
	 * Told onScaleStart on each text change and onScaleEnd on each selection change.
	 */
	private ArrayList<ScaleChangeListener> listeners = new ArrayList<ScaleChangeListener>();
	public void addListener(ScaleChangeListener listener)
	{
		listeners.add(listener);
	};
	
	private TextChangeCallback changeCallback = null;

	/**
	 * Callback invoked before pending text changes are committed.
	 */
	public interface TextChangeCallback
	{
		void notifyBeforeUpdate();
	}

	public ShapeTextWatcher(org.apache.poi.hslf.b.j slideShow, PowerPointViewer powerpointViewer)
	{
		viewer = powerpointViewer;
		_slideShow = slideShow;
	
		// Every new clip goes through pasteFromClipboard, which keeps only its plain text.
		VersionCompatibilityUtils.getInstance().addPrimaryClipChangedListener(viewer.getContext(), new OnPrimaryClipChangedListener()
		{
			@Override
			public void onPrimaryClipChanged()
			{
				pasteFromClipboard();
			}
		});
	}
	
	public void setChangeCallback(TextChangeCallback changeCallbackArg)
	{
		changeCallback = changeCallbackArg;
	}

	/**
	 * Returns the position after the nearest newline at or before lineEnd
	 * that is not the last character, 0 if there is none, or -1 for a
	 * negative lineEnd.
	 */
	private int findLineStart(SpannableStringBuilder s, int lineEnd)
	{
		if (lineEnd < 0)
			return -1;

		// Example: "ab\ncd" with lineEnd 4 stops at index 2 and returns 3; "ab\n" with lineEnd 2
		// skips its final newline and returns 0.
		for (; lineEnd >= 0; lineEnd--)
		{
			if (s.charAt(lineEnd) == '\n' && lineEnd + 1 < s.length())
				return lineEnd + 1;
		}

		return 0;
	}

	/**
	 * Uses the range recorded by onTextChanged: an insertion on a bulleted line gets a marker for
	 * each new line it starts, and a deletion drops line-spacing and bullet spans that start where
	 * text was removed.
	 */
	public void afterTextChanged(Editable s)
	{
		String newText = s.subSequence(selectionStart, selectionStart + selectionLength).toString();
		int insertPoint = selectionStart;
		SpannableStringBuilder ssb = s instanceof SpannableStringBuilder ? (SpannableStringBuilder)s : null;

		if (ssb != null && selectionLength != 0)
		{
			// Scanning from the character before the insertion finds its line start; an insertion
			// at 0 gives -1 and is skipped.
			int lineStart = findLineStart(ssb, insertPoint - 1);

			if (lineStart >= 0)
			{
				PptBulletSpan[] spans = ssb.getSpans(lineStart, insertPoint, PptBulletSpan.class);

				if (spans != null && spans.length != 0)
				{
					PptBulletSpan bulletSpan = spans[0];

					// Detached while markers are inserted so the nested changes do not re-enter
					// this watcher and overwrite selectionStart and selectionLength.
					if (editText != null)
						editText.removeTextChangedListener(this);

					Integer bulletSpanStart = findBulletSpanStart(insertPoint, ssb);

					// If we are at the beginning of a bullet span trying to insert stuff, force putting the reference
					// above this line
					if (bulletSpanStart != null)
					{
						clearBulletSpansAt(insertPoint, ssb, false);
						// insertBulletChar returns 1 when it added a character, so insertPoint
						// moves to stay on the first inserted character.
						insertPoint += insertBulletChar(bulletSpanStart, ssb, bulletSpan);
					}

					int pos = 0;
					// Each newline in the inserted text gets a marker right after it, and
					// insertPoint grows with each added marker. Example: "a\nb\nc" inserted at 10
					// gets markers at 12 and then 15.
					while ((pos = newText.indexOf('\n', pos)) != -1)
					{
						pos++;
						insertPoint += insertBulletChar(insertPoint + pos, ssb, bulletSpan);
					}

					if (editText != null)
						editText.addTextChangedListener(this);
				}
			}
		}
		else if (insertPoint != 0 && selectionLength == 0 && ssb != null)
		{
			removeSpansOfType(insertPoint, ssb, LineSpacingSpan.class, true);
			clearBulletSpansAt(insertPoint, ssb, true);
			// When the deleted text held a zero-width marker, the character just before the
			// deletion point is removed as well.
			if (removedText.contains("\u200b") && insertPoint != 0)
				ssb.delete(insertPoint - 1, insertPoint);
		}
	}

	private int insertBulletChar(int insertPoint, SpannableStringBuilder ssb, PptBulletSpan bulletSpan)
	{
		int delta = 0;

		// Insert a zero-width space only if there isn't already one
		if (ssb.length() <= insertPoint || ssb.charAt(insertPoint) != 8203)
		{
			ssb.insert(insertPoint, "\u200B");
			delta = 1;
		}
		PptBulletSpan newBulletSpan = new PptBulletSpan(bulletSpan);
		// The index is taken before the new span is attached, so the next existing bullet after
		// insertPoint decides where the copy goes in bulletSpans.
		insertBulletSpan(newBulletSpan, getBulletIndex(insertPoint, ssb));
		ssb.setSpan(newBulletSpan, insertPoint, insertPoint + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		return delta;
	}
	
	/**
	 * Get the index of the bullet that will be in the text at position
	 */
	public int getBulletIndex(int position, SpannableStringBuilder s) {
		// The first bullet span at or after position gives the index the new bullet takes; with
		// none it goes at the end. A span missing from bulletSpans gives -1, which
		// insertBulletSpan ignores.
		int nextTransition = s.nextSpanTransition(position, s.length(), PptBulletSpan.class);
		PptBulletSpan[] spans = s.getSpans(nextTransition, nextTransition, PptBulletSpan.class);
		if(bulletSpans != null)
			return spans.length != 0 ? bulletSpans.indexOf(spans[0]) : bulletSpans.size();
		else
			return 0;
	}

	private void insertBulletSpan(PptBulletSpan span, int bulletIdx)
	{
		if (bulletSpans != null && !(bulletIdx < 0 || bulletIdx > bulletSpans.size()))
		{
			bulletSpans.add(bulletIdx, span);
			renumberBulletSpans(bulletIdx);
		}
	}

	private void renumberBulletSpans(int fromIdx)
	{
		// Example: removing index 1 of four bullets renumbers the three left from index 1, giving
		// 1, 2, 3.
		for (; fromIdx < bulletSpans.size(); ++fromIdx)
		{
			bulletSpans.get(fromIdx).setNumber(fromIdx + 1);
		}
	}

	private void removeBulletSpan(PptBulletSpan span)
	{
		if (bulletSpans != null && !bulletSpans.isEmpty())
		{
			int idx = bulletSpans.indexOf(span);
			if (idx != -1)
			{
				bulletSpans.remove(idx);
				renumberBulletSpans(idx);
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Insertions and replacements leave the previous value in place.
		if (after == 0)
			removedText = s.subSequence(start, start + count).toString();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		setDirty(true);
		for (int i = 0; i < listeners.size(); ++i) {
			ScaleChangeListener listener = listeners.get(i);
			if (listener != null)
				listener.onScaleStart();
		}
		selectionStart = start;
		selectionLength = count;
	}

	/**
	 * Given that a PptBulletSpan exists at the specified location,
	 * find where it starts
	 * @return start of bullet span
	 */
	private Integer findBulletSpanStart(int pos, SpannableStringBuilder ss)
	{
		PptBulletSpan[] spans;

		spans = ss.getSpans(pos, pos + 1, PptBulletSpan.class);

		if (spans.length == 0)
			return null;

		return Integer.valueOf(ss.getSpanStart(spans[0]));
	}

	/**
	 * Remove a bullet span starting at the given position.
	 * 
	 * @param s
	 *            The text to be modified
	 * @param startOnly
	 *            If true, remove only spans starting at the given position
	 * @return true if a span has been removed
	 */
	private boolean clearBulletSpansAt(int position, SpannableStringBuilder s, boolean startOnly)
	{
		boolean rv = false;
		PptBulletSpan[] spans;

		spans = s.getSpans(position, position + 1, PptBulletSpan.class);

		for (int i = 0; i < spans.length; i++)
		{
			if (!startOnly || s.getSpanStart(spans[i]) == position)
			{
				s.removeSpan(spans[i]);
				removeBulletSpan(spans[i]);
			}
		}

		// True whenever any bullet span touches the position, even one that startOnly kept.
		rv = spans.length != 0;
		return rv;
	}

	private <T> boolean removeSpansOfType(int position, SpannableStringBuilder s, Class<T> spanClass, boolean startOnly)
	{
		boolean rv = false;
		Object[] spans;

		spans = s.getSpans(position, position + 1, spanClass);
		for (int i = 0; i < spans.length; i++)
		{
			if (!startOnly || s.getSpanStart(spans[i]) == position)
				s.removeSpan(spans[i]);
		}
		rv = spans.length != 0;

		return rv;
	}

	public void clear()
	{
		if (editText != null)
			editText.removeTextChangedListener(this);
		editText = null;
	}

	public at getShape()
	{
		return shape;
	}

	public EditText getEditText()
	{
		return editText;
	}

	public void bindTextView(ContextEditText textView)
	{
		editText = textView;
		editText.addTextChangedListener(this);
		editText.setSelectionChangedListener(this);
		// Discards any pending command; dirty is left unchanged.
		pendingUpdate = null;
	}

	public void selectionChanged()
	{
		for (int i = 0; i < listeners.size(); ++i) {
			ScaleChangeListener listener = listeners.get(i);
			if (listener != null)
				listener.onScaleEnd();
		}
	}

	public void loadShapeText(ScaledSpannableStringBuilder ssb)
	{
		// Detached so setText neither marks the watcher dirty nor runs the bullet logic; the
		// finally block reattaches it, also on the early return for a null builder.
		editText.removeTextChangedListener(this);

		try
		{
			editText.setText((CharSequence)ssb, TextView.BufferType.SPANNABLE);

			if (ssb == null)
				return;

			bulletSpans = ssb.getBullets();

			SpannableStringBuilder hintSSB;
			CharSequence hintText;

			// The hint text is chosen by the shape's type value.
			int shapeTypeID = shape.bpV().bpA();
			hintText = PowerPointResources.getInstance().getSlideText(shapeTypeID);

			/*
			 * Copy the leading margin span of ssb to the hint so that it
			 * is laid out like the text.
			 */
			LeadingMarginSpan[] lmSpans = ssb.getSpans(0, 0, LeadingMarginSpan.class);
			if (lmSpans.length > 0)
			{
				hintSSB = new SpannableStringBuilder(hintText);
				hintSSB.setSpan(lmSpans[0], 0, hintText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				editText.setHint(hintSSB);
			}
			else
			{
				editText.setHint(hintText);
			}
		}
		finally
		{
			editText.addTextChangedListener(this);
		}
	}

	public void setShape(at shape)
	{
		this.shape = shape;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	/** Apply a formatting command of type <I>id</I> to the
	 * current editText selection.
	 */
	public void applyFormatCommand(int id)
	{
		try
		{
			// Pending text is committed first so the format command works on the current shape
			// text over the edit box selection.
			if (shape != null && editText != null && dirty)
				commitPendingUpdate();

			FormatShapeBaseCommand formatCommand = createFormatCommand(id);
			formatCommand.applyRange(shape, editText.getSelectionStart(), editText.getSelectionEnd());

			_slideShow.c(formatCommand);
		}
		catch (Throwable e1)
		{
			// Any Throwable, from the command or the slide show, goes to ExceptionReporter instead
			// of the caller.
			ExceptionReporter.report(viewer, e1);
		}
	}

	/** Store the current text of the edit box in the pending
	 * update command, without committing the change.
	 */
	public void updatePendingCommand()
	{
		if (this.isDirty())
		{
			// The first call creates the command with applyText(..., false); later calls refresh
			// it with true.
			if (pendingUpdate == null)
			{
				pendingUpdate = new UpdateTextCommand();
				pendingUpdate.applyText(shape, editText.getText(), false);
			}
			else
			{
				pendingUpdate.applyText(shape, editText.getText(), true);
			}
		}
	}

	/**
	 * Commit the pending changes to the shape text
	 */
	public void commitPendingUpdate()
	{
		// The callback runs on every call, even when there is nothing to commit.
		if (changeCallback != null) {
			changeCallback.notifyBeforeUpdate();
		}
		if (this.isDirty())
		{
			final UpdateTextCommand updateCommand;
			// A pending command is refreshed with the latest text before use; otherwise a new one
			// is filled through setText2.
			if (pendingUpdate != null) {
				updatePendingCommand();
				updateCommand = pendingUpdate;
			} else {
				updateCommand = new UpdateTextCommand();
				updateCommand.setText2(shape, editText.getText());
			}
	
			_slideShow.c(updateCommand);
			dirty = false;
			pendingUpdate = null;
		}
	}

	private FormatShapeBaseCommand createFormatCommand(int id)
	{
		FormatShapeBaseCommand formatCommand = null;

		// Ids 1 to 4 are the codes handleMenuItem passes for insert bullet, remove bullet,
		// increase and decrease indent.
		switch (id)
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

	public boolean isFormattable()
	{
		int shapeClass = shape.bpV().bpA();
		// The shape's type value must pass cg.Fo or equal 4, and both selection ends must be set,
		// since -1 means the edit box has no selection.
		boolean hasText = cg.Fo(shapeClass) || shapeClass == 4;

		return hasText && editText.getSelectionStart() != -1 && editText.getSelectionEnd() != -1;
	}

	public boolean canIncreaseIndent()
	{
		return isFormattable() && FormatShapeBaseCommand
				.hasIncreasableRuns(shape, editText.getSelectionStart(), editText.getSelectionEnd());
	}

	public boolean canDecreaseIndent()
	{
		return isFormattable() && FormatShapeBaseCommand
				.hasDecreasableRuns(shape, editText.getSelectionStart(), editText.getSelectionEnd());
	}

	public boolean canInsertBullet()
	{
		return isFormattable() && FormatShapeBaseCommand
				.hasUnflaggedRuns(shape, editText.getSelectionStart(), editText.getSelectionEnd());
	}

	public boolean canRemoveBullet()
	{
		return isFormattable() && FormatShapeBaseCommand
				.hasFlaggedRuns(shape, editText.getSelectionStart(), editText.getSelectionEnd());
	}

	public boolean handleMenuItem(int itemId)
	{
		// Returns true for every recognised id, even when the action was not allowed and nothing
		// ran; false leaves other ids to the caller.
		boolean rv = true;

		if (itemId == AppResources.IdRes.pp_insert_bullet)
		{
			if (canInsertBullet())
			{
				applyFormatCommand(1);
			}
		}
		else if (itemId == AppResources.IdRes.pp_remove_bullet)
		{
			if (canRemoveBullet())
			{
				applyFormatCommand(2);
			}
		}
		else if (itemId == AppResources.IdRes.pp_increase_indent)
		{
			if (canIncreaseIndent())
			{
				applyFormatCommand(3);
			}
		}
		else if (itemId == AppResources.IdRes.pp_decrease_indent)
		{
			if (canDecreaseIndent())
			{
				applyFormatCommand(4);
			}
		}
		else if (itemId == android.R.id.paste)
		{
			pasteFromClipboard();
		}
		else
		{
			rv = false;
		}

		return rv;
	}

	private void pasteFromClipboard()
	{
		CharSequence text = VersionCompatibilityUtils.getInstance().getClipboardText(viewer.getContext());
		// A styled clip is replaced by its plain string, so the clipboard holds text without
		// spans.
		if(text instanceof Spanned) {
			VersionCompatibilityUtils.getInstance().setClipboardText(viewer.getContext(), text.toString());
		}
	}
	
	/**
	 * Incorporate outline menu options into the parent menu
	 *
	 * @param parent_menu
	 *            The menu to incorporate to.
	 */
	public void addOutlineMenuItems(Menu parent_menu)
	{
		SubMenu menu_menu = parent_menu.findItem(AppResources.IdRes.pp_edit_outline).getSubMenu();
		// Group 13 holds the items added by the previous call, so it is cleared first to avoid
		// duplicates.
		menu_menu.removeGroup(13);

		if (this.editText != null)
		{
			ContextEditText contextEditText = editText;
			SimpleMenu menu = new SimpleMenu(viewer.getContext());

			// After showContextMenu fills menu, each of its items is copied into group 13 with
			// order i + 2, keeping its id and shortcuts.
			contextEditText.showContextMenu(menu);

			int count = menu.size();
			SimpleMenuItem item_ref = null;

			for (int i = 0; i < count; ++i)
			{
				item_ref = menu.getItem(i);
				MenuItem mi;

				// A nonzero title id is used as a resource; otherwise the plain title is copied.
				if (item_ref.getTitleId() != 0)
					mi = (MenuItem)menu_menu.add(13, item_ref.getItemId(), i + 2, item_ref.getTitleId());
				else
					mi = (MenuItem)menu_menu.add(13, item_ref.getItemId(), i + 2, item_ref.getTitle());

				mi.setOnMenuItemClickListener(new MenuItemClickHandler(item_ref));
				mi.setAlphabeticShortcut(item_ref.getAlphabeticShortcut());
				mi.setNumericShortcut(item_ref.getNumericShortcut());
			}
		}
	}

	/**
	 * Forwards a click on the copied item to the listener of the SimpleMenuItem it was made from.
	 */
	static class MenuItemClickHandler implements MenuItem.OnMenuItemClickListener
	{
		SimpleMenuItem menuItem;

		public MenuItemClickHandler(SimpleMenuItem menuItem)
		{
			this.menuItem = menuItem;
		}

		public boolean onMenuItemClick(MenuItem item)
		{
			return menuItem.getLsitener().onMenuItemClick(menuItem);
		}
	};
}
