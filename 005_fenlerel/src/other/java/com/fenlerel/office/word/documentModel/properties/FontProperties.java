/*
 * Property set that registers its class with PropertyNames and checks each id against the class
 * its value must have. The accepted values are strings, a boolean, ints, a Panose value, a font
 * signature and unknown data under id 2.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class FontProperties
  extends HashMapElementProperties
{
  private static final long serialVersionUID = 1L;
  private static final SparseArray<Class> typesById = new SparseArray();
  
  static
  {
    PropertyNames.registerConstants(FontProperties.class);
    typesById.put(1700, StringProperty.class);
    typesById.put(1701, BooleanProperty.class);
    typesById.put(1702, IntProperty.class);
    typesById.put(1707, IntProperty.class);
    typesById.put(1703, IntProperty.class);
    typesById.put(1704, PanoseProperty.class);
    typesById.put(1705, FontSignatureProperty.class);
    typesById.put(1706, StringProperty.class);
    typesById.put(2, UnknownDataArrayProperty.class);
  }
  
  @Override
  public boolean isValidProperty(int id, Property property)
  {
    Class type = (Class)typesById.get(id);
    // An id missing from the table, a value of another class, or null returns false.
    if ((type == null) || (!type.isInstance(property))) {
      return false;
    }
    return true;
  }
}
