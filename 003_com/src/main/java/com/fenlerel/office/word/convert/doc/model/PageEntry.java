/*
 * Holds a type, a count and a page number, and write emits them as three dwords in that order,
 * returning 12.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;

public class PageEntry {
	
	int type;
	int count;
	int _page;
	
	public int write(OLEOutputStream2 miscStream) throws IOException {
		int streamPos = 0;
		
		miscStream.writeDword(type);
		streamPos+=4;
		miscStream.writeDword(count);
		streamPos+=4;
		miscStream.writeDword(_page);
		streamPos+=4;
		
		return streamPos;
	}
	public PageEntry(int type) {
		super();
		this.type = type;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	public void setPage(int page) {
		this._page = page;
	}
}
