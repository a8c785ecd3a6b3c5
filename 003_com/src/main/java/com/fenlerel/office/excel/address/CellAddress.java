/*
 * Turns an A1-style reference such as "B3" or "AA10" into zero-based column and row numbers by
 * splitting the string at its first digit. isValid reports whether that split and the number parse
 * succeeded.
 */
package com.fenlerel.office.excel.address;

/**
 * Parses an A1-style cell reference into a zero-based row and column.
 */
public class CellAddress
{
    private int _column;
    private int _row;
    private boolean parsed = false;

    /**
     * A reference with no digit never enters the parse, so isValid stays false and both getters
     * return 0.
     */
    public CellAddress(String ref)
    {
        for (int i = 0; i < ref.length(); i++)
        {
            if (Character.isDigit(ref.charAt(i)))
            {
                this.parsed = true;
                try
                {
                    // Everything from the first digit on must parse as an integer, so "A1B" throws
                    // and leaves the address invalid, while "B3" gives row 2.
                    this._row = (Integer.parseInt(ref.substring(i)) - 1);
                    ref = ref.toLowerCase();
                    this._column = 0;
                    for (int j = 0; j < i; j++)
                    {
                        if (j > 0) {
                            // Letters are read as bijective base 26: for "AA", j=0 adds 0, then
                            // j=1 gives (0+1)*26 and adds 0, so the column is 26; "B" alone gives
                            // 1.
                            this._column = ((this._column + 1) * 26);
                        }
                        this._column += ref.charAt(j) - 'a';
                    }
                    return;
                }
                catch (NumberFormatException ex)
                {
                    this.parsed = false;
                    return;
                }
            }
        }
    }

    public int getColumn()
    {
        return this._column;
    }

    public int getRow()
    {
        return this._row;
    }

    public boolean isValid()
    {
        return this.parsed;
    }
}
