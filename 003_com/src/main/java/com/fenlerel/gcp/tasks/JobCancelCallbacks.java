package com.fenlerel.gcp.tasks;

/**
 * A print job cancelled (deleted) on the server.
 */
public class JobCancelCallbacks
{
    public interface Listener extends com.fenlerel.gcp.PrintCallbacks.DeleteCallback
    {
    }
}
