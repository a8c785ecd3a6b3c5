/*
 * Parcelable holding parallel arrays for a sentence: SuggestionsInfo results, plus an offset and a
 * length for each entry, where index i of all three belongs together. The array constructor
 * enforces equal lengths. The parcel form writes the count first, then the SuggestionsInfo array,
 * then offsets and lengths, and the parcel constructor reads them in that exact order.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenlerel.spellchecker.core.util.Arrays;

public final class SentenceSuggestionsInfo implements Parcelable {
    private final SuggestionsInfo[] suggestionsInfos;
    private final int[] offsets;
    private final int[] lengths;

    public static final Creator<SentenceSuggestionsInfo> CREATOR = new Creator<SentenceSuggestionsInfo>() {
        @Override
        public SentenceSuggestionsInfo[] newArray(int size) {
            return newTypedArray(size);
        }

        @Override
        public SentenceSuggestionsInfo createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        public SentenceSuggestionsInfo parseParcel(final Parcel parcel) {
            return new SentenceSuggestionsInfo(parcel);
        }

        public SentenceSuggestionsInfo[] newTypedArray(final int size) {
            return new SentenceSuggestionsInfo[size];
        }
    };

    public SentenceSuggestionsInfo(final SuggestionsInfo[] suggestionsInfos, final int[] offsets, final int[] lengths) {
        // Null arrays raise NullPointerException and unequal lengths raise
        // IllegalArgumentException; for example, two infos with three offsets are rejected.
        if (suggestionsInfos == null || offsets == null || lengths == null) {
            throw new NullPointerException();
        }
        if (suggestionsInfos.length != offsets.length || offsets.length != lengths.length) {
            throw new IllegalArgumentException();
        }
        final int infoSize = suggestionsInfos.length;
        this.suggestionsInfos = Arrays.copyOf(suggestionsInfos, infoSize);
        this.offsets = Arrays.copyOf(offsets, infoSize);
        this.lengths = Arrays.copyOf(lengths, infoSize);
    }

    public SentenceSuggestionsInfo(final Parcel parcel) {
        // The leading count sizes all three arrays. readIntArray fills an existing array, and the
        // length that was written must match it.
        suggestionsInfos = new SuggestionsInfo[parcel.readInt()];
        Parcelable[] temp = parcel.readParcelableArray(SuggestionsInfo.class.getClassLoader());
        for(int i=0;i<temp.length;i++) {
            // Each parceled element is cast to SuggestionsInfo.
            suggestionsInfos[i] = (SuggestionsInfo) temp[i];
        }
        offsets = new int[suggestionsInfos.length];
        parcel.readIntArray(offsets);
        lengths = new int[suggestionsInfos.length];
        parcel.readIntArray(lengths);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        // The count goes first so the reader can allocate the arrays before reading them.
        parcel.writeInt(suggestionsInfos.length);
        parcel.writeParcelableArray(suggestionsInfos, flags);
        parcel.writeIntArray(offsets);
        parcel.writeIntArray(lengths);
    }

    /**
     * A more comprehensive and verbose output of this class
     *
     * @return String representation of this class
     */
    @Override
    public String toString() {
        // Only the SuggestionsInfo entries are listed, each through its toString; offsets and
        // lengths are not included.
        final StringBuffer buf = new StringBuffer();

        buf.append("mSuggestionsInfos: ");
        for (SuggestionsInfo info : suggestionsInfos) {
            buf.append(info+"[");
            buf.append(info.toString());
            buf.append(info+"] ");
        }

        return buf.toString();
    }

    /**
     * Returns SuggestionsInfo for the i-th sentence, or null if i is out of range.
     */
    public SuggestionsInfo getSuggestionsInfo(final int i) {
        // With two entries, for example, i = 2 or i = -1 returns null instead of throwing.
        if (i<0  || i>=suggestionsInfos.length) {
            return null;
        }

        return suggestionsInfos[i];
    }
}
