/*
 * Writes the shared body of a slide part: a cSld element with an optional background and a spTree.
 * The spTree holds a group header followed by each shape of the slide, and each shape goes to a
 * writer chosen by its type. The writer also hands out shape ids, counted from 1 in call order and
 * stored per shape so getShapeId can find them later. Subclasses call the transition and timing
 * hooks after writeContent.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.XmlByteConstants;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExportContext;
import com.fenlerel.office.powerpoint.save.pptx.timing.TimingTreeWriter;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.c;
import org.apache.poi.hslf.model.s;
import org.apache.poi.hslf.model.u;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.model.z;
import org.apache.poi.hslf.record.bv;
import org.apache.poi.hslf.record.db;

public class CommonSlideWriter extends PresentationWriterBase
{
	DefaultShapeWriter shapeWriter;
	GroupShapeWriter groupWriter;
	ag slide;
	int lastShapeId = 0;
	private Map<w, Integer> shapeIds = new HashMap<w, Integer>();
	
	public CommonSlideWriter(byte[] rootName, PptxExportContext context, ag slide)
	{
		super(rootName, context);
		this.slide = slide;
		shapeWriter = new DefaultShapeWriter(this);
		groupWriter = new GroupShapeWriter(this);
	}

	public void writeContent(XmlWriter xmlw)
	{
		byte[] csld = "cSld".getBytes();
		xmlw.openStartTag(csld);
		
		writeBeforeTree(xmlw);
		
		xmlw.closeStartTag();
		
		c bg = null;
		// The background is written only when bnk() is false and bnm() returns one.
		if (!slide.bnk())
			bg = slide.bnm();
		
		if (null != bg)
		{
			new BackgroundWriter().writeBackground(xmlw, context, bg);
		}
						
		byte[] spTree = "spTree".getBytes();
		xmlw.startElement(spTree);
		
						writeGroupProperties(xmlw);
						
				                w[] shapes = slide.bop();
						for (int i = 0; i < shapes.length; i++) 
						{
							w shape = shapes[i];
							writeShape(xmlw, shape);
						}
						
		xmlw.endElement(spTree);
		xmlw.endElement(csld);
	}
	
	// Called while the cSld start tag is still open, so subclasses can add its attributes
	protected void writeBeforeTree(XmlWriter xmlw) { }

	public void writeShape(XmlWriter xmlw, w shape)
	{
		ShapeWriter sw;
		// Order matters here: the type checks run first, so a shape of class z, s or u never
		// reaches the bnV() range test, and an s counts as text only when bnH() is not -1.
		if (shape instanceof z) 
		{
			sw = new PictureWriter(this);
		}
		else if (shape instanceof s && 
				((s)shape).bnH() != -1)
		{
			sw = new TextShapeWriter(this);
		}
		else if (shape instanceof u)
		{
			sw = new LineWriter(this);
		}
		else if (shape.bnV() >= 32 && shape.bnV() <= 40)
		{
			sw = groupWriter;
		}
		else
		{
			sw = shapeWriter;
		}
		
		sw.writeShapeElement(xmlw, shape);
	}

	private void writeGroupProperties(XmlWriter xmlw)
	{
		byte[] nvGrpSpPr = "nvGrpSpPr".getBytes();
		xmlw.startElement(nvGrpSpPr);
			
				byte[] cNvPr = "cNvPr".getBytes();
				
				// the group of the tree takes the first shape id
				assignShapeId(null);
		
				// The hard-coded id "1" relies on assignShapeId(null) being the first id handed
				// out on this writer; HashMap accepts the null key.
				xmlw.emptyElementWithAttributes(cNvPr, new byte[][] {XmlByteConstants.idAttr, "1".getBytes(), XmlByteConstants.nameAttr, XmlByteConstants.nameValue}); 
				xmlw.emptyElement(("cNvGrpSpPr").getBytes());
				
				xmlw.emptyElement("nvPr".getBytes());
				
		xmlw.endElement(nvGrpSpPr);
		
		xmlw.startElement("grpSpPr".getBytes());
			context.writeGroupTransform(xmlw, 0, 0, 0, 0, 0, 0, 0, 0);
		xmlw.endElement("grpSpPr".getBytes());
	}
			

	public PptxExportContext getPptxContext()
	{
				return context;
	}

	public int assignShapeId(w shape)
	{
		// Ids start at 1 and rise by one per call, and assigning a shape again replaces its
		// earlier id.
		lastShapeId++;
		shapeIds.put(shape, lastShapeId);
		return lastShapeId;
	}

	public ag getSlide()
	{
		return slide;
	}
	

	protected void writeTransition(XmlWriter xmlw)
	{
		new TransitionWriter(slide, shapeWriter.slideWriter).write(xmlw);
	}
	
	protected void writeTiming(XmlWriter xmlw)
	{
		bv slc = (bv)slide.boL();
		db tc = slc.bsq();

		if (tc != null)
		{
			// The timing tree is written only when the slide has a timing container and buu()
			// holds after but() has run.
			tc.but();
			if (tc.buu())
				new TimingTreeWriter(this).write(xmlw);
		}
	}

	public int getShapeId(w shape)
	{
		Integer shapeId = shapeIds.get(shape);
		// A shape that never got an id reports 0.
		if (shapeId == null)
			return 0;
		return shapeId;
	}
}
