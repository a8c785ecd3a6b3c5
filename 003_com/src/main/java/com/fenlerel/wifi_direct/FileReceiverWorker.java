/*
 * run reads the progress record for the file count, then for each file a header and its bytes,
 * which go to the downloads folder or are discarded. When a target file exists, run blocks on
 * answerLock until the overwrite dialog reports through onStatusChanged, or until the transfer is
 * cancelled. The notification ends as success or failure, and the socket is closed either way.
 */
package com.fenlerel.wifi_direct;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.R;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Receives the files of one connection into the downloads folder: the progress record, then a
 * header and the bytes of each file. An existing file is overwritten only when the user agrees
 * (AskToOverwriteDialog); "apply to all" keeps the answer for the rest of the transfer.
 */
class FileReceiverWorker extends BaseTransferTask {

	/**
	 * Guards answer and answerForAll, which onStatusChanged sets from another thread while
	 * askOverwrite waits.
	 */
	private final Object answerLock = new Object();
	private Boolean answer;
	private Boolean answerForAll;
	private File lastReceived;

	FileReceiverWorker(FileTransferService service, Socket socket,
			int notificationId, NotificationManager notificationManager) {
		super(service, socket, notificationId, notificationManager);
	}

	@Override
	protected String getSuccessText() {
		return service.getString(R.string.file_receive_success);
	}

	@Override
	protected PendingIntent createPendingIntent(String action) {
		Intent intent = service.getServiceIntent();
		// The extra carries the worker id under the action's name; the id as request code keeps
		// each worker's PendingIntent apart.
		intent.putExtra(action, notificationId);
		return PendingIntent.getService(service, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	static File getReceiveDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * The dialog's answer for the file it asked about.
	 */
	@Override
	public void onStatusChanged(boolean all, boolean overwrite) {
		synchronized (answerLock) {
			answer = overwrite;
			if (all)
				answerForAll = overwrite;
			answerLock.notifyAll();
		}
	}

	private boolean askOverwrite(String filename) throws IOException {
		synchronized (answerLock) {
			if (answerForAll != null)
				return answerForAll;
			// Cleared before the dialog starts, so an answer left from an earlier file is not
			// taken for this one.
			answer = null;
			Intent intent = new Intent(service, AskToOverwriteDialog.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("FILENAME", filename);
			intent.putExtra("WORKER_ID", notificationId);
			service.startActivity(intent);
			// Waiting in half-second steps lets a cancel end the wait even when the dialog never
			// answers.
			while (answer == null) {
				if (cancelled)
					throw new IOException("Receiving cancelled.");
				try {
					answerLock.wait(500);
				} catch (InterruptedException e) {
					// An interrupt becomes an IOException, so run reports failure and closes the
					// socket.
					throw new IOException("Receiving interrupted.");
				}
			}
			return answer;
		}
	}

	/**
	 * Opens the last file received in the viewer for its type.
	 */
	void openReceivedFile() {
		if (lastReceived == null)
			return;
		Intent intent = FileOpenIntents.createViewIntent(Uri.fromFile(lastReceived),
				FileUtils.getFileExtension(lastReceived.getName()), service, false);
		if (intent != null) {
			// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
		}
	}

	@Override
	public void run() {
		super.run();
		InputStream inputStream = null;
		try {
			notificationManager.notify(notificationId, notification);
			inputStream = socket.getInputStream();
			transferInfo = new FileTransferService.TransferProgress();
			// The progress record comes first on the stream and gives fileCount for the loop
			// below.
			transferInfo.read(inputStream);
			File directory = getReceiveDirectory();
			directory.mkdirs();
			for (int i = 0; i < transferInfo.fileCount; ++i) {
				FileTransferService.TransferHeader header = new FileTransferService.TransferHeader();
				header.read(inputStream);
				// only the name is taken from the sender, never a path
				File target = new File(directory, new File(header._filename).getName());
				OutputStream out;
				if (!target.exists() || askOverwrite(target.getName()))
					out = new FileOutputStream(target);
				else
					out = new NullOutputStream();
				try {
					// copyStream reporting false, or a cancel, ends the whole transfer as a
					// failure; files written before it stay in place.
					if (!copyStream(inputStream, out, header.size, this) || cancelled)
						throw new IOException("File receive failed");
				} finally {
					// Closed in finally, so a failed copy does not leave the file open.
					out.close();
				}
				if (!(out instanceof NullOutputStream))
					lastReceived = target;
				Log.d("wifidirect", "File received: " + target);
			}
			// Tapping the success notification sends EXECUTE_NOTIFICATION with this worker's id to
			// the service.
			notification.contentIntent = createPendingIntent("EXECUTE_NOTIFICATION");
			showSuccess();
		} catch (IOException e) {
			Log.e("wifidirect", String.valueOf(e.getMessage()));
			showFailure();
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				socket.close();
			} catch (IOException e) {
				Log.d("wifidirect", e.toString());
			}
		}
	}

	/** Takes the bytes of a file that is not kept. */
	private static class NullOutputStream extends OutputStream {
		@Override
		public void write(int b) {
		}

		@Override
		public void write(byte[] b, int off, int len) {
		}
	}
}
