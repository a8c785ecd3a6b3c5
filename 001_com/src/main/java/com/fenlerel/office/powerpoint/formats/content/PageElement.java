/*
 * Turns a presentation "page" element into a slide. onAttributes looks up the master and layout
 * named by the page's attributes. When a page layout style of that name exists, it builds one
 * placeholder shape per frame on the layout. startElement links the current slide to that layout,
 * or to the master when there is no layout. Then, driven by display flags in the style stack, it
 * adds a page-number placeholder and creates date-time, footer and header shapes whose text comes
 * from named declarations in the shared state.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.OOXML.drawing.model.text.ListEntry;
import com.fenlerel.office.OOXML.drawing.shape.XmlParseContext;
import com.fenlerel.office.odf.styles.NumberFormatStyle;
import com.fenlerel.office.odf.styles.PageLayoutStyle;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.TextFormatStyle;
import com.fenlerel.office.odf.styles.layout.PageLayoutSize;
import com.fenlerel.office.powerpoint.formats.odp.ShapeConverter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.l;
import org.apache.poi.hslf.model.p;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.model.z;
import org.xml.sax.Attributes;

public class PageElement extends StyledElementHandler {

    /**
     * The master found by master-page-name. It is the slide's parent when no layout was found, and
     * addPlaceholder uses it as the key for placeholder text.
     */
    private p _master;
    private l layout;
    private String masterPageName;

    public PageElement() {
        super("page");
    }

    @Override
    protected void addHandlers(HashMap<String, ParseState> endHandlers) {
        super.addHandlers(endHandlers);
        endHandlers.put("notes", new NotesHandler());
    }

    @Override
    protected void beginContent(Attributes attributes, BaseOoxmlHandler context) {
        // Sets slide selection on the shared state; TransitionFilterElement stores a transition
        // only while isSlidesSelected() is true.
        this.context.selectSlides(true);
    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(uri, attributes, context);

        if (layout != null) {
            ((aj) this.context.getCurrentSlide()).d(layout);
        } else {
            ((aj) this.context.getCurrentSlide()).d(_master);
        }
        // Boolean.parseBoolean gives false for a missing property or any value other than "true"
        // (case ignored), so each block below runs only when its flag is explicitly true.
        if (Boolean.parseBoolean(styles.getProperty(StyleProperty.DISPLAY_PAGE_NUMBER))) {
            addPlaceholder(8);
        }
        if (Boolean.parseBoolean(styles.getProperty(StyleProperty.DISPLAY_DATE_TIME))) {
            // The name is read only when the flag is set, and a missing attribute skips the shape;
            // the page-number placeholder above needs no name.
            String dateTimeName = getAttribute(attributes, "use-date-time-name", -700, context);
            if (dateTimeName != null) {
                setDateTimeField(dateTimeName);
            }
        }
        if (Boolean.parseBoolean(styles.getProperty(StyleProperty.DISPLAY_FOOTER))) {
            String footerName = getAttribute(attributes, "use-footer-name", -700, context);
            if (footerName != null) {
                setFooterField(footerName);
            }
        }
        if (Boolean.parseBoolean(styles.getProperty(StyleProperty.DISPLAY_HEADER))) {
            String headerName = getAttribute(attributes, "use-header-name", -700, context);
            if (headerName != null) {
                setHeaderField(headerName);
            }
        }
    }

    /**
     * Creates a new shape of the given crop type on the current slide and registers it. It then
     * returns whatever findShapeById finds for the shape's JI() id, which is null if the search
     * sees no such id.
     */
    private w findShapeByType(int shapeType) {
        shapeBuilder.reset(new XmlParseContext(), this.context);
        shapeBuilder.setCrop(shapeType, -1);
        w shape = shapeBuilder.createShape(this.context.getCurrentSlide());
        this.context.addShape(shape);

        return findShapeById(shape.JI());
    }

    /**
     * Searches the current sheet's shapes when a slide is current and the sheet is a z, otherwise
     * the current slide's shapes. It returns the first shape whose JI() equals shapeId, or null;
     * with duplicate ids only the earliest in the array is found.
     */
    public w findShapeById(int shapeId) {
        w[] shapes;
        if ((context.getCurrentSlide() != null) && (context.getCurrentSheet() instanceof z)) {
            shapes = ((z) context.getCurrentSheet()).bop();
        } else {
            shapes = context.getCurrentSlide().bop();
        }
        w result = null;

        for (w shape : shapes) {
            if (shape.JI() == shapeId) {
                result = shape;
                break;
            }
        }

        return result;
    }

    @Override
    protected void onAttributes(Attributes attributes, BaseOoxmlHandler context) {
        String layoutName = getAttribute(attributes, "presentation-page-layout-name", -700, context);
        masterPageName = getAttribute(attributes, "master-page-name", -300, context);

        _master = this.context.findMaster(masterPageName);
        layout = (l) this.context.findLayout(_master, layoutName);

        // Placeholders are built only for a named page layout that the styles define.
        if (layoutName != null) {
            PageLayoutStyle layoutStyle = this.context.getStyles().getPageLayout(layoutName);
            if (layoutStyle != null) {
                ShapeConverter converter = new ShapeConverter();
                ListState listState = converter.getListState();

                for (PageLayoutStyle.Frame frame : (List<PageLayoutStyle.Frame>) (List) layoutStyle.getFrames()) {
                    converter.reset(null, this.context);
                    listState.addParagraph();
                    ListEntry listEntry = new ListEntry();
                    // FrameHandler.lookupShapeType turns the frame's _type into a shape type, with
                    // 0 passed as the second argument. That type picks the alignment whose
                    // placeholder text the host supplies, and the same type is set as the crop.
                    int shapeType = FrameHandler.lookupShapeType(frame._type, 0);
                    int alignment = ShapeConverter.mapAlignment(shapeType);
                    listState.addEntry(this.context.getHost().getPlaceholderText(alignment).toString(), listEntry);
                    converter.setCrop(shapeType, -1);
                    applyFrameGeometry(converter, frame);

                    w shape = converter.createShape(layout);
                    layout.r(shape);
                }

                layout.d(_master);
            }
        }
    }

    /**
     * Scales frame values from PageLayoutSize units to the slide show's size: bws() over HEIGHT
     * for vertical values, bwr() over WIDTH for horizontal ones. For example, with bws() 540 and
     * HEIGHT 270, vScale is 2, so _top 10 and _height 50 become y 20 and height 100. The int casts
     * drop fractions, so 20.7 becomes 20.
     */
    private void applyFrameGeometry(ShapeConverter converter, PageLayoutStyle.Frame frame) {
        float vScale = context.getSlideShow().bws() / PageLayoutSize.HEIGHT;
        float height = frame._height * vScale;
        float hScale = context.getSlideShow().bwr() / PageLayoutSize.WIDTH;
        float width = frame._width * hScale;
        float y = vScale * frame._top;
        float x = hScale * frame._left;

        converter.setSize((int) width, (int) height);
        converter.setPosition((int) x, (int) y);
    }

    /**
     * Builds a placeholder of the given crop type on the current slide, using the list state
     * stored for _master (TextBoxElement stores it for crop type 8 boxes). A fresh ListState is
     * installed afterwards so shapes built next do not add to the master's list.
     */
    private void addPlaceholder(int type) {
        shapeBuilder.reset(new XmlParseContext(), this.context);
        ListState listState = context.getMasterText(_master);
        shapeBuilder.setListState(listState);
        shapeBuilder.setCrop(type, -1);
        w shape = shapeBuilder.createShape(this.context.getCurrentSlide());
        this.context.addShape(shape);
        shapeBuilder.setListState(new ListState());
    }

    /**
     * Fills a type-7 shape with date-time text. pageLayoutName holds the use-date-time-name value
     * from startElement and resolves to a data style name; only a TextFormatStyle yields text. If
     * bnV() is not 202 or nothing resolves, the shape stays as created.
     */
    private void setDateTimeField(String pageLayoutName) {
        w shape = findShapeByType(7);
        if (shape.bnV() == 202) {
            at textShape = (at) shape;
            textShape.bqa().DO(14);
            textShape.bpV().Ek(4);
            String dateTimeFormat = context.getDateTimeStyleName(pageLayoutName);
            if (dateTimeFormat != null) {
                NumberFormatStyle formatting = context.getStyles().getDataStyle(dateTimeFormat);
                if ((Object) formatting instanceof TextFormatStyle) {
                    textShape.setText(((TextFormatStyle) (Object) formatting).getText());
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        textShape.bpJ();
                    } catch (IOException e) {
                    }
                    textShape.bpb();
                }
            }
        }
    }

    /**
     * Same steps as setDateTimeField, but for a type-9 shape, with text looked up directly by
     * footer name. A null text leaves the shape without text set.
     */
    private void setFooterField(String footerName) {
        w shape = findShapeByType(9);
        if (shape.bnV() == 202) {
            at textShape = (at) shape;
            textShape.bqa().DO(14);
            textShape.bpV().Ek(4);
            String footerText = context.getFooterText(footerName);
            if (footerText != null) {
                textShape.setText(footerText);
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    textShape.bpJ();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Mirrors setFooterField for a type-10 shape and header text.
     */
    private void setHeaderField(String headerName) {
        w shape = findShapeByType(10);
        if (shape.bnV() == 202) {
            at textShape = (at) shape;
            textShape.bqa().DO(14);
            textShape.bpV().Ek(4);
            String headerText = context.getHeaderText(headerName);
            if (headerText != null) {
                textShape.setText(headerText);
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    textShape.bpJ();
                } catch (IOException e) {
                }
            }
        }
    }
}
