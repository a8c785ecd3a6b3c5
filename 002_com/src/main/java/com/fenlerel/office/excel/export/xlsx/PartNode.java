/*
 * Base node of the package tree: each node has a name, an integer type code and a parent, and
 * directory nodes (type -2) hold children kept in sorted order. Paths are built by walking parent
 * links upward. The type code picks both the relationship kind in RelationshipsPart and the
 * default category below.
 */
package com.fenlerel.office.excel.export.xlsx;

import java.util.ArrayList;

public class PartNode
{
  private int _type = -1;
  private String _name = null;
  protected PartNode parent = null;
  private ArrayList<PartNode> _children = null;


  protected PartNode(String name, int type)
  {
    _name = name;
    _type = type;
  }


  public boolean isDirectory()
  {
    return _type == -2;
  }


  public int getType()
  {
    return _type;
  }


  public boolean hasChildren()
  {
    return _type == -2 && _children != null && _children.size() > 0;
  }


  public int getChildCount()
  {
    return !hasChildren() ? 0 : _children.size();
  }


  public String getName()
  {
    return _name;
  }


  protected int compareNodes(PartNode node)
  {
    assert node != null;

    if (isDirectory() && !node.isDirectory())
    {
      return -1;
    }
    else if (!isDirectory() && node.isDirectory())
    {
      return 1;
    }
    return _name.compareTo(node._name);
  }


  protected void addChild(PartNode child)
  {
    if (child != null)
    {
      if (!isDirectory())
      {
        // A child added to a non-directory is dropped; with assertions enabled, it fails here
        // instead.
        assert false;
      }
      else
      {
        child.parent = this;

        if (_children == null)
        {
          _children = new ArrayList<PartNode>();
          _children.add(child);
        }
        else
        {
          // keep children sorted: directories first, then by name
          int size = _children.size();
          int index;
          for (index = 0; index < size; ++index)
          {
            // Skips every child that sorts equal or before, so equal names go after existing ones;
            // for example, file b added to [dir, a, c] passes dir and a and is inserted at index
            // 2.
            if (child.compareNodes(_children.get(index)) >= 0)
            {
              continue;
            }
            break;
          }
          _children.add(index, child);
        }
      }
    }
  }


  protected PartNode getChild(int index)
  {
    return !hasChildren() || index >= _children.size() ? null : _children.get(index);
  }


  public String getPath()
  {
    String path = new String();

    PartNode child = this;
    PartNode parent = this.parent;
    while (parent != null)
    {
      // Prepends each name up to but not including the root, so the root gives an empty string,
      // and node x under xl under the root gives /xl/x.
      path = "/" + child._name + path;
      child = parent;
      parent = parent.parent;
    }

    return path;
  }


  public int getCategory()
  {
    int category = 0;

    switch (_type)
    {
    case 2:
      category = 4;
      break;

    case 10:
      category = 6;
      break;

    case 4:
      category = 2;
      break;

    case 5:
      category = 3;
      break;

    case 8:
      category = 3;
      break;

    case -2:
    case -1:
      break;

    default:
      category = 1;
      break;
    }

    return category;
  }
}
