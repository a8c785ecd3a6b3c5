package org.apache.poi.hssf.record.formula.b;

/**
 * What the formula code knows about one worksheet function: its index in the BIFF function table
 * (255 for add-in functions), its name, how many arguments it takes, the operand class of each
 * argument and the argument list as the formula hint shows it.
 */
public final class b {

    private final int index;
    private final String name;
    private final int minParams;
    private final int maxParams;
    private final String paramClasses;
    private final String arguments;

    b(int index, String name, int minParams, int maxParams, String paramClasses, String arguments) {
        this.index = index;
        this.name = name;
        this.minParams = minParams;
        this.maxParams = maxParams;
        this.paramClasses = paramClasses;
        this.arguments = arguments;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getMinParams() {
        return minParams;
    }

    public int getMaxParams() {
        return maxParams;
    }

    /** Whether the function always takes the same number of arguments. */
    public boolean hasFixedArgsLength() {
        return minParams == maxParams;
    }

    /** Whether argument argIndex takes a reference ('R'), a value ('V') or an array ('A'). */
    public char getParamClass(int argIndex) {
        if (paramClasses.length() == 0)
            return 'V';
        return paramClasses.charAt(Math.min(argIndex, paramClasses.length() - 1));
    }

    /** The argument list, e.g. "(number1, [number2], ...)". */
    public String bhv() {
        return arguments;
    }
}
