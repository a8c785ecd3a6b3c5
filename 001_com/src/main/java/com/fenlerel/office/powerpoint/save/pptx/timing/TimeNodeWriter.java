/*
 * Writes one time node as a cTn element and hands its children on for writing. The order inside
 * cTn is fixed: id, modifier, property and timing attributes on the start tag, then the begin and
 * end condition lists, then an optional iterate element, then childTnLst, and finally the closing
 * tag from writeNodeEnd. When writeMedia is set and the node has children, audio nodes for
 * qualifying slide shapes come first inside childTnLst. The static writeTarget is also called by
 * SlideTimingWriter.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.OOXML.writers.XmlWriterBase;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.a_2;
import org.apache.poi.hslf.model.q;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cq;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dj;
import org.apache.poi.hslf.record.dr;

public class TimeNodeWriter extends XmlWriterBase {
    private db node;

    private CommonSlideWriter context;

    /**
     * Only read in writeTimeNode; when true, audio nodes precede the children, and it has no
     * effect on a node without children.
     */
    private boolean writeMedia;

    public TimeNodeWriter(CommonSlideWriter context, db node, boolean writeMedia) {
        this.node = node;
        this.context = context;
        this.writeMedia = writeMedia;
    }

    /**
     * Scans every element returned by the slide's bop() and writes an audio node only for q
     * instances whose bno() returns true, in array order.
     */
    private static void writeAudioNodes(CommonSlideWriter context, XmlWriter oos) {
        w[] list = context.getSlide().bop();
        for (int i = 0; i < list.length; i++) {
            w sl = list[i];
            if (sl instanceof q) {
                q vc = (q) sl;
                if (vc.bno()) {
                    writeAudioNode(context, vc, oos);
                }
            }
        }
    }

    /**
     * Emits a fixed audio/cMediaNode structure: an empty cTn with fill "hold" and display "0",
     * then a target holding the listener's shape id from the context. Only the spid varies between
     * calls.
     */
    private static void writeAudioNode(CommonSlideWriter context, w listener, XmlWriter writer) {
        byte[] audio = "audio".getBytes();
        byte[] cMediaNode = "cMediaNode".getBytes();

        writer.startElement(audio);
        writer.startElement(cMediaNode);

        writer.openStartTag(TimingTags.cTnTag);
        writer.writeAttribute("fill".getBytes(), "hold");
        writer.writeAttribute("display".getBytes(), "0");
        writer.closeEmptyElement();

        writer.startElement(TimingTags.tgtElTag);

        writer.openStartTag(TimingTags.spTgtTag);
        writer.writeAttribute("spid".getBytes(), Integer.toString(context.getShapeId(listener)));
        writer.closeEmptyElement();

        writer.endElement(TimingTags.tgtElTag);

        writer.endElement(cMediaNode);
        writer.endElement(audio);

    }

    /**
     * An empty bum() list skips childTnLst entirely, including the audio nodes, but writeNodeEnd
     * still closes the cTn.
     */
    private void writeTimeNode(db tnc, XmlWriter oos) {

        writeNodeProperties(tnc, oos);

        if (!tnc.bum().isEmpty()) {
            oos.startElement(TimingTags.childTnLstTag);

            if (writeMedia) {
                writeAudioNodes(context, oos);
            }

            //пишем дочерние элементы, если они есть.
            List<db> children = tnc.bum();
            for (int i = 0; i < children.size(); i++) {
                db child = children.get(i);
                // Each child goes to a TimeNodeWriter2 with writeMedia false, in list order.
                new TimeNodeWriter2(context, child, false).write(oos);
            }
            oos.endElement(TimingTags.childTnLstTag);

        }
        writeNodeEnd(oos);
    }

    /**
     * Opens cTn and writes all of its attributes before closeStartTag; anything written after that
     * point becomes child content. The id from buk() is always the first attribute.
     */
    private void writeNodeProperties(db tnc, XmlWriter oos) {
        oos.openStartTag(TimingTags.cTnTag);

        //если есть, то пишем дополнительные аттрибуты
        List<cy> modifiers = tnc.bus();
        oos.writeAttribute("id".getBytes(), Integer.toString(tnc.buk()));

        for (int i = 0; i < modifiers.size(); i++) {
            //записываем accel, decel и autoRev, если есть.
            writeAccelDecel(modifiers.get(i), oos);
        }
        // Every property in tnc.btg() is passed to writeProperty, which skips IDs it does not
        // handle.
        List<dj> properties = tnc.btg().getProperties();
        for (int i = 0; i < properties.size(); i++) {
            writeProperty(properties.get(i), oos);
        }

        writeNodeAttributes(tnc, oos);

        oos.closeStartTag();
        // Begin conditions are written before end conditions, and each call keeps only the entries
        // of its own type, so a begin list holding end-type entries writes nothing for them.
        List<TimeConditionContainer> beginStack = tnc.buq();
        writeConditions(context, beginStack, oos, TimeConditionContainer.ConditionType.TL_CT_Begin.btD());
        List<TimeConditionContainer> endStack = tnc.bur();
        writeConditions(context, endStack, oos, TimeConditionContainer.ConditionType.TL_CT_End.btD());

        //iterate node
        writeIteration(tnc, oos);

    }

    /**
     * Writes iterate only when buo() is non-null; its type code must be a valid index into
     * TimingParser.transitionSubtypes.
     */
    private void writeIteration(db tnc, XmlWriter oos) {
        if (tnc.buo() != null) {
            byte[] attrName = TimingTags.iterateTag;
            oos.openStartTag(attrName);

            int type = tnc.buo().getType();
            oos.writeAttribute("type".getBytes(), TimingParser.transitionSubtypes[type]);
            oos.closeStartTag();

            int delaySelector = tnc.buo().btO();
            // Delay selector 0 writes a tmAbs value from btM(), truncated to int. Selector 1
            // writes a tmPct value from btN() scaled by 100000, so 0.5 becomes 50000. Any other
            // selector leaves iterate without a child.
            if (delaySelector == 0) {
                int val = (int) tnc.buo().btM();
                oos.openStartTag(TimingTags.tmAbsTag);
                oos.writeAttribute("val".getBytes(), Integer.toString(val));
                oos.closeEmptyElement();

            } else if (delaySelector == 1) {

                int val = (int) (tnc.buo().btN() * 100000);
                oos.openStartTag(TimingTags.tmPctTag);
                oos.writeAttribute("val".getBytes(), Integer.toString(val));
                oos.closeEmptyElement();

            }
            oos.endElement(attrName);

        }
    }

    /**
     * Записывает conditions заданного типа (begin/end/next/prev).
     *
     * @param context    -   контекст сохранения, нужен, чтобы
     *                   записать айдишники, соответствующие PPTShapes
     * @param conditions -   хранилище всех condition'ов.
     * @param oos        -   outputstream для записи
     * @param type       -   тип condition'а.
     */
    public static void writeConditions(CommonSlideWriter context, List<TimeConditionContainer> conditions, XmlWriter oos, int type) {
        // An empty list, or one with no entry of the requested type, writes nothing at all, not
        // even an empty list element.
        if (conditions.size() != 0) {

            List<TimeConditionContainer> conds = new ArrayList<TimeConditionContainer>();

            for (int j = 0; j < conditions.size(); j++) {
                if (a_2.ae(conditions.get(j).btC()) == type) {
                    conds.add(conditions.get(j));
                }
            }

            if (conds.size() != 0) {
                boolean start = TimeConditionContainer.ConditionType.TL_CT_Begin.btD() == type;
                boolean end = TimeConditionContainer.ConditionType.TL_CT_End.btD() == type;
                boolean next = TimeConditionContainer.ConditionType.TL_CT_Next.btD() == type;
                boolean previous = TimeConditionContainer.ConditionType.TL_CT_Previous.btD() == type;

                //entry tag should correspond to type.
                byte[] entry;
                // The wrapper tag follows the type; a type code that is none of begin, end, next
                // or previous returns here before anything is written.
                if (start) {
                    entry = TimingTags.stCondLstTag;
                } else if (end) {
                    entry = TimingTags.endCondLstTag;
                } else if (next) {
                    entry = TimingTags.nextCondLstTag;
                } else if (previous) {
                    entry = TimingTags.prevCondLstTag;
                } else {
                    return;
                }

                oos.startElement(entry);
                for (int i = 0; i < conds.size(); i++) {
                    String delay;
                    int lDelay = conds.get(i).btA().btz();
                    delay = Integer.toString(lDelay);

                    // A delay of -1 becomes "indefinite"; any other value is written as is, so 500
                    // gives delay="500".
                    if (lDelay == -1) {
                        delay = "indefinite";
                    }

                    TimeConditionAtom.TriggerEvent e = conds.get(i).btA().bty();

                    oos.openStartTag(TimingTags.condTag);

                    oos.writeAttribute("delay".getBytes(), delay);
                    // evt is omitted for NONE; for other events the name is looked up in
                    // TimingParser.eventNames by the event id.
                    if (e != TimeConditionAtom.TriggerEvent.NONE) {
                        oos.writeAttribute("evt".getBytes(), TimingParser.eventNames[e.getId()]);
                    }

                    // The cond start tag is always closed normally rather than self-closed, so a
                    // condition with no target still gets an explicit end tag.
                    oos.closeStartTag();

                    writeTarget(context, conds.get(i).btB(), oos);

                    oos.endElement(TimingTags.condTag);
                }
                oos.endElement(entry);


            }
        }

    }

    /**
     * Записывает целевой тэг.
     */
    public static void writeTarget(CommonSlideWriter context, cq ve, XmlWriter oos) {
        // A null target writes nothing. Otherwise tgtEl is always written and closed, and it stays
        // empty for unlisted types or for a target with no shape.
        if (ve != null) {
            int type = ve.btj().getType();
            oos.startElement(TimingTags.tgtElTag);

            int id;
            // The type code from btj().getType() selects the target form; types 0, 2, 3 and 4 are
            // cast to dr, so the record behind them must be a dr.
            switch(type) {
                // shape targets
                case 0:
                case 3:
                case 4:

                    dr vs = (dr) ve.btj();

                    if (vs.getShape() != null) {
                        id = context.getShapeId(vs.getShape());

                        oos.openStartTag(TimingTags.spTgtTag);
                        oos.writeAttribute("spid".getBytes(), Integer.toString(id));

                        oos.closeEmptyElement();

                    }

                    break;

                // character range inside a shape
                case 2:
                    dr v = (dr) ve.btj();

                    if (v.getShape() != null) {
                        id = context.getShapeId(v.getShape());

                        oos.openStartTag(TimingTags.spTgtTag);
                        oos.writeAttribute("spid".getBytes(), Integer.toString(id));

                        // The character range is written only when both bounds are set; if either
                        // is -1, spTgt is self-closed with just spid. For example, bounds 0 and 5
                        // give a txEl holding charRg st="0" end="5".
                        if ((v.buY() != -1) && (v.buZ() != -1)) {

                            oos.closeStartTag();
                            oos.startElement(TimingTags.txElTag);

                            oos.openStartTag(TimingTags.charRgTag);
                            oos.writeAttribute("st".getBytes(), Integer.toString(v.buY()));
                            oos.writeAttribute("end".getBytes(), Integer.toString(v.buZ()));
                            oos.closeEmptyElement();

                            oos.endElement(TimingTags.txElTag);

                            oos.endElement(TimingTags.spTgtTag);

                        } else {
                            oos.closeEmptyElement();
                        }
                    }

                    break;

                // the slide itself
                case 1:
                    oos.writeEmptyElement(TimingTags.sldTgtTag);
                    break;
                default:
                    break;
            }

            oos.endElement(TimingTags.tgtElTag);
        }
    }

    /**
     * Запишет аттрибуты времени.
     * @param tnc - time node container, который будем сохранять.
     * @param oos - стрим для записи
     */
    private void writeNodeAttributes(db tnc, XmlWriter oos) {
        //time duration attribute
        if (tnc.bul().bui()) {
            // dur is written only when bui() is true; a duration of -1 becomes "indefinite", and
            // anything else is written as a decimal number.
            String dur;
            long time = tnc.bul().bug();
            dur = Long.toString(time);
            if (time == -1) {
                dur = "indefinite";
            }
            oos.writeAttribute("dur".getBytes(), dur);
        }

        //fill attribute
        if (tnc.bul().buf()) {
            // A fill code of 0 is never written, even when buf() is set; other codes index
            // TimingParser.fillModes.
            if (tnc.bul().bue() != 0) {
                int fill = tnc.bul().bue();
                String mode = TimingParser.fillModes[fill];
                oos.writeAttribute("fill".getBytes(), mode);
            }
        }

        //restart attribute
        if (tnc.bul().buj()) {
            // Unlike fill, every restart code is written, including 0, as an index into
            // TimingParser.restartModes.
            int restart = tnc.bul().bub();
            String mode = TimingParser.restartModes[restart];
            oos.writeAttribute("restart".getBytes(), mode);
        }
    }

    /**
     * Записывает аттрибут accel, decel или autoRev.
     * @param atom  -   atom, содержащий конкретное значение.
     * @param oos   -   стрим для записи.
     */
    private void writeAccelDecel(cy atom, XmlWriter oos) {
        float val = atom.btP();
        // Types 3 and 4 scale the fraction by 100000 and truncate, so 0.5 gives "50000". Type 5
        // truncates the value itself, so 1.0 gives "1". Other modifier types write nothing.
        switch (atom.getType()) {
            case 3:
                oos.writeAttribute("accel".getBytes(), Integer.toString((int) (val * 100000)));
                break;
            case 4:
                oos.writeAttribute("decel".getBytes(), Integer.toString((int) (val * 100000)));
                break;
            case 5:
                oos.writeAttribute("autoRev".getBytes(), Integer.toString((int) val));
                break;
            default:
                break;
        }

    }

    /**
     * Записывает аттрибуты (разные данные, которые содержатся в TimeNode).
     * @param atom  - time variant atom, с данными
     * @param oos   -   стрим для сохранения
     */
    private void writeProperty(dj atom, XmlWriter oos) {
        // group id atom
        if (atom.btD() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_GroupID.getId()) {
            int val = (Integer) atom.getValue();
            oos.writePrimitiveAttribute("grpId".getBytes(), val);
            // node type atom
        } else if (atom.btD() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectNodeType.getId()) {
            int type = (Integer) atom.getValue();
            // Node type and effect type codes are written as names from TimingParser.nodeTypes and
            // presetClasses, while group id, effect id and direction are written as plain numbers.
            String sType = TimingParser.nodeTypes[type];
            oos.writeAttribute("nodeType".getBytes(), sType);
            // effect id
        } else if (atom.btD() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectID.getId()) {
            int id = (Integer) atom.getValue();
            oos.writePrimitiveAttribute("presetID".getBytes(), id);
            // effect type
        } else if (atom.btD() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectType.getId()) {
            int idp = (Integer) atom.getValue();
            String sId = TimingParser.presetClasses[idp];
            oos.writeAttribute("presetClass".getBytes(), sId);
            //effect direction
        } else if (atom.btD() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectDir.getId()) {
            int val = (Integer) atom.getValue();
            oos.writePrimitiveAttribute("presetSubtype".getBytes(), val);
        } else if (atom.btD() == TimePropertyList.TimePropertyID4TimeNode.TL_TPID_TimeFilter.getId()) {
            String value = (String) atom.getValue();
            oos.writeAttribute("tmFilter".getBytes(), value);
        }
    }

    /**
     * Closes the cTn opened by writeNodeProperties; each call must pair with exactly one such
     * opening.
     */
    public void writeNodeEnd(XmlWriter oos) {
        oos.endElement(TimingTags.cTnTag);
    }

    /**
     * Writes the node given to the constructor, using the writeMedia setting given there.
     */
    public void write(XmlWriter oos) {
        writeTimeNode(node, oos);
    }
}
