/*
 * A DocumentEditor that also maps an ElementProperties key to an int value.
 */
package com.fenlerel.office.word.documentModel;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public interface ElementPropertiesSource extends DocumentEditor
{
    int getPropertyValue(ElementProperties key);
}
