/*
 * Holds four int settings for notes: position, numbering format, start number and restart type.
 * The class itself sets them only in the constructor. Two instances match under isEqualTo only
 * when all four fields are equal, and the getter aliases at the end return the same fields as the
 * main getters.
 */
package com.fenlerel.office.word.documentModel.properties;

public class NoteDefinitionProperty extends Property
{
    private static final long serialVersionUID = -8506604741086634422L;
	protected int _pos;
    protected int _numberingFormat;
    protected int _startNumber;
    protected int _restartType;

    public NoteDefinitionProperty(int p, int fmt, int num, int restart)
    {
        _pos = p;
        _numberingFormat = fmt;
        _startNumber = num;
        _restartType = restart;
    }

    public int getPosition()
    {
        return _pos;
    }

    public int getNumberingFormat()
    {
        return _numberingFormat;
    }

    public int getStartNumber()
    {
        return _startNumber;
    }
    
    public int getRestartType()
    {
        return _restartType;
    }

    @Override
    public boolean isEqualTo(Property p)
    {
        // Any other Property type, or null, gives false before the casts run.
        return !(p instanceof NoteDefinitionProperty) ? false :
            (this._pos == ((NoteDefinitionProperty)p)._pos && 
                    this._numberingFormat == ((NoteDefinitionProperty)p)._numberingFormat 
                    && this._startNumber == ((NoteDefinitionProperty)p)._startNumber
                    && this._restartType == ((NoteDefinitionProperty)p)._restartType);
    }

    @Override
    public String toString()
    {
        // Example: footnoteDefault prints as "NoteProps(0, 0, 1, 0)".
        return "NoteProps(" + _pos +", " + _numberingFormat + 
            ", " + _startNumber + ", " + _restartType + ")";
    }

    /**
     * Both defaults start numbering at 1 with restart type 0; they differ in position (0 and 3)
     * and numbering format (0 and 2), so the two never compare equal.
     */
    public static final NoteDefinitionProperty footnoteDefault =
        new NoteDefinitionProperty(
            /*position*/ 0, 
            /*numbering format*/ 0,
            /*start number*/ 1,
            /*restart type*/ 0);

    
    public static final NoteDefinitionProperty endnoteDefault =
        new NoteDefinitionProperty(
            /*position*/ 3, 
            /*numbering format*/ 2,
            /*start number*/ 1,
            /*restart type*/ 0);

    /** Same as getNumberingFormat. */
    public int getNumberFormat()
    {
        return getNumberingFormat();
    }

    /** Same as getNumberingFormat. */
    public int getFormat()
    {
        return getNumberingFormat();
    }

    /** Same as getStartNumber. */
    public int getStart()
    {
        return getStartNumber();
    }

    /** Same as getRestartType. */
    public int getRestart()
    {
        return getRestartType();
    }
}
