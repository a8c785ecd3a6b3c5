/*
 * Base for writers that emit one package part as XML through XmlWriter, sharing a WriterContext.
 */
package com.fenlerel.office.excel.export.xlsx;

public abstract class PartWriter
{
  protected WriterContext context = null;

  public PartWriter(WriterContext context)
  {
    this.context = context;
  }

  abstract void write(XmlWriter xml);
}
