package com.fenlerel.office.word.view.BoxMaster;

/**
 * Thrown when a document offset or a box path points to no laid out box (the layout does not
 * reach it yet, or it changed under the caller).
 */
public class NotValidBoxException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NotValidBoxException()
    {
    }

    public NotValidBoxException(String message)
    {
        super(message);
    }
}
