package com.fenlerel.gcp.tasks;

/**
 * How a print job ended.
 */
public class PrintCallbacks
{
    public interface Listener extends com.fenlerel.gcp.PrintCallbacks.SubmitCallback
    {
    }
}
