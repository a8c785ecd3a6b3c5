/*
 * Carries one file's path, name, modification time and kind as an Android Parcelable so it can
 * pass through a Parcel, and writeToParcel and readFromParcel must keep the same field order.
 */
package com.fenlerel.office.search;

import android.os.Parcel;
import android.os.Parcelable;

public final class FileInfo implements Parcelable {
    public String path;
    public String name;
    public long modifiedTime;
    public int kind;

    /**
     * Used by CREATOR to rebuild an instance from a Parcel.
     */
    private FileInfo(Parcel in) {
        readFromParcel(in);
    }

    public FileInfo() {
    }

    /**
     * Reads in the order writeToParcel writes: path, name, kind, then modifiedTime, which differs
     * from the field declaration order.
     */
    public void readFromParcel(Parcel in) {
        path = in.readString();
        name = in.readString();
        kind = in.readInt();
        modifiedTime = in.readLong();
    }

    public static final Parcelable.Creator<FileInfo> CREATOR
            = new Parcelable.Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(kind);
        dest.writeLong(modifiedTime);
    }
}
