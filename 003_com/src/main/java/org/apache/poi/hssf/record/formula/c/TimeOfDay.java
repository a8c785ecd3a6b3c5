package org.apache.poi.hssf.record.formula.c;

/**
 * The time of day of a date serial: its fraction of a day, counted in whole seconds.
 */
public class TimeOfDay {

    private final int _secondsOfDay;

    /**
     * @param serial a date serial; only its fraction counts, rounded to the nearest second, so
     *               0.5 is 12:00:00
     */
    public TimeOfDay(double serial) {
        double fraction = serial - Math.floor(serial);
        _secondsOfDay = (int) (Math.round(fraction * 24 * 60 * 60) % (24 * 60 * 60));
    }

    /**
     * @return the second within the minute, 0 to 59
     */
    public int getSecond() {
        return _secondsOfDay % 60;
    }
}
