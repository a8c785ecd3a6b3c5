/*
 * Extends the Google Drive account with a map of named tokens and Android Parcel support, and it
 * lazily provides a connected GoogleDriveClient. The token map and the two inherited tokens are
 * stored as fields. The drive client sits in a transient, volatile SoftReference, so it is rebuilt
 * after garbage collection or deserialization. Parcel writing and reading must keep the same field
 * order.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenlerel.gdrive.GoogleDriveClient;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.exceptions.NetworkException;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class GoogleAccount extends GDocsAccount implements Parcelable
{

	public static final String TOKEN_GDRIVE        = "gdriveToken";
	public static final String TOKEN_CLOUD_PRINT   = "cloudPrint";
	public static final String REFRESH_TOKEN_GDRIVE        = "gdriveRefreshToken";
	public static final String REFRESH_TOKEN_CLOUD_PRINT   = "cloudPrintRefreshToken";
	
	protected Map<String, String> _tokens;
	
	private transient volatile SoftReference<GoogleDriveClient> driveClient;
	
	public String getToken(String tokenName)
	{
		// Returns null for a name that was never set; the constants above are the expected keys.
		return _tokens.get(tokenName);
	}
	
	public void setToken(String tokenName, String token)
	{
		_tokens.put(tokenName, token);
	}

	public GoogleDriveClient gDrive(ActivityHost uiProvider)
	{
		GoogleDriveClient client = (driveClient!=null) ? driveClient.get() : null;
		// A new client is created, connected and only then cached; an IOException from connect
		// becomes a NetworkException, and nothing is cached.
		if (client==null)
		{
			client = GoogleDriveClient.create(this, uiProvider);
			try {
				client.connect();
			} catch (IOException e) {
				throw new NetworkException(e);
			}
			driveClient = new SoftReference<GoogleDriveClient>(client);
		}
		return client;
	}
	
	public GoogleAccount(String name)
	{
		super(name);
		_tokens = new HashMap<String, String>();
	}

	private GoogleAccount(Parcel parcel, String name)
	{
		super(name);
		_tokens           = parcel.readHashMap(null);
		_docsAuthToken        = parcel.readString();
		_spreadsheetAuthToken = parcel.readString();
	}
	
	public static final Parcelable.Creator<GoogleAccount> CREATOR =
		new Parcelable.Creator<GoogleAccount>()
		{
			@Override
			public GoogleAccount createFromParcel(Parcel parcel)
			{
				// The name is read first because writeToParcel writes it first; the private
				// constructor then reads the map and both tokens in the order they were written.
				String name = parcel.readString();
				return new GoogleAccount(parcel, name);
			}

			@Override
			public GoogleAccount[] newArray(int size)
			{
				return new GoogleAccount[size];
			}
		}
	;
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_name);
		dest.writeMap(_tokens);
		dest.writeString(_docsAuthToken);
		dest.writeString(_spreadsheetAuthToken);
	}
	
	private static final long serialVersionUID = 1L;
}
