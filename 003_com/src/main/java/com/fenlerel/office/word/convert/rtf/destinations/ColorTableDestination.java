/*
 * Builds the RTF color table: red, green and blue control words set pending components, and each
 * ';' closes one entry in an ordered list, either an opaque color or the automatic color. When the
 * group ends the list goes to the reader, so an entry's position is its index.
 */
package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;

import java.util.ArrayList;

public class ColorTableDestination extends RtfDestination
{
    private RtfDocumentConverter reader;
    protected ArrayList<ColorProperty> colors;
    protected Integer red;
    protected Integer green;
    protected Integer blue;

    public ColorTableDestination(RtfDocumentConverter reader)
    {
       this.colors = new ArrayList();
       this.reader = reader;
    }

    @Override
    public void onText(CharSequence value, DecoderState state)
    {
        // Only a lone ';' is expected; with assertions disabled any text closes an entry.
        assert value.length() == 1 && value.charAt(0) == ';';

        if ((this.red != null) && (this.green != null) && (this.blue != null)) {
            int red = this.red.intValue() & 0xFF;
            int green = this.green.intValue() & 0xFF;
            int blue = this.blue.intValue() & 0xFF;
            // Each component is masked to 8 bits and alpha is forced to 0xFF; e.g. red 255, green
            // 128, blue 0 gives 0xFFFF8000.
            int color = 0xFF000000 | red << 16 | green << 8 | blue;

            this.colors.add(new ColorProperty(color));
        } else {
            // An entry missing any of the three components, such as a leading ';', becomes the
            // automatic color.
            this.colors.add(ColorProperty.autoColor);
        }
        this.red = null;
        this.green = null;
        this.blue = null;
    }

    @Override
    public void endGroup() {
        this.reader.setColorTable(this.colors);
    }


    @Override
    public void handleControl(String value, Long parameter, DecoderState state)
    {
        if (parameter != null)
            if ("red".compareTo(value) == 0)
                this.red = parameter.intValue();
            else if ("green".compareTo(value) == 0)
                this.green = parameter.intValue();
            else if ("blue".compareTo(value) == 0)
                this.blue = parameter.intValue();
    }
}
