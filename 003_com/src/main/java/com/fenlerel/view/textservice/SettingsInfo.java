/*
 * Parcelable carrying one enabled flag, stored as a single byte: 1 for true, 0 for false.
 * Instances are built only from a parcel, so the flag is whatever the writer stored.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

public final class SettingsInfo implements Parcelable {

    private final boolean enabled;

    public static final Parcelable.Creator<SettingsInfo> CREATOR = new Parcelable.Creator<SettingsInfo>(){
        public SettingsInfo parseParcel(final Parcel parcel) {
            return new SettingsInfo(parcel);
        }

        public SettingsInfo[] newTypedArray(final int size) {
            return new SettingsInfo[size];
        }

        @Override
        public SettingsInfo createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public SettingsInfo[] newArray(int size) {
            return newTypedArray(size);
        }
    };

    public SettingsInfo(Parcel parcel) {
        // Any byte other than 1 reads as false; 0 and 2 both give false.
        enabled = parcel.readByte()==1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        // Writes 1 or 0, matching the check in the parcel constructor.
        parcel.writeByte(enabled?(byte)1:0);
    }
}
