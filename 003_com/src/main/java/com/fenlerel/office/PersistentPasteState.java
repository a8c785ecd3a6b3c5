/*
 * Holds the resumable state of a paste as plain serializable data. That covers the inputs, the
 * user's apply-to-all choices, a stack of frames for the directory walk, and a progress counter.
 * Callers push a StackFrame with pushFrame and remove it with popFrame, which folds the child's
 * result bits into its parent and advances progress. Each frame points into an EntryTree, a
 * snapshot of the source hierarchy whose node sizes serve as progress weights. File handles and
 * cached listings are transient, so after deserialization they are rebuilt lazily through
 * pasteTask, which must be assigned first.
 */
package com.fenlerel.office;

import android.net.Uri;

import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.filesList.FileListing;
import com.fenlerel.office.filesList.UriFileEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class PersistentPasteState implements Serializable {
    private static final long serialVersionUID = 4393272299347584927L;
    LocationsContext _locationsContext;
    HashSet<String> _pastedItems;
    String _baseUriStr;
    ArrayList<String> _filesToPaste;
    String _targetFolderUri;
    int _applyForAll = 0;
    int _applyForAllDirs = 0;
    int _convertAll = 0;
    /**
     * Transient, so it is null after deserialization. listChildren, loadChildren and the private
     * EntryTree constructor all dereference it.
     */
    transient PasteTask pasteTask;
    ArrayList<StackFrame> _stack;
    /**
     * Three-valued: pushFrame resets it to null and popFrame sets it to false.
     */
    Boolean _write;
    Boolean _convert;
    String[] _originalDestNamesakes;
    boolean _isCut;

    boolean _popped;
    /**
     * Counted in EntryTree size units; popFrame sets it to the popped frame's _progressEnd.
     */
    long _currentProgress = 0L;

    void pushFrame(StackFrame newFrame) {
        // The frame's end is where progress will stand once it is popped. Example: at progress 10,
        // pushing a node of size 5 sets _progressEnd to 15.
        newFrame._progressEnd = _currentProgress + newFrame._node.size();
        _stack.add(newFrame);
        _write = null;
        _convert = null;
        _originalDestNamesakes = null;
        _popped = false;
    }

    void popFrame() {
        int l = _stack.size() - 1;
        StackFrame lastFrame = _stack.get(l);
        if (l > 0) {
            StackFrame prevFrame = _stack.get(l - 1);
            // Only the two low bits of the child's result are ORed into the parent. The child node
            // joins the parent's children when bit value 2 is set and bit value 4 is clear. A
            // result of 3 gives 3 & 6 = 2 and is added; 6 gives 6 and is not. The bottom frame (l
            // = 0) has no parent to merge into.
            prevFrame._result |= lastFrame._result & 3;
            if (lastFrame.childNode != null && prevFrame.children != null && (lastFrame._result & 6) == 2)
                prevFrame.children.add(lastFrame.childNode);
        }
        // Jumps to the precomputed end, so progress lands on the frame's full size however much
        // was counted inside it. The stack must not be empty here, or get(-1) throws.
        _currentProgress = lastFrame._progressEnd;
        _stack.remove(l);
        _write = false;
        _originalDestNamesakes = null;
        _popped = true;
    }

    /**
     * An inner class, so each frame uses its enclosing state's pasteTask and _stack. children and
     * childNode are transient and are empty after a restore.
     */
    class StackFrame implements Serializable {
        private static final long serialVersionUID = -5581625907351181131L;
        int _result;
        String _myUri;
        EntryTree _node;
        private transient ArrayList<FileCallbacks> children;
        transient FileCallbacks childNode;
        long _progressEnd;

        List<FileCallbacks> listChildren() throws Throwable {
            if (children == null) {
                // Lists the frame's account URI once and caches the result; after deserialization
                // the cache is empty and the list is fetched again. An error recorded on pasteTask
                // during enumeration is thrown instead of returning the listing.
                FileCallbacks[] listing = pasteTask.accountOperations.enumAccount(Uri.parse(_myUri), pasteTask, true);
                if (pasteTask.error != null)
                    throw pasteTask.error;
                children = new ArrayList<FileCallbacks>(listing.length);
                for (FileCallbacks fbe : listing)
                    children.add(fbe);
            }
            return children;
        }

        FileCallbacks resolveNode() throws Throwable {
            // Valid only for the top frame when a parent frame exists. If the node's file was lost
            // by deserialization, the parent node's loadChildren refills every sibling in one
            // pass. If the entry no longer exists, it was removed there and null is returned.
            assert _stack.size() > 1 && _stack.get(_stack.size() - 1) == this;
            if (_node.file != null)
                return _node.file;
            _stack.get(_stack.size() - 2)._node.loadChildren();
            return _node.file;
        }

    }

    @SuppressWarnings("MethodOverloadsMethodOfSuperclass")
    class EntryTree implements Serializable {
        private static final long serialVersionUID = 4082984187576043728L;
        String _name;
        private String _uri;
        boolean _isDir;
        private long _size;
        private transient FileCallbacks file;
        private ArrayList<EntryTree> _children;

        /**
         * Builds a nameless root over the first l entries of listing, walking from index l-1 down
         * to 0, so children end up in reverse order. The root's size is the sum of its children's
         * sizes and adds nothing itself.
         */
        EntryTree(String uri, FileCallbacks[] listing, int l, boolean osFile) throws Throwable {
            _uri = uri;
            _size = 0;
            _children = new ArrayList<PersistentPasteState.EntryTree>(l);
            while (--l >= 0) {
                EntryTree node = new EntryTree(listing[l], osFile);
                _size += node.size();
                _children.add(node);
            }
        }

        private EntryTree(FileCallbacks node, boolean osFile) throws Throwable {
            // Checked at every node, so a cancel stops a deep scan with CanceledException.
            if (pasteTask.isCancelled())
                throw new CanceledException();
            // Each node weighs 1. Directories add their whole subtree, and files add one per full
            // 16384 bytes. Example: a 40000-byte file weighs 1 + 2 = 3, and an empty directory
            // weighs 1.
            _size = 1;
            file = node;
            _uri = file.getUri().toString();
            _name = file.getFileName();
            _isDir = file.isDirectory();
            if (file.isDirectory()) {
                FileCallbacks[] listing;
                if (osFile) {
                    if (file instanceof UriFileEntry)
                        listing = FileListing.listUri(pasteTask.host.getContext(), ((UriFileEntry) file).getUri(), true);
                    else
                        listing = FileListing.listPath(pasteTask.host.getContext(), file.getPath(), null, null, true);
                } else {
                    listing = pasteTask.accountOperations.enumAccount(file.getUri(), pasteTask, true);
                    if (pasteTask.error != null)
                        throw pasteTask.error;
                }
                // A null or empty listing leaves _children null rather than an empty list.
                if (listing != null) {
                    int l = listing.length;
                    if (l > 0) {
                        _children = new ArrayList<PersistentPasteState.EntryTree>(l);
                        do {
                            EntryTree sub = new EntryTree(listing[--l], osFile);
                            _size += sub._size;
                            _children.add(sub);
                        } while (l > 0);
                    }
                }
            } else {
                long sz = file.getFileSize();
                if (sz > 0)
                    _size += (sz / 16384L);
            }
        }

        long size() {
            return _size;
        }

        /**
         * Returns null when there are no children, and turns an empty list into null. Files are
         * transient, so fresh trees have them all and restored trees have none, which is why only
         * the first child is checked. Missing files are looked up by URI: one account listing for
         * the account scheme, otherwise one FileListing.getEntry per child. Children that no
         * longer exist are removed.
         */
        ArrayList<EntryTree> loadChildren() throws Throwable {
            if (_children == null)
                return null;
            Iterator<EntryTree> it = _children.iterator();
            if (!it.hasNext()) {
                _children = null;
                return null;
            }
            EntryTree entry = it.next();
            if (entry.file == null) {
                Uri uri = Uri.parse(_uri);
                if (uri.getScheme().equals("account")) {
                    Map<String, FileCallbacks> fbes = pasteTask.enumAccountMap(uri);
                    do {
                        FileCallbacks fbe = fbes.get(entry._uri);
                        if (fbe != null)
                            entry.file = fbe;
                        else
                            it.remove();
                        if (!it.hasNext())
                            return _children;
                        entry = it.next();
                    } while (true);
                } else {
                    do {
                        FileCallbacks fbe = (FileListing.getEntry(pasteTask.host.getContext(), Uri.parse(entry._uri), true));
                        if (fbe != null)
                            entry.file = fbe;
                        else
                            it.remove();
                        if (!it.hasNext())
                            break;
                        entry = it.next();
                    } while (true);
                }
            }
            return _children;
        }

        void clearChildren() {
            _children = null;
        }
    }
}
