/*
 * Shows the progress of an HTTP or HTTPS download that it hands to a background service, and
 * finishes when the service reports the download done. onCreate picks the destination file, sets
 * up the views and registers a controller for progress callbacks, then handleIntent starts the
 * service; onDestroy unregisters the controller. The cancel button only broadcasts a cancel
 * request, and the screen closes on the later finish callback.
 */
package com.fenlerel.office;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.office.exceptions.ExceptionHandledActivity;
import com.fenlerel.services.HttpDownloadController;
import com.fenlerel.services.HttpDownloadService;
import com.fenlerel.util.FileUtils;

import java.io.File;

public class DownloadActivity extends ExceptionHandledActivity implements View.OnClickListener, HttpDownloadController.DownloadProgressListener
{
    private File destFile;
    private HttpDownloadController downloadService;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.download_progress_layout);

        Uri uri = getIntent().getData();
        String fileName = FileUtils.getFileName(uri.getPath());

        String expectedContentType = getIntent().getStringExtra("expected_content_type");

        // An APK download always goes to a fixed temp.apk in the download directory and leaves the
        // name and icon views as laid out; any other download is saved under the file name from
        // its URI, which is also shown with a matching icon.
        if (expectedContentType != null && "APK".compareTo(expectedContentType) == 0)
        {
            destFile = FileUtils.getFile(HttpDownloadService.downloadDirectory.getPath() + File.separator + "temp.apk");
        }
        else
        {
            int iconId = FileUtils.getFileIconResource(FileUtils.getFileExtension(fileName));

            TextView downloading = (TextView)findViewById(AppResources.IdRes.overall_progress_text);
            downloading.setText(fileName);

            ImageView icon = (ImageView)findViewById(AppResources.IdRes.file_type_icon);
            icon.setImageResource(iconId);
            destFile = FileUtils.getFile(HttpDownloadService.downloadDirectory.getPath() + File.separator + fileName);
        }

        ProgressBar progressBar = getProgressBar();
        // The bar stays indeterminate until onProgress receives a known total.
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        findViewById(AppResources.IdRes.download_cancel).setOnClickListener(this);

        downloadService = new HttpDownloadController(this, this);
        downloadService.register();

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent (Intent intent)
    {
        super.onNewIntent(intent);
        // destFile is set only in onCreate, so a download started by a new intent is saved to the
        // same file as the first one.
        handleIntent(intent);
    }

    private ProgressBar getProgressBar()
    {
        return (ProgressBar)findViewById(AppResources.IdRes.download_progress);
    }

    private TextView getProgressPercentsView()
    {
        return (TextView)findViewById(AppResources.IdRes.progress_percents);
    }

    @Override
    protected void onDestroy ( )
    {
        super.onDestroy();

        if(downloadService != null)
        {
            downloadService.unregister();
        }
    }

    private void handleIntent(Intent intent)
    {
        Uri uri = intent.getData();
        // Only http and https URIs, in any letter case, start a download; any other scheme or
        // missing data is ignored.
        if (uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())))
        {
            startDownload(intent);
        }
    }

    private void startDownload(Intent intent)
    {
        Intent i = new Intent(this, HttpDownloadService.class);
        i.setData(intent.getData());
        i.putExtra("actionMode", 1);
        // The service receives the target as a serializable File extra, and the actionMode value
        // is passed as the fixed 1.
        i.putExtra("dstFile", destFile);
        startService(i);
    }

    @Override
    public File getDownloadFile()
    {
        return null;
    }

    @Override
    public String getDownloadName()
    {
        return null;
    }

    private void sendCancelBroadcast() {
        sendBroadcast(new Intent("com.fenlerel.services.CancelReceiver.cancel"));
    }

    @Override
    public void onFileNameChanged(String fileName) {
        fileName = FileUtils.getFileName(fileName);
        int iconId = FileUtils.getFileIconResource(FileUtils.getFileExtension(fileName));
        ((TextView)findViewById(AppResources.IdRes.overall_progress_text)).setText(fileName);
        ((ImageView)findViewById(AppResources.IdRes.file_type_icon)).setImageResource(iconId);
    }

    @Override
    public void onProgress(int percent, int max) {
        // A max of -1 means the total size is unknown; percent then carries a byte count shown
        // through formatSize, and the bar is left indeterminate.
        boolean indeterminate = max == -1;
        if(!indeterminate){
            ProgressBar progressBar = getProgressBar();
            progressBar.setIndeterminate(indeterminate);
            // The float cast avoids integer division: 512 of 2048 gives 0.25, times 100 is 25,
            // shown as "25 %".
            percent = (int)((float) percent / max * 100);

            progressBar.setProgress(percent);
            getProgressPercentsView().setText(String.valueOf(percent) + " %");
        } else {
            getProgressPercentsView().setText(FileUtils.formatSize(percent));
        }
    }

    @Override
    public void onDownloadFinished() {
        finish();
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == AppResources.IdRes.download_cancel)
        {
            // Only requests cancellation; the activity closes when onDownloadFinished is called.
            sendCancelBroadcast();
        }
    }
}
