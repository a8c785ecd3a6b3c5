/*
 * Maps a wrap element's type, side, anchorx and anchory attributes to integer codes and passes
 * each recognised one to the matching WrapCallback setter. Lookups are exact and case-sensitive;
 * an absent or unknown value leaves that setter uncalled. The four tables are static, filled by
 * the first constructor and shared by all later instances.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class WrapHandler extends ElementHandler {
    protected WeakReference<WrapCallback> callback;
    static HashMap<String, Integer> wrapTypes;
    static HashMap<String, Integer> wrapSides;
    static HashMap<String, Integer> anchorXTypes;
    static HashMap<String, Integer> anchorYTypes;
    public static interface WrapCallback {

        void setAnchorY(int anchorY);

        void setAnchorX(int anchorX);

        void setWrapSide(int wrapSide);

        void setWrapType(int wrapType);
    }

    /**
     * Only the first construction fills the tables; later ones find them non-null and reuse them.
     */
    public WrapHandler(WrapCallback callback) {
        super(-0x6, "wrap");
        assert (callback != null);
        this.callback = new WeakReference<WrapCallback>(callback);
        if (wrapTypes == null) {
            // Keys are matched with their exact casing, so "topAndBottom" matches but
            // "topandbottom" does not; code 3 is not used.
            wrapTypes = new HashMap<String, Integer>();
            wrapTypes.put("none", 0);
            wrapTypes.put("topAndBottom", 1);
            wrapTypes.put("square", 2);
            wrapTypes.put("tight", 4);
            wrapTypes.put("through", 5);
        }
        if (wrapSides == null) {
            wrapSides = new HashMap<String, Integer>();
            wrapSides.put("both", 0);
            wrapSides.put("left", 1);
            wrapSides.put("right", 2);
            wrapSides.put("largest", 3);

        }
        if (anchorXTypes == null) {
            anchorXTypes = new HashMap<String, Integer>();
            anchorXTypes.put("margin", 0);
            anchorXTypes.put("page", 1);
            anchorXTypes.put("text", 2);
            anchorXTypes.put("char", 3);
        }
        if (anchorYTypes == null) {
            anchorYTypes = new HashMap<String, Integer>();
            anchorYTypes.put("margin", 0);
            anchorYTypes.put("page", 1);
            anchorYTypes.put("text", 2);
            anchorYTypes.put("line", 3);
        }
    }

    @Override
    public void startElement(String str, Attributes attributes, BaseOoxmlHandler hndlr) throws OOXMLException {
        super.startElement(str, attributes, hndlr);
        // SAX getValue looks up by qualified name, so only an unprefixed attribute named type,
        // side, anchorx or anchory matches.
        String value = attributes.getValue("type");
        if (value != null) {
            Integer wrapType = wrapTypes.get(value);
            if (wrapType != null) {
                callback.get().setWrapType(wrapType);
            }
        }
        value = attributes.getValue("side");
        if (value != null) {
            Integer wrapSide = wrapSides.get(value);
            if (wrapSide != null) {
                callback.get().setWrapSide(wrapSide);
            }
        }
        // The two anchor tables differ only in their last entry: "char" is accepted only for
        // anchorx and "line" only for anchory, each as code 3.
        value = attributes.getValue("anchorx");
        if (value != null) {
            Integer anchorX = anchorXTypes.get(value);
            if (anchorX != null) {
                callback.get().setAnchorX(anchorX);
            }
        }
        value = attributes.getValue("anchory");
        if (value != null) {
            Integer anchorY = anchorYTypes.get(value);
            if (anchorY != null) {
                callback.get().setAnchorY(anchorY);
            }
        }
    }

}
