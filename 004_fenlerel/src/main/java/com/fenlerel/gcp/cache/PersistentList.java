/*
 * Keeps a list of serializable items in memory and mirrors it to an app-private file written as a
 * plain sequence of serialized objects. Every mutating call rewrites the whole file, and load
 * reads it back once from the constructor. File names carry a version suffix. save deletes the
 * bare name and every suffix from 1 to fileCount, then writes fileName plus fileCount. load looks
 * for the highest suffix first and falls back down to the bare name. Subclasses can reject items
 * during loading through addItem.
 */
package com.fenlerel.gcp.cache;

import android.content.Context;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class PersistentList<T extends Serializable> {

    protected Context context;
    private String fileName;
    /**
     * This is the suffix of the current file. With fileName "p" and fileCount 1, save first
     * deletes "p" and "p1", then writes "p1".
     */
    private final int fileCount;

    protected List<T> _list = new ArrayList<T>();

    public PersistentList(Context context, String fileName, int fileCount) {
        this.context = context;
        this.fileName = fileName;
        this.fileCount = fileCount;
        // load runs here, before any subclass constructor body, so an addItem override can rely
        // only on fields this class sets, such as context.
        load();
    }

    public void addAll(List<T> updateList) {
        _list.addAll(updateList);
        save();
    }

    public boolean remove(T item) {
        boolean result = _list.remove(item);
        if (result)
            save();
        return result;
    }

    public void replace(T item) {
        int indexOf = _list.indexOf(item);
        // The new instance replaces the stored item equal to it. When no equal item exists,
        // indexOf gives -1 and set throws IndexOutOfBoundsException.
        _list.set(indexOf, item);
        save();
    }

    public boolean contains(T item) {
        return _list.contains(item);
    }

    public List<T> getItems() {
        // Returns the backing list itself, so changes made through it are not written until the
        // next save.
        return _list;
    }

    protected void save() {
        ObjectOutputStream os = null;
        OutputStream out = null;
        // Every version is deleted before the write, so if the write fails the next load finds no
        // file and starts empty.
        context.deleteFile(fileName);
        for (int i = 1; i <= fileCount; i++) {
            context.deleteFile(fileName + i);
        }
        try {
            out = context.openFileOutput(fileName + fileCount, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(out);
            int count = _list.size();
            for (int i = 0; i < count; i++) {
                os.writeObject(_list.get(i));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    protected void load() {
        _list.clear();
        boolean needSave = false;
        ObjectInputStream is = null;
        DataInputStream dis = null;
        FileInputStream in = null;
        try {
            // With fileCount 1, this tries fileName+"1", then the bare fileName (i = 0). When both
            // are missing, i drops to -1 and the rethrown FileNotFoundException is caught below,
            // leaving the list empty.
            int i = fileCount;
            while (true) {
                String fn = fileName;
                if (i > 0)
                    fn += i;
                try {
                    in = context.openFileInput(fn);
                    break;
                } catch (FileNotFoundException e) {
                    // iterate to the next file version
                    --i;
                    if (i < 0)
                        throw e;
                }
            }
            // Only a suffixed file is read. A file found under the bare name is opened and closed
            // with nothing read.
            if (i > 0) {
                is = new ObjectInputStream(in);
                // Objects are read until readObject hits end of file; the resulting EOFException
                // is the normal way out of this loop.
                for (;;) {
                    Object item = is.readObject();
                    // A rejected item sets needSave, so the file is rewritten without that item
                    // once loading ends.
                    if (!addItem((T) item))
                        needSave = true;
                }
            }
        } catch (EOFException everr) {
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (needSave)
            save();
    }

    protected boolean addItem(T item) {
        return _list.add(item);
    }

}
