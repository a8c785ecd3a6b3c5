/*
 * Registers one handler for text/plain with priority 1 and one for text/html with priority 2, then
 * walks the message body through PartWalker. The walk calls renderPart for parts that have a
 * handler and renderFallback for parts shown as links. Both append to the caller's builder, so the
 * HTML grows in the order the walk visits parts.
 */
package com.fenlerel.office.mail.viewer.body;

import android.text.TextUtils;

import com.fenlerel.office.mail.data.MailAttachment;
import com.fenlerel.office.mail.data.MailMessage;
import com.fenlerel.office.mail.viewer.MessageViewer;
import com.fenlerel.office.mail.viewer.PartHandler;
import com.fenlerel.office.mail.viewer.PartWalker;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Appends the HTML of a message body: HTML parts are preferred to plain text in alternatives, and
 * every part that cannot be shown (attachments, other types) becomes a link to open it.
 */
public final class BodyRenderer extends PartWalker<BodyRenderer.Handler>
{
  /**
   * The pattern matches case-insensitively across lines, and because .* is greedy it takes
   * everything from the first <body> tag to the last </body>.
   */
  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final MessageViewer viewer;
  private final StringBuilder html;

  /**
   * The priority decides between alternatives; the higher value of text/html is why HTML wins over
   * plain text.
   */
  abstract static class Handler implements PartHandler
  {
    private final int priority;

    Handler(int priority)
    {
      this.priority = priority;
    }

    @Override
    public int getPriority()
    {
      return priority;
    }

    abstract void render(MailAttachment part, StringBuilder html) throws IOException;
  }

  public BodyRenderer(MailMessage message, MessageViewer viewer, StringBuilder html) throws IOException
  {
    this.viewer = viewer;
    this.html = html;

    Map<String, Handler> handlers = new HashMap<String, Handler>();
    handlers.put("text/plain", new Handler(1)
    {
      @Override
      void render(MailAttachment part, StringBuilder html) throws IOException
      {
        // The text is escaped before line breaks become <br>. CRLF is replaced first, so "a\r\nb"
        // gives "a<br>b" and not two breaks. The pre-wrap style keeps runs of spaces.
        String text = TextUtils.htmlEncode(part.getText());
        html.append("<div style=\"background:#FFFFFF; padding:5px; white-space:pre-wrap\">")
          .append(text.replace("\r\n", "\n").replace("\n", "<br>"))
          .append("</div>");
      }
    });
    handlers.put("text/html", new Handler(2)
    {
      @Override
      void render(MailAttachment part, StringBuilder html) throws IOException
      {
        String text = part.getText();
        // The HTML is inserted as it stands. Without a body element, the whole text is used.
        Matcher body = BODY.matcher(text);
        html.append("<div style=\"background:#FFFFFF; padding:5px\">")
          .append(body.find() ? body.group(1) : text)
          .append("</div>");
      }
    });

    // The fields must already be set here, because walk calls back renderPart and renderFallback,
    // which append to html.
    walk(message.getBody(), 0, 3, handlers);
  }

  @Override
  protected void renderFallback(MailAttachment part) throws IOException
  {
    String name = part.getName();
    // Without a file name, the type (for example "image/png") becomes the link text.
    if (name == null || name.length() == 0)
      name = part.getType();
    // The URI and the name are both escaped, because they go into an attribute and into text.
    html.append("<div style=\"padding:5px\"><a href=\"")
      .append(TextUtils.htmlEncode(viewer.getAttachmentUri(part)))
      .append("\" style=\"color:#0C6C98\">")
      .append(TextUtils.htmlEncode(name))
      .append("</a></div>");
  }

  @Override
  protected void renderPart(MailAttachment part, InputStream content, Handler body) throws IOException
  {
    // The content stream is not used, because each handler reads the part's text itself.
    body.render(part, html);
  }
}
