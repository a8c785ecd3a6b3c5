/*
 * Lists the document's bookmarks by name and lets the user jump to one or delete it. Each onStart
 * reads the bookmark ranges from the editor's word view, wraps them as Bookmark items, sorts them
 * by name and binds them to the list. A tap, or the context menu's go-to item, selects the
 * bookmark's range and closes the dialog. A deletion only shrinks the list and queues the name.
 * onStop passes the queued names to the word view in one call, then unbinds the list.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.implementation.RangesTree;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class BookmarksDialog
        extends Dialog
        implements AdapterView.OnItemClickListener
{
    /**
     * @param editor - WordEditor instance
     */
    public BookmarksDialog(WordEditor editor)
    {
        super(editor, android.R.style.Theme);

        this.editor = editor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.list);
        setTitle(AppResources.StringIds.bookmarks);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Rebuilt on every start, so the list shows the document's bookmarks as they are at that
        // moment.
        Collection<RangesTree.Range<ElementProperties>> bookmarks =
                this.editor.getEditorView().wordView.getBookmarks();
        ArrayList<Bookmark> items = new ArrayList<Bookmark>(bookmarks.size());

        for (RangesTree.Range<ElementProperties> bookmark : bookmarks)
        {
            Bookmark item = new Bookmark(bookmark);
            items.add(item);
        }

        this.adapter = new ArrayAdapter<Bookmark>(this.getContext(),
                android.R.layout.simple_list_item_1, items);
        // Sorted by COMPARATOR, which orders names case-sensitively with String.compareTo, e.g.
        // "Zeta" before "alpha".
        this.adapter.sort(Bookmark.COMPARATOR);
        this.getListView().setAdapter(this.adapter);
        this.getListView().setOnItemClickListener(this);
        // The dialog itself builds the context menu, in onCreateContextMenu.
        this.getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean handled = false;
        // Only items from the list's context menu carry AdapterContextMenuInfo; its position
        // indexes the sorted adapter.
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();

        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
        {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

            if (item.getItemId() == AppResources.IdRes.go_to_bookmark)
            {
                this.goToBookmark(position);
                handled = true;
            }
            else if (item.getItemId() == AppResources.IdRes.delete_bookmark)
            {
                this.deleteBookmark(position);
                handled = true;
            }
        }

        // Anything not handled here goes to the default Dialog handling.
        if (!handled) handled = super.onMenuItemSelected(featureId, item);

        return (handled);
    }

    @Override
    protected void onStop()
    {
        // Deletions are applied to the document in one removeBookmarks call. The queue is then
        // emptied so a later stop does not remove the same names again.
        if (!this.pendingRemovals.isEmpty())
        {
            this.editor.getEditorView().wordView.removeBookmarks(this.pendingRemovals);
            this.pendingRemovals.clear();
        }

        // The adapter is dropped here and onStart creates a fresh one, so a restarted dialog
        // reloads the bookmarks.
        this.getListView().setOnCreateContextMenuListener(null);
        this.getListView().setOnItemClickListener(null);
        this.getListView().setAdapter(null);

        this.adapter   = null;

        super.onStop();
    }

    private ListView getListView()
    {
        return ((ListView) this.findViewById(AppResources.IdRes.list));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Uses the editor activity's MenuInflater.
        MenuInflater inflater = this.editor.getMenuInflater();
        inflater.inflate(AppResources.MenuIds.bookmark_dialog_context_menu, menu);

        // Delete is offered only when the editor view reports itself as a text editor; go-to stays
        // available either way.
        if (!this.editor.getEditorView().onCheckIsTextEditor())
        {
            MenuItem deleteItem = menu.findItem(AppResources.IdRes.delete_bookmark);
            deleteItem.setVisible(false);
        }
    }

    private void goToBookmark(int position)
    {
        // The position refers to the adapter's current list, which is sorted and may already have
        // lost deleted items.
        Bookmark bookmarkItem = this.adapter.getItem(position);
        RangesTree.Range bookmark = bookmarkItem.range;

        // Selects the bookmark's whole range in the word view, then closes the list.
        this.editor.getEditorView().wordView.setSelection(bookmark.getStartPosition(), bookmark.getEndPosition(), true);
        this.dismiss();
    }

    private void deleteBookmark(int position)
    {
        Bookmark bookmarkItem = this.adapter.getItem(position);
        // Removes the row at once but only records the name; the document keeps the bookmark until
        // onStop.
        this.adapter.remove(bookmarkItem);
        this.pendingRemovals.add(bookmarkItem.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        this.goToBookmark(position);
    }

    /*package*/ static class BookmarkNameComparator implements Comparator<Bookmark>
    {
        /**
         * Compares names with String.compareTo, so the order is case-sensitive and identical names
         * compare as 0.
         */
        public int compareItems(Bookmark item1, Bookmark item2)
        {
            return item1._name.compareTo(item2._name);
        }

        @Override
        public int compare(Bookmark first, Bookmark second)
        {
            return compareItems(first, second);
        }
    }

    /**
     * List item that wraps a bookmark range. toString returns the name, which the ArrayAdapter
     * shows as the row text, and the CharSequence methods read the same name.
     */
    public static class Bookmark implements CharSequence
    {
        public static final Comparator<Bookmark> COMPARATOR = new BookmarkNameComparator();

        public Bookmark(RangesTree.Range<ElementProperties> range)
        {
            this.range = range;
            // The name is read from string property 400 of the range, with an empty default passed
            // in.
            this._name = range.getProperties().getStringProperty(400, "");
        }

        public String toString()
        {
            return this._name;
        }

        public String getName()
        {
            return this._name;
        }

        public RangesTree.Range<ElementProperties> getRange()
        {
            return range;
        }

        @Override
        public char charAt(int i)
        {
            return this._name.charAt(i);
        }

        @Override
        public int length()
        {
            return this._name.length();
        }

        @Override
        public CharSequence subSequence(int start, int end)
        {
            return this._name.subSequence(start, end);
        }

        private RangesTree.Range<ElementProperties> range;
        private String _name;
    }

    private final WordEditor editor;
    /**
     * Created in each onStart and set to null in onStop.
     */
    private ArrayAdapter<Bookmark> adapter;
    // Names of the bookmarks deleted in the list, removed from the document in onStop.
    private final ArrayList<String> pendingRemovals = new ArrayList<String>();
}
