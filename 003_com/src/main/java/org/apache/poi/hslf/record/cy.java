/*
 * Represents an extended time node: a container that groups a node atom, property list, optional
 * behavior, media element, iterate and sequence data, condition lists, modifiers and nested nodes
 * of the same class. Parsing copies the header, finds the child records and sorts them into these
 * fields in aLF. A node built in code is filled through the setters, and getSize assembles its
 * children through aLH the first time it runs. aPA walks the tree to decide epI, and toString
 * prints the tree indented by depth.
 */
package org.apache.poi.hslf.record;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.a_2;

public class cy extends RecordContainer {

    private TimeClientVisualElement enY;
    private TimePropertyList epy;
    private cu epz;
    private TimeNodeAtom epx;
    private List<cy> epG;
    private List<TimeConditionContainer> epB;
    private List<cv> epF;
    private AbstractBehaviorContainer<? extends RawAtom> cnX;
    private SequenceDataAtom epA;
    private List<TimeConditionContainer> epE;
    private TimeConditionContainer epD;
    private List<TimeConditionContainer> epC;
    private int epH;
    private boolean epI;
    private byte[] eka;

    /**
     * The lists start empty so the add-style setters, aLH and toString never meet null; epx stays
     * null until a(TimeNodeAtom) is called.
     */
    public cy() {
        super();
        this.epB = new ArrayList<>();
        this.epC = new ArrayList<>();
        this.epE = new ArrayList<>();
        this.epF = new ArrayList<>();
        this.epG = new ArrayList<>();
        this.epH = 0;
        this.epI = true;
        this.eka = this.createContainerHeader(15, 1, (int) this.getRecordType());
        this.epy = new TimePropertyList();
    }

    protected cy(byte[] source, int start, int length) {
        super();
        this.epB = new ArrayList<>();
        this.epC = new ArrayList<>();
        this.epE = new ArrayList<>();
        this.epF = new ArrayList<>();
        this.epG = new ArrayList<>();
        this.epH = 0;
        this.epI = true;
        this.eka = new byte[8];
        System.arraycopy(source, start, this.eka, 0, 8);
        // length includes the 8 header bytes, so children are searched in the remaining length - 8
        // bytes starting right after the header.
        this.children = Record.findChildRecords(source, start + 8, length - 8);
        this.aLF();
    }

    public void At(int level) {
        this.epH = level;
    }

    public void a(TimeConditionContainer condition) {
        this.epB.add(condition);
    }

    public void a(TimeNodeAtom nodeAtom) {
        this.epx = nodeAtom;
    }

    public void a(cu iterateData) {
        this.epz = iterateData;
    }

    public void a(cv modifier) {
        this.epF.add(modifier);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExtTimeNodeContainer.typeID;
    }

    public TimePropertyList getPropertyList() {
        return this.epy;
    }

    /**
     * A node with behavior takes epI from its client visual element: element types 0 and 2 count
     * only when RE() on the element is non-null, and any other type always counts. Such a node
     * never recurses. A node without behavior recomputes each child before reading it, so one call
     * on the root refreshes the whole subtree. Example: a group whose children have a type-0
     * element with null RE and a type-1 element ends with epI true.
     */
    public void aPA() {
        if(this.cnX != null) {
            TimeClientVisualElement element = this.cnX.getTimeBehavior().getClientVisualElement();
            switch(element.getElement().getType()) {
                case 0: 
                case 2: {
                    if(((do_) element.getElement()).RE() != null) {
                        this.epI = true;
                        return;
                    }
                    break;
                }
                default: {
                    this.epI = true;
                    return;
                }
            }

            // Reached only for element types 0 and 2 whose RE() result was null.
            this.epI = false;
        }
        else {
            // a node without behavior is visible when any of its children is
            this.epI = false;
            for (cy child : this.epG) {
                child.aPA();
                if(child.aPB()) {
                    this.epI = true;
                }
            }
        }
    }

    public boolean aPB() {
        return this.epI;
    }

    public int aPr() {
        return this.epH;
    }

    public TimeNodeAtom aPs() {
        return this.epx;
    }

    public List<cy> aPt() {
        return this.epG;
    }

    public AbstractBehaviorContainer<? extends RawAtom> aPu() {
        return this.cnX;
    }

    public cu aPv() {
        return this.epz;
    }

    public SequenceDataAtom aPw() {
        return this.epA;
    }

    public List<TimeConditionContainer> aPx() {
        return this.epB;
    }

    public List<TimeConditionContainer> aPy() {
        return this.epC;
    }

    public List<cv> aPz() {
        return this.epF;
    }

    /**
     * Behavior containers, visual elements and sequence data are accepted only for certain node
     * types, so this reads epx, which must already be set by a TimeNodeAtom earlier in the
     * children; otherwise getNodeType is called on null and throws. A behavior under a
     * non-behavior node, or a visual element under a non-media node, is not stored unless it
     * matches one of the later type checks.
     */
    private void aLF() {
        for (Record child : this.children) {
            if(RecordTypes.TimeNodeAtom.typeID == child.getRecordType()) {
                this.epx = (TimeNodeAtom) child;
                continue;
            }

            if(RecordTypes.TimePropertyList.typeID == child.getRecordType()) {
                this.epy = (TimePropertyList) child;
                continue;
            }

            if((child instanceof AbstractBehaviorContainer)) {
                if(TimeNodeAtom.Type.BEHAVIOR.equals(this.epx.getNodeType())) {
                    this.cnX = ((AbstractBehaviorContainer) child);
                    continue;
                }
            }
            else if(RecordTypes.TimeClientVisualElement.typeID == child.getRecordType()) {
                if(TimeNodeAtom.Type.MEDIA.equals(this.epx.getNodeType())) {
                    this.enY = ((TimeClientVisualElement) child);
                    continue;
                }
            }

            else if(RecordTypes.TimeIterateDataAtom.typeID == child.getRecordType()) {
                this.epz = ((cu) child);
                continue;

            }
            // sequence data is only kept for sequential nodes
            else if(RecordTypes.TimeSequenceDataAtom.typeID == child.getRecordType()) {
                if(TimeNodeAtom.Type.SEQUENTIAL.equals(this.epx.getNodeType())) {
                    this.epA = ((SequenceDataAtom) child);
                    continue;
                }
            }
            else if(RecordTypes.TimeConditionContainer.typeID == child.getRecordType()) {
                TimeConditionContainer condition = (TimeConditionContainer) child;
                // Begin and Next conditions go to epB, and End and Previous go to epC. EndSync
                // replaces epD, so the last one wins. None goes to epE, and any other instance is
                // only logged.
                int conditionType = a_2.L(condition.getHeader());
                if(conditionType != TimeConditionContainer.ConditionType.TL_CT_Begin.getRecordInstance() && conditionType != TimeConditionContainer.ConditionType.TL_CT_Next.getRecordInstance()) {
                    if(conditionType != TimeConditionContainer.ConditionType.TL_CT_End.getRecordInstance() && conditionType != TimeConditionContainer.ConditionType.TL_CT_Previous.getRecordInstance()) {
                        if(conditionType == TimeConditionContainer.ConditionType.TL_CT_EndSync.getRecordInstance()) {
                            this.epD = condition;
                            continue;
                        }
                        if(conditionType == TimeConditionContainer.ConditionType.TL_CT_None.getRecordInstance()) {
                            this.epE.add(condition);
                            continue;
                        }

                        Log.e("TimeNodeContainer", "Not supported condition node type = " + conditionType + "\ncondition node = " + condition.toString(0));
                        continue;
                    }

                    this.epC.add(condition);
                    continue;
                }

                this.epB.add(condition);
                continue;
            }

            if(RecordTypes.TimeModifierAtom.typeID == child.getRecordType()) {
                this.epF.add(((cv) child));
                continue;
            }

            // Any record not matched above and not a nested time node is skipped; nested nodes
            // keep their order in epG.
            if(RecordTypes.ExtTimeNodeContainer.typeID != child.getRecordType()) continue;

            this.epG.add(((cy) child));
        }
    }

    /**
     * Parts are appended in a fixed order: node atom, property list, behavior, visual element,
     * iterate data, sequence data, begin, end, end-sync and none conditions, modifiers, nested
     * nodes. Null fields are skipped and lists add their items in order. A fresh node given a node
     * atom and two nested nodes ends with [node atom, property list, node1, node2], since the
     * no-arg constructor always makes a property list.
     */
    private void aLH() {
        Object[] parts = new Object[] {
                this.epx, this.epy, this.cnX, this.enY, this.epz, this.epA, this.epB, this.epC, this.epD, this.epE, this.epF, this.epG
        };

        for (Object part : parts) {
            if(part == null) {
                continue;
            }

            if((part instanceof Record)) {
                this.appendChild(((Record) part));
            }
            else if((part instanceof List)) {
                for (Object item : (List<?>) part) {
                    this.appendChild(((Record) item));
                }
            }
        }
    }

    public void b(AbstractBehaviorContainer<? extends RawAtom> behavior) {
        this.cnX = behavior;
    }

    public void b(TimeConditionContainer condition) {
        this.epC.add(condition);
    }

    public void b(SequenceDataAtom sequenceData) {
        this.epA = sequenceData;
    }

    public void c(TimeConditionContainer condition) {
        this.epD = condition;
    }

    public void d(TimeConditionContainer condition) {
        this.epE.add(condition);
    }

    public void d(cy child) {
        this.epG.add(child);
    }

    @Override
    public int getSize() {
        // aLH runs only while children is null. Nodes read from bytes already have children, so
        // for them setters change neither the size nor the written output.
        if(this.children == null) {
            this.aLH();
        }

        return this.getChildrenSize(this.children);
    }

    /**
     * The property list is created on demand, because a parsed node without a TimePropertyList
     * child leaves epy null.
     */
    public void h(VariantAtom property) {
        if(this.epy == null) {
            this.epy = new TimePropertyList();
        }

        this.epy.addProperty(property);
    }

    /**
     * children is filled only by the parsing constructor or by getSize, so for a node built in
     * code getSize has to run before writeOut.
     */
    @Override
    public void writeOut(OutputStream out) throws IOException {
        this.writeOut(this.eka[0], this.eka[1], this.getRecordType(), this.children, out);
    }

    @Override
    public String toString() {
        return this.toString(0);
    }

    /**
     * The label shows the node type, plus -default when the node atom's group flag is clear and
     * [no children] when epG is empty. Each section heading is printed only when its list or field
     * is present. Nested nodes come last, each on a new line at depth + 1.
     */
    public String toString(int depth) {
        String prefix = this.xM(depth);
        StringBuilder builder = new StringBuilder();
        String suffix = "";
        if(this.epx != null && !this.epx.isGroupFlag()) {
            suffix = "-default";
        }

        builder.append(prefix + "TimeNodeContainer(" + (this.epx == null ? null : this.epx.getNodeType()) + suffix + ")");
        if(this.aPt().isEmpty()) {
            builder.append(" [no children]");
        }

        builder.append('\n');
        if(this.epx != null) {
            builder.append(this.epx.toString(depth + 1));
        }

        if(this.epy != null) {
            builder.append(this.epy.toString(depth + 1, 0));
        }

        if(this.cnX != null) {
            builder.append(this.cnX.toString(depth + 1));
        }

        if(!this.epB.isEmpty()) {
            builder.append(this.xM(depth + 1) + "BeginTimeConditions:\n");
        }

        for (TimeConditionContainer condition : this.epB) {
            builder.append(condition.toString(depth + 1));
        }

        if(!this.epC.isEmpty()) {
            builder.append(this.xM(depth + 1) + "EndTimeConditions:\n");
        }

        for (TimeConditionContainer condition : this.epC) {
            builder.append(condition.toString(depth + 1));
        }

        if(!this.epF.isEmpty()) {
            builder.append(this.xM(depth + 1) + "TimeModifierAtoms:\n");
        }

        for (cv modifier : this.epF) {
            builder.append(modifier.toString(depth + 1));
        }

        if(this.epD != null) {
            builder.append(this.xM(depth + 1) + "EndSyncTimeCondition:\n");
            builder.append(this.epD.toString(depth + 1));
        }

        if(this.epA != null) {
            builder.append(this.xM(depth + 1) + "TimeSequenceDataAtom: " + this.epA.toString());
        }

        if(this.epz != null) {
            builder.append(this.xM(depth + 1) + "TimeIterateDataAtom: " + this.epz.toString());
        }

        if(!this.epE.isEmpty()) {
            builder.append(this.xM(depth + 1) + "TimeConditions:\n");
        }

        for (TimeConditionContainer condition : this.epE) {
            builder.append(condition.toString(depth + 1));
        }

        for (cy child : this.aPt()) {
            builder.append("\n");
            builder.append(child.toString(depth + 1));
        }

        return builder.toString();
    }

}
