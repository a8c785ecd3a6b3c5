/*
 * A span of pages given by start and end indices.
 */
package com.fenlerel.office.excel.pdf;

public interface PageSpan
{
    int getStart();
    
    int getEnd();
}
