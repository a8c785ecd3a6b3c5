/*
 * Parcelable message that bundles an array of TextInfo with an int code and a text message. They
 * are written in the order infos, code, message, and the parcel constructor must read them back in
 * that same order or the fields get mixed up.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageDTO implements Parcelable {
    public static final Creator<MessageDTO> CREATOR = new Creator<MessageDTO>() {
        public MessageDTO parseParcel(final Parcel parcel) {
            return new MessageDTO(parcel);
        }

        public MessageDTO[] newTypedArray(final int size) {
            return new MessageDTO[size];
        }

        @Override
        public MessageDTO createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public MessageDTO[] newArray(int size) {
            return newTypedArray(size);
        }

    };
    private final TextInfo[] infos;
    private final int code;
    private final String message;

    public MessageDTO(final Parcel parcel) {
        // readParcelableArray yields a Parcelable[], so its elements are cast one by one into a
        // TextInfo[]. Each element must really be a TextInfo or a ClassCastException follows.
        Parcelable[] temp = parcel.readParcelableArray(TextInfo.class.getClassLoader());
        infos = new TextInfo[temp.length];
        int l=0;
        for (Parcelable parcelable : temp) {
            infos[l++] = (TextInfo) parcelable;
        }
        code = parcel.readInt();
        message = parcel.readString();
    }

    /**
     * Stores the caller's array reference directly; no copy is made here.
     */
    public MessageDTO(final TextInfo[] infos, final int code, final String message) {
        this.infos = infos;
        this.code = code;
        this.message = message;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeParcelableArray(infos, flags);
        parcel.writeInt(code);
        parcel.writeString(message);
    }
}
