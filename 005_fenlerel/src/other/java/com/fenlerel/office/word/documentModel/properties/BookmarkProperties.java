/*
 * Property set that registers its class with PropertyNames and accepts only a string under id 400
 * and a boolean under id 401.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class BookmarkProperties
  extends HashMapElementProperties
{
  private static final long serialVersionUID = 1L;
  private static final SparseArray<Class> typesById = new SparseArray();
  
  static
  {
    PropertyNames.registerConstants(BookmarkProperties.class);
    typesById.put(400, StringProperty.class);
    typesById.put(401, BooleanProperty.class);
  }
  
  @Override
  public boolean isValidProperty(int id, Property property)
  {
    Class type = (Class)typesById.get(id);
    // Unregistered ids are rejected, as are values of another class; null is rejected too, since
    // isInstance is false for it.
    if ((type == null) || (!type.isInstance(property))) {
      return false;
    }
    return true;
  }
}
