/*
 * Serves one zip entry at a time through the InputStream API and reports read progress as a share
 * of the entry's size. open must run first: it opens the ZipFile and collects its entries sorted
 * by name for findEntry's binary search. openEntry closes any current entry, looks the name up and
 * opens its stream. read, readBytes and skip then advance bytesRead, and reportProgress maps it
 * onto the listener's start..end range.
 */
package com.fenlerel.office.excel.xlsx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipStreamReader extends InputStream
{
	public interface ProgressListener2
	{
		int getProgress();
		int getStart();		
		int getEnd();
		
		void setProgress(int val);
	}
	
	protected String zipPath;
	
	protected ZipFile zipFile;
	protected ArrayList<ZipEntry> entries;	
	protected InputStream entryStream;
	protected ProgressListener2 progressListener;
	/**
	 * Taken from ZipEntry.getSize(), which is -1 when the size is unknown; reportProgress does
	 * nothing in that case.
	 */
	protected long entrySize;
	protected long bytesRead;
	
	
	public ZipStreamReader()
	{
	     super();
	     
	     zipFile          = null;
	     entryStream      = null;
	     progressListener = null;
	     entrySize        = 0;
	     bytesRead        = 0;
	}
	
	protected void reportProgress()
	{
		if (progressListener==null || entrySize<=0)
			return;
		
		int min = progressListener.getStart();
		int max = progressListener.getEnd();
		
		if (max<=min)
			return;
		
		int curr	= progressListener.getProgress();
		// Example: start 1000, end 5000 and 250 of 1000 bytes read give 1000+250*4000/1000 = 2000.
		// The long product avoids int overflow, and reported progress never moves backward.
		int newVal  = min+(int)(bytesRead*(max-min)/entrySize);
		
		if (newVal>curr)
			progressListener.setProgress(newVal);
	}
	
	public void closeEntry()
	{
		if (entryStream!=null)
		{
			try
			{
				entryStream.close();
			}
			catch(IOException e) {}
			entryStream = null;
			// bytesRead is left as is here; openEntry resets it.
			entrySize   = 0;
		}
	}	
	
	public void setProgressListener(ProgressListener2 value)
	{
		progressListener = value;
	}
	
	// keeps the entries sorted by name for findEntry
	protected void addEntry(ZipEntry ze)
	{
		if (ze==null)
			return;
		
		int count = entries.size();
		if (count>0)
		{
			String name = ze.getName();
			boolean added = false;
			int i=0;
			while (!added && i<count)
			{
				ZipEntry ze2 = entries.get(i);
				// Inserts before the first larger name, so a duplicate lands after its equal; each
				// insert is a linear scan.
				if (name.compareTo(ze2.getName())<0)
				{
					entries.add(i,ze);
					added = true;
				}
				
				i++;
			}
			
			if (!added)
			   entries.add(count,ze);
			
		}
		else
		    entries.add(ze);
	}
	
	public int readBytes(byte[] bytes,int count)
	{
		if (bytes==null || count<=0)
			return 0;
		// Returns 0 for a null buffer or a non-positive count, and -1 when no entry is open.
		if (entryStream==null)
			return -1;
		
		// This local shadows the field. At end of entry, or on a read error, -1 is returned.
		int bytesRead = 0;
		
		try
		{
			bytesRead = entryStream.read(bytes,0,count);
		}
		catch(IOException e) { bytesRead = -1; }
		
		if (bytesRead>0)
			this.bytesRead+= bytesRead;
		// Runs even on -1 or 0, when bytesRead has not changed.
		reportProgress();
		
		return bytesRead;
	}	
	
	protected void finalize()
	{
		closeEntry();
		
		try
		{
			zipFile.close();
		}
		catch(IOException e) {}
	}
	
	public void open(String path) throws IOException
	{
		zipPath  = path;
		zipFile  = new ZipFile(zipPath);
		entries  = new ArrayList<ZipEntry>();
		
		Enumeration<? extends ZipEntry> e  = zipFile.entries();

	    while (e.hasMoreElements())
	    {
	        ZipEntry ze = null;
		    try
			{
				ze = e.nextElement();
				addEntry(ze);
			}
			catch( java.lang.RuntimeException e1 ) { break; }
	    }
	}

	// binary search over the sorted entries
	protected ZipEntry findEntry(String name)
	{
		ZipEntry retVal = null;
		
		if (name==null)
			return retVal;
		
		int count = entries.size();
		if (count>0)
		{
			int min   = 0;
			int max   = count-1;
			int index = 0;
			
			while (true)
			{
				// Bounds move to index rather than past it, so the loop ends once they are
				// adjacent and both are checked. For example, searching "c" in [a,b,c] tests b,
				// sets min=1 and then finds c at max. With a single non-matching entry, min and
				// max stay 0 and null is returned.
				index  = (min+max)/2;
				retVal = entries.get(index);
				
				int res = name.compareTo(retVal.getName());
				if (res<0)
					max      = index;
				else if (res>0)
					min      = index;
				else
					return retVal;
				
				if (max-min==1)
				{
					retVal = entries.get(min);
					if (name.compareTo(retVal.getName())==0)
						return retVal;
					
					retVal = entries.get(max);
					if (name.compareTo(retVal.getName())==0)
						return retVal;					
					
					return null;
				}
				
				if (min>=max)
					return null;
			}				
		}
		
		return retVal;
	}	
	
	public boolean openEntry(String name)
	{
		boolean retVal = false;
		
		closeEntry();
		
		ZipEntry ze = findEntry(name);
		// A name with a leading '/' that is not found is retried without the slash.
		if (ze==null && name!=null 
			&& name.length()>1 
			&& name.charAt(0)=='/')
		   ze = findEntry(name.substring(1));
		
		if (ze!=null)
		{						
			  entrySize = ze.getSize();
			  // Progress restarts for each entry.
			  bytesRead = 0;
			  
			  try
			  {
				  entryStream = zipFile.getInputStream(ze);
				  retVal      = true;
			  }
			  catch( Throwable  e) { entryStream = null; }
		}
		
		return retVal;
	}

	@Override
	public void mark(int readLimit)
	{
		//ignored
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public int read()
	{
		int retVal = -1;
		if (entryStream!=null)
		{
			try
			{
				retVal = entryStream.read();
				if (retVal>=0)
				{
					bytesRead++;
					reportProgress();
				}
			}
			catch(IOException e) { retVal = -1; }
		}
		
		return retVal;
	}

	@Override
	public int read(byte[] buffer)
	{
		return buffer==null?-1:readBytes(buffer,buffer.length);
	}

	@Override
	public synchronized void reset()
	{
		//ignored
	}

	@Override
	public long skip(long byteCount)
	{
		long retVal = 0;
		
		if (entryStream!=null)
		{
			try
			{
				// Skipped bytes count toward bytesRead but trigger no progress report; an
				// IOException skips nothing.
				retVal = entryStream.skip(byteCount);
			}
			catch(IOException e) {}
			
			bytesRead+= retVal;
		}
		
		return retVal;
	}
};
