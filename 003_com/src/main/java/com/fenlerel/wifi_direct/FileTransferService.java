package com.fenlerel.wifi_direct;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base service that runs intents, transfer start and stop one at a time on a single background
 * handler thread, while the transfers themselves run on a worker pool.
 */
public abstract class FileTransferService extends Service {
	private volatile Looper looper;
	private volatile ServiceHandler handler;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper l) {
			super(l);
		}

		@Override
		public void handleMessage(Message msg) {
			// 1 handles a start intent, 2 runs the transfer, 3 stops the service. All of them run
			// on the handler thread, so they never overlap.
			switch (msg.what) {
			case 1:
				Intent intent = (Intent)msg.obj;
				// An intent the subclass does not recognise stops the service.
				if (!handleIntent(intent))
					onStop();
				break;
			case 2:
				performTransfer();
				break;
			case 3:
				onStop();
					
			}
		}
	}
	
	public static interface TransferListener
	{
		public void onWorkerDone(int id);
	}
	
	/**
	 * Shows whether the service has just been cancelled or has finished transferring the requested files.
	 */
	private boolean cancelled;
	
	/**
	 * At most three workers run at once. Further workers wait in the pool's queue.
	 */
	protected final ExecutorService executor = Executors.newFixedThreadPool(3);
	protected SparseArray<BaseTransferTask> workers = new SparseArray<BaseTransferTask>();
	protected NotificationManager notificationManager;
	/**
	 * Ids only grow and are never reused while the service lives. Each id also serves as the
	 * worker's notification id.
	 */
	private int nextWorkerId;
	
	protected int allocateWorkerId()
	{
		return nextWorkerId++;
	}
	
	/**
	 * Called to start the transfer thread.
	 */
	protected void startTransfer()
	{
		Log.e("wifidirect", "Starting tranfser");
		Message msg = handler.obtainMessage();
		msg.what = 2;
		handler.sendMessage(msg);
	}
	
	/**
	 * Stops the service.
	 */
	protected void stopTransfer()
	{
		Log.e("wifidirect", "Exitting file transfer service.");
		Message msg = handler.obtainMessage();
		msg.what = 3;
		handler.sendMessage(msg);
	}
	
	/**
	 * Gets the worker upon which the intent acts.
	 * 
	 * @param intent
	 * 			The intent parameter of onStartCommand()
	 * @param key
	 * 			The extra holding the worker id, e.g. CANCEL_NOTIFICATION or EXECUTE_NOTIFICATION
	 * @return
	 * 			-2 if the intent holds no worker id.
	 * 			-1 if the intent holds worker id of a non-existing worker. Error is sent to log.
	 * 			Otherwise the worker id held by the intent.
	 */
	protected int getWorkerId(Intent intent, String key)
	{
		int id = intent.getIntExtra(key, -2);

        if (id != -2)
        {
            // The notification is removed whenever the intent carries an id, even if that id names
            // no live worker.
            notificationManager.cancel(id);
            if (workers.get(id) == null)
            {
            	Log.e("wifidirect", "Invalid intent. Worker id: " + id);
                return -1;
            }
        }
        return id;
	}
	
	public abstract Intent getServiceIntent();
	
	/**
	 * Attempts to cancel all workers.
	 * Calls cancel() on each worker, then clears the worker list.
	 */
	public void cancel()
	{		
		cancelled = true;
		int len = workers.size();
		for (int i = 0; i < len; ++i)
			workers.valueAt(i).cancel();
		workers.clear();
	}
	
	boolean isCancelled()
	{
		return cancelled;
	}
	
	protected abstract String getNotificationTitle();
	protected abstract boolean handleIntent(Intent intent);
	protected abstract void performTransfer();
	
	@Override
	public IBinder onBind(Intent i)
	{
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		looper = thread.getLooper();
		handler = new ServiceHandler(looper);
		Context appCont = getApplicationContext();
		notificationManager = (NotificationManager) appCont.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("wifidirect", "onStartCommand " + startId);
		
		int workerId = getWorkerId(intent, "CANCEL_NOTIFICATION");        
        if (workerId == -1)
        	return START_NOT_STICKY;
        
        if (workerId != -2)
        {
        	// A cancel-notification intent stops only the one worker it names.
        	BaseTransferTask w = workers.get(workerId);
        	w.cancel();
        	workers.remove(workerId);
        }
        else if (intent.getAction() != null && intent.getAction().equals("com.fenlerel.wifi_direct.EXIT"))
        {
        	// EXIT cancels every worker and then queues the stop message behind any pending work.
        	cancel();
			stopTransfer();
        }
        else
        {
			// Clears the flag so that a request arriving after an earlier cancel can run its
			// transfer loop.
			cancelled = false;
		    Message msg = handler.obtainMessage();
			msg.arg1 = startId;
			msg.obj = intent;
			msg.what = 1;
			handler.sendMessage(msg);
        }

		return START_NOT_STICKY;
	}

	void onStop()
	{
		// Quitting the looper drops any queued messages. shutdownNow interrupts the running
		// workers.
		handler.getLooper().quit();
		executor.shutdownNow();
		stopSelf();
	}
	
	/**
	 * Each call wraps the stream in a new ObjectOutputStream, which writes its own stream header.
	 * The reader must therefore build a matching ObjectInputStream per message and read the fields
	 * in the same order. writeUTF stores a 2-byte length, so a name longer than 65535 encoded
	 * bytes throws UTFDataFormatException.
	 */
	static class TransferHeader {

        public String _filename;
        public String _mime;
        public long size;
        
        public void write(OutputStream outstream) throws IOException
        {
        	ObjectOutputStream oos = new ObjectOutputStream(outstream);
        	oos.writeUTF(_filename);
        	oos.writeUTF(_mime);
        	oos.writeLong(size);
        	oos.flush();
        }
        
        public void read(InputStream instream) throws IOException
        {
        	ObjectInputStream ois = new ObjectInputStream(instream);
        	_filename = ois.readUTF();
        	_mime = ois.readUTF();
        	size = ois.readLong();
        }
	};

	/**
	 * Same framing as TransferHeader: one object stream per message, with bytesSent read before
	 * totalBytes, and then the number of files that follow.
	 */
	static class TransferProgress {
        
        public long bytesSent, totalBytes;
        public int fileCount;
        
        public void write(OutputStream outstream) throws IOException
        {
        	ObjectOutputStream oos = new ObjectOutputStream(outstream);
        	oos.writeLong(bytesSent);
        	oos.writeLong(totalBytes);
        	oos.writeInt(fileCount);
        	oos.flush();
        }
        
        public void read(InputStream instream) throws IOException
        {
        	ObjectInputStream ois = new ObjectInputStream(instream);
        	bytesSent = ois.readLong();
        	totalBytes = ois.readLong();
        	fileCount = ois.readInt();
        }
	};
}
