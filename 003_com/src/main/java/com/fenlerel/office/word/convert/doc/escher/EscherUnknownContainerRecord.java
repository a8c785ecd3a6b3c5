package com.fenlerel.office.word.convert.doc.escher;

/**
 * A container record of a type that is not parsed further; its children are kept as read.
 */
public class EscherUnknownContainerRecord extends EscherContainerRecord
{
  private static final long serialVersionUID = 1L;

  public EscherUnknownContainerRecord(EscherHeader header)
  {
    super(header);
  }
}
