package com.fenlerel.office;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class PercentProgressDialog extends Dialog
  implements View.OnClickListener
{
  private CharSequence message;
  private TextView percentView;
  private NumberFormat percentFormat;
  private ProgressBar progressBar;

  public PercentProgressDialog(Context paramContext, CharSequence paramCharSequence)
  {
    super(paramContext, android.R.style.Theme_Black_NoTitleBar);
    this.message = paramCharSequence;
    this.percentFormat = NumberFormat.getPercentInstance();
    // Whole percents only: 0.456 shows as "46%".
    this.percentFormat.setMaximumFractionDigits(0);
  }

  public void onClick(View paramView)
  {
    if (paramView.getId() == AppResources.AppViewIds.progressCancel)
      cancel();
  }

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Must come before setContentView, or the window rejects the feature request.
    requestWindowFeature(1);
    setContentView(AppResources.AppLayouts.percentProgressDialog);
    setCancelable(true);
    TextView localTextView = (TextView)findViewById(AppResources.AppViewIds.progressMessage);
    this.progressBar = ((ProgressBar)findViewById(AppResources.AppViewIds.progressBar));
    this.percentView = ((TextView)findViewById(AppResources.AppViewIds.progressPercent));
    ((Button)findViewById(AppResources.AppViewIds.progressCancel)).setOnClickListener(this);
    // The format string takes the message as its single argument.
    localTextView.setText(String.format(getContext().getString(AppResources.AppStrings.progressMessageFormat), new Object[] { this.message }));
    this.progressBar.setProgress(0);
    // With a maximum of 100, setProgress takes a percent value directly.
    this.progressBar.setMax(100);
  }

  /**
   * Call only after onCreate. Example: 37 / 100 = 0.37, shown as "37%".
   */
  public void setProgress(int paramInt)
  {
    double d = (double) paramInt / this.progressBar.getMax();
    this.progressBar.setProgress(paramInt);
    this.percentView.setText(this.percentFormat.format(d));
  }
}
