package com.fenlerel.office.powerpoint.timingtree;

import android.annotation.SuppressLint;
import android.util.Log;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.exceptions.EvaluationException;
import com.fenlerel.office.exceptions.ExpressionParseException;
import com.fenlerel.office.powerpoint.timingtree.ShapeAnimation.ShapeInfo;
import com.fenlerel.util.ArgbColor;
import com.fenlerel.util.ExpressionTree;
import com.fenlerel.util.TimeKeyList;

import java.util.HashMap;
import java.util.List;

import org.apache.poi.hslf.record.cj;
import org.apache.poi.hslf.record.ck;
import org.apache.poi.hslf.record.cn;
import org.apache.poi.hslf.record.dj;

/**
 * This helper class calculates values for the animation
 * by evaluating the animation expressions (from,to,by, value list)
 */
public class FunctionAnimation {

    /**
     * Keyframes sorted by time
     */
    TimeKeyList<Integer, ValueEvaluator> keyframes;

    /**
     * Calculated result values
     */
    private ColorValue colorResult;
    private Float floatResult;
    private String stringResult;

    /**
     * Behavior atom data
     */
    private cj animationRecord;

    /**
     * Current progress
     * @see #update(boolean, float, ShapeInfo)
     */
    private float progress;
	private boolean lastRunning;
	private boolean running;

    /**
     * Creates an evaluator for the given animation container.
     * 
     * @param animateContainer Container for the animation
     */
    public FunctionAnimation(ck animateContainer, String targetProperty, ShapeInfo info) {
    	// Keyframe times run 0..1000. A from/to pair uses 0 and 1000, and update() looks them up
    	// at progress * 1000.
    	this.keyframes = new TimeKeyList<Integer, ValueEvaluator>();
    	// Starts as running, so the first update with running false clears the value caches.
    	running = true;
    	
        animationRecord = (cj) animateContainer.bqq();

        // A value list takes priority over from, to and by.
        if (animateContainer.bsV() != null){
        	loadEntries(animateContainer.bsV(), info);        	
        } else {
        	// compute from, by or to values
        	ValueEvaluator startValue = new ValueEvaluator();
        	if (animateContainer.bsT() == null){
        		// use property value
        		if (TimingProperties.isColorProperty(targetProperty)){
        			ColorValue colorValue = (ColorValue)TimingProperties.getProperty(targetProperty, info);
        			startValue.colorValue = new ArgbColor(colorValue.getColor());
        		} else {
        			// A non-color start becomes a variable reference, e.g. "#ppt_w", read from the
        			// shape when evaluated. The '#' is stripped before lookup.
        			startValue. _value = "#" + targetProperty;
        		}
        	} else {
        		startValue.setValue(readValueString(animateContainer.bsT()), null, info);
        	}
        	keyframes.put(0, startValue);        	

            ValueEvaluator endValue = new ValueEvaluator();
        	// 'to' is preferred. 'by' is used only when 'to' is absent, and it builds on the start
        	// value.
        	if (animateContainer.bsU() != null){
        		endValue.setValue(readValueString(animateContainer.bsU()), null, info);
        	} else {
        		endValue.setFromBase(startValue, readValueString(animateContainer.bsS()), info);
        	}
        	endValue.keyTime = 1000;
        	keyframes.put(1000, endValue);
        }

        // Sorted once here so lookups in update() see keyframes in time order.
        keyframes.sort();
    }

    /**
     * Loads the entries from the time animation value list.
     * 
     * @param animationValueList
     */
    private void loadEntries(cn animationValueList, ShapeInfo info) {
        List<cn.a> entries = animationValueList.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            cn.a entry = entries.get(i);
            int expression = entry.btd().btc();

            ValueEvaluator proc = new ValueEvaluator();
            proc.setValue(readValueString(entry.bte()), readValueString(entry.btf()), info);

            proc.keyTime = expression;
            keyframes.put(expression, proc);
        }
    }

    private static String readValueString(dj variant) {
        // Only variant types 0 to 3 are read as text. Any other type gives null.
        return (variant.buL() == 0
                || variant.buL() == 3
                || variant.buL() == 1
                || variant.buL() == 2) ?
                variant.getValue().toString() : null;
    }

    /**
     * Sets the value of the given evaluator as the result
     * without interpolation.
     * 
     * @param srcEvaluator Evaluator to set the value from
     * @param info animated shape
     * @param currentTime Current animation time
     */
    private void applyValue(ValueEvaluator srcEvaluator, ShapeInfo info, float currentTime) {
        // Value type 2 is color and 1 is float. Any other type keeps the raw string. currentTime
        // is not used here.
        if (animationRecord.bsN() == 2){
        	colorResult = srcEvaluator.colorValue.toColorValue();
        } else if (animationRecord.bsN() == 1){
        	floatResult = srcEvaluator.evaluateCached(info);
        } else {
            stringResult = srcEvaluator._value;
        }
    }

    /**
     * Interpolates the color between the given evaluators.
     */
    private void interpolateColor(ValueEvaluator srcEvaluator, ValueEvaluator dstEvaluator, float currentTime) {
    	// Result = start + (end - start) * t per channel. A channel going from 0 to 200 gives 50
    	// at t = 0.25.
    	ArgbColor startColor = srcEvaluator.colorValue;
    	ArgbColor interpolated = dstEvaluator.colorValue.subtract(startColor);
    	
    	interpolated.multiply(currentTime);
    	colorResult = ArgbColor.sum(startColor, interpolated).toColorValue();
    }
    
    /**
     * Interpolates the float value between the given evaluators.
     * 
     * @param srcEvaluator 
     * Evaluator to interpolate from.
     * @param dstEvaluator
     * Evaluator to interpolate to.
     * @param currentTime 
     * Current animation time. Must be zero-one.
     * @param info animated shape
     * 
     */
    private void interpolateFloat(ValueEvaluator srcEvaluator,
            ValueEvaluator dstEvaluator, float currentTime, ShapeInfo info) {
        float value1 = srcEvaluator.evaluateCached(info);
        float delta = (dstEvaluator.evaluateCached(info) - value1);
        // With a formula, the linear value is bound to "$". Going from 10 to 30 at t = 0.5 makes
        // "$" 20, and the formula result is stored.
        if (srcEvaluator.hasExpression()){
        	floatResult = srcEvaluator.evaluateExpression(info, value1 + delta * currentTime);
        } else {
        	floatResult = value1 + delta * currentTime;
        }
    }

    /**
     * Sets the current interpolated value as the result.
     * 
     * @param currentTime Animation time. Must be zero-one.
     */
    private void applyInterpolated(ValueEvaluator srcProcessor,
            ValueEvaluator dstProcessor, float currentTime, ShapeInfo info) {
        if (animationRecord.bsN() == 2){
            interpolateColor(srcProcessor, dstProcessor, currentTime);
        } else {
            interpolateFloat(srcProcessor, dstProcessor, currentTime, info);
        }
    }

    /**
     * Calculates the current value of the animated property.
     * 
     * @param running Whether the animation is running
     * @param currentTime Normalized currentTime (animation time)
     * @param info used in expression evaluation
     */
    public void update(boolean running, float currentTime, ShapeInfo info) {
    	// Keeping the previous running flag lets evaluateCached() clear its cache when a run
    	// stops.
    	this.lastRunning = this.running;
    	this.running = running;
    	
    	this.progress = currentTime;
    	
    	// Results are cleared first, so a getter returns null when no keyframe pair is found or
    	// the mode is not handled.
    	clearResults();
    	
    	// A and B bracket the current time in keyframe units: progress 0.5 gives 499 and 500.
    	int refPointA = (int) (progress * 1000 - 1);
        int refPointB = (int) (progress * 1000);

        // At progress 0, A would be -1, so the pair 0 and 1 is used instead.
        if (refPointA == -1) {
            // reference point A must be after time 0
            refPointA = 0;
            refPointB = 1;
        }

        TimeKeyList.Entry evalA = keyframes.getBefore(refPointA);
        TimeKeyList.Entry evalB = keyframes.getAfter(refPointB);

        if (evalA != null && evalB != null) {
            // Mode 0 holds the earlier keyframe's value and mode 1 interpolates. Other modes leave
            // the results null.
            if (animationRecord.bsM() == 0) {
                applyValue((ValueEvaluator) evalA.value, info, progress);
            } else if (animationRecord.bsM() == 1) {
                ValueEvaluator srcA = (ValueEvaluator) evalA.value;
                ValueEvaluator dstB = (ValueEvaluator) evalB.value;
                int span = dstB.keyTime - srcA.keyTime;
                float segmentProgress = span > 0 ? (progress * 1000 - srcA.keyTime) / span : 0;
                applyInterpolated(srcA, dstB, segmentProgress, info);
            } else if (animationRecord.bsM() == 2) {
                // formula mode is not supported
            }
        }
    }

	private void clearResults() {
		colorResult = null;
		floatResult = null;
		stringResult = null;
	}

	public ColorValue getColor() {
		return colorResult;
	}

	public Float getFloat() {
		return floatResult;
	}	
	
	public String getString() {
		return stringResult;
	}
	
    /**
     * Evaluates expression for a certain shape
     * (or just a plain value)
     */
    class ValueEvaluator {
    	/**
    	 * Evaluation expression for the variable value
    	 */
        String _value;
        
        /**
         * The value string in the expression format
         * (e.g. 0.95 * #ppt_w / 2).
         */
        String expression;
        
        /**
         * Result color for color animations
         */
        ArgbColor colorValue;
        
        /**
         * Keyframe time of this value (0..1000)
         */
        int keyTime;
        
        /**
         * Keyed by ShapeInfo.hashCode(), which depends only on the letter range, so each text
         * range keeps its own value.
         */
        @SuppressLint("UseSparseArrays")
		HashMap<Integer, Float> cache = new HashMap<Integer, Float>();
        
        /**
         * Sets the animation target value of color or expression.
         * 
         * @param _value
         * @param expression
         * @param info
         */
        private void setValue(String _value, String expression,
                ShapeInfo info) {
            this._value = _value;
            this.expression = expression;

            if (animationRecord.bsN() == 2){
                colorValue = ShapeAnimation.parseFirstColor(this._value);
            } else if (animationRecord.bsN() == 1){
            	// In text mode the letter range can still change, so evaluation waits until an
            	// update.
            	if (!info.textMode){
                    // evaluate once:
                    evaluateCached(info);                    
            	}
            }
        }

        /**
         * Sets the target value relative to the value specified by another evaluator,
         * using the expression "base value + by".
         * 
         * @param baseValueEvaluator Source value
         * @param by Addend
         * @param info Shape info
         */
        private void setFromBase(ValueEvaluator baseValueEvaluator,
                String by, ShapeInfo info) {
            if (animationRecord.bsN() == 2){
                colorValue = ShapeAnimation.parseFirstColor(by);
                colorValue.add(baseValueEvaluator.colorValue);
            } else if (animationRecord.bsN() == 1){
                // The result is a text expression: a start of "#ppt_w" with by "0.5" gives
                // "#ppt_w+0.5".
                _value = baseValueEvaluator._value + "+" + by;
                if (!info.textMode){
                	// evaluate once:
                	evaluateCached(info);
                }
            }
        }

        /**
         * Returns true if this evaluator has an expression specified
         * @return
         */
        public boolean hasExpression() {
            return expression != null && expression.length() != 0;
        }

        /**
         * Evaluates the expression held by this variable. The value is calculated
         * for the given shape in the info
         * @param info Current animation context
         * @param time Value of the "$" variable
         * @return Value of the expression evaluation
         */
        public float evaluateExpression(final ShapeInfo info, final float time){
            // Parses on every call and is not cached. A parse or evaluation failure gives 0.
            float result = 0;
            if (hasExpression()){
            	ExpressionTree tree;
                try {
                    tree = ExpressionTree.parse(expression);
                } catch (ExpressionParseException e){
                    Log.d("AnimateFunctionProcessor", "Unable to parse expression: " + _value + "\nMessage: " + e.getMessage());
                    return result;
                }

                ExpressionTree.VariableProvider properties = new ExpressionTree.VariableProvider() {
                    @Override
                    public boolean hasVariable(String name) {
                        // "$" is the time variable. Other names lose '#' before the property
                        // lookup.
                        return name.equals("$") ? true : TimingProperties.hasProperty(name.replace("#", ""));
                    }

                    @Override
                    public double getVariableValue(String name) {
                        // Properties read here must hold Float values, or the cast fails.
                        return name.equals("$") ? time : ((Float)TimingProperties.getProperty(name.replace("#", ""), info)).doubleValue();
                    }
                };

                try {
                    result = (float) tree.evaluate(properties);
                } catch (EvaluationException e) {
                    Log.d("AnimateFunctionProcessor", "Unable to evaluate expression: " + _value + "\nMessage: " + e.getMessage());
                }                            
            }
            return result;
        }

        /**
         * Evaluates the value for the given shape. Results are cached per shape.
         * 
         * @param info The context to evaluate the expression
         * @return The evaluated value
         */
        public float evaluateCached(final ShapeInfo info){
        	// Cached values are dropped on each change from running to stopped, so the next run
        	// reads fresh shape properties.
        	if (lastRunning && !running){
        		// reset cache
        		cache.clear();
        	}
        	
            Float result = cache.get(info.hashCode());
            if (result == null){
                ExpressionTree tree;

                try {
                    tree = ExpressionTree.parse(_value);
                } catch (ExpressionParseException e){
                    Log.d("AnimateFunctionProcessor", "Unable to parse expression: " + _value + "\nMessage: " + e.getMessage());
                    // Failures return 0 and are not cached, so they are retried on the next call.
                    return 0;
                }

                ExpressionTree.VariableProvider properties = new ExpressionTree.VariableProvider() {
                    @Override
                    public boolean hasVariable(String name) {
                        return TimingProperties.hasProperty(name.replace("#", ""));
                    }

                    @Override
                    public double getVariableValue(String name) {
                        return  ((Float)TimingProperties.getProperty(name.replace("#", ""), info)).doubleValue();
                    }
                };

                try {
                    result = (float) tree.evaluate(properties);
                } catch (EvaluationException e) {
                    Log.d("AnimateFunctionProcessor", "Unable to evaluate expression: " + _value + "\nMessage: " + e.getMessage());
                    return 0;
                }

                cache.put(info.hashCode(), result);
            }
            return result;
        }
    }
}
