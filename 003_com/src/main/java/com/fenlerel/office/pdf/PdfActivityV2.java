/*
 * File-open activity variant that supplies PdfViewerV2 and requests the indeterminate progress
 * window feature.
 */
package com.fenlerel.office.pdf;

import android.os.Bundle;
import android.view.Window;

import com.fenlerel.office.ui.FileOpenFragmentActivity;

public class PdfActivityV2 extends FileOpenFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features have to be requested before the base onCreate runs.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Class<?> getActivityClass()
	{
		return PdfViewerV2.class;
	}
	
}
