package com.fenlerel.office.excel.xlsx;

/**
 * The font family of a font in the styles part (the values 0 to 5 of its family element).
 */
public enum EFontFamily
{
	ENotSet,
	ERoman,
	ESwiss,
	EModern,
	EScript,
	EDecorative
}
