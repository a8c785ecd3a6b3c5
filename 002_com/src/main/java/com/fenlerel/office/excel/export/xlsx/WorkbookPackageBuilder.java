/*
 * Builds an in-memory tree of package parts for an Office Open XML spreadsheet: a root holding
 * _rels, docProps, xl and [Content_Types].xml. build first scans every sheet to fill per-sheet
 * info and the drawing, chart and table entry lists. It then creates the relationship parts, and
 * finally lays out folders and part nodes. As each part node is added, it is appended to the flat
 * parts list and registered with the relationship part that points at it. An entry's position in
 * its list becomes the number in its file name, so the scan order fixes naming for every later
 * step.
 */
package com.fenlerel.office.excel.export.xlsx;

import java.util.ArrayList;

import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import org.apache.poi.hssf.comment.e;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.ap;
import org.apache.poi.hssf.usermodel.ar;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

public class WorkbookPackageBuilder
{
  /**
   * Top of the tree. It is set to null at the start of each build and stays null when build gets a
   * null argument.
   */
  protected PartNode rootFolder = null;
  /**
   * One slot per sheet index, filled by createSheetInfos. The same index is used for LB, sheetRels
   * and the sheet file names.
   */
  protected SheetInfo[] sheetInfos = null;

  /**
   * Filled in ascending sheet order by createSheetInfos. Entry n is written out as
   * drawing(n+1).xml, chart(n+1).xml or table(n+1).xml.
   */
  private ArrayList<DrawingEntry> drawingEntries = new ArrayList<DrawingEntry>();
  private ArrayList<ChartEntry> chartEntries = new ArrayList<ChartEntry>();
  private ArrayList<TableEntry> tableEntries = new ArrayList<TableEntry>();

  protected at _workbook = null;

  /**
   * sheetRels[j] is created only for sheets whose needsRels is true, and drawingRels[k] only for
   * drawing entries holding a file shape. Later steps check for null slots before adding
   * relationships.
   */
  protected RelationshipsPart rootRels = null;
  protected RelationshipsPart workbookRels = null;
  protected RelationshipsPart[] sheetRels = null;
  protected RelationshipsPart[] drawingRels = null;
  protected RelationshipsPart[] chartRels = null;

  /**
   * Parts in the order they were added to the tree. Relationship parts and hyperlink nodes are not
   * appended here.
   */
  protected ArrayList<PartNode> parts = new ArrayList<PartNode>();

  /**
   * Set once any drawingRels slot is created. It decides whether drawings/_rels is made.
   */
  protected boolean hasDrawingRels = false;
  /**
   * True when any sheet has comments. This forces a drawings folder even without drawing entries,
   * since the VML parts are placed there.
   */
  protected boolean hasVml = false;

  /**
   * Read only inside addXlParts, so it must be set before build to take effect.
   */
  private boolean includeExtensions = false;

  /**
   * Adds one entry when UH() is true or the shape controller holds shapes. kind is 1 for the UH()
   * case and 0 otherwise. Sheets with neither get no entry, so drawing numbers are dense. For
   * example, shapes on sheets 0 and 2 give entries 0 and 1 (drawing1.xml, drawing2.xml) with
   * _sheetIndex 0 and 2.
   */
  private void collectDrawings(am paramSheetData, int paramInt)
  {
    ShapeController localShapeController = paramSheetData.Ub();

    if ((paramSheetData.UH()) || ((localShapeController != null) && (localShapeController.getShapeCount() > 0)))
    {
      DrawingEntry localDrawingEntry = new DrawingEntry();
      localDrawingEntry._shapesManager = localShapeController;
      localDrawingEntry._sheetIndex = paramInt;

      if (paramSheetData.UH())
        localDrawingEntry.kind = 1;
      else
      {
        localDrawingEntry.kind = 0;
      }

      this.drawingEntries.add(localDrawingEntry);

      if (paramSheetData.bSa() <= 0);
    }
  }

  /**
   * Adds one entry per non-null GK(j) for j below bSa(). chartIndex keeps the slot j even when
   * earlier slots are null, so chartPartIndex can pass it back to GK. hasFile records whether the
   * model's Ub() is non-null.
   */
  private void collectCharts(am paramSheetData, int paramInt)
  {
    int i = paramSheetData.bSa();

    for (int j = 0; j < i; j++)
    {
      l localChartModel = paramSheetData.GK(j);

      if (localChartModel == null)
        continue;

      ChartEntry localChartEntry = new ChartEntry();
      localChartEntry._sheetIndex = paramInt;
      localChartEntry.chartIndex = j;

      if (localChartModel.Ub() != null)
        localChartEntry.hasFile = true;

      this.chartEntries.add(localChartEntry);
    }
  }

  /**
   * Each slot j below agu() yields an id from GX(j). Negative ids, and ids for which Ly returns
   * null, get no entry. The entry keeps both the slot j and the id k. Nothing is collected when
   * bTj() is null.
   */
  private void collectTables(am paramSheetData, int paramInt)
  {
    ar localTableRegistry = this._workbook.bTj();

    if (localTableRegistry == null)
      return;

    int i = paramSheetData.agu();

    if (i <= 0)
      return;

    for (int j = 0; j < i; j++)
    {
      ap localTable = null;

      int k = paramSheetData.GX(j);

      if (k >= 0)
      {
        localTable = localTableRegistry.Ly(k);
      }

      if (localTable == null)
        continue;

      TableEntry localTableEntry = new TableEntry();
      localTableEntry._sheetIndex = paramInt;
      localTableEntry.objectIndex = j;
      localTableEntry._id = k;
      this.tableEntries.add(localTableEntry);
    }
  }

  /**
   * The order is required. createSheetInfos fills the entry lists and hasVml, createRelations
   * sizes its arrays from them, and addRootParts hands out the relationship parts. A null argument
   * leaves the earlier workbook and entries in place.
   */
  public void build(at paramBiffWorkbook)
  {
    this.rootFolder = null;

    if (paramBiffWorkbook != null)
    {
      this._workbook = paramBiffWorkbook;

      createSheetInfos();
      createRelations();
      addRootParts();
    }
  }

  /**
   * [Content_Types].xml is added last, after every other part is in the tree, and is given this
   * builder.
   */
  private void addRootParts()
  {
    this.rootFolder = new PartNode("Root", -2);

    PartNode localPartNode1 = new PartNode("_rels", -2);
    addRootRels(localPartNode1);
    this.rootFolder.addChild(localPartNode1);

    PartNode localPartNode2 = new PartNode("docProps", -2);
    addDocProperties(localPartNode2);
    this.rootFolder.addChild(localPartNode2);

    PartNode localPartNode3 = new PartNode("xl", -2);
    addXlParts(localPartNode3);
    this.rootFolder.addChild(localPartNode3);

    WorkbookNode localWorkbookNode = new WorkbookNode("[Content_Types].xml", this);
    this.rootFolder.addChild(localWorkbookNode);
  }

  /**
   * rootRels goes into the tree before it holds anything. addDocProperties and addXlParts add its
   * relationships afterwards to the same object.
   */
  private void addRootRels(PartNode paramPartNode)
  {
    if (paramPartNode != null)
      paramPartNode.addChild(this.rootRels);
  }

  /**
   * app.xml receives the sheet infos. Both property parts are referenced from the root
   * relationships, not from workbookRels.
   */
  private void addDocProperties(PartNode paramPartNode)
  {
    if (paramPartNode == null)
      return;

    TitlePartsNode localTitlePartsNode = new TitlePartsNode(this.sheetInfos, "app.xml", 6);

    paramPartNode.addChild(localTitlePartsNode);
    this.parts.add(localTitlePartsNode);
    this.rootRels.addRelationship(localTitlePartsNode);

    TitlePartsNode localTitlePartsNode2 = new TitlePartsNode("core.xml", 7);

    paramPartNode.addChild(localTitlePartsNode2);
    this.parts.add(localTitlePartsNode2);
    this.rootRels.addRelationship(localTitlePartsNode2);
  }

  /**
   * workbook.xml is referenced from the root relationships. styles, sharedStrings, theme, sheets
   * and the extension are referenced from workbookRels. Optional folders (drawings, charts,
   * tables, media, chartsheets) are created only when they will have content.
   */
  private void addXlParts(PartNode paramPartNode)
  {
    if (paramPartNode == null)
      return;

    OfficeDocumentNode localOfficeDocumentNode = new OfficeDocumentNode("workbook.xml", this._workbook, this.workbookRels);

    paramPartNode.addChild(localOfficeDocumentNode);
    this.parts.add(localOfficeDocumentNode);
    this.rootRels.addRelationship(localOfficeDocumentNode);

    PartNode localPartNode = new PartNode("styles.xml", 2);
    paramPartNode.addChild(localPartNode);
    this.parts.add(localPartNode);
    this.workbookRels.addRelationship(localPartNode);

    localPartNode = new PartNode("sharedStrings.xml", 10);
    paramPartNode.addChild(localPartNode);
    this.parts.add(localPartNode);
    this.workbookRels.addRelationship(localPartNode);

    // With no sheets, the xl folder keeps only workbook.xml, styles.xml and sharedStrings.xml,
    // with no _rels, theme or worksheets folder.
    if (sheetCount() <= 0)
      return;

    PartNode localPartNode1 = new PartNode("_rels", -2);
    paramPartNode.addChild(localPartNode1);
    addWorkbookRels(localPartNode1);

    PartNode localPartNode2 = new PartNode("theme", -2);
    paramPartNode.addChild(localPartNode2);
    addThemeParts(localPartNode2);

    // hasVml alone also needs this folder, because addDrawingParts puts the vmlDrawing parts here.
    if ((this.drawingEntries.size() > 0) || (this.hasVml))
    {
      PartNode localPartNode3 = new PartNode("drawings", -2);
      paramPartNode.addChild(localPartNode3);
      addDrawingParts(localPartNode3);
    }

    if (this.chartEntries.size() > 0)
    {
      PartNode localPartNode4 = new PartNode("charts", -2);
      paramPartNode.addChild(localPartNode4);
      addChartParts(localPartNode4);
    }

    if (this.tableEntries.size() > 0)
    {
      PartNode localPartNode5 = new PartNode("tables", -2);
      paramPartNode.addChild(localPartNode5);
      addTableParts(localPartNode5);
    }

    if (countMedia() > 0)
    {
      PartNode localPartNode6 = new PartNode("media", -2);
      paramPartNode.addChild(localPartNode6);
      addMediaParts(localPartNode6);
    }

    PartNode localPartNode7 = new PartNode("worksheets", -2);
    paramPartNode.addChild(localPartNode7);

    PartNode localPartNode9 = null;

    // When hasChartsheet is false a null folder is passed on. addWorksheetParts only uses it for
    // chartsheets, and there are none in that case.
    if (hasChartsheet())
    {
      localPartNode9 = new PartNode("chartsheets", -2);
      paramPartNode.addChild(localPartNode9);
    }

    addWorksheetParts(localPartNode7, localPartNode9);

    // Comment parts sit directly in the xl folder, not in a subfolder.
    addCommentParts(paramPartNode);

    if (this.includeExtensions)
    {
      addDocPropertiesExtension(paramPartNode);
    }
  }

  private void addWorkbookRels(PartNode paramPartNode)
  {
    if (paramPartNode != null)
      paramPartNode.addChild(this.workbookRels);
  }

  private void addThemeParts(PartNode paramPartNode)
  {
    if (paramPartNode == null)
      return;

    PartNode localPartNode = new PartNode("theme1.xml", 1);
    paramPartNode.addChild(localPartNode);
    this.parts.add(localPartNode);
    this.workbookRels.addRelationship(localPartNode);
  }

  /**
   * The index j drives all three collect calls, so every entry list comes out in ascending sheet
   * order. jj(j) supplies the name string kept in SheetInfo.
   */
  private void createSheetInfos()
  {
    int i = this._workbook.bSy();

    this.sheetInfos = new SheetInfo[i];

    for (int j = 0; j < i; j++)
    {
      am localSheetData = this._workbook.LB(j);

      this.sheetInfos[j] = new SheetInfo(localSheetData, this._workbook.jj(j));

      collectDrawings(localSheetData, j);
      collectCharts(localSheetData, j);
      collectTables(localSheetData, j);

      if (!this.sheetInfos[j].hasComments())
        continue;

      this.hasVml = true;
    }
  }

  /**
   * drawingRels stays null when there are no drawing entries. chartRels is always allocated, with
   * length 0 when there are no charts.
   */
  private void createRelations()
  {
    this.rootRels = new RelationshipsPart(".rels");
    this.workbookRels = new RelationshipsPart("workbook.xml.rels");

    int i = this.drawingEntries.size();

    if (i > 0)
      this.drawingRels = new RelationshipsPart[i];

    int i1 = sheetCount();

    String str;
    SheetInfo localSheetInfo;

    if (i1 > 0)
    {
      this.sheetRels = new RelationshipsPart[i1];
      for (int j = 0; j < i1; j++)
      {
        localSheetInfo = this.sheetInfos[j];

        if ((localSheetInfo == null) || (!localSheetInfo.needsRels()))
          continue;

        // The name is derived from the sheet part name; for example, sheet index 2 gives
        // sheet3.xml.rels.
        str = sheetName(j) + ".rels";
        this.sheetRels[j] = new RelationshipsPart(str);
      }
    }

    for (int k = 0; k < i; k++)
    {
      if (!hasDrawingShapes((DrawingEntry)this.drawingEntries.get(k)))
        continue;

      // Only drawings with a file shape get a rels part; for example, entry 0 gets
      // drawing1.xml.rels.
      str = drawingName(k) + ".rels";
      this.drawingRels[k] = new RelationshipsPart(str);
      this.hasDrawingRels = true;
    }

    int k = this.chartEntries.size();

    this.chartRels = new RelationshipsPart[k];

    for (int l = 0; l < k; l++)
    {
      ChartEntry localChartEntry = (ChartEntry)this.chartEntries.get(l);

      if (localChartEntry == null)
        continue;

      // Only charts whose model had a non-null Ub() get a rels slot.
      if (!localChartEntry.hasFile)
        continue;

      str = chartName(l) + ".rels";
      this.chartRels[l] = new RelationshipsPart(str);
    }
  }

  /**
   * A kind 1 entry always counts. Otherwise the result is true as soon as one top-level shape, or
   * a nested child via isFileShape, is a file shape. A null entry or controller gives false.
   */
  private boolean hasDrawingShapes(DrawingEntry paramDrawingEntry)
  {
    boolean i = false;

    if (paramDrawingEntry != null)
    {
      if (paramDrawingEntry.kind == 1)
      {
        i = true;
      }
      else
      {
        ShapeController localShapeController = paramDrawingEntry._shapesManager;

        if (localShapeController == null)
          return i;

        int j = localShapeController.getShapeCount();

        for (int k = 0; k < j; k++)
        {
          DrawingShape localDrawingShape = localShapeController.getShape(k);

          if (!isFileShape(localDrawingShape))
            continue;

          return true;
        }
      }
    }

    return i;
  }

  /**
   * An image counts only when its entry has a file name, and a chart drawable always counts. Any
   * other shape recurses into its children, so a group holding a named image counts. Null children
   * are skipped.
   */
  private boolean isFileShape(DrawingShape paramDrawingShape)
  {
    boolean j = false;

    if (paramDrawingShape != null)
    {
      if ((paramDrawingShape instanceof ImageShape))
      {
        DrawingContext.ImageEntry localImageEntry = ((ImageShape)paramDrawingShape).getImageEntry();

        if ((localImageEntry != null) && (localImageEntry.getFileName() != null))
          j = true;
      }
      else if ((paramDrawingShape instanceof ChartDrawable))
      {
        j = true;
      }
      else
      {
        int k = paramDrawingShape.getChildCount();
        if (k > 0)
        {
          for (int l = 0; l < k; l++)
          {
            DrawingShape localDrawingShape = paramDrawingShape.getChild(l);

            if ((localDrawingShape == null) || (!isFileShape(localDrawingShape)))
              continue;

            return true;
          }
        }
      }
    }

    return j;
  }

  /**
   * Returns the image count from bSY(), or 0 when the workbook or that context is null. It decides
   * whether a media folder is made.
   */
  private int countMedia()
  {
    int i = 0;

    if (this._workbook != null)
    {
      DrawingContext localDrawingContext = this._workbook.bSY();

      if (localDrawingContext != null)
        i = localDrawingContext.getImageCount();
    }
    return i;
  }

  private int sheetCount()
  {
    return this.sheetInfos == null ? 0 : this.sheetInfos.length;
  }

  /**
   * Stops at the first sheet whose info reports a chartsheet.
   */
  private boolean hasChartsheet()
  {
    boolean i = false;
    for (int j = 0; j < sheetCount(); j++)
    {
      if (this.sheetInfos[j].isChartsheet())
      {
        i = true;
        break;
      }
    }

    return i;
  }

  /**
   * Names are one-based; for example, index 0 gives drawing1.xml.
   */
  private String drawingName(int paramInt)
  {
    return "drawing" + (paramInt + 1) + ".xml";
  }

  private String getTableName(int paramInt)
  {
    return "table" + (paramInt + 1) + ".xml";
  }

  private String vmlDrawingName(int paramInt)
  {
    return "vmlDrawing" + (paramInt + 1) + ".vml";
  }

  private String commentsName(int paramInt)
  {
    return "comments" + (paramInt + 1) + ".xml";
  }

  private String chartName(int paramInt)
  {
    return "chart" + (paramInt + 1) + ".xml";
  }

  private String sheetName(int paramInt)
  {
    return "sheet" + (paramInt + 1) + ".xml";
  }

  /**
   * The _rels folder is added before the drawings, only when at least one drawingRels slot exists.
   * Each drawing node receives its own rels slot, which may be null.
   */
  private void addDrawingParts(PartNode paramPartNode)
  {
    int i = 0;

    if (paramPartNode == null)
      return;

    if (this.hasDrawingRels)
    {
      PartNode localPartNode1 = new PartNode("_rels", -2);
      paramPartNode.addChild(localPartNode1);
      addDrawingRels(localPartNode1);
    }

    int m = this.drawingEntries.size();

    for (int j = 0; j < m; j++)
    {
      DrawingEntry localDrawingEntry = (DrawingEntry)this.drawingEntries.get(j);
      int k = localDrawingEntry._sheetIndex;

      String str = drawingName(j);

      short Kind = localDrawingEntry.kind;

      DrawingNode localDrawingNode = new DrawingNode(str, Kind, localDrawingEntry._shapesManager, this.drawingRels[j], j, localDrawingEntry._sheetIndex);

      paramPartNode.addChild(localDrawingNode);
      this.parts.add(localDrawingNode);

      // The drawing is referenced from its sheet's rels unless the sheet has no rels slot or the
      // entry's kind is 2.
      if ((k < 0) || (this.sheetRels[k] == null) || (Kind == 2))
        continue;

      this.sheetRels[k].addRelationship(localDrawingNode);
    }

    int n = sheetCount();

    // VML names follow the sheet index while i counts only commented sheets. For example, comments
    // on sheets 1 and 4 give vmlDrawing2.vml with 0 and vmlDrawing5.vml with 1.
    for (int j = 0; j < n; j++)
    {
      if (this.sheetInfos[j].hasComments() != true)
        continue;

      String str = vmlDrawingName(j);

      am localSheetData = this._workbook.LB(j);

      VmlDrawingNode localVmlDrawingNode = new VmlDrawingNode(str, localSheetData, i++);

      paramPartNode.addChild(localVmlDrawingNode);
      this.parts.add(localVmlDrawingNode);

      // A sheet with comments always has needsRels true, so its slot was created in
      // createRelations.
      if (this.sheetRels[j] == null)
        continue;

      this.sheetRels[j].addRelationship(localVmlDrawingNode);
    }
  }

  /**
   * Chart n becomes chart(n+1).xml. Its relationship goes into the rels of the drawing that shows
   * the chart, found via chartPartIndex. It is skipped when no drawing matches or that drawing has
   * no rels part.
   */
  private void addChartParts(PartNode paramPartNode)
  {
    if (paramPartNode == null)
      return;

    int i = this.chartEntries.size();

    for (int n = 0; n < i; n++)
    {
      ChartEntry localChartEntry = (ChartEntry)this.chartEntries.get(n);
      String str = chartName(n);

      ChartNode localChartNode = new ChartNode(str, localChartEntry._sheetIndex, localChartEntry.chartIndex);

      paramPartNode.addChild(localChartNode);
      this.parts.add(localChartNode);

      int m = chartPartIndex(n);

      if ((m < 0) || (this.drawingRels == null) || (this.drawingRels[m] == null))
        continue;

      this.drawingRels[m].addRelationship(localChartNode);
    }
  }

  /**
   * Tables are numbered across the whole workbook, not per sheet. The node receives that number,
   * the sheet index and the registry id. A sheet with agu() above zero has hasContent set, so it
   * normally has a rels slot.
   */
  private void addTableParts(PartNode paramPartNode)
  {
    if (paramPartNode == null)
      return;

    int i = this.tableEntries.size();

    for (int m = 0; m < i; m++)
    {
      TableEntry localTableEntry = (TableEntry)this.tableEntries.get(m);
      int j = localTableEntry._sheetIndex;

      String str = getTableName(m);

      TableNode localTableNode = new TableNode(str, m, localTableEntry._sheetIndex, localTableEntry._id);

      paramPartNode.addChild(localTableNode);
      this.parts.add(localTableNode);

      if ((j < 0) || (this.sheetRels[j] == null))
        continue;

      this.sheetRels[j].addRelationship(localTableNode);
    }
  }

  /**
   * For each sheet with rels and a stored hyperlink table, adds one HyperlinkNode relationship per
   * non-null link whose getType() is not 2. The node carries the link's position k, the sheet
   * index m and the address. These nodes go only into the sheet rels, not into the tree or parts
   * list. Any Throwable ends the scan silently and keeps the links already added.
   */
  private void addHyperlinks()
  {
    try
    {
      int i = sheetCount();

      for (int m = 0; m < i; m++)
      {
        SheetInfo localSheetInfo = this.sheetInfos[m];

        if ((localSheetInfo == null) || (!localSheetInfo.needsRels()))
          continue;

        e localHyperlinkTable = localSheetInfo.getExtraObjects();

        if (localHyperlinkTable == null)
          continue;

        int j = localHyperlinkTable.bwR();

        for (int k = 0; k < j; k++)
        {
          e.a localHyperlink = localHyperlinkTable.Gu(k);
          if ((localHyperlink == null) || (localHyperlink.getType() == 2))
            continue;

          HyperlinkNode localHyperlinkNode = new HyperlinkNode(k, m, localHyperlink.getAddress());

          this.sheetRels[m].addRelationship(localHyperlinkNode);
        }
      }
    }
    catch (Throwable localThrowable)
    {
    }
  }

  /**
   * Names follow the sheet index, like the VML parts; for example, comments on sheet 2 give
   * comments3.xml.
   */
  private void addCommentParts(PartNode paramPartNode)
  {
    if (paramPartNode == null)
      return;

    int i = sheetCount();

    for (int m = 0; m < i; m++)
    {
      if (this.sheetInfos[m].hasComments() != true)
        continue;

      String str = commentsName(m);

      am localSheetData = this._workbook.LB(m);

      CommentsNode localCommentsNode = new CommentsNode(str, localSheetData);

      paramPartNode.addChild(localCommentsNode);
      this.parts.add(localCommentsNode);

      if (this.sheetRels[m] == null)
        continue;

      this.sheetRels[m].addRelationship(localCommentsNode);
    }
  }

  /**
   * Called only when hasDrawingRels is set, which implies drawingRels was allocated. Null slots
   * are skipped.
   */
  private void addDrawingRels(PartNode paramPartNode)
  {
    int i = this.drawingRels.length;

    for (int j = 0; j < i; j++)
    {
      if (this.drawingRels[j] == null)
        continue;
      paramPartNode.addChild(this.drawingRels[j]);
    }
  }

  /**
   * Makes one ImageNode per distinct file name, matched case-insensitively, and skips unnamed
   * entries. The node keeps the index of the first image with that name. Every drawing that shows
   * the current image entry then gets a relationship to that shared node, including drawings
   * showing a later entry with the same name.
   */
  private void addMediaParts(PartNode paramPartNode)
  {
    if (paramPartNode == null)
      return;

    ArrayList<ImageNode> localArrayList = null;
    ImageNode localImageNode = null;

    if (this._workbook == null)
      return;
    DrawingContext localDrawingContext = this._workbook.bSY();

    if (localDrawingContext == null)
      return;
    int i = localDrawingContext.getImageCount();

    localArrayList = new ArrayList<ImageNode>();
    for (int j = 0; j < i; j++)
    {
      DrawingContext.ImageEntry localImageEntry = localDrawingContext.getImage(j);

      if (localImageEntry == null)
        continue;

      String str = localImageEntry.getFileName();
      boolean n = false;

      if (str == null)
        continue;

      // Images with the same file name share one media part
      if ((str != null) && ((localImageNode = findMediaByName(localArrayList, str)) == null))
      {
        localImageNode = new ImageNode(str, j);
        n = true;
      }

      if (n)
      {
        paramPartNode.addChild(localImageNode);
        this.parts.add(localImageNode);
        localArrayList.add(localImageNode);
      }

      int k = 0;
      int m;
      // Each pass resumes at m+1, so each drawing is visited once. For example, an image in
      // drawings 0 and 2 finds 0, then 2, then -1.
      while ((m = findDrawingIndex(localImageEntry, k)) >= 0)
      {
        if ((this.drawingRels == null) || (this.drawingRels[m] == null))
        {
          k = m + 1;
        }
        else
        {
          this.drawingRels[m].addRelationship(localImageNode);
          k = m + 1;
        }
      }
    }
  }

  /**
   * Sheet m becomes sheet(m+1).xml in either folder, so worksheets and chartsheets share one
   * numbering; sheet 1 as a chartsheet is chartsheets/sheet2.xml. j and k record whether each
   * folder needs its own _rels subfolder. Every sheet is referenced from workbookRels in sheet
   * order.
   */
  private void addWorksheetParts(PartNode paramPartNode1, PartNode paramPartNode2)
  {
    if (paramPartNode1 == null)
      return;

    int i = sheetCount();
    int j = 0;
    int k = 0;

    for (int m = 0; m < i; m++)
    {
      String str = sheetName(m);
      SheetNode localSheetNode;

      if (this.sheetInfos[m].isChartsheet())
      {
        localSheetNode = new SheetNode(str, m, this.sheetRels[m], true, this.sheetInfos[m].getSizeHint());

        paramPartNode2.addChild(localSheetNode);
        if ((k == 0) && (this.sheetInfos[m].needsRels()))
        {
          k = 1;
        }
      }
      else {
        localSheetNode = new SheetNode(str, m, this.sheetRels[m], false, this.sheetInfos[m].getSizeHint());

        paramPartNode1.addChild(localSheetNode);
        if ((j == 0) && (this.sheetInfos[m].needsRels()))
          j = 1;
      }
      this.parts.add(localSheetNode);
      this.workbookRels.addRelationship(localSheetNode);
    }

    if ((j != 0) || (k != 0))
    {
      PartNode localObject1 = null;
      PartNode localObject2 = null;

      if (j != 0)
      {
        localObject1 = new PartNode("_rels", -2);

        paramPartNode1.addChild(localObject1);
      }
      if (k != 0)
      {
        localObject2 = new PartNode("_rels", -2);

        paramPartNode2.addChild(localObject2);
      }

      // The _rels folders are added after the sheet nodes, and only for a folder where some sheet
      // needs relationships.
      addSheetRels(localObject1, localObject2);
    }
  }

  /**
   * Each non-null sheet rels part goes into the _rels folder that matches its sheet kind. A
   * chartsheet falls back to the worksheet folder only when no chartsheet folder was given.
   * Hyperlink relationships are added afterwards.
   */
  private void addSheetRels(PartNode paramPartNode1, PartNode paramPartNode2)
  {
    if ((paramPartNode1 == null) && (paramPartNode2 == null))
      return;

    int i = sheetCount();

    for (int j = 0; j < i; j++)
    {
      if (this.sheetRels[j] == null)
        continue;

      if ((this.sheetInfos[j].isChartsheet()) && (paramPartNode2 != null))
        paramPartNode2.addChild(this.sheetRels[j]);
      else
      {
        if (paramPartNode1 == null)
          continue;

        paramPartNode1.addChild(this.sheetRels[j]);
      }

    }

    addHyperlinks();
  }

  /**
   * Null before a build with a non-null workbook.
   */
  public PartNode getRootFolder()
  {
    return this.rootFolder;
  }

  // Index of the drawing entry that holds the given chart, or -1
  protected int chartPartIndex(int paramInt)
  {
    // The chart is re-read through its sheet index and chart slot. Any out-of-range index or null
    // lookup yields -1.
    if ((paramInt < 0) || (paramInt >= this.chartEntries.size()))
    {
      return -1;
    }int j = -1;

    ChartEntry localChartEntry = (ChartEntry)this.chartEntries.get(paramInt);

    if (localChartEntry == null)
      return j;

    int i = localChartEntry._sheetIndex;

    if ((i < 0) || (i >= this._workbook.bSy()))
    {
      return j;
    }am localSheetData = this._workbook.LB(i);

    if (localSheetData == null)
      return j;

    int k = localChartEntry.chartIndex;

    if ((k < 0) || (k >= localSheetData.bSa()))
    {
      return j;
    }l localChartModel = localSheetData.GK(k);

    if (localChartModel == null)
      return j;
    // The first drawing entry whose matchesChartAt accepts this exact model object wins.
    int m = this.drawingEntries.size();

    for (int n = 0; n < m; n++)
    {
      DrawingEntry localDrawingEntry = (DrawingEntry)this.drawingEntries.get(n);

      if ((localDrawingEntry == null) || (!localDrawingEntry.matchesChartAt(localChartModel, this._workbook)))
        continue;

      return n;
    }

    return j;
  }

  // Index of the first drawing entry from paramInt on that shows the image, or -1
  protected int findDrawingIndex(DrawingContext.ImageEntry paramImageEntry, int paramInt)
  {
    // Starting at paramInt lets addMediaParts resume past an earlier match.
    int j = -1;

    if (this.drawingEntries == null)
      return j;

    int i = this.drawingEntries.size();

    for (int k = paramInt; k < i; k++)
    {
      DrawingEntry localDrawingEntry = (DrawingEntry)this.drawingEntries.get(k);

      if ((localDrawingEntry == null) || (!localDrawingEntry.matchesFileShapes(paramImageEntry)))
        continue;

      return k;
    }

    return j;
  }

  /**
   * Returns the field itself, so callers see and can change the builder's list.
   */
  public ArrayList<PartNode> getParts()
  {
    return this.parts;
  }

  /**
   * Runs only when bTc() is non-null. Any Throwable ends this step silently.
   */
  private void addDocPropertiesExtension(PartNode paramPartNode)
  {
    try
    {
      if ((paramPartNode == null) || (this._workbook.bTc() == null))
      {
        return;
      }
      ExtensionNode localExtensionNode = new ExtensionNode();

      paramPartNode.addChild(localExtensionNode);

      this.parts.add(localExtensionNode);

      this.workbookRels.addRelationship(localExtensionNode);
    }
    catch (Throwable localThrowable)
    {
    }
  }

  public void setIncludeExtensions(boolean paramBoolean)
  {
    this.includeExtensions = paramBoolean;
  }

  /**
   * Both names are lowercased before comparing, so "Pic.PNG" and "pic.png" share one node. The
   * first match is returned, and null list, name or node names are skipped.
   */
  private ImageNode findMediaByName(ArrayList<ImageNode> paramArrayList, String paramString)
  {
    if (paramArrayList == null)
      return null;
    if (paramString == null)
      return null;

    int i = paramArrayList.size();

    String str = paramString.toLowerCase();

    for (int j = 0; j < i; j++)
    {
      ImageNode localImageNode1 = paramArrayList.get(j);
      if (localImageNode1 == null)
        continue;
      String localObject = localImageNode1.getName();
      if ((localObject == null) || (((String)localObject).toLowerCase().compareTo(str) != 0))
        continue;
      return localImageNode1;
    }

    return null;
  }

  /**
   * Per-sheet facts read once in createSheetInfos and used to decide relationships, folders and
   * sizes.
   */
  static class SheetInfo
  {
    private boolean isChartsheet;
    private boolean hasComments;
    private int sizeHint;
    private boolean hasContent;
    private e extraObjects;
    private String _name;

    protected SheetInfo(am paramSheetData, String paramString)
    {
      this.isChartsheet = false;
      this.hasComments = false;
      // The size hint starts at 3 and grows by one per 20 rows, with integer division; 45 rows
      // give 3 + 2 = 5.
      this.sizeHint = 3;
      this.hasContent = false;
      this.extraObjects = null;

      // With null sheet data every field keeps its default and the name stays null.
      if (paramSheetData == null)
        return;

      this._name = paramString;

      this.isChartsheet = paramSheetData.UH();
      this.hasComments = paramSheetData.UE();
      this.sizeHint += paramSheetData.getRowsCount() / 20;

      // hasContent is set by a non-null Ub(), a chartsheet with at least one chart slot, or agu()
      // above zero.
      if (paramSheetData.Ub() != null)
        this.hasContent = true;

      if ((this.isChartsheet) && (paramSheetData.bSa() > 0))
        this.hasContent = true;

      if ((!this.hasContent) && (paramSheetData.agu() > 0))
      {
        this.hasContent = true;
      }

      if ((this.hasContent) && (paramSheetData.bSm() == null))
      {
        return;
      }

      // The constructor has already returned if anything above set hasContent and the sheet has
      // no hyperlink table. extraObjects is set only here, and addHyperlinks adds link
      // relationships only for sheets that have it set.
      e localHyperlinkTable = paramSheetData.bSm();

      // A hyperlink table counts only when its bwS() is true.
      if ((localHyperlinkTable != null) && (localHyperlinkTable.bwS()))
      {
        this.hasContent = true;
        this.extraObjects = localHyperlinkTable;
      }
    }

    protected int getSizeHint()
    {
      return this.sizeHint;
    }

    protected e getExtraObjects()
    {
      return this.extraObjects;
    }

    protected boolean hasComments()
    {
      return this.hasComments;
    }

    /**
     * Comments alone are enough for a sheet to need a relationships part.
     */
    protected boolean needsRels()
    {
      return (this.hasContent) || (hasComments());
    }

    protected String getSheetName() {
      return this._name;
    }

    protected boolean isChartsheet() {
      return this.isChartsheet;
    }
  }

  /**
   * kind is 0 or 1 as set by collectDrawings. _sheetIndex stays -1 until collectDrawings sets it.
   */
  static class DrawingEntry
  {
    protected short kind = 0;
    protected ShapeController _shapesManager = null;
    protected int _sheetIndex = -1;

    /**
     * Image shapes match only by identity with the given entry. Other shapes recurse into their
     * children and return at the first match. A null child is handled by the recursive null check.
     */
    private boolean matchesFile(DrawingShape paramDrawingShape, DrawingContext.ImageEntry paramImageEntry)
    {
      boolean j = false;

      if (paramDrawingShape != null)
      {
        if ((paramDrawingShape instanceof ImageShape))
        {
          if (((ImageShape)paramDrawingShape).getImageEntry() == paramImageEntry)
            j = true;
        }
        else
        {
          int k = paramDrawingShape.getChildCount();
          if (k > 0)
          {
            for (int m = 0; m < k; m++) {
              DrawingShape localDrawingShape = paramDrawingShape.getChild(m);

              if (!matchesFile(localDrawingShape, paramImageEntry)) {
                continue;
              }
              return true;
            }
          }
        }
      }
      return j;
    }

    /**
     * Same walk as matchesFile, comparing each chart drawable's getChart() result by identity.
     */
    private boolean matchesChart(DrawingShape paramDrawingShape, l paramChartModel) {
      boolean j = false;

      if (paramDrawingShape != null)
      {
        if ((paramDrawingShape instanceof ChartDrawable))
        {
          ChartDrawable localChartDrawable = (ChartDrawable)paramDrawingShape;

          if (localChartDrawable.getChart() == paramChartModel)
            j = true;
        }
        else
        {
          int k = paramDrawingShape.getChildCount();
          if (k > 0)
          {
            for (int m = 0; m < k; m++) {
              DrawingShape localDrawingShape = paramDrawingShape.getChild(m);

              if (!matchesChart(localDrawingShape, paramChartModel)) continue;
              return true;
            }
          }
        }
      }
      return j;
    }

    /**
     * Walks the top-level shapes and returns true at the first one that holds the image entry. A
     * null entry or controller gives false.
     */
    protected boolean matchesFileShapes(DrawingContext.ImageEntry paramImageEntry)
    {
      boolean i = false;

      if ((paramImageEntry == null) || (this._shapesManager == null))
      {
        return i;
      }
      ShapeController localShapeController = this._shapesManager;

      int j = localShapeController.getShapeCount();
      for (int k = 0; k < j; k++)
      {
        CellShape localCellShape = localShapeController.getShape(k);

        if ((localCellShape == null) || (!matchesFile(localCellShape, paramImageEntry)))
          continue;

        return true;
      }

      return i;
    }

    /**
     * A kind 1 entry matches only when the model is the same object as GK(0) of its own sheet.
     * Other entries search their shapes for a chart drawable holding the model.
     */
    protected boolean matchesChartAt(l paramChartModel, at paramBiffWorkbook)
    {
      boolean i = false;

      if (paramChartModel == null)
        return i;

      if (this.kind == 1)
      {
        if ((paramBiffWorkbook != null) && (this._sheetIndex >= 0) && (this._sheetIndex < paramBiffWorkbook.bSy()))
        {
          am localSheetData = paramBiffWorkbook.LB(this._sheetIndex);

          if ((localSheetData != null) && (localSheetData.bSa() > 0) && (paramChartModel == localSheetData.GK(0)))
          {
            i = true;
          }

        }

      }
      else if (this._shapesManager != null) {
        ShapeController localShapeController = this._shapesManager;

        int j = localShapeController.getShapeCount();
        for (int k = 0; k < j; k++)
        {
          CellShape localCellShape = localShapeController.getShape(k);

          if ((localCellShape == null) || (!matchesChart(localCellShape, paramChartModel)))
            continue;

          return true;
        }
      }

      return i;
    }
  }

  static class TableEntry
  {
    protected int objectIndex;
    protected int _sheetIndex;
    protected int _id;

    /**
     * Placeholder values that collectTables overwrites right after construction.
     */
    public TableEntry()
    {
      this.objectIndex = -1;
      this._sheetIndex = -1;
      this._id = 0;
    }
  }

  static class ChartEntry
  {
    protected int chartIndex;
    protected int _sheetIndex;
    protected boolean hasFile;

    public ChartEntry()
    {
      // collectCharts overwrites both indexes. hasFile stays false unless the chart model's Ub()
      // is non-null.
      this.chartIndex = -1;
      this._sheetIndex = -1;

      this.hasFile = false;
    }
  }
}
