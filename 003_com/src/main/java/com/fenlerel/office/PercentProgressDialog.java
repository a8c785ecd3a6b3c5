/*
 * Full-screen progress dialog with a message, a bar, a whole-number percent label and a Cancel
 * button that cancels it. onCreate builds the views with the bar at 0 of 100. setProgress needs
 * those views, then moves the bar and rewrites the percent text.
 */
package com.fenlerel.office;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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

  public PercentProgressDialog(Context context, CharSequence message)
  {
    super(context, android.R.style.Theme_Black_NoTitleBar);
    this.message = message;
    this.percentFormat = NumberFormat.getPercentInstance();
    // Percent text is shown with no fraction digits.
    this.percentFormat.setMaximumFractionDigits(0);
  }

  public void onClick(View view)
  {
    if (view.getId() == AppResources.AppViewIds.progressCancel)
      cancel();
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(AppResources.AppLayouts.percentProgressDialog);
    setCancelable(true);
    TextView messageView = (TextView)findViewById(AppResources.AppViewIds.progressMessage);
    this.progressBar = ((ProgressBar)findViewById(AppResources.AppViewIds.progressBar));
    this.percentView = ((TextView)findViewById(AppResources.AppViewIds.progressPercent));
    ((Button)findViewById(AppResources.AppViewIds.progressCancel)).setOnClickListener(this);
    // The message is inserted into the progressMessageFormat string resource.
    messageView.setText(String.format(getContext().getString(AppResources.AppStrings.progressMessageFormat), new Object[] { this.message }));
    this.progressBar.setProgress(0);
    this.progressBar.setMax(100);
  }

  public void setProgress(int progress)
  {
    // The fraction is taken against the bar's maximum: for example, 37 of 100 gives 0.37, which is
    // shown as 37% in typical locales.
    double fraction = (double) progress / this.progressBar.getMax();
    this.progressBar.setProgress(progress);
    this.percentView.setText(this.percentFormat.format(fraction));
  }
}
