package com.fenlerel.office.excel.chart3;

import java.util.ArrayList;

/**
 * The relationships part for one source part. An entry's index gives its "rIdN" id in the written
 * XML.
 */
public class RelationshipCollection extends PackageNode
{
	/**
	 * A simple data holder class for relationship entries.
	 */
	static class RelationshipEntry
	{
		// Target package.
		public PackageNode part = null;
		// Type (namespace URL) of this relationship.
		public String type;
		
		/**
		 * Creates a basic relationship object.
		 * @param targetPart
		 * @param relationName
		 */
		protected RelationshipEntry(PackageNode targetPart, String relationName)
		{
			part = targetPart;
			type = relationName;
		}
	}
	
	// Package relationships.
	protected ArrayList<RelationshipEntry> relations = new ArrayList<RelationshipEntry>();
	
	/**
	 * Creates a new relationship collection object.
	 * @param name
	 */
	protected RelationshipCollection(String name)
	{
		super(name, NODE_RELATIONSHIPS);
	}
	
	/**
	 * Returns the number of relationships in this collection.
	 * @return
	 */
	public int getRelationshipCount()
	{
		return relations.size();
	}
	
	/**
	 * Adds a new relationship to the relationships collection.
	 * @param objectPart
	 */
	public void addRelationship(PackageNode objectPart)
	{
		// A null part is ignored.
		if (objectPart == null)
			return;
		
		String relationship = null;
		
		switch (objectPart.getType())
		{
		case PackageNode.NODE_CHART:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";
			break;
			
		case PackageNode.NODE_CHARTSHEET:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet";
			break;
			
		case PackageNode.NODE_COMMENTS:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments";
			break;
			
		case PackageNode.NODE_DOC_PROP:
			relationship = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties";
			break;
			
		case PackageNode.NODE_DRAWING:
			int drawingType = ((DrawingNode)objectPart).getShapeType();
			// Drawings of shape type 2 hold user shapes of a chart.
			if (drawingType == 2)
				relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes";
			else
				relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
			break;
			
		case PackageNode.NODE_EXTP:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties";
			break;
			
		case PackageNode.NODE_IMAGE:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
			break;
			
		case PackageNode.NODE_RELATIONSHIPS:
			break;
			
		case PackageNode.NODE_SHEET:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";
			break;
			
		case PackageNode.NODE_STYLES:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";
			break;
			
		case PackageNode.NODE_THEME:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme";
			break;
			
		case PackageNode.NODE_VBA_PROJECT:
			relationship = "http://schemas.microsoft.com/office/2006/relationships/vbaProject";
			break;
			
		case PackageNode.NODE_VML:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing";
			break;
			
		case PackageNode.NODE_OFFICE_DOCUMENT:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument";
			break;
			
		case PackageNode.NODE_VALUES:
			relationship = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings";
			break;
			
		// Relationship parts, folders, unknown nodes and workbook nodes get no relationship and
		// are not added, so ids stay consecutive over the added parts only.
		default:
			break;
		}

		if (relationship != null)
		{
			RelationshipEntry entry = new RelationshipEntry(objectPart, relationship);
			relations.add(entry);
		}
	}
	
	/**
	 * Returns the type of the relationship.
	 * @param index
	 * @return
	 */
	public String getRelationshipType(int index)
	{
		return (index < 0 || index >= relations.size()) ? null : relations.get(index).type;
	}
	
	/**
	 * Returns the target of the relationship.
	 * @param index
	 * @return
	 */
	public String getRelationshipTarget(int index)
	{
		if (index < 0 || index >= relations.size())
			return null;

		// Builds a target relative to the folder above this part's parent, the folder that holds
		// the source part. For example, with this part at /xl/_rels/..., /xl/worksheets/sheet1.xml
		// becomes "worksheets/sheet1.xml". When that folder is the root, commonPath is "/" and
		// only the leading slash is dropped. Without a grandparent, the absolute path is returned.
		String target = relations.get(index).part.getPath();
		String commonPath = null;
		
		// Try to convert the target to a path that is relative to the package file.
		if (parent != null && parent.parent != null)
			commonPath = parent.parent.getPath() + "/";
		
		if (commonPath != null && commonPath.length() > 0)
		{
			if (!target.startsWith(commonPath))
			{
				// Try to provide a more compact and relative path. Locate the common
				// starting portion of both strings.
				int index2 = commonPath.length() - 1 - 1;
				int j = 0;
				boolean commonFound = false;
				while (index2 >= 0)
				{
					if (commonPath.charAt(index2) == '/')
					{
						// Each slash stepped over means one more "../". For example,
						// /docProps/app.xml seen from "/xl/" becomes "../docProps/app.xml".
						j += 1;
						commonPath = commonPath.substring(0, index2 + 1);
						if (target.startsWith(commonPath))
						{
							commonFound = true;
							break;
						}
					}
					
					index2 -= 1;
				}
				
				if (commonFound == false)
				{
					j += 1;
					target = target.substring(1);
				}
				else
					target = target.substring(commonPath.length());
				
				for (int l = 0; l < j; l += 1)
					target = "../" + target;
			}
			else
				target = target.substring(commonPath.length());
		}
		
		return target;
	}
	
	/**
	 * Returns the package part object for the target of the relationship.
	 * @param index
	 * @return
	 */
	public PackageNode getRelationshipPart(int index)
	{
		return (index < 0 || index >= relations.size()) ? null : relations.get(index).part;
	}
}
