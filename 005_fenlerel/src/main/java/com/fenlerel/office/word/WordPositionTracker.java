package com.fenlerel.office.word;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.util.CharUtils;

/** Finds all words in an array of characters. Takes into
 *  account changes between words and punctuation. Doesn't introspect content
 *  or changes contexts, so words like "unit-test" are not treated as one word.
 *  The found words are cleared when a next array is sent in.
 *
 */
public class WordPositionTracker extends WordCounter {
    /**
     * Keyed by the absolute start position of each word. wordLengths uses the same keys.
     */
    private final SparseArray<String> words = new SparseArray();
    private final SparseIntArray wordLengths = new SparseIntArray();

    private int maxWords = -1;
    private final StringBuilder wordBuffer = new StringBuilder();

    private  int wordStart=-1;
    private int position=-1;
    private boolean hasDigit=false;
    private int endPosition = -1;
    private boolean prevDigit=false;
    private boolean prevLetter=false;

    public WordPositionTracker(int maxWords){
        super();
        this.maxWords = maxWords;
    }

    public void setMaxWords(int num){
        maxWords = num;
    }

    public SparseArray<String> getWords() {
        return words;
    }

    public SparseIntArray getWordLengths() {
        return wordLengths;
    }

    /**
     * Finds the words within the first len characters, index being the
     * position of the first character. Stops once maxWords words are found.
     *
     * @param chars
     * @param len
     * @param index
     */
    public void feed(char[] chars, int len, int index){
        // Positions are absolute: index is the position of chars[0].
        this.position = index;
        words.clear();
        wordLengths.clear();
        for (int i = 0;i<len;i++){
            char c = chars[i];
            addChar(c);
            this.position++;
            // Checked after every character; a standalone letter counts as one, and one right
            // after a word may add a word beyond maxWords.
            if(words.size()>=maxWords)
                break;
        }
        // Position just after the last character used, so a caller can go on from there.
        endPosition = position;
    }

    @Override
    public void addChar(char r){
        if(previousChar == '\ue000')
            atWordBoundary = true;
        switch (r){
            case '\ue00b':
                break;
            case '\u2013':
            case '\u2014':
                storePendingWord();
                atWordBoundary = true;
                break;
            case '\ue000':
                break;
            case '\ue001':
                atWordBoundary = true;
                break;
            case '\ue002':
                atWordBoundary = true;
                break;
            default:{
                // a double hyphen separates words
                if(r == '-' && previousChar == '-'){
                    atWordBoundary = true;
                    break;
                }
                if(CharClassifier.isSkipped(r))
                    break;
                // A standalone letter or mark is kept as a one-character word at its own position.
                if(CharUtils.isStandaloneLetter(r)||CharUtils.isStandaloneMark(r)){
                    // terminate word at the previous position:
                    storePendingWord();
                    atWordBoundary = true;
                    words.put(position, String.valueOf(r));
                    wordLengths.put(position, 1);
                    break;
                } else {
                    /*
                        Effectively, we have following states:
                        1) we've just met the break characters
                        2) we are not been within a word and not started yet
                        3) we are continuing to read some word
                     */
                    boolean isDigit = Character.isDigit(r);
                    boolean isLetter = Character.isLetter(r);
                    boolean isSeparator = r=='\'';
                    // An apostrophe belongs to a word only inside it; at a boundary it is a break.
                    boolean isBreak = isSeparator(r)||(atWordBoundary&&isSeparator)||(!(isLetter||isDigit||isSeparator));

                    if (atWordBoundary && !isBreak) {
                        // previous state is break and new state is word
                        // so we initialize the word
                        wordBuffer.setLength(0);
                        hasDigit = false;
                        wordBuffer.append(r);
                        wordStart = position;
                    } else if (!atWordBoundary && isBreak && !hasDigit) {

                        // a trailing character that is neither letter nor digit is not part of the word
                        int p2 = position;
                        // Drops a trailing apostrophe: "don'" at 10..13 followed by a space stores
                        // "don" with length 3.
                        if(!(prevDigit||prevLetter)){
                            wordBuffer.deleteCharAt(wordBuffer.length()-1);
                            p2--;
                        }
                        words.put(wordStart, wordBuffer.toString());
                        wordLengths.put(wordStart, p2-wordStart);
                    } else if (!atWordBoundary && !isBreak) {
                        wordBuffer.append(r);
                    }
                    if (!hasDigit && isDigit)
                        hasDigit = true;
                    prevDigit = isDigit;
                    prevLetter = isLetter;
                    atWordBoundary = isBreak;
                }
            }
        }
        previousChar = r;
    }

    private void storePendingWord(){
        if(atWordBoundary || hasDigit)
            return;
        int p2 = position;
        if(!(prevDigit||prevLetter)){
            wordBuffer.deleteCharAt(wordBuffer.length()-1);
            p2--;
        }
        words.put(wordStart, wordBuffer.toString());
        wordLengths.put(wordStart, p2-wordStart);
    }

    public int getEndPosition() {
        return endPosition;
    }

}
