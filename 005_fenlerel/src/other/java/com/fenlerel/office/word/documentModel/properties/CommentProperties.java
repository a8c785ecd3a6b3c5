/*
 * Property set that registers its class with PropertyNames and accepts a single entry, an
 * IntProperty under id 1300.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class CommentProperties
  extends HashMapElementProperties
{
  private static final long serialVersionUID = 1L;
  private static final SparseArray<Class> typesById = new SparseArray();
  
  static
  {
    PropertyNames.registerConstants(CommentProperties.class);
    typesById.put(1300, IntProperty.class);
  }
  
  @Override
  public boolean isValidProperty(int id, Property property)
  {
    Class type = (Class)typesById.get(id);
    // Every other id, and any value that is not an IntProperty or is null, returns false.
    if ((type == null) || (!type.isInstance(property))) {
      return false;
    }
    return true;
  }
}
