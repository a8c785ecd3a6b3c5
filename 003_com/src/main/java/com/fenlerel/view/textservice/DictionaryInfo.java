/*
 * Parcelable carrier for a list of dictionary names, written and read as a single string array.
 * Instances come only from a parcel, and the array held is never null.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

public class DictionaryInfo implements Parcelable {

    private String[] dictionaries = new String[0];

    /**
     * createFromParcel and newArray delegate to parseParcel and newTypedArray, which do the actual
     * work.
     */
    public static final Parcelable.Creator<DictionaryInfo> CREATOR = new Parcelable.Creator<DictionaryInfo>() {
        public DictionaryInfo parseParcel(final Parcel parcel) {
            return new DictionaryInfo(parcel);
        }

        public DictionaryInfo[] newTypedArray(final int size) {
            return new DictionaryInfo[size];
        }

        @Override
        public DictionaryInfo createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public DictionaryInfo[] newArray(int size) {
            return newTypedArray(size);
        }
    };

    public DictionaryInfo(final Parcel parcel) {
        dictionaries = parcel.createStringArray();
        // A null array written to the parcel comes back as null, so it is replaced by an empty
        // array to keep getDictionaries non-null.
        if (dictionaries==null) {
            dictionaries = new String[0];
        }
    }

    public String[] getDictionaries() {
        // Returns the internal array itself, so a caller's changes affect this object.
        return dictionaries;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeStringArray(dictionaries);
    }
}
