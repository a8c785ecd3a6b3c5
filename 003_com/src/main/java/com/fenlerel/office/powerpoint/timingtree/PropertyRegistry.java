/*
 * Maps property names, in any letter case, to handlers that read a value from a ShapeInfo or write
 * one to it. The name-to-handler table is static and is built on the first call to any public
 * method. setValue adapts some inputs before they reach a handler: strings for bounds, rotation
 * and font size are evaluated as arithmetic expressions, and a visibility value that is not a
 * string becomes "hidden". ColorProperty2 reads and writes fill, text and stroke colors, and
 * animation type 2 sends fill and stroke to the text color instead.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.fenlerel.android.drawing.ScaledSpannableBuilder;
import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.exceptions.EvaluationException;
import com.fenlerel.office.exceptions.ExpressionParseException;
import com.fenlerel.office.powerpoint.timingtree.AbstractBehaviorNode.ShapeInfo;
import com.fenlerel.office.powerpoint.timingtree.TimingTreeHandlers.*;
import com.fenlerel.util.ExpressionTree;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hslf.b.ah;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.w;

/**
 * Registry class for all supported properties that can be set by the timing
 * tree nodes.
 */
public class PropertyRegistry {
	/**
	 * Keys are stored lower-case and every lookup lower-cases its argument, so "ScaleX" and
	 * "scalex" find the same handler.
	 */
	private static Map<String, Property2<?>> properties;

	/**
	 * The null check builds the table once; later calls reuse it.
	 */
	private static void initProperties() {
		if (properties == null) {
			properties = new HashMap<String, Property2<?>>();
			// Each bounds property passes its own index: x, y, w and h use 0 to 3, ScaleX and
			// ScaleY use 4 and 5, and xshear and yshear use 6 and 7.
			putProperty("ppt_x", new ShapeBoundsHandler(0));
			putProperty("ppt_y", new ShapeBoundsHandler(1));
			putProperty("ppt_w", new ShapeBoundsHandler(2));
			putProperty("ppt_h", new ShapeBoundsHandler(3));
			putProperty("xshear", new ShapeBoundsHandler(6));
			putProperty("yshear", new ShapeBoundsHandler(7));
			putProperty("ScaleX", new ShapeBoundsHandler(4));
			putProperty("ScaleY", new ShapeBoundsHandler(5));
			// The three color properties share one handler class and differ only in the mode
			// constant passed here.
			putProperty("fillcolor", new ColorProperty2(ColorProperty2.TYPE_FILL));
			putProperty("style.opacity", new AlphaHandler());
			putProperty("style.rotation", new RotationHandler());
			putProperty("style.visibility", new VisibilityHandler());
			putProperty("style.color", new ColorProperty2(ColorProperty2.TYPE_TEXT_COLOR));
			putProperty("style.fontSize", new FontScaleHandler());
			putProperty("style.fontWeight", new BoldHandler());
			putProperty("style.fontStyle", new ItalicHandler());
			putProperty("style.textEffectEmboss", new NoOpNameHandler());
			putProperty("style.textShadow", new NoOpValueHandler());
			putProperty("style.textTransform", new NoOpFlagHandler());
			putProperty("style.textDecorationUnderline", new UnderlineHandler());
			putProperty("style.textEffectOutline", new NoOpStringHandler());
			putProperty("style.textDecorationLineThrough", new NoOpTextHandler());
			putProperty("imageData.cropTop", new InertTextHandler());
			putProperty("fill.on", new QuietTextHandler());
			putProperty("fill.type", new FillTypeHandler());
			putProperty("fill.method", new SilentTextHandler());
			putProperty("stroke.on", new BooleanFlagHandler());
			putProperty("stroke.color", new ColorProperty2(ColorProperty2.TYPE_STROKE));
			putProperty("stroke.linestyle", new UnusedTextHandler());
			putProperty("stroke.dashstyle", new ThrottledTextHandler());
			putProperty("stroke.filltype", new OrphanTextHandler());
			putProperty("stroke.startArrow", new DeferredStubTextHandler());
			putProperty("stroke.endArrow", new PendingTextHandler());
			putProperty("stroke.startArrowWidth", new UnboundTextHandler());
			putProperty("stroke.startArrowLength", new ReservedStubTextHandler());
			putProperty("stroke.endArrowWidth", new DetachedTextHandler());
			putProperty("stroke.endArrowLength", new DeferredTextHandler());
			putProperty("shadow.on", new DormantTextHandler());
			putProperty("shadow.type", new ReservedTextHandler());
			putProperty("skew.on", new PassiveTextHandler());
			putProperty("extrusion.on", new VoidTextHandler());
			putProperty("extrusion.type", new StubTextHandler());
			putProperty("extrusion.render", new NullTextHandler());
			putProperty("extrusion.plane", new IdleTextHandler());
			putProperty("extrusion.lockrotationcenter", new BlankTextHandler());
			putProperty("extrusion.autorotationcenter", new EmptyStringHandler());

			putProperty("extrusion.colormode", new EmptyTextHandler());
		}
	}

	/**
	 * The caller picks ValueType and the cast is unchecked, so a wrong choice fails with a
	 * ClassCastException where the result is used. An unknown name returns null.
	 */
	@SuppressWarnings("unchecked")
	public static <ValueType> ValueType getValue(String property, ShapeInfo shapeInfo) {
		initProperties();
		property = property.toLowerCase();
		Property2<ValueType> prop = (Property2<ValueType>) properties.get(property);
		if (prop == null) {
			return null;
		}
		return prop.get(shapeInfo);
	}

	@SuppressWarnings("unchecked")
	public static <ValueType> void setValue(String property, ShapeInfo shapeInfo, ValueType value) {
		initProperties();
		property = property.toLowerCase();
		Property2<ValueType> prop = (Property2<ValueType>) properties.get(property);
		if (prop != null) {
			// An expression string is turned into a Float before the handler sees it, so "1+2" is
			// applied as 3.0f and a string that cannot be parsed is applied as 0.
			if ((prop instanceof ShapeBoundsHandler || prop instanceof RotationHandler || prop instanceof FontScaleHandler)
					&& value instanceof String) {
				// special case - these need to be dynamic values
				prop.apply((ValueType) (Float) evaluateExpression((String) value), shapeInfo);
			} else if (prop instanceof VisibilityHandler) {
				// Any value that is not a string, such as a Boolean, is replaced by "hidden".
				prop.apply((ValueType) (value instanceof String ? value : "hidden"), shapeInfo);
			} else {
				prop.apply(value, shapeInfo);
			}
		}
	}

	private static void putProperty(String name, Property2<?> property) {
		properties.put(name.toLowerCase(), property);
	}

	/**
	 * Only fillcolor, style.color and stroke.color are registered with ColorProperty2, so only
	 * those names return true.
	 */
	public static boolean isColor(String property) {
		initProperties();
		property = property.toLowerCase();
		Property2<?> prop = properties.get(property);
		if (prop == null) {
			return false;
		}

		return prop instanceof ColorProperty2;
	}

	public static boolean hasProperty(String property) {
		initProperties();
		property = property.toLowerCase();
		return properties.containsKey(property);
	}

	/** Parses and evaluates an expression without variables; yields 0 on failure. */
	private static float evaluateExpression(String expression) {
		ExpressionTree expressionTree;
		float computeValue = 0.0f;
		try {
			expressionTree = ExpressionTree.parse(expression);
		} catch (ExpressionParseException e) {
			e.printStackTrace();
			return computeValue;
		}

		// The double result is narrowed to float. If evaluation fails, computeValue keeps its
		// initial value.
		try {
			computeValue = (float) expressionTree
					.evaluate(new ExpressionTree.VariableResolver() {

						@Override
						public double getVariableValue(String name) {
							return 0;
						}

						@Override
						public boolean isVariable(String name) {
							return false;
						}
					});
		} catch (EvaluationException e) {
			e.printStackTrace();
		}

		return computeValue;
	}

	/**
	 * apply writes a value to the shape and letter range described by the ShapeInfo; get reads
	 * that property's current value back.
	 */
	public interface Property2<T> {
		void apply(T value, ShapeInfo shapeInfo);

		T get(ShapeInfo shapeInfo);
	}

	/**
	 * A property handler that uses an integer to determine the type of the
	 * property to be handled.
	 */
	private static class ColorProperty2 implements Property2 {
		/**
		 * Holds one of the TYPE constants, fixed when the handler is built.
		 */
		private int mode;

		private static final int TYPE_FILL = 0;
		private static final int TYPE_TEXT_COLOR = 1;
		private static final int TYPE_STROKE = 2;

		public ColorProperty2(int mode) {
			this.mode = mode;
		}

		/**
		 * With mode TYPE_STROKE and animationType 2, this returns TYPE_TEXT_COLOR (1). Any other
		 * animationType returns mode unchanged.
		 */
		private int getType(int forcedType) {
			int type = mode;

			switch (forcedType) {
			case 2:
				// animation type 2 redirects fill and stroke colors to the text color
				if (mode == TYPE_FILL || mode == TYPE_STROKE) {
					type = TYPE_TEXT_COLOR;
				}
			}

			return type;
		}

		/**
		 * When this returns false, resolveColor reports the fill as transparent instead of reading
		 * it.
		 */
		private static boolean supportsFill(w shape) {
			return shape.c((short) 443, false);
		}

		/**
		 * A text color is applied only to shapes of type at and only to the letter span in
		 * shapeInfo. On the stroke path, the shape's flag query picks the setter; when the flag is
		 * set, only shapes of type ah are written and other shapes stay unchanged.
		 */
		public void applyColor(
				ArgbColor newValue,
				ShapeInfo shapeInfo) {
			switch (getType(shapeInfo.animationType)) {
			case TYPE_FILL:
				shapeInfo._shape.aJx().e(newValue);
				break;
			case TYPE_TEXT_COLOR:
				if (shapeInfo._shape instanceof at) {
					ScaledSpannableBuilder builder = ((at) shapeInfo._shape)
							.aLh().b(
									shapeInfo.context);
					// The span covers letters [startLetter, endLetter), so only that range is
					// recolored. A shape without text gives no builder.
					if (builder != null)
						builder.setAnimationSpan(
							new ForegroundColorSpan(newValue.getArgb()),
							shapeInfo.startLetter, shapeInfo.endLetter, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				break;
			case TYPE_STROKE:

				if (shapeInfo._shape
						.c((short) 508, false)) {
					if (shapeInfo._shape instanceof ah) {
						((ah) shapeInfo._shape).h(newValue);
					}
				} else {
					shapeInfo._shape.g(newValue);
				}
				break;
			}
		}

		@Override
		public void apply(
				Object newValue,
				ShapeInfo shapeInfo) {
			// A value that is not an ArgbColor throws a ClassCastException here.
			applyColor((ArgbColor) newValue, shapeInfo);
		}

		/**
		 * Returns a color of the same kind that applyColor writes. When no such color can be read,
		 * the result is TRANSPARENT.
		 */
		public ArgbColor resolveColor(ShapeInfo shapeInfo) {
			ArgbColor result;

			switch (getType(shapeInfo.animationType)) {
			case TYPE_FILL:
				if (supportsFill(shapeInfo._shape)) {
					result = shapeInfo._shape.aJx().aIl();
				} else {
					result = ArgbColor.TRANSPARENT;
				}
				break;
			// The text color starts as the first text run's color, or the shape's default when
			// there is no run. A ForegroundColorSpan already covering the letter range, such as
			// one added by applyColor, overrides it.
			case TYPE_TEXT_COLOR:
				if (!(shapeInfo._shape instanceof at)) {
					result = ArgbColor.TRANSPARENT;
					break;
				}
				at shape = ((at) shapeInfo._shape);
				// get entry color
				if (shape
						.getTextRun()
						.aKR().length != 0 && 
						shape
						.getTextRun()
						.ze(0) 
						!= null
					) {
					result = shape
							.getTextRun()
							.ze(0).aQC();
				} else {
					result = new ArgbColor(shapeInfo._shape
							.Vy().aIQ().aLW());
				}
				// get tracked color
				ScaledSpannableBuilder builder = shape
						.aLh().b(
								shapeInfo.context);
				if (builder != null) {
					ForegroundColorSpan[] spans = builder.getSpans(
							shapeInfo.startLetter, shapeInfo.endLetter,
							ForegroundColorSpan.class);
					// When several spans overlap the range, the last element of the returned array
					// is taken.
					if (spans != null && spans.length != 0) {
						result = new ArgbColor(spans[spans.length - 1]
								.getForegroundColor());
					}
				}
				break;
			case TYPE_STROKE:
				// The assignment inside the condition stores the stroke color; a null result falls
				// through to TRANSPARENT.
				if ((shapeInfo._shape instanceof ah)
						&& (result = ((ah) shapeInfo._shape)
								.aKm()) != null) {
					// everything fine
				} else {
					result = ArgbColor.TRANSPARENT;
				}
				break;
			// Returns null for a type outside the three constants.
			default:
				result = null;
				break;
			}

			return result;
		}

		@Override
		public Object get(ShapeInfo shapeInfo) {
			return resolveColor(shapeInfo);
		}
	}
}
