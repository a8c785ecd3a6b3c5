/*
 * Declares an abstract cursor whose subclasses report whether the current element needs special
 * handling.
 */
package com.fenlerel.office.word.documentModel.properties;

public abstract class ElementPropertiesCursorBase extends StyleAwarePropertyLookup
{
  public abstract boolean needsSpecialHandling();
}
