/*
 * Gives containers one common way to hand out their children.
 */
package org.apache.poi.hssf.usermodel;

import java.util.List;

public interface ChildContainer
{
    List getChildren();

}
