/*
 * prepare sets the inherited intent field, building it from MessageOpener's static helpers.
 */
package com.fenlerel.office.mail.viewer.openers;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fenlerel.office.mail.data.MailAddress;
import com.fenlerel.office.mail.data.MailMessage;

import java.io.IOException;
import java.util.List;

/**
 * A new mail to the sender (Reply-To when given) with the subject "Re: ..." and the text quoted.
 */
public class ReplyOpener extends MessageOpener
{
  @Override
  public void prepare(MailMessage message) throws IOException
  {
    List<MailAddress> to = message.getReplyTo();
    // A Reply-To list whose entries all lack addresses counts as empty, so the reply falls back to
    // From.
    if (toAddresses(to).length == 0)
      to = message.getFrom();

    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(TextUtils.join(",", toAddresses(to)), "@,")));
    intent.putExtra(Intent.EXTRA_SUBJECT, prefixSubject("Re: ", message));

    StringBuilder quoted = new StringBuilder("\n\n");
    // The limit -1 keeps trailing empty strings, so the text "a\n" quotes as "> a" and "> "; an
    // empty text gives one "> " line.
    for (String line : getText(message).split("\r?\n", -1))
      quoted.append("> ").append(line).append('\n');
    intent.putExtra(Intent.EXTRA_TEXT, quoted.toString());
  }
}
