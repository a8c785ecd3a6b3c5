/*
 * Opens a named zip entry as a media item holding a stream, size, name and type. open returns null
 * when the entry is missing or its stream cannot be opened. It also returns null when getFileType
 * gives null or relId is null, and in that case the stream is closed first.
 */
package com.fenlerel.office.powerpoint.formats.loader.media;

import com.fenlerel.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MediaEntry 
{
	public static MediaEntry open(ZipFile file, String name, String relId)
	{
		MediaEntry mediaEntry = null;
		
		ZipEntry entry = file.getEntry(name);
		if (entry != null)
		{
			InputStream data = null;
			try
			{
				data = file.getInputStream(entry);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				return null;
			}

			String type = FileUtils.getFileType(name);
			if ((type == null || relId == null) && data != null)
			{
				try
				{
					data.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			if (type != null && relId != null)
			{
				// A relId that contains a dot is used as the name as it is. Otherwise the name
				// comes from the entry path, so relId "rId3" gives FileUtils.getFileName(name).
				String mediaName = relId.contains(".") ? relId : FileUtils.getFileName(name);
                // The returned entry holds the open stream, and nothing here closes it;
                // ZipEntry.getSize returns -1 when the archive records no size.
                mediaEntry = new MediaEntry(data, entry.getSize(), mediaName, type);
			}			
		}
		
		return mediaEntry;
	}
	
	private MediaEntry(InputStream data, long size, String name, String type)
	{
		this.data = data;
		_size = size;
		_name = name;
		_type = type;
	}
	
	private InputStream data;
	private long _size;
	private String _name;
	private String _type;
	
	public InputStream getData()
	{
		return data;
	}
	
	public String getType()
	{
		return _type;
	}
	
	public String getName()
	{
		return _name;
	}
}
