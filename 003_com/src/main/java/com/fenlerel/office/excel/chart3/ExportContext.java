package com.fenlerel.office.excel.chart3;

/**
 * The context of one XLSX export that the archive exporter hands to each of its part writers.
 */
public class ExportContext
{
}
