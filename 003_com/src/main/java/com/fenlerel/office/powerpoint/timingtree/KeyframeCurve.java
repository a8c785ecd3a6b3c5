/*
 * Parses keyframes written as "x,y" pairs separated by semicolons, then maps a position in [0,1]
 * to a value by straight-line interpolation between the two keyframes around it.
 */
package com.fenlerel.office.powerpoint.timingtree;

public class KeyframeCurve {
	private float[] xValues;
	private float[] yValues;
	private int _size;

	/**
	 * An entry that does not split into exactly two parts is skipped and leaves its slot unused,
	 * so _size can be smaller than the array length; any parse failure empties the curve.
	 */
	public KeyframeCurve(String text) {
		try {
			String[] keyframes = text.split(";");
			xValues = new float[keyframes.length];
			yValues = new float[keyframes.length];
			for (String keyframe : keyframes) {
				String[] twoVals = keyframe.split(",");
				if (twoVals != null && twoVals.length == 2) {
					xValues[_size] = Float.parseFloat(twoVals[0]);
					yValues[_size] = Float.parseFloat(twoVals[1]);
					++_size;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			_size = 0;
			xValues = new float[0];
			yValues = new float[0];
		}
	}

	public float interpolate(float pos) {
		if (pos < 0 || pos > 1) {
			// abnormal state
			return pos;
		}

		if (_size <= 1) {
			// abnormal state
			return pos;
		}

		// The index follows the binary-search convention: a hit stores i, a miss stores
		// -(insertion point)-1, and the default means pos lies past every x. For keys
		// (0,0),(0.5,1),(1,0.5) and pos 0.75, the index is -3, so mu is 0.5 and the result is
		// 0.75.
		int index = -_size - 1;

		for (int i = 0; i < _size; ++i) {
			if (pos == xValues[i]) {
				index = i;
				break;
			}
			if (pos < xValues[i]) {
				index = -i - 1;
				break;
			}
		}

		if (index >= 0) {
			// specific point
			pos = yValues[index];
		} else {
			// interpolated value
			index = -index - 1;
			if (index == 0) {
				return yValues[0];
			}
			if (index >= _size) {
				return yValues[_size - 1];
			}
			float mu = (pos - xValues[index - 1])
					/ (xValues[index] - xValues[index - 1]);
			pos = yValues[index - 1]
					+ (yValues[index] - yValues[index - 1]) * mu;
		}

		return pos;
	}
}
