/*
 * Parses one typed value element whose child is boolVal, intVal, fltVal, strVal or clrVal. The
 * parsed value is forwarded to a ValueListener supplied by the owner, such as the progress handler
 * in AnimEffectNode. The four scalar kinds go through the shared value handlers. A color child is
 * resolved against the slide's theme colors through the state captured at start, which is dropped
 * again at end.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.graphics.RgbColor;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.LocalLocationFactory;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.PropertyValueListener;
import com.fenlerel.office.OOXML.drawing.shape.ColorElementHandler;
import com.fenlerel.office.OOXML.drawing.theme.ColorMap;
import com.fenlerel.office.OOXML.properties.BooleanProperty;
import com.fenlerel.office.OOXML.properties.DoubleProperty;
import com.fenlerel.office.OOXML.properties.IntProperty;
import com.fenlerel.office.OOXML.properties.Property;
import com.fenlerel.office.OOXML.properties.StringProperty;
import com.fenlerel.office.OOXML.values.BooleanValueHandler;
import com.fenlerel.office.OOXML.values.DoubleValueHandler;
import com.fenlerel.office.OOXML.values.IntValueHandler;
import com.fenlerel.office.OOXML.values.StringValueHandler;
import com.fenlerel.office.powerpoint.formats.SlideShowState;

import org.xml.sax.Attributes;

public class TimeValueNode extends MappedElementHandler
{
    /**
     * Fixed at construction. Each child callback calls exactly one of its methods.
     */
    private ValueListener valueListener;
    /**
     * Holds the slide state only while the element is open, so clrVal can resolve scheme colors.
     * It is null outside the element.
     */
    private SlideShowState colorContext;
    
    public TimeValueNode(final String s, final ValueListener valueListener) {
        super(s);
        this.valueListener = valueListener;
        this.childHandlers = new LocalLocationFactory[] { new LocalLocationFactory(-1, "boolVal", new BooleanValueHandler("boolVal", new PropertyValueListener() {
            public void onValue(final Property property) {
                TimeValueNode.this.valueListener.setBoolValue((boolean)((BooleanProperty)property).getValue());
            }
        })), new LocalLocationFactory(-1, "intVal", new IntValueHandler("intVal", new PropertyValueListener() {
            public void onValue(final Property property) {
                TimeValueNode.this.valueListener.setIntValue((int)((IntProperty)property).getValue());
            }
        })), new LocalLocationFactory(-1, "fltVal", new DoubleValueHandler("fltVal", new PropertyValueListener() {
            public void onValue(final Property property) {
                // The double from the property is narrowed to float, so any precision beyond float
                // is lost.
                TimeValueNode.this.valueListener.setFloatValue((float)(double)((DoubleProperty)property).getValue());
            }
        })), new LocalLocationFactory(-1, "strVal", new StringValueHandler("strVal", new PropertyValueListener() {
            public void onValue(final Property property) {
                TimeValueNode.this.valueListener.setStringValue(((StringProperty)property).getValue());
            }
        })), new LocalLocationFactory(-1, "clrVal", new ColorElementHandler(new ColorElementHandler.ColorListener() {
            public ColorMap getColorMap() {
                return TimeValueNode.this.colorContext.getShapeStyles();
            }
            
            public RgbColor resolveColor(final String s) {
                return TimeValueNode.this.colorContext.getShapeStyles().getColor(s);
            }
            
            // The color name is ignored; only the resolved RgbColor reaches the listener.
            public void setColor(final String s, final RgbColor color) {
                TimeValueNode.this.valueListener.setColorValue(color);
            }
        })) };
    }
    
    @Override
    public void startElement(final String s, final Attributes attributes, final BaseOoxmlHandler parseContext) {
        // Captured on entry, before the base handler runs.
        this.colorContext = (SlideShowState)parseContext.getState();
        super.startElement(s, attributes, parseContext);
    }
    
    @Override
    protected void endElement(final BaseOoxmlHandler parseContext) {
        // Cleared before the base end, the reverse of the start order.
        this.colorContext = null;
        super.endElement(parseContext);
    }
    
    /**
     * Every method is a no-op. A subclass overrides only the value kinds it expects, and other
     * kinds are silently dropped.
     */
    public abstract static class ValueListener
    {
        public void setBoolValue(final boolean b) {
        }
        
        public void setIntValue(final int n) {
        }
        
        public void setFloatValue(final float n) {
        }
        
        public void setStringValue(final String s) {
        }
        
        public void setColorValue(final RgbColor color) {
        }
    }
}
