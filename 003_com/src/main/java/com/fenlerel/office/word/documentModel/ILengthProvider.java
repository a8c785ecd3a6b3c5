package com.fenlerel.office.word.documentModel;

/**
 * A piece of the text tree that knows its length in characters.
 */
public interface ILengthProvider
{
    int getLength();
}
