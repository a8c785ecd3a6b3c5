/*
 * Writes a PDF page tree node: a Pages dictionary whose Kids array references every added page
 * index in the order added, and whose Count equals the number of added pages.
 */
package com.fenlerel.office.pdfExport;

import com.fenlerel.list.IntArrayList;

public class PageTree extends PdfObject
{
	private IntArrayList pageIndices = new IntArrayList();
	
	@Override
	protected void writeContent(PdfWriter w)
	{
		w.beginDictionary();
		w.writeType("Pages");
		w.writeName("Kids");
		w.beginArray();
		
		int len = pageIndices.size();
		for (int i = 0; i < len; ++i)
		{
			w.writeReference(pageIndices.get(i));
		}
		
		w.endArray();
		w.writeName("Count");
		w.writeInt(pageIndices.size());
		w.endDictionary();
	}

	void addPage(int pageIndex)
	{
		pageIndices.add(pageIndex);
	}
}
