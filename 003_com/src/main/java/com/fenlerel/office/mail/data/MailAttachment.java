package com.fenlerel.office.mail.data;

import com.fenlerel.office.mail.data.mime.headers.ContentDisposition;
import com.fenlerel.office.mail.data.mime.headers.Headers;
import com.fenlerel.util.ByteInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * One MIME part of a message: its headers and its body bytes within the message data. Multipart
 * bodies are split into child parts when the part is built, so the parts of a message are numbered
 * depth first, the message itself being 0.
 */
public class MailAttachment
{
  private final MailMessage message;
  private final int index;
  private final byte[] data;
  private final int bodyStart;
  private final int bodyEnd;
  private final Headers headers = new Headers();
  private final List<MailAttachment> children = new ArrayList<MailAttachment>();

  MailAttachment(MailMessage message, byte[] data, int start, int end) throws IOException
  {
    this.message = message;
    this.data = data;
    this.index = message.addPart(this);

    int headerEnd = findHeaderEnd(data, start, end);
    headers.parse(new ByteInput(data, start, headerEnd));
    int body = headerEnd;
    // skip the empty line that ends the headers
    if (body < end && data[body] == '\r')
      body++;
    if (body < end && data[body] == '\n')
      body++;
    bodyStart = body;
    bodyEnd = end;

    String boundary = headers.getContentType().getBoundary();
    if (getType().startsWith("multipart") && boundary != null)
      splitParts(boundary);
  }

  /**
   * The index just after the line break that precedes the empty line, or end without one.
   */
  private static int findHeaderEnd(byte[] data, int start, int end)
  {
    int lineStart = start;
    for (int i = start; i < end; i++)
    {
      if (data[i] == '\n')
      {
        int length = i - lineStart;
        if (length == 0 || (length == 1 && data[lineStart] == '\r'))
          return lineStart;
        lineStart = i + 1;
      }
    }
    return end;
  }

  private boolean isDelimiter(int lineStart, int lineEnd, byte[] delimiter)
  {
    if (lineEnd - lineStart < delimiter.length)
      return false;
    for (int i = 0; i < delimiter.length; i++)
    {
      if (data[lineStart + i] != delimiter[i])
        return false;
    }
    return true;
  }

  /**
   * Splits the body at the lines "--boundary"; "--boundary--" ends the last part. The line break
   * before a delimiter belongs to the delimiter.
   */
  private void splitParts(String boundary) throws IOException
  {
    byte[] delimiter = ("--" + boundary).getBytes("US-ASCII");
    int partStart = -1;
    int lineStart = bodyStart;
    while (lineStart < bodyEnd)
    {
      int lineEnd = lineStart;
      while (lineEnd < bodyEnd && data[lineEnd] != '\n')
        lineEnd++;
      if (isDelimiter(lineStart, lineEnd, delimiter))
      {
        if (partStart >= 0)
        {
          int partEnd = lineStart;
          if (partEnd > partStart && data[partEnd - 1] == '\n')
            partEnd--;
          if (partEnd > partStart && data[partEnd - 1] == '\r')
            partEnd--;
          children.add(new MailAttachment(message, data, partStart, partEnd));
        }
        int after = lineStart + delimiter.length;
        if (after + 1 < bodyEnd && data[after] == '-' && data[after + 1] == '-')
          return;
        partStart = Math.min(lineEnd + 1, bodyEnd);
      }
      lineStart = lineEnd + 1;
    }
    if (partStart >= 0 && partStart < bodyEnd)
      children.add(new MailAttachment(message, data, partStart, bodyEnd));
  }

  public MailMessage getMessage()
  {
    return message;
  }

  public int getIndex()
  {
    return index;
  }

  Headers getHeaders()
  {
    return headers;
  }

  /**
   * The lower-case content type; text/plain when the part names none.
   */
  public String getType()
  {
    String type = headers.getContentType().getType();
    return type == null ? "text/plain" : type.toLowerCase(Locale.US);
  }

  public boolean isAttachment()
  {
    return headers.getContentDisposition().getDisposition() == ContentDisposition.Disposition.ATTACHMENT;
  }

  /**
   * The file name from Content-Disposition, else the name parameter of Content-Type.
   */
  public String getName()
  {
    String name = headers.getContentDisposition().getName();
    return name != null ? name : headers.getContentType().getName();
  }

  public String getContentId()
  {
    return headers.getContentId();
  }

  /**
   * The Content-ID named by the start parameter of a multipart/related part.
   */
  public String getStartId()
  {
    return headers.getContentType().getStart();
  }

  public List<MailAttachment> getChildren()
  {
    return children;
  }

  /**
   * The body with its transfer encoding undone.
   */
  public InputStream openStream() throws IOException
  {
    return new ByteArrayInputStream(decode());
  }

  public long getSize() throws IOException
  {
    return decode().length;
  }

  /**
   * The body as text in the part's charset; UTF-8 when none is named or it is unknown.
   */
  public String getText() throws IOException
  {
    Charset charset = Charset.forName("UTF-8");
    String name = headers.getContentType().getCharset();
    try
    {
      if (name != null)
        charset = Charset.forName(name);
    }
    catch (IllegalArgumentException e)
    {
      // unknown charset: UTF-8 is used
    }
    return new String(decode(), charset);
  }

  private byte[] decode() throws IOException
  {
    byte[] raw = new byte[bodyEnd - bodyStart];
    System.arraycopy(data, bodyStart, raw, 0, raw.length);
    switch (headers.getEncoding())
    {
      case BASE64:
        try
        {
          return Base64.getMimeDecoder().decode(raw);
        }
        catch (IllegalArgumentException e)
        {
          throw new IOException(e);
        }
      case QUOTED_PRINTABLE:
        return decodeQuotedPrintable(raw);
      default:
        return raw;
    }
  }

  /**
   * "=XX" is a byte in hex, "=" at a line end joins the lines; anything else stays as it is.
   */
  private static byte[] decodeQuotedPrintable(byte[] raw)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
    for (int i = 0; i < raw.length; i++)
    {
      byte b = raw[i];
      if (b != '=')
      {
        out.write(b);
        continue;
      }
      if (i + 1 < raw.length && raw[i + 1] == '\n')
      {
        i += 1;
        continue;
      }
      if (i + 2 < raw.length && raw[i + 1] == '\r' && raw[i + 2] == '\n')
      {
        i += 2;
        continue;
      }
      int high = i + 1 < raw.length ? Character.digit(raw[i + 1], 16) : -1;
      int low = i + 2 < raw.length ? Character.digit(raw[i + 2], 16) : -1;
      if (high < 0 || low < 0)
      {
        out.write(b);
        continue;
      }
      out.write((high << 4) | low);
      i += 2;
    }
    return out.toByteArray();
  }
}
