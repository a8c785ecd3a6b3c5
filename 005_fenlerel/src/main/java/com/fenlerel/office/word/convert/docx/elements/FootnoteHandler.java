/*
 * Collects note numbering settings from the pos, numFmt, numStart and numRestart children of a
 * note properties element. It hands them to a listener as one NoteDefinitionProperty when the
 * element ends. startElement first resets the four fields to defaults, the child handlers then
 * overwrite them through their owner reference, and endElement builds the property from whatever
 * remains. Children that are absent therefore keep their defaults.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ChildArrayHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.values.IntValue;
import com.fenlerel.office.OOXML.values.StringValue;
import com.fenlerel.office.word.convert.docx.handlers.IntValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.handlers.StringValueHandler;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.NoteDefinitionProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class FootnoteHandler extends ChildArrayHandler implements NumberFormatHandler.NumberFormatListener, IntValueHandler.IntValueListener {
    /**
     * Number format, position, restart and start number codes; they hold meaningful values only
     * between startElement and endElement of one element.
     */
    protected int _numberingFormat;
    protected int _pos;
    protected int _restartType;
    protected int _startNumber;
    protected WeakReference<NoteDefinitionListener> listener;

    public interface NoteDefinitionListener {
        void setNoteDefinition(NoteDefinitionProperty noteDefinitionProperty);
    }

    /**
     * Maps numRestart values to codes: continuous 0, eachSect 1, eachPage 2. Any other value trips
     * the assertion when assertions are on, and otherwise leaves the restart code unchanged.
     */
    static class RestartTypeHandler extends ScopedHandler<FootnoteHandler> implements StringValueHandler.StringValueListener {
        public RestartTypeHandler(FootnoteHandler footnoteHandler) {
            super(footnoteHandler);
        }

        @Override
        public void onValue(StringValue element) {
            String val = element.getValue();
            FootnoteHandler fh = this.owner.get();
            if (val.compareTo("continuous") == 0) {
                fh._restartType = 0;
            } else if (val.compareTo("eachSect") == 0) {
                fh._restartType = 1;
            } else if (val.compareTo("eachPage") == 0) {
                fh._restartType = 2;
            } else {
                assert false;
            }
        }
    }

    static class StartNumberHandler extends ScopedHandler<FootnoteHandler> implements IntValueHandler.IntValueListener {
        public StartNumberHandler(FootnoteHandler footnoteHandler) {
            super(footnoteHandler);
        }

        @Override
        public void onValue(IntValue element) {
            this.owner.get()._startNumber = ((Integer) element.getValue()).intValue();
        }
    }

    /**
     * Maps pos values to codes: pageBottom 0, beneathText 1, sectEnd 2, docEnd 3. Unknown values
     * behave as in RestartTypeHandler.
     */
    static class PositionHandler extends ScopedHandler<FootnoteHandler> implements StringValueHandler.StringValueListener {
        public PositionHandler(FootnoteHandler footnoteHandler) {
            super(footnoteHandler);
        }

        @Override
        public void onValue(StringValue element) {
            String val = element.getValue();
            FootnoteHandler fh = this.owner.get();
            if (val.compareTo("pageBottom") == 0) {
                fh._pos = 0;
            } else if (val.compareTo("beneathText") == 0) {
                fh._pos = 1;
            } else if (val.compareTo("sectEnd") == 0) {
                fh._pos = 2;
            } else if (val.compareTo("docEnd") == 0) {
                fh._pos = 3;
            } else {
                assert false;
            }
        }
    }

    public FootnoteHandler(String footnoteType, NoteDefinitionListener nl) {
        super(footnoteType);
        assert nl != null;
        this.listener = new WeakReference<>(nl);
        // Each child element name is bound to a value handler that calls back into this instance;
        // numFmt reports directly through setNumberFormat on this object.
        this.children = new ElementRule[]{new ElementRule("pos", new StringValueHandler("pos", new PositionHandler(this))), new ElementRule("numFmt", new NumberFormatHandler("numFmt", this)), new ElementRule("numStart", new IntValueHandler("numStart", new StartNumberHandler(this))), new ElementRule("numRestart", new StringValueHandler("numRestart", new RestartTypeHandler(this)))};
    }

    @Override
    public void onValue(IntValue element) {
        this._startNumber = ((Integer) element.getValue()).intValue();
    }

    @Override
    public void setNumberFormat(IntProperty prop) {
        this._numberingFormat = prop.getValue();
    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler ctx) {
        // After the base start, compares the element name: footnotePr gets position 0 and format
        // 0, and any other name gets position 3 and format 2. Every element restarts from number 1
        // with restart code 0.
        super.startElement(uri, attributes, ctx);
        // Footnotes and endnotes have different defaults
        if (uri.compareTo("footnotePr") == 0) {
            this._pos = 0;
            this._numberingFormat = 0;
        } else {
            this._pos = 3;
            this._numberingFormat = 2;
        }
        this._startNumber = 1;
        this._restartType = 0;
    }

    @Override
    protected void endElement(BaseOoxmlHandler ctx) {
        super.endElement(ctx);
        // The listener receives position, format, start number and restart code in that order. The
        // same handler can serve another element because startElement resets the fields first.
        this.listener.get().setNoteDefinition(new NoteDefinitionProperty(this._pos, this._numberingFormat, this._startNumber, this._restartType));
    }
}
