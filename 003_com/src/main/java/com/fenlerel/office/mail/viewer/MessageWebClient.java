package com.fenlerel.office.mail.viewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlerel.office.mail.data.MailAttachment;
import com.fenlerel.office.mail.data.MailMessage;
import com.fenlerel.office.mail.provider.AttachmentProvider;
import com.fenlerel.office.mail.provider.AttachmentUris;
import com.fenlerel.office.ui.FileOpenTask;

/**
 * Handles the links of the rendered message: an attachment link opens the attachment in an app
 * that views its type, or offers to save it when there is none; other links (mailto, web) go to
 * the apps that handle them.
 */
final class MessageWebClient extends WebViewClient
{
  private final MessageViewer viewer;

  MessageWebClient(MessageViewer viewer)
  {
    this.viewer = viewer;
  }

  String getAttachmentUri(MailAttachment attachment)
  {
    return AttachmentProvider.buildAttachmentUri(attachment);
  }

  /**
   * Updates the title once a message has been rendered.
   */
  void refreshView()
  {
    FileOpenTask task = new FileOpenTask(viewer)
    {
      @Override
      protected void doWork()
      {
        viewer.onUiRefresh();
      }
    };
    task.postToUiThread();
  }

  private MailAttachment findAttachment(Uri uri)
  {
    MailMessage message = viewer.getMessage();
    if (message == null || !"content".equals(uri.getScheme()) || uri.getPathSegments().size() < 2)
      return null;
    if (!AttachmentUris.getMessageUri(uri).equals(message.getUri()))
      return null;
    return message.getAttachment(AttachmentUris.getIndex(uri));
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    Uri uri = Uri.parse(url);
    MailAttachment attachment = findAttachment(uri);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    if (attachment != null)
    {
      intent.setDataAndType(uri, viewer.getContentResolver().getType(uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    else
      intent.setData(uri);

    try
    {
      viewer.startActivity(intent);
    }
    catch (ActivityNotFoundException e)
    {
      if (attachment != null)
        viewer.saveAttachment(attachment);
    }
    return true;
  }
}
