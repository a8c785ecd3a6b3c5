/*
 * Asks the activity manager which tasks are running, moves a task to the front and shows long
 * toasts.
 */
package com.fenlerel.office.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks at and switches between the program's tasks.
 */
public class TaskLauncher {
	public static List<ActivityManager.RunningTaskInfo> getRunningTasks(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most 1024 tasks. A missing manager or a null list both become an empty list,
		// so callers can loop without a null check.
		List<ActivityManager.RunningTaskInfo> tasks = am != null ? am.getRunningTasks(1024) : null;
		return tasks != null ? tasks : new ArrayList<ActivityManager.RunningTaskInfo>();
	}

	public static boolean isTaskRunning(Context context, int taskId) {
		// A task id that is not among the returned tasks gives false, and so does an empty list.
		for (ActivityManager.RunningTaskInfo info : getRunningTasks(context)) {
			if (info.id == taskId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Brings the task to the front, e.g. the task that already has a document open.
	 */
	public static void switchToTask(Activity activity, int taskId) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Flags 0 moves the task to the front with no further options.
		am.moveTaskToFront(taskId, 0);
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
