/*
 * One double entry for n; fzr marks it as assigned.
 */
package org.apache.poi.hssf.usermodel;

class q {
    public boolean fzr = false;
    public double bst = 0.0d;
}
