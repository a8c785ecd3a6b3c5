package com.fenlerel.office;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.android.ui.ProgressLar;

import java.text.NumberFormat;

public class StorageSpaceDialog extends AlertDialog
{
  ProgressLar progressBar;
  TextView percentView;
  TextView sizeView;
  NumberFormat percentFormat;
  int messageResId;
  private long totalSize;

  public StorageSpaceDialog(Context context)
  {
    super(context);
  }

  // Formats a byte count as MB or GB with one decimal digit
  private static String formatSize(long paramLong)
  {
    int i;
    int j;
    String str;
    if (paramLong < 1000000000L)
    {
      i = 1000000;
      j = 100000;
      str = " MB";
    }
    else
    {
      i = 1000000000;
      j = 100000000;
      str = " GB";
    }
    // Truncates rather than rounds: 1,560,000 gives "1" + "." + "5" = "1.5 MB", and 2,345,000,000
    // gives "2.3 GB". Sizes up to 999,999,999 stay in MB, so that value shows as "999.9 MB".
    return paramLong / i + "." + paramLong % i / j + str;
  }

  private void updateViews()
  {
    long l = this.progressBar.getLongProgress();
    // Fraction of the total used, from 0 to 1; the percent format multiplies it by 100.
    double d = (double) l / this.totalSize;
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append(formatSize(l)).append(" / ").append(formatSize(this.totalSize));
    this.sizeView.setText(localStringBuilder.toString());
    SpannableString localSpannableString = new SpannableString(this.percentFormat.format(d));
    // Makes the whole percent text bold (style 1 is bold, flag 33 is exclusive-exclusive).
    localSpannableString.setSpan(new StyleSpan(1), 0, localSpannableString.length(), 33);
    this.percentView.setText(localSpannableString);
  }

  public void setMessageResId(int paramInt)
  {
    this.messageResId = paramInt;
  }

  /**
   * Needs the progress bar, so call it only after onCreate.
   */
  public void setSizes(long paramLong1, long paramLong2)
  {
    // Resets the bar maximum only when the total actually changes.
    if (this.totalSize != paramLong2)
    {
      this.totalSize = paramLong2;
      this.progressBar.setLongMax(this.totalSize);
    }
    this.progressBar.setLongProgress(paramLong1);
    updateViews();
  }

  /**
   * Safe to call before onCreate; onCreate then applies the stored total to the bar.
   */
  public void setTotalSize(long paramLong)
  {
    this.totalSize = paramLong;
    if (this.progressBar != null)
    {
      this.progressBar.setLongMax(paramLong);
      updateViews();
    }
  }

  public void setUsedSize(long paramLong)
  {
    this.progressBar.setLongProgress(paramLong);
    updateViews();
  }

  protected void onCreate(Bundle paramBundle)
  {
    View localView = LayoutInflater.from(getContext()).inflate(AppResources.AppLayouts.storageSpaceDialog, null);
    this.progressBar = ((ProgressLar)localView.findViewById(AppResources.AppViewIds.storageProgress));
    this.percentView = ((TextView)localView.findViewById(AppResources.AppViewIds.storagePercent));
    this.sizeView = ((TextView)localView.findViewById(AppResources.AppViewIds.storageSize));
    this.percentFormat = NumberFormat.getPercentInstance();
    setView(localView);
    // messageResId must be set before the dialog is created.
    setMessage(getContext().getString(this.messageResId));
    super.onCreate(paramBundle);
    this.progressBar.setLongMax(this.totalSize);
  }

  public void refresh()
  {
    // Shows the bar as full, used equal to total.
    this.progressBar.setLongProgress(this.totalSize);
    updateViews();
  }
}
