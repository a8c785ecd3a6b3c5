package com.fenlerel.office.powerpoint;

import java.io.Serializable;

/**
 * What the recent files keep of an open presentation: the slide it was on, shown again when the
 * file is reopened.
 */
public class PPDocumentState implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int _pageIdx;
}
