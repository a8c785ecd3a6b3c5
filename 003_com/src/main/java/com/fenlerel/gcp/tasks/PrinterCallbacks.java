package com.fenlerel.gcp.tasks;

/**
 * A printer fetched with its details.
 */
public class PrinterCallbacks
{
    public interface Listener extends com.fenlerel.gcp.PrintCallbacks.FetchCallback
    {
    }
}
