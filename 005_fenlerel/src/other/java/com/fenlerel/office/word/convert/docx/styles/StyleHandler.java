/*
 * Parses one style definition into a StyleEntry. startElement builds the entry from the type and
 * styleId attributes and sets its custom and default flags; nested handlers then fill it in while
 * the children are read. Small scoped handlers store the name, basedOn, next and link strings, and
 * store on/off or integer flags under numeric property ids. The property callbacks route their
 * results by the concrete style class. Conditional formats arrive through applyFormat. The entry
 * stays in currentStyle for the enclosing handler to collect.
 */
package com.fenlerel.office.word.convert.docx.styles;

import com.fenlerel.office.OOXML.ChildElement;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.OOXML.operands.IntOperand;
import com.fenlerel.office.OOXML.operands.OnOffOperand;
import com.fenlerel.office.OOXML.operands.StringOperand;
import com.fenlerel.office.word.convert.docx.ParserContext;
import com.fenlerel.office.word.convert.docx.StyleEntry;
import com.fenlerel.office.word.convert.docx.common.NamedChildElement;
import com.fenlerel.office.word.convert.docx.elements.InstrTextBase;
import com.fenlerel.office.word.convert.docx.elements.ParagraphPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.RunPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.TblPrExHandler;
import com.fenlerel.office.word.convert.docx.elements.TblPrHandler;
import com.fenlerel.office.word.convert.docx.elements.TcPrHandler;
import com.fenlerel.office.word.convert.docx.elements.TrPrHandler;
import com.fenlerel.office.word.convert.docx.handlers.IntValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.OnOffValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.handlers.StringValueHandler;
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
import com.fenlerel.office.word.documentModel.styles.TableStyle.TableFormat;

import org.xml.sax.Attributes;

public class StyleHandler extends ElementHandler
        implements

        InstrTextBase.RangeListener, ParagraphPropertiesHandler.ParagraphPropertiesCallback,
        RunPropertiesHandler.Listener, TblPrExHandler.TblPropsListener, TrPrHandler.TrPropsListener,
        TcPrHandler.TcPropsListener, ConditionalStyleHandler.ConditionalFormatListener {
    /**
     * Sets the style's name, and makes it the fallback name when the entry has none yet; the
     * enclosing styles handler uses that fallback for styles left unnamed. A name element without
     * a value stops parsing with OOXMLException, and without a current style the value is ignored.
     */
    static class NameHandler extends ScopedHandler<StyleHandler> implements StringValueHandler.Listener {
        /**
         * NameHandler constructor.
         */
        public NameHandler(StyleHandler handler) {
            super(handler);
        }

        @Override
        public void onValue(StringOperand value) {
            StyleEntry currentStyle = ((StyleHandler) ownerRef.get()).currentStyle;

            if (currentStyle != null) {
                if (value.isNull()) {
                    throw new OOXMLException();
                }

                String name = (String) value.getValue();

                currentStyle.style.setName(name);
                if (currentStyle.fallbackName == null)
                    currentStyle.fallbackName = name;
            }
        }
    }

    /**
     * Stores the basedOn reference as plain text on the entry without resolving it. A missing
     * value throws OOXMLException.
     */
    static class BasedOnHandler extends ScopedHandler<StyleHandler> implements StringValueHandler.Listener {
        /**
         * BasedOnHandler constructor.
         */
        public BasedOnHandler(StyleHandler handler) {
            super(handler);
        }

        @Override
        public void onValue(StringOperand value) {
            StyleEntry currentStyle = ((StyleHandler) ownerRef.get()).currentStyle;

            if (currentStyle != null) {
                if (value.isNull()) {
                    throw new OOXMLException();
                }

                currentStyle.basedOnName = (String) value.getValue();
            }
        }
    }

    /**
     * Stores the next-style reference as text on the entry, with the same missing-value rule as
     * the name handler.
     */
    static class NextHandler extends ScopedHandler<StyleHandler> implements StringValueHandler.Listener {
        /**
         * NextHandler constructor.
         */
        public NextHandler(StyleHandler handler) {
            super(handler);
        }

        @Override
        public void onValue(StringOperand value) {
            StyleEntry currentStyle = ((StyleHandler) ownerRef.get()).currentStyle;

            if (currentStyle != null) {
                if (value.isNull()) {
                    throw new OOXMLException();
                }

                currentStyle.nextName = (String) value.getValue();
            }
        }
    }

    /**
     * Stores the linked style reference as text on the entry, with the same missing-value rule as
     * the name handler.
     */
    static class LinkHandler extends ScopedHandler<StyleHandler> implements StringValueHandler.Listener {
        /**
         * LinkHandler constructor.
         */
        public LinkHandler(StyleHandler handler) {
            super(handler);
        }

        @Override
        public void onValue(StringOperand value) {
            StyleEntry currentStyle = ((StyleHandler) ownerRef.get()).currentStyle;

            if (currentStyle != null) {
                if (value.isNull()) {
                    throw new OOXMLException();
                }

                currentStyle.linkName = (String) value.getValue();
            }
        }
    }

    /**
     * Writes an on/off element into the style under a fixed property id. An explicit value goes
     * through BooleanProperty.valueOf. An element without a value writes fallbackValue instead, so
     * an empty hidden element sets property 1204 to TRUE.
     */
    static class BooleanPropertyHandler extends ScopedHandler<StyleHandler> implements OnOffValueHandler.Listener {
        int _propertyName;

        /**
         * Value to set when the element carries no explicit value;
         * null leaves the property unchanged in that case.
         */
        BooleanProperty fallbackValue;


        /**
         * BooleanPropertyHandler constructor.
         */
        public BooleanPropertyHandler(StyleHandler handler, int propertyName, BooleanProperty fallbackValue) {
            super(handler);

            _propertyName = propertyName;
            this.fallbackValue = fallbackValue;
        }

        @Override
        public void onValue(OnOffOperand value) {
            StyleEntry currentStyle = ((StyleHandler) ownerRef.get()).currentStyle;

            if (currentStyle != null) {
                if (!value.isNull()) {
                    currentStyle.style.setProperty(_propertyName, BooleanProperty.valueOf((Boolean) value.getValue()));
                } else if (fallbackValue != null) {
                    currentStyle.style.setProperty(_propertyName, fallbackValue);
                }
            }
        }
    }

    /**
     * Stores a present integer value as property 1201; a missing value leaves the property unset
     * instead of failing.
     */
    static class UiPriorityHandler extends ScopedHandler<StyleHandler> implements IntValueHandler.Listener {
        /**
         * UiPriorityHandler constructor.
         */
        public UiPriorityHandler(StyleHandler handler) {
            super(handler);
        }

        @Override
        public void onValue(IntOperand value) {
            StyleEntry currentStyle = ((StyleHandler) ownerRef.get()).currentStyle;

            if (currentStyle != null) {
                if (!value.isNull()) {
                    currentStyle.style.setProperty(1201, IntProperty.create((Integer) value.getValue()));
                }
            }
        }
    }

    /**
     * Entry for the style element being parsed, replaced at each startElement because one
     * StyleHandler serves every style element. The nested handlers read it, and so does the
     * enclosing styles handler after the element ends.
     */
    protected StyleEntry currentStyle;

    /**
     * StyleHandler constructor.
     */
    public StyleHandler(ParserContext context) {
        super("style");

        // Each scoped handler finds currentStyle through its owner reference to this object, and
        // each property handler takes this object as its callback. The pPr handler also gets it as
        // the range listener that feeds onRange. A single ConditionalStyleHandler serves every
        // tblStylePr child.
        childElements = new ChildElement[]{
                new NamedChildElement("name", new StringValueHandler("name", new NameHandler(this))),
                new NamedChildElement("basedOn", new StringValueHandler("basedOn", new BasedOnHandler(this))),
                new NamedChildElement("next", new StringValueHandler("next", new NextHandler(this))),
                new NamedChildElement("link", new StringValueHandler("link", new LinkHandler(this))),

                new NamedChildElement("hidden", new OnOffValueHandler("hidden", new BooleanPropertyHandler(this, 1204, BooleanProperty.TRUE))),
                new NamedChildElement("uiPriority", new IntValueHandler("uiPriority", new UiPriorityHandler(this))),
                new NamedChildElement("semiHidden", new OnOffValueHandler("semiHidden", new BooleanPropertyHandler(this, 1206, BooleanProperty.TRUE))),
                new NamedChildElement("unhideWhenUsed", new OnOffValueHandler("unhideWhenUsed", new BooleanPropertyHandler(this, 1202, BooleanProperty.TRUE))),
                new NamedChildElement("qFormat", new OnOffValueHandler("qFormat", new BooleanPropertyHandler(this, 1207, BooleanProperty.TRUE))),
                new NamedChildElement("locked", new OnOffValueHandler("locked", new BooleanPropertyHandler(this, 1205, BooleanProperty.TRUE))),

                new NamedChildElement("pPr", new ParagraphPropertiesHandler(this, context, this)),
                new NamedChildElement("rPr", new RunPropertiesHandler(this, context)),
                new NamedChildElement("tblPr", new TblPrHandler(this, context)),
                new NamedChildElement("trPr", new TrPrHandler(this)),
                new NamedChildElement("tcPr", new TcPrHandler(this, context)),
                new NamedChildElement("tblStylePr", new ConditionalStyleHandler(this, context))
        };
    }

    /**
     * Paragraph and numbering styles take the paragraph properties directly, and a table style
     * stores them in its whole-table format. Any other style kind drops them, and the span and
     * section arguments are not used.
     */
    @Override
    public void applyProperties(ParagraphProperties paragraphProps, SpanProperties spanProps, SectionProperties sectionProps) {
        if (currentStyle != null) {
            if (currentStyle.style instanceof ParagraphStyle)
                ((ParagraphStyle) currentStyle.style).setParagraphProps(paragraphProps);
            else if (currentStyle.style instanceof NumberingStyle)
                ((NumberingStyle) currentStyle.style).setParagraphProps(paragraphProps);
            else if (currentStyle.style instanceof TableStyle) {
                TableFormat wholeTableFormat = ((TableStyle) currentStyle.style).getWholeTableFormat();

                assert (wholeTableFormat != null);

                wholeTableFormat.setParagraphProperties(paragraphProps);
            }
        }
    }

    /**
     * Span styles take the run properties directly and table styles put them in their whole-table
     * format; any other style kind ignores them.
     */
    @Override
    public void apply(SpanProperties spanProperties) {
        if (currentStyle != null) {
            if (currentStyle.style instanceof SpanStyle)
                ((SpanStyle) currentStyle.style).setSpanProps(spanProperties);
            else if (currentStyle.style instanceof TableStyle) {
                TableFormat wholeTableFormat = ((TableStyle) currentStyle.style).getWholeTableFormat();

                assert (wholeTableFormat != null);

                wholeTableFormat.setSpanProperties(spanProperties);
            }
        }
    }

    @Override
    public void startElement(String name, Attributes attributes, ParseContext context) {
        super.startElement(name, attributes, context);

        String styleType = getAttribute(attributes, "type", context);
        String styleId = getAttribute(attributes, "styleId", context);
        String customStyle = getAttribute(attributes, "customStyle", context);

        // The entry is created before any child element is read, because every nested handler
        // writes into currentStyle.
        currentStyle = new StyleEntry(styleType, styleId);

        // Property 1200 is always given a value: the parsed on/off flag when customStyle is
        // present, and FALSE otherwise.
        if (customStyle != null) {
            OnOffOperand customStyleOperand = new OnOffOperand();

            customStyleOperand.parse(customStyle);
            currentStyle.style.setProperty(1200, BooleanProperty.valueOf((Boolean) customStyleOperand.getValue()));
        } else {
            currentStyle.style.setProperty(1200, BooleanProperty.FALSE);
        }

        String useAsDefaultStyle = getAttribute(attributes, "default", context);

        // The default flag is set only when the attribute is present; otherwise the new style
        // keeps whatever it started with.
        if (useAsDefaultStyle != null) {
            OnOffOperand onOffOperand = new OnOffOperand();

            onOffOperand.parse(useAsDefaultStyle);
            currentStyle.style.setDefault((Boolean) onOffOperand.getValue());
        }
    }

    /**
     * Table, row and cell properties are stored only for table styles, in the whole-table format.
     * These three callbacks rely on startElement having created currentStyle.
     */
    @Override
    public void onTableProperties(TableProperties tableProperties) {
        if (currentStyle.style instanceof TableStyle) {
            TableFormat wholeTableFormat = ((TableStyle) currentStyle.style).getWholeTableFormat();

            assert (wholeTableFormat != null);
            wholeTableFormat.setTableProperties(tableProperties);
        }
    }

    @Override
    public void onRowProperties(TableRowProperties rowProperties) {
        if (currentStyle.style instanceof TableStyle) {
            TableFormat wholeTableFormat = ((TableStyle) currentStyle.style).getWholeTableFormat();

            assert (wholeTableFormat != null);
            wholeTableFormat.setRowProperties(rowProperties);
        }
    }

    @Override
    public void onCellProperties(CellProperties cellProperties) {
        if (currentStyle.style instanceof TableStyle) {
            TableFormat wholeTableFormat = ((TableStyle) currentStyle.style).getWholeTableFormat();

            assert (wholeTableFormat != null);
            wholeTableFormat.setCellProperties(cellProperties);
        }
    }

    /**
     * Files a conditional format in the table style slot chosen by its type string, and ignores
     * non-table styles and a null type. For example, firstCol goes to setFirstColumnFormat, and
     * the corner types map to cell indices neCell 0, nwCell 1, seCell 2 and swCell 3. An unknown
     * type trips the assertion when assertions are enabled and is otherwise ignored.
     */
    @Override
    public void applyFormat(TableFormat format, String formatType) {
        if (!(currentStyle.style instanceof TableStyle) || (formatType == null))
            return;

        TableStyle tableStyle = (TableStyle) currentStyle.style;

        if (formatType.compareTo("wholeTable") == 0) {
            tableStyle.setWholeTableCondFormat(format);
        } else if (formatType.compareTo("firstRow") == 0) {
            tableStyle.setFirstRowFormat(format);
        } else if (formatType.compareTo("lastRow") == 0) {
            tableStyle.setLastRowFormat(format);
        } else if (formatType.compareTo("firstCol") == 0) {
            tableStyle.setFirstColumnFormat(format);
        } else if (formatType.compareTo("lastCol") == 0) {
            tableStyle.setLastColumnFormat(format);
        } else if (formatType.compareTo("band1Vert") == 0) {
            tableStyle.setColumnBandingOddFormat(format);
        } else if (formatType.compareTo("band2Vert") == 0) {
            tableStyle.setColumnBandingEvenFormat(format);
        } else if (formatType.compareTo("band1Horz") == 0) {
            tableStyle.setRowBandingOddFormat(format);
        } else if (formatType.compareTo("band2Horz") == 0) {
            tableStyle.setRowBandingEvenFormat(format);
        } else if (formatType.compareTo("neCell") == 0) {
            tableStyle.setCellFormat(0, format);
        } else if (formatType.compareTo("nwCell") == 0) {
            tableStyle.setCellFormat(1, format);
        } else if (formatType.compareTo("swCell") == 0) {
            tableStyle.setCellFormat(3, format);
        } else if (formatType.compareTo("seCell") == 0) {
            tableStyle.setCellFormat(2, format);
        } else {
            assert (false);
        }
    }

    /**
     * Stores the character range reported through the paragraph properties handler on the current
     * entry.
     */
    @Override
    public void onRange(int charStart, int charEnd) {
        currentStyle.setRange(charStart, charEnd);
    }
}
