/*
 * Callback that receives the kind chosen by an item selection.
 */
package com.fenlerel.office.excel.ui;

public interface ItemSelectionListener
{
    void onItemSelected2(org.apache.poi.hssf.usermodel.f.a kind);
}
