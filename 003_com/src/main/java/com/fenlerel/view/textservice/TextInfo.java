/*
 * Parcelable unit of text to check, carrying the text together with two caller-supplied ints,
 * cookie and sequence. The public constructors reject null or empty text, while the parcel
 * constructor takes whatever was written. Fields go to the parcel as text, cookie, sequence and
 * are read back in that order.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class TextInfo implements Parcelable {
    private final String text;
    private final int cookie;
    private final int sequence;

    public static final Creator<TextInfo> CREATOR = new Creator<TextInfo>() {
        @Override
        public TextInfo[] newArray(int size) {
            return newTypedArray(size);
        }

        @Override
        public TextInfo createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        public TextInfo parseParcel(final Parcel parcel) {
            return new TextInfo(parcel);
        }

        public TextInfo[] newTypedArray(final int size) {
            return new TextInfo[size];
        }
    };

    /**
     * Assigns {@code 0} to {@code cookie} and {@code sequence}.
     *
     * @throws IllegalArgumentException if {@code text} is empty
     */
    public TextInfo(final String text) {
        this(text, 0, 0);
    }

    public TextInfo(final String text, final int cookie, final int sequence) {
        // TextUtils.isEmpty is true for both null and zero-length text, so both are rejected, and
        // the text itself is passed as the exception message.
        if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException(text);
        }

        this.text = text;
        this.cookie = cookie;
        this.sequence = sequence;
    }

    public TextInfo(final Parcel parcel) {
        // Reads in the order writeToParcel writes; the emptiness check of the public constructors
        // is not applied here.
        text = parcel.readString();
        cookie = parcel.readInt();
        sequence = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public int getCookie() {
        return cookie;
    }

    public int getSequence() {
        return sequence;
    }

    public String getText() {
        return text;
    }

    /**
     * A more comprehensive and verbose output of this class
     *
     * @return String representation of this class
     */
    @Override
    public String toString() {
        // Produces "cookie: C,seq: S,text: T"; for cookie 3, sequence 1 and text "word" it gives
        // "cookie: 3,seq: 1,text: word".
        final StringBuffer sb = new StringBuffer();

        sb.append("cookie: " + cookie);
        sb.append(",seq: " + sequence);
        sb.append(",text: " + text);

        return sb.toString();
    }


    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(text);
        parcel.writeInt(cookie);
        parcel.writeInt(sequence);
    }
}
