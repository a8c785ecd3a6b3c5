/*
 * Serializes a section's model properties into a Word binary sprm run through the inherited
 * put/write helpers. serialize resets the shared buffer, emits one sprm for each set property in a
 * fixed order, and returns the buffer itself, so the next serialize call clears the result.
 * Several values are mapped back from the model forms SectionPropertiesReader produces, such as
 * the break type, page-number restart and column count.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.documentModel.properties.ColumnElement;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.util.DynamicByteArray;

/*
 * @brief Helper class to write SectionProperties to output OLE stream
 */
public class SectionPropertiesWriter extends PropertyWriterBase
{
    /* table to convert from SectionProperties values to doc section break codes */
    public static final byte[] sectionTypeMap = {2, 1, 0, 3, 4};

    public SectionPropertiesWriter()
    {
    }

    /*
     * @param elemProps the section properties to serialize
     * @return an object representing the serialized properties buffer
     */
    public DynamicByteArray serialize(final ElementProperties elemProps)
    {
        // clear previous data
        buffer.reset();

        writeSectionProperties(elemProps);

        return buffer;
    }

    /*
     * @param elemProps SectionProperties to translate to doc sprms
     */
    protected void writeSectionProperties(final ElementProperties elemProps)
    {
        // A null argument leaves the buffer empty.
        if (elemProps != null)
        {
            // write section type
            writeSectionType(elemProps);

            writeShortProperty(elemProps, 303, 45087);
            writeShortProperty(elemProps, 302, 45088);

            IntProperty pageNumberRestart = (IntProperty)elemProps
                    .getPropertyIfSet(301);
            if (pageNumberRestart != null)
            {
                // Model value 0 writes 1 and any other value writes 2, the reverse of the reader,
                // which maps only 2 to 1.
                putByteAt(12317,
                        (byte)(pageNumberRestart.getValue() == 0 ? 1 : 2));
            }

            writeShortProperty(elemProps, 310, 45079);
            writeShortProperty(elemProps, 309, 45080);
            writeShortProperty(elemProps, 306, 45089);
            writeShortProperty(elemProps, 307, 45090);
            writeShortProperty(elemProps, 304, 36899);
            writeShortProperty(elemProps, 305, 36900);
            writeIntProperty(elemProps, 326, 28720);
            writeShortProperty(elemProps, 327, 36913);
            writeShortProperty(elemProps, 328, 20530);
            writeShortProperty(elemProps, 308, 45093);

            // write number of columns
            IntProperty colCount = (IntProperty)elemProps
                    .getPropertyIfSet(312);
            if (colCount != null)
            {
                // The assert runs only when assertions are enabled. Without it, a count of 0
                // writes 0xffff through putIntAsShort.
                assert colCount.getValue() > 0;
                putIntAsShort(20491, colCount.getValue() - 1);
            }

            writeBooleanByte(elemProps, 318, 12293);
            writeBooleanByte(elemProps, 314, 12313);
            writeShortProperty(elemProps, 313, 36876);

            // write column properties
            ColumnsProperty columnProps = (ColumnsProperty)elemProps
                    .getPropertyIfSet(317);

            if (columnProps != null)
            {
                int columnCount = columnProps.size();

                // The column index is written as a single byte by putSprmTriple, so indices above
                // 255 wrap.
                for (short c = 0; c < columnCount; c++)
                {
                    ColumnElement columnElement = columnProps.getColumn(c);

                    // write width and space of each column
                    int width = columnElement.getWidth();
                    // A width of -1 and a spacing of 0 are skipped and produce no sprm.
                    if (width != -1)
                    {
                        putSprmTriple(61955, c, width);
                    }
                    int space = columnElement.getSpaceBeforeFollowingColumn();
                    if (space != 0)
                    {
                        putSprmTriple(61956, c, space);
                    }
                }
            }

            writeBooleanByte(elemProps, 325, 12298);
            writeIntProperty(elemProps, 311, 28740);
        }
    }

    /*
     * write sectionType to buffer
     */
    private void writeSectionType(ElementProperties elemProps)
    {
        IntProperty prop;
        prop = (IntProperty)elemProps.getPropertyIfSet(300);

        if (prop != null)
        {
            // The byte cast keeps only the low 8 bits of the model value.
            byte sType = (byte)prop.getValue();

            // map the value to one of kc values
            if (sType == 2)
            {
                sType = 0;
            }
            else if (sType == 0)
            {
                sType = 2;
            }
            // 0 and 2 are swapped and every other value passes through, matching sectionTypeMap
            // for values 0..4.
            putByteAt(12297, sType);
        }
    }
}
