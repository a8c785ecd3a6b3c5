package com.fenlerel.office;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives chart draw responses on the action from getResponseAction and passes the result file
 * name to the listener.
 */
public class ExcelChartIntentManager extends BroadcastReceiver {
	
	/*
	 * Response action: [packageName].ExcelChartDrawResponse
	 * 
	 * Response format (Extra)
	 * 		BooleanExtra => "BoolResultString" 		Result operation flag
	 * 		StringExtra  => "FileResultString" 		Name of the result file with the chart
	 * */
	
	public interface ResultListener{
		void onFileResult(String file);
	}
	
	/**
	 * While this is null, results are dropped.
	 */
	private ResultListener resultListener;
	
	static public String getResponseAction(Context context) {
		return context.getPackageName() + ".ExcelChartDrawResponse";
	}
	
	public void onReceive(Context context, Intent intent)
	{
		try {
			if ( intent == null) return;
			// A missing flag counts as false, so the response is ignored.
			if ( intent.getBooleanExtra("BoolResultString", false))
			{
				String file_name = intent.getStringExtra("FileResultString");
				if ( file_name != null && resultListener != null)
					resultListener.onFileResult(file_name);
			}
		} catch ( Throwable ex ) {
			ex.printStackTrace();
		}
	}
}
