package com.fenlerel.office;

import android.net.Uri;

import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.io.InputStream;

/**
 * The account operations when the online accounts module is not there: there are no accounts to
 * list or write to.
 */
public class DefaultAccountOperations implements AccountOperations
{
	@Override
	public FileCallbacks[] enumAccount(Uri uri, AccountListener l, boolean showHidden)
	{
		return new FileCallbacks[0];
	}

	@Override
	public FileCallbacks uploadStream(Object account, Uri dstDirUri, String mime, InputStream is, String name, String description, long expectedSize, long lastModified, boolean convertToGoogleFormat)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public FileCallbacks createNewFolderSync(Uri uri, BaseAccount acc, String name)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object connectToRemoteDocs(Uri uri)
	{
		return null;
	}

	@Override
	public int getFileNameSensitivity(Object account)
	{
		return 0;
	}

	@Override
	public boolean isGDriveType(FileCallbacks file)
	{
		return false;
	}

	@Override
	public int getAccountType(Uri uri)
	{
		return 0;
	}

	@Override
	public void save(BaseAccount acc)
	{
	}
}
