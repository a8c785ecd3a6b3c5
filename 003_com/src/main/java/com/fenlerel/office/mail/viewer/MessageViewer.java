/*
 * Activity that shows an email in a WebView with Reply, Forward and Edit buttons. onCreate sets
 * either a blank placeholder, for text/plain input, or the message layout, then opens the intent's
 * data URI. onDocumentOpened starts a MessageRenderTask, which calls back setMessage and
 * refreshView from its background thread. Button clicks start an AttachmentOpenTask with the
 * matching opener, which drives dialog 2000 through showProgress and hideProgress. Saving an
 * attachment launches a file browser for result and keeps the attachment in pendingAttachment
 * until that result arrives.
 */
package com.fenlerel.office.mail.viewer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.DialogFactory;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.HelpLinks;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.mail.data.MailAttachment;
import com.fenlerel.office.mail.data.MailMessage;
import com.fenlerel.office.mail.viewer.openers.EditOpener;
import com.fenlerel.office.mail.viewer.openers.ForwardOpener;
import com.fenlerel.office.mail.viewer.openers.ReplyOpener;
import com.fenlerel.office.ui.DocumentInfo;
import com.fenlerel.office.ui.FileOpenActivity;
import com.fenlerel.office.ui.FileOpenTask;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.Serializable;

public class MessageViewer extends FileOpenActivity implements View.OnClickListener
{
  private MessageWebClient webClient;
  private MailMessage message;
  /**
   * These two hold the message and cancel listener that onPrepareDialog applies each time dialog
   * 2000 is shown; showProgress sets them just before showDialog.
   */
  private CharSequence progressMessage;
  private DialogInterface.OnCancelListener cancelListener;
  /**
   * Set by saveAttachment and cleared when the request-2000 result comes back, whether or not it
   * was OK.
   */
  private MailAttachment pendingAttachment;

  private Button getReplyButton()
  {
    return (Button) findViewById(AppResources.AppViewIds.reply);
  }

  private Button getForwardButton()
  {
    return (Button) findViewById(AppResources.AppViewIds.forward);
  }

  private Button getEditButton()
  {
    return (Button) findViewById(AppResources.AppViewIds.edit);
  }

  private boolean restoreInstanceState(Bundle inState)
  {
    return false;
  }

  private void loadFromIntent()
  {
    Intent intent = getIntent();
    // With no intent or no data URI, nothing is opened.
    Uri uri = intent == null ? null : intent.getData();
    if (uri != null)
    {
      String originalUri = intent.getStringExtra(OriginalUriKeys.getOriginalUriKey(this));
      openDocument(uri, originalUri, tempFiles);
    }
  }

  private void showHtmlView()
  {
    setContentView(AppResources.AppLayouts.message_viewer);

    WebView webView = (WebView) findViewById(AppResources.AppViewIds.message_view);
    webView.setWebViewClient(webClient);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    // Built-in zoom controls are enabled only on screens that are not large.
    webView.getSettings().setBuiltInZoomControls(
      !VersionCompatibilityUtils.isLargeScreen(this));
    webView.getSettings().setJavaScriptEnabled(false);
    // Matches the body background that MessageRenderTask writes into the page.
    webView.setBackgroundColor(0xFFDAE2E5);

    getReplyButton().setOnClickListener(this);
    getForwardButton().setOnClickListener(this);
    getEditButton().setOnClickListener(this);
  }

  MailMessage getMessage()
  {
    return message;
  }

  /**
   * Called from the render task's background thread, so the view work is posted. For text/plain
   * input the message layout replaces the onCreate placeholder only now, before the buttons it
   * contains are looked up and enabled.
   */
  void setMessage(MailMessage value)
  {
    message = value;

    FileOpenTask task = new FileOpenTask(this)
    {
      @Override
      protected void doWork()
      {
        if ("text/plain".equals(getMimeType2()))
          showHtmlView();

        getReplyButton().setEnabled(true);
        getForwardButton().setEnabled(true);
        getEditButton().setEnabled(true);
      }
    };

    task.postToUiThread();
  }

  DocumentInfo getDocumentInfo()
  {
    return savedDocument;
  }

  void refreshView()
  {
    webClient.refreshView();
  }

  /**
   * Tasks treat a destroyed activity as cancelled.
   */
  boolean isCancelled()
  {
    return isDestroyed();
  }

  public String getAttachmentUri(MailAttachment attachment)
  {
    return webClient.getAttachmentUri(attachment);
  }

  void saveAttachment(MailAttachment attachment)
  {
    String name = attachment.getName();
    String extension = null;

    // Splits the name at the last dot only when that dot is neither first nor last.
    // "report.final.pdf" gives "report.final" and "pdf", while ".profile" and "notes." keep no
    // extension. A null or empty name becomes the default attachment name.
    if (name != null && name.length() > 0)
    {
      int index = name.lastIndexOf('.');
      if (index > 0 && index < name.length() - 1)
      {
        extension = name.substring(index + 1);
        name = name.substring(0, index);
      }
    }
    else
    {
      name = getString(AppResources.AppStrings.attachment_default_name);
    }

    Intent intent = new Intent(this, FileBrowser.class);
    intent.putExtra("name", name);
    intent.putExtra("extension", extension);
    // The document's directory is offered as the start path only when the document is not
    // read-only.
    if (!savedDocument._readOnly)
      intent.putExtra("path", savedDocument._dirUri);

    intent.putExtra("com.fenlerel.office.fb.controler_type", 1);
    pendingAttachment = attachment;
    startActivityForResult(intent, 2000);
  }

  void showProgress(CharSequence message, DialogInterface.OnCancelListener cancelListener)
  {
    this.progressMessage = message;
    this.cancelListener = cancelListener;

    // Dialog id 2000 is a managed dialog, separate from activity request code 2000; onCreateDialog
    // builds it as indeterminate and cancelable.
    showDialog(2000);
  }

  void hideProgress()
  {
    dismissDialog(2000);
  }

  @Override
  public void onUiRefresh()
  {
    String fullName = savedDocument.getFullName();
    if (fullName != null && fullName.length() > 0)
      setTitle(String.format(getString(AppResources.AppStrings.message_title_format), fullName));
  }

  @Override
  public void onUriLoaded(Uri uri)
  {
    onDocumentOpened(uri, null, uri.getLastPathSegment(), uri);
  }

  @Override
  public void onDocumentOpened(Uri uri, String filePath, String mimeType, Uri originalUri)
  {
    // The .eml importer type is set before the render task starts.
    savedDocument._importerFileType = ".eml";
    new MessageRenderTask(this, filePath);
  }

  @Override
  protected void onFileReady(File file)
  {
  }

  @Override
  protected boolean isExitSuppressed()
  {
    return true;
  }

  @Override
  protected void onDocumentPathSet(String path)
  {
  }

  @Override
  protected void setNavigationVisible(boolean visible)
  {
    // Any change to navigation visibility closes the viewer with its result.
    finishWithResult();
  }

  @Override
  protected void openFileInEditor(File path, String viewedTempFileName, String originalFilename)
  {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 2000: {
        if (resultCode == RESULT_OK)
        {
          // data is read only on RESULT_OK; the save runs in AttachmentSaveTask with the
          // attachment remembered by saveAttachment.
          Uri destinationUri = data.getData();
          new AttachmentSaveTask(this, pendingAttachment, destinationUri);
        }

        pendingAttachment = null;

        break;
      }

      case 2001: {
        // Reached when the activity that MessageRenderTask opened for a failed text/plain check
        // returns; the viewer then closes too.
        finish();
        break;
      }

      default: {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public void onClick(View view)
  {
    if (view == getReplyButton())
      new AttachmentOpenTask(this, new ReplyOpener());
    else if (view == getForwardButton())
      new AttachmentOpenTask(this, new ForwardOpener());
    else if (view == getEditButton())
      new AttachmentOpenTask(this, new EditOpener());
    else
      assert false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_PROGRESS);

    // Created before showHtmlView, which attaches it to the WebView.
    webClient = new MessageWebClient(this);

    // text/plain input gets a transparent placeholder until setMessage shows the message layout.
    if ("text/plain".equals(getMimeType2()))
    {
      View view = new View(this);
      view.setBackgroundColor(Color.TRANSPARENT);
      setContentView(view);
    }
    else
      showHtmlView();

    // Created before loadFromIntent, which passes tempFiles to openDocument.
    tempFiles = TempFileFactory.createTempFileManager(this, getIntent().getData().getPath(), false);
    // restoreInstanceState returns false, so loadFromIntent runs on every creation, with or
    // without saved state.
    boolean restored = savedInstanceState != null && restoreInstanceState(savedInstanceState);
    if (!restored)
      loadFromIntent();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result;
    switch (id)
    {
      case 2000: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        // Cancelling calls the listener passed to showProgress, which onPrepareDialog attaches.
        progress.setCancelable(true);
        result = progress;
        break;
      }

      default: {
        result = super.onCreateDialog(id);
      }
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(AppResources.AppMenus.message_viewer, menu);
    return true;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    switch (id)
    {
      case 2000: {
        ProgressDialog progressDialog = (ProgressDialog) dialog;
        progressDialog.setMessage(progressMessage);
        progressDialog.setOnCancelListener(cancelListener);
        break;
      }

      default: {
        super.onPrepareDialog(id, dialog);
      }
    }
  }

  @Override
  protected void onDestroy()
  {
    // Detaches the client and click listeners and drops held references before the base teardown.
    // Each view can be null while the text/plain placeholder is still the content view.
    WebView web = (WebView) findViewById(AppResources.AppViewIds.message_view);
    if (web != null)
      web.setWebViewClient(null);
    webClient = null;

    Button button = getReplyButton();
    if (button != null)
      button.setOnClickListener(null);

    button = getForwardButton();
    if (button != null)
      button.setOnClickListener(null);

    button = getEditButton();
    if (button != null)
      button.setOnClickListener(null);

    message = null;
    pendingAttachment = null;
    cancelListener = null;

    super.onDestroy();
  }

  @Override
  protected int getSaveOptionCount()
  {
    return 0;
  }

  @Override
  protected String[] getSaveOptionLabels()
  {
    return null;
  }

  @Override
  protected Serializable createRecentState()
  {
    return null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == AppResources.AppViewIds.about)
      DialogFactory.createDialog(this).show();
    else if (item.getItemId() == AppResources.AppViewIds.help)
      startActivity(HelpLinks.createHelpIntent(this, "EmailReader.html"));

    // Returns false even after handling about or help.
    return false;
  }

  TempFileManager getTempFileHandle()
  {
    return tempFiles;
  }

  @Override
  protected void openUriInEditor(Uri uri, boolean ignoreTemp)
  {

  }
}
