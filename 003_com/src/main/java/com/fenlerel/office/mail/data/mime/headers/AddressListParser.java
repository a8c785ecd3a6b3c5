/*
 * Turns a tokenized address-list header into MailAddress entries by matching a marker-annotated
 * display string against cached regular expressions. parse walks the top-level matches in order
 * and sends each one to addAddressOnly, addMailbox or addGroup, depending on which capture group
 * took part; addGroup runs the smaller mailbox pattern over a group's member list. All three
 * append to the shared addresses list and reuse one StringBuilder, which each caller clears before
 * passing it on. If nothing matches, or a match does not start where the previous one ended (the
 * first at index 0), the list is reset to a single entry that holds the raw header text as its
 * name.
 */
package com.fenlerel.office.mail.data.mime.headers;

import com.fenlerel.office.mail.data.MailAddress;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an address-list header value. In the tokenized value '\u25cf' marks the start of an
 * atom or special character and '\u25a0' the start of a quoted word.
 */
final class AddressListParser {
    /**
     * Held weakly so the garbage collector can reclaim the large compiled pattern between parses;
     * the accessor recompiles it when the reference has been cleared.
     */
    private static WeakReference<Pattern> addressPatternRef;
    private static WeakReference<Pattern> mailboxPatternRef;

    /**
     * Returns the cached top-level pattern, or compiles and caches a new one. Its alternatives are
     * a lone comma, a mailbox or a group. For a mailbox, group 1 holds a bare address, or group 6
     * holds the display-name words and group 15 the bracketed address. For a group, group 20 holds
     * the member list before the closing semicolon.
     */
    private static Pattern addressPattern() {
        Pattern pattern;
        if (addressPatternRef == null) {
            pattern = null;
        } else {
            pattern = addressPatternRef.get();
        }
        if (pattern == null) {
            pattern = Pattern.compile("(?:(?:\u25cf,)|(?:(?:((?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+)))*)\u25cf@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*))|(?:((?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+))*))(?:\u25cf<(?:9679@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*)(?:\u25cf,\u25cf@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*))*?\u25cf:)?((?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+)))*)\u25cf@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*))\u25cf>)))|(?:(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+))*)\u25cf:((?:(?:((?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+)))*)\u25cf@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*))|(?:((?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+))*))(?:\u25cf<(?:9679@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*)(?:\u25cf,\u25cf@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*))*?\u25cf:)?((?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+)))*)\u25cf@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*))\u25cf>)))|(?:\u25cf,))*)\u25cf;)))");
            addressPatternRef = new WeakReference<>(pattern);
        }
        return pattern;
    }

    /**
     * Uses the same caching as addressPattern, for the mailbox-or-comma part of it. Its capture
     * groups carry the same numbers (1, 6, 15), so addAddressOnly and addMailbox can read matches
     * from either pattern.
     */
    private static Pattern mailboxPattern() {
        Pattern pattern;
        if (mailboxPatternRef == null) {
            pattern = null;
        } else {
            pattern = mailboxPatternRef.get();
        }
        if (pattern == null) {
            pattern = Pattern.compile("(?:(?:((?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+)))*)\u25cf@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*))|(?:((?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+))*))(?:\u25cf<(?:9679@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*)(?:\u25cf,\u25cf@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*))*?\u25cf:)?((?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:\u25a0[\\x00-\\x7f]+)))*)\u25cf@(?:(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\])))(?:\u25cf\\.(?:(?:\u25cf[[\\x00-\\x7f]&&[^[()<>@,;:\\\"][\\x00-\\x1f\\x7f][ ]]]+)|(?:(\u25cf\\[).*?(\u25cf\\]))))*))\u25cf>)))|(?:\u25cf,))");
            mailboxPatternRef = new WeakReference<>(pattern);
        }
        return pattern;
    }

    // Copies the text of the given group without markers and without the characters
    // of the two following groups (the opening and closing bracket of a domain literal).
    private static String extractText(CharSequence s, int group, StringBuilder sb, MatchResult m) {
        int start = m.start(group);
        int end = m.end(group);
        int openBracketStart;
        int openBracketEnd;
        int closeBracketStart;
        int closeBracketEnd;
        char c;
        sb.ensureCapacity(end - start);
        openBracketStart = m.start(group + 1);
        openBracketEnd = m.end(group + 1);
        closeBracketStart = m.start(group + 2);
        closeBracketEnd = m.end(group + 2);
        // A group that did not take part reports -1 for start and end, so the first two tests fail
        // and "closeBracketEnd <= start" keeps every non-marker character; e.g. with no literal,
        // "●a●.●b" copies as "a.b".
        while (start < end) {
            c = s.charAt(start);
            if (c != '\u25cf' && c != '\u25a0') {
                if (start < openBracketStart || (openBracketEnd <= start && start < closeBracketStart) || closeBracketEnd <= start) {
                    sb.append(c);
                }
            }
            start++;
        }
        return sb.toString();
    }

    /**
     * A bare address without angle brackets: group 1 becomes the address and the name stays null.
     */
    private void addAddressOnly(CharSequence value, StringBuilder sb, MatchResult m) {
        addresses.add(new MailAddressEntry(null, extractText(value, 1, sb, m)));
    }

    /**
     * Group 20 holds only the member list. The inner matcher's indices are relative to this
     * subsequence, which is why value is replaced before matching and then passed on to the add
     * methods.
     */
    private void addGroup(CharSequence value, StringBuilder sb, Matcher m) {
        value = value.subSequence(m.start(20), m.end(20));
        Matcher contentMatcher = mailboxPattern().matcher(value);
        // Unlike parse, this loop makes no contiguity check, so text between member matches is
        // skipped; comma matches set neither group 1 nor group 6 and add nothing.
        while (contentMatcher.find()) {
            sb.delete(0, sb.length());
            if (contentMatcher.start(1) >= 0) {
                addAddressOnly(value, sb, contentMatcher);
            } else if (contentMatcher.start(6) >= 0) {
                addMailbox(value, sb, contentMatcher);
            }
        }
    }

    /**
     * Builds the display name from the words of group 6, then takes the address from group 15.
     * Atoms are collected as spans and tried as encoded words, while quoted words are copied
     * character by character; a word is separated from earlier text by one space.
     */
    private void addMailbox(CharSequence value, StringBuilder sb, MatchResult m) {
        String name;
        int start = m.start(6);
        int end = m.end(6);
        char wordChar;
        // -1: after an atom marker, -2: after a quoted word marker, -3: inside a quoted word,
        // >= 0: start index of the current atom
        int encodedWordStart = -1;
        sb.ensureCapacity(end - start);
        boolean previousWasDecoded = false;
        while (true) {
            if (start < end) {
                wordChar = value.charAt(start);
            } else {
                // Past the end, a virtual atom marker is fed in so the marker branch below flushes
                // the last pending atom before the loop breaks.
                wordChar = '\u25cf';
            }
            if (wordChar != '\u25cf' && wordChar != '\u25a0') {
                switch (encodedWordStart) {
                    case -2:
                        if (sb.length() > 0) {
                            sb.append(' ');
                        }
                        encodedWordStart = -3;
                        // fall through
                    case -3:
                        sb.append(wordChar);
                        break;
                    case -1:
                        // At the first character of an atom, record where it starts; its later
                        // characters (default case) just extend the span until the next marker.
                        encodedWordStart = start;
                        break;
                    default:
                        break;
                }
            } else {
                if (encodedWordStart >= 0) {
                    // A null result means the atom is not a complete encoded word, so its raw text
                    // is appended instead.
                    CharSequence decoded = EncodedWordDecoder.decodeIfWhole(value.subSequence(encodedWordStart, start));
                    if (decoded == null) {
                        if (sb.length() > 0) {
                            sb.append(' ');
                        }
                        sb.append(value, encodedWordStart, start);
                        previousWasDecoded = false;
                    } else {
                        // adjacent encoded words are joined without a space
                        if (sb.length() > 0 && !previousWasDecoded) {
                            sb.append(' ');
                        }
                        sb.append(decoded);
                        previousWasDecoded = true;
                    }
                }
                if (start >= end) {
                    break;
                }
                // Sets the state for the word that begins after this marker: -1 for an atom, -2
                // for a quoted word.
                encodedWordStart = wordChar == '\u25cf' ? -1 : -2;
            }
            start++;
        }
        // An empty phrase, e.g. "<a@b>" with no words before it, gives a null name rather than an
        // empty string.
        if (sb.length() > 0) {
            name = sb.toString();
        } else {
            name = null;
        }
        sb.delete(0, sb.length());
        // sb must be cleared first, because extractText returns the whole builder content and not
        // just what it appended.
        String value2 = extractText(value, 15, sb, m);
        addresses.add(new MailAddressEntry(name, value2));
    }

    /**
     * Filled in match order by the add methods; getAddresses returns this list itself.
     */
    private ArrayList<MailAddress> addresses = new ArrayList<>();

    /**
     * Either field may be null: the name for bare addresses, and the value for the fallback entry
     * in parse.
     */
    private static class MailAddressEntry implements MailAddress {
        private CharSequence name;
        private CharSequence value;

        private MailAddressEntry(CharSequence name, CharSequence value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public CharSequence getAddress() {
            return this.value;
        }

        @Override
        public CharSequence getName() {
            return this.name;
        }
    }

    /**
     * Parses one header value and appends the results to addresses. Calling it again on the same
     * instance adds to what the earlier call left, unless the fallback resets the list.
     */
    void parse(Tokenizer tokenizer) throws IOException {
        Matcher contentMatcher;
        // The copy is taken before toDisplayString, so the fallback below reads the value from the
        // tokenizer's state at entry.
        Tokenizer tokenizerCopy = tokenizer.copy();
        CharSequence value = tokenizer.toDisplayString();
        contentMatcher = addressPattern().matcher(value);
        boolean noMatches = true;
        int prevStart = 0;
        StringBuilder sb = new StringBuilder();
        while (contentMatcher.find()) {
            // A gap means part of the value did not parse, so the loop stops and the fallback runs
            // even if earlier matches were already added.
            if (contentMatcher.start() != prevStart) {
                noMatches = true;
                break;
            }
            noMatches = false;
            prevStart = contentMatcher.end();
            sb.delete(0, sb.length());
            if (contentMatcher.start(1) >= 0) {
                addAddressOnly(value, sb, contentMatcher);
            } else if (contentMatcher.start(6) >= 0) {
                addMailbox(value, sb, contentMatcher);
            } else if (contentMatcher.start(20) >= 0) {
                addGroup(value, sb, contentMatcher);
            }
        }
        // Also reached when nothing matched at all, e.g. an empty value.
        if (noMatches) {
            if (addresses.size() > 0) {
                // Replacing the list rather than clearing it drops partial results; an empty list
                // is reused as it is.
                addresses = new ArrayList<>(1);
            }
            // The fallback entry keeps the unparsed value as its name and has a null address.
            addresses.add(new MailAddressEntry(tokenizerCopy.readValue(), null));
        }
    }

    List<MailAddress> getAddresses() {
        return addresses;
    }
}
