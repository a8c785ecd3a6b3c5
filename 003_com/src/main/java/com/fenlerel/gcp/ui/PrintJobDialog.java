/*
 * Shows the details of one print job in an alert dialog with a single OK button. The constructor
 * only stores the job and its name. onCreate installs the inflated layout, the title and the
 * button, and onStart fills the labels each time the dialog starts, so the views exist before they
 * are filled. Each label comes from String.format with one %s placeholder, and the message row
 * appears only when the job has a message.
 */
package com.fenlerel.gcp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.gcp.model.impl.PrintJob;
import com.fenlerel.office.R;

/**
 * Dialog for a status and parameters of a single print job.
 * 
 */
public class PrintJobDialog extends AlertDialog
  implements DialogInterface.OnClickListener
{
  private String jobName;
  private PrintJob printJob;

  //----------------------------------------------------------------------

  public PrintJobDialog(final Context context, final String jobName, final PrintJob printJob) {
    super(context);
    this.jobName = jobName;
    this.printJob = printJob;
  }

  /**
   * Looks up the format resource and passes it to setLabelFormatted; the format must hold one %s,
   * so "Pages: %s" with "3" gives "Pages: 3".
   */
  private void setLabelFromRes(final TextView label, final int formatResId, final String str) {
    setLabelFormatted(label, getContext().getString(formatResId), str);
  }

  private void setLabelFormatted(final TextView label, final String format, final String str) {
    label.setText(String.format(format, str));
  }

  @Override
  public void onClick(final DialogInterface dialogInterface, final int which) {
    // Only the OK button is registered with this listener, so pressing OK closes the dialog.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      dismiss();
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)   {
    // The view, title and button are set before super.onCreate because AlertDialog builds its
    // window content from them during that call.
    final int resId = R.layout.print_job_dialog;
    setView(LayoutInflater.from(getContext()).inflate(resId, null));
    setTitle(R.string.print_job_dialog_title);
    setCancelable(true);
    setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), this);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onStart() {
    setLabelFromRes((TextView)findViewById(R.id.job_display_name), R.string.job_display_name_format, printJob.getDisplayName());
    setLabelFromRes((TextView)findViewById(R.id.job_status), R.string.job_status_format, printJob.getStatus());
    setLabelFromRes((TextView)findViewById(R.id.job_create_time), R.string.job_create_time_format, printJob.getCreateTime());
    // The page count is turned into a string because both label helpers take a String argument.
    setLabelFromRes((TextView)findViewById(R.id.job_pages), R.string.job_pages_format, String.valueOf(printJob.getNumberOfPages()));
    // The job name has no format resource: the label text plus ": %s" becomes the format, so a
    // label "Name" and a job "report" give "Name: report".
    setLabelFormatted((TextView)findViewById(R.id.job_name), getContext().getString(R.string.job_name_label)+": %s", jobName);
    setLabelFromRes((TextView)findViewById(R.id.job_update_time), R.string.job_update_time_format, printJob.getUpdateTime());

    final TextView messageLabel = (TextView)findViewById(R.id.job_message);
    final String message = printJob.getMessage();
    // The message row is made visible only for a non-empty message. Otherwise it is
    // hidden.
    if (message != null && message.length() > 0) {
      setLabelFromRes(messageLabel, R.string.job_message_format, printJob.getMessage());
      messageLabel.setVisibility(View.VISIBLE);
    } else {
      messageLabel.setVisibility(View.GONE);
    }
  }
}
