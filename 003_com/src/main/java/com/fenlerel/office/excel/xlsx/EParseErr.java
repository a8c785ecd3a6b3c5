package com.fenlerel.office.excel.xlsx;

/**
 * The outcome of parsing one part of an XLSX package.
 */
public enum EParseErr
{
	ErrNone,
	/** The XML is not well formed. */
	EBadXml,
	/** An element is not where the format allows it. */
	EBadTag
}
