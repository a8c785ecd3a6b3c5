package com.fenlerel.office.mail.data;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed message (RFC 822 with MIME parts), named by the URI it was loaded from. Its headers are
 * those of the top part, which is also the body.
 */
public class MailMessage
{
  private static final int PREVIEW_LENGTH = 200;

  private final Uri uri;
  private final List<MailAttachment> parts = new ArrayList<MailAttachment>();
  private final MailAttachment body;

  public MailMessage(Uri uri, byte[] data) throws IOException
  {
    this.uri = uri;
    this.body = new MailAttachment(this, data, 0, data.length);
  }

  int addPart(MailAttachment part)
  {
    parts.add(part);
    return parts.size() - 1;
  }

  public Uri getUri()
  {
    return uri;
  }

  public MailAttachment getBody()
  {
    return body;
  }

  /**
   * The part with the given number, as made by MailAttachment.getIndex.
   */
  public MailAttachment getAttachment(int index)
  {
    return parts.get(index);
  }

  /**
   * The parts marked as attachments, in message order.
   */
  public List<MailAttachment> getAttachments()
  {
    List<MailAttachment> result = new ArrayList<MailAttachment>();
    for (MailAttachment part : parts)
    {
      if (part.isAttachment())
        result.add(part);
    }
    return result;
  }

  public CharSequence getSubject()
  {
    return body.getHeaders().getSubject();
  }

  public CharSequence getDate()
  {
    return body.getHeaders().getDate();
  }

  public List<MailAddress> getFrom()
  {
    return body.getHeaders().getFrom();
  }

  public List<MailAddress> getTo()
  {
    return body.getHeaders().getTo();
  }

  public List<MailAddress> getCc()
  {
    return body.getHeaders().getCc();
  }

  public List<MailAddress> getBcc()
  {
    return body.getHeaders().getBcc();
  }

  public List<MailAddress> getReplyTo()
  {
    return body.getHeaders().getReplyTo();
  }

  /**
   * The plain text of the message, or null when it has no text/plain part that is not an
   * attachment.
   */
  public String getPlainText() throws IOException
  {
    for (MailAttachment part : parts)
    {
      if ("text/plain".equals(part.getType()) && !part.isAttachment())
        return part.getText();
    }
    return null;
  }

  /**
   * The start of the plain text on one line, at most 200 characters; null without plain text.
   */
  public CharSequence getPreview()
  {
    String text;
    try
    {
      text = getPlainText();
    }
    catch (IOException e)
    {
      text = null;
    }
    if (text == null)
      return null;
    text = text.replaceAll("\\s+", " ").trim();
    return text.length() > PREVIEW_LENGTH ? text.substring(0, PREVIEW_LENGTH) + "\u2026" : text;
  }
}
