/*
 * Holds one pagination of a layout under given text settings and margins: an ordered list of
 * Location entries, a paginated flag, its own row id and its layout's id. Settings and margins are
 * copied on construction, and the key derived from them names the pagination both in Layout's map
 * and in the database. Every method except getSettingsKey is synchronized on the instance, so one
 * thread can add locations while others read them. getLocations returns the live list itself.
 */
package com.fenlerel.msrmsdk.epub.layout;

import com.fenlerel.msrmsdk.DebugLog;
import com.fenlerel.msrmsdk.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class LayoutPagination implements Serializable {

    private static final long serialVersionUID = 1L;

    private long _id;

    private long _layoutId;
    private TextSettings _textSettings;
    private Margins _margins;
    /**
     * getLocationIndex binary-searches this list with LocationComparator, so entries must be in
     * that order; addLocation appends and does not sort.
     */
    private ArrayList<Location> _locations = new ArrayList<Location>();
    private boolean _paginated = false;

    /**
     * Takes copies, so later changes to the caller's objects cannot change this pagination's
     * settings key.
     */
    LayoutPagination(TextSettings textSettings, Margins margins) {
        _textSettings = new TextSettings(textSettings);
        _margins = new Margins(margins);
    }

    /**
     * Joins font name, font size, line spacing, alignment and the left, top, right and bottom
     * margins, each followed by "@". For example, a line spacing of 150 becomes 0x1.2cp7. Colors
     * and the page-number flag are left out, so settings that differ only in those map to the same
     * key.
     */
    public static String createSettingsKey(TextSettings spec, Margins margins) {
        StringBuilder sb = new StringBuilder();

        sb.append(spec.getFontName()) ;
        sb.append("@") ;

        sb.append(spec.getFontSize());
        sb.append("@");

        Integer lineSpacing = spec.getLineSpacing();
        // A null line spacing is appended as the text "null".
        if (lineSpacing == null) {
            sb.append(lineSpacing);
        } else {
            sb.append(Double.toHexString((double) lineSpacing));
        }
        sb.append("@");

        sb.append(spec.getTextAlignment());
        sb.append("@");

        sb.append(margins.getLeftMargin()).append("@");
        sb.append(margins.getTopMargin()).append("@") ;
        sb.append(margins.getRightMargin()).append("@") ;
        sb.append(margins.getBottomMargin()).append("@") ;

        return sb.toString() ;
    }

    protected synchronized void setId(long id) {
        _id = id;
    }

    protected synchronized void setLayoutId(long layoutId) {
        _layoutId = layoutId;
    }

    protected synchronized void setLocations(ArrayList<Location> locations) {
        _locations = locations;
    }

    public synchronized void addLocation(Location location) {
        _locations.add(location);
    }

    /**
     * For a null location or an empty list it returns -1. An exact match returns the last of a run
     * of equal entries. Otherwise it returns the entry just before the insertion point: with three
     * entries and loc falling between entries 1 and 2, binarySearch gives -3, the insertion point
     * is 2, and 1 is returned.
     */
    public synchronized int getLocationIndex(Location loc) {
        if (loc == null) {
            DebugLog.log("Location == null in getLocationIdx");
            return -1;
        }
        final int sz = _locations.size();
        int idx = Collections.binarySearch(_locations, loc, new Location.LocationComparator());
        if (idx >= 0) {

            // now take the last one of the equal locations
            for (; idx < sz - 1; ++idx)
                if (_locations.get(idx + 1).asDouble() != loc.asDouble())
                    break;

            if (idx <= sz - 1)
                return idx;

            return -1;

        }

        // Undoes binarySearch's -(insertionPoint) - 1 encoding.
        idx = (-idx) - 1;

        // if our actual idx <= 0 return -1
        // but if our actual index is == size, and size > 0 return sz - 1
        if (idx > 0) {
            // A loc past every entry maps to the last one: with 3 entries, -4 gives insertion
            // point 3 and index 2 is returned. Insertion point 0, before the first entry, falls
            // through to -1.
            if (idx == sz)
                return sz - 1;
            if (idx < sz)
                return idx - 1;
        }

        return -1;
    }

    public synchronized long getId() {
        return _id;
    }

    public synchronized int getLocationCount() {
        return _locations.size();
    }

    public synchronized boolean isPaginated() {
        return _paginated;
    }

    /**
     * Null when the list is empty.
     */
    public synchronized Location getLastLocation() {
        if (_locations.size() == 0)
            return null;
        return _locations.get(_locations.size() - 1);
    }

    public synchronized ArrayList<Location> getLocations() {
        return _locations;
    }

    public synchronized void markPaginated() {
        _paginated = true;
    }

    protected synchronized long getLayoutId() {
        return _layoutId;
    }

    /**
     * Null when the list is empty.
     */
    public synchronized Location getFirstLocation() {
        if (_locations.size() == 0)
            return null;
        return _locations.get(0);
    }

    /**
     * Rebuilt from the stored copies on each call, so it always matches the key used when the
     * pagination was stored.
     */
    public String getSettingsKey() {
        return LayoutPagination.createSettingsKey(_textSettings, _margins);
    }
}
