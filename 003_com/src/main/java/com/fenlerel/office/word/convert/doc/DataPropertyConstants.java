/*
 * Two consecutive ids for unknown data properties, starting at SimpleUnknownDataProperty.FIRST_ID.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;

public class DataPropertyConstants
{
    public static final int unknownDataFirst = SimpleUnknownDataProperty.FIRST_ID + 0;
    public static final int unknownDataSecond = SimpleUnknownDataProperty.FIRST_ID + 1;
}
