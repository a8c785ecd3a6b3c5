/*
 * Writes a slide's timing element from the root time node taken from the slide. The constructor
 * numbers every node of that tree before anything is written, so each node already has its id when
 * write passes the root to ChildNodeWriter inside the timing and tnLst tags.
 */
package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.OOXML.writers.ElementWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.io.IOException;
import java.util.List;

import org.apache.poi.hslf.record.bt;
import org.apache.poi.hslf.record.cy;

public class TimingListWriter extends ElementWriter {

	private CommonSlideWriter slideWriter;
	private cy rootNode;
	/**
	 * Once numbering ends, this holds the node count plus one.
	 */
	private int nextId;

	public TimingListWriter(CommonSlideWriter slideWriter) {
		this.slideWriter = slideWriter;
		this.rootNode = ((bt) slideWriter.getSlide().aJZ()).aNz();
		// Ids are given depth-first in pre-order from 1: the root gets 1, its first child 2, and
		// each sibling follows its elder sibling's whole subtree.
		nextId = 1;
		assignIds(rootNode);
	}

	private void assignIds(cy node) {
		node.At(nextId);
		nextId++;
		List<cy> children = node.aPt();
		for (int i = 0; i < children.size(); i++) {
			assignIds(children.get(i));
		}
	}

	public void write(XmlWriter writer) throws IOException {
		writer.writeStartTag(TimingTags.TIMING_TAG);
		writer.writeStartTag(TimingTags.TN_LST_TAG);
		// Only the root is passed; if ChildNodeWriter's visibility check rejects it, tnLst is left
		// empty.
		new ChildNodeWriter(slideWriter, rootNode).write(writer);
		writer.writeClosingTag(TimingTags.TN_LST_TAG);
		writer.writeClosingTag(TimingTags.TIMING_TAG);
	}
}
