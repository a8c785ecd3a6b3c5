/*
 * Progress target that BaseXmlParser holds weakly and moves forward as an archive entry is read.
 */
package com.fenlerel.office.excel.xlsx;

public interface Positionable {
    void setPosition(int position);
    int getPosition();
}
