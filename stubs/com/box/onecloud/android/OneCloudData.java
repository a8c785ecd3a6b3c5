// Stand-in for the Box OneCloud Android SDK (not on Maven Central): what a OneCloud request says of its file.
package com.box.onecloud.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The file of a OneCloud request: its name (or, for a new file, only its type), its folder on Box
 * and the request's access token.
 */
public class OneCloudData implements Parcelable
{
	private final String fileName;
	private final String mimeType;
	private final String folderPath;
	private final long token;

	public OneCloudData(String fileName, String mimeType, String folderPath, long token)
	{
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.folderPath = folderPath;
		this.token = token;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	/** Older versions of the Box app do not say the folder. */
	public String getFolderPath() throws NoSuchMethodException
	{
		return folderPath;
	}

	/** Older versions of the Box app have no token. */
	public long getToken() throws NoSuchMethodException
	{
		return token;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(fileName);
		out.writeString(mimeType);
		out.writeString(folderPath);
		out.writeLong(token);
	}

	public static final Parcelable.Creator<OneCloudData> CREATOR = new Parcelable.Creator<OneCloudData>()
	{
		@Override
		public OneCloudData createFromParcel(Parcel in)
		{
			return new OneCloudData(in.readString(), in.readString(), in.readString(), in.readLong());
		}

		@Override
		public OneCloudData[] newArray(int size)
		{
			return new OneCloudData[size];
		}
	};
}
