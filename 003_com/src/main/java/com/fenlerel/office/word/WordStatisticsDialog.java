/*
 * Shows word-start, word, total, paragraph and other counts from one or two BackgroundTextScanner
 * objects. The second scanner has its own section, shown only when that scanner exists. onStart
 * registers the dialog as each scanner's listener and fills the views from that scanner's current
 * WordCounter. Each progress callback then posts a task that refreshes the matching column, and
 * onStop removes the listeners again.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.ui.FileOpenActivity;
import com.fenlerel.office.ui.FileOpenTask;

/**
 *	This dialog displays word statistics for the currently opened document.
 */
public class WordStatisticsDialog extends AlertDialog
					   implements BackgroundTextScanner.ScanListener
{

	/** The parent activity running this dialog. */
	private FileOpenActivity activity;

	/**
	 * Required, as the constructor asserts; the secondary scanner may be null, and then only one
	 * column is filled.
	 */
	private BackgroundTextScanner primaryScanner;
	private BackgroundTextScanner secondaryScanner;

	
	public WordStatisticsDialog(FileOpenActivity activity,
							    BackgroundTextScanner primaryScanner,
							    BackgroundTextScanner secondaryScanner)
	{
		super(activity);
		
		this.activity = activity;
		
		assert(primaryScanner != null);
		this.primaryScanner = primaryScanner;

		this.secondaryScanner = secondaryScanner;
	}
	
	
	/**
	 * Holding the counter's monitor keeps its synchronized reset and finish from running while the
	 * five values are read. primary chooses between the ...Primary and ...Secondary views.
	 */
	private void setCounts(WordCounter sink, boolean primary)
	{
		// Get a lock on the counter object to present
		// document statistics safely.
		synchronized (sink)
		{
			getWordStartsView(primary).setText(Long.toString(sink.getWordStarts()));
			getWordCountView(primary).setText(Long.toString(sink.getWordCount()));
			getTotalView(primary).setText(Long.toString(sink.getTotalCount()));
			getParagraphView(primary).setText(Long.toString(sink.getParagraphCount()));
			getOtherView(primary).setText(Long.toString(sink.getOtherCount()));
		}		
	}
	
	
	private TextView getWordStartsView(boolean primary)
	{
		return primary
					?  (TextView)findViewById(AppResources.AppViewIds.wordStartsPrimary)
			        :  (TextView)findViewById(AppResources.AppViewIds.wordStartsSecondary);
	}
	
	
	private TextView getWordCountView(boolean primary)
	{
		return primary
				?  (TextView)findViewById(AppResources.AppViewIds.wordCountPrimary)
		        :  (TextView)findViewById(AppResources.AppViewIds.wordCountSecondary);
	}
	
	
	private TextView getTotalView(boolean primary)
	{
		return primary
				?  (TextView)findViewById(AppResources.AppViewIds.totalCountPrimary)
				:  (TextView)findViewById(AppResources.AppViewIds.totalCountSecondary);
	}
	
	
	private TextView getParagraphView(boolean primary)
	{
		return primary
				?  (TextView)findViewById(AppResources.AppViewIds.paragraphCountPrimary)
				:  (TextView)findViewById(AppResources.AppViewIds.paragraphCountSecondary);
	}
	
	
	private TextView getOtherView(boolean primary)
	{
		return primary
					?  (TextView)findViewById(AppResources.AppViewIds.otherCountPrimary)
			        :  (TextView)findViewById(AppResources.AppViewIds.otherCountSecondary);
	}
	
	
	@Override
	public void onScanProgress(
	                final WordCounter counter, final BackgroundTextScanner scanner )
	{
		// The counter and scanner are final so the posted task can still read them when it runs
		// later.
		new FileOpenTask(activity)
		{
			@Override
			protected void doWork()
			{
				// A ranged scanner fills the secondary column and any other fills the primary one.
				setCounts(counter, !scanner.isRanged());
			}
		}.postToUiThread();
	}
	
	
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		
		View v = LayoutInflater.from(context).inflate(
				AppResources.AppLayouts.wordStatisticsDialog, null);
		
		if (secondaryScanner != null)
			v.findViewById(AppResources.AppViewIds.secondaryStatistics)
				.setVisibility(View.VISIBLE);
		
		setView(v);

		// With a null listener the OK button keeps its default behavior of closing the dialog.
		setButton(DialogInterface.BUTTON_POSITIVE,
		          context.getString(AppResources.AppStrings.ok), (OnClickListener)null);
		setTitle(AppResources.AppStrings.wordStatisticsTitle);

		// super.onCreate builds the alert from the view, button and title set above.
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		primaryScanner.setListener(this);
		// Shows the counts gathered so far instead of waiting for the next progress callback.
		setCounts(primaryScanner.getSink(), true);
		
		if (secondaryScanner != null)
		{
			secondaryScanner.setListener(this);
			setCounts(secondaryScanner.getSink(), false);
		}
	}

	
	@Override
	protected void onStop()
	{
		// Once the listeners are removed, the scanners no longer call back into the stopped
		// dialog.
		primaryScanner.setListener(null);
		
		if (secondaryScanner != null)
			secondaryScanner.setListener(null);
		
		super.onStop();
	}

}
