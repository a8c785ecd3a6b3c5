/*
 * Four nullable Integer margins with value equality over all of them and a hashCode built from the
 * same fields. Its only constructor copies another Margins, so each instance starts from an
 * existing one. createSettingsKey reads the four getters to build the pagination key.
 */
package com.fenlerel.msrmsdk.epub.layout;

import java.io.Serializable;

public class Margins implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null is allowed: equals treats two nulls as equal, and createSettingsKey prints null as
     * "null".
     */
    private Integer _leftMargin;
    private Integer _rightMargin;
    private Integer _topMargin;
    private Integer _bottomMargin;

    /**
     * Throws NullPointerException for a null argument; the Integer objects are shared, which is
     * harmless because Integer is immutable.
     */
    public Margins(Margins margins) {
        _leftMargin = margins._leftMargin;
        _rightMargin = margins._rightMargin;
        _topMargin = margins._topMargin;
        _bottomMargin = margins._bottomMargin;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Margins other = (Margins) obj;
        // Uses equals rather than ==, because two Integer objects with the same value are not
        // always the same object.
        if (_bottomMargin == null) {
            if (other._bottomMargin != null)
                return false;
        } else if (!_bottomMargin.equals(other._bottomMargin))
            return false;
        if (_leftMargin == null) {
            if (other._leftMargin != null)
                return false;
        } else if (!_leftMargin.equals(other._leftMargin))
            return false;
        if (_rightMargin == null) {
            if (other._rightMargin != null)
                return false;
        } else if (!_rightMargin.equals(other._rightMargin))
            return false;
        if (_topMargin == null) {
            if (other._topMargin != null)
                return false;
        } else if (!_topMargin.equals(other._topMargin))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_bottomMargin == null) ? 0 : _bottomMargin.hashCode());
        result = prime * result
                + ((_leftMargin == null) ? 0 : _leftMargin.hashCode());
        result = prime * result
                + ((_rightMargin == null) ? 0 : _rightMargin.hashCode());
        result = prime * result
                + ((_topMargin == null) ? 0 : _topMargin.hashCode());
        return result;
    }

    public Integer getLeftMargin() {
        return _leftMargin;
    }

    public Integer getRightMargin() {
        return _rightMargin;
    }

    public Integer getBottomMargin() {
        return _bottomMargin;
    }

    public Integer getTopMargin() {
        return _topMargin;
    }
}
