/*
 * Type 3 node that lists the relationships of one source part, each pairing a target PartNode with
 * a relationship type URI picked from the target's type code. getRelationshipTarget turns the
 * target's absolute package path into a path relative to the directory two levels above this node.
 * RelationshipsWriter reads the entries by index to emit rId1, rId2 and so on in insertion order.
 */
package com.fenlerel.office.excel.export.xlsx;

import java.util.ArrayList;

public class RelationshipsPart extends PartNode
{
  protected ArrayList<Relationship> entries = new ArrayList<Relationship>();


  protected RelationshipsPart(String name)
  {
    super(name, 3);
  }


  public int getRelationshipCount()
  {
    return entries.size();
  }


  public String getRelationshipType(int index)
  {
    // Out-of-range indexes give null rather than throwing.
    return index < 0 || index >= entries.size() ? null : entries.get(index).type;
  }


  public String getRelationshipTarget(int index)
  {
    String target = null;

    if (index < 0)
    {
      target = null;
    }
    else if (index >= entries.size())
    {
      target = null;
    }
    else
    {
      Relationship entry = entries.get(index);

      target = entry.part.getPath();

      // Hyperlink parts (type 17) keep the raw target from getPath(), since that value is the link
      // itself and not a package location.
      if
      (
        entry.part == null ||
        entry.part.getType() != 17
      )
      {
        String parentStr = null;
        // Without a grandparent, such as a node one level below the root, the absolute path is
        // returned unchanged.
        if (parent != null && parent.parent != null)
        {
          // path of the directory two levels above this node
          parentStr = parent.parent.getPath() + "/";
        }

        if (parentStr != null && parentStr.length() > 0)
        {
          if (!target.startsWith(parentStr))
          {
            // adjust relative path
            int i = parentStr.length() - 1 - 1;
            boolean okSubstring = false;
            int level = 0;
            // Walks back from just before the trailing slash, shortening the base one directory at
            // a time and counting levels until the target shares the prefix.
            for (; i >= 0; --i)
            {
              if (parentStr.charAt(i) == '/')
              {
                ++level;

                parentStr = parentStr.substring(0, i + 1);
                if (target.startsWith(parentStr))
                {
                  okSubstring = true;
                  break;
                }
              }
            }

            if (!okSubstring)
            {
              ++level;
              target = target.substring(1);
            }
            else
            {
              // Example: with base /xl/worksheets/ and target /xl/media/image1.png, the loop stops
              // at /xl/ with level 1 and leaves media/image1.png, which becomes
              // ../media/image1.png.
              target = target.substring(parentStr.length());
            }

            for (i = 0; i < level; ++i)
            {
              target = "../" + target;
            }

            return target;
          }
          else
          {
            // The target lies under the base directory, so only the prefix is cut; for example,
            // /xl/worksheets/sheet1.xml against base /xl/ gives worksheets/sheet1.xml.
            target = target.substring(parentStr.length());
          }
        }
      }
    }

    return target;
  }


  public PartNode getRelationshipPart(int index)
  {
    return index < 0 || index >= entries.size() ? null : entries.get(index).part;
  }


  public void addRelationship(PartNode part)
  {
    if (part != null)
    {
      String relationshipType = null;

      // Type codes without a case here, including 0, 3 and the directory code -2, add no entry at
      // all.
      switch (part.getType())
      {
      case 1: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme"; break;
      case 2: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles"; break;
      case 4: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument"; break;
      case 5: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart"; break;
      case 6: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties"; break;
      case 7: relationshipType = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties"; break;
      case 8: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet"; break;
      case 9:
          // Type 9 is cast to DrawingNode; shape type 2 selects the chart user shapes
          // relationship.
          if (((DrawingNode)part).getShapeType() == 2)
          {
            relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes";
          }
          else
          {
            relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
          }
          break;
      case 10: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings"; break;
      case 11: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments"; break;
      case 12: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"; break;
      case 13: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing"; break;
      case 14: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"; break;
      case 15: relationshipType = "http://schemas.microsoft.com/office/2006/relationships/vbaProject"; break;
      case 16: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/table"; break;
      case 17: relationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink"; break;
      default: break;
      }

      if (relationshipType != null)
      {
        Relationship relationship = new Relationship(part, relationshipType);
        entries.add(relationship);
      }
    }
  }


  /**
   * Pairs a target node with its relationship type URI; the position in the list fixes the rId
   * number.
   */
  static class Relationship
  {
    public PartNode part = null;
    public String type;


    protected Relationship(
      PartNode part,
      String type)
    {
      this.part = part;
      this.type = type;
    }
  }
}
