/*
 * Handles an uncaught exception by printing its trace, waiting one second, then launching the
 * error screen through ErrorDialogs for the stored activity, and finally killing the process; a
 * failure in any earlier step is swallowed, so the kill still happens.
 */
package com.fenlerel.office.exceptions;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private ExceptionHandledActivity activity = null;
	
    public CrashHandler(ExceptionHandledActivity activity)
    {    
        this.activity = activity;
    }
 	
    public void uncaughtException(Thread t, Throwable e)
    {
		try {
			e.printStackTrace();
		} catch (Throwable t1) {
		}
		
		try {
			Thread.sleep(1000);
		} catch (Throwable t1) {
		}
 		
		try {
			ErrorDialogs.startErrorActivity(activity, e, activity.getDefaultFolder(), activity.getDefaultName());
		} catch (Throwable t1) {
		}
		
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
    }    
}
