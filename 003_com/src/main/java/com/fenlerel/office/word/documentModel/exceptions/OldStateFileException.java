package com.fenlerel.office.word.documentModel.exceptions;

import java.io.IOException;

/**
 * The saved state of a document was written in a format older than the one this version reads.
 */
public class OldStateFileException extends IOException
{
    private static final long serialVersionUID = 1L;

    public OldStateFileException()
    {
        super("Old state file format");
    }
}
