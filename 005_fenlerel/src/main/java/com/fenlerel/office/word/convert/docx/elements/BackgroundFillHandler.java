/*
 * Fills in the document background's fill settings from a nested background element. On element
 * start it copies the bwmode, bwpure, bwnormal, fillcolor, filled, id and targetscreensize
 * attributes into the FillProperties already stored under document property 606. When the
 * delegated FillHandler finishes, it merges that handler's parsed values into the same object.
 * Both steps read that container from the document context, so BackgroundHandler.startElement,
 * which stores it, must run first.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.DelegatingHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.vml.FillHandler;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BackgroundFillHandler extends DelegatingHandler implements FillHandler.FillListener {
    /**
     * Held weakly, so the caller must keep the context alive while parsing or get() returns null.
     */
    protected WeakReference<DocxContext> document;

    public BackgroundFillHandler(DocxContext document) {
        // The FillHandler is built with a null listener because this cannot be passed in a super
        // call; right after construction it is given this handler as listener, so parsed fills
        // arrive in onFillParsed.
        super(-5, "background", new FillHandler(document, null));
        assert document != null;
        this.document = new WeakReference<>(document);
        ((FillHandler) this.delegate).setListener(this);
    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler parseContext) {
        super.startElement(uri, attributes, parseContext);

        FillProperties fillProps = (FillProperties) ((ContainerProperty) this.document.get().getDocumentProperties().getPropertyIfSet(606)).getProperties();
        String value = getNamespacedAttribute(attributes, "bwmode", -7, parseContext);
        ValueParser.setBlackWhiteMode(value, fillProps, 2222);
        value = getNamespacedAttribute(attributes, "bwpure", -7, parseContext);
        ValueParser.setBlackWhiteMode(value, fillProps, 2224);
        value = getNamespacedAttribute(attributes, "bwnormal", -7, parseContext);
        ValueParser.setBlackWhiteMode(value, fillProps, 2223);
        value = getAttribute(attributes, "fillcolor", parseContext);
        ValueParser.setColorProperty(value, fillProps, 2225);
        value = getAttribute(attributes, "filled", parseContext);
        ValueParser.setBooleanProperty(value, fillProps, 2226);
        String id = getAttribute(attributes, "id", parseContext);
        // An absent or empty id leaves key 2227 untouched, while the other attributes are handed
        // to ValueParser whatever their value.
        if (id != null && id.length() > 0) {
            fillProps.putProperty(2227, new StringProperty(id));
        }
        value = getNamespacedAttribute(attributes, "targetscreensize", -7, parseContext);
        ValueParser.setTargetScreenSize(value, fillProps, 2228);
    }

    @Override
    public void onFillParsed(FillProperties fill) {
        FillProperties fillProps = (FillProperties) ((ContainerProperty) this.document.get().getDocumentProperties().getPropertyIfSet(606)).getProperties();
        // Copies keys 2200 through 2219 inclusive (20 keys) and then 2220, and never touches keys
        // 2221 and above, so the values startElement set under 2222 to 2228 stay as they are; a
        // key unset in the parsed fill keeps its stored value.
        for (int i = 2200; i <= 2219; i++) {
            Property prop = fill.getPropertyIfSet(i);
            if (prop != null) {
                fillProps.putProperty(i, prop);
            }
        }
        Property color = fill.getPropertyIfSet(2220);
        if (color != null) {
            fillProps.putProperty(2220, color);
        }
    }
}
