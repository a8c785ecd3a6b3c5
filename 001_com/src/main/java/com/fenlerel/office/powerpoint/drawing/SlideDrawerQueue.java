/*
 * Runs SlideDrawTask jobs one at a time on a single-thread ThreadPoolExecutor whose waiting queue
 * is a PriorityBlockingQueue, so waiting tasks start in compareTo order. enqueue stamps each task
 * with a rising sequence, initialize replaces the executor, and the remove methods and shutdown
 * act on tasks still waiting; every method locks this object.
 */
package com.fenlerel.office.powerpoint.drawing;

import android.util.Log;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SlideDrawerQueue 
{
	
	private ThreadPoolExecutor executor;
	
	private int sequence = 0;
	
	public SlideDrawerQueue()
	{
		initialize();
	}
	
	public synchronized void enqueue(SlideDrawTask job)
	{
		if (executor == null || executor.isShutdown() || executor.isTerminating())
			return;
		job.setQueueOrder(sequence++);
		// When no worker thread exists yet, the executor starts one with this task directly,
		// bypassing the priority queue.
		executor.execute(job);
	}

	public synchronized void initialize()
	{
		if (executor != null)
		{
			executor.shutdown();
		}
		
		PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>();
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, queue);
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				Log.e("SlideDrawerQueue", "Rejected drawer for slide " + ((SlideDrawTask)r).getSlideIdx());
			}
		});
	}

	public synchronized boolean remove(Runnable task)
	{
		return executor.remove(task);
	}

	public synchronized List<Runnable> removeAndCollect(Collection<? extends Runnable> slideDrawers)
	{
		List<Runnable> list = new LinkedList<Runnable>();
		for(Runnable runnable : slideDrawers)
		{
			if (executor.remove(runnable))
				list.add(runnable);
		}
		return list;
	}

	public synchronized void shutdown()
	{
		BlockingQueue<Runnable> queue = executor.getQueue();
		// Clearing the queue first keeps waiting tasks from running after shutdown; a task already
		// running finishes.
		queue.clear();
		executor.shutdown();
	}
}
