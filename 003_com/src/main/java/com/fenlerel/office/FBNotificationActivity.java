package com.fenlerel.office;

import android.app.Activity;
import android.os.Bundle;

import com.fenlerel.office.util.TaskLauncher;

/**
 * Passes the task id of a clicked notification on and finishes itself.
 */
public class FBNotificationActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int taskId = getIntent().getIntExtra("com.fenlerel.taskId", -1);
		// -1 marks a missing extra; only non-negative ids are passed on, and the activity finishes
		// either way.
		if (taskId >= 0)
			TaskLauncher.switchToTask(this, taskId);
		finish();
	}
}
