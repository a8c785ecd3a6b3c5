package com.fenlerel.office.excel.chart3;

import java.util.ArrayList;

/**
 * One node in the tree of package parts. A node's zip path is built from the names on the way up
 * to the root.
 */
public class PackageNode
{
	// Types of nodes
	public static final int NODE_FOLDER = -2;
	public static final int NODE_UNKNOWN = -1;
	public static final int NODE_WORKBOOK = 0;
	public static final int NODE_THEME = 1;
	public static final int NODE_STYLES = 2;
	public static final int NODE_RELATIONSHIPS = 3;
	public static final int NODE_OFFICE_DOCUMENT = 4;
	public static final int NODE_CHART = 5;
	public static final int NODE_EXTP = 6;
	public static final int NODE_DOC_PROP = 7;
	public static final int NODE_SHEET = 8;
	public static final int NODE_DRAWING = 9;
	public static final int NODE_VALUES = 10;
	public static final int NODE_COMMENTS = 11;
	public static final int NODE_CHARTSHEET = 12;
	public static final int NODE_VML = 13;
	public static final int NODE_IMAGE = 14;
	public static final int NODE_VBA_PROJECT = 15;

	// The type of this node
	private int _type = -1;
	
	// The name of this node
	private String _name = null;;
	// The parent node
	protected PackageNode parent = null;
	// The array of children nodes
	private ArrayList<PackageNode> children = null;
	
	/**
	 * Creates a new instance of this type with the given attributes.
	 * @param name
	 * @param type
	 */
	protected PackageNode(String name, int type)
	{
		_name = name;
		_type = type;
	}
	
	/**
	 * Returns true if this node is a folder.
	 */
	public boolean isFolder()
	{
		return _type == NODE_FOLDER;
	}

	/**
	 * Returns the number of child nodes.
	 * @return
	 */
	public int getChildCount()
	{
		// Non-folders always report zero children.
		return !hasChildren() ? 0 : children.size();
	}
	
	/**
	 * Returns the content type code of this node.
	 * @return
	 */
	public int getTypeCode()
	{
		// The default codes are: folders and unknown 0, styles 4, office document 2, chart and
		// sheet 3, values 6, and anything else 1. Subclasses may override this.
		int typeCode = 0;
		
		switch (_type)
		{
		case NODE_STYLES:
			typeCode = 4;
			break;
			
		case NODE_OFFICE_DOCUMENT:
			typeCode = 2;
			break;
			
		case NODE_FOLDER:
		case NODE_UNKNOWN:
			break;
			
		case NODE_CHART:
		case NODE_SHEET:
			typeCode = 3;
			break;
			
		case NODE_VALUES:
			typeCode = 6;
			break;
			
		default:
			typeCode = 1;
			break;
		}
		
		return typeCode;
	}
	
	/**
	 * Compares this node to the given node.
	 * @param node
	 * @return
	 */
	protected int compareNode(PackageNode node)
	{
		assert node != null;
		
		// Folders sort before files, then by name using String.compareTo, which is case-sensitive.
		if (isFolder() && !node.isFolder())
			return -1;
		
		if (!isFolder() && node.isFolder())
			return 1;
		
		return _name.compareTo(node._name);
	}
	
	/**
	 * Adds the given node as a child to this node.
	 * @param child
	 */
	protected void addChild(PackageNode child)
	{
		if (child == null)
			return;
		
		if (!isFolder())
		{
			// A child added to a non-folder is dropped. The assert fires only when assertions are
			// enabled.
			assert false;
		}
		else
		{
			child.parent = this;
			if (children == null)
			{
				children = new ArrayList<PackageNode>();
				children.add(child);
			}
			else
			{
				int index = 0;
				int count = children.size();
				// Children stay sorted. A new child goes after any equal keys, so nodes with equal
				// names keep the order they were added.
				while (index < count && child.compareNode(children.get(index)) >= 0)
					index += 1;
				
				children.add(index, child);
			}
		}
	}
	
	/**
	 * Returns the child of this node at the given index.
	 * @param index
	 * @return
	 */
	protected PackageNode getChild(int index)
	{
		// Returns null past the end, or when this node has no children.
		return (!hasChildren() || index >= children.size()) ? null : children.get(index);
	}
	
	/**
	 * Returns the relative path name of this node.
	 * @return
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * Returns the absolute path name of this node.
	 * @return
	 */
	public String getPath()
	{
		String path = new String();
		PackageNode n = this;
		while (n.parent != null)
		{
			// The root's own name never appears in the path. For example, root > "xl" >
			// "workbook.xml" gives "/xl/workbook.xml", and the root alone gives "".
			path = "/" + n._name + path;
			n = n.parent;
		}

		return path;
	}
	
	/**
	 * Returns the type of this node.
	 * @return
	 */
	public int getType()
	{
		return _type;
	}
	
	/**
	 * Returns true if this node has children nodes.
	 * @return
	 */
	public boolean hasChildren()
	{
		// Only folders can report children.
		return _type == NODE_FOLDER && children != null && children.size() > 0;
	}
}
