/*
 * Property set that registers its class with PropertyNames and maps id 2 and ids 600 to 610 to the
 * classes their values must have. A shared DEFAULT instance starts with id 604 set to FALSE.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

public class DocumentProperties
  extends HashMapElementProperties
{
  private static final long serialVersionUID = 1L;
  private static final SparseArray<Class> typesById = new SparseArray();
  
  static
  {
    PropertyNames.registerConstants(DocumentProperties.class);
    typesById.put(2, UnknownDataArrayProperty.class);
    typesById.put(600, StringProperty.class);
    typesById.put(601, StringProperty.class);
    typesById.put(602, StringProperty.class);
    typesById.put(603, StringProperty.class);
    typesById.put(604, BooleanProperty.class);
    typesById.put(605, BooleanProperty.class);
    // Id 606 takes a ContainerProperty, so a whole nested property set can sit inside this one.
    typesById.put(606, ContainerProperty.class);
    typesById.put(610, StringProperty.class);
    typesById.put(607, BooleanProperty.class);
    typesById.put(608, BooleanProperty.class);
    typesById.put(609, BooleanProperty.class);
    typesById.put(610, StringProperty.class);
  }
  
  public static final DocumentProperties DEFAULT = new DocumentProperties();
  
  static {
	  // The type table's static block runs first in text order, so it is complete before this
	  // value is stored.
	  DEFAULT.putProperty(604, BooleanProperty.FALSE);
  }
  
  @Override
  public boolean isValidProperty(int id, Property property)
  {
    Class type = (Class)typesById.get(id);
    // Unregistered ids, values of another class and null values all give false.
    if ((type == null) || (!type.isInstance(property))) {
      return false;
    }
    return true;
  }
}
