package org.apache.commons.compress.archivers.zip;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A folder of an archive's tree (v.aGs). Its children are folders (r) and entries (p), keyed and
 * sorted by their names.
 */
public class r
{
    private final String name;
    private final String path;
    final TreeMap<String, Object> children = new TreeMap<String, Object>();
    long time;

    r(String name, String path)
    {
        this.name = name;
        this.path = path;
    }

    /**
     * The folder's own name; "" for the archive's root.
     */
    public String getName()
    {
        return name;
    }

    /**
     * The folder's path inside the archive, without a trailing slash; "" for the root.
     */
    public String getPath()
    {
        return path;
    }

    /**
     * The time of the folder's own entry; 0 when the archive has none for it.
     */
    public long getTime()
    {
        return time;
    }

    /**
     * The children, name to folder (r) or entry (p).
     */
    public Iterator<Map.Entry<String, Object>> aGm()
    {
        return children.entrySet().iterator();
    }

    /**
     * The folder or entry at a path below this folder; this folder for a null or empty path,
     * null when nothing is there.
     */
    public Object lE(String relativePath)
    {
        if (relativePath == null || relativePath.length() == 0)
            return this;
        Object node = this;
        for (String part : relativePath.split("/"))
        {
            if (part.length() == 0)
                continue;
            if (!(node instanceof r))
                return null;
            node = ((r) node).children.get(part);
            if (node == null)
                return null;
        }
        return node;
    }

    /**
     * The child folder of that name, made when missing.
     */
    r folder(String childName)
    {
        Object child = children.get(childName);
        if (child instanceof r)
            return (r) child;
        r folder = new r(childName, path.length() == 0 ? childName : path + "/" + childName);
        children.put(childName, folder);
        return folder;
    }
}
