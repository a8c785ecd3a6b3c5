package com.fenlerel.office.odf.styles;

/**
 * The columns that a section style lays its text out in.
 */
public class LayoutProperties extends ColumnProperties {
}
