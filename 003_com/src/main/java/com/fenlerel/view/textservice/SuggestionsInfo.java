/*
 * Parcelable result of a spell check for one piece of text: an attributes int, a suggestion list,
 * and the cookie and sequence numbers also carried by TextInfo. hasSuggestions tells "no list
 * given" apart from an empty list and survives parceling as a trailing int. Fields are written and
 * read in the order attributes, suggestions, cookie, sequence, flag.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

public final class SuggestionsInfo implements Parcelable {

    private final int suggestionsAttributes;
    private int cookie;
    private final String[] suggestions;
    private final boolean hasSuggestions;
    private int sequence;

    /**
     * Shared empty array used when no suggestions are given, so the array constructor never leaves
     * suggestions null.
     */
    private static final String[] EMPTY_SUGGESTIONS = new String[0];

    public static final Creator<SuggestionsInfo> CREATOR = new Creator<SuggestionsInfo>() {
        @Override
        public SuggestionsInfo[] newArray(int size) {
            return newTypedArray(size);
        }

        @Override
        public SuggestionsInfo createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        public SuggestionsInfo parseParcel(final Parcel parcel) {
            return new SuggestionsInfo(parcel);
        }

        public SuggestionsInfo[] newTypedArray(final int size) {
            return new SuggestionsInfo[size];
        }
    };

    public SuggestionsInfo(final int suggestionsAttributes, final String[] suggestions, final int cookie, final int sequence) {
        // A null list becomes EMPTY_SUGGESTIONS with hasSuggestions false. A non-null empty array
        // keeps hasSuggestions true and is stored as given.
        if (suggestions == null) {
            this.suggestions = EMPTY_SUGGESTIONS;
            hasSuggestions = false;
        } else {
            this.suggestions = suggestions;
            hasSuggestions = true;
        }
        this.suggestionsAttributes = suggestionsAttributes;
        this.cookie = cookie;
        this.sequence = sequence;
    }

    public SuggestionsInfo(final Parcel parcel) {
        suggestionsAttributes = parcel.readInt();
        // createStringArray gives null only if a null array was written; writeToParcel of an
        // array-built instance never writes null.
        suggestions = parcel.createStringArray();
        cookie = parcel.readInt();
        sequence = parcel.readInt();
        // Read last to match writeToParcel, which writes the flag as 1 or 0.
        hasSuggestions = parcel.readInt() == 1;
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

    public String getSuggestionAt(final int i) {
        // There is no bounds check: any i outside 0 to count-1 throws
        // ArrayIndexOutOfBoundsException.
        return suggestions[i];
    }

    public int getSuggestionsAttributes() {
        return suggestionsAttributes;
    }

    public int getSuggestionsCount() {
        // -1 means no list was supplied, which differs from 0 for an empty list; built with null
        // it gives -1, built with new String[0] it gives 0.
        return hasSuggestions ? suggestions.length : -1;
    }

    /**
     * A more comprehensive and verbose output of this class
     *
     * @return String representation of this class
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();

        sb.append("cookie: " + cookie);
        sb.append(",seq: " + sequence);
        sb.append(",attr: " + suggestionsAttributes);

        sb.append(",suggestions: ");
        // Each suggestion is followed by one space, so the text ends with a trailing space
        // whenever there is at least one suggestion.
        for (String s : suggestions) {
            sb.append(s+" ");
        }
        return sb.toString();
    }


    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(suggestionsAttributes);
        parcel.writeStringArray(suggestions);
        parcel.writeInt(cookie);
        parcel.writeInt(sequence);
        parcel.writeInt(hasSuggestions ? 1 : 0);
    }
}
