/*
 * Receives the FunctionNavigator item that has just changed.
 */
package com.fenlerel.office.excel.ui;

interface NavigatorItemListener {
    void onNavigatorItemChanged(FunctionNavigator.NavItem navItem);
}
