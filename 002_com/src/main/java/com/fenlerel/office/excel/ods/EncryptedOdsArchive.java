/*
 * Serves zip entries through a decrypting stream built by the ManifestDecryptor, so readers of an
 * opened entry get plain bytes and a size taken from the decryptor. It also tests a password
 * against the content.xml entry, and while an entry is read it forces a garbage collection each
 * time another megabyte has been passed.
 */
package com.fenlerel.office.excel.ods;

import com.fenlerel.office.excel.xlsx.ZipArchiveStream;
import com.fenlerel.office.odf.crypto.ManifestDecryptor;

import java.util.zip.ZipEntry;

public class EncryptedOdsArchive extends ZipArchiveStream {

  private ManifestDecryptor cryptoInfo;

  private int gcThreshold = 1024 * 1024;

  public EncryptedOdsArchive(ManifestDecryptor cryptoInfo) {
    this.cryptoInfo = cryptoInfo;
  }

  @Override
  public boolean openEntry(String entryName) {
    boolean ok = false;

    closeEntry();

    ZipEntry entry = findEntry(entryName);

    // A name with a leading slash, such as "/content.xml", is retried as "content.xml"; a lone "/"
    // is left as is.
    if (entry == null && entryName != null && entryName.length() > 1
        && entryName.charAt(0) == '/') {
      entryName = entryName.substring(1);
      entry = findEntry(entryName);
    }

    if (entry != null) {
      try {
        entrySize = cryptoInfo.getSizeOrDefault(entryName, entry.getSize());
        entryBytesRead = 0;
        // The megabyte threshold restarts for each entry, matching entryBytesRead being reset just
        // above.
        gcThreshold = 1024 * 1024;
        entryStream = cryptoInfo.wrapDecryptingStream(entryName,
                                   zipFile.getInputStream(entry)
                                   );
        ok = true;
      } catch (Throwable t) {
        entryStream = null;
      }
    }

    return ok;
  }

  public boolean checkPassword(String password) {
    boolean ok = false;

    try {
      ZipEntry entry = zipFile.getEntry("content.xml");

      ok = cryptoInfo.checkPassword(password,
                   "content.xml",
                   zipFile.getInputStream(entry)
                   );
    } catch (Exception ex) {
      ;
    }

    return ok;
  }

  /**
   * Runs the garbage collector after each further megabyte read from the entry.
   */
  @Override
  protected void reportProgress() {
    if (gcThreshold < entryBytesRead) {
      System.gc();
      gcThreshold += 1024 * 1024;
    }

    super.reportProgress();
  }
}
