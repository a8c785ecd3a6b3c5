package com.fenlerel.office;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.io.InputStream;

/**
 * The online-account operations that the shell uses; AccountMethods implements them and is
 * loaded by name.
 */
public interface AccountOperations
{
	/**
	 * Reports the failures of a listing and lets it stop early.
	 */
	public interface AccountListener
	{
		void onError(Throwable error);
		boolean isCancelled();
	}

	public interface FolderCallback
	{
		void onFolderCreated();
		void onError(Throwable error);
	}

	/**
	 * One stored account as a picker shows it.
	 */
	public static class AccountInfo
	{
		public BaseAccount _account;
		public Drawable icon;
	}

	FileCallbacks[] enumAccount(Uri uri, AccountListener l, boolean showHidden);

	FileCallbacks uploadStream(Object account, Uri dstDirUri, String mime, InputStream is, String name, String description, long expectedSize, long lastModified, boolean convertToGoogleFormat);

	FileCallbacks createNewFolderSync(Uri uri, BaseAccount acc, String name);

	Object connectToRemoteDocs(Uri uri);

	int getFileNameSensitivity(Object account);

	boolean isGDriveType(FileCallbacks file);

	int getAccountType(Uri uri);

	void save(BaseAccount acc);
}
