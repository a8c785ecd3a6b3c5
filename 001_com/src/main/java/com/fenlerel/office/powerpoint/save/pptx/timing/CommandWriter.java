/*
 * Writes a command behavior as an element with optional type and cmd attributes and no children
 * beyond the shared timing child.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import org.apache.poi.hslf.record.ct;
import org.apache.poi.hslf.record.cu;
import org.apache.poi.hslf.record.db;

public class CommandWriter extends BehaviorWriter<cu>
{
	public CommandWriter(CommonSlideWriter pptxWriter, db behavior)
	{
		super(pptxWriter, behavior);
	}
	
	@Override
	protected void writeAttributes(XmlWriter xmlw)
	{
		// btu() indexes TYPES, so 0 writes evt, 1 writes call and 2 writes verb.
		if (((ct)container.bqq()).btt())
			xmlw.attribute("type".getBytes(), TYPES[((ct)container.bqq()).btu()]);
		
		// The cmd text is written only when bts() is set.
		if (((ct)container.bqq()).bts())
			xmlw.attribute("cmd".getBytes(), (String)container.btw().getValue());
				
	}
	
	private static String[] TYPES = {
		"evt", "call", "verb"	};
	@Override
	protected void writeChildren(XmlWriter xmlw)
	{
		// No children
	}
}
