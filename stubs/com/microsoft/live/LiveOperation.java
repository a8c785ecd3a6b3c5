// Stand-in for the Live SDK (not on Maven Central): one request and its JSON reply.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation
{
	private volatile JSONObject result;
	private volatile boolean cancelled;
	Thread thread;

	LiveOperation(JSONObject result)
	{
		this.result = result;
	}

	void setResult(JSONObject result)
	{
		this.result = result;
	}

	public JSONObject getResult()
	{
		return result;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void cancel()
	{
		cancelled = true;
		if (thread != null)
			thread.interrupt();
	}
}
