/*
 * Declares an empty public class that has no fields and no methods.
 */
package com.fenlerel.office.powerpoint;

public class PowerPointPlaceholder {
}
