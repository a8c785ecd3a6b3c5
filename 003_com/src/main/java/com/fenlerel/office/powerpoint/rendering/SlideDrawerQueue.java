/*
 * Runs slide render tasks one at a time on a single worker thread and takes queued tasks in the
 * order their compareTo defines. enqueue stamps each task with an increasing sequence number
 * before submitting it, so tasks of equal priority run in arrival order. reinitialize shuts down
 * the current executor and builds a fresh one. All methods synchronize on this queue.
 */
package com.fenlerel.office.powerpoint.rendering;

import android.util.Log;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SlideDrawerQueue
{
	private int sequenceCounter = 0;
	private ThreadPoolExecutor executor;

	public SlideDrawerQueue()
	{
		reinitialize();
	}

	public synchronized List<Runnable> removeAll(Collection<? extends Runnable> runnables)
	{
		List<Runnable> removed = new LinkedList<Runnable>();
		for (Runnable r : runnables)
		{
			if (executor.remove(r))
			{
				removed.add(r);
			}
		}
		return removed;
	}

	public synchronized void enqueue(SlideRenderTask task)
	{
		// A task offered after shutdown is dropped without reaching the rejection handler and gets
		// no sequence number.
		if (executor != null && !executor.isShutdown() && !executor.isTerminating())
		{
			task.setSequence(sequenceCounter++);
			executor.execute(task);
		}
	}

	public synchronized void reinitialize()
	{
		// shutdown lets the old executor finish the tasks it already holds; they are not moved to
		// the new executor.
		if (executor != null)
			executor.shutdown();

		PriorityBlockingQueue<Runnable> queue =
			new PriorityBlockingQueue<Runnable>();
		
		// a single worker thread takes the tasks in priority order
		executor = new ThreadPoolExecutor(1, 1, 0,
			TimeUnit.SECONDS, queue);

		executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				Log.e("SlideDrawerQueue", "Rejected drawer for slide " + ((SlideRenderTask)r).getSlideIndex());
			}
		});
	}
	
	public synchronized boolean remove(Runnable task)
	{
		return executor.remove(task);
	}
	
	public synchronized void shutdown()
	{
		// Pending tasks are discarded first, so only a task that is already running completes.
		executor.getQueue().clear();
		executor.shutdown();
	}
}
