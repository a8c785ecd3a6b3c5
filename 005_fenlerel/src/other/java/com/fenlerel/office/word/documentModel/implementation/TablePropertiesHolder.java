/*
 * Holds optional cell, row and table property holders plus two nesting levels, and answers
 * per-type questions about them for the three table element types, throwing
 * IllegalArgumentException for any other type. copy builds a new instance, wrapping a copy of each
 * non-null holder in a fresh PropertiesHolder. clear and propagate pass a limit or source version
 * to each non-null holder after casting it to PropertiesHolder, so every holder stored here must
 * be that class. getTableLevel prefers the begin-element level whenever it is positive.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;

import java.io.Serializable;

public class TablePropertiesHolder implements Serializable, Cloneable
{
  private static final long serialVersionUID = -3444512853962857304L;
  int _beginElementLevel;
  int _tableLevel;
  ElementProperties _cellPropertiesHolder;
  ElementProperties _rowPropertiesHolder;
  ElementProperties _tablePropertiesHolder;

  @Override
  protected Object clone()
  {
    // Delegates to copy instead of super.clone, so the clone gets its own holder copies rather
    // than sharing the original holder objects.
    return copy();
  }

  /**
   * Cell properties apply unless a table holder exists; row properties apply when the begin level
   * is positive, or when a row holder exists without a table holder; table properties apply only
   * when the begin level is positive. Example: level 0, row holder set, table holder null gives
   * true for rows and false for tables.
   */
  public final boolean isApplicable(ElementPropertiesType type)
  {
    boolean applicable = true;
    if (type == ElementPropertiesType.cellProperties) {
      if (this._tablePropertiesHolder != null)
        applicable = false;
    }
    else if (type == ElementPropertiesType.tableRowProperties) {
      applicable = (this._beginElementLevel > 0) || ((this._rowPropertiesHolder != null) && (this._tablePropertiesHolder == null));
    }
    else if (type == ElementPropertiesType.tableProperties) {
      if (this._beginElementLevel <= 0)
        applicable = false;
    }
    else {
      throw new IllegalArgumentException("Not a table element.");
    }

    return applicable;
  }

  public final boolean hasHolder(ElementPropertiesType type)
  {
    boolean hasHolder = true;
    if (type == ElementPropertiesType.cellProperties) {
      if (this._cellPropertiesHolder == null)
        hasHolder = false;
    }
    else if (type == ElementPropertiesType.tableRowProperties) {
      if (this._rowPropertiesHolder == null)
        hasHolder = false;
    }
    else if (type == ElementPropertiesType.tableProperties) {
      if (this._tablePropertiesHolder == null)
        hasHolder = false;
    }
    else {
      throw new IllegalArgumentException("Not a table element.");
    }

    return hasHolder;
  }

  public ElementProperties getHolder(ElementPropertiesType type)
  {
    ElementProperties holder = null;
    if (type == ElementPropertiesType.cellProperties)
      holder = this._cellPropertiesHolder;
    else if (type == ElementPropertiesType.tableRowProperties)
      holder = this._rowPropertiesHolder;
    else if (type == ElementPropertiesType.tableProperties)
      holder = this._tablePropertiesHolder;
    else {
      throw new IllegalArgumentException("Not a table element.");
    }
    return holder;
  }

  public int getTableLevel() {
    // Example: begin level 2 and table level 1 give 2; begin level 0 falls back to the table level
    // of 1.
    return this._beginElementLevel > 0 ? this._beginElementLevel : this._tableLevel;
  }

  void setBeginElementLevel(int level) {
    this._beginElementLevel = level;
  }

  protected TablePropertiesHolder copy() {
    TablePropertiesHolder result = new TablePropertiesHolder();
    result._beginElementLevel = this._beginElementLevel;
    result._tableLevel = this._tableLevel;

    // Each non-null holder is rebuilt from its own copy with 0 as the second constructor argument;
    // a null holder stays null in the result.
    if (this._cellPropertiesHolder != null)
      result._cellPropertiesHolder = new PropertiesHolder(this._cellPropertiesHolder.copy(), 0);
    if (this._rowPropertiesHolder != null)
      result._rowPropertiesHolder = new PropertiesHolder(this._rowPropertiesHolder.copy(), 0);
    if (this._tablePropertiesHolder != null)
      result._tablePropertiesHolder = new PropertiesHolder(this._tablePropertiesHolder.copy(), 0);
    return result;
  }

  /**
   * The casts throw ClassCastException if any holder is an ElementProperties of another class.
   */
  public void clear(int limit) {
    if (this._cellPropertiesHolder != null)
      ((PropertiesHolder)this._cellPropertiesHolder).clear(limit);
    if (this._rowPropertiesHolder != null)
      ((PropertiesHolder)this._rowPropertiesHolder).clear(limit);
    if (this._tablePropertiesHolder != null)
      ((PropertiesHolder)this._tablePropertiesHolder).clear(limit);
  }

  /**
   * Applies the same source version to every present holder, so the cell, row and table holders
   * stay on matching versions.
   */
  void propagate(int source) {
    if (this._cellPropertiesHolder != null)
      ((PropertiesHolder)this._cellPropertiesHolder).selectVersion(source);
    if (this._rowPropertiesHolder != null)
      ((PropertiesHolder)this._rowPropertiesHolder).selectVersion(source);
    if (this._tablePropertiesHolder != null)
      ((PropertiesHolder)this._tablePropertiesHolder).selectVersion(source);
  }
}
