/*
 * Names PowerPointViewer as the editor class for the shared EditorLauncher.
 */
package com.fenlerel.office.powerpoint;

import com.fenlerel.office.EditorLauncher;

public class PowerPointEditorLauncher extends EditorLauncher 
{

	@Override
	protected Class<?> getEditorClass()
	{
		return PowerPointViewer.class;
	}

}
