/*
 * One color entry for n; fzr marks it as assigned.
 */
package org.apache.poi.hssf.usermodel;

class p {
    public int color = -16777216;
    public boolean fzr = false;
}
