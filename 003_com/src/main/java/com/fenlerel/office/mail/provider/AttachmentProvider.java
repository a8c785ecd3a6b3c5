/*
 * Serves mail attachments through content URIs. buildAttachmentUri appends the owning message's
 * URI and the attachment index to this provider's base URI. Each query method reads those two
 * segments back, loads the message through MailStore and picks the attachment at that index. Name,
 * size, type and stream each repeat this lookup on every call. buildAttachmentUri reads the static
 * instance, so it needs onCreate to have succeeded first.
 */
package com.fenlerel.office.mail.provider;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.mail.store.MailStore;
import com.fenlerel.office.mail.data.MailAttachment;
import com.fenlerel.office.mail.data.MailMessage;
import com.fenlerel.provider.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public final class AttachmentProvider extends Provider
{
  /**
   * Weak so the static field does not keep the provider alive; it stays null until onCreate
   * succeeds.
   */
  private static WeakReference<AttachmentProvider> instance;

  public static String buildAttachmentUri(MailAttachment attachment)
  {
    Uri.Builder builder = instance.get().getUri().buildUpon();
    AttachmentUris.appendAttachment(builder, attachment);
    return builder.build().toString();
  }

  /**
   * Segment 0 of the URI is parsed as the message URI to load, and segment 1 as the attachment's
   * index within that message.
   */
  private static MailAttachment getAttachment(Context context, Uri uri) throws IOException
  {
    Uri messageUri = AttachmentUris.getMessageUri(uri);
    MailStore store = MailStore.getInstance(context);
    MailMessage message = (MailMessage) store.loadMessage(messageUri);
    return message.getAttachment(AttachmentUris.getIndex(uri));
  }

  @Override
  protected Uri getBaseUri()
  {
    String packageName = getContext().getPackageName();
    return Uri.parse("content://" + packageName + ".mail.provider.attachmentprovider/");
  }

  @Override
  protected String getFileName(Uri uri) throws IOException
  {
    return getAttachment(getContext(), uri).getName();
  }

  @Override
  protected long getFileSize(Uri uri) throws IOException
  {
    return getAttachment(getContext(), uri).getSize();
  }

  @Override
  public String getType(Uri uri)
  {
    String result = null;
    try
    {
      MailAttachment attachment = getAttachment(getContext(), uri);
      result = attachment.getType();
      // A missing or generic octet-stream type is replaced by the type that LocalFileItem derives
      // from the attachment's name, when a name exists.
      if (result == null || result.equals("application/octet-stream"))
      {
        String name = attachment.getName();
        if (name != null)
          result = LocalFileItem.getMimeTypeForPath(name);
      }
    }
    catch (Throwable e)
    {
      // Any failure in the lookup, such as an unparsable index, leaves result null, and null is
      // returned.
      e.printStackTrace();
    }
    return result;
  }

  @Override
  protected InputStream openInputStream(Uri uri) throws IOException
  {
    return getAttachment(getContext(), uri).openStream();
  }

  @Override
  public boolean onCreate()
  {
    boolean created = super.onCreate();
    if (!created)
      return false;

    // Published only after the base provider reports success.
    instance = new WeakReference<AttachmentProvider>(this);
    return true;
  }
}
