package org.apache.poi.poifs.filesystem;

import java.util.Iterator;

/**
 * A directory entry: iterates its child entries.
 */
public interface a extends h {

    Iterator<h> aGm();
}
