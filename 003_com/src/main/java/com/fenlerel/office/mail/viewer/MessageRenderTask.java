/*
 * Builds an HTML page for an email message on a background thread and shows it in the viewer's
 * WebView. doInBackground fetches the data file through AttachmentStorage and loads the
 * MailMessage. It writes header tables into the shared StringBuilder and lets BodyRenderer append
 * the body, then posts loadDataWithBaseURL to the UI thread. Progress-bar changes are posted
 * through FileOpenTask: the bar is shown at construction and hidden in a finally block. Input
 * opened as text/plain that fails the message check is handed to another activity instead.
 */
package com.fenlerel.office.mail.viewer;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.fenlerel.ActivityClasses;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.mail.store.AttachmentStorage;
import com.fenlerel.office.mail.store.MailStore;
import com.fenlerel.office.mail.data.MailMessage;
import com.fenlerel.office.mail.viewer.body.BodyRenderer;
import com.fenlerel.office.ui.DocumentInfo;
import com.fenlerel.office.ui.FileOpenTask;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

final class MessageRenderTask extends ViewerTask
{
  private MailMessage message;
  /**
   * Holds the whole page. It is appended to only on the background thread, and the step that
   * loadHtml posts reads it after every append is done.
   */
  private StringBuilder html = new StringBuilder();

  MessageRenderTask(MessageViewer viewer, String filePath)
  {
    super(viewer);

    FileOpenTask task = new FileOpenTask(viewer)
    {
      @Override
      protected void doWork()
      {
        getViewer().setProgressIndeterminate(true);
        getViewer().setProgressBarVisibility(true);
      }
    };

    task.postToUiThread();

    start();
  }

  private String getSubject()
  {
    // Returns the HTML-escaped subject, or null for a null or empty subject so that the caller
    // leaves the cell empty.
    CharSequence subject = message.getSubject();
    if (subject != null && subject.length() > 0)
      return TextUtils.htmlEncode(subject.toString());
    else
      return null;
  }

  private String getBodyText()
  {
    // The message preview serves as the body text row; the same null or empty rule applies, and a
    // null result drops the row entirely.
    CharSequence bodyText = message.getPreview();
    if (bodyText != null && bodyText.length() > 0)
      return TextUtils.htmlEncode(bodyText.toString());
    else
      return null;
  }

  private void appendAddresses(List<com.fenlerel.office.mail.data.MailAddress> list)
  {
    boolean nameOnly = false;

    // A single entry without an address shows only its name, with no link. In every other case all
    // entries with an address become mailto links, and the others show only their name.
    if (list.size() == 1)
    {
      com.fenlerel.office.mail.data.MailAddress entry = list.get(0);
      if (entry.getAddress() == null)
      {
        nameOnly = true;

        CharSequence name = entry.getName();
        if (name != null && name.length() > 0)
          html.append(TextUtils.htmlEncode(name.toString()));
      }
    }

    if (!nameOnly)
      appendAddressLinks(list);
  }

  private void appendAddressLinks(List<com.fenlerel.office.mail.data.MailAddress> list)
  {
    ListIterator<com.fenlerel.office.mail.data.MailAddress> iterator = list.listIterator();
    while (iterator.hasNext())
    {
      // hasPrevious is true after the first next(), so the separator goes before every entry but
      // the first, including entries that show only a name.
      if (iterator.hasPrevious())
        html.append(", ");

      com.fenlerel.office.mail.data.MailAddress entry = iterator.next();
      CharSequence name = entry.getName();
      CharSequence address = entry.getAddress();
      if (address == null)
      {
        if (name != null && name.length() > 0)
          html.append(TextUtils.htmlEncode(name.toString()));
        continue;
      }
      String plain;
      if (name == null)
        plain = address.toString();
      else
      {
        StringBuilder builder = new StringBuilder(name.length() + address.length() + 3);
        builder.append(name).append(" <").append(address).append('>');
        plain = builder.toString();
      }

      // The mailto target holds the full escaped plain form, including any name, not just the
      // address.
      html.append("<a href=\"mailto:")
        .append(TextUtils.htmlEncode(plain))
        .append("\" style=\"text-decoration:underline;color:#4C4C4C\">");

      // Encode first, then turn spaces and tabs into &nbsp; so an address does not wrap. "Ann Lee"
      // becomes "Ann&nbsp;Lee".
      plain = TextUtils.htmlEncode(plain);
      //noinspection regexp
      plain = plain.replaceAll("[ \\x09]", "&nbsp;");
      html.append(plain)
        .append("</a>");
    }
  }

  private void appendHeaders()
  {
    html.append("<div style=\"padding-top:5px; padding-left:2px; padding-right:2px; padding-bottom:5px\">");

    html.append("<table><tr><td valign=\"top\" style=\"color:#4C4C4C; padding-right:5px\">")
      .append(getViewer().getString(AppResources.AppStrings.from_label))
      .append("</td><td style=\"color:#4C4C4C\">");
    appendAddresses(message.getFrom());
    html.append("</td></tr></table>");

    html.append("<table><tr><td valign=\"top\" style=\"color:#4C4C4C; padding-right:5px\">")
      .append(getViewer().getString(AppResources.AppStrings.subject_label))
      .append("</td><td style=\"color:#0C6C98\"><strong>");
    String subject = getSubject();
    if (subject != null)
      html.append(subject);
    html.append("</strong></td></tr></table>");

    // From, Subject and To rows are always written; Preview appears only when there is text, and
    // Cc and Bcc only when their lists are non-empty.
    String txt = getBodyText();
    if (txt != null)
    {
      html.append("<table><tr><td valign=\"top\" style=\"color:#4C4C4C; padding-right:5px\">")
        .append(getViewer().getString(AppResources.AppStrings.preview_label))
        .append("</td><td style=\"color:#4C4C4C\">")
        .append(txt)
        .append("</td></tr></table>");
    }

    html.append("<table><tr><td valign=\"top\" style=\"color:#4C4C4C; padding-right:5px\">")
      .append(getViewer().getString(AppResources.AppStrings.to_label))
      .append("</td><td style=\"color:#4C4C4C\">");
    appendAddresses(message.getTo());
    html.append("</td></tr></table>");

    List<com.fenlerel.office.mail.data.MailAddress> cc = message.getCc();
    if (cc != null && cc.size() > 0)
    {
      html.append("<table><tr><td valign=\"top\" style=\"color:#4C4C4C; padding-right:5px\">")
        .append(getViewer().getString(AppResources.AppStrings.cc_label))
        .append("</td><td style=\"color:#4C4C4C\">");
      appendAddresses(cc);
      html.append("</td></tr></table>");
    }

    List<com.fenlerel.office.mail.data.MailAddress> bcc = message.getBcc();
    if (bcc != null && bcc.size() > 0)
    {
      html.append("<table><tr><td valign=\"top\" style=\"color:#4C4C4C; padding-right:5px\">")
        .append(getViewer().getString(AppResources.AppStrings.bcc_label))
        .append("</td><td style=\"color:#4C4C4C\">");
      appendAddresses(bcc);
      html.append("</td></tr></table>");
    }

    html.append("</div>");
  }

  private void appendBodyParts() throws IOException
  {
    // BodyRenderer is handed the same builder, so the body parts land after the header block and
    // before the closing body tag.
    new BodyRenderer(message, getViewer(), html);
  }

  private void loadHtml()
  {
    FileOpenTask task = new FileOpenTask(getViewer())
    {
      @Override
      protected void doWork()
      {
        WebView web = (WebView) getViewer().findViewById(AppResources.AppViewIds.message_view);
        // Loads the page with no base URL, as UTF-8 HTML.
        web.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
      }
    };

    task.postToUiThread();
  }

  private static boolean isEmptyAddressList(List<com.fenlerel.office.mail.data.MailAddress> list)
  {
    // A list counts as empty when it is null, has no entries, or its first entry has no address;
    // later entries are not checked.
    return list == null || list.size() <= 0 || list.get(0).getAddress() == null;
  }

  private boolean isPlainText()
  {
    return "text/plain".equals(message.getBody().getType());
  }

  private void checkCorrupted()
  {
    // Throws only when all five address lists are empty by that rule and the body is text/plain,
    // which means nothing marks the file as a message.
    if (isEmptyAddressList(message.getFrom()) && isEmptyAddressList(message.getTo())
      && isEmptyAddressList(message.getCc()) && isEmptyAddressList(message.getBcc())
      && isEmptyAddressList(message.getReplyTo()) && isPlainText())
    {
      throw new FileCorruptedException();
    }
  }

  @Override
  public void doInBackground() throws IOException
  {
    try
    {
      DocumentInfo document = getViewer().getDocumentInfo();
      Uri uri = Uri.parse(document._originalUri);
      // The fetched local file's path replaces the document's data path, while the message itself
      // is loaded from the original URI.
      File file = AttachmentStorage.getInstance(context).fetch(uri, new File(document._dataFilePath));
      document._dataFilePath = file.getPath();
      MailStore store = MailStore.getInstance(context);
      message = (MailMessage) store.loadMessage(uri);

      // The corruption check applies only when the viewer was opened for text/plain.
      if ("text/plain".equals(getViewer().getMimeType2()))
        checkCorrupted();

      getViewer().setMessage(message);
      html.append("<body style=\"margin:0; padding:0; background:#DAE2E5\">");
      appendHeaders();
      appendBodyParts();
      html.append("</body>");
      loadHtml();
      getViewer().refreshView();
    }
    catch (FileCorruptedException e)
    {
      // For other types the exception propagates to the base task. For text/plain the same data is
      // reopened in activity class 0 under request 2001, and MessageViewer finishes when that
      // activity returns.
      if (!"text/plain".equals(getViewer().getMimeType2()))
        throw e;

      FileOpenTask task = new FileOpenTask(getViewer())
      {
        @Override
        protected void doWork()
        {
          Intent intent = new Intent(Intent.ACTION_VIEW, getViewer().getIntent().getData(), getViewer(),
            ActivityClasses.getActivityClass(0));
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          getViewer().startActivityForResult(intent, 2001);
        }
      };

      task.postToUiThread();
    }
    finally
    {
      // Posted from finally so the progress bar is hidden after success, fallback or failure
      // alike.
      FileOpenTask task = new FileOpenTask(getViewer())
      {
        @Override
        protected void doWork()
        {
          getViewer().setProgressBarVisibility(false);
        }
      };

      task.postToUiThread();
    }
  }

  @Override
  public boolean showsProgress()
  {
    return true;
  }

  @Override
  protected void onCancel()
  {
  }
}
