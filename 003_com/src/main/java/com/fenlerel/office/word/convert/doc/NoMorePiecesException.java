package com.fenlerel.office.word.convert.doc;

/**
 * The piece table has no piece after the current one: the walk over the text is at its end.
 */
public class NoMorePiecesException extends Exception
{
    private static final long serialVersionUID = 1L;
}
