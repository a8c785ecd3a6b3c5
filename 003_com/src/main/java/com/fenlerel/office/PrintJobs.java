package com.fenlerel.office;

/**
 * Print jobs handed to a print app; the app's answer (request 57070) reaches a
 * PrintResultListener.
 */
public class PrintJobs
{
	public interface PrintResultListener
	{
		void onPrintCompleted();

		void onPrintAborted();
	}
}
