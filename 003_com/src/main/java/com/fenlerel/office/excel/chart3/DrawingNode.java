package com.fenlerel.office.excel.chart3;

import com.fenlerel.office.excel.drawing.ShapeSelector;

/**
 * A drawing part. Its relationships live in a separate collection, not among its tree children.
 */
public class DrawingNode extends PackageNode
{
	// The index of this drawing file among all drawings
	private int drawingIndex = 0;
	// The type of drawing
	private short shapeType = 0;
	// The shapes manager assigned to this drawing
	private ShapeSelector _shapesManager = null;
	// The index of the sheet that contains this drawing in its shapes collection
	private int sheetIndex = -1;
	// The relationship collection of this drawing
	private RelationshipCollection relations;
	
	/**
	 * Creates a new instance of this type.
	 * @param name
	 * @param shapeType
	 * @param shapesManager
	 * @param shapeRefs
	 * @param index
	 * @param sheetIndex
	 */
	protected DrawingNode(String name, short shapeType, ShapeSelector shapesManager, RelationshipCollection shapeRefs, int index, int sheetIndex)
	{
		// A shapeType of 2 makes RelationshipCollection link this drawing as chart user shapes
		// instead of as a plain drawing.
		super(name, NODE_DRAWING);
		
		this.shapeType = shapeType;
		relations = shapeRefs;
		drawingIndex = index;
		_shapesManager = shapesManager;
		
		this.sheetIndex = sheetIndex;
	}
	
	/**
	 * Returns the index of the sheet that contains this drawing.
	 * @return
	 */
	public int getSheetIndex()
	{
		return sheetIndex;
	}
	
	/**
	 * Returns the type of shape that this drawing holds.
	 * @return
	 */
	public short getShapeType()
	{
		return shapeType;
	}
	
	/**
	 * Returns the relationships of this drawing with other package parts.
	 * @return
	 */
	public RelationshipCollection getRelationships()
	{
		return relations;
	}
	
	/**
	 * Returns the shapes manager of this drawing.
	 */
	public ShapeSelector getShapesManager()
	{
		return _shapesManager;
	}
}
