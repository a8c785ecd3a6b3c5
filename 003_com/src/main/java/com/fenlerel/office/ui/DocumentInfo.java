/*
 * Holds one document's source URI, containing folder, base name, extension, read-only flag, data
 * path and an importer file type. populate fills most fields from a URI and a name, splitting the
 * name so getFullName can rejoin it. It implements Serializable with a fixed serialVersionUID.
 */
package com.fenlerel.office.ui;

import android.net.Uri;

import com.fenlerel.office.AccountFileHelper;

import java.io.Serializable;

public class DocumentInfo implements Serializable
{
	private static final long serialVersionUID = -5610770111258649428L;
	
	public String _originalUri;
	public String _dirUri;
	public String _name;
	public String _extension;
	public boolean _readOnly;
	public String _dataFilePath;
    public String _importerFileType;

	DocumentInfo()
	{
	}

    public DocumentInfo (Uri uri)
    {
        // The URI's own path is used as the data path, and the name comes from
        // AccountFileHelper.getAccountName.
        populate (uri, AccountFileHelper.getAccountName (uri), false, uri.getPath ());
    }

    public DocumentInfo (Uri uri, Uri dataPath)
    {
        populate (uri, AccountFileHelper.getAccountName (uri), false, dataPath.getPath ());
    }

	/**
	 * Rejoins the split name: with _name "report" and _extension ".docx" it returns "report.docx".
	 * Either part alone is returned as is, and null comes back only when both are null.
	 */
	public String getFullName()
	{
		if ( _name == null )
		{
			if ( _extension == null )
				return null;
			else
				return _extension;
		}
		else
		{
			if ( _extension == null )
				return _name;
			else
				return _name + _extension;
		}
	}

	/**
	 * 
	 * @param uri - document uri (file, asset, account or other)
	 * @param accName - document name including the extension
	 * @param readOnly - read only flag
	 * @param docDataFolder - document data path
	 */
	void populate(Uri uri, String accName, boolean readOnly, String docDataFolder)
	{
		_originalUri = uri.toString();
		_readOnly = readOnly;
        _dataFilePath = docDataFolder;

        _name = accName;
			
		// The folder is everything before the last slash for file and account URIs, null for
		// assets, and the whole URI for any other scheme.
		if ( _originalUri.startsWith("file://") )
		{
			int index = _originalUri.lastIndexOf('/');
			_dirUri = _originalUri.substring(0, index);
		}
		else if (_originalUri.startsWith("assets"))
		{
			_dirUri = null;
		}
        else if (_originalUri.startsWith("account"))
        {
            int index = _originalUri.lastIndexOf('/');
            _dirUri = _originalUri.substring(0, index);
        }
        else
		{
			_dirUri = _originalUri;
		}

		if ( _name != null )
		{
			// Splits at the last dot, so "a.b.txt" gives name "a.b" and extension ".txt" with the
			// dot kept; a name without a dot stays whole and the extension becomes null.
			int index = _name.lastIndexOf('.');
			if ( index != -1 )
			{
				_extension = _name.substring(index);
				_name = _name.substring(0, index);
			}
			else
			{
				_extension = null;
			}
		}
	}

}
