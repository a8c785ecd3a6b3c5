/*
 * Alert dialog that shows used storage against total storage, as a long-valued progress bar, a
 * "used / total" size line and a bold percentage. Sizes can be set through setSizes, setTotalSize
 * or setUsedSize, and each change refreshes the views through updateViews. The message resource
 * and the total may be set before the dialog is created, since onCreate reads both. setUsedSize
 * and setSizes need the bar that onCreate creates.
 */
package com.fenlerel.office;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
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
  private static String formatSize(long bytes)
  {
    int unit;
    int tenth;
    String suffix;
    if (bytes < 1000000000L)
    {
      unit = 1000000;
      tenth = 100000;
      suffix = " MB";
    }
    else
    {
      unit = 1000000000;
      tenth = 100000000;
      suffix = " GB";
    }
    // Uses decimal units and truncates. For example, 5,678,000 bytes gives 5 and then 678,000 /
    // 100,000 = 6, so "5.6 MB"; 1,234,567,890 gives "1.2 GB"; anything under 1,000,000 shows as
    // "0.x MB".
    return bytes / unit + "." + bytes % unit / tenth + suffix;
  }

  private void updateViews()
  {
    long used = this.progressBar.getLongProgress();
    // Divides the bar's current progress by the stored total, then formats the result with the
    // locale's percent format.
    double fraction = (double) used / this.totalSize;
    StringBuilder text = new StringBuilder();
    text.append(formatSize(used)).append(" / ").append(formatSize(this.totalSize));
    this.sizeView.setText(text.toString());
    SpannableString percentText = new SpannableString(this.percentFormat.format(fraction));
    // Makes the whole percent text bold.
    percentText.setSpan(new StyleSpan(Typeface.BOLD), 0, percentText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    this.percentView.setText(percentText);
  }

  public void setMessageResId(int resId)
  {
    this.messageResId = resId;
  }

  public void setSizes(long used, long total)
  {
    // The bar's maximum is reset only when the total actually changes.
    if (this.totalSize != total)
    {
      this.totalSize = total;
      this.progressBar.setLongMax(this.totalSize);
    }
    this.progressBar.setLongProgress(used);
    updateViews();
  }

  public void setTotalSize(long total)
  {
    this.totalSize = total;
    // Before onCreate the bar does not exist yet, so the total is only stored and is applied in
    // onCreate.
    if (this.progressBar != null)
    {
      this.progressBar.setLongMax(total);
      updateViews();
    }
  }

  public void setUsedSize(long used)
  {
    this.progressBar.setLongProgress(used);
    updateViews();
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    View view = LayoutInflater.from(getContext()).inflate(AppResources.AppLayouts.storageSpaceDialog, null);
    this.progressBar = ((ProgressLar)view.findViewById(AppResources.AppViewIds.storageProgress));
    this.percentView = ((TextView)view.findViewById(AppResources.AppViewIds.storagePercent));
    this.sizeView = ((TextView)view.findViewById(AppResources.AppViewIds.storageSize));
    this.percentFormat = NumberFormat.getPercentInstance();
    // The view and message are given to the AlertDialog before super.onCreate, which builds its
    // layout from them.
    setView(view);
    setMessage(getContext().getString(this.messageResId));
    super.onCreate(savedInstanceState);
    this.progressBar.setLongMax(this.totalSize);
  }

  public void refresh()
  {
    // Sets usage to the full total, so the bar fills and the label shows 100%.
    this.progressBar.setLongProgress(this.totalSize);
    updateViews();
  }
}
