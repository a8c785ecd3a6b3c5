/*
 * Fills the send intent made by MessageOpener with the message's To, Cc and Bcc addresses, its
 * subject and its text. Recipients are kept, unlike a forward.
 */
package com.fenlerel.office.mail.viewer.openers;

import android.content.Intent;

import com.fenlerel.office.mail.data.MailMessage;

import java.io.IOException;

/**
 * The message as a new mail to edit: the same recipients, subject, text and attachments.
 */
public class EditOpener extends MessageOpener
{
  @Override
  public void prepare(MailMessage message) throws IOException
  {
    intent = createSendIntent(message);
    intent.putExtra(Intent.EXTRA_EMAIL, toAddresses(message.getTo()));
    intent.putExtra(Intent.EXTRA_CC, toAddresses(message.getCc()));
    intent.putExtra(Intent.EXTRA_BCC, toAddresses(message.getBcc()));
    CharSequence subject = message.getSubject();
    // A message with no subject gets an empty string, not null.
    intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject.toString());
    intent.putExtra(Intent.EXTRA_TEXT, getText(message));
  }
}
