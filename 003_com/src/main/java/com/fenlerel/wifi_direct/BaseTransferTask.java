/*
 * Base for a socket file transfer that runs on its own thread and shows its progress in a
 * status-bar notification. run() builds the notification, which is why subclasses call super.run()
 * before doing anything that touches it. copyStream() moves the bytes and reports progress through
 * onWorkerDone(), which redraws the progress bar. cancel() can be called from another thread: it
 * sets the cancelled flag and closes the socket, which makes any blocked read or write fail.
 */
package com.fenlerel.wifi_direct;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.office.AppResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

abstract class BaseTransferTask implements Runnable, FileTransferService.TransferListener {

	protected FileTransferService service;

	/**
	 * Set by cancel(); subclasses check it after each copy so a cancelled transfer counts as a
	 * failure.
	 */
	protected boolean cancelled;

	protected Notification notification;

	protected final int notificationId;

	protected final Socket socket;

	protected NotificationManager notificationManager;

	/**
	 * Holds the total byte count used as the progress bar maximum; it must be set before
	 * copyStream() runs with this task as listener.
	 */
	protected FileTransferService.TransferProgress transferInfo;

	BaseTransferTask(FileTransferService service, Socket socket,
			int notificationId, NotificationManager notificationManager) {
		this.service = service;
		cancelled = false;
		this.socket = socket;
		this.notificationId = notificationId;
		this.notificationManager = notificationManager;
	}

	/**
	 * Copies exactly size bytes and returns true only when all of them arrived. It returns false
	 * on an early end of stream or an IOException. For example, size 20000 is read as chunks of
	 * 8192, 8192 and 3616.
	 */
	protected boolean copyStream(InputStream is, OutputStream os, long size,
			FileTransferService.TransferListener listener) {
		byte buf[] = new byte[8192];
		boolean success = false;
		try {
			int bytesWritten = 0;
			int tmpBuffer = 0;
			long toRead = size;
			do {
				// Never asks for more than the bytes still owed, so the stream is not read past
				// the current file when several files share one socket.
				tmpBuffer = (int) Math.min(toRead, buf.length);
				int len = is.read(buf, 0, tmpBuffer);
				if (len == -1)
					return success;

				os.write(buf, 0, len);
				toRead -= len;
				if (listener != null) {
					bytesWritten += len;
					// Progress is batched, so the listener is only called once more than 100000
					// bytes have built up, which is after 13 full 8192-byte buffers (106496
					// bytes).
					if (bytesWritten > 100000) {
						listener.onWorkerDone(bytesWritten);
						bytesWritten = 0;
					}
				}
			} while (toRead != 0);
			success = true;
		} catch (IOException e) {
			Log.d("wifidirect", e.toString());
		}
		return success;
	}

	/**
	 * Ongoing, so the user cannot swipe it away during the transfer; only-alert-once keeps the
	 * repeated notify() calls in onWorkerDone() silent.
	 */
	private void initNotification() {
		notification = new Notification(AppResources.drawable.icon,
				service.getNotificationTitle(), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		updateNotificationView();
	}

	/**
	 * Rebuilds the RemoteViews from scratch with an empty 0/0 progress bar and the cancel button
	 * wired to a CANCEL_NOTIFICATION pending intent from the subclass.
	 */
	private void updateNotificationView() {
		notification.contentView = new RemoteViews(service
				.getApplicationContext().getPackageName(), AppResources.layout.transfer_notification);
		notification.contentView.setImageViewResource(AppResources.id.notification_icon,
				AppResources.drawable.icon);
		notification.contentView.setTextViewText(AppResources.id.notification_text, service.getNotificationTitle());
		notification.contentView.setProgressBar(AppResources.id.notification_progress_bar, 0, 0, false);
		notification.contentView.setViewVisibility(AppResources.id.notification_progress_panel, View.VISIBLE);
		PendingIntent cancelIntent = createPendingIntent("CANCEL_NOTIFICATION");
		notification.contentView.setOnClickPendingIntent(AppResources.id.notification_cancel_button, cancelIntent);
	}

	protected abstract String getSuccessText();

	protected void showSuccess() {
		notification.contentView.setTextViewText(AppResources.id.notification_text, getSuccessText());
		notification.contentView.setViewVisibility(AppResources.id.notification_progress_panel, View.GONE);
		notificationManager.notify(notificationId, notification);
	}

	protected void showFailure() {
		notification.contentIntent = createPendingIntent("CANCEL_NOTIFICATION");
		notification.contentView.setTextViewText(AppResources.id.notification_text, 
				service.getString(AppResources.string.file_transfer_failed));
		notification.contentView.setViewVisibility(AppResources.id.notification_progress_panel, View.GONE);
		notificationManager.notify(notificationId, notification);
	}

	protected abstract PendingIntent createPendingIntent(String action);
	
	/**
	 * Shutting down both directions before close() makes reads and writes on the peer and on this
	 * side end rather than block.
	 */
	protected void cancel() {
		cancelled = true;
		if (!socket.isClosed()) {
			try {
				if (socket.isConnected()) {
					try {
						socket.shutdownOutput();
						socket.shutdownInput();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onWorkerDone(int bytes) {
		bytesSent += bytes;
		updateNotificationView();
		notification.contentView.setProgressBar(AppResources.id.notification_progress_bar, 
				(int) transferInfo.totalBytes, bytesSent, false);
		notificationManager.notify(notificationId, notification);
	}

	public void onStatusChanged(boolean aborted, boolean completed)
	{
	}

	@Override
	public void run() {
		initNotification();
	}
		
	private int bytesSent;
}
