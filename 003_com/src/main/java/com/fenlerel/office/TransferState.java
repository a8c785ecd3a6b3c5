/*
 * Holds a transfer's cancel flag, completed and total byte counts, and path.
 */
package com.fenlerel.office;

public class TransferState
{
  boolean cancelled;
  long bytesDone;
  long bytesTotal;
  String path;
}
