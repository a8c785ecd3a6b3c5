/*
 * Writes one time node of a slide's animation timing tree as pptx XML: a SEQUENTIAL node becomes a
 * seq element followed by its previous and next condition lists, a PARALEL node a par element, and
 * a BEHAVIOR node whatever BehaviorWriter produces. Child nodes are handed to TimeNodeWriter, so
 * this class writes only the node it was built with. The root flag travels down to TimeNodeWriter
 * along with the par's children.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.OOXML.writers.XmlWriterBase;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dg;

public class TimeNodeWriter2 extends XmlWriterBase
{
    private db timeNode;
    private CommonSlideWriter context;
    /**
     * True only for the node the tree writer passes as root; cleared after the first par is
     * written.
     */
    private boolean parallelFlag = false;
    public TimeNodeWriter2(CommonSlideWriter slide, db node,
            boolean rootNode)
    {
        this.timeNode = node;
        this.context = slide;
        this.parallelFlag = rootNode;
    }

    private void writeNode(CommonSlideWriter slide, db node,
            XmlWriter writer)
    {
        // Any other value of node.bul().buc() writes nothing.
        switch (node.bul().buc())
        {
            case SEQUENTIAL:
                writeSequential(slide, node, writer);
                break;
            case PARALEL:
                writeParallel(slide, node, writer, parallelFlag);
                // only the first parallel node is written as the root
                if (parallelFlag)
                {
                    parallelFlag = false;
                }
                break;
            case BEHAVIOR:
                writeBehavior(slide, node, writer);
                break;
            default:
                break;
        }
    }

    private static void writeChildren(CommonSlideWriter slide,
            db node, XmlWriter writer, boolean rootNode)
    {
        TimeNodeWriter childWriter = new TimeNodeWriter(slide, node,
                rootNode);
        childWriter.writeNode(writer);
    }

    private static void writeBehavior(CommonSlideWriter slide,
            db node, XmlWriter writer)
    {
        BehaviorWriter w = BehaviorWriter.create(slide, node);
        // create may return null, in which case the behavior is left out.
        if (w != null)
            w.write(writer);
    }

    private static void writeParallel(CommonSlideWriter slide,
            db node, XmlWriter writer, boolean rootNode)
    {
        byte[] tag = "par".getBytes();
        writer.writeStartTag(tag);
        writeChildren(slide, node, writer, rootNode);
        writer.writeEndTag(tag);
    }

    private static void writeSequential(CommonSlideWriter slide,
            db node, XmlWriter writer)
    {
        byte[] tag = "seq".getBytes();
        // Attributes must go between beginStartTag and closeStartTag.
        writer.beginStartTag(tag);
        dg atom = node.bup();
        if (atom != null)
        {
            writer.writeAttribute("concurrent".getBytes(), atom.getConcurrency());
            // At most one of nextAc and prevAc is written; nextAc wins when both flags are 1.
            if(atom.buG() == 1) 
            {
                writer.writeStringAttribute("nextAc".getBytes(), "seek");
            }
            else if (atom.buH() == 1)
            {
               writer.writeStringAttribute("prevAc".getBytes(), "skipTimed");
            }
        }
        writer.closeStartTag();
        // Children come before the condition lists, and the previous conditions before the next
        // ones; a seq's children are never written as root.
        writeChildren(slide, node, writer, false);
        TimeNodeWriter.writeConditions(slide, node.bur(), writer,
                TimeConditionContainer.ConditionType.TL_CT_Previous.btD());
        TimeNodeWriter.writeConditions(slide, node.buq(),
                writer, TimeConditionContainer.ConditionType.TL_CT_Next.btD());
        writer.writeEndTag(tag);
    }

    public void write(XmlWriter writer)
    {
        // A node for which buu() is false writes nothing, not even an empty element.
        if (timeNode.buu())
        {
            writeNode(context, timeNode, writer);
        }
    }
}
