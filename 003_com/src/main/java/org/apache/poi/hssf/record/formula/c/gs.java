/*
 * Static helpers over double arrays: k-th largest, k-th smallest, mean absolute deviation, sample
 * standard deviation, median and sum of squared deviations. The order helpers sort the caller's
 * array in place. Most of them return NaN for null or out-of-range input.
 */
package org.apache.poi.hssf.record.formula.c;

import java.util.Arrays;

/**
 * Contains some math methods
 * 
 */
public final class gs {
    /**
     * Returns the k-th largest value, counting k from 1. For {5,1,3} and k = 2, the sorted array
     * is {1,3,5} and index 3 - 1 - 1 = 1 gives 3.
     */
    public static double a(double data[], int k) {
        double result = Double.NaN;

        k  = k - 1;
        if ((data != null) && (data.length > k) && (k >= 0)) {
            Arrays.sort(data);

            result = data[data.length - k - 1];
        }

        return result;
    }

    /**
     * Returns the k-th smallest value, counting k from 1. For {5,1,3} and k = 2 it returns data[1]
     * = 3.
     */
    public static double b(double data[], int k) {
        double result = Double.NaN;

        if ((data != null) && (data.length > k-1) && (k-1 >= 0)) {
            Arrays.sort(data);

            result = data[k-1];
        }

        return result;
    }

    /**
     * Mean absolute deviation: for {1,3} the mean is 2 and the result is 1. An empty array gives
     * 0/0, which is NaN.
     */
    public static double h(double data[]) {
        // Compute the mean of the data set
        double sum = 0;
        double mean = 0;
        int n = data.length;

        for (double value : data) {
            sum += value;
        }

        mean = sum / n;

        // Compute the deviations
        sum = 0;

        for (double value : data) {
            sum += Math.abs(value - mean);
        }

        return sum / n;
    }

    public static double i(double data[]) {
        if ((data == null) || (data.length <= 1)) {
            return Double.NaN;
        } else {
            double devsq = gs.k(data);
            // Divides by n - 1: for {2,4}, devsq is 2 and the result is sqrt(2), about 1.414.
            double result = Math.sqrt(devsq / (data.length - 1));

            return result;
        }
    }

    public static double j(double data[]) {
        double result = Double.NaN;

        if ((data != null) && (data.length >= 1)) {
            int n = data.length;

            Arrays.sort(data);

            // For {1,3,5,7} the two middle entries, 3 and 5, average to 4.
            if (n % 2 == 0) {
                result = (data[n / 2] + data[n / 2 - 1]) / 2;
            } else {
                result = data[ (n / 2)];
            }
        }

        return result;
    }

    public static double k(double data[]) {
        double result = Double.NaN;

        if ((data != null) && (data.length >= 1)) {
            int n = data.length;

            double sum = 0;

            for (int i = 0; i < n; i++) {
                sum += data[i];
            }

            double mean = sum / n;

            result = 0;

            for (int i = 0; i < n; i++) {
                result += (data[i] - mean) * (data[i] - mean);
            }

            if (n == 1) {
                result = 0;
            }
        }

        return result;
    }
}
