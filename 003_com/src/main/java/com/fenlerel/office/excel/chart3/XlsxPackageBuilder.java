/*
 * Turns a workbook into a tree of PackageNode folders and parts laid out as an xlsx package, plus
 * a flat list of the same parts. build runs three steps in order. collectSheets fills the
 * per-sheet SheetInfo, ShapeInfo and ChartInfo records, createRelsParts sizes and creates the
 * RelationshipCollection arrays from those records, and buildRootFolder assembles _rels, docProps,
 * xl and the content types node. Each add method that creates a part appends it to parts and
 * registers it with the collection of the part that refers to it, so those collections must
 * already exist. Indexes tie the pieces together: shape info i is drawing(i+1).xml with
 * drawingRels[i], chart info i is chart(i+1).xml, and sheet i is sheet(i+1).xml with sheetRels[i].
 */
package com.fenlerel.office.excel.chart3;

import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.drawing.SheetObjectView;

public class XlsxPackageBuilder
{
	// results of build

	protected PackageNode rootFolder = null;

	/**
	 * One entry per sheet in workbook order, filled by collectSheets.
	 */
	protected SheetInfo[] sheetInfos = null;

	/**
	 * Holds an entry only for a sheet that is a chart sheet or has at least one shape, in sheet
	 * order, so a shape index is not a sheet index.
	 */
	private ArrayList<ShapeInfo> shapeInfos = new ArrayList<ShapeInfo>();

	/**
	 * One entry for each non-null chart of every sheet, sheet by sheet, in chart order.
	 */
	private ArrayList<ChartInfo> chartInfos = new ArrayList<ChartInfo>();

	protected an _workbook = null;

	/**
	 * Both collections are created by createRelsParts. The root rels relate the docProps parts and
	 * workbook.xml, and the workbook rels relate the parts under xl.
	 */
	protected RelationshipCollection rootRels = null;

	protected RelationshipCollection workbookRels = null;

	/**
	 * Indexed by sheet; an entry is null unless that sheet's needsRels is true.
	 */
	protected RelationshipCollection[] sheetRels = null;

	/**
	 * Indexed like shapeInfos. The array stays null when there are no shape infos, and an entry
	 * stays null unless hasShapes accepts that info.
	 */
	protected RelationshipCollection[] drawingRels = null;

	/**
	 * Indexed like chartInfos; entries are created only for charts whose hasDrawing is set.
	 */
	protected RelationshipCollection[] chartRels = null;

	/**
	 * Every content part created, in creation order; returned by getParts.
	 */
	protected ArrayList<PackageNode> parts = new ArrayList<PackageNode>();

	/**
	 * Set by createRelsParts when any drawing gets a rels collection; decides whether the drawings
	 * folder gets a _rels subfolder.
	 */
	protected boolean hasDrawings = false;

	/**
	 * Set by collectSheets when any sheet has comments; this alone forces a drawings folder for
	 * the VML parts.
	 */
	protected boolean hasComments = false;

	/**
	 * Set through setExtraParts before build; enables addExtras.
	 */
	private boolean extraParts = false;

	/**
	 * Depends on rootRels and workbookRels from createRelsParts, since the add methods register
	 * relationships on them. The content types node receives this builder and is added after the
	 * xl folder is complete.
	 */
	private void buildRootFolder()
	{
		// -2: folder node
		rootFolder = new PackageNode("Root", -2);
		PackageNode rels = new PackageNode("_rels", -2);

		addRootRels(rels);
		rootFolder.addChild(rels);
		PackageNode docProps = new PackageNode("docProps", -2);

		addDocProps(docProps);
		rootFolder.addChild(docProps);
		PackageNode xl = new PackageNode("xl", -2);

		addXlFolder(xl);

		rootFolder.addChild(xl);

		WorkbookNode contentTypes = new WorkbookNode(
				"[Content_Types].xml", this);
		rootFolder.addChild(contentTypes);
	}

	/**
	 * The count comes from bmh(), and each sheet and its name from FP(i) and fz(i). Shape and
	 * chart infos are collected in the same pass, so their lists follow sheet order.
	 */
	private void collectSheets()
	{
		int sheetCount = _workbook.bmh();
		sheetInfos = new SheetInfo[sheetCount];

		for (int i = 0; i < sheetCount; i++)
		{
			aj sheet = _workbook.FP(i);
			sheetInfos[i] = new SheetInfo(sheet, _workbook.fz(i));
			this.collectSheetInfo(sheet, i);
			this.collectChartInfo(sheet, i);
			if (sheetInfos[i].hasComments())
				hasComments = true;
		}
	}

	/**
	 * Example: with three sheets where only the second has drawable shapes, shapeInfos holds one
	 * entry. drawingRels then has length 1 and its entry is named drawing1.xml.rels, while
	 * sheetRels[1] is named sheet2.xml.rels.
	 */
	private void createRelsParts()
	{

		rootRels = new RelationshipCollection(".rels");
		workbookRels = new RelationshipCollection("workbook.xml.rels");
		int shapeCount = shapeInfos.size();

		if (shapeCount > 0)
			drawingRels = new RelationshipCollection[shapeCount];

		int sheetCount = getSheetCount();

		if (sheetCount > 0)
		{
			sheetRels = new RelationshipCollection[sheetCount];
			for (int i = 0; i < sheetCount; i++)
			{
				SheetInfo sheetInfo = sheetInfos[i];
				if ((sheetInfo != null) && sheetInfo.needsRels())
				{
					String name = sheetName(i) + ".rels";
					sheetRels[i] = new RelationshipCollection(name);
				}
			}
		}

		for (int i = 0; i < shapeCount; i++)
		{
			ShapeInfo shapeInfo = shapeInfos.get(i);
			// An info whose shapes have no drawing content gets no rels collection here, but
			// addDrawings still gives it a drawing part.
			if (hasShapes(shapeInfo))
			{
				String name = drawingName(i) + ".rels";
				drawingRels[i] = new RelationshipCollection(name);
				hasDrawings = true;
			}
		}

		int chartCount = chartInfos.size();
		chartRels = new RelationshipCollection[chartCount];

		for (int i = 0; i < chartCount; i++)
		{
			ChartInfo chartInfo = chartInfos.get(i);
			if ((chartInfo != null) && chartInfo.hasDrawing)
			{
				String name = chartName(i) + ".rels";
				chartRels[i] = new RelationshipCollection(name);
			}
		}
	}

	/**
	 * Returns 0 when there is no workbook or when bmE() gives no cache.
	 */
	private int getMediaCount()
	{
		int mediaCount = 0;
		ImageCache mediaInfo = null;

		if (_workbook != null)
		{
			mediaInfo = _workbook.bmE();
			if (mediaInfo != null)
				mediaCount = mediaInfo.getCount();
		}

		return mediaCount;
	}

	private int getSheetCount()
	{
		return sheetInfos == null ? 0 : sheetInfos.length;
	}

	private boolean hasChartsheets()
	{
		boolean res = false;

		for (int i = 0; i < getSheetCount(); i++)
		{
			if (sheetInfos[i].isChartsheet())
			{
				res = true;
				break;
			}
		}

		return res;
	}

	/**
	 * Case-insensitive lookup by file name that returns the first match, or null for a null list
	 * or name; for example, image1.PNG finds a node named Image1.png.
	 */
	private ImageNode findByName(ArrayList<ImageNode> list, String name)
	{
		ImageNode res = null;

		if (list == null)
			return res;

		if (name == null)
			return res;

		int length = list.size();
		String t = name.toLowerCase();

		for (int i = 0; i < length; i++)
		{
			ImageNode iinf = list.get(i);
			if (iinf != null)
			{
				String name1 = iinf.getName();
				if (name1 != null)
					if (name1.toLowerCase().compareTo(t) == 0)
					{
						res = iinf;
						break;
					}
			}

		}
		return res;
	}

	/**
	 * Chart sheets go under chartsFolder and all others under folder. chartsFolder is non-null
	 * whenever a chart sheet exists, because addXlFolder creates it from hasChartsheets.
	 */
	private void addWorksheets(PackageNode folder, PackageNode chartsFolder)
	{
		int sheetCount = 0;

		if (folder == null)
			return;

		sheetCount = getSheetCount();
		boolean workbookNamesFlag = false;
		boolean workbookChartsFlag = false;

		for (int i = 0; i < sheetCount; i++)
		{
			String sheetName = sheetName(i);
			WorksheetNode sheet = null;

			if (sheetInfos[i].isChartsheet())
			{
				sheet = new WorksheetNode(sheetName, i, sheetRels[i], true,
						sheetInfos[i].getPriority());
				chartsFolder.addChild(sheet);
				if (!workbookChartsFlag && sheetInfos[i].needsRels())
				{
					workbookChartsFlag = true;
				}
			}
			else
			{
				sheet = new WorksheetNode(sheetName, i, sheetRels[i],
						false, sheetInfos[i].getPriority());
				folder.addChild(sheet);
				if (!workbookNamesFlag && sheetInfos[i].needsRels())
				{
					workbookNamesFlag = true;
				}
			}

			// Each sheet of either kind becomes a part and a workbook relationship, in sheet
			// order.
			parts.add(sheet);
			workbookRels.addRelationship(sheet);
		}

		// A _rels subfolder is added only under a folder that has at least one sheet needing rels.
		if (workbookNamesFlag || workbookChartsFlag)
		{
			PackageNode rels1 = null;
			PackageNode rels2 = null;
			if (workbookNamesFlag)
			{
				rels1 = new PackageNode("_rels", -2);
				folder.addChild(rels1);
			}
			if (workbookChartsFlag)
			{
				rels2 = new PackageNode("_rels", -2);
				chartsFolder.addChild(rels2);

			}
			addSheetRels(rels1, rels2);

		}
	}

	/**
	 * A ShapeInfo is made when sheet.Bq(), the value SheetInfo keeps as its chart-sheet flag, is
	 * true (shapeType 1), or when the sheet has shapes (shapeType 0). Other sheets get no entry.
	 */
	private void collectSheetInfo(aj sheet, int sheetIndex)
	{
		ShapeSelector shapesManager = sheet.AN();
		ShapeInfo shi = null;

		if (sheet.Bq()
				|| ((shapesManager != null) && (shapesManager.getShapeCount() > 0)))
		{
			shi = new ShapeInfo();

			shi._shapesManager = shapesManager;
			shi.sheetIndex = sheetIndex;

			if (sheet.Bq())
			{
				shi.shapeType = 1;
			}
			else
			{
				shi.shapeType = 0;
			}

			shapeInfos.add(shi);

			if (sheet.getChartCount() > 0)
			{
			}

		}
	}

	/**
	 * A shapeType 1 info always counts. Otherwise at least one top-level shape must have drawing
	 * content, as decided by hasDrawingContent.
	 */
	private boolean hasShapes(ShapeInfo shapeInfo)
	{
		boolean res = false;

		if (shapeInfo == null)
			return res;

		if (shapeInfo.shapeType == 1)
		{
			res = true;
		}
		else
		{
			ShapeSelector shapesManager = shapeInfo._shapesManager;

			if (shapesManager != null)
			{
				int shapeCount = shapesManager.getShapeCount();

				for (int i = 0; i < shapeCount; i++)
				{
					DrawingObject dObj = shapesManager.getShape(i);
					if (this.hasDrawingContent(dObj))
					{
						res = true;
						break;
					}
				}

			}

		}

		return res;
	}

	/**
	 * As called from addWorksheets, the first argument is the worksheets' _rels folder and the
	 * second is the chartsheets' one. A chart sheet's collection goes to the second when that is
	 * non-null; every other case goes to the first when that is non-null.
	 */
	private void addSheetRels(PackageNode chartsheet, PackageNode sheet)
	{
		int sheetCount = 0;

		if ((chartsheet != null) || (sheet != null))
		{
			sheetCount = this.getSheetCount();
			for (int i = 0; i < sheetCount; i++)
			{
				if (sheetRels[i] != null)
					if (sheetInfos[i].isChartsheet() && (sheet != null))
						sheet.addChild(sheetRels[i]);
					else if (chartsheet != null)
						chartsheet.addChild(sheetRels[i]);
			}
		}
	}

	/**
	 * Each chart's position within its sheet is kept as drawingIndex, so findChartIndex can pass
	 * the same index to Bu. hasDrawing is set when AN() on the chart is non-null and decides
	 * whether createRelsParts gives the chart a rels collection.
	 */
	private void collectChartInfo(aj sheet, int sheetIndex)
	{
		int chartCount = sheet.getChartCount();
		for (int i = 0; i < chartCount; i++)
		{
			org.apache.poi.hssf.usermodel.h chartModel = sheet.Bu(i);
			if (chartModel != null)
			{
				ChartInfo chartInfo = new ChartInfo();

				chartInfo.sheetIndex = sheetIndex;
				chartInfo.drawingIndex = i;

				if (chartModel.AN() != null) // has drawing
				{
					chartInfo.hasDrawing = true;
				}

				chartInfos.add(chartInfo);
			}
		}
	}

	/**
	 * Recursive test: an ImageCell counts only when its cache entry has a file name, a
	 * SheetObjectView always counts, and any other object counts when one of its children does.
	 * Null gives false.
	 */
	private boolean hasDrawingContent(DrawingObject drawingObj)
	{
		boolean res = false;

		if (drawingObj == null)
			return res;

		if (drawingObj instanceof ImageCell)
		{
			ImageCache.ImageEntry ent = ((ImageCell) drawingObj).getEntry();
			if ((ent != null) && (ent.getFileName() != null))
				res = true;
		}
		else if (drawingObj instanceof SheetObjectView)
		{
			res = true;
		}
		else
		{
			int childCount = drawingObj.getChildCount();
			if (childCount > 0)
			{
				for (int i = 0; i < childCount; i++)
				{
					DrawingObject dObj = drawingObj.getChildAt(i);
					if (dObj != null)
						if (this.hasDrawingContent(dObj))
						{
							res = true;
							break;
						}
				}
			}
		}

		return res;

	}

	private void addRootRels(PackageNode rels)
	{
		if (rels != null)
		{
			rels.addChild(rootRels);
		}
	}

	/**
	 * app.xml receives the sheet infos; both property parts are related from the package root
	 * rels.
	 */
	private void addDocProps(PackageNode folder)
	{
		if (folder != null)
		{
			TitlesNode titles = new TitlesNode(sheetInfos, "app.xml", 6);
			folder.addChild(titles);
			parts.add(titles);
			rootRels.addRelationship(titles);

			PackageNode corelProps = new TitlesNode("core.xml", 7);
			folder.addChild(corelProps);
			parts.add(corelProps);
			rootRels.addRelationship(corelProps);
		}
	}

	/**
	 * workbook.xml hangs off the root rels, while styles, shared strings, theme, sheets and any
	 * macro part hang off workbookRels.
	 */
	private void addXlFolder(PackageNode folder)
	{
		if (folder != null)
		{
			OfficeDocumentNode officeDocument = new OfficeDocumentNode(
					"workbook.xml", _workbook, workbookRels);
			folder.addChild(officeDocument);
			parts.add(officeDocument);
			rootRels.addRelationship(officeDocument);

			PackageNode styles = new PackageNode("styles.xml", 2);
			folder.addChild(styles);
			parts.add(styles);
			workbookRels.addRelationship(styles);

			PackageNode sharedStrings = new PackageNode(
					"sharedStrings.xml", 10);
			folder.addChild(sharedStrings);
			parts.add(sharedStrings);
			workbookRels.addRelationship(sharedStrings);

			// With no sheets, only workbook, styles and shared strings are added, and there is no
			// workbook _rels folder.
			if (this.getSheetCount() > 0)
			{
				PackageNode relsFolder = new PackageNode("_rels", -2);
				folder.addChild(relsFolder);
				addWorkbookRels(relsFolder);

				PackageNode themeFolder = new PackageNode("theme", -2);
				folder.addChild(themeFolder);
				addThemePart(themeFolder);

				// Comments alone still need this folder, because addDrawings places one VML
				// drawing per commented sheet in it.
				if ((shapeInfos.size() > 0) || hasComments)
				{
					PackageNode drawingsFolder = new PackageNode("drawings",
							-2);
					folder.addChild(drawingsFolder);
					addDrawings(drawingsFolder);
				}

				if (chartInfos.size() > 0)
				{
					PackageNode chartsFolder = new PackageNode("charts", -2);
					folder.addChild(chartsFolder);
					addCharts(chartsFolder);
				}

				if (this.getMediaCount() > 0)
				{
					PackageNode mediaFolder = new PackageNode("media", -2);
					folder.addChild(mediaFolder);
					addMedia(mediaFolder);

				}

				PackageNode worksheetsFolder = new PackageNode("worksheets",
						-2);
				folder.addChild(worksheetsFolder);
				PackageNode chartsheetsFolder = null;

				if (this.hasChartsheets())
				{
					chartsheetsFolder = new PackageNode("chartsheets", -2);
					folder.addChild(chartsheetsFolder);
				}

				addWorksheets(worksheetsFolder, chartsheetsFolder);
				addComments(folder);

				if (extraParts)
					addExtras(folder);
			}
		}
	}

	/**
	 * Names are one-based, so index 0 gives drawing1.xml. VML and comments names take the sheet
	 * index; drawing and chart names take the shape or chart info index.
	 */
	private String drawingName(int index)
	{
		return "drawing" + (index + 1) + ".xml";
	}

	private String vmlDrawingName(int index)
	{
		return "vmlDrawing" + (index + 1) + ".vml";
	}

	private String commentsName(int index)
	{
		return "comments" + (index + 1) + ".xml";
	}

	private String chartName(int index)
	{
		return "chart" + (index + 1) + ".xml";
	}

	private String sheetName(int index)
	{
		return "sheet" + (index + 1) + ".xml";
	}

	private void addWorkbookRels(PackageNode folder)
	{
		if (folder != null)
		{
			folder.addChild(workbookRels);
		}
	}

	private void addThemePart(PackageNode folder)
	{
		if (folder != null)
		{
			PackageNode themePart = new PackageNode("theme1.xml", 1);
			folder.addChild(themePart);
			parts.add(themePart);
			workbookRels.addRelationship(themePart);
		}
	}

	private void addDrawings(PackageNode folder)
	{
		if (folder != null)
		{
			if (hasDrawings)
			{
				PackageNode drawingRelsFolder = new PackageNode("_rels", -2);
				folder.addChild(drawingRelsFolder);
				addDrawingRels(drawingRelsFolder);
			}

			// Every shape info gets a drawing part named by its shape index, even when its
			// drawingRels entry is null.
			int shapeCount = shapeInfos.size();
			for (int i = 0; i < shapeCount; i++)
			{
				ShapeInfo shapeInfo = shapeInfos.get(i);
				int sheetIndex = shapeInfo.sheetIndex;
				DrawingNode drawingPart;
				String name = drawingName(i);
				short type = shapeInfo.shapeType;
				drawingPart = new DrawingNode(name, type,
						shapeInfo._shapesManager, drawingRels[i], i,
						shapeInfo.sheetIndex);
				folder.addChild(drawingPart);
				parts.add(drawingPart);

				if (sheetIndex >= 0)
				{
					// The drawing is related from its sheet's rels only when that sheet has a rels
					// collection and the type is not 2.
					if ((sheetRels[sheetIndex] != null) && (type != 2))
						sheetRels[sheetIndex].addRelationship(drawingPart);
				}
			}

			int sheetCount = this.getSheetCount();
			// VML names follow the sheet index, while the third constructor argument counts only
			// commented sheets. For example, comments on sheets 0 and 2 give vmlDrawing1.vml with
			// 0 and vmlDrawing3.vml with 1.
			int numVml = 0;
			for (int i = 0; i < sheetCount; i++)
			{
				if (sheetInfos[i].hasComments())
				{
					String name = vmlDrawingName(i);
					aj sheet = _workbook.FP(i);
					VmlDrawingNode vmlNode = new VmlDrawingNode(name, sheet,
							numVml++);
					folder.addChild(vmlNode);
					parts.add(vmlNode);

					if (sheetRels[i] != null)
					{
						sheetRels[i].addRelationship(vmlNode);
					}
				}
			}
		}
	}

	/**
	 * One comments part per commented sheet, named by sheet index; the node carries the sheet that
	 * CommentsWriter reads the comments from.
	 */
	private void addComments(PackageNode folder)
	{
		int sheetCount = 0;

		if (folder != null)
		{
			sheetCount = this.getSheetCount();
			for (int i = 0; i < sheetCount; i++)
			{
				if (sheetInfos[i].hasComments())
				{
					String name = commentsName(i);
					aj sheet = _workbook.FP(i);
					CommentsNode commentsNode = new CommentsNode(name, sheet);
					folder.addChild(commentsNode);
					parts.add(commentsNode);

					if (sheetRels[i] != null)
						sheetRels[i].addRelationship(commentsNode);
				}
			}
		}
	}

	/**
	 * Called only when hasDrawings is true, which happens only after drawingRels has been
	 * allocated.
	 */
	private void addDrawingRels(PackageNode folder)
	{
		int length = drawingRels.length;
		for (int i = 0; i < length; i++)
			if (drawingRels[i] != null)
				folder.addChild(drawingRels[i]);
	}

	private void addCharts(PackageNode folder)
	{
		if (folder != null)
		{
			int numCharts = chartInfos.size();

			for (int i = 0; i < numCharts; i++)
			{
				ChartInfo chartInfo = chartInfos.get(i);

				String chartName = chartName(i);
				ChartNode chartPart = new ChartNode(chartName,
						chartInfo.sheetIndex, chartInfo.drawingIndex);
				folder.addChild(chartPart);
				parts.add(chartPart);

				// Links the chart to the first drawing whose shape info applies to it. When none
				// does, or that drawing has no rels, the chart is only added to the folder.
				int drawingIndex = findChartIndex(i);
				if (drawingIndex >= 0)
					if ((drawingRels != null)
							&& (drawingRels[drawingIndex] != null))
						drawingRels[drawingIndex].addRelationship(chartPart);
			}
		}
	}

	private void addMedia(PackageNode folder)
	{
		if (folder != null)
		{
			int mediaCount = 0;
			ImageCache mediaInfo = null;
			ArrayList<ImageNode> imageNodes = new ArrayList<ImageNode>();
			ImageNode mediaNode = null;
			boolean newMedia;

			if (_workbook != null)
			{
				mediaInfo = _workbook.bmE();
				if (mediaInfo != null)
					mediaCount = mediaInfo.getCount();
				else
					mediaCount = 0;
			}

			for (int i = 0; i < mediaCount; i++)
			{
				ImageCache.ImageEntry ent = mediaInfo.getEntry(i);

				// An entry without a file name has no media part for the drawings to link.
				if ((ent != null) && (ent.getFileName() != null))
				{
					String fileName = ent.getFileName();
					newMedia = false;
					mediaNode = null;

					if (fileName != null)
					{
						// Entries sharing a file name, compared case-insensitively, reuse one
						// ImageNode, so each file appears once in the media folder; the node keeps
						// the index of the first such entry.
						mediaNode = this.findByName(imageNodes, fileName);
						if (mediaNode == null)
						{
							mediaNode = new ImageNode(fileName, i);
							newMedia = true;
						}
					}

					if (newMedia)
					{
						folder.addChild(mediaNode);
						parts.add(mediaNode);
						imageNodes.add(mediaNode);
					}

					int startShape = 0;
					int shapeIndex = 0;

					// Relates the media node from every drawing whose shape info shows this entry.
					// For example, matches at shape infos 0 and 2 give searches starting at 0, 1
					// and 3; the last returns -1 and ends the loop.
					do
					{
						shapeIndex = this.findShapeIndex(ent, startShape);
						if (shapeIndex >= 0)
						{
							if ((mediaNode != null) && (drawingRels != null)
									&& (drawingRels[shapeIndex] != null))
								drawingRels[shapeIndex]
										.addRelationship(mediaNode);
							startShape = shapeIndex + 1;
						}

					} while (shapeIndex >= 0);
				}
			}
		}
	}

	/**
	 * Adds the VBA project part only when bmI() is non-null. Any Throwable raised here is caught
	 * and ignored, so build still completes.
	 */
	private void addExtras(PackageNode folder)
	{
		try
		{
			if (folder != null)
			{
				if (_workbook.bmI() != null)
				{
					VbaProjectNode macro = new VbaProjectNode();
					folder.addChild(macro);
					parts.add(macro);
					workbookRels.addRelationship(macro);
				}
			}
		}
		catch (Throwable t)
		{

		}
	}

	/**
	 * Null until build runs with a non-null workbook.
	 */
	public PackageNode getRoot()
	{
		return rootFolder;
	}

	public ArrayList<PackageNode> getParts()
	{
		return parts;
	}

	// internal members

	protected int findShapeIndex(ImageCache.ImageEntry entry, int startShape)
	{
		int res = -1;

		if (shapeInfos != null)
		{
			int length = shapeInfos.size();
			for (int i = startShape; i < length; i++)
			{
				ShapeInfo info = shapeInfos.get(i);
				if ((info != null) && info.matchesEntry(entry))
				{
					res = i;
					break;
				}
			}
		}

		return res;

	}

	public void setExtraParts(boolean value)
	{
		extraParts = value;
	}

	/**
	 * A null workbook leaves rootFolder null. The three steps must run in this order, because the
	 * rels arrays are sized from the collected infos and the tree registers relationships on them.
	 */
	public void build(an workbook)
	{
		rootFolder = null;

		if (workbook != null)
		{
			_workbook = workbook;

			collectSheets();
			createRelsParts();

			buildRootFolder();
		}
	}

	/**
	 * Searches for a chart node in the shape info collection.
	 * 
	 * @param chartIndex index in the chart info list
	 * @return Index of the first drawing relationship for the found shape
	 *         otherwise -1.
	 */
	protected int findChartIndex(int chartIndex)
	{
		int res = -1;

		if (chartIndex < 0)
			return res;

		if (chartIndex >= this.chartInfos.size())
			return res;

		ChartInfo info = chartInfos.get(chartIndex);

		if (info == null)
			return res;

		int sheetIndex = info.sheetIndex;

		if (sheetIndex < 0)
			return res;

		if (sheetIndex >= this._workbook.bmh())
			return res;

		aj sheet = this._workbook.FP(sheetIndex);

		if (sheet == null)
			return res;

		int drawingIndex = info.drawingIndex;

		if (drawingIndex < 0)
			return res;

		if (drawingIndex >= sheet.getChartCount())
			return res;

		org.apache.poi.hssf.usermodel.h chartModel = sheet.Bu(drawingIndex);

		if (chartModel != null)
		{
			int shapeCount = this.shapeInfos.size();

			// A shapeType 1 info matches the first chart of its sheet. Other infos match when one
			// of their shapes contains a SheetObjectView for this chart model.
			for (int i = 0; i < shapeCount; i++)
			{
				ShapeInfo shInfo = shapeInfos.get(i);
				if ((shInfo != null) && shInfo.appliesTo(chartModel, _workbook))
				{
					res = i;
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Flags are read once from a sheet at construction; a null sheet leaves every flag false and
	 * priority at 3.
	 */
	static class SheetInfo
	{

		private boolean chartsheetFlag = false;

		private boolean commentsFlag = false;

		private int priority = 3;

		private boolean drawingFlag = false;

		private String _name;

		protected SheetInfo(aj sheet, String name)
		{

			if (sheet != null)
			{
				_name = name;
				chartsheetFlag = sheet.Bq();
				commentsFlag = sheet.Bn();

				// Integer division: a value of 45 from Ft() gives priority 3 + 2 = 5.
				priority += (sheet.Ft() / 20);

				// drawingFlag makes needsRels true, as commentsFlag also does.
				if (sheet.AN() != null)
					drawingFlag = true;

				if (chartsheetFlag && sheet.getChartCount() > 0)
					drawingFlag = true;
			}
		}

		protected int getPriority()
		{
			return priority;
		}

		protected boolean hasComments()
		{
			return commentsFlag;
		}

		protected boolean needsRels()
		{
			return drawingFlag || this.hasComments();
		}

		protected String getName()
		{
			return _name;
		}

		protected boolean isChartsheet()
		{
			return chartsheetFlag;
		}
	}

	/**
	 * shapeType 1 marks a chart-sheet info and 0 one built from a sheet's shapes; sheetIndex links
	 * back to sheetInfos.
	 */
	static class ShapeInfo
	{

		protected short shapeType = 0;

		protected ShapeSelector _shapesManager = null;

		protected int sheetIndex = -1;

		/**
		 * Walks an object and its children and matches an ImageCell whose cache entry is the same
		 * object as entry, not merely an equal one.
		 */
		private boolean matchesChartInfo(DrawingObject obj,
				ImageCache.ImageEntry entry)
		{
			boolean res = false;

			if (obj == null)
				return res;

			if (obj instanceof ImageCell)
			{
				ImageCache.ImageEntry entry1 = ((ImageCell) obj).getEntry();

				if (entry1 == entry)
					res = true;
			}
			else
			{
				int childCount = obj.getChildCount();
				if (childCount > 0)
					for (int i = 0; i < childCount; i++)
					{
						DrawingObject cc = obj.getChildAt(i);
						if (matchesChartInfo(cc, entry))
						{
							res = true;
							break;
						}
					}
			}

			return res;
		}

		/**
		 * The same walk as matchesChartInfo, but it matches a SheetObjectView whose getSheet() is
		 * this exact chart model.
		 */
		private boolean containsDrawing(DrawingObject obj,
				org.apache.poi.hssf.usermodel.h sheet)
		{
			boolean res = false;

			if (obj == null)
				return res;

			if (obj instanceof SheetObjectView)
			{
				SheetObjectView chart = (SheetObjectView) obj;
				if (chart.getSheet() == sheet)
					res = true;
			}
			else
			{
				int childCount = obj.getChildCount();
				if (childCount > 0)
					for (int i = 0; i < childCount; i++)
					{
						DrawingObject cc = obj.getChildAt(i);
						if (containsDrawing(cc, sheet))
						{
							res = true;
							break;
						}
					}
			}

			return res;
		}

		protected boolean appliesTo(org.apache.poi.hssf.usermodel.h sheet,
				an workbook)
		{
			boolean res = false;

			if (sheet == null)
				return res;

			if (shapeType == 1)
			{
				if (workbook != null)
				{
					// For chart-sheet infos, only the first chart of the sheet at sheetIndex is
					// compared, by identity.
					if (sheetIndex >= 0 && sheetIndex < workbook.bmh())
					{
						aj sheet1 = workbook.FP(sheetIndex);
						if (sheet1 != null)
						{
							int chartCount = sheet1.getChartCount();

							if (chartCount > 0)
								if (sheet == sheet1.Bu(0))
									res = true;
						}
					}
				}
			}
			else if (_shapesManager != null)
			{
				int length = _shapesManager.getShapeCount();
				for (int i = 0; i < length; i++)
				{
					CellShape shape = _shapesManager.getShape(i);
					if (shape != null)
						if (containsDrawing(shape, sheet))
						{
							res = true;
							break;
						}
				}
			}

			return res;
		}

		/**
		 * Returns false for a null entry or an info without a shape selector; otherwise any
		 * top-level shape tree holding the entry gives a match.
		 */
		protected boolean matchesEntry(ImageCache.ImageEntry entry)
		{
			boolean res = false;

			if (entry == null)
				return res;

			if (_shapesManager == null)
				return res;

			int shapeCount = _shapesManager.getShapeCount();

			for (int i = 0; i < shapeCount; i++)
			{
				CellShape shape = _shapesManager.getShape(i);
				if (shape != null)
					if (matchesChartInfo(shape, entry))
					{
						res = true;
						break;
					}
			}

			return res;
		}
	}

	/**
	 * drawingIndex is the chart's position among its sheet's charts, not a drawing part index.
	 */
	static class ChartInfo
	{

		protected int drawingIndex = -1;

		protected int sheetIndex = -1;

		protected boolean hasDrawing = false;

	}

}
