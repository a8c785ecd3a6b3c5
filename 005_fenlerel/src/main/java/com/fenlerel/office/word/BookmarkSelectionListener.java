/*
 * Handles a click in the bookmark list dialog by collecting the range of each checked bookmark and
 * passing them to the editor's document view in one call. A checked position in the dialog's list
 * is used directly as an index into the items array given at construction, so both must be in the
 * same order.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import java.util.ArrayList;

/*package*/ class BookmarkSelectionListener implements DialogInterface.OnClickListener
{
    final WordEditor editor;
    final BookmarkListDialog.BookmarkItem[] items;

    BookmarkSelectionListener(WordEditor editor, BookmarkListDialog.BookmarkItem[] items)
    {
        this.editor = editor;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AlertDialog ad = (AlertDialog)dialog;
        ListView lv = ad.getListView();
        SparseBooleanArray chk = lv.getCheckedItemPositions();
        int sz = chk.size();
        ArrayList bms = null;
        for (int i = 0; i < sz; i++)
        {
            // The sparse array can hold positions whose value is false, so each entry is tested;
            // with nothing checked no call is made.
            if (chk.valueAt(i))
            {
                if (bms == null)
                    bms = new ArrayList(sz - i);
                bms.add(items[chk.keyAt(i)].getRange());
            }
        }
        if (bms != null)
            editor.getEditorView().documentView.handleSelectedBookmarks(bms);
    }
}
