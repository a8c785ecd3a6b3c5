/*
 * Routes a shape style element's lnRef, fillRef and fontRef children. The line reference goes
 * straight to the ShapeInfo; fill and font references share one StyleRefAdapter, which forwards
 * their results to that same ShapeInfo and supplies its parse context for color lookup.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.drawing.ShapeInfo;
import com.fenlerel.office.OOXML.drawing.shape.fill.FillListener;
import com.fenlerel.office.OOXML.drawing.style.FillInfo;
import com.fenlerel.office.OOXML.drawing.style.XmlContextSource;
import com.fenlerel.office.OOXML.drawing.style.XmlParseContext;

public class ShapeStyleHandler extends MappedElementHandler
{
    public ShapeStyleHandler(final ShapeInfo shapeInfo) {
        super(null);
        final StyleRefAdapter styleRefAdapter = new StyleRefAdapter(shapeInfo);
        childEntries = new ElementRule[] { new DrawingChildEntry("lnRef", new LineRefHandler(shapeInfo)), new DrawingChildEntry("fillRef", new FillRefHandler(styleRefAdapter)), new DrawingChildEntry("fontRef", new FontRefHandler(styleRefAdapter)) };
    }
    
    /**
     * Bridges the fill and font listener callbacks onto a ShapeInfo and keeps no state beyond that
     * reference.
     */
    static class StyleRefAdapter implements FillListener, FontRefHandler.Listener
    {
        ShapeInfo styleContext;
        
        public StyleRefAdapter(final ShapeInfo styleContext) {
            this.styleContext = styleContext;
        }
        
        @Override
        public void setFontScheme(final String styleName) {
            this.styleContext.setStyleName(styleName);
        }
        
        /**
         * The first argument is ignored; the given color is stored as the shape's font info.
         */
        @Override
        public void applyFillStyle(final String s, final ColorValue fontInfo) {
            this.styleContext.setFontInfo(fontInfo);
        }
        
        @Override
        public ColorValue resolveColor(final String s) {
            // Scheme colors resolve against the shape's parse context as it is at call time.
            return this.styleContext.getContext().getSchemeColor(s);
        }
        
        @Override
        public XmlParseContext getContext() {
            return this.styleContext.getContext();
        }
        
        @Override
        public XmlContextSource getContextSource() {
            // Returns the same object as getContext, so the parse context also serves as the
            // context source.
            return this.getContext();
        }
        
        @Override
        public void initFillInfo(final FillInfo fillInfo) {
            this.styleContext.initFillInfo(fillInfo);
        }
    }
}
