/*
 * Builds one StyleEntry per style element. open reads the type, styleId, customStyle and default
 * attributes into a fresh entry, and child elements then fill that entry through nested handlers
 * and listener callbacks. Simple children (name, basedOn, next, link, uiPriority and the boolean
 * flags) go to the small static handlers below, which reach the entry through their scoped parent
 * reference. Property children (pPr, rPr, tblPr, trPr, tcPr) arrive as callbacks that route by the
 * style's runtime class. tblStylePr blocks come back as whole conditional formats through
 * onTableFormat. The entry is left in currentStyle for the owning styles handler to collect after
 * the element ends.
 */
package com.fenlerel.office.word.convert.docx.styles;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.OOXML.properties.StringProperty2;
import com.fenlerel.office.word.convert.docx.StyleEntry;
import com.fenlerel.office.word.convert.docx.elements.CellMergeHandler;
import com.fenlerel.office.word.convert.docx.elements.ParagraphPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.RunPropertiesParser;
import com.fenlerel.office.word.convert.docx.elements.TablePropertiesExHandler;
import com.fenlerel.office.word.convert.docx.elements.TablePropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.TableRowPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.TableCellPropertiesHandler;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.convert.docx.values.BooleanValueHandler;
import com.fenlerel.office.word.convert.docx.values.IntValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.values.StringValueHandler;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.styles.NumberingStyle;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

import org.xml.sax.Attributes;

public class StyleHandler extends SequentialElementHandler implements CellMergeHandler.CellMergeListener, ParagraphPropertiesHandler.ParagraphPropertiesListener, RunPropertiesParser.PropertiesListener, TablePropertiesExHandler.TablePropertiesListener, TableRowPropertiesHandler.TableRowPropertiesListener, TableCellPropertiesHandler.TableCellPropertiesListener, TableStyleHandler.TableStyleCallback
{
    /**
     * Entry for the style element being parsed. It is replaced on every open, and one handler
     * instance serves every style element, so each entry must be taken by the owner before the
     * next style opens.
     */
    protected StyleEntry currentStyle;

    public StyleHandler(DocxIdResolver resolver)
    {
        super("style");
        // Each flag child maps to a numeric property id with trueValue as its fallback, so a flag
        // element whose value comes back null still sets the flag to true. The table-related rules
        // let a table style carry both direct properties and conditional tblStylePr blocks.
        rules = new ElementRule[]{
                new ElementRule("name", new StringValueHandler("name", new NameHandler(this))),
                new ElementRule("basedOn", new StringValueHandler("basedOn", new BasedOnHandler(this))),
                new ElementRule("next", new StringValueHandler("next", new NextHandler(this))),
                new ElementRule("link", new StringValueHandler("link", new LinkHandler(this))),
                new ElementRule("hidden", new BooleanValueHandler("hidden", new BooleanPropertyHandler(this, 1204, BooleanProperty.trueValue))),
                new ElementRule("uiPriority", new IntValueHandler("uiPriority", new UiPriorityHandler(this))),
                new ElementRule("semiHidden", new BooleanValueHandler("semiHidden", new BooleanPropertyHandler(this, 1206, BooleanProperty.trueValue))),
                new ElementRule("unhideWhenUsed", new BooleanValueHandler("unhideWhenUsed", new BooleanPropertyHandler(this, 1202, BooleanProperty.trueValue))),
                new ElementRule("qFormat", new BooleanValueHandler("qFormat", new BooleanPropertyHandler(this, 1207, BooleanProperty.trueValue))),
                new ElementRule("locked", new BooleanValueHandler("locked", new BooleanPropertyHandler(this, 1205, BooleanProperty.trueValue))),
                new ElementRule("pPr", new ParagraphPropertiesHandler(this, resolver, this)),
                new ElementRule("rPr", new RunPropertiesParser(this, resolver)),

                new ElementRule("tblPr", new TablePropertiesHandler(this, resolver)),
                new ElementRule("trPr", new TableRowPropertiesHandler(this)),
                new ElementRule("tcPr", new TableCellPropertiesHandler(this, resolver)),
                new ElementRule("tblStylePr", new TableStyleHandler(this, resolver)),
        };
    }

    @Override
    public void applyProperties(ParagraphProperties properties, SpanProperties spanProps, SectionProperties sectionProps)
    {
        // With no open entry the call is ignored. Paragraph properties land directly on paragraph
        // and numbering styles and on a table style's whole-table format; for any other style
        // class they are dropped, and the span and section arguments are never used here.
        if(currentStyle != null)
        {
            if(currentStyle.style instanceof ParagraphStyle)
                ((ParagraphStyle)currentStyle.style).setParagraphProperties(properties);
            else if(currentStyle.style instanceof NumberingStyle)
                ((NumberingStyle)currentStyle.style).setParagraphProperties(properties);
            else if(currentStyle.style instanceof TableStyle)
            {
                TableStyle.TableFormat fmt = ((TableStyle)currentStyle.style).getWholeTableFormat();
                // A table style is expected to already carry a whole-table format; the assert
                // checks this rather than creating one.
                assert fmt != null;
                fmt.setParagraphProps(properties);
            }
        }
    }

    @Override
    public void apply(SpanProperties props)
    {
        if(currentStyle != null)
        {
            // Run properties are kept by span styles and by a table style's whole-table format;
            // paragraph and numbering styles receive none through this path.
            if(currentStyle.style instanceof SpanStyle)
                ((SpanStyle)currentStyle.style).setSpanProperties(props);
            else if(currentStyle.style instanceof TableStyle)
            {
                TableStyle.TableFormat fmt = ((TableStyle)currentStyle.style).getWholeTableFormat();
                assert fmt != null;
                fmt.setSpanProps(props);
            }
        }
    }

    @Override
    public void open(String fqName, Attributes attrs, BaseOoxmlHandler view) throws OOXMLException
    {
        super.open(fqName, attrs, view);
        // An absent attribute comes back as null, and StyleEntry builds its style object from type
        // and styleId.
        String type = getAttributeValue(attrs, "type", view);
        String styleId = getAttributeValue(attrs, "styleId", view);
        String customStyle = getAttributeValue(attrs, "customStyle", view);
        currentStyle = new StyleEntry(type, styleId);

        // Property 1200 is written on every style, parsed from customStyle when present and false
        // otherwise, so readers never find it unset.
        if(customStyle != null)
        {
            BooleanProperty2 customAttr = new BooleanProperty2();
            customAttr.parseString(customStyle);
            currentStyle.style.setProperty(1200, BooleanProperty.fromBoolean(customAttr.getValue().booleanValue()));
        }
        else
            currentStyle.style.setProperty(1200, BooleanProperty.falseValue);

        String def = getAttributeValue(attrs, "default", view);
        // setDefault is called only when the default attribute is present.
        if(def != null)
        {
            BooleanProperty2 booleanAttr = new BooleanProperty2();
            booleanAttr.parseString(def);
            currentStyle.style.setDefault(booleanAttr.getValue().booleanValue());
        }
    }

    @Override
    public void onTableProperties(TableProperties props)
    {
        // Precondition: this runs only inside an open style element, because currentStyle is
        // dereferenced without a null check. Table properties of a non-table style are dropped.
        if(currentStyle.style instanceof TableStyle)             
        {
            TableStyle.TableFormat fmt = ((TableStyle)currentStyle.style).getWholeTableFormat();
            assert fmt != null;
            fmt.setTableProps(props);
        }
    }

    @Override
    public void mergeCells(int ilvl, int numId)
    {
        // The style's numbering (level and numbering instance), forwarded to the entry whatever
        // the style type is.
        currentStyle.setIndent(ilvl, numId);
    }

    @Override
    public void onCellProperties(CellProperties props)
    {
        // Cell properties of a table style go to the whole-table format, as table and row
        // properties do; for other styles they are dropped.
        if(currentStyle.style instanceof TableStyle)
        {            
            TableStyle.TableFormat fmt = ((TableStyle)currentStyle.style).getWholeTableFormat();
            assert fmt != null;
            fmt.setCellProps(props);
        }
    }

    @Override
    public void onRowProperties(TableRowProperties props)
    {
        // Same precondition and routing as the table and cell callbacks: row properties reach only
        // a table style's whole-table format.
        if(currentStyle.style instanceof TableStyle)
        {            
            TableStyle.TableFormat fmt = ((TableStyle)currentStyle.style).getWholeTableFormat();
            assert fmt != null;
            fmt.setRowProps(props);
        }
    }

	@Override
	public void onTableFormat(TableStyle.TableFormat fmt, String type)
	{
        // A block without a type attribute, or one inside a non-table style, is discarded.
        // wholeTable goes to setWholeTableCondFormat, which is separate from the format returned
        // by getWholeTableFormat that direct properties fill. band1 types use the ...1 setters and
        // band2 types the ...0 setters. Corner cells use the indexes ne 0, nw 1, se 2 and sw 3;
        // for example, type band2Horz stores fmt through setRowBandingFormat0.
        if(currentStyle.style instanceof TableStyle && type != null)
		{
			TableStyle _style = (TableStyle)currentStyle.style;

			if(type.compareTo("wholeTable") == 0)
				_style.setWholeTableCondFormat(fmt);
			else if(type.compareTo("firstRow") == 0)
				_style.setFirstRowFormat(fmt);
			else if(type.compareTo("lastRow") == 0)
				_style.setLastRowFormat(fmt);
			else if(type.compareTo("firstCol") == 0)
				_style.setFirstColumnFormat(fmt);
			else if(type.compareTo("lastCol") == 0)
				_style.setLastColumnFormat(fmt);
			else if(type.compareTo("band1Vert") == 0)
				_style.setColumnBandingFormat1(fmt);
			else if(type.compareTo("band2Vert") == 0)
				_style.setColumnBandingFormat0(fmt);
			else if(type.compareTo("band1Horz") == 0)
				_style.setRowBandingFormat1(fmt);
			else if(type.compareTo("band2Horz") == 0)
				_style.setRowBandingFormat0(fmt);
			else if(type.compareTo("neCell") == 0)
				_style.setCellFormat(0, fmt);
			else if(type.compareTo("nwCell") == 0)
				_style.setCellFormat(1, fmt);
			else if(type.compareTo("swCell") == 0)
				_style.setCellFormat(3, fmt);
			else if(type.compareTo("seCell") == 0)
				_style.setCellFormat(2, fmt);
			else
			{
				// An unknown type trips this only when assertions are enabled; otherwise the
				// format is silently dropped.
				assert false;
			}
		}
	}

    //name
    static class NameHandler extends ScopedHandler<StyleHandler> implements StringValueHandler.StringValueListener
    {
        public NameHandler(StyleHandler it)
        {
            super(it);
        }

        @Override
        public void onStringValue(StringProperty2 value) throws OOXMLException
        {
            // The entry is reached through the parent StyleHandler, so the value lands on
            // whichever style element is currently open.
            StyleEntry e = parentRef.get().currentStyle;
            if(e != null)
            {
                // A name element with a null value aborts the parse with OOXMLException; the
                // basedOn, next and link handlers do the same.
                if(value.isNull())
                    throw new OOXMLException();

                String styleName = value.getValue();
                e.style.setName(styleName);
                // The style always takes the new name, but the entry's own name is filled only
                // while it is still null, so the first value seen there is kept.
                if(e.name == null)
                    e.name = styleName;
            }
        }
    }

    //basedOn
    static class BasedOnHandler extends ScopedHandler<StyleHandler> implements StringValueHandler.StringValueListener
    {
        public BasedOnHandler(StyleHandler it)
        {
            super(it);
        }

        @Override
        public void onStringValue(StringProperty2 value) throws OOXMLException
        {
            StyleEntry e = parentRef.get().currentStyle;
            if(e != null)
            {
                if(value.isNull())
                    throw new OOXMLException();

                // Stored on the entry as a raw style name, not on the style object as name is.
                e.basedOnStyleName = value.getValue();
            }
        }
    }

    //next
    static class NextHandler extends ScopedHandler<StyleHandler> implements StringValueHandler.StringValueListener
    {
        public NextHandler(StyleHandler it)
        {
            super(it);
        }

        @Override
        public void onStringValue(StringProperty2 value) throws OOXMLException
        {
            StyleEntry e = parentRef.get().currentStyle;
            if(e != null)
            {
                if(value.isNull())
                    throw new OOXMLException();

                // The following-style reference is kept as a plain name on the entry.
                e.nextStyleName = value.getValue();
            }
        }
    }

    //link
    static class LinkHandler extends ScopedHandler<StyleHandler> implements StringValueHandler.StringValueListener
    {
        public LinkHandler(StyleHandler it)
        {
            super(it);
        }

        @Override
        public void onStringValue(StringProperty2 value) throws OOXMLException
        {
            StyleEntry e = parentRef.get().currentStyle;
            if(e != null)
            {
                if(value.isNull())
                    throw new OOXMLException();

                // The linked style is likewise kept only as a name on the entry.
                e.linkedStyleName = value.getValue();
            }
        }
    }

    //uiPriority
    static class UiPriorityHandler extends ScopedHandler<StyleHandler> implements IntValueHandler.IntValueListener
    {
        public UiPriorityHandler(StyleHandler it)
        {
            super(it);
        }

        @Override
        public void onIntValue(IntegerProperty value)
        {
            StyleEntry e = parentRef.get().currentStyle;
            // A uiPriority without a value leaves property 1201 unset, unlike the boolean flags,
            // which fall back to their default.
            if(e != null && !value.isNull())
                e.style.setProperty(1201, IntProperty.fromInt(value.getValue().intValue()));
        }
    }

    //booleanval
    static class BooleanPropertyHandler extends ScopedHandler<StyleHandler> implements BooleanValueHandler.BooleanValueListener
    {
        /**
         * Numeric id under which the flag is written on the style.
         */
        int _propertyName;
        /**
         * Used when the element's value is null; if it is itself null, nothing is written.
         */
        BooleanProperty defaultValue;

        public BooleanPropertyHandler(StyleHandler it, int propertyName, BooleanProperty defaultValue)
        {
            super(it);
            this._propertyName = propertyName;
            this.defaultValue = defaultValue;
        }

        @Override
        public void onBooleanValue(BooleanProperty2 value)
        {
            StyleEntry e = parentRef.get().currentStyle;
            if(e != null)
            {
                // A present value wins. For example, a hidden element carrying false writes false
                // under 1204 even though its fallback is trueValue.
                if(!value.isNull())
                    e.style.setProperty(_propertyName, BooleanProperty.fromBoolean(value.getValue().booleanValue()));
                else if(defaultValue != null)
                    e.style.setProperty(_propertyName, defaultValue);
            }
        }
    }
}
