/*
 * Sends one or more content or file URIs over a connected socket as a single transfer. First it
 * writes a TransferProgress block holding the file count and summed size. Then, for each file, it
 * writes a TransferHeader with the name, size and MIME type, followed by exactly that many bytes.
 * Success or failure is shown on the notification inherited from BaseTransferTask, and the streams
 * and socket are closed whatever the outcome.
 */
package com.fenlerel.wifi_direct;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.fenlerel.office.AppResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class FileSenderTask extends BaseTransferTask {

	FileSenderService.SendParams sendParams;

	FileSenderTask(FileTransferService service, Socket socket,
			int notificationId, NotificationManager notificationManager,
			FileSenderService.SendParams sendParams) {
		super(service, socket, notificationId, notificationManager);
		this.sendParams = sendParams;
	}

	@Override
	protected String getSuccessText() {
		return service.getString(AppResources.string.file_send_success);
	}

	@Override
	protected PendingIntent createPendingIntent(String action) {
		Intent intent = service.getServiceIntent();
		intent.putExtra(action, notificationId);
		return PendingIntent.getService(service, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void run() {
		// Must come first because it creates the notification posted just below.
		super.run();
		InputStream inputStream = null;
		OutputStream outputStream = null;
		Context context = service.getApplicationContext();
		try {
			notificationManager.notify(notificationId, notification);
			Log.d("wifidirect", "Client socket - " + socket.isConnected());
			outputStream = socket.getOutputStream();
			// The totals must be computed and sent before any file data, so the receiver and
			// onWorkerDone() both know the overall size.
			transferInfo = computeTotalSize();
			transferInfo.write(outputStream);
			for (int i = 0; i < sendParams.fileUris.size(); ++i) {
				FileTransferService.TransferHeader header = new FileTransferService.TransferHeader();
				Uri uri = sendParams.fileUris.get(i);
				UriResolver.FileInfo fileInfo = UriResolver.resolve(uri,
						service, sendParams.mimeType);
				// Unlike computeTotalSize(), which skips files it cannot resolve, a file that
				// cannot be resolved here aborts the whole transfer.
				if (fileInfo == null) {
					throw new IOException("Unable to get filename and size.");
				} else {
					header._filename = fileInfo._filename;
					header.size = fileInfo.fileSize;
					header._mime = fileInfo._contentType;
				}
				// Only one file stream is kept open at a time; the previous file's stream is
				// closed before the next is opened.
				if (inputStream != null) {
					inputStream.close();
				}
				inputStream = context.getContentResolver().openInputStream(uri);
				Log.d("wifidirect", "Sending mime: " + header._mime);
				header.write(outputStream);
				// A short copy or a cancel() during the copy both end up in the failure path.
				if (!copyStream(inputStream, outputStream,
						header.size, this) || cancelled) {
					throw new IOException("File send failed");
				}
				Log.d("wifidirect", "File transferred: " + header._filename);
			}
			Log.d("wifidirect", "Client: Data written");
			notification.contentIntent = createPendingIntent("CANCEL_NOTIFICATION");
			showSuccess();
		} catch (IOException e) {
			Log.e("wifidirect", e.getMessage());
			showFailure();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				Log.d("wifidirect", e.toString());
			}
		}
	}

	/**
	 * Resolves every URI once to add up their sizes. URIs that cannot be resolved contribute zero
	 * bytes but are still counted in fileCount.
	 */
	private FileTransferService.TransferProgress computeTotalSize() {
		FileTransferService.TransferProgress transferProgress = new FileTransferService.TransferProgress();
		transferProgress.fileCount = sendParams.fileUris.size();
		transferProgress.totalBytes = 0L;
		for (int i = 0; i < sendParams.fileUris.size(); ++i) {
			UriResolver.FileInfo fileInfo = UriResolver.resolve(
					sendParams.fileUris.get(i), service, sendParams.mimeType);
			if (fileInfo != null) {
				transferProgress.totalBytes += fileInfo.fileSize;
			}
		}
		return transferProgress;
	}

}
