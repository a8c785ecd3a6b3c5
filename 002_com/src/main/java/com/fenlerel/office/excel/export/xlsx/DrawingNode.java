/*
 * Part node of type 9 that keeps the shape type, shape controller, its own RelationshipsPart and
 * the sheet index for a drawing. RelationshipsPart reads getShapeType() to choose between the
 * chart user shapes relationship for shape type 2 and the plain drawing relationship.
 */
package com.fenlerel.office.excel.export.xlsx;

import com.fenlerel.office.excel.shapes.ShapeController;

public class DrawingNode extends PartNode
{
  private int shapeOrder = 0;
  private short shapeType = 0;
  private ShapeController _shapesManager = null;
  private int _sheetIndex = -1;

  private RelationshipsPart relationships;


  protected DrawingNode(
    String name, short shapeType,
    ShapeController shapesManager,
    RelationshipsPart relationships,
    int shapeOrder,
    int sheetIndex)
  {
    super(name, 9);

    this.shapeType = shapeType;
    this.relationships = relationships;
    this.shapeOrder = shapeOrder;
    _shapesManager = shapesManager;
    _sheetIndex = sheetIndex;
  }


  public int getSheetIndex()
  {
    return _sheetIndex;
  }


  public short getShapeType()
  {
    return shapeType;
  }


  public RelationshipsPart getRelationships()
  {
    return relationships;
  }


  public ShapeController getShapesManager()
  {
    return _shapesManager;
  }
}
