/*
 * Runs document conversions through a remote HTTP service from an Android background service, one
 * ConvertTask per request. Start intents become messages on a background handler thread, which
 * builds each task, keys it by the source file's original path and hands it to a pool of three
 * worker threads. A task uploads the file as a multipart POST, then polls the job once a second
 * while the server reports it running. It then downloads the result either straight to a file URI
 * or through a temp file into a content URI. Progress, phase and state drive an ongoing
 * notification, and are also sent as UpdateInfo parcels to any client that registered a Messenger
 * for that path.
 */
package com.fenlerel.pdfconverter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Started by startExport and cancelNotification intents and bound for Messenger traffic. The task
 * map is shared between the handler thread and worker threads, and is used only through getTask,
 * putTask and removeTask, which lock the service instance.
 */
public class PDFConverterService extends Service {
    // The conversion server; the host can be set for a test server on this machine.
    private static final String SERVICE_URL = System.getProperty("com.fenlerel.pdfconverter.url", "http://pdf-service.example/api/pdf");

    /**
     * Snapshot of one task's progress for bound clients. phase holds one of the PHASE_ values, and
     * progress and max are both -1 when no progress bar is shown.
     */
    public static class UpdateInfo implements Parcelable {
        /**
         * Raw Creator whose platform methods delegate to the typed helpers. A Bundle finds it by
         * the CREATOR name when it unpacks an UpdateInfo.
         */
        public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator() {
            public UpdateInfo fromParcel(Parcel parcel) {
                return new UpdateInfo(parcel);
            }

            public UpdateInfo[] newInfoArray(int size) {
                return new UpdateInfo[size];
            }

            @Override
            public Object createFromParcel(Parcel source) {
                return fromParcel(source);
            }

            @Override
            public Object[] newArray(int size) {
                return newInfoArray(size);
            }
        };
        private int phase;
        private String fileName;
        private int mProgress;
        private int mMax;
        private Uri uri;
        private String errorMessage;

        public UpdateInfo(Parcel parcel) {
            readFromParcel(parcel);
        }

        public UpdateInfo(int phase, String fileName, int progress, int max, Uri uri, String errorMessage) {
            this.phase = phase;
            this.fileName = fileName;
            this.mProgress = progress;
            this.mMax = max;
            this.uri = uri;
            this.errorMessage = errorMessage;
        }

        public int getPhase() {
            return phase;
        }

        public String getFileName() {
            return fileName;
        }

        public int getProgress() {
            return mProgress;
        }

        public int getMax() {
            return mMax;
        }

        public Uri getUri() {
            return uri;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A parcel carries no field names, so this write order must match readFromParcel
            // exactly. Reordering one side silently shifts every field read after it.
            dest.writeInt(phase);
            dest.writeString(fileName);
            dest.writeInt(mProgress);
            dest.writeInt(mMax);
            dest.writeParcelable(uri, flags);
            dest.writeString(errorMessage);
        }

        private void readFromParcel(Parcel source) {
            phase = source.readInt();
            fileName = source.readString();
            mProgress = source.readInt();
            mMax = source.readInt();
            uri = source.readParcelable(UpdateInfo.class.getClassLoader());
            errorMessage = source.readString();
        }
    }

    /**
     * One conversion, from upload to download. It is built on the handler thread and runs once on
     * an executor thread, so state, phase and the reply messenger go through synchronized
     * accessors that both threads use.
     */
    private class ConvertTask implements Runnable {
        /**
         * Equals the service start id plus MSG_CONVERT_FILE. The same number keys the notification
         * and the cancel PendingIntent, and run subtracts 100 to recover the start id.
         */
        private int notificationId;
        private File uploadedFile;
        private String originalPath;
        private Uri outputUri;
        private String fileName;

        private Notification mNotification;
        private int mProgress;
        private int mMax;
        private int mState;
        private String errorMessage;
        private int phase;
        /**
         * Client to mirror updates to. It is null until MSG_REGISTER_MESSENGER arrives, and null
         * again after MSG_UNREGISTER_MESSENGER.
         */
        private Messenger replyMessenger;

        public ConvertTask(int notificationId, File uploadedFile, String originalPath,
                           String outputPath) {
            this.notificationId = notificationId;
            this.uploadedFile = uploadedFile;
            this.originalPath = originalPath;

            // The Uri keeps the encoded form, while the display name comes from the decoded path.
            // For example, "My%20Report.doc" gives "My Report.doc".
            outputUri = Uri.parse(outputPath);
            fileName = FileUtils.getFileName(Uri.decode(outputPath));

            // Clears any notification left under this id before the uploading one is posted.
            notificationManager.cancel(this.notificationId);

            // Phase must be set before the notification is built, because updateViews reads it to
            // decide on the cancel button, which stays hidden during transfer.
            setPhase(PHASE_TRANSFER);
            showUploadingNotification();
        }

        @Override
        public void run() {
            setState(STATE_WORKING);
            convertDocument(SERVICE_URL);
            // stopSelfResult stops the service only when this start id is the most recent one, so
            // an older task finishing does not stop a service that later requests still need.
            stopSelfResult(notificationId - 100);
            // Removes whatever task is mapped to this path. A later request for the same path will
            // already have replaced this entry.
            removeTask(originalPath);
        }

        /**
         * Called on registration so a new client gets the current values at once instead of
         * waiting for the next change.
         */
        public void sendCurrentUpdate() {
            sendUpdate(getState(), getPhase(), fileName, mProgress, mMax, outputUri, errorMessage);
        }

        private synchronized void setState(int state) {
            this.mState = state;
        }

        private synchronized int getState() {
            return mState;
        }

        /**
         * Only marks the state. convertDocument and downloadResult check isCanceled between steps
         * and between chunks, so an HTTP call already in progress runs to its end first.
         */
        public void cancel() {
            setState(STATE_USER_CANCEL);
        }

        public boolean isCanceled() {
            return getState() == STATE_USER_CANCEL;
        }

        public synchronized void setReplyMessenger(Messenger replyMessenger) {
            this.replyMessenger = replyMessenger;
        }

        private void setFailed() {
            setState(STATE_FAILED);
        }

        private boolean isFailed() {
            return getState() == STATE_FAILED;
        }

        private synchronized int getPhase() {
            return phase;
        }

        private synchronized void setPhase(int phase) {
            this.phase = phase;
        }

        /**
         * Builds the notification once. Every later update changes mNotification and its
         * contentView in place and posts it again under notificationId.
         */
        private void showUploadingNotification() {
            Context context = getApplicationContext();
            String filename = FileUtils.getFileName(originalPath);
            String strtitle = String.format(getString(AppResources.StringIds.msg_pdfexport_uploading_file),
                    filename);
            Intent nIntent = new Intent();
            PendingIntent intent = PendingIntent.getActivity(context, 0, nIntent, 0);

            mNotification = new Notification();
            mNotification.icon = android.R.drawable.stat_sys_download;
            mNotification.tickerText = strtitle;
            mNotification.contentIntent = intent;

            mNotification.contentView = buildNotificationViews(strtitle);
            // The ongoing flag keeps the notification from being swiped away until onError or
            // onFinish clears it.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(notificationId, mNotification);
        }

        private RemoteViews buildNotificationViews(String strtitle) {
            RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(),
                    AppResources.LayoutIds.notification_progress_layout);

            views.setImageViewResource(AppResources.IdRes.icon,
                    android.R.drawable.stat_sys_download_done);
            // Tapping the cancel button sends a cancelNotification intent back to this service,
            // carrying the original path.
            PendingIntent pendingIntent = createActionIntent(INTENT_ACTION_CANCEL_NOTIFICATION);
            views.setOnClickPendingIntent(AppResources.IdRes.btn_cancel, pendingIntent);
            // Passing -1 as progress hides the bar, so the first view shows only the title.
            updateViews(views, strtitle, -1, -1);

            return views;
        }

        /**
         * The request code is notificationId, which keeps the PendingIntents of concurrent tasks
         * distinct, since PendingIntent matching ignores extras. FLAG_ONE_SHOT lets each one fire
         * only once.
         */
        private PendingIntent createActionIntent(String action) {
            PendingIntent resultPendingIntent;
            Intent resultIntent = new Intent(PDFConverterService.this, PDFConverterService.class);
            resultIntent.setAction(action);
            resultIntent.putExtra(MESSAGE_KEY_ORIGINAL_PATH, originalPath);
            resultPendingIntent = PendingIntent.getService(
                    PDFConverterService.this,
                    notificationId,
                    resultIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            return resultPendingIntent;
        }

        /**
         * Turns a byte count into a percentage out of 100; for example, 250000 of 1000000 gives
         * 25. A null status keeps the current title. An unknown length of -1 gives a negative
         * progress, which hides the bar.
         */
        private void updateProgress(String status, long value, long total) {
            if (status != null)
                status = String.format(status, fileName);

            updateNotification(status, (int) (100L * value / total), 100);
        }

        /**
         * text is used as a format string, and a %s in it receives the file name.
         */
        private void showStatusText(String text) {
            text = String.format(text, fileName);
            updateNotification(text, -1, -1);
        }

        private void updateNotification(String text, int progress, int max) {
            updateViews(mNotification.contentView, text, progress, max);

            if (text != null) { //status text
                mNotification.tickerText = text;
            }
            notificationManager.notify(notificationId, mNotification);
        }

        /**
         * Every visual change also sends the task state to the bound client, which keeps the
         * notification and the client in step.
         */
        private void updateViews(RemoteViews views, String text, int progress, int max) {
            mProgress = progress;
            mMax = max;

            sendCurrentUpdate();

            // The cancel button shows only on SDK 11 or later, while the task is working and in
            // the convert or download phase. It is hidden during upload and after finish, failure
            // or cancel.
            boolean withCancel = VersionCompatibilityUtils.getSdkInt() >= 11 && getState() == STATE_WORKING &&
                    (getPhase() == PHASE_CONVERT || getPhase() == PHASE_DOWNLOAD);

            views.setViewVisibility(AppResources.IdRes.btn_cancel,
                    withCancel ? View.VISIBLE : View.GONE);

            if (text != null) {
                views.setTextViewText(AppResources.IdRes.title, text);
            }

            boolean hasProgressBar = progress >= 0;
            views.setViewVisibility(AppResources.IdRes.progress,
                    hasProgressBar ? View.VISIBLE : View.GONE);

            // The bar is set to indeterminate only when it is hidden anyway.
            views.setProgressBar(AppResources.IdRes.progress,
                    max,
                    progress,
                    !hasProgressBar);
        }

        private void onError(int id) {
            String msg = getString(id);
            onError(msg);
        }

        /**
         * Clients receive errorMessage with the file name already filled in, while showStatusText
         * formats the raw msg again for the title. setFailed runs first so the update hides the
         * cancel button and the finally block of convertDocument skips onFinish.
         */
        private void onError(String msg) {
            errorMessage = String.format(msg, fileName);
            setFailed();

            mNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;
            mNotification.icon = android.R.drawable.stat_sys_warning;
            mNotification.contentView.setImageViewResource(AppResources.IdRes.icon,
                    android.R.drawable.stat_sys_warning);

            showStatusText(msg);
        }


        /**
         * Runs the whole job and always ends in the finally block, which releases resources and
         * chooses the final report. A canceled task loses its notification, a canceled or failed
         * task loses its result file, and any task that did not fail goes through onFinish.
         */
        private void convertDocument(String url) {
            File resultFile = null;

            // A full Wi-Fi lock keeps the radio up through upload, polling and download, and
            // finally releases it.
            WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "PDFConverterService");

            wifiLock.acquire();

            HttpClient httpClient = new DefaultHttpClient();
            final HttpPost httpPost = new HttpPost(url);

            try {
                // Returning here still passes through finally, which reports the cancel.
                if (isCanceled())
                    return;

                MultipartUploadEntity entity = new MultipartUploadEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);
                // While the phase is still TRANSFER, the bar shows the bytes sent against the
                // entity's total length.
                entity.setProgressListener(new ProgressListener2() {

                    @Override
                    public void onProgress(long current) {

                        updateProgress(null, current, entity.getContentLength());
                    }
                });

                // The format code comes from the output path's extension, so the server converts
                // to the type the caller asked for.
                entity.addPart("output_format", new StringBody(String.valueOf(getOutputFormatCode
                        (outputUri.getPath()))));
                entity.addPart("uploaded_file", new FileBody(uploadedFile));

                httpPost.setEntity(entity);

                HttpResponse response = httpClient.execute(httpPost);

                // poll for reply status
                String contentType = response.getFirstHeader("Content-Type").getValue();
                String jobId = null;

                ResponseParser.ParsedResponse data = null;

                // An XML reply means the server accepted a job. The phase moves to CONVERT, and
                // the job id taken from the first parse is reused for every poll. An octet-stream
                // reply skips polling and goes straight to download.
                if (contentType.equals("application/xml")) {
                    setPhase(PHASE_CONVERT);
                    showStatusText(getString(AppResources.StringIds.exporttopdf_dialog_text));

                    data = parseResponse(response);
                    jobId = data.jobId;
                }

                // states 0 and 1 mean the job is still running on the server
                while ("application/xml".equals(contentType)
                        && (data.state == 0 || data.state == 1)) {
                    // Cancel is checked before each wait, so polling runs at about one GET per
                    // second plus request time.
                    if (isCanceled())
                        return;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "submitTask " + e.toString());
                    }

                    // The poll URL is SERVICE_URL, a separator and the job id; on Android,
                    // File.separator is "/".
                    final HttpGet httpGet = new HttpGet(SERVICE_URL +
                            File.separator + jobId);

                    response = httpClient.execute(httpGet);

                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException();
                    }

                    // If the reply switches to another content type, the loop condition ends the
                    // loop and data keeps the last parsed state.
                    contentType = response.getFirstHeader("Content-Type").getValue();

                    if (contentType.equals("application/xml")) {
                        data = parseResponse(response);
                    }

                }

                // state 3 means the conversion failed on the server
                if (data != null && data.state == 3) {
                    throw new PdfConvertFailedException();
                }

                // Only octet-stream replies are saved. A file URI is written in place, and any
                // other scheme goes through a temp file and copyToOutput.
                if ("application/octet-stream".equals(contentType)) {
                    boolean tryDirectAccess = outputUri.getScheme().equals("file");

                    String outFileName = FileUtils.getFileName(outputUri.getPath());

                    if (tryDirectAccess) {
                        resultFile = new File(outputUri.getPath());
                    } else {
                        resultFile = tempFileManager.createTempFile(outFileName);
                    }

                    downloadResult(response, resultFile);

                    // The copy is skipped when a cancel cut the download short, and finally then
                    // deletes the temp file.
                    if (!tryDirectAccess && !isCanceled()) {
                        copyToOutput(resultFile);
                    }
                }
            } catch (IllegalStateException e2) {
                Log.d(TAG, "handleMessage " + e2.toString());
                // Failures other than I/O report only the generic failure text.
                onError(getExportFailedMessageId());
            } catch (IOException e1) {
                Log.d(TAG, "handleMessage " + e1.toString());
                // I/O failures, including non-200 replies, add the network-error string to the
                // generic failure text.
                onError(getString(getExportFailedMessageId()) + " " +
                        getString(AppResources.StringIds.network_exception));
            } catch (XmlPullParserException e1) {
                Log.d(TAG, "handleMessage " + e1.toString());
                onError(getExportFailedMessageId());
            } catch (PdfConvertFailedException e3) {
                Log.d(TAG, "handleMessage " + e3.toString());
                onError(getExportFailedMessageId());
            } finally {
                if (wifiLock != null) {
                    wifiLock.release();
                }

                // Shutting down the connection manager closes any connection still held, including
                // one left unread after an early return.
                httpClient.getConnectionManager().shutdown();

                if (isCanceled()) {
                    // onFinish below still runs for a canceled task and posts the canceled text
                    // again under the same id.
                    notificationManager.cancel(notificationId);
                }

                if (isCanceled() || isFailed()) {
                    if (resultFile != null) {
                        resultFile.delete();
                    }
                }
                if (!isFailed()) {
                    onFinish();
                }
            }
        }

        /**
         * A non-200 status becomes an IOException, so the caller reports a network error.
         * ResponseParser reads the job id and the state from the XML body.
         */
        private ResponseParser.ParsedResponse parseResponse(HttpResponse response) throws
                IllegalStateException, IOException, XmlPullParserException {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException();
            }

            ResponseParser parser = new ResponseParser();

            ResponseParser.ParsedResponse data = parser.parse(response.getEntity().getContent());

            return data;
        }

        /**
         * Streams the body to resultFile in 8 KiB chunks. With full reads, progress is posted
         * again only after more than 100000 new bytes, that is after 13 chunks or 106496 bytes,
         * and once more after the loop. Read and write failures are rethrown as NetworkException.
         */
        private void downloadResult(HttpResponse response, File resultFile) throws IOException {
            setPhase(PHASE_DOWNLOAD);

            final long totalLenght = response.getEntity().getContentLength();

            final long[] notifiedProgress = {0};

            updateProgress(getString(AppResources.StringIds.downloading_online_document), 0,
                    totalLenght);

            InputStream in = null;
            OutputStream out = null;
            try {
                final byte data[] = new byte[8 * 1024];
                long total = 0;
                int count;
                try {
                    in = new BufferedInputStream(response.getEntity().getContent());
                    out = new FileOutputStream(resultFile);
                    while ((count = in.read(data)) != -1) {
                        // Returning here leaves a partial file; the finally block closes the
                        // streams and convertDocument deletes the file.
                        if (isCanceled())
                            return;

                        total += count;
                        out.write(data, 0, count);

                        if (total - notifiedProgress[0] > 100000) {
                            notifiedProgress[0] = total;
                            updateProgress(null, total, totalLenght);
                        }
                    }
                } catch (IOException e) {
                    throw new NetworkException(e);
                }
                updateProgress(null, total, totalLenght);

                if (isCanceled()) {
                    return;
                }
            } finally {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
        }

        /**
         * Copies the temp result to outputUri through the content resolver. The nested finally
         * blocks close the output and then the input, whatever happens.
         */
        private void copyToOutput(File source) throws IOException {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = getContentResolver().openOutputStream(outputUri);
                try {
                    final byte buf[] = new byte[8 * 1024];
                    int count;
                    while ((count = in.read(buf)) != -1) {
                        out.write(buf, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        /**
         * Reached on success and on cancel alike. FLAG_AUTO_CANCEL lets a tap dismiss the
         * notification. The state becomes FINISHED before the status text is shown, so the last
         * update hides the cancel button and tells the client the task is done.
         */
        private void onFinish() {
            mNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            if (!isCanceled()) {
                setState(STATE_FINISHED);

                // When createViewIntent returns null, the content intent stays the empty one set
                // up at the start.
                Intent intent = FileOpenIntents.createViewIntent(outputUri,
                        FileUtils.getFileExtension(outputUri.getPath()), getBaseContext(), false);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mNotification.contentIntent = PendingIntent.getActivity(PDFConverterService.this, 0, intent,
                            PendingIntent
                                    .FLAG_UPDATE_CURRENT);
                }
            }

            String text;

            if (isCanceled()) {
                mNotification.icon = android.R.drawable.stat_sys_warning;
                mNotification.contentView.setImageViewResource(AppResources.IdRes.icon,
                        android.R.drawable.stat_sys_warning);
                text = getString(AppResources.StringIds.msg_pdfexport_canceled);
            } else {
                mNotification.icon = android.R.drawable.stat_sys_download_done;
                text = getString(AppResources.StringIds.msg_pdfexport_done);
            }

            showStatusText(text);
        }

        /**
         * sendUpdate passes the phase as the first argument, and UpdateInfo stores it as its
         * phase.
         */
        private UpdateInfo createUpdateInfo(int state, String fileName, int progress, int max,
                                            Uri
                                                    uri, String errorMessage) {
            return new UpdateInfo(state, fileName, progress, max, uri, errorMessage);
        }

        /**
         * msg.what carries the task state, the bundle holds an UpdateInfo under "updateInfo", and
         * replyTo is the service messenger. Locking shared with setReplyMessenger keeps an
         * unregister from swapping the messenger during a send. A RemoteException is only logged.
         */
        private synchronized void sendUpdate(int msgId, int phase, String fileName,
                                             int progress, int max, Uri uri, String errorMessage) {
            try {
                if (replyMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = msgId;
                    Bundle data = new Bundle();
                    data.putParcelable("updateInfo", createUpdateInfo(phase, fileName, progress,
                            max, uri, errorMessage));
                    msg.setData(data);
                    msg.replyTo = messenger;
                    replyMessenger.send(msg);
                }
            } catch (RemoteException ex) {
                Log.e(TAG, ex.toString());
            }
        }

    }


    public static final String TAG = "PDFConverterService";

    /**
     * Also the offset added to the start id to form notification ids. run subtracts the literal
     * 100, so the two must stay equal.
     */
    private static final int MSG_CONVERT_FILE = 100;

    private static final int MSG_REGISTER_MESSENGER = 101;
    private static final int MSG_CANCEL_NOTIFICATION = 102;

    /**
     * STATE_ values share a number range with the MSG_ ids, and appear as msg.what only in replies
     * sent to clients.
     */
    private static final int STATE_WORKING = 103;
    private static final int STATE_FAILED = 104;
    private static final int STATE_USER_CANCEL = 105;
    private static final int STATE_FINISHED = 106;
    private static final int MSG_UNREGISTER_MESSENGER = 107;
    private static final String MESSAGE_KEY_ORIGINAL_PATH = "uploadedFileOriginalPath";
    private static final String INTENT_ACTION_CANCEL_NOTIFICATION = "cancelNotification";
    private static final String INTENT_ACTION_START_EXPORT = "startExport";

    private static final int PHASE_TRANSFER = 201;

    private static final int PHASE_CONVERT = 202;
    private static final int PHASE_DOWNLOAD = 203;

    /**
     * Indexed in parallel with outputExtensions, with one extra trailing entry that is used when
     * no extension matches.
     */
    public static final int[] outputFormatCodes = {0, 4, 8, 9};

    public static final String[] outputExtensions = {".doc", ".xls", ".epub"};

    /**
     * At most three conversions run at once. Further tasks wait in the queue, with their uploading
     * notification already shown by the constructor.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Keyed by the source file's original path, so register, unregister and cancel requests find a
     * task by that path.
     */
    private Map<String, ConvertTask> tasks = new HashMap<String, ConvertTask>();

    private ServiceHandler serviceHandler;
    private NotificationManager notificationManager;
    private Messenger messenger;
    /**
     * Stays null until an intent carrying the TEMP_PATH extra arrives.
     */
    private TempFileManager tempFileManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Intents and bound clients both feed this single background thread, so messages are
        // handled one at a time.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceHandler = new ServiceHandler(thread.getLooper());

        // The same Messenger serves onBind and the replyTo field of outgoing updates.
        messenger = new Messenger(serviceHandler);

        notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context
                        .NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        return handleCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        handleCommand(intent, intent != null ? intent.getFlags() : 0, startId);
    }

    /**
     * Turns each non-null intent into one handler message. For startExport, arg1 is startId + 100
     * and the output location is the intent's data. Any other action still sends a message with
     * what 0, which the handler ignores. START_STICKY restarts the service after it is killed, and
     * such a restart can deliver a null intent, which is skipped.
     */
    private int handleCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "handleCommand " + startId);
        if (intent != null) {
            if (tempFileManager == null) {
                String tempPath = intent.getStringExtra("com.fenlerel.office.TEMP_PATH");
                if (tempPath != null) {
                    tempFileManager = TempFileFactory.getTempFileManager(tempPath);
                }
            }

            Message msg = serviceHandler.obtainMessage();

            String action = intent.getAction();

            if (INTENT_ACTION_START_EXPORT.equals(action)) {
                msg.what = MSG_CONVERT_FILE;
                msg.arg1 = startId + MSG_CONVERT_FILE;

                Bundle b = new Bundle();
                File uploadedFile = getUploadedFile(intent);
                b.putSerializable("uploaded_file", uploadedFile);
                b.putString(MESSAGE_KEY_ORIGINAL_PATH, intent.getStringExtra
                        (MESSAGE_KEY_ORIGINAL_PATH));
                // A startExport intent must carry data; its string form is parsed again into
                // outputUri by ConvertTask.
                b.putString("outFile", intent.getData().toString());
                msg.setData(b);
            } else if (INTENT_ACTION_CANCEL_NOTIFICATION.equals(action)) {
                msg.what = MSG_CANCEL_NOTIFICATION;

                Bundle b = new Bundle();
                b.putString(MESSAGE_KEY_ORIGINAL_PATH, intent.getStringExtra(MESSAGE_KEY_ORIGINAL_PATH));
                msg.setData(b);
            }
            serviceHandler.sendMessage(msg);
        }

        return START_STICKY;
    }

    /**
     * Bound clients send messages to the same handler, for example MSG_REGISTER_MESSENGER with the
     * original path and a replyTo.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private synchronized ConvertTask getTask(String originalPath) {
        return tasks.get(originalPath);
    }

    private synchronized void putTask(String originalPath, ConvertTask task) {
        tasks.put(originalPath, task);
    }

    private synchronized void removeTask(String originalPath) {
        tasks.remove(originalPath);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int msgId = msg.what;
            Bundle data = msg.getData();
            // The class loader is set before any get call so that app classes stored in the bundle
            // can be unparcelled.
            data.setClassLoader(UpdateInfo.class.getClassLoader());

            switch (msgId) {
                case MSG_CONVERT_FILE: {

                    final File uploadedFile = (File) data.getSerializable("uploaded_file");
                    final String uploadedFileOriginalPath = data.getString(MESSAGE_KEY_ORIGINAL_PATH);
                    final String outFile = data.getString("outFile");

                    ConvertTask task = new ConvertTask(msg.arg1, uploadedFile,
                            uploadedFileOriginalPath, outFile);
                    // A second request for the same path replaces the entry, so later register and
                    // cancel messages reach only the newest task for that path.
                    putTask(uploadedFileOriginalPath, task);
                    executor.execute(task);

                    break;
                }
                case MSG_REGISTER_MESSENGER: {
                    final String originalPath = data.getString(MESSAGE_KEY_ORIGINAL_PATH);
                    ConvertTask task = getTask(originalPath);
                    if (task != null) {
                        task.setReplyMessenger(msg.replyTo);
                        task.sendCurrentUpdate();
                    }

                    break;
                }
                case MSG_UNREGISTER_MESSENGER: {
                    final String originalPath = data.getString(MESSAGE_KEY_ORIGINAL_PATH);
                    ConvertTask task = getTask(originalPath);
                    if (task != null) {
                        task.setReplyMessenger(null);
                    }
                    break;
                }
                case MSG_CANCEL_NOTIFICATION: {
                    final String originalPath = data.getString(MESSAGE_KEY_ORIGINAL_PATH);
                    ConvertTask task = getTask(originalPath);
                    if (task != null) {
                        // Only marks the task; the worker thread sees the mark at its next check.
                        task.cancel();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Quits the handler looper and calls shutdownNow to interrupt the worker threads. An interrupt
     * during a poll wait is only logged, because the loop stops only on cancel or server state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceHandler != null) {
            serviceHandler.getLooper().quit();
        }

        if (executor != null) {
            executor.shutdownNow();
        }

    }

    /**
     * For example, a path ending in "report.xls" gives code 4 when getExtension returns "xls".
     */
    private int getOutputFormatCode(String path) {
        // the extensions of outputExtensions start with the dot
        String ext = "." + FileUtils.getExtension(path);
        return getFormatCodeForExtension(ext);
    }

    private File getUploadedFile(Intent intent) {
        return (File) intent.getSerializableExtra("uploaded_file");
    }

    /**
     * Every failure path uses this one string; the I/O case adds a second string after it.
     */
    private int getExportFailedMessageId() {
        return AppResources.StringIds.msg_pdfexport_failed;
    }

    /**
     * Linear search that stops at the first match. With no match, i ends at
     * outputExtensions.length, which is 3, and picks the trailing code 9. So ".doc" gives 0, and
     * an unlisted extension such as ".pdf" gives 9.
     */
    private int getFormatCodeForExtension(String ext) {
        int len = outputExtensions.length;

        int i;
        for (i = 0; i < len; i++) {
            if (outputExtensions[i].equals(ext)) {
                break;
            }
        }

        return outputFormatCodes[i];
    }

}
