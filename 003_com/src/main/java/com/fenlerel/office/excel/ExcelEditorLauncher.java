/*
 * Tells EditorLauncher to open ExcelViewer.
 */
package com.fenlerel.office.excel;

import com.fenlerel.office.EditorLauncher;

public class ExcelEditorLauncher extends EditorLauncher
{
	@Override
	protected Class<?> getEditorClass()
	{
		return ExcelViewer.class;
	}
}
