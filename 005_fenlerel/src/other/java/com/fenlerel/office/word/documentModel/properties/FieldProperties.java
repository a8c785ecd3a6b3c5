/*
 * Property set that registers its class with PropertyNames. It accepts a string under 700,
 * booleans under 701 and 702, and a SimpleUnknownDataProperty under id 1.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class FieldProperties
  extends HashMapElementProperties
{
  private static final long serialVersionUID = 1L;
  private static final SparseArray<Class> typesById = new SparseArray();
  
  static
  {
    PropertyNames.registerConstants(FieldProperties.class);
    typesById.put(700, StringProperty.class);
    typesById.put(701, BooleanProperty.class);
    typesById.put(702, BooleanProperty.class);
    typesById.put(1, SimpleUnknownDataProperty.class);
  }
  
  @Override
  public boolean isValidProperty(int id, Property property)
  {
    Class type = (Class)typesById.get(id);
    // Other ids, values of the wrong class and null values give false.
    if ((type == null) || (!type.isInstance(property))) {
      return false;
    }
    return true;
  }
}
