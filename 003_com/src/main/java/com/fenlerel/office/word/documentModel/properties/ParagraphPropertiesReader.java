/*
 * Resolves the formatting of one run of paragraphs that share a properties holder in an element
 * range sink, so that layout can ask for indents, spacing, tab offsets, list data and flags.
 * updateWithRefresh finds the paragraph range through a properties iterator and resets every
 * cache. Properties then load lazily on the first getter, and load also prepares the table-cell
 * resolver and the list levels. Each property lookup falls back through the paragraph's own
 * properties, table-cell properties, list-level properties, the style chain, the document defaults
 * and the built-in defaults. Spacing before and after is collapsed against the adjacent paragraph
 * in the same cell, using a second reader that shares this reader's table resolver.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.implementation.PropertiesHolder;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Instances are reused across paragraphs: update keeps cached results while the requested
 * paragraph stays inside the current range, and it rebuilds them otherwise.
 */
public class ParagraphPropertiesReader
  extends AbstractStyleResolver
{
  /**
   * Compared by identity in updateWithRefresh to decide whether the cached range still applies.
   */
  private ElementRangeSink _document;
  /**
   * The -1 value means the paragraph is not in a list. Only updateListId sets it.
   */
  private int _listId;
  private ElementProperties _props;
  /**
   * The -1 value means nothing is loaded. Otherwise it holds the model version seen at load, so
   * any edit to the model forces a reload.
   */
  private int documentVersion = -1;
  private boolean styleResolved = false;
  /**
   * The -1 value means not yet known. getTableLevel and loadTableLevel fill it in.
   */
  private int _tableLevel = -1;
  /**
   * Cache of the merged and sorted tab stops. It is null until getTabStops builds it, and
   * updateWithRefresh resets it.
   */
  ArrayList<TabElement> tabStops;
  /**
   * Run-properties resolver for list-level lookups. It is created on first use and reused
   * afterwards.
   */
  private RunPropertiesResolver listState = null;
  private boolean rightToLeft = false;
  /**
   * Each lazily resolved flag has a companion boolean that records whether its value is already
   * cached.
   */
  private boolean rightToLeftResolved = false;
  private boolean widowControl = true;
  private boolean widowControlResolved = false;
  /**
   * When true, computeIndents keeps the raw indent values and skips every clamp.
   */
  private boolean ignoreLimits = false;
  
  /**
   * The main reader, which owns a neighbour reader for the spacing comparisons.
   */
  public ParagraphPropertiesReader()
  {
    this(false, new TableStylePropertyResolver());
  }
  
  public ParagraphPropertiesReader(boolean isNeighbourReader)
  {
    this(isNeighbourReader, new TableStylePropertyResolver());
  }
  
  /**
   * Only a non-neighbour reader creates a neighbour. A neighbour's previousParagraph stays null,
   * so its spacing getters return raw values and never recurse. Both readers share the same table
   * resolver.
   */
  public ParagraphPropertiesReader(boolean isNeighbourReader, TableStylePropertyResolver tableResolver)
  {
    this.tableProperties = tableResolver;
    if (!isNeighbourReader) {
      this.previousParagraph = new ParagraphPropertiesReader(true, tableResolver);
    }
  }
  
  /**
   * Returns the pixel distance from position to the next tab stop. Explicit tab positions and the
   * interval are in tenths and are converted through the canvas. Without explicit tabs, stops fall
   * at multiples of interval. For example, with a one-to-one conversion, an interval of 100 and a
   * position of 250, the loop tries 100, 200 and 300, so the result is 50.
   */
  private float computeTabStop(float position, DrawingCanvas canvas, int interval)
  {
    int defaultStop = 0;
    ArrayList<TabElement> tabs = getTabStops();
    float offset;
    if ((tabs != null) && (tabs.size() > 0))
    {
      int count = tabs.size();
      int index = 0;
      float stop = 0.0F;
      TabElement tab;
      // Past the last explicit tab, further stops follow at the default interval.
      do
      {
        if (index < count)
        {
          tab = tabs.get(index);
          stop = canvas.tenthsToPixels(tab._position);
        }
        else
        {
          tab = null;
          stop += canvas.tenthsToPixels(interval);
        }
        index++;
      } while (position >= stop);
      float distance = stop - position;
      // This converted default is the result for explicit tabs with any alignment other than 1 or
      // 6. For a tab past the explicit list, or with alignment 1 or 6, the real distance replaces
      // it unless the distance is smaller.
      offset = canvas.tenthsToPixels(ParagraphProperties.defaultLineSpacing);
      if (((tab == null) || (tab._alignment == 1) || (tab._alignment == 6)) && !(distance < offset)) {
        offset = distance;
      }
    }
    else
    {
      float stop;
      do
      {
        defaultStop += interval;
        stop = canvas.tenthsToPixels(defaultStop);
      } while (position >= stop);
      offset = stop - position;
    }
    return offset;
  }
  
  /**
   * Overlays overrideTabs on baseTabs and always returns a new list. When both inputs are null the
   * result is empty. When only one is present, that list is copied, which drops its alignment-0
   * entries. Otherwise, leading alignment-0 entries remove inherited stops at their positions, and
   * later non-zero entries replace or insert stops in position order.
   */
  private ArrayList<TabElement> mergeTabStops(ArrayList<TabElement> baseTabs, ArrayList<TabElement> overrideTabs)
  {
    ArrayList<TabElement> result;
    if ((overrideTabs == null) && (baseTabs == null))
    {
      result = new ArrayList<>();
    }
    else if (overrideTabs == null)
    {
      result = copyTabStops(baseTabs);
    }
    else
    {
      if (baseTabs != null)
      {
        result = copyTabStops(baseTabs);
        int count = overrideTabs.size();
        int i = 0;
        // The cursors k and j only move forward, so override entries must come in ascending
        // position order to land in the right place.
        int k = 0;
        // Leading entries with alignment 0 clear the inherited tabs at their position.
        for (; i < count; i++)
        {
          TabElement tab = overrideTabs.get(i);
          if (tab._alignment != 0) {
            break;
          }
          // Skip the smaller positions, then remove every inherited stop at exactly this position,
          // including any duplicates.
          for (; (k < result.size()) && (result.get(k)._position < tab._position); k++) {}
          while ((k < result.size()) && (result.get(k)._position == tab._position)) {
            result.remove(k);
          }
        }
        int j = 0;
        // Any alignment-0 entry after the first non-zero one is skipped rather than applied as a
        // clear.
        for (; i < count; i++)
        {
          TabElement tab = overrideTabs.get(i);
          if (tab._alignment != 0)
          {
            for (; (j < result.size()) && (result.get(j)._position < tab._position); j++) {}
            while ((j < result.size()) && (result.get(j)._position == tab._position)) {
              result.remove(j);
            }
            // For example, with base stops at 100, 200 and 300 and an override of clear 200
            // followed by a tab at 250, the clear leaves 100 and 300, and 250 is inserted between
            // them. Stepping j past the insert makes the next override entry scan on from it.
            result.add(j, tab);
            j++;
          }
        }
        return result;
      }
      // With no base list there is nothing to clear, and the copy drops the override's alignment-0
      // entries.
      result = copyTabStops(overrideTabs);
    }
    return result;
  }
  
  /**
   * Called lazily by the getters whenever _props is null, which happens after updateWithRefresh
   * resets the state. It loads the current holder and range through load.
   */
  private void applyProperties()
  {
    load(this.propertiesHolder, this.startParagraph, this.endParagraph, this._document, this.model, this.forceRefresh);
  }
  
  /**
   * Reads the list id (209) and level (210) through the resolution chain. A negative or missing id
   * marks the list as absent, and setting listDirty makes getListLevels return null straight away.
   * Otherwise the id and level are stored, and getListLevels attaches the level properties.
   */
  private void updateListId()
  {
    int previousListId = this._listId;
    // The id is cleared before the lookups so that getProperty does not consult the previous
    // list's level properties while it reads the new id.
    this._listId = -1;
    IntProperty listIdProperty = (IntProperty)getResolvedProperty(209);
    int listId;
    if (listIdProperty != null) {
      listId = listIdProperty.getValue();
    } else {
      listId = -1;
    }
    if (listId < 0)
    {
      this.listDirty = true;
      this.listLevel = -1;
    }
    else
    {
      IntProperty levelProperty = (IntProperty)getResolvedProperty(210);
      int level;
      if (levelProperty != null) {
        level = levelProperty.getValue();
      } else {
        level = 0;
      }
      if ((this.listDirty) && (previousListId == listId) && (this.listLevel == level))
      {
        this._listId = previousListId;
      }
      else
      {
        this._listId = listId;
        this.listLevel = level;
        this.listDirty = false;
        getListLevels();
      }
    }
  }
  
  /**
   * Resolves the first-line (201), left (200) and hanging (202) indents once, then caches them.
   * Negative values are clamped, and hanging is kept at -left or more, so left plus hanging never
   * goes negative. The narrow-page block runs only after setPageWidth, because updateWithRefresh
   * sets pageWidth to -1.
   */
  private void computeIndents()
  {
    int minLineWidth = 320;
    if (!this.indentsResolved)
    {
      int first = ((IntProperty)getResolvedProperty(201)).getValue();
      if ((first < 0) && (!this.ignoreLimits)) {
        first = 0;
      }
      int left = ((IntProperty)getResolvedProperty(200)).getValue();
      if ((left < 0) && (!this.ignoreLimits)) {
        left = 0;
      }
      int hanging = ((IntProperty)getResolvedProperty(202)).getValue();
      if ((hanging < -left) && (!this.ignoreLimits)) {
        hanging = -left;
      }
      // Shrink the indents so that some text width remains on narrow pages.
      if ((this.pageWidth > 320) && (!this.ignoreLimits))
      {
        int minTextWidth = this.pageWidth / 3;
        if (minTextWidth < 320) {
          minTextWidth = 320;
        }
        int candidate;
        if (hanging > 0) {
          // A positive hanging indent uses a quarter of the page as the line-width floor. Either
          // candidate applies only if it is at least 320.
          candidate = this.pageWidth >> 2;
        } else {
          candidate = minTextWidth;
        }
        if (candidate >= 320) {
          minLineWidth = candidate;
        }
        int textWidth = this.pageWidth - left - first;
        int lineWidth = textWidth - hanging;
        if (((textWidth < minTextWidth) || (lineWidth < minLineWidth)) && (first > 0))
        {
          textWidth = this.pageWidth - left;
          first = 0;
          lineWidth = textWidth - hanging;
        }
        if (textWidth < minTextWidth)
        {
          left = this.pageWidth - minTextWidth;
          if (hanging > 0) {
            lineWidth = minTextWidth - hanging;
          } else if (left + hanging < 0) {
            hanging = -left;
          }
        }
        if (lineWidth < minLineWidth) {
          hanging = this.pageWidth - minLineWidth - left;
        }
      }
      this.firstLineIndent = first;
      this.leftIndent = left;
      this.hangingIndent = hanging;
      this.indentsResolved = true;
    }
  }
  
  /**
   * Picks the paragraph style from the paragraph's own id-0 property only, not the resolved chain.
   * A missing id gives the default paragraph style, and a model without styles gives null. The
   * result is cached until the next update, load or clear.
   */
  private void resolveStyle()
  {
    if (!this.styleResolved)
    {
      if (this._props == null) {
        applyProperties();
      }
      IntProperty styleIdProperty = (IntProperty)this._props.getProperty(0);
      DocumentModel documentModel = this.model;
      if (documentModel.getStyles() != null)
      {
        if (styleIdProperty != null) {
          this.paragraphStyle = documentModel.getStyles().getStyle(styleIdProperty.getValue());
        } else {
          this.paragraphStyle = documentModel.getStyles().getDefaultParagraphStyle();
        }
      }
      else {
        this.paragraphStyle = null;
      }
      this.styleResolved = true;
    }
  }
  
  /**
   * Asks the document once and caches the answer; -1 marks it as not yet fetched.
   */
  private int getTableLevel()
  {
    if (this._tableLevel == -1) {
      this._tableLevel = this._document.getTableLevel(this.startParagraph);
    }
    return this._tableLevel;
  }
  
  /**
   * Builds the tab list once per update from three layers, the style chain, then the list level,
   * then the paragraph's own tabs (221), and each layer overrides the one before it. It reads
   * _props directly, so callers must load properties first.
   */
  private ArrayList<TabElement> getTabStops()
  {
    ArrayList<TabElement> listTabs = null;
    if (this.tabStops == null)
    {
      TabsProperty ownProperty = (TabsProperty)this._props.getProperty(221);
      ArrayList<TabElement> ownTabs = ownProperty != null ? ownProperty._elements : null;
      // The second getListLevels call returns the already attached levels, because the first call
      // set listDirty.
      if (getListLevels() != null)
      {
        TabsProperty listProperty = (TabsProperty)getListLevels().findParagraphProperty(221);
        if (listProperty != null) {
          listTabs = listProperty._elements;
        }
      }
      resolveStyle();
      // Style tabs, then list tabs, then the paragraph's own tabs.
      this.tabStops = mergeTabStops(mergeTabStops(tabStopsFromStyle(this.paragraphStyle), listTabs), ownTabs);
      Collections.sort(this.tabStops, TabElement.positionComparator);
    }
    return this.tabStops;
  }
  
  /**
   * Points the shared table resolver at startParagraph and copies its level. getProperty uses that
   * level to decide whether cell properties apply.
   */
  private void loadTableLevel(boolean refresh)
  {
    this.tableProperties.update(this.model, this._document, this.startParagraph, refresh);
    this._tableLevel = this.tableProperties.getTableLevel();
  }
  
  /**
   * Walks the base-style chain recursively. The root style, with baseId -1, starts from the
   * document's default paragraph tabs, and each style's own tabs are merged on top, so derived
   * styles override their bases.
   */
  private ArrayList<TabElement> tabStopsFromStyle(Style style)
  {
    ArrayList<TabElement> tabs = null;
    if (style != null)
    {
      assert style instanceof ParagraphStyle;
      // When assertions are disabled, a style that is not a ParagraphStyle contributes no tabs.
      if (style instanceof ParagraphStyle)
      {
        int baseId = style.getBaseId();
        if (baseId == -1)
        {
          ElementProperties defaults = this.model.getStyles().getDefaultParagraphProperties();
          if (defaults != null)
          {
            TabsProperty defaultProperty = (TabsProperty)defaults.getProperty(221);
            tabs = defaultProperty != null ? defaultProperty._elements : null;
          }
          else
          {
            tabs = null;
          }
        }
        else
        {
          tabs = tabStopsFromStyle(this.model.getStyles().getStyle(baseId));
        }
        ElementProperties styleProperties = ((ParagraphStyle)style).getParagraphProperties();
        if (styleProperties != null)
        {
          TabsProperty styleProperty = (TabsProperty)styleProperties.getProperty(221);
          if (styleProperty != null) {
            tabs = mergeTabStops(tabs, styleProperty._elements);
          }
        }
      }
    }
    return tabs;
  }
  
  /**
   * Extends getProperty with two more fallbacks, the document's default paragraph properties and
   * then the built-in defaults. It can still return null if no level defines the id.
   */
  public Property getResolvedProperty(int id)
  {
    if (this._props == null) {
      applyProperties();
    }
    Property property = getProperty(id);
    if (property == null)
    {
      ElementProperties defaults = this.model.getStyles() != null ? this.model.getStyles().getDefaultParagraphProperties() : null;
      if (defaults != null) {
        property = defaults.getProperty(id);
      }
      if (property == null) {
        property = ParagraphProperties.defaultProperties.getProperty(id);
      }
    }
    return property;
  }
  
  /**
   * Two paragraphs that are both outside any table (level 0) count as the same cell. Paragraphs at
   * different table levels never do. At the same nonzero level, the result compares where each
   * paragraph's enclosing cell starts.
   */
  private boolean isSameCell(int paragraph)
  {
    boolean sameCell = true;
    int level = getTableLevel();
    int otherLevel = this._document.getTableLevel(paragraph);
    if ((level != 0) || (otherLevel != 0))
    {
      if (level != otherLevel) {
        sameCell = false;
      } else if (this._document.findTableElementStart(this.startParagraph, level, ElementPropertiesType.cellProperties)
          != this._document.findTableElementStart(paragraph, level, ElementPropertiesType.cellProperties)) {
        sameCell = false;
      }
    }
    return sameCell;
  }
  
  /**
   * Returns a new sorted list without the alignment-0 entries. The TabElement objects themselves
   * are shared with the source list, not duplicated.
   */
  private ArrayList<TabElement> copyTabStops(ArrayList<TabElement> tabs)
  {
    assert tabs != null;
    ArrayList<TabElement> result = new ArrayList<>();
    int count = tabs.size();
    for (int i = 0; i < count; i++)
    {
      TabElement tab = tabs.get(i);
      if (tab._alignment != 0) {
        result.add(tab);
      }
    }
    Collections.sort(result, TabElement.positionComparator);
    return result;
  }
  
  /**
   * The right indent comes straight from resolved property 206 and is not clamped.
   */
  public int getIndentRight()
  {
    return ((IntProperty)getResolvedProperty(206)).getValue();
  }
  
  /**
   * Loads properties first, because getTabStops reads _props directly. It uses the default tab
   * stop as the interval.
   */
  public float getTabStopOffset(float position, DrawingCanvas canvas)
  {
    if (this._props == null) {
      applyProperties();
    }
    return computeTabStop(position, canvas, ParagraphProperties.defaultTabStop);
  }
  
  public void update(DocumentModel documentModel, ElementRangeSink document, int paragraph)
  {
    updateWithRefresh(documentModel, document, paragraph, false);
  }
  
  /**
   * When the paragraph is already inside the cached range for the same model, version and
   * document, the cache is kept and forceRefresh can only be raised. Otherwise every cache is
   * reset, and properties load lazily on the next getter.
   */
  public void updateWithRefresh(DocumentModel documentModel, ElementRangeSink document, int paragraph, boolean refresh)
  {
    if ((this.startParagraph <= paragraph) && (paragraph <= this.endParagraph) && (this.model == documentModel) && (this.documentVersion == documentModel.getDocumentVersion()) && (this._document == document))
    {
      if (refresh) {
        this.forceRefresh = refresh;
      }
    }
    else
    {
      // Requests past the end are clamped to the last paragraph.
      int index = Math.min(paragraph, document.getLength() - 1);
      int previousVersion = this.documentVersion;
      this.rightToLeft = false;
      this.rightToLeftResolved = false;
      this.widowControl = true;
      this.widowControlResolved = false;
      this.tabStops = null;
      this._document = document;
      this.model = documentModel;
      this.documentVersion = documentModel.getDocumentVersion();
      this._props = null;
      this.styleResolved = false;
      this._tableLevel = -1;
      this.listDirty = false;
      this.rightToLeftResolved = false;
      // With a width of -1, computeIndents skips the narrow-page clamping until setPageWidth is
      // called.
      this.pageWidth = -1;
      this.indentsResolved = false;
      this.forceRefresh = refresh;
      // An iterator from an older document version cannot be advanced safely, so it is discarded.
      if (previousVersion != documentModel.getDocumentVersion()) {
        this.propertiesTree = null;
      }
      // Continue with the next run when reading paragraphs in order.
      if ((this.propertiesTree != null) && (index == this.endParagraph + 1))
      {
        this.startParagraph = (this.endParagraph + 1);
        this.endParagraph = this.propertiesTree.nextPosition();
        this.propertiesHolder = this.propertiesTree.next();
      }
      else
      {
        // A fresh seek derives the range start from the end of the previous holder plus one, or 0
        // when there is no previous holder. nextPosition gives the last paragraph the next holder
        // covers.
        this.propertiesTree = document.getIterator(index, ElementPropertiesType.paragraphProperties);
        if (this.propertiesTree.hasPrevious())
        {
          this.propertiesTree.previous();
          this.startParagraph = (this.propertiesTree.nextPosition() + 1);
          this.propertiesTree.next();
        }
        else
        {
          this.startParagraph = 0;
        }
        this.endParagraph = this.propertiesTree.nextPosition();
        this.propertiesHolder = this.propertiesTree.next();
      }
      this.documentVersion = this.model.getDocumentVersion();
    }
  }
  
  /**
   * Loads a given set of properties for an inclusive paragraph range and resets the derived
   * caches. loadTableLevel must run before updateListId, because list-id resolution goes through
   * getProperty, which consults cell properties only when _tableLevel is positive.
   */
  public void load(ElementProperties properties, int start, int end, ElementRangeSink document, DocumentModel documentModel, boolean refresh)
  {
    this._props = properties;
    this._document = document;
    this.model = documentModel;
    this.documentVersion = documentModel.getDocumentVersion();
    this.startParagraph = start;
    this.endParagraph = end;
    this.styleResolved = false;
    this._tableLevel = -1;
    this.listDirty = false;
    this.rightToLeftResolved = false;
    this.widowControlResolved = false;
    loadTableLevel(refresh);
    updateListId();
    this.indentsResolved = false;
  }
  
  public ElementRangeSink getDocument()
  {
    return this._document;
  }
  
  public int getSpacingOutline()
  {
    return ((IntProperty)getResolvedProperty(208)).getValue();
  }
  
  public ElementProperties getProperties()
  {
    if (this._props == null) {
      applyProperties();
    }
    return this._props;
  }
  
  /**
   * Returns -1 when there is no list. Otherwise it returns property 800 of the list's element
   * properties when that is set, and the raw list id when it is not.
   */
  public int getListIdResolved()
  {
    if (this._props == null) {
      applyProperties();
    }
    int result;
    if (this._listId == -1)
    {
      result = -1;
    }
    else
    {
      int listId = this._listId;
      ElementProperties listProperties = this.model.getElementProperties(this._listId);
      if (listProperties != null)
      {
        result = listProperties.getIntProperty(800, -1);
        if (result != -1) {
          return result;
        }
      }
      result = listId;
    }
    return result;
  }
  
  /**
   * A neighbour reader returns the raw space-before value (203). Otherwise, inside the same cell,
   * a before value no larger than the previous paragraph's after value becomes 0. For example, a
   * before of 240 against an after of 100, with the same id-0 value and neither paragraph keeping
   * lines, stays 240. It becomes 140 if the previous paragraph keeps lines, and 0 if this one
   * does.
   */
  public int getSpaceBefore()
  {
    int spacing = 0;
    IntProperty property = (IntProperty)getResolvedProperty(203);
    if (this.previousParagraph == null)
    {
      spacing = property.getValue();
    }
    else
    {
      // The first paragraph of the document has no predecessor, so its value is used unchanged.
      boolean sameCell = this.startParagraph > 0 ? isSameCell(this.startParagraph - 1) : false;
      int before = property.getValue();
      if (sameCell)
      {
        // Compare with the spacing after the preceding paragraph in the same cell.
        ElementProperties neighbourProperties = this._document.getProperties(this.startParagraph - 1, ElementPropertiesType.paragraphProperties);
        this.previousParagraph.load(neighbourProperties, this.startParagraph - 1, this.startParagraph - 1, this._document, this.model, false);
        int neighbourAfter = ((IntProperty)this.previousParagraph.getResolvedProperty(204)).getValue();
        if (before <= neighbourAfter) {
          before = 0;
        }
        if ((before > 0) && (getListStyle() == this.previousParagraph.getListStyle()))
        {
          if (!isKeepLines())
          {
            if (this.previousParagraph.isKeepLines()) {
              spacing = before - neighbourAfter;
            } else {
              spacing = before;
            }
          }
        }
        else
        {
          spacing = before;
        }
        // Clearing the neighbour also clears the shared table resolver, so it is pointed back at
        // this paragraph.
        this.previousParagraph.clear();
        loadTableLevel(false);
      }
      else
      {
        spacing = before;
      }
    }
    return spacing;
  }
  
  /**
   * Mirrors getSpaceBefore against the next paragraph's space-before, but it zeroes only on a
   * strictly smaller value. With 200 after and 200 before, this paragraph keeps its 200 while the
   * next paragraph's before becomes 0, so the gap is counted once.
   */
  public int getSpaceAfter()
  {
    int spacing = 0;
    IntProperty property = (IntProperty)getResolvedProperty(204);
    if (this.previousParagraph == null)
    {
      spacing = property.getValue();
    }
    else
    {
      int paragraphsCount = this._document.getLength();
      // The last paragraph has no successor, so its value is used unchanged.
      boolean sameCell = this.endParagraph < paragraphsCount - 1 ? isSameCell(this.endParagraph + 1) : false;
      int after = property.getValue();
      if (sameCell)
      {
        // Compare with the spacing before the following paragraph in the same cell.
        ElementProperties neighbourProperties = this._document.getProperties(this.endParagraph + 1, ElementPropertiesType.paragraphProperties);
        this.previousParagraph.load(neighbourProperties, this.endParagraph + 1, this.endParagraph + 1, this._document, this.model, false);
        int neighbourBefore = ((IntProperty)this.previousParagraph.getResolvedProperty(203)).getValue();
        if (after < neighbourBefore) {
          after = 0;
        }
        if ((after > 0) && (getListStyle() == this.previousParagraph.getListStyle()))
        {
          if (!isKeepLines())
          {
            if (this.previousParagraph.isKeepLines()) {
              spacing = after - neighbourBefore;
            } else {
              spacing = after;
            }
          }
        }
        else
        {
          spacing = after;
        }
        this.previousParagraph.clear();
        loadTableLevel(false);
      }
      else
      {
        spacing = after;
      }
    }
    return spacing;
  }
  
  /**
   * The indent getters return the clamped values from computeIndents, not the raw properties.
   */
  public int getLeftIndent()
  {
    computeIndents();
    return this.leftIndent;
  }
  
  public int getFirstLineIndent()
  {
    computeIndents();
    return this.firstLineIndent;
  }
  
  public int getHangingIndent()
  {
    computeIndents();
    return this.hangingIndent;
  }
  
  public int getLineSpacing()
  {
    return ((IntProperty)getResolvedProperty(205)).getValue();
  }
  
  /**
   * Paragraph alignment (id 208): 0 left, 1 centre, 2 right, 3 justified, 4 distributed.
   */
  public int getAlignment()
  {
    return ((IntProperty)getResolvedProperty(208)).getValue();
  }
  
  /**
   * Returns the paragraph's own id-0 value, which is the same value resolveStyle uses as the style
   * id, or -1 when it is absent. It does not fall back through styles.
   */
  public int getListStyle()
  {
    if (this._props == null) {
      applyProperties();
    }
    return this._props.getIntProperty(0, -1);
  }
  
  /**
   * Loads first, because only load sets _listId.
   */
  public int getListId()
  {
    if (this._props == null) {
      applyProperties();
    }
    return this._listId;
  }
  
  public int getListLevel()
  {
    if (this._props == null) {
      applyProperties();
    }
    return this.listLevel;
  }
  
  /**
   * The cast assumes that resolution finds property 207, and a null result would fail at the
   * unboxing call.
   */
  public boolean isKeepLines()
  {
    return ((BooleanProperty)getResolvedProperty(207)).getValue();
  }
  
  /**
   * Start and end are inclusive paragraph indices covered by the current properties holder.
   */
  public int getStartIndex()
  {
    return this.startParagraph;
  }
  
  public int getEndIndex()
  {
    return this.endParagraph;
  }
  
  /**
   * listDirty works as an already-attached flag. Once it is set, the cached levels are returned,
   * or null when there is no list, without attaching again. The first call sets the flag, moves
   * the run resolver to endParagraph and attaches the level properties for the current id and
   * level, reusing existing objects.
   */
  public ListLevelProperties getListLevels()
  {
    ListLevelProperties result = null;
    if (this.listDirty)
    {
      if (this._listId != -1) {
        result = this.listLevels;
      }
    }
    else
    {
      if (this._props == null) {
        applyProperties();
      }
      this.listDirty = true;
      if (getListId() != -1)
      {
        if (this.listState == null) {
          this.listState = new RunPropertiesResolver();
        }
        this.listState.seekWithDefaults(this.model, this._document, this.endParagraph, false);
        if (this.listLevels == null) {
          this.listLevels = new ListLevelProperties();
        }
        this.listLevels.attach(this.model, getListId(), getListLevel(), this.listState);
        result = this.listLevels;
      }
    }
    return result;
  }
  
  /**
   * Resolved once from property 225 and cached until the next update, load or clear. The value is
   * read without a null check.
   */
  public boolean isWidowControl()
  {
    boolean result;
    if (this.widowControlResolved)
    {
      result = this.widowControl;
    }
    else
    {
      this.widowControlResolved = true;
      this.widowControl = ((BooleanProperty)getResolvedProperty(225))._value;
      result = this.widowControl;
    }
    return result;
  }
  
  /**
   * Same as getTabStopOffset, but it uses the default hanging indent as the interval for stops
   * past the explicit tabs.
   */
  public float getTabStopOffsetRtl(float position, DrawingCanvas canvas)
  {
    if (this._props == null) {
      applyProperties();
    }
    return computeTabStop(position, canvas, ParagraphProperties.defaultHangingIndent);
  }
  
  /**
   * Drops references and resets the caches, including the table resolver that is shared with the
   * owning reader. getSpaceBefore and getSpaceAfter call this on the neighbour and then restore
   * the table level.
   */
  public void clear()
  {
    this._props = null;
    this._document = null;
    this.paragraphStyle = null;
    this.styleResolved = false;
    this.documentVersion = -1;
    this.tableProperties.clear();
    if (this.listState != null) {
      this.listState.clear();
    }
    if (this.listLevels != null) {
      this.listLevels.clear();
    }
    this.listDirty = false;
    this.pageWidth = -1;
    this.indentsResolved = false;
    this.rightToLeftResolved = false;
    this.widowControlResolved = false;
    this.propertiesTree = null;
  }
  
  /**
   * This does not reset indentsResolved, so indents that are already computed stay until the next
   * update, load or setPageWidth.
   */
  public void setIgnoreLimits(boolean ignore)
  {
    this.ignoreLimits = ignore;
  }
  
  /**
   * Resolved once from property 220, and a missing property means left-to-right.
   */
  public boolean isRightToLeft()
  {
    boolean result;
    if (this.rightToLeftResolved)
    {
      result = this.rightToLeft;
    }
    else
    {
      this.rightToLeftResolved = true;
      this.rightToLeft = false;
      BooleanProperty property = (BooleanProperty)getResolvedProperty(220);
      if (property == null)
      {
        result = this.rightToLeft;
      }
      else
      {
        this.rightToLeft = property._value;
        result = this.rightToLeft;
      }
    }
    return result;
  }
  
  /**
   * Builds a new map of resolved properties for the given ids. A later duplicate id overwrites the
   * earlier entry with the same value, and an id with no value anywhere is stored as null.
   */
  public HashMapElementProperties getPropertiesFor(int[] ids)
  {
    HashMapElementProperties properties = new HashMapElementProperties();
    int i = 0;
    while (i < ids.length)
    {
      int id = ids[i];
      Property property = getResolvedProperty(id);
      properties.setProperty(id, property);
      i++;
    }
    return properties;
  }
  
  /**
   * Callers using the base-class hook get the full fallback chain, including the document and
   * built-in defaults.
   */
  @Override
  public Property getRawProperty(int id)
  {
    return getResolvedProperty(id);
  }
  
  /**
   * A new width invalidates the cached indents, so they are recomputed on the next getter.
   */
  public void setPageWidth(int width)
  {
    this.pageWidth = width;
    this.indentsResolved = false;
  }
  
  /**
   * Looks up a property in order: the paragraph's own properties, then the table cell's cached
   * property when inside a table, then the attached list levels when the paragraph is in a list,
   * then the paragraph style chain. Document and built-in defaults are left to
   * getResolvedProperty.
   */
  @Override
  public Property getProperty(int id)
  {
    if (this._props == null) {
      applyProperties();
    }
    Property property = this._props.getProperty(id);
    if ((property == null) && (this._tableLevel > 0)) {
      property = this.tableProperties.getCellCachedProperty(id);
    }
    if (property == null)
    {
      resolveStyle();
      if (this._listId != -1) {
        property = this.listLevels.findParagraphProperty(id);
      }
      if ((property == null) && (this.paragraphStyle != null)) {
        property = findParagraphProperty(this.paragraphStyle, id);
      }
    }
    return property;
  }
  
  /**
   * The holder for the current range, which is passed to load as the paragraph's own properties.
   */
  private PropertiesHolder propertiesHolder;
  /**
   * Kept between updates so that reading the next paragraph in order can advance without seeking.
   * It is dropped on a version change or by clear.
   */
  private ElementsTreeIterator<PropertiesHolder> propertiesTree=null;
  private int hangingIndent;
  private int startParagraph;
  private int endParagraph;
  private int firstLineIndent;
  /**
   * Reused across paragraphs and reattached by getListLevels.
   */
  private ListLevelProperties listLevels;
  private boolean listDirty;
  /**
   * The -1 value means the paragraph is not in a list.
   */
  private int listLevel;
  /**
   * Shared with the neighbour reader, so loading or clearing the neighbour moves this resolver
   * too.
   */
  private TableStylePropertyResolver tableProperties;
  private Style paragraphStyle;
  private boolean indentsResolved;
  private int leftIndent;
  /**
   * A width of 320 or less, including -1, disables the narrow-page clamping in computeIndents.
   */
  private int pageWidth;
  /**
   * Passed into load and the table resolver update. The in-range path of updateWithRefresh can
   * only raise it.
   */
  private boolean forceRefresh;
  /**
   * The neighbour reader, which is null in the neighbour itself. It is loaded with the preceding
   * paragraph in getSpaceBefore and with the following paragraph in getSpaceAfter.
   */
  private ParagraphPropertiesReader previousParagraph;
}
