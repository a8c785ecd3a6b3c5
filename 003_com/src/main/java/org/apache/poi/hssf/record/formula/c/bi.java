/*
 * Adds no members of its own and only inherits from fa.
 */
package org.apache.poi.hssf.record.formula.c;

public class bi extends fa {
   public bi() {
   }
}
