package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.Color;
import android.util.Log;

import com.fenlerel.android.text.ScaledSpannableStringBuilder;
import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.util.ArgbColor;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hslf.model.TextPainter;
import org.apache.poi.hslf.model.ah;
import org.apache.poi.hslf.model.ap;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.dp;
import org.apache.poi.hslf.record.dr;

/**
 * Creates animation for a TimeAnimateBehavior and a shape.
 * Timing of the animation is controlled by a coefficient 0..1
 * Shape and values animation must be applied externally by the user
 * of this class.
 */
public abstract class ShapeAnimation<T extends org.apache.poi.hslf.record.a> implements TimingAnimation
{
	/**
	 * Slide shape
	 */
	protected w _shape;

	/**
	 * Behavior container of the animation
	 */
	protected AbstractBehaviorContainer<T> behaviorContainer;

	/**
	 * Current animation timing
	 */
	protected long time;

	/**
	 * Animation duration
	 */
	protected long duration;

	/**
	 * Whether the animation has ended
	 */
	private boolean ended = false;

	/**
	 * Whether the animation has started
	 */
	private boolean started = false;

	/**
	 * Custom timing function
	 */
	private CurveInterpolator timeFunction;

	// Ramp values
	private float accelRatio, decelRatio, coef0, coef1, coef2, coef3;

	protected ShapeInfo info = new ShapeInfo();

	protected boolean running;

	private boolean removed;

	/**
	 * Create a new behavior animation
	 * @param duration Animation duration
	 * @param container Animation container
	 * @param shape Animation shape
	 * @param rampList Acceleration and deceleration modifiers, may be null
	 * @param context Slide resources
	 */
	@SuppressWarnings("unchecked")
	public ShapeAnimation(long duration, AbstractBehaviorContainer<?> container, w shape, List<cy> rampList, SlideResourceProvider context)
	{
		this.duration = duration;
		// The cast is unchecked, so a container of another behavior type fails only where T is
		// used.
		this.behaviorContainer = (AbstractBehaviorContainer<T>) container;
		this._shape = shape;
		if (rampList != null){
			readRampValues(rampList);
		}
		info._shape = _shape;

		dp clientVisual = behaviorContainer.bqm().bth().btj();
		info.animationType = clientVisual.getType();
		// Type 2 animates a letter range. It is switched off below when the shape paints no text.
		info.textMode = info.animationType == 2;
		dr clientVisualShape = clientVisual instanceof dr ? (dr)clientVisual : null;

		if (info.textMode && clientVisualShape != null && clientVisualShape.buX()){
			info.startLetter = clientVisualShape.buY();
			info.endLetter = clientVisualShape.buZ() - 1;
		} else if (_shape instanceof at) {
			at textShape = (at)_shape;
			ScaledSpannableStringBuilder text = new TextPainter(textShape, textShape.auB().boJ(), 1.0f).b(context);
			// Null text also cancels text mode chosen from the animation type, so later calls act
			// on the whole shape.
			if (text == null){
				// no painted text
				info.textMode = false;
				info.textPainted = false;
			} else {
				info.startLetter = 0;
				info.endLetter = text.toString().length();
				info.textPainted = true;
			}		
		}

		// One text entry is attached to the shape and reused. Its range is set to this animation's
		// letters, and detach() removes it again.
		if (info.textMode || info.textPainted){
			at textShape = (at)info._shape;
			ap entry = textShape.bqd();
			if (entry == null){
				ScaledSpannableStringBuilder text = new TextPainter(textShape, textShape.auB().boJ(), 1.0f).b(context);
				if (text == null){
					// no painted text
					info.textMode = false;
				} else {
					entry = new ap(text.toString());
					textShape.a(entry);
				}
			}
			if (entry != null){
				entry.fi(info.startLetter, info.endLetter);
			}
		}

		info.context = context;

		// Must follow readRampValues(). Without ramps both ratios are 0, k is 0 and the
		// coefficients are infinite or NaN. easeValue() returns early in that case, so they are
		// never read.
		computeRampCoefficients();
	}

	public ShapeAnimation(long duration, AbstractBehaviorContainer<?> container, w shape, SlideResourceProvider context){
		this(duration, container, shape, null, context);
	}

	private void readRampValues(List<cy> rampList) {
		for (cy atom : rampList) {
			if (atom.getType() == 3){
				accelRatio = atom.btP();
			} else if (atom.getType() == 4) {
				decelRatio = atom.btP();
			}
		}
	}

	@Override
	public void previewTextRange(int startLetter, int endLetter) {
		// running is true only for this call and is reset in finally, so FunctionAnimation sees a
		// change from running to stopped on its next update and clears its cache.
		running = true;
		try {
			setTime(0);
			setTextRange(startLetter, endLetter);
		} finally {
			running = false;
		}
	}

	/**
	 * With a = 0.2 and d = 0: k = -0.36, coef0 ≈ 5.56, coef1 ≈ 1.11, coef2 ≈ 0.11, and the linear
	 * part gives 1.11 * 0.8 + 0.11 = 1 at value 1. With a = d = 0.5: coef0 = 4, coef1 = 2, coef2 =
	 * 0.5, coef3 = 0, and both pieces meet at 0.5 when value is 0.5.
	 */
	private void computeRampCoefficients() {
		float a = accelRatio;
		float d = decelRatio;

		float k = a * a + d * d - 2 * a;

		coef0 = -2 / k;
		coef1 = -2 * a / k;
		coef2 = -a * a / k;
		coef3 = (a * (2 * a) + (d * 2 - 2) * a) / k;
	}

	/**
	 * Maps linear progress to a curve that speeds up over the first accelRatio and slows down over
	 * the last decelRatio of the time. Ratios near zero leave it linear.
	 */
	private float easeValue(float value){
		if (Math.abs(accelRatio) < 0.0001f && Math.abs(decelRatio) < 0.0001f){
			return value;
		}

		if (value < accelRatio){
			return coef0 * value * value / 2;
		} else if (1 - value < decelRatio){
			float v2 = value + decelRatio - 1;
			return coef2 + coef3 + (coef1 * v2 - coef0 * v2 * v2 / 2);
		} else {
			return coef1 * (value - accelRatio) + coef2;
		}
	}

	/**
	 * Sets a custom timing function for this animation
	 * @param timeFunction The custom timing function
	 */
	@Override
	public void setTimingFunction(CurveInterpolator timeFunction){
		this.timeFunction = timeFunction;
		_shape.bok();
		// This is the one call of prepare() in this class, so a subclass builds its value state
		// once a timing function is set.
		prepare();
	}

	/**
	 * Returns the current time of the animation normalized
	 * to the interval [0, 1]
	 *
	 * @return Normalized time
	 */
	protected float currentProgress()
	{
		float t = 1;
		// At or past the end, and for a zero duration, progress is 1 without easing. The final
		// value is exact and no division by zero happens.
		if (time < duration)
		{
			t = (float)time / (float)duration;
			t = easeValue(t);
			if (timeFunction != null){
				t = timeFunction.interpolate(t);
			}
		} else {
			if (timeFunction != null){
				t = timeFunction.interpolate(1);
			}
		}
		return t;
	}

	/**
	 * Whether this animation has ended
	 * @return Animation has ended
	 */
	@Override
	public boolean hasEnded(){
		return ended;
	}

	/**
	 * Whether this animation has started
	 * @return True if start() was called
	 */
	@Override
	public boolean hasStarted(){
		return started;
	}

	/**
	 * Sets the animation timing
	 * @param time animation time
	 */
	@Override
	public void setTime(long time){
		this.time = time;
	}

	/**
	 * Starts this animation.
	 */
	@Override
	public final void start()
	{
		started = true;
		onStart();
	}

	protected void prepare() {};

	/**
	 * A handler for the animation start.
	 */
	protected void onStart(){};

	/**
	 * Apply the current value of this animation to the
	 * underlying shape
	 */
	@Override
	public void apply(){
		if (!_shape.bom()){
			Log.e("Error", "The shape doesn't have property provider!");
		}
	}

	@Override
	public void setTextRange(int startLetter, int endLetter) {
		info.textMode = true;
		info.animationType = 2;
		info.startLetter = startLetter;
		info.endLetter = endLetter;
	}

	public static ColorValue parseHexColor(String colorString){
		// Takes the leading '#' and six hex digits and ignores the rest. colorString must not be
		// null.
		Pattern pattern = Pattern.compile("^(\\#[0-9a-fA-F]{6}).*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(colorString);
		if (matcher.matches()){
			return new ColorValue(Color.parseColor(matcher.group(1)));
		}
		return null;
	}

	/**
	 * Parses the first color of the given string and returns the ARGB color
	 * @param colorString Color string (e.g. #FFFF00)
	 * @return ARGB color value for the specified color, or null
	 */
	public static ArgbColor parseFirstColor(String colorString){
		ArgbColor result = null;
		if (colorString != null){
			String parts[] = colorString.split(" ");
			// A string made only of spaces splits into an empty array.
			if (parts.length >= 1) {
				try {
					result = new ArgbColor(Color.parseColor(parts[0]));
				} catch (IllegalArgumentException e){
					// not a valid color
				}
			}
		}
		return result;
	}

	/**
	 * Called when the animation is not needed anymore
	 */
	@Override
	public void detach(){
		// Removes the text entry attached in the constructor.
		if (info.textMode || info.textPainted){
			at textShape = (at)info._shape;
			textShape.a((ap)null);
		}
		_shape.auS();
	}

	@Override
	public void resetProperties(){
		_shape.bol().bmV();
	}

	@Override
	public void applyFinal(){
		// With time at duration, currentProgress() returns the end value.
		setTime(duration);
		apply();
	}

	@Override
	public void setTextRangeAtEnd(int startLetter, int endLetter){
		setTime(duration);
		setTextRange(startLetter, endLetter);
	}

	@Override
	public void setVisible(boolean visible){
		if (info.textMode){
			((at)info._shape).c(visible, info.startLetter, info.endLetter);
		} else {
			_shape.cW(visible);
		}
	}

	@Override
	public void setHidden(boolean hidden){
		if (info.textMode){
			((at)info._shape).bpP().b(info.startLetter, info.endLetter, 13, Float.valueOf(0));
		} else {
			_shape.fP(hidden);
		}
	}

	@Override
	public void applyAtStart() {
		// Same running bracket as previewTextRange(), with apply() reading progress at time 0.
		running = true;
		try {
			setTime(0);
			apply();
		} finally {
			running = false;
		}
	}

	@Override
	public void markRemoved() {
		removed = true;
	}

	@Override
	public boolean isRemoved() {
		return removed;
	}

	@Override
	public ShapeInfo getInfo() {
		return info;
	}

	public static class ShapeInfo {
		public w _shape;
		public int animationType;
		public boolean textMode;
		public int startLetter;
		public int endLetter;
		public boolean textPainted;
		public SlideResourceProvider context;

		/**
		 * Equality and hash use only the letter range, not the shape. FunctionAnimation keys its
		 * value cache by this hash.
		 */
		@Override
		public int hashCode(){
			return ah.fh(startLetter, endLetter);
		}

		@Override
		public boolean equals(Object obj){
			if (obj == null){
				return false;
			}
			if (getClass() != obj.getClass()){
				return false;
			}
			final ShapeInfo other = (ShapeInfo)obj;
			if (this.startLetter != other.startLetter){
				return false;
			}
			if (this.endLetter != other.endLetter){
				return false;
			}
			return true;
		}

		@Override
		public String toString(){
			return "ShapeInfo (animationType: [" + animationType + "] startLetter [" + startLetter + "] endLetter [" + endLetter + "])";
		}

	}

}
