package com.fenlerel.office.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file of a folder listing as the search index stores it. fileId is null for local files and
 * holds the account path of an online file.
 */
public class SearchItem implements Parcelable {
	public String fileName;
	public String fileId;
	public int iconRes;
	public long accessed;

	public SearchItem(String fileName, String fileId, int iconRes, long accessed) {
		this.fileName = fileName;
		this.fileId = fileId;
		this.iconRes = iconRes;
		this.accessed = accessed;
	}

	private SearchItem(Parcel in) {
		fileName = in.readString();
		fileId = in.readString();
		iconRes = in.readInt();
		accessed = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(fileId);
		dest.writeInt(iconRes);
		dest.writeLong(accessed);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SearchItem> CREATOR = new Parcelable.Creator<SearchItem>() {
		@Override
		public SearchItem createFromParcel(Parcel in) {
			return new SearchItem(in);
		}

		@Override
		public SearchItem[] newArray(int size) {
			return new SearchItem[size];
		}
	};
}
