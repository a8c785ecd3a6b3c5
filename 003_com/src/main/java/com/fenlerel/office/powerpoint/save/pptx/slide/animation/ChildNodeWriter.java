package com.fenlerel.office.powerpoint.save.pptx.slide.animation;

import com.fenlerel.office.OOXML.writers.ElementWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.io.IOException;

import org.apache.poi.hslf.record.SequenceDataAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.cy;

/**
 * Writes one time node as a par or seq element, or as a behavior; the cTn inside is written by
 * TimeNodeWriter. Nodes whose targets are not visible are left out.
 */
public class ChildNodeWriter extends ElementWriter {

	private CommonSlideWriter slideWriter;
	private cy timeNode;

	public ChildNodeWriter(CommonSlideWriter slideWriter, cy timeNode) {
		this.slideWriter = slideWriter;
		this.timeNode = timeNode;
	}

	private void writeParallel(XmlWriter writer) throws IOException {
		writer.writeStartTag(TimingTags.PAR_TAG);
		new TimeNodeWriter(slideWriter, timeNode).writeTimeNode(writer);
		writer.writeClosingTag(TimingTags.PAR_TAG);
	}

	private void writeSequential(XmlWriter writer) throws IOException {
		writer.writeOpenTagName(TimingTags.SEQ_TAG);
		SequenceDataAtom atom = timeNode.aPw();
		if (atom != null) {
			writer.writeFlagAttr("concurrent".getBytes(), atom.getConcurrency() == 1);
			// nextAc and prevAc are independent; each is written when its flag is set.
			if (atom.getNextAction() == 1) {
				writer.writeStringAttr("nextAc".getBytes(), "seek");
			}
			if (atom.getPreviousAction() == 1) {
				writer.writeStringAttr("prevAc".getBytes(), "skipTimed");
			}
		}
		writer.writeTagEnd();
		new TimeNodeWriter(slideWriter, timeNode).writeTimeNode(writer);
		// The previous conditions are kept with the end conditions, the next ones with the begin
		// conditions.
		TimeNodeWriter.writeConditions(slideWriter, timeNode.aPy(), writer,
				TimeConditionContainer.ConditionType.TL_CT_Previous.getRecordInstance());
		TimeNodeWriter.writeConditions(slideWriter, timeNode.aPx(), writer,
				TimeConditionContainer.ConditionType.TL_CT_Next.getRecordInstance());
		writer.writeClosingTag(TimingTags.SEQ_TAG);
	}

	private void writeBehavior(XmlWriter writer) throws IOException {
		// create returns null for a kind it does not know; nothing is written for that node.
		BehaviorWriter<?> behaviorWriter = BehaviorWriter.create(slideWriter, timeNode);
		if (behaviorWriter != null) {
			behaviorWriter.write(writer);
		}
	}

	public void write(XmlWriter writer) throws IOException {
		if (!timeNode.aPB()) {
			return;
		}
		switch (timeNode.aPs().getNodeType()) {
			case PARALEL:
				writeParallel(writer);
				break;
			case SEQUENTIAL:
				writeSequential(writer);
				break;
			case BEHAVIOR:
				writeBehavior(writer);
				break;
			default:
				break;
		}
	}
}
