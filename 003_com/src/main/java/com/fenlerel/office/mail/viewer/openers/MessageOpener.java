package com.fenlerel.office.mail.viewer.openers;

import android.content.Intent;
import android.net.Uri;

import com.fenlerel.office.mail.data.MailAddress;
import com.fenlerel.office.mail.data.MailAttachment;
import com.fenlerel.office.mail.data.MailMessage;
import com.fenlerel.office.mail.provider.AttachmentProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds, off the UI thread, the intent that hands a message to a mail app (reply, forward, edit
 * as new).
 */
public abstract class MessageOpener
{
  protected Intent intent;

  /**
   * Builds the intent for the message; getIntent returns it afterwards.
   */
  public abstract void prepare(MailMessage message) throws IOException;

  public Intent getIntent()
  {
    return intent;
  }

  /**
   * The addresses of the entries that have one, for EXTRA_EMAIL and the like.
   */
  protected static String[] toAddresses(List<MailAddress> list)
  {
    List<String> result = new ArrayList<String>();
    if (list != null)
    {
      for (MailAddress entry : list)
      {
        if (entry.getAddress() != null)
          result.add(entry.getAddress().toString());
      }
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * The subject with the prefix, unless it already starts with it.
   */
  protected static String prefixSubject(String prefix, MailMessage message)
  {
    CharSequence subject = message.getSubject();
    String text = subject == null ? "" : subject.toString();
    return text.regionMatches(true, 0, prefix, 0, prefix.length()) ? text : prefix + text;
  }

  /**
   * A send intent with the message's attachments as streams of the attachment provider.
   */
  protected static Intent createSendIntent(MailMessage message)
  {
    ArrayList<Uri> streams = new ArrayList<Uri>();
    for (MailAttachment attachment : message.getAttachments())
      streams.add(Uri.parse(AttachmentProvider.buildAttachmentUri(attachment)));

    Intent result;
    if (streams.size() > 1)
    {
      result = new Intent(Intent.ACTION_SEND_MULTIPLE);
      result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
    }
    else
    {
      result = new Intent(Intent.ACTION_SEND);
      if (streams.size() == 1)
        result.putExtra(Intent.EXTRA_STREAM, streams.get(0));
    }
    result.setType("message/rfc822");
    result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return result;
  }

  protected static String getText(MailMessage message) throws IOException
  {
    String text = message.getPlainText();
    return text == null ? "" : text;
  }
}
