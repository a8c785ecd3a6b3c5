/*
 * Holds the relationships of a single package part, read from that part's _rels entry. Every
 * target is resolved against the part's directory, while getRawTarget returns it unresolved. A
 * part without a rels entry has no relationships.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.Relationships;

import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PartRels extends Relationships
{
  String basePath;
  
  public PartRels(ZipFile zipFile, String partPath)
  {
    // For ppt/slides/slide1.xml, lastSep is 10, which gives the base path ppt/slides/ and the
    // entry ppt/slides/_rels/slide1.xml.rels; a name with no slash gives an empty directory.
    int lastSep = partPath.lastIndexOf('/');
    CharSequence dirName = partPath.subSequence(0, lastSep + 1);
    basePath = dirName.toString();
    CharSequence partName = partPath.subSequence(lastSep + 1, partPath.length());
    ZipEntry entry = zipFile.getEntry(dirName + "_rels/" + partName + ".rels");
    if (entry != null) {
      try
      {
        load(zipFile.getInputStream(entry));
      }
      catch (Throwable e)
      {
        // Checked exceptions from loading are rethrown unchanged without being declared.
        throw rethrow(e);
      }
    }
  }
  
  public String getRawTarget(String id)
  {
    return super.getTargetById(id);
  }

  @Override
  public String getTargetById(String id)
  {
    return resolveTarget(super.getTargetById(id));
  }

  @Override
  public List<String> getTargetsByType(String type)
  {
    List<String> rels = super.getTargetsByType(type);
    List<String> parts = new LinkedList<String>();
    for (String rel : rels)
    {
      parts.add(resolveTarget(rel));
    }
    return parts;
  }

  @Override
  public String getTargetByType(String type)
  {
    return resolveTarget(super.getTargetByType(type));
  }
  
  public String resolveTarget(String path)
  {
    return resolveRelative(path, basePath);
  }

  // throws any exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
