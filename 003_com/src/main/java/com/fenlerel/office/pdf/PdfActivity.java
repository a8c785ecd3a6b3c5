/*
 * Supplies PdfViewer as the activity class for the shared file-open base activity.
 */
package com.fenlerel.office.pdf;

import com.fenlerel.office.ui.FileOpenFragmentActivity;

public class PdfActivity extends FileOpenFragmentActivity
{

	@Override
	protected Class<?> getActivityClass()
	{
		return PdfViewer.class;
	}
	
}
