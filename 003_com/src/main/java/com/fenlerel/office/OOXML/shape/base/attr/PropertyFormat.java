/*
 * Declares an empty public class that has no fields and no methods.
 */
package com.fenlerel.office.OOXML.shape.base.attr;

public class PropertyFormat {
}
