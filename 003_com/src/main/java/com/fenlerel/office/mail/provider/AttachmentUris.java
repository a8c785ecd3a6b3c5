package com.fenlerel.office.mail.provider;

import android.net.Uri;

import com.fenlerel.office.mail.data.MailAttachment;
import com.fenlerel.provider.ProviderUris;

/**
 * Assists with vending attachment content URIs and extracting the essential
 * pieces back.
 */
public final class AttachmentUris
{
  /**
   * Appends two path segments, which describe the attachment given as parameter,
   * to the URI builder.
   * @param builder URI builder
   * @param attachment data source
   */
  public static void appendAttachment(Uri.Builder builder, MailAttachment attachment)
  {
    // Order matters: getMessageSegment reads segment 0 and getIndexSegment reads segment 1.
    ProviderUris.appendPart(builder, attachment.getMessage().getUri().toString());
    ProviderUris.appendPart(builder, Integer.toString(attachment.getIndex()));
  }

  /**
   * Extracts the URI of the message which contains the attachment, from a URI
   * previously built with {@link #appendAttachment(android.net.Uri.Builder,MailAttachment)}.
   * @param attachmentUri attachment URI
   * @return URI of the message containing the attachment
   */
  public static Uri getMessageUri(Uri attachmentUri)
  {
    // Parses back the string that appendAttachment stored from the message URI.
    return Uri.parse(getMessageSegment(attachmentUri));
  }

  /**
   * Extracts the first path segment from the URI. If the URI was formed using
   * {@link #appendAttachment(android.net.Uri.Builder,MailAttachment)}, it is
   * the message URI representation.
   * @param attachmentUri attachment URI
   * @return message URI segment
   */
  public static String getMessageSegment(Uri attachmentUri)
  {
    return ProviderUris.getPart(attachmentUri, 0);
  }

  /**
   * Extracts the attachment index stored in the URI.
   * @param attachmentUri attachment URI
   * @return index of the attachment
   */
  public static int getIndex(Uri attachmentUri)
  {
    // The segment must be a decimal integer, for example "3" gives 3. Anything else throws
    // NumberFormatException.
    return Integer.parseInt(getIndexSegment(attachmentUri));
  }

  /**
   * Extracts the second path segment from the URI. If the URI was formed using
   * {@link #appendAttachment(android.net.Uri.Builder,MailAttachment)}, it is
   * the attachment index represented as a string.
   * @param attachmentUri attachment URI
   * @return attachment index segment
   */
  public static String getIndexSegment(Uri attachmentUri)
  {
    // Index 1 matches the second segment written by appendAttachment.
    return ProviderUris.getPart(attachmentUri, 1);
  }
}
