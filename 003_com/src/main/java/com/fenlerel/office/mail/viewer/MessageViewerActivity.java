/*
 * Opens files in MessageViewer and reports that editing is allowed.
 */
package com.fenlerel.office.mail.viewer;

import com.fenlerel.office.ui.FileOpenFragmentActivity;

public class MessageViewerActivity extends FileOpenFragmentActivity
{
	@Override
	protected Class<?> getActivityClass()
	{
		return MessageViewer.class;
	}

	@Override
	protected boolean allowsEditing()
	{
		return true;
	}
}
