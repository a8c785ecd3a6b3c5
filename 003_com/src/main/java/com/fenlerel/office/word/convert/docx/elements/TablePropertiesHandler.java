/*
 * Extends the tblPrEx parser to read a full tblPr element. It keeps every inherited rule and
 * setter and adds rules for the table style, the bidiVisual flag and the row and column band
 * sizes. The resulting TableProperties is delivered through the same listener interface as the
 * base class. Style ids are turned into numbers through the DocxIdResolver, with the fallbacks
 * described in setStyle.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.convert.docx.values.BooleanValueHandler;
import com.fenlerel.office.word.convert.docx.values.IntValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class TablePropertiesHandler extends TablePropertiesExHandler implements TableStyleHandler.TableStyleListener
{
    static class TableStyleRowBandSizeHandler extends ScopedHandler<TablePropertiesHandler> implements IntValueHandler.IntValueListener
    {
        public TableStyleRowBandSizeHandler(TablePropertiesHandler parent) {
            super(parent);
        }

        @Override
        public void onIntValue(IntegerProperty property) {
            IntProperty value;
            // A row band size of 2 is stored as IntProperty 2 under 1020.
            value = IntProperty.valueOf(property.getValue().intValue());
            this.parent.get().tableProperties.setProperty(1020, value);
        }
    }

    static class TableStyleColBandSizeHandler extends ScopedHandler<TablePropertiesHandler> implements IntValueHandler.IntValueListener
    {
        public TableStyleColBandSizeHandler(TablePropertiesHandler parent) {
            super(parent);
        }

        @Override
        public void onIntValue(IntegerProperty property) {
            IntProperty value;
            // The column band size is stored under 1021, the same way as the row band size.
            value = IntProperty.valueOf(property.getValue().intValue());
            this.parent.get().tableProperties.setProperty(1021, value);
        }
    }

    static class BidiVisualHandler extends ScopedHandler<TablePropertiesHandler> implements BooleanValueHandler.BooleanValueListener
    {
        public BidiVisualHandler(TablePropertiesHandler parent) {
            super(parent);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 property) {
            BooleanProperty value;
            // The bidiVisual flag is stored under 1017 as a document-model boolean, false
            // included.
            value = BooleanProperty.fromBoolean(property.getValue().booleanValue());
            this.parent.get().tableProperties.setProperty(1017, value);
        }
    }

    public TablePropertiesHandler(TablePropertiesExHandler.TablePropertiesListener listener, DocxIdResolver idResolver) {
        super("tblPr", listener, idResolver);
        // The tblPr-only rules come first, followed by the ones shared with tblPrEx
        ElementRule[] allRules = new ElementRule[this.rules.length + 4];
        allRules[0] = new ElementRule("tblStyle", new TableStyleHandler(this));
        allRules[1] = new ElementRule("bidiVisual", new BooleanValueHandler("bidiVisual", new BidiVisualHandler(this)));
        allRules[2] = new ElementRule("tblStyleRowBandSize", new IntValueHandler("tblStyleRowBandSize", new TableStyleRowBandSizeHandler(this)));
        allRules[3] = new ElementRule("tblStyleColBandSize", new IntValueHandler("tblStyleColBandSize", new TableStyleColBandSizeHandler(this)));
        // Copies the inherited rules after the four new ones; with the nine rules the base
        // constructor builds, the array grows to 13 and the inherited rules occupy indices 4 to
        // 12.
        System.arraycopy(this.rules, 0, allRules, 4, this.rules.length);
        this.rules = allRules;
    }

    @Override
    public void setStyle(String styleId) {
        int key;
        DocxIdResolver resolver = this.idResolver.get();
        // Lookup order: the style id itself, then the same string as a name, then the name "Normal
        // Table". A string the resolver knows only as a name resolves at the second step; if all
        // three lookups return -1, nothing is stored.
        key = resolver.getStyleId(styleId);
        if (key == -1) {
            key = resolver.getNumIdByName(styleId);
        }
        // Fall back to the default table style
        if (key == -1) {
            key = resolver.getNumIdByName("Normal Table");
        }
        if (key != -1) {
            // The resolved number is stored under key 0.
            this.tableProperties.setProperty(0, IntProperty.valueOf(key));
        } else {
            assert false;
        }
    }
}
