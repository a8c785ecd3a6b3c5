/*
 * Collects a table row's properties from a trPr element into a TableRowProperties object and hands
 * it to a listener after the element ends. Child elements are dispatched by name through the
 * childHandlers map built in the constructor. Boolean flags go through small scoped handlers,
 * while cnfStyle, height, cell spacing, justification and deletion call this class's listener
 * methods directly. startElement creates the object every callback writes to, and endElement lets
 * the superclass finish before delivering it.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.word.convert.docx.values.BooleanValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.CNFStyleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class TableRowPropertiesHandler extends MappedElementHandler implements CnfStyleHandler.CnfStyleListener, JustificationHandler.JustificationListener, TableRowHeightHandler.TableRowHeightListener, TableWidthHandler.WidthListener, DeletionHandler.DeletionListener
{
    /**
     * Weak reference: the listener must stay reachable elsewhere, or get() returns null in
     * endElement and delivery throws NullPointerException.
     */
    protected WeakReference<TableRowPropertiesListener> listener;
    protected TableRowProperties rowProperties;

    public interface TableRowPropertiesListener
    {
        void onRowProperties(TableRowProperties tableRowProperties);
    }

    static class TableHeaderRowHandler extends ScopedHandler<TableRowPropertiesHandler> implements BooleanValueHandler.BooleanValueListener
    {
        public TableHeaderRowHandler(TableRowPropertiesHandler parent) {
            super(parent);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 property) {
            BooleanProperty value;
            value = BooleanProperty.fromBoolean(property.getValue().booleanValue());
            // Marks a header row with whatever boolean was parsed, so an explicit false is stored
            // too.
            this.parent.get().rowProperties.setProperty(TableRowProperties.TABLE_HEADER, value);
        }
    }

    static class CantSplitHandler extends ScopedHandler<TableRowPropertiesHandler> implements BooleanValueHandler.BooleanValueListener
    {
        public CantSplitHandler(TableRowPropertiesHandler parent) {
            super(parent);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 property) {
            BooleanProperty value;
            value = BooleanProperty.fromBoolean(property.getValue().booleanValue());
            // cantSplit is stored under key 1100.
            this.parent.get().rowProperties.setProperty(1100, value);
        }
    }

    static class HiddenRowHandler extends ScopedHandler<TableRowPropertiesHandler> implements BooleanValueHandler.BooleanValueListener
    {
        public HiddenRowHandler(TableRowPropertiesHandler parent) {
            super(parent);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 property) {
            BooleanProperty value;
            value = BooleanProperty.fromBoolean(property.getValue().booleanValue());
            this.parent.get().rowProperties.setProperty(TableRowProperties.HIDDEN, value);
        }
    }

    public TableRowPropertiesHandler(TableRowPropertiesListener l) {
        super("trPr");
        assert l != null;
        this.listener = new WeakReference<>(l);
        // Keys are the child element names; each handler object is built once here and reused for
        // every row, since only rowProperties is replaced for each element.
        this.childHandlers = new HashMap<>();
        this.childHandlers.put("cnfStyle", new CnfStyleHandler(this));
        this.childHandlers.put("cantSplit", new BooleanValueHandler("cantSplit", new CantSplitHandler(this)));
        this.childHandlers.put("trHeight", new TableRowHeightHandler(this));
        this.childHandlers.put("tblHeader", new BooleanValueHandler("tblHeader", new TableHeaderRowHandler(this)));
        this.childHandlers.put("tblCellSpacing", new TableWidthHandler(this, "tblCellSpacing"));
        this.childHandlers.put("jc", new JustificationHandler(this));
        this.childHandlers.put("hidden", new BooleanValueHandler("hidden", new HiddenRowHandler(this)));
        this.childHandlers.put("del", new DeletionHandler(this));
    }

    @Override
    public void onWidth(WidthProperty width, String elementName) {
        // Only the tblCellSpacing child is wired to this method, so elementName is not consulted
        // and every width is stored as the row's cell spacing.
        this.rowProperties.setProperty(TableRowProperties.CELL_SPACING, width);
    }

    @Override
    public void startElement(String elementName, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException {
        super.startElement(elementName, atts, parser);
        // A new object for each trPr keeps values from the previous row out; it exists before any
        // child callback fires.
        this.rowProperties = new TableRowProperties();
    }

    @Override
    public void onDeletion() {
        // A del child carries no value here; its presence alone marks the row deleted with the
        // shared true constant.
        this.rowProperties.setProperty(TableRowProperties.DELETED, BooleanProperty.trueValue);
    }

    @Override
    protected void endElement(BaseOoxmlHandler parser) throws OOXMLException {
        // The superclass finishes first, then the listener receives the object; it may keep it
        // because the next start tag replaces the field.
        super.endElement(parser);
        this.listener.get().onRowProperties(this.rowProperties);
    }

    @Override
    public void setJustification(IntProperty justification) {
        this.rowProperties.setProperty(TableRowProperties.JUSTIFICATION, justification);
    }

    @Override
    public void setHeight(IntProperty height) {
        // Height and rule from trHeight go to 1102 and 1103.
        this.rowProperties.setProperty(1102, height);
    }

    @Override
    public void setHeightRule(IntProperty heightRule) {
        this.rowProperties.setProperty(1103, heightRule);
    }

    @Override
    public void setCnfStyle(int cnfStyle) {
        // Interns the cnfStyle bits, so rows with the same value may share one CNFStyleProperty.
        this.rowProperties.setProperty(1101, CNFStyleProperty.intern(cnfStyle));
    }
}
