package com.fenlerel.gcp.tasks;

/**
 * The jobs of a printer.
 */
public class JobListCallbacks
{
    public interface Listener extends com.fenlerel.gcp.PrintCallbacks.JobListCallback
    {
    }
}
