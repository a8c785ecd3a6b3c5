/*
 * Computes an animated property value from keyframes placed on a 0 to 1000 scale of progress. The
 * constructor loads them either from a value list or as a start and end pair at 0 and 1000. update
 * then finds the keyframes around the current progress and, depending on aNS(), takes the earlier
 * value or interpolates. aNT() selects the value kind at every step: 2 for color, 1 for float
 * expressions, anything else for plain strings. Each update clears all three results first, so
 * only the getter matching the record's kind can return non-null afterwards.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.annotation.SuppressLint;
import android.util.Log;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.exceptions.EvaluationException;
import com.fenlerel.office.exceptions.ExpressionParseException;
import com.fenlerel.office.powerpoint.timingtree.AbstractBehaviorNode.ShapeInfo;
import com.fenlerel.util.ColorVector;
import com.fenlerel.util.ExpressionTree;
import com.fenlerel.util.SortedKeyList;

import java.util.HashMap;
import java.util.List;

import org.apache.poi.hslf.record.TimeAnimateBehaviorAtom;
import org.apache.poi.hslf.record.TimeAnimateBehaviorContainer;
import org.apache.poi.hslf.record.TimeAnimationValueList;
import org.apache.poi.hslf.record.VariantAtom;

public class FunctionProcessor {
    /**
     * One keyframe: _value holds the raw string or float expression, colorValue the parsed color,
     * and valueFormula an optional expression in which $ stands for the interpolated value. cache
     * maps a ShapeInfo hash, which is its letter range, to the float already evaluated for it.
     */
    class KeyframeValue {
        String _value;
        ColorVector colorValue;
        String valueFormula;
        @SuppressLint("UseSparseArrays")
        HashMap<Integer, Float> cache = new HashMap<Integer, Float>();

        /**
         * Builds the end keyframe as the start plus the calc-mode value. Colors are added to the
         * start color, and floats become a sum expression, so a start of "#x" and a value of "0.5"
         * give "#x+0.5". String kinds set nothing here.
         */
        private void appendValue(KeyframeValue lastValue, String valueFormula, ShapeInfo sRange) {
            if (behaviorRecord.aNT() == 2) {
                colorValue = AbstractBehaviorNode.parseColorName(valueFormula);
                colorValue.add(lastValue.colorValue);
            } else if (behaviorRecord.aNT() == 1) {
                _value = lastValue._value + "+" + valueFormula;
                if (!sRange.isTextRange)
                    evaluate(sRange);
            }
        }

        private void setValues(String value, String formula, ShapeInfo shapeRange) {
            _value = value;
            valueFormula = formula;

            if (behaviorRecord.aNT() == 2) {
                colorValue = AbstractBehaviorNode.parseColorName(_value);
            } else if (behaviorRecord.aNT() == 1) {
                // Float values are evaluated at once for non-text ranges, which fills the cache.
                // For text ranges, evaluation waits until applyValue or interpolation needs it.
                if (!shapeRange.isTextRange)
                    evaluate(shapeRange);
            }
        }

        public boolean hasFormula() {
            return (valueFormula != null && valueFormula.length() != 0);
        }

        public float evaluate(final ShapeInfo sRange) {
            // The cache is dropped the first time update runs with initial false after an initial
            // pass, so values cached during a reset are not reused in playback.
            if (wasInitial && !initial) {
                cache.clear();
            }
            float ret = 0;
            Float value = cache.get(sRange.hashCode());

            if (value != null) {
                return value;
            }

            ExpressionTree tree;
            // Parse or evaluation errors log and return 0 without caching, so the next call tries
            // again.
            try {
                tree = ExpressionTree.parse(_value);
            } catch (ExpressionParseException e) {
                Log.d("AnimateFunctionProcessor", "Unable to parse expression: " + _value + "\n" + "Message: " + e.getMessage());
                return ret;
            }

            // Identifiers are looked up with every # removed, so "#x" and "x" name the same
            // PropertyRegistry property; its value must be a Float.
            ExpressionTree.VariableResolver listener = new ExpressionTree.VariableResolver() {

                @Override
                public boolean isVariable(String identifier) {
                    String mappedIdentifier = identifier.replace("#", "");
                    return PropertyRegistry.hasProperty(mappedIdentifier);

                }

                @Override
                public double getVariableValue(String identifier) {
                    String mappedIdentifier = identifier.replace("#", "");
                    return (Float) PropertyRegistry.getValue(mappedIdentifier, sRange);
                }
            };
            try {
                ret = (float) tree.evaluate(listener);
            } catch (EvaluationException e) {
                Log.d("AnimateFunctionProcessor", "Unable to evaluate expression: " + _value + "\n" + "Message: " + e.getMessage());
                return ret;
            }

            cache.put(sRange.hashCode(), ret);

            return ret;
        }

        /**
         * Returns 0 when there is no formula. Example from interpolateFloat: values 10 and 20 at
         * segment position 0.25 give 12.5 as $, so a formula "$*2" yields 25.
         */
        public float evaluateWithTime(final ShapeInfo sRange, final float time) {
            float ret = 0;
            if (hasFormula()) {
                ExpressionTree tree;
                try {
                    tree = ExpressionTree.parse(valueFormula);
                } catch (ExpressionParseException e) {
                    Log.d("AnimateFunctionProcessor", "Unable to parse expression: " + _value + "\n" + "Message: " + e.getMessage());
                    return ret;
                }

                // "$" stands for the interpolated value
                ExpressionTree.VariableResolver listener = new ExpressionTree.VariableResolver() {

                    @Override
                    public boolean isVariable(String identifier) {
                        if (identifier.equals("$"))
                            return true;
                        String mappedIdentifier = identifier.replace("#", "");
                        return PropertyRegistry.hasProperty(mappedIdentifier);
                    }

                    @Override
                    public double getVariableValue(String identifier) {
                        if (identifier.equals("$"))
                            return time;

                        String mappedIdentifier = identifier.replace("#", "");
                        return (Float) PropertyRegistry.getValue(mappedIdentifier, sRange);
                    }
                };
                try {
                    ret = (float) tree.evaluate(listener);
                } catch (EvaluationException e) {
                    Log.d("AnimateFunctionProcessor", "Unable to evaluate expression: " + _value + "\n" + "Message: " + e.getMessage());
                    return ret;
                }
            }

            return ret;
        }
    }

    private ArgbColor colorResult;
    private Float floatResult;
    private String stringResult;

    SortedKeyList<Integer, KeyframeValue> keyframes = new SortedKeyList<Integer, KeyframeValue>();
    private TimeAnimateBehaviorAtom behaviorRecord;
    /**
     * initial starts true; update copies the previous flag into wasInitial so evaluate can spot
     * the switch from reset to playback.
     */
    private boolean initial = true;
    private float position;
    private boolean wasInitial;

    public FunctionProcessor(TimeAnimateBehaviorContainer container, String propertyName, ShapeInfo shapeRange) {
        behaviorRecord = (TimeAnimateBehaviorAtom) container.getBehaviorAtom();
        if (container.getValueList() != null) {
            loadKeyframes(container.getValueList(), shapeRange);
        } else {

            KeyframeValue startValue = new KeyframeValue();
            // With no from value, a color property starts from its current color in
            // PropertyRegistry. Any other property starts from the expression "#" plus its name,
            // which evaluate resolves to the property's current value.
            if (container.getFromValue() == null) {
                if (PropertyRegistry.isColor(propertyName)) {
                    ArgbColor aColor = (ArgbColor) PropertyRegistry.getValue(propertyName, shapeRange);
                    startValue.colorValue = new ColorVector(aColor.getArgb());
                } else
                    startValue._value = "#" + propertyName;
            } else
                startValue.setValues(readValueString(container.getFromValue()), null, shapeRange);
            keyframes.put(0, startValue);

            KeyframeValue endValue = new KeyframeValue();
            if (container.getToValue() != null) {
                endValue.setValues(readValueString(container.getToValue()), null, shapeRange);
            } else {
                // With no to value, the end is the start plus the calc-mode value.
                endValue.appendValue(startValue, readValueString(container.getCalcModeValue()), shapeRange);
            }
            keyframes.put(1000, endValue);
        }

        // Keys are put in arrival order; sorting once here comes before any floorEntry or
        // ceilingEntry lookup in update.
        keyframes.sort();
    }

    private void clearResults() {
        colorResult = null;
        floatResult = null;
        stringResult = null;
    }

    private static String readValueString(VariantAtom valueAtom) {
        // Variant types 0 to 3 are turned into text with toString; any other type gives null.
        if (valueAtom.getType() == 0 ||
                valueAtom.getType() == 3 ||
                valueAtom.getType() == 1 ||
                valueAtom.getType() == 2) {
            return valueAtom.getValue().toString();
        }
        return null;
    }

    private void applyValue(KeyframeValue value, ShapeInfo sRange, float position) {
        if (behaviorRecord.aNT() == 2) {
            colorResult = value.colorValue.toArgbColor();
        } else if (behaviorRecord.aNT() == 1) {
            floatResult = value.evaluate(sRange);
        } else {
            stringResult = value._value;
        }
    }

    /**
     * Linear blend from value1 to value2, so a component going from 0 to 200 at position 0.25
     * gives 50.
     */
    private void interpolateColor(KeyframeValue value1, KeyframeValue value2, float position) {
        ColorVector lColor = value1.colorValue;
        ColorVector diff = value2.colorValue.subtract(lColor);
        diff.scale(position);
        colorResult = ColorVector.sum(lColor, diff).toArgbColor();
    }

    private void interpolateFloat(KeyframeValue value1, KeyframeValue value2, float position, ShapeInfo shapeRange) {
        float lFloat = value1.evaluate(shapeRange);
        float diff = value2.evaluate(shapeRange) - lFloat;
        // With a formula, the linear result is not returned directly but passed as $ into value1's
        // formula; value2's formula is not used.
        if (value1.hasFormula()) {
            float newTime = lFloat + diff * position;

            floatResult = value1.evaluateWithTime(shapeRange, newTime);
        } else
            floatResult = lFloat + diff * position;
    }

    private void interpolate(KeyframeValue value1, KeyframeValue value2, float position, ShapeInfo shapeRange) {
        if (behaviorRecord.aNT() == 2) {
            interpolateColor(value1, value2, position);
        } else if (behaviorRecord.aNT() == 1) {
            interpolateFloat(value1, value2, position, shapeRange);
        } else {
            applyValue(value1, shapeRange, position);
        }
    }

    public ArgbColor getColorResult() {
        return colorResult;
    }

    public Float getFloatResult() {
        return floatResult;
    }

    public String getStringResult() {
        return stringResult;
    }

    /**
     * Example: position 0.5 gives s 499 and e 500. With keyframes at 0, 400 and 1000 and position
     * 0.7, s is 699 and e is 700, previous is 400 and next is 1000, and the segment position is
     * (700 - 400) / 600 = 0.5.
     */
    public void update(boolean initial, float position, ShapeInfo shapeRange) {
        wasInitial = this.initial;
        this.initial = initial;
        this.position = position;
        clearResults();

        // Keyframe times are kept in thousandths of the progress
        int s = (int) (this.position * 1000.0f - 1.0f);
        int e = (int) (this.position * 1000.0f);
        // Position 0 is the only non-negative input that gives -1, since 0.0005 truncates to 0;
        // the window is then moved to 0 and 1.
        if (s == -1) {
            s = 0;
            e = 1;
        }

        SortedKeyList.Entry<Integer, KeyframeValue> previous = keyframes.floorEntry(s);
        SortedKeyList.Entry<Integer, KeyframeValue> next = keyframes.ceilingEntry(e);

        if (previous != null && next != null) {
            // aNS() 0 holds the earlier keyframe's value and 1 interpolates; any other value
            // leaves all results null.
            if (behaviorRecord.aNS() == 0) {
                applyValue(previous.value, shapeRange, this.position);
            } else if (behaviorRecord.aNS() == 1) {
                // The position within the segment from previous to next, not within the whole animation
                int span = next.key - previous.key;
                // span is 0 only when both lookups return the same key, and 0 is passed then
                // instead of dividing.
                interpolate(previous.value, next.value, span > 0 ? (this.position * 1000.0f - previous.key) / span : 0, shapeRange);
            } else if (behaviorRecord.aNS() == 2) {

            }
        }
    }

    private void loadKeyframes(TimeAnimationValueList tavl, ShapeInfo shapeRange) {
        List<TimeAnimationValueList.ValueEntry> entries = tavl.getEntries();

        for (int i = 0; i < entries.size(); i++) {
            TimeAnimationValueList.ValueEntry entry = entries.get(i);
            // getTimePromils() supplies the key on the same 0 to 1000 scale that update searches.
            int time = entry.getAtom().getTimePromils();

            KeyframeValue v = new KeyframeValue();
            String value = readValueString(entry.getValue());
            String formula = readValueString(entry.getFormula());

            v.setValues(value, formula, shapeRange);

            keyframes.put(time, v);
        }
    }
}
