/*
 * Writes the cBhvr element: an optional override attribute, then the nested time node through
 * TimeNodeWriter, then the target, then an attribute-name list. All data comes from the container
 * returned by timeNode.bun().bqm(). The nested node is written with media disabled, so no audio
 * nodes are requested inside a behavior.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.OOXML.writers.XmlWriterBase;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cq;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dj;
import org.apache.poi.hslf.record.dk;

public class SlideTimingWriter extends XmlWriterBase {
    private CommonSlideWriter context;

    private db timeNode;

    public SlideTimingWriter(CommonSlideWriter context, db timeNode) {
        this.context = context;
        this.timeNode = timeNode;
    }

    /**
     * Writes nothing when the property list is null. Otherwise an Override value of exactly 1
     * gives "childStyle", and a missing property or any other value gives "normal".
     */
    private void writeOverride(XmlWriter oos) {
        TimePropertyList props = timeNode.bun().bqm().btg();
        if (props != null) {
            dj override = props.a(TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_Override);
            if (override != null && ((Integer) override.getValue()).intValue() == 1) {
                oos.writeAttribute("override".getBytes(), "childStyle");
            } else {
                oos.writeAttribute("override".getBytes(), "normal");
            }
        }
    }

    public void write(XmlWriter oos) {
        oos.openStartTag(TimingTags.cBhvrTag);
        // The override attribute must be written before closeStartTag, or it would fall outside
        // the start tag.
        writeOverride(oos);
        oos.closeStartTag();
        new TimeNodeWriter(context, timeNode, false).write(oos);
        cq vs = timeNode.bun().bqm().bth();
        TimeNodeWriter.writeTarget(context, vs, oos);
        dk list = timeNode.bun().bqm().bti();
        // A null or empty list writes no attrNameLst element at all.
        if ((list != null) && (list.buM() > 0)) {
            writeTextList(timeNode.bun().bqm().bti(), oos);
        }
        oos.endElement(TimingTags.cBhvrTag);
    }

    /**
     * Writes one attrName element per entry, in index order; called directly with an empty list,
     * it still emits an empty attrNameLst wrapper.
     */
    public static void writeTextList(dk list, XmlWriter oos) {
        oos.startElement(TimingTags.attrNameLstTag);
        for (int i = 0; i < list.buM(); i++) {
            oos.startElement(TimingTags.attrNameTag);
            oos.writeText((String) list.FL(i).getValue());
            oos.endElement(TimingTags.attrNameTag);
        }
        oos.endElement(TimingTags.attrNameLstTag);
    }

}
