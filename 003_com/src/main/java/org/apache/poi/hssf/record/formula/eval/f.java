package org.apache.poi.hssf.record.formula.eval;

/**
 * A boolean operand or result. Only the two shared instances exist, so they may be compared by
 * identity.
 */
public final class f implements y, ai {

    public static final f eBw = new f(false);

    public static final f eBx = new f(true);

    private final boolean _value;

    private f(boolean value) {
        _value = value;
    }

    /**
     * @return eBx for true, eBw for false
     */
    public static f hj(boolean b) {
        return b ? eBx : eBw;
    }

    public boolean asz() {
        return _value;
    }

    /**
     * TRUE counts as 1 and FALSE as 0.
     */
    @Override
    public double bhi() {
        return _value ? 1 : 0;
    }

    @Override
    public String bfF() {
        return _value ? "TRUE" : "FALSE";
    }

    @Override
    public String toString() {
        return getClass().getName() + " [" + bfF() + "]";
    }
}
