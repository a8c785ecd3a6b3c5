/*
 * Resolves the effective formatting of one paragraph at a time in a text document. A paragraph is
 * located by a character position and its run of paragraph properties is bound lazily. Each
 * property lookup falls through the paragraph's own values, the table style, the list level, the
 * paragraph style chain, the document defaults and the built-in defaults. On top of these lookups
 * it derives layout values: spacing collapsed between neighbouring paragraphs, indents shrunk to
 * fit an available width, merged tab stops and the distance to the next tab. Results are cached in
 * fields that loadParagraphAt, bindProperties, setAvailableWidth and clear invalidate, so a caller
 * loads a position first and then queries. A nested helper instance, sharing the same table
 * resolver, is bound to the neighbouring paragraph while spacing is collapsed.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.implementation.PropertiesHolder;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.util.ArrayList;
import java.util.Collections;

public class ParagraphPropertiesResolver extends StyleAwarePropertyLookup
{
    /**
     * The outer instance (forPreviousPara false) builds one helper for the neighbouring paragraph,
     * and the helper shares this table resolver. The helper gets no helper of its own, so its
     * spacing getters return raw values and the nesting stops at one level.
     */
    public ParagraphPropertiesResolver(boolean forPreviousPara, TablePropertyResolver tableState) {
        _tableState = tableState;
        if (!forPreviousPara)
            _previousParagraph = new ParagraphPropertiesResolver(true, tableState);
    }

    public ParagraphPropertiesResolver() {
        this(false, new TablePropertyResolver());
    }

    /**
     * Passing true yields a helper-style instance whose spacing getters skip collapsing.
     */
    public ParagraphPropertiesResolver(boolean forPreviousPara) {
        this(forPreviousPara, new TablePropertyResolver());
    }

    public void loadParagraph(DocumentModel model, DocumentModelCore textdoc, int p) {
        loadParagraphAt(model, textdoc, p, false);
    }

    /**
     * Moves to the paragraph run containing position p. When p is still inside the cached run of
     * the same document and model state, nothing is reloaded and fullRefresh can only be raised to
     * true, never lowered. Otherwise the caches are dropped and only the run bounds and holder are
     * found; the holder is bound on the first property query through rebindCurrent.
     */
    public void loadParagraphAt(DocumentModel model, DocumentModelCore textdoc, int p, boolean fullRefresh) {
        if (_rangeStart <= p && p <= _rangeEnd && _model == model && sectionId == _model.getStateId() && _document == textdoc) {
            if (fullRefresh)
                _fullRefresh = fullRefresh;
        } else {

            // Positions past the text are clamped to the last character, so a run is always found;
            // with p = 120 in a 100-character text the lookup uses 99.
            p = Math.min(p, textdoc.getTextLength() - 1);

            rightToLeft = false;
            rightToLeftResolved = false;
            keepLines = true;
            keepLinesResolved = false;

            tabs = null;

            this._document = textdoc;
            // This compares the old sectionId before it is updated below, so a model whose state
            // id changed drops the cursor and the sequential shortcut cannot reuse a stale
            // iterator.
            if (sectionId != model.getStateId())
                _cursor = null;
            _model = model;
            sectionId = _model.getStateId();

            _props = null;
            _styleResolved = false;
            _tableLevel = -1;

            _listResolved = false;

            rightToLeftResolved = false;

            _availableWidth = -1;
            _indentsValid = false;

            _fullRefresh = fullRefresh;

            if (sectionId != _model.getStateId())
                _cursor = null;

            // Sequential shortcut: when p is the first position after the cached run, the existing
            // cursor already sits before the next run, so its end and holder are read without a
            // new search. Example: after run 0..49, loading 50 sets the start to 50 and the end to
            // the cursor's next position.
            if (_cursor != null && p == _rangeEnd + 1) {
                _rangeStart = _rangeEnd + 1;
                _rangeEnd = _cursor.nextPosition();
                _holder = _cursor.next();
            } else {
                // Random access: a fresh iterator is created at p. Stepping back once and forward
                // again reads the previous run's end plus one as this run's start, or 0 when there
                // is no earlier run. This leaves the cursor positioned as the shortcut above
                // expects.
                _cursor = textdoc.getPropertiesIterator(p, ElementPropertiesType.paragraphProperties);
                if (_cursor.hasPrevious()) {
                    _cursor.previous();
                    _rangeStart = _cursor.nextPosition() + 1;
                    _cursor.next();
                } else
                    _rangeStart = 0;
                _rangeEnd = _cursor.nextPosition();
                _holder = _cursor.next();
            }

            sectionId = _model.getStateId();
        }
    }

    /**
     * Binds the holder located by loadParagraphAt; every getter that finds _props null calls this
     * first, which is what makes binding lazy.
     */
    private void rebindCurrent() {
        bindProperties(_holder, _rangeStart, _rangeEnd, _document, _model, _fullRefresh);
    }

    /**
     * Binds explicit properties and a range without any cursor search; this is how the helper
     * instance is bound to a neighbouring paragraph. It clears the style, list, direction and
     * keep-lines flags, positions the table resolver at rangeStart, then resolves the list id.
     * _props is set first so the lookups inside resolveListId do not trigger rebindCurrent again.
     */
    public void bindProperties(ElementProperties props, int rangeStart, int rangeEnd, DocumentModelCore document, DocumentModel model, boolean fullRefresh) {
        this._props = props;
        this._document = document;
        this._model = model;
        sectionId = _model.getStateId();
        _rangeStart = rangeStart;
        _rangeEnd = rangeEnd;

        _styleResolved = false;
        _tableLevel = -1;

        _listResolved = false;

        rightToLeftResolved = false;
        keepLinesResolved = false;

        loadTableState(fullRefresh);
        resolveListId();

        _indentsValid = false;
    }

    /**
     * Table state is looked up at the run start; _tableLevel is refreshed here because the shared
     * table resolver may have been moved by the helper instance.
     */
    private void loadTableState(boolean fullRefresh) {
        _tableState.updateForPosition(_model, _document, _rangeStart, fullRefresh);
        _tableLevel = _tableState.getTableLevel();
    }

    /**
     * Changing the width only invalidates the cached indents; -1, the value after loading or
     * clearing, is not above the threshold and so turns indent shrinking off.
     */
    public void setAvailableWidth(int availableWidth) {
        this._availableWidth = availableWidth;
        _indentsValid = false;
    }

    private void resolveListId() {
        int oldListId = _listId;
        // Setting -1 before the lookups keeps getProperty from consulting the list level of the
        // previous binding while the new list id and level are read.
        _listId = -1;
        IntProperty listProp = (IntProperty) getProperty2(209);
        int newListId = listProp != null ? listProp.getValue() : -1;


        // A negative id means the paragraph is not in a list; the flag is marked resolved so
        // getListInfo returns null without further work.
        if (newListId < 0) {
            _listResolved = true;
            _listLevel = -1;
        } else {
            int newLevel = 0;

            IntProperty levelProp = (IntProperty) getProperty2(210);
            if (levelProp != null)
                newLevel = levelProp.getValue();

            // A new or changed list id or level re-initialises the numbering through getListInfo;
            // an unchanged, already resolved list keeps its old id and numbering state.
            if (!_listResolved || oldListId != newListId || _listLevel != newLevel) {
                _listId = newListId;
                _listLevel = newLevel;
                _listResolved = false;

                getListInfo();
            } else
                _listId = oldListId;
        }
    }

    /**
     * Returns the list's own index property when the model's list properties carry it, and
     * otherwise falls back to the list id; -1 means no list.
     */
    public int getListIndex() {
        if (_props == null)
            rebindCurrent();
        if (_listId == -1)
            return -1;
        else {
            int listPos = _listId;
            ElementProperties lst = _model.getListProperties(_listId);
            int idx;

            if (lst == null || (idx = lst.getIntProperty(800, -1)) == -1)
                return listPos;
            else
                return idx;
        }
    }

    /**
     * Drops the binding and per-paragraph caches but keeps the merged tabs and the model.
     * _document becomes null, so the cached-range test in loadParagraphAt fails for any non-null
     * document.
     */
    public void clear() {
        //keep tabs
        _props = null;
        _document = null;
        _resolvedParaStyle = null;
        _styleResolved = false;
        sectionId = -1;

        // When this is the helper, clearing the shared table resolver also affects the outer
        // instance, which reloads it afterwards.
        _tableState.clear();
        if (_numberingState != null)
            _numberingState.clear();
        if (_listNumbering != null)
            _listNumbering.clear();

        _listResolved = false;

        _availableWidth = -1;
        _indentsValid = false;
        rightToLeftResolved = false;
        keepLinesResolved = false;

        _cursor = null;
    }

    /**
     * Space before, collapsed against the previous paragraph's space after when both lie in the
     * same table cell or both lie outside tables. Only the larger gap is kept: 240 before and 120
     * after returns 240, while 120 before and 240 after returns 0 because the previous paragraph
     * already supplies the gap. When both share a style, contextual spacing here removes the
     * space, and on the previous paragraph it subtracts that paragraph's space after, so 240 and
     * 120 yield 120.
     */
    public int getSpaceBefore() {
        int ret = 0;
        IntProperty res = (IntProperty) getProperty2(203);

        // The helper instance has no helper, so it reports the raw value.
        if (_previousParagraph == null) {
            ret = res.getValue();
        } else {
            boolean canCollapse;
            // The first paragraph of the text has nothing to collapse with.
            if (_rangeStart > 0)
                canCollapse = isSameCell(_rangeStart - 1);
            else
                canCollapse = false;
            ret = res.getValue();

            if (canCollapse) {
                // The helper is bound to the single position before this run, which lies in the
                // previous paragraph.
                ElementProperties _prev = _document.getPropertiesAt(_rangeStart - 1, ElementPropertiesType.paragraphProperties);
                _previousParagraph.bindProperties(_prev, _rangeStart - 1, _rangeStart - 1, _document, _model, false);
                int after = ((IntProperty) _previousParagraph.getProperty2(204)).getValue();
                if (ret <= after)
                    ret = 0;
                if (ret > 0 && getParagraphStyleId() == _previousParagraph.getParagraphStyleId()) {
                    if (isContextualSpacing())
                        ret = 0;
                    else if (_previousParagraph.isContextualSpacing())
                        ret -= after;
                }
                // Clearing the helper clears the shared table resolver too, so the table state is
                // reloaded for this paragraph's start.
                _previousParagraph.clear();
                loadTableState(false);
            }
        }

        return ret;
    }

    /**
     * Mirror of getSpaceBefore against the next paragraph's space before, but ties keep this side.
     * With 200 after and 200 before this returns 200, while the next paragraph's getSpaceBefore
     * returns 0, so the gap is counted once.
     */
    public int getSpaceAfter() {
        int ret = 0;
        IntProperty res = (IntProperty) getProperty2(204);

        if (_previousParagraph == null) {
            ret = res.getValue();
        } else {
            boolean canCollapse;
            int textLength = _document.getTextLength();
            // The last paragraph of the text has no following paragraph to collapse with.
            if (_rangeEnd < textLength - 1)
                canCollapse = isSameCell(_rangeEnd + 1);
            else
                canCollapse = false;
            ret = res.getValue();

            if (canCollapse) {
                // _prev here holds the following paragraph's properties, read at the position just
                // after this run.
                ElementProperties _prev = _document.getPropertiesAt(_rangeEnd + 1, ElementPropertiesType.paragraphProperties);
                _previousParagraph.bindProperties(_prev, _rangeEnd + 1, _rangeEnd + 1, _document, _model, false);
                int before = ((IntProperty) _previousParagraph.getProperty2(203)).getValue();
                if (ret < before)
                    ret = 0;
                if (ret > 0 && getParagraphStyleId() == _previousParagraph.getParagraphStyleId()) {
                    if (isContextualSpacing())
                        ret = 0;
                    else if (_previousParagraph.isContextualSpacing())
                        ret -= before;
                }
                _previousParagraph.clear();
                loadTableState(false);
            }
        }

        return ret;
    }

    public int getLineSpacing() {
        Property res = getProperty2(208);
        return ((IntProperty) res).getValue();
    }

    /**
     * Computes and caches all three indents together; loading, binding and setAvailableWidth clear
     * the cache.
     */
    private void computeIndents() {
        if (!_indentsValid) {
            Property temp = getProperty2(201);
            int firstLineIndent = ((IntProperty) temp).getValue();
            // Negative first-line and left indents are clamped to zero unless negative indents are
            // allowed.
            if (firstLineIndent < 0 && !_ignoreNegativeIndents)
                firstLineIndent = 0;

            temp = getProperty2(200);
            int leftIndent = ((IntProperty) temp).getValue();
            if (leftIndent < 0 && !_ignoreNegativeIndents)
                leftIndent = 0;

            temp = getProperty2(202);
            int rightIndent = ((IntProperty) temp).getValue();

            // The right indent may not be less than -leftIndent
            if (rightIndent < -leftIndent && !_ignoreNegativeIndents)
                rightIndent = -leftIndent;

            // Quarter units become whole units by an arithmetic shift, so 803 becomes 200 and -5
            // becomes -2, rounding toward negative infinity.
            if (_quarterUnits) {
                firstLineIndent >>= 2;
                leftIndent >>= 2;
                rightIndent >>= 2;
            }

            // Shrink the indents when they would leave too little room for the text
            if (_availableWidth > 320 && !_ignoreNegativeIndents) {
                int hangingIndent = _availableWidth / 3;
                if (hangingIndent < 320)
                    hangingIndent = 320;

                // With a positive right indent, the room kept for it is a quarter of the width;
                // otherwise it is the same third as above. Both are at least 320.
                int effectiveRightIndent = (rightIndent > 0) ? (_availableWidth >> 2) : hangingIndent;
                if (effectiveRightIndent < 320)
                    effectiveRightIndent = 320;

                int effectiveWidth = _availableWidth - leftIndent - firstLineIndent;
                int effectiveWidth1 = effectiveWidth - rightIndent;

                // A positive first-line indent is given up first, and both widths are recomputed
                // without it.
                if ((effectiveWidth < hangingIndent || effectiveWidth1 < effectiveRightIndent) && firstLineIndent > 0) {
                    firstLineIndent = 0;
                    effectiveWidth = _availableWidth - leftIndent;
                    effectiveWidth1 = effectiveWidth - rightIndent;
                }

                // Still too narrow: the left indent is cut so exactly the minimum remains, and a
                // negative right indent may not pull the text past the left margin.
                if (effectiveWidth < hangingIndent) {
                    leftIndent = _availableWidth - hangingIndent;
                    if (rightIndent > 0)
                        effectiveWidth1 = hangingIndent - rightIndent;
                    else if (leftIndent + rightIndent < 0)
                        rightIndent = -leftIndent;
                }
                // Finally the right indent is set so the room after it matches its minimum.
                if (effectiveWidth1 < effectiveRightIndent) {
                    rightIndent = _availableWidth - effectiveRightIndent - leftIndent;
                }
            }

            _firstLineIndent = firstLineIndent;
            _leftIndent = leftIndent;
            _rightIndent = rightIndent;

            _indentsValid = true;
        }
    }

    public int getLeftIndent() {
        computeIndents();
        return _leftIndent;
    }

    public int getFirstLineIndent() {
        computeIndents();
        return _firstLineIndent;
    }

    public int getRightIndent() {
        computeIndents();
        return _rightIndent;
    }

    public int getPageBreakBefore() {
        Property res = getProperty2(205);
        return ((IntProperty) res).getValue();
    }

    public int getWidowControl() {
        Property res = getProperty2(206);
        return ((IntProperty) res).getValue();
    }

    /**
     * Descriptor 0 holds the style id, the same descriptor resolveStyle reads; -1 when the
     * paragraph names no style.
     */
    public int getParagraphStyleId() {
        if (_props == null)
            rebindCurrent();

        return _props.getIntProperty(0, -1);
    }

    public int getListId() {
        if (_props == null)
            rebindCurrent();
        return _listId;
    }

    public int getListLevel() {
        if (_props == null)
            rebindCurrent();
        return _listLevel;
    }

    public boolean isContextualSpacing() {
        Property res = getProperty2(207);
        return ((BooleanProperty) res).getValue();
    }

    /**
     * Builds a map of the effective value of each requested descriptor, defaults included; a
     * descriptor found nowhere is passed on as null.
     */
    public HashMapElementProperties collectProperties(int[] props) {
        HashMapElementProperties ret = new HashMapElementProperties();
        for (int p : props)
            ret.putProperty(p, getProperty2(p));
        return ret;
    }

    /**
     * Effective value: the full getProperty chain, then the style collection's default paragraph
     * properties, then the built-in defaults; it can still return null.
     */
    private Property getProperty2(int descriptor) {
        if (_props == null)
            rebindCurrent();

        Property ret = getProperty(descriptor);
        if (ret == null) {
            ElementProperties defProps = _model.getStyles().getDefaultParagraphProperties();
            if (defProps != null)
                ret = defProps.getPropertyIfSet(descriptor);
            if (ret == null)
                ret = ParagraphProperties.defaultProperties.getPropertyIfSet(descriptor);
        }
        return ret;
    }

    /**
     * Lookup order without defaults: the paragraph's own properties, then the table style's
     * paragraph properties when inside a table, then the list level's properties, then the
     * paragraph style and whatever findParagraphProperty inherits through it.
     */
    @Override
    public Property getProperty(int descriptor) {
        if (_props == null)
            rebindCurrent();

        Property temp = _props.getPropertyIfSet(descriptor);
        if (temp == null && _tableLevel > 0)
            temp = _tableState.getParagraphStyleProperty(descriptor);
        if (temp == null) {
            resolveStyle();
            if (_listId != -1)
                temp = _listNumbering.getLevelProperty(descriptor);
            if (temp == null && _resolvedParaStyle != null)
                temp = findParagraphProperty(_resolvedParaStyle, descriptor);
        }

        return temp;
    }

    /**
     * Resolves the paragraph style once per binding: the explicitly named style, or the default
     * paragraph style when none is named; null when the model has no style collection.
     */
    private void resolveStyle() {
        if (!_styleResolved) {
            if (_props == null)
                rebindCurrent();

            IntProperty styleIdProperty = (IntProperty) _props.getPropertyIfSet(0);
            DocumentModel model = _model;
            if (model.getStyles() != null)
                _resolvedParaStyle = styleIdProperty != null ? model.getStyles().getStyle(styleIdProperty.getValue()) : model.getStyles().getDefaultParagraphStyle();
            else
                _resolvedParaStyle = null;
            _styleResolved = true;
        }
    }

    /**
     * -1 marks the level as not yet read; it is then read lazily from the document at the run
     * start.
     */
    private int getTableLevel() {
        if (_tableLevel == -1)
            _tableLevel = _document.getTableLevel(_rangeStart);
        return _tableLevel;
    }

    /**
     * Two positions count as the same cell when both are outside tables, or when they are at the
     * same table level and the document returns the identical cell properties object for both;
     * different levels never match.
     */
    private boolean isSameCell(int pos) {
        boolean ret = true;

        int curLevel = getTableLevel();
        int otherLevel = _document.getTableLevel(pos);

        if (curLevel != 0 || otherLevel != 0) {
            if (curLevel != otherLevel)
                ret = false;
            else
                ret = _document.getTablePropertiesAt(_rangeStart, curLevel, ElementPropertiesType.cellProperties) == _document.getTablePropertiesAt(pos, curLevel, ElementPropertiesType.cellProperties);
        }

        return ret;
    }

    public int getRangeStart() {
        return _rangeStart;
    }

    public int getRangeEnd() {
        return _rangeEnd;
    }

    /**
     * Distance from startOffset to the next tab stop, using the paragraph's merged stops and, past
     * them, the default tab interval.
     */
    public float measureNextTabStop(float startOffset, PageCanvas drawingContext) {
        if (_props == null)
            rebindCurrent();

        return computeTabDistance(startOffset, drawingContext, ParagraphProperties.defaultTabStop);
    }

    /**
     * Same walk, but with the default hanging indent as the interval between implicit stops.
     */
    public float measureDefaultTabStop(float startOffset, PageCanvas drawingContext) {
        if (_props == null)
            rebindCurrent();
        return computeTabDistance(startOffset, drawingContext, ParagraphProperties.defaultHangingIndent);
    }

    /**
     * Tabs of a style after inheritance: the base chain is walked to its root, whose starting tabs
     * come from the document default paragraph properties, and each style then merges its own tabs
     * over the inherited list.
     */
    private ArrayList<TabElement> collectTabs(Style style) {
        ArrayList<TabElement> tabs = null;
        if (style != null) {
            assert (style instanceof ParagraphStyle);
            if (style instanceof ParagraphStyle) {
                int basedOn = style.getBaseID();
                if (basedOn == -1) {
                    ElementProperties docProps = _model.getStyles().getDefaultParagraphProperties();
                    if (docProps != null) {
                        TabsProperty prop = (TabsProperty) docProps.getPropertyIfSet(221);
                        tabs = prop != null ? prop._elements : null;
                    }
                } else
                    tabs = collectTabs(_model.getStyles().getStyle(basedOn));

                ElementProperties props = ((ParagraphStyle) style).getParagraphProps();
                if (props != null) {
                    TabsProperty prop = (TabsProperty) props.getPropertyIfSet(221);
                    if (prop != null)
                        tabs = mergeTabs(tabs, prop._elements);
                }
            }
        }
        return tabs;
    }

    /**
     * Returns a new list without cleared stops (alignment 0), sorted by position; the input list
     * is not modified.
     */
    private ArrayList<TabElement> filterTabs(ArrayList<TabElement> tabs) {
        assert (tabs != null);

        ArrayList<TabElement> ret = new ArrayList<TabElement>();
        for (int i = 0, sz = tabs.size(); i < sz; i++) {
            TabElement ti = tabs.get(i);
            if (ti._alignment != 0)
                ret.add(ti);
        }
        Collections.sort(ret, TabElement.positionComparator);
        return ret;
    }

    /**
     * Merges newer tab stops over older ones: a newer stop replaces an older one at the same
     * position, and cleared stops in newer remove older ones. Example: older 720 and 1440, newer
     * cleared 1440 then 2160 gives 720 and 2160. Two null lists give an empty list, so a caller
     * always receives a list.
     */
    private ArrayList<TabElement> mergeTabs(ArrayList<TabElement> older, ArrayList<TabElement> newer) {
        ArrayList<TabElement> ret;

        if (newer == null && older == null)
            ret = new ArrayList<TabElement>();
        else if (newer == null)
            ret = filterTabs(older);
        else if (older == null)
            ret = filterTabs(newer);
        else {
            ret = filterTabs(older);
            // Only the leading run of cleared entries in newer removes stops; j is not reset
            // between them, so these entries are matched in ascending position.
            int i = 0;
            int sz = newer.size();
            int j = 0;
            // leading cleared tab stops remove the older ones at their position
            while (i < sz) {
                TabElement ti = newer.get(i);
                if (ti._alignment != 0)
                    break;
                while (j < ret.size() && ret.get(j)._position < ti._position)
                    j++;
                //remove old tab stop
                while (j < ret.size() && ret.get(j)._position == ti._position) {
                    ret.remove(j);
                }
                i++;
            }
            // j restarts for the inserts and moves past each inserted stop, so later entries of
            // newer are matched from there in ascending position; cleared entries after the first
            // set stop are skipped.
            j = 0;
            while (i < sz) {
                TabElement ti = newer.get(i);
                if (ti._alignment != 0) {
                    while (j < ret.size() && ret.get(j)._position < ti._position)
                        j++;
                    //remove old tab stop
                    while (j < ret.size() && ret.get(j)._position == ti._position) {
                        ret.remove(j);
                    }
                    ret.add(j, ti); //keep newer tab
                    j++;
                }
                i++;
            }
        }
        return ret;
    }

    /**
     * Merged tab stops for the paragraph, computed once and kept until loadParagraphAt resets
     * them: style tabs have the lowest priority, then the list level's tabs, then the paragraph's
     * own. _props must already be bound, which the public measuring methods ensure.
     */
    private ArrayList<TabElement> getTabs() {
        if (tabs == null) {
            TabsProperty tabProp = (TabsProperty) _props.getPropertyIfSet(221);
            ArrayList<TabElement> paragraphTabs = tabProp != null ? tabProp._elements : null;

            ArrayList<TabElement> numberingTab = null;
            if (getListInfo() != null) {
                tabProp = (TabsProperty) getListInfo().getLevelProperty(221);
                if (tabProp != null)
                    numberingTab = tabProp._elements;
            }

            ArrayList<TabElement> styleTab;
            resolveStyle();
            styleTab = collectTabs(_resolvedParaStyle);

            tabs = mergeTabs(styleTab, numberingTab); //tabs from style are lowest priority
            tabs = mergeTabs(tabs, paragraphTabs);

            Collections.sort(tabs, TabElement.positionComparator);
        }

        return tabs;
    }

    /**
     * Returns the distance in pixels from oldPos to the next stop. Without explicit stops it steps
     * through multiples of defaultTabStop until one lies beyond oldPos: if those convert to 48, 96
     * and 144 pixels and oldPos is 100, the result is 44.
     */
    private float computeTabDistance(float oldPos, PageCanvas drawingContext, int defaultTabStop) {
        ArrayList<TabElement> tabs = getTabs();
        float ret;
        if (tabs == null || tabs.size() <= 0) {
            int def = defaultTabStop;
            float tabPos;
            do {
                tabPos = drawingContext.tenthsToPixels(def);
                def += defaultTabStop;
            } while (oldPos >= tabPos);
            ret = tabPos - oldPos;
        } else {
            TabElement chosenTab;
            float tabPos = 0;
            int i = 0;
            int sz = tabs.size();
            // past the last tab stop continue with default tab stops
            do {
                // Explicit stops are scanned in order. Past the last one, implicit stops continue
                // at defaultTabStop intervals from the last stop's position, because tabPos keeps
                // its last value.
                if (i < sz) {
                    chosenTab = tabs.get(i);
                    tabPos = drawingContext.tenthsToPixels(chosenTab._position);
                } else {
                    chosenTab = null;
                    tabPos += drawingContext.tenthsToPixels(defaultTabStop);
                }
                i++;
            } while (oldPos >= tabPos);

            // The full delta is used only for an implicit stop or alignments 1 and 6, and only
            // when it is at least the converted default line spacing; every other case returns
            // that minimum.
            float delta = tabPos - oldPos;
            float minDelta = drawingContext.tenthsToPixels(ParagraphProperties.defaultLineSpacing);
            ret = minDelta;
            if ((chosenTab == null || chosenTab._alignment == 1 || chosenTab._alignment == 6) && !(delta < minDelta))
                ret = delta;
        }
        return ret;
    }

    /**
     * Lazily initialises the list-level properties for the bound paragraph; the numbering cursor
     * is placed at the run end, and both helper objects are reused across paragraphs. Returns null
     * when the paragraph is not in a list.
     */
    public ListLevelProperties getListInfo() {
        ListLevelProperties ret = null;
        if (_listResolved)
            ret = _listId != -1 ? _listNumbering : null;
        else {
            if (_props == null)
                rebindCurrent();

            _listResolved = true;
            int listId = getListId();
            if (listId != -1) {
                if (_numberingState == null)
                    _numberingState = new SpanPropertiesCursor();
                _numberingState.setPosition(_model, _document, _rangeEnd, false);

                if (_listNumbering == null)
                    _listNumbering = new ListLevelProperties();
                _listNumbering.initialize(_model, getListId(), getListLevel(), _numberingState);
                ret = _listNumbering;
            }
        }
        return ret;
    }

    @Override
    public Property getRawProperty(int descriptor) {
        return getProperty2(descriptor);
    }

    /**
     * Cached per binding; a missing property leaves the default of false.
     */
    public boolean isRightToLeft() {
        if (rightToLeftResolved)
            return rightToLeft;
        else {
            rightToLeftResolved = true;
            rightToLeft = false;
            BooleanProperty prop = (BooleanProperty) getProperty2(220);
            if (prop == null)
                return rightToLeft;
            else {
                rightToLeft = prop._value;
                return rightToLeft;
            }
        }
    }

    /**
     * Cached per binding; the effective value always overwrites the field's initial true.
     */
    public boolean isKeepLines() {
        if (keepLinesResolved)
            return keepLines;
        else {
            keepLinesResolved = true;
            keepLines = ((BooleanProperty) getProperty2(225))._value;
            return keepLines;
        }
    }

    public DocumentModelCore getTextDocument() {
        return _document;
    }

    /**
     * The new flags take effect the next time the indents are computed, since the indent cache is
     * not cleared here.
     */
    public void setIndentFlags(boolean ignoreNegativeIndents, boolean quarterUnits) {
        this._ignoreNegativeIndents = ignoreNegativeIndents;
        this._quarterUnits = quarterUnits;
    }

    public ElementProperties getProperties() {
        if (_props == null)
            rebindCurrent();
        return _props;
    }

    private ElementProperties _props;

    private DocumentModelCore _document;

    /**
     * Model state id captured at binding, compared with the model to decide whether the cached run
     * and cursor are still usable.
     */
    private int sectionId = -1;

    /**
     * Iterator over paragraph property runs, left just past the current run so that next() yields
     * the following run.
     */
    private ElementsTreeIterator<PropertiesHolder> _cursor;

    private Style _resolvedParaStyle;
    private boolean _styleResolved = false;

    private TablePropertyResolver _tableState;
    private int _tableLevel = -1;

    private boolean _listResolved;
    /**
     * -1 when the paragraph is not in a list.
     */
    private int _listId;
    private int _listLevel;

    private ListLevelProperties _listNumbering;
    private SpanPropertiesCursor _numberingState = null;

    /**
     * Properties of the located run, bound lazily by rebindCurrent.
     */
    private PropertiesHolder _holder;

    private boolean rightToLeft = false;
    private boolean rightToLeftResolved = false;
    private boolean keepLines = true;
    private boolean keepLinesResolved = false;

    /**
     * Inclusive character range of the current run; the next run starts at _rangeEnd + 1.
     */
    private int _rangeStart;
    private int _rangeEnd;

    /**
     * -1 until set, which disables indent shrinking.
     */
    private int _availableWidth;

    private boolean _indentsValid;
    private int _firstLineIndent;
    private int _leftIndent;
    private int _rightIndent;
    private boolean _ignoreNegativeIndents = false;
    /**
     * Indents are read in quarter units by default.
     */
    private boolean _quarterUnits = true;

    /**
     * Merged tab stops, null until getTabs computes them.
     */
    ArrayList<TabElement> tabs;

    /**
     * Helper bound to a neighbouring paragraph during spacing collapse; null in the helper itself.
     */
    private ParagraphPropertiesResolver _previousParagraph;

    /**
     * Passed to the table resolver when the run is bound.
     */
    private boolean _fullRefresh;
}
