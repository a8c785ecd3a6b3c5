/*
 * Declares the callback that receives a chosen FunctionNavigator.Item as the format.
 */
package com.fenlerel.office.excel.ui;

interface FormatCallback {
	public void onFormatChosen(FunctionNavigator.Item function);
}
