/*
 * Counts how many data values fall into each bin of a bin vector and returns one slot more than
 * there are numeric bins. computeFrequency counts the numeric bins, collects them with their
 * original positions and sorts them by value. For each numeric data value it binary-searches for
 * the first bin whose value is not smaller and credits the slot at that bin's original position.
 * Values above every bin go to the final slot.
 */
package org.apache.poi.hssf.record.formula.c;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Frequency implements Function {
	/**
	 * Pairs a bin's value with its position in the bins vector, so a count can be placed back in
	 * input order after the sort.
	 */
	private static class IndexedValue {
		int index;
		double value;
	
        IndexedValue(int index, double value) {
        	this.index = index;
        	this.value = value;
        }
        
	}
	
	/**
	 * Returns the first index whose value is not less than newValue, or data.length when every
	 * value is smaller; data must be sorted ascending and must not be empty. For values 1, 3, 5, a
	 * search for 3 gives 1 and a search for 6 gives 3.
	 */
	private static int findInsertionIndex(IndexedValue[] data, final double newValue) {
		int low = 0;
        int high = data.length - 1;
 
        while(low != high) {
            int mid = (low + high) / 2;
            if(data[mid].value < newValue) {
                low = mid + 1;
            }
            else {
            	high = mid;
            }
        }
        
        // When inner most branch is reached low = high
        if( data[high].value < newValue) {
        	return high + 1;
        }

       	return high;
	}
	
	private static IndexedValue[] collectNumericPairs(ValueVector values,  int countNumeric ) throws EvaluationException {
		IndexedValue[] result = new IndexedValue[countNumeric];
		
		int pairIndex = 0;
		int valuesLength = values.getLength();
		for (int i = 0; i != valuesLength; i++) {
			double container = values.getDouble(i);
			
			if (Double.isNaN(container)) {
				continue;
			}
			IndexedValue data = new IndexedValue(i, container);
			result[pairIndex] = data;
			pairIndex++;
		}
		// A lone non-numeric bin yields no pair, so a negative-infinity bin at position 0 fills
		// the slot; any finite data value then lands in the final slot.
		if( result.length > 0 && result[0] == null ) {
			result[0] = new IndexedValue(0, Double.NEGATIVE_INFINITY);
		}
		return result;
	}
	
	public static org.apache.poi.hssf.record.formula.eval.x[] computeFrequency(ValueVector data, ValueVector bins) throws EvaluationException {
		final int binCount = countNumericValues(bins);
		
		IndexedValue[] sortedIndexedData = collectNumericPairs(bins, binCount);
		
		// Arrays.sort on objects is stable, so among equal bin values the earlier position stays
		// first and, because the search returns the first match, that bin receives the data
		// values. NaN bins are skipped earlier, so they never reach the comparator.
		Arrays.sort(sortedIndexedData, new Comparator() {
			public int compareValues(IndexedValue o1, IndexedValue o2) {

				if (o1.value < o2.value) {
					return -1;
				}
				if (o1.value > o2.value) {
					return 1;
				}
				
				return 0;
            }	
			@Override
			public int compare(Object o1, Object o2) {
				return compareValues((IndexedValue)o1, (IndexedValue)o2);
			}
		});

		org.apache.poi.hssf.record.formula.eval.x[] countContainer = new org.apache.poi.hssf.record.formula.eval.x[binCount + 1];
		for (int i = 0; i != countContainer.length; i++) {
			countContainer[i] = new org.apache.poi.hssf.record.formula.eval.x(0.0);
		}

		int dataLength = data.getLength();
		for (int i = 0; i != dataLength; i++) {
			double value = data.getDouble(i);
			
			if (Double.isNaN(value)) {
			    continue;
			}
			
			// With no numeric bins the search is skipped, and index 0 equals binCount, so every
			// value goes to the single slot.
			int index = binCount == 0 ? 0 : findInsertionIndex(sortedIndexedData, value);
			if (index < 0) {
				index = -index -1;
			}
			if( index == binCount ) {
        		countContainer[binCount].H(countContainer[binCount].bhi() + 1);
        		continue;
        	}
			int indexedIndex = sortedIndexedData[index].index;
			countContainer[indexedIndex].H(countContainer[indexedIndex].bhi() + 1);
        }
		
		return countContainer;
	}
	
	private static int countNumericValues(ValueVector values) throws EvaluationException {
		int binCount = values.getLength();

		// a single bin is always counted, even when it is not numeric
		if (binCount == 1) return binCount;
		
		int valuesLength = binCount;
		for (int i = 0; i != valuesLength; i++) {
			double container = values.getDouble(i);
			if (Double.isNaN(container)) {
				--binCount;
			}
		}
		
		return binCount;
	}
	
	@Override
	public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
		org.apache.poi.hssf.record.formula.eval.k result;
		try {
			ValueVector data;
			ValueVector bins;
			
			if (args.length < 2) {
				return org.apache.poi.hssf.record.formula.eval.j.NA;
			}
			if (args.length > 2) {
				return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
			}
			
			data = OperandResolver.a(args[0], false, false, false, false);

			bins = OperandResolver.a(args[1], false, false, false, false);
			
			org.apache.poi.hssf.record.formula.eval.x[] frequencyVector = computeFrequency(data, bins);

			result = new org.apache.poi.hssf.record.formula.eval.d(frequencyVector);
		} catch (EvaluationException e) {
			result = e.bhm();
		} catch (OutOfMemoryError | StackOverflowError e) {
			result = org.apache.poi.hssf.record.formula.eval.ak.eBS;
		} catch (Throwable e) {
			result = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
		}

		return result;
	}
}
