/*
 * Keeps one page geometry for a book (width, height, dpi and layout type) and caches its
 * paginations in memory, keyed by the string from LayoutPagination.createSettingsKey. obtain asks
 * LayoutDatabase for a matching row and inserts a new one if there is none, so the returned Layout
 * has its row id set either way. getPagination checks the map first, then the database under that
 * id, and caches any hit. createPagination inserts and caches a new pagination and makes it
 * current. selectPagination makes an existing one current.
 */
package com.fenlerel.msrmsdk.epub.layout;

import java.io.Serializable;
import java.util.HashMap;

/*
 * Represents a book layout with a set resolution and layout type.
 * It also holds the paginations for different text settings and margins.
 */
public class Layout implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Row id in book_layout, set through setId by findLayout or insertLayout; it is 0 until then,
     * and paginations are stored and found under it.
     */
    private long _id;

    private final double _width;
    private final double _height;
    private final double _dpi;
    private final LayoutType _layoutType;
    /**
     * Transient, so it is null after deserialization; database() falls back to the singleton in
     * that case.
     */
    private final transient LayoutDatabase layoutDatabase;

    /**
     * Paginations whose settings produce the same key string share one entry, so colors and the
     * page-number flag do not tell them apart.
     */
    private final HashMap<String, LayoutPagination> _layoutPaginations = new HashMap<String, LayoutPagination>();
    private LayoutPagination _currentLayoutPagination;

    public Layout(double width, double height, double dpi, LayoutType layoutType) {
        _width = width;
        _height = height;
        _dpi = dpi;
        _layoutType = layoutType;
        layoutDatabase = LayoutDatabase.getInstance();
    }

    /**
     * getInstance throws a RuntimeException if the database is not initialized, so this call does
     * too.
     */
    private LayoutDatabase database() {
        return layoutDatabase != null ? layoutDatabase : LayoutDatabase.getInstance();
    }

    public static Layout obtain(long bookDescId, LayoutType layoutType, PageMetrics spec) {
        LayoutDatabase layoutLayoutDatabase = LayoutDatabase.getInstance();
        // findLayout compares the doubles exactly and returns null unless exactly one row matches,
        // in which case a new row is inserted here.
        Layout layout = layoutLayoutDatabase.findLayout(bookDescId, spec.getWidth(), spec.getHeight(), spec.getDpi(), layoutType);
        if(layout == null) {
            layout = new Layout(spec.getWidth(), spec.getHeight(), spec.getDpi(), layoutType);
            layoutLayoutDatabase.insertLayout(bookDescId, layout);
        }

        return layout;
    }

    private LayoutPagination findPagination(TextSettings textSettings, Margins margins) {
        return _layoutPaginations.get(LayoutPagination.createSettingsKey(textSettings, margins));
    }

    /**
     * Returns null when neither the map nor the database has the pagination; a database hit is
     * cached, so later calls skip the query.
     */
    public LayoutPagination getPagination(TextSettings spec, Margins margins) {
        LayoutPagination pagination = findPagination(spec, margins);
        if(pagination == null) {
            pagination = database().findPagination(_id, spec, margins);
            if(pagination != null)
                putPagination(spec, margins, pagination);
        }

        return pagination;
    }

    public void putPagination(TextSettings textSettings, Margins margins, LayoutPagination layoutPagination) {
        _layoutPaginations.put(LayoutPagination.createSettingsKey(textSettings, margins), layoutPagination);
    }

    public LayoutPagination createPagination(TextSettings textSettings, Margins margins) {
        // Runs only with assertions enabled, and even then it queries the database and caches any
        // pagination it finds.
        assert getPagination(textSettings, margins) == null;
        LayoutPagination layoutPagination = new LayoutPagination(textSettings, margins);
        layoutPagination.setLayoutId(_id);

        // Inserting first gives the pagination its row id before it is cached and returned.
        database().insertPagination(layoutPagination);
        putPagination(textSettings, margins, layoutPagination);
        _currentLayoutPagination = layoutPagination;
        return layoutPagination;
    }

    public void selectPagination(TextSettings spec, Margins margins) {
        _currentLayoutPagination = getPagination(spec, margins);
        // With assertions disabled, a missing pagination leaves the current pagination null.
        assert(_currentLayoutPagination != null);
    }

    void setId(long id) {
        _id = id;
    }

    public double getHeight() {
        return _height;
    }

    public double getWidth() {
        return _width;
    }

    public double getDpi() {
        return _dpi;
    }

    public LayoutType getLayoutType() {
        return _layoutType;
    }

    public LayoutPagination getCurrentPagination() {
        return _currentLayoutPagination;
    }
}
