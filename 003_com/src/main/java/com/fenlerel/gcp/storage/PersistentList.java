/*
 * Keeps a list of serializable items in app-private files, loads it on construction and rewrites
 * it after each change made through remove, replace or addAll. Saving deletes every list file and
 * writes all items to the highest-numbered one. Loading opens the highest-numbered file that
 * exists and passes each item through add(), so a subclass can reject items, which causes a resave
 * without them.
 */
package com.fenlerel.gcp.storage;

import android.content.Context;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class PersistentList<T extends Serializable>
{
	/**
	 * Highest file suffix; the files are fileName and fileName1 up to fileName plus fileCount.
	 */
	private final int fileCount;
	private String fileName;

	protected List<T> _list = new ArrayList<T>();
	
	protected Context context;

    public PersistentList(Context context, String fileName, int fileCount)
    {
    	this.context = context;
        this.fileName = fileName;
        this.fileCount = fileCount;
        // Runs before subclass constructors, so an overriding add() can rely only on fields set
        // here, such as context.
        load();
    }

	public boolean remove(T item)
	{
        boolean result = _list.remove(item);
        if (result)
            save();
        return result;
	}

    /**
     * Precondition: an equal item must already be in the list, otherwise indexOf returns -1 and
     * set throws.
     */
    public void replace(T item)
    {
    	int pos = _list.indexOf(item);
    	_list.set(pos, item);
    	save();
    }

    public boolean contains(T valueToCheck)
    {
        return _list.contains(valueToCheck);
    }

    /**
     * Does not save, so load() can add items one by one without rewriting the file each time.
     */
    protected boolean add(T item)
    {
        return _list.add(item);
    }

	/**
	 * Returns the live backing list; changes made through it reach disk only at the next save.
	 */
	public List<T> getItems()
	{
		return _list;
	}
    
    @SuppressWarnings("unchecked")
	protected void load()
    {
    	_list.clear();
    	
    	boolean needSave = false;
    	FileInputStream fis = null;
    	ObjectInputStream objIn = null;
    	DataInputStream ois = null;

    	try
    	{
    		// Example with fileCount 1: tries fileName1, then fileName, and throws
    		// FileNotFoundException when neither exists.
    		int fileNo = fileCount;
    		while (true)
    		{
        		//read from the first file that exists
    			String fileName = PersistentList.this.fileName + (fileNo > 0 ? fileNo : "");
    			try
    			{
            		fis = context.openFileInput(fileName);
    				break;
    			}
    			catch (FileNotFoundException e)
    			{
    				//stop when (unexpectedly) we don't find the first file
    				if (--fileNo < 0)
    					throw e;
    			}
    		}

			//only read if some decent file was found
			if (fileNo > 0)
			{
				objIn = new ObjectInputStream(fis);
				try
				{
					while (true)
						needSave = !add((T)objIn.readObject()) || needSave; //read all the items and remember whether any of them was rejected, so the list gets resaved
				}
				catch (EOFException eof)
				{
					//this is the loop-stopper
				}
			}
    	}
    	catch (Throwable e)
    	{
    		//any other exception IS a problem
            e.printStackTrace();
    	}
    	finally
    	{
    		if (objIn != null)
    		{
    			try { objIn.close(); }
    			catch (IOException io) {}
    		}
    		if (ois != null)
    		{
    			try { ois.close(); }
    			catch (IOException io) {}
    		}
    		if (fis != null)
    		{
    			try { fis.close(); }
    			catch (IOException io) {}
    		}
    	}
		
		if (needSave)
			save();
    }

    public void addAll(List<T> items)
    {
        // Adds straight to the backing list, so these items skip any filtering in add().
        _list.addAll(items);
        save();
    }

	protected void save()
    {
    	FileOutputStream fout = null;
		ObjectOutputStream oos = null;

		// remove all existing list files
		context.deleteFile(fileName);
		// Deleting first leaves a single file on disk, the one that load() tries first.
		for (int i = 1; i <= fileCount; i++)
			context.deleteFile(fileName + i);

		try
		{
	    	// write the list into the highest-numbered file, which load() reads first
			fout = context.openFileOutput(fileName + fileCount, 0); //MODE_PRIVATE
			oos = new ObjectOutputStream(fout);

	    	int recSize = _list.size();
	        for (int i = 0; i < recSize; i++)
	        	oos.writeObject(_list.get(i));
    	}
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
        	if (oos != null)
				try { oos.close(); } catch (IOException e) {}
            if (fout != null)
                try { fout.close(); } catch (IOException e) {}
        }
    }
}
