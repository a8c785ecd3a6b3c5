/*
 * Parses a wrapper element whose single child is one of five typed value elements and forwards the
 * parsed value to a ValueCallback. Each child rule delegates to a value or colour handler whose
 * listener casts the resulting property and calls the matching callback method. Colour resolution
 * needs the presentation context, so open stores the parser's owner and end clears it. Colour keys
 * can be resolved only while the wrapper element is open.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.BaseProperty;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.properties.DoubleProperty;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.OOXML.properties.StringProperty2;
import com.fenlerel.office.OOXML.PropertyListener;
import com.fenlerel.office.OOXML.values.StringValueHandler;
import com.fenlerel.office.OOXML.values.NumberValueHandler;
import com.fenlerel.office.OOXML.values.BooleanValueHandler;
import com.fenlerel.office.OOXML.values.IntegerValueHandler;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.shape.handlers.ColorElementHandler;
import com.fenlerel.office.powerpoint.formats.PresentationContext;

import org.xml.sax.Attributes;

/*
 * Animation value element holding one of
 * <boolVal>/<intVal>/<fltVal>/<strVal>/<clrVal>
 */
public class AnimValueHandler extends SequentialElementHandler {
	/**
	 * endTags is the wrapper's own element name, such as "progress" when AnimEffectHandler builds
	 * this handler.
	 */
	public AnimValueHandler(String endTags, final ValueCallback valueCallback) {
		super(endTags);

		this.valueCallback = valueCallback;
		// The rules are tried under namespace -1 in the order boolVal, intVal, fltVal, strVal,
		// clrVal. Each one calls a different method on the same callback.
		rules = new ElementRule[] {
				new ElementRule(-1, "boolVal", new BooleanValueHandler("boolVal",
				    new PropertyListener() {
					    @Override
					    public void onProperty(BaseProperty property) {
						    // Each cast must match the property type that its value handler
						    // produces, for example BooleanProperty2 for BooleanValueHandler.
						    boolean value = ((BooleanProperty2)property).getValue();
						    valueCallback.onBoolean(value);
					    }
				    })),
				new ElementRule(-1, "intVal", new IntegerValueHandler("intVal",
				    new PropertyListener() {
					    @Override
					    public void onProperty(BaseProperty property) {
						    int value = ((IntegerProperty)property).getValue();
						    valueCallback.onInt(value);
					    }
				    })),
				new ElementRule(-1, "fltVal", new NumberValueHandler("fltVal",
				    new PropertyListener() {
					    @Override
					    public void onProperty(BaseProperty property) {
						    double value = ((DoubleProperty)property).getValue();
						    // The double is narrowed to float, so values beyond float precision
						    // lose digits. For example, 0.1234567891 arrives as about 0.12345679.
						    valueCallback.onFloat((float)value);
					    }
				    })),
				new ElementRule(-1, "strVal", new StringValueHandler("strVal",
				    new PropertyListener() {
					    @Override
					    public void onProperty(BaseProperty property) {
						    String value = ((StringProperty2)property).getValue();
						    valueCallback.onString(value);
					    }
				    })),
				new ElementRule(
				    -1,
				    "clrVal",
				    new ColorElementHandler(
				        new ColorElementHandler.ColorListener() {
					        @Override
					        public void setColor(String name, ArgbColor color) {
						        // The name argument is ignored, and only the resolved ArgbColor is
						        // forwarded.
						        valueCallback.onColor(color);
					        }

					        @Override
					        public ArgbColor resolveColor(String key) {
						        // slideContext is null outside open and end, so resolving a colour
						        // key outside that window throws NullPointerException.
						        return slideContext.getStyleTable().findColor(key);
					        }

					        @Override
					        public BoxHost getShape() {
						        return slideContext.getStyleTable();
					        }
				        }))				
			};
	}

	/**
	 * Every method has an empty body, so a subclass overrides only the value kinds it expects, and
	 * the other kinds are silently dropped.
	 */
	static public abstract class ValueCallback {
		public void onFloat(float value) {}
		public void onColor(ArgbColor color) {}
		public void onBoolean(boolean value) {}
		public void onString(String value) {}
		public void onInt(int value) {}
	}

	private ValueCallback valueCallback;
	/**
	 * The parser owner cast to PresentationContext. It is non-null only between open and end.
	 */
	private PresentationContext slideContext;

	@Override
	public void open(String uri, Attributes atts, BaseOoxmlHandler parser)
	    throws OOXMLException
	{
		// Assigned before super.open, so the context is already in place whatever the base open
		// does.
		this.slideContext = (PresentationContext)parser.getOwner();
		super.open(uri, atts, parser);
	}

	@Override
	protected void end(BaseOoxmlHandler parser) throws OOXMLException {
		// Cleared before super.end, so the handler does not keep the previous slide's context once
		// the element closes.
		this.slideContext = null;
		super.end(parser);
	}
}
