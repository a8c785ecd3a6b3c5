package com.fenlerel.office.excel.xlsx;

/**
 * The kinds of workbook relationships the reader follows.
 */
public enum WorkbookRelsType
{
	EStyles,
	ESStrings,
	ETheme,
	EVBAProject,
	EOther
}
