/*
 * Writes a slide's animation timing as a timing element wrapping a tnLst that holds the root time
 * node. The constructor walks the whole tree once, handing each node a running number through FF,
 * and write then passes the root to TimeNodeWriter2 marked as root.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.OOXML.writers.XmlWriterBase;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.util.List;

import org.apache.poi.hslf.record.bv;
import org.apache.poi.hslf.record.db;

public class TimingTreeWriter extends XmlWriterBase
{
    db rootNode; 
    CommonSlideWriter context;
    int _id;
    public TimingTreeWriter(CommonSlideWriter slide)
    {
        bv slideSATL = (bv) slide.getSlide().boL();
        rootNode = slideSATL.bsq();
        context = slide;
        _id = 1;
        assignIds(rootNode);
    }

    /**
     * Numbers depth first, parent before children, starting at 1: a root with children A (which
     * has child A1) and B gets root 1, A 2, A1 3, B 4.
     */
    private void assignIds(db node)
    {
        node.FF(_id);
        _id++;
        List<db> list = node.bum();
        for (int i = 0; i < list.size(); i ++)
        {
            assignIds(list.get(i));
        }
    }
    @Override
    public void write(XmlWriter writer)
    {
        writer.beginStartTag(TimingTags.timingTag);
        writer.closeStartTag();
        writer.beginStartTag(TimingTags.tnLstTag);
        writer.closeStartTag();
        _id = 1;
        writeRoot(rootNode, writer);
        writer.writeEndTag(TimingTags.tnLstTag);
        writer.writeEndTag(TimingTags.timingTag);
    }
    
    private void writeRoot(db node, XmlWriter writer)
    {
        TimeNodeWriter2 childWriter = new TimeNodeWriter2(context, node, true);
        childWriter.write(writer);
    }
}
