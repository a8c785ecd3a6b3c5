package com.fenlerel.office.mail.viewer.openers;

import android.content.Intent;

import com.fenlerel.office.mail.data.MailMessage;

import java.io.IOException;

/**
 * A new mail without recipients, with the subject "Fwd: ...", the text and the attachments.
 */
public class ForwardOpener extends MessageOpener
{
  @Override
  public void prepare(MailMessage message) throws IOException
  {
    intent = createSendIntent(message);
    intent.putExtra(Intent.EXTRA_SUBJECT, prefixSubject("Fwd: ", message));
    intent.putExtra(Intent.EXTRA_TEXT, getText(message));
  }
}
