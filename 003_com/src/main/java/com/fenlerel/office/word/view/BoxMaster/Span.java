/*
 * Adds a sticky flag to a LayoutResult range; merging another range or widening the range ANDs in
 * the other flag, so the result stays sticky only if every merged part is sticky.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.Base.LayoutResult;

public class Span extends LayoutResult {
    boolean sticky; // sticky layout result

    public Span() {
    }

    public Span(int pos, int len) {
        super(pos, len);
    }

    public Span(int pos, int len, boolean sticky) {
        super(pos, len);
        this.sticky = sticky;
    }

    public void mergeFrom(LayoutResult res, boolean sticky) {
        this.sticky &= sticky;
        super.unionWith(res);
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setRange(int pos, int len, boolean sticky) {
        this.sticky &= sticky;
        super.unionRange(pos, len);
    }
}
