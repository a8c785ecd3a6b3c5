/*
 * Property set that registers its class with PropertyNames. It accepts strings under ids 1400 and
 * 1401 and a DateProperty under 1402.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class CommentDocumentProperties
  extends HashMapElementProperties
{
  private static final long serialVersionUID = 1L;
  private static final SparseArray<Class> typesById = new SparseArray();
  
  static
  {
    PropertyNames.registerConstants(CommentDocumentProperties.class);
    typesById.put(1400, StringProperty.class);
    typesById.put(1401, StringProperty.class);
    typesById.put(1402, DateProperty.class);
  }
  
  @Override
  public boolean isValidProperty(int id, Property property)
  {
    Class type = (Class)typesById.get(id);
    // Any other id, a value of the wrong class, or null is rejected.
    if ((type == null) || (!type.isInstance(property))) {
      return false;
    }
    return true;
  }
}
