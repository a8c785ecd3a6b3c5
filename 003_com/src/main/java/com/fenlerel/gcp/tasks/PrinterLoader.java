package com.fenlerel.gcp.tasks;

/**
 * The printers found for an account.
 */
public class PrinterLoader
{
    public interface PrinterLoadCallback extends com.fenlerel.gcp.PrintCallbacks.SearchCallback
    {
    }
}
