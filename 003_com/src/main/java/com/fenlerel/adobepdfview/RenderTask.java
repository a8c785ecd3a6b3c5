package com.fenlerel.adobepdfview;

import com.fenlerel.msrmsdk.jobs.HandlerJobListener;
import com.fenlerel.msrmsdk.jobs.Job;

/**
 * The page is loaded, its size is set on context. 
 * The BitmapSet is built and rendered.
 * The bitmapSet is set on the context.
 */
public class RenderTask extends PageTask{
	
	/**
	 * Receives the outcome of a job for this task's page.
	 */
	interface TaskListener {
		void onDone(PdfPage page);
		void onFailed(PdfPage page, Exception e);
		void onCancelled(PdfPage page);
	}

	protected double scale = 1.0;
	protected int _left = 0;
	protected int _top = 0;
	protected TaskCallback callback;
	protected TaskListener listener;

	public RenderTask(PdfPage page) {
		super(page);
		callback = new TaskCallback();	
	}
	
	/**
	 * Forwards job outcomes to listener with this task's page; listener must be set before the job
	 * reports.
	 */
	class TaskCallback extends HandlerJobListener {
		@Override
		public void onComplete(Job job) {
			listener.onDone(page);
		}

		@Override
		public void onError(Job job, Exception ex) {
			listener.onFailed(page, ex);
		}

		@Override
		public void onCancel(Job job) {
			listener.onCancelled(page);
		}
	}

}
