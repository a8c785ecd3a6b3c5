/*
 * Carries one IBinder across a Parcel. writeToParcel stores it as a single-element binder array,
 * and CREATOR rebuilds a carrier from the first binder read back, so both sides must keep the same
 * one-binder layout.
 */
package com.fenlerel.gdrive;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GDriveCarrier implements Parcelable
{
    private final IBinder binder;

    public GDriveCarrier(IBinder binder)
    {
        this.binder = binder;
    }

    public IBinder getBinder()
    {
        return binder;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A length-prefixed binder array is written, so readBinderList on the receiving side reads
        // the same count-then-binders layout and gets a one-element list.
        dest.writeBinderArray(new IBinder[]{binder});
    }

    public static final Parcelable.Creator<GDriveCarrier> CREATOR = new Parcelable.Creator<GDriveCarrier>()
    {
        public GDriveCarrier createFromParcel(Parcel in)
        {
            return readFromParcel(in);
        }

        public GDriveCarrier[] newArray(int size)
        {
            return createArray(size);
        }

        public GDriveCarrier readFromParcel(Parcel in)
        {
            List<IBinder> list = new ArrayList<>(1);
            in.readBinderList(list);
            // Only element 0 is used; a parcel holding no binders would make get(0) throw.
            return new GDriveCarrier(list.get(0));
        }

        public GDriveCarrier[] createArray(int size)
        {
            return new GDriveCarrier[size];
        }
    };

}
