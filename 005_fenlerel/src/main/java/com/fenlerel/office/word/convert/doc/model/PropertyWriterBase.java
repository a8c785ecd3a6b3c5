/*
 * Encodes element properties as Word binary sprms appended to one shared growable buffer, each as
 * a 2-byte sprm code followed by its operand. The write* helpers look a property up with
 * getPropertyIfSet, write nothing when it is unset, and otherwise call a put* method that emits
 * the code plus a 1-, 2- or 4-byte or length-prefixed operand. The buffer keeps growing across
 * calls until a subclass resets it, as SectionPropertiesWriter.serialize does. The border and
 * shading encoders convert model values back through borderStyleMap and shadingMap, the reverse of
 * BorderHighlightReader's tables.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.util.DynamicByteArray;

/**
 * @brief Helper class to write element properties as sprms to an output buffer
 */
public class PropertyWriterBase 
{
    /*
     * border style, indexed by the model border style
     */
    private static final byte[] borderStyleMap = 
        {
            (byte) 0xff,
            0,
            1,
            1,
            3,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13,
            14,
            15,
            16,
            17,
            18,
            19,
            20,
            21,
            22,
            23,
            24,
            25,
            26,
            27,
            };    
    
    /*
     * shading value, indexed by the model shading index
     */
    protected static final int[] shadingMap =
        {
            0xffff,
            0,
            1,
            14,
            15,
            16,
            17,
            18,
            19,
            20,
            21,
            22,
            23,
            24,
            25,
            2,
            3,
            28,
            29,
            4,
            5,
            6,
            34,
            35,
            7,
            37,
            8,
            40,
            9,
            42,
            43,
            10,
            11,
            12,
            48,
            49,
            13,
            51,
            26,
            27,
            30,
            31,
            32,
            33,
            36,
            38,
            39,
            41,
            44,
            45,
            46,
            47,
            50,
            52,
            };
    
    /* all the contiguous bytes are consolidated into this buffer */
    protected DynamicByteArray buffer = new DynamicByteArray(512);
    
    /*
     * write from Dictionary to sprm
     */
    protected final void writeIntProperty(final ElementProperties elemProps,
            final int propertyCode, final int sprmCode)
    {
        // The cast assumes the property under this code is an IntProperty; any other type throws
        // ClassCastException.
        final IntProperty property = (IntProperty)elemProps
                .getPropertyIfSet(propertyCode);
        if (property != null)
        {
            // Emits 6 bytes: the 2-byte code and the full 4-byte value.
            putIntAt(sprmCode, property.getValue());
        }
    }
    
    /*
     * write from Dictionary to sprm
     */
    protected final void writeShortProperty(final ElementProperties elemProps,
            final int propertyCode, final int sprmCode)
    {
        final IntProperty property = (IntProperty)elemProps
                .getPropertyIfSet(propertyCode);

        if (property != null)
        {
            // Only the low 16 bits survive: 0x12345 is written as 0x2345.
            putIntAsShort(sprmCode, property.getValue());
        }
    }
    
    /*
     * write int property into sprm as byte
     */
    protected final void writeByteProperty(final ElementProperties elemProps,
            final int propertyCode, final int sprmCode)
    {
        IntProperty property = null;
        property = (IntProperty)elemProps.getPropertyIfSet(propertyCode);
        if (property != null)
        {
            // Only the low 8 bits survive: 300 is written as 44.
            putByteAt(sprmCode, (byte)(property.getValue() & 0xff));
        }
    }

    /*
     * write boolean property
     */
    protected final void writeBooleanByte(final ElementProperties elemProps,
            final int propertyCode, final int sprmCode)
    {
        BooleanProperty property;
        property = (BooleanProperty)elemProps
                .getPropertyIfSet(propertyCode);
        if (property != null)
        {
            // Emits a 2-byte code and a single byte, 1 or 0.
            putBooleanByte(sprmCode, property.getValue());
        }
    }

    /*
     * write boolean property as short
     */
    protected final void writeBooleanShort(final ElementProperties elemProps,
            final int propertyCode, final int sprmCode)
    {
        BooleanProperty property;
        property = (BooleanProperty)elemProps
                .getPropertyIfSet(propertyCode);
        if (property != null)
        {
            // Emits a 2-byte code and a 2-byte 1 or 0.
            putBooleanShort(sprmCode, property.getValue());
        }
    }

    /**
     * Returns 0xff000000 when the color is unset, automatic or exactly 0. Otherwise it returns the
     * rgb with red and blue swapped and any alpha byte dropped: 0x112233 gives 0x332211.
     */
    protected final int getColorValue(final ElementProperties elemProps,
            final int propertyCode)
    {
        ColorProperty clrProp = (ColorProperty)elemProps.getPropertyIfSet(propertyCode);

        int clr = 0xff000000;
        if (clrProp != null && !clrProp.isAutocolor())
        {
            final int rgb = clrProp.getColor();
            
            if (rgb != 0)
            {
                // The masks discard the top byte, so the result always has a zero top byte here.
                clr = (rgb & 0xff0000) >> 16 | (0x00ff00 & rgb) | (rgb & 0xff) << 16;
            }
        }
        
        return clr;
    }

    /**
     * Unlike getColorValue, this writes nothing when the color is unset, and writes an rgb of 0 as
     * 0 rather than as the automatic value.
     */
    protected final void writeColorProperty(final ElementProperties elemProps,
            final int propertyCode, final int sprmCode)
    {
        final ColorProperty property = (ColorProperty)elemProps.getPropertyIfSet(propertyCode);

        if (property != null)
        {
            int clr = 0;
            if (property.isAutocolor())
            {
                clr = 0xff000000;
            }
            else
            {
                int rgb = property.getColor();

                // swap red and blue
                clr = (rgb & 0xff0000) >> 16 | (0x00ff00 & rgb) | (rgb & 0xff) << 16;
            }

            // The operand is the 4-byte color with red and blue swapped, the layout
            // BorderHighlightReader.toColorProperty reads back.
            putIntAt(sprmCode, clr);
        }
    }

    /*
     * write boolean as byte
     */
    protected final void putBooleanByte(final int istd, final boolean val)
    {
        // The parameter istd is written as the 2-byte sprm code.
        buffer.writeShort((short)istd);

        if (val)
        {
            buffer.writeByte((byte)0x1);
        }
        else
        {
            buffer.writeByte((byte)0x0);
        }
    }

    /*
     * write boolean as short
     */
    protected final void putBooleanShort(final int istd, final boolean val)
    {
        buffer.writeShort((short)istd);

        if (val)
        {
            buffer.writeShort((short)0x0001);
        }
        else
        {
            buffer.writeShort((short)0x0000);
        }
    }

    /*
     * write unsigned int to 2 bytes
     */
    protected final void putIntAsShort(final int istd, final int val)
    {
        buffer.writeShort((short)istd);
        // The mask keeps the low 16 bits, so values above 0xffff wrap.
        buffer.writeShort((short)(0x0000ffff & val));
    }
    

    /*
     * write the low byte of a short
     */
    protected final void putShortAsByte(final int istd, final short val)
    {
        buffer.writeShort((short)istd);
        // Emits 3 bytes and drops the high byte of val.
        buffer.writeByte((byte)(val & 0x00ff));
    }
    
    /*
     * write byte
     */
    protected final void putByteAt(final int istd, final byte val)
    {
        buffer.writeShort((short)istd);
        // Emits 3 bytes: the code and the raw byte.
        buffer.writeByte(val);
    }    
    
    /*
     * write int
     */
    protected final void putIntAt(final int istd, final int val)
    {
        buffer.writeShort((short)istd);
        // Emits 6 bytes: the code and the 4-byte value.
        buffer.writeInt(val);
    }    
    
    /*
     * write sprm triple
     */
    protected final void putSprmTriple(final int istd,
                                       final short istd2,
                                       final int val)
    {
        // Emits 5 bytes: the code, istd2 truncated to one byte, and val truncated to two bytes.
        // SectionPropertiesWriter passes a column index and a width or spacing.
        buffer.writeShort((short)istd);
        buffer.writeByte((byte)istd2);
        buffer.writeShort((short)val);
    }

    /**
     * The border as a Word 97 border (Brc80), the operand that writeBorderProperty writes: size,
     * line style, color index and a zero byte; -1 (nil) for no border.
     */
    protected static int toBrc80(BorderProperty border)
    {
        // Null and NONE both become -1. For example, model style 2 maps to 1, so size 8 with
        // automatic color packs to 0x00000108.
        if (border == null || border == BorderProperty.NONE)
            return -1;
        int borderStyle = border.getBorderStyle();
        // The & 0xff keeps the 0xff entry for model style 0 as 255. Without it, sign extension
        // would write -1 into the upper bytes. Style indices outside 0..26 fall back to 1.
        int lineStyle = (borderStyle >= 0 && borderStyle < borderStyleMap.length) ? borderStyleMap[borderStyle] & 0xff : 1;
        ColorProperty color = border.getColor();
        // Automatic or missing color gives index 0. Otherwise the index is what
        // HighlightProperty.fromColor returns for the rgb value.
        int colorIndex = (color != null && !color.isAutocolor()) ? HighlightProperty.fromColor(color.getRgbValue()).getValue() : 0;
        return (border.getSize() & 0xff) | lineStyle << 8 | colorIndex << 16;
    }

    /**
     * Writes the code and then 4 bytes in the order size, style, color index and zero. These match
     * toBrc80's fields from the low byte to the high byte. NONE gets no special handling here.
     */
    protected final void writeBorderProperty(final ElementProperties properties,
            final int propertyCode,
            final int sprmCode)
    {
        BorderProperty border;

        border = (BorderProperty)properties.getPropertyIfSet(propertyCode);
        if (border != null)
        {
            int size = border.getSize();
            int borderStyle = border.getBorderStyle();
            
            ColorProperty color = border.getColor();
            
            buffer.writeShort((short)sprmCode);
            
            // Write the size
            buffer.writeUnsignedByte((short)size);
        
            // Model styles outside 0..26 are written as style 1.
            byte lineStyle = (borderStyle >= 0 && borderStyle < borderStyleMap.length) ? 
                    borderStyleMap[borderStyle] : (byte)1;
            
            // Write the border style
            buffer.writeUnsignedByte((short)lineStyle);
            
            if (color != null && !color.isAutocolor())
            {
                HighlightProperty hColor = HighlightProperty.fromColor(color
                        .getRgbValue());
            
                buffer.writeByte((byte)hColor.getValue());
            }
            else
            {
                // Autocolor
                buffer.writeByte((byte)0);
            }
            
            // The fourth byte is always zero.
            buffer.writeByte((byte)0);
        }
    }

    /**
     * Emits 11 bytes: the code, a length byte of 8, and the two 4-byte words from putBorderValue.
     */
    protected void writeBorderSimple(final ElementProperties properties, int propertyCode, int sprmCode)
    {
        BorderProperty border = (BorderProperty)properties.getPropertyIfSet(propertyCode);
        if (null != border)
        {
            buffer.writeShort((short) sprmCode);
            
            // 8 bytes
            buffer.writeByte((byte) 0x08);
            
            putBorderValue(border);
        }        
    }

    /**
     * Writes a color int followed by a style/size int, the layout
     * BorderHighlightReader.readBorderRecord reads. Null and NONE become two -1 words, which that
     * reader turns back into NONE.
     */
    protected void putBorderValue(BorderProperty border)
    {
        if (null == border || border == BorderProperty.NONE)
        {
            buffer.writeInt(-1);
            buffer.writeInt(-1);
        }
        else
        {
            // 0xff000000 is the automatic color, which toColorProperty reads back as AUTO.
            int argb = -16777216;
            
            if (null != border.getColor() && !border.getColor().isAutocolor())
            {
                int rgb = border.getColor().getColor();
                argb = (rgb & 0xff0000) >> 16 | (0x00ff00 & rgb) | (rgb & 0xff) << 16;
            }
            
            int borderStyle = border.getBorderStyle();
            byte bStyle = 1;
            if (borderStyle >= 0 && borderStyle < borderStyleMap.length)
            {
                bStyle = borderStyleMap[borderStyle];
            }
            
            int size = border.getSize();
            
            // bStyle is a signed byte, so the 0xff entry counts as -1 and does not take the
            // divide-by-8 path.
            size = (bStyle >= 0x40) ? size / 8 : size;
            
            // The & 0xFF turns a style of -1 back into 0xff. For example, model style 0 with size
            // 4 gives 0xff04.
            int styleAndSize = ((bStyle & 0xFF) << 8) | (size & 0x00FF);
            
            // first 4bytes of the border property (color)
            buffer.writeInt(argb);
            
            // next 4 bytes (style and size)
            buffer.writeInt(styleAndSize);
        }        
    }

    /**
     * Writes nothing when the shading index property is unset. Otherwise it emits the code, a
     * length byte of 10, two 4-byte colors and a 2-byte shading value, 13 bytes in all. A model
     * index of 0 writes both colors as 0xffffffff and the shading value 0xffff.
     */
    protected void writeShadingProperty(final ElementProperties elemProps,
            final int containerCode, final int foreCode, final int backCode,
            final int sprmCode)
    {
        int correctColor = 0xffffffff;
        int correctBgColor = 0xffffffff;
        int correctIndex = 0xffff;
        
        IntProperty shading = (IntProperty)elemProps
                .getPropertyIfSet(containerCode);

        if (shading != null)
        {
            int index = shading.getValue();

            if (index != 0)
            {
                // shadingMap undoes BorderHighlightReader.highlightIndexMap: model index 15
                // becomes 2. An index outside 0..53 throws ArrayIndexOutOfBoundsException.
                correctIndex = shadingMap[index];

                correctColor = getColorValue(elemProps, foreCode);
                correctBgColor = getColorValue(elemProps, backCode);
            }
               
                buffer.writeShort((short)sprmCode);
                // cb for SHD is 10
                buffer.writeByte((byte)10);
                // foreground color
                buffer.writeInt(correctColor);
                // background color
                buffer.writeInt(correctBgColor);
                // shading value
                buffer.writeShort((short)correctIndex);
            }
    }

    /*
     * write width property to document property buffer
     */
    protected final void writeWidthProperty(
        ElementProperties elemProps, final int propertyCode, 
        final int sprmCode)     
    {
        // Emits the code, a 1-byte type and a 2-byte value. Model type 0 writes 0 with value 0,
        // type 3 writes 1 with value 0, type 1 writes 2 with the value, and any other type writes
        // 3 with the value. The value is truncated to 16 bits.
        WidthProperty property = (WidthProperty)elemProps.getPropertyIfSet(propertyCode);
        
        // if the width is set
        if(property != null) 
        {
            // write the pPrl               
            buffer.writeShort((short)sprmCode);

            int wdType = property.getType();
            if(wdType == 0)
            {
                buffer.writeByte((byte) 0);
                buffer.writeShort((short)0);
            }
            else if (wdType == 3)
            {
                buffer.writeByte((byte) 1);
                buffer.writeShort((short)0);
            }
            else if (wdType == 1)
            {
                buffer.writeByte((byte) 2);
                buffer.writeShort((short)property.getValue());
            }
            else
            {
                buffer.writeByte((byte) 3);
                buffer.writeShort((short)property.getValue());
            }
        }
    }  
}
