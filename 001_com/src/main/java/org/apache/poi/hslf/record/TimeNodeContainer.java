/*
 * Holds one node of an animation timing tree. Parsing sorts the child records by record type into
 * typed fields and lists, and code can fill the same fields through the setters and add methods.
 * Several parsing checks read the node's TimeNodeAtom type, so a behavior, media or sequence child
 * is kept only when that atom came earlier in the record and has the matching type. getSize
 * rebuilds _children from the fields in a fixed order when no child list exists, and writeTo
 * writes whatever _children holds. updateVisible walks child nodes depth-first and caches its
 * result in visible.
 */
package org.apache.poi.hslf.record;

import android.util.Log;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.HeaderUtils;

public class TimeNodeContainer extends ContainerRecord {

    /**
     * Own copy of the 8-byte record header; writeTo passes only its first two bytes on to
     * writeOut.
     */
    private byte[] header;

    private TimeNodeAtom timeNodeAtom;
    private TimeClientVisualElement clientVisualElement;
    private TimePropertyList timeProperties;
    /**
     * When parsed, this is kept only for a node whose TimeNodeAtom type is BEHAVIOR.
     */
    private AbstractBehaviorContainer<? extends ReflectiveRecord> behaviorContainer;
    private IterateDataAtom iterateDataAtom;
    private SequenceDataAtom sequenceDataAtom;

	/**
	 * Conditions are split by the instance field of their header: begin holds Begin and Next, end
	 * holds End and Previous, endSyncCondition keeps the last EndSync seen, and conditions holds
	 * None.
	 */
	private List<TimeConditionContainer> beginConditions = new ArrayList<TimeConditionContainer>();
	private List<TimeConditionContainer> endConditions = new ArrayList<TimeConditionContainer>();
    private TimeConditionContainer endSyncCondition;
    private List<TimeConditionContainer> conditions = new ArrayList<TimeConditionContainer>();

    /**
     * Set of zero or any TimeModifierAtom records.
     */
    private List<ModifierAtom> modifierAtoms = new ArrayList<ModifierAtom>();

    /**
     * Set of zero or more TimeNodeContainer records.
     */
    private List<TimeNodeContainer> childNodes = new ArrayList<TimeNodeContainer>();

    /**
     * Not derived from the record; setDepth and getDepth only hold a value the caller supplies.
     */
    private int depth = 0;

    /**
     * Starts true; only updateVisible recomputes it.
     */
    private boolean visible = true;

    /**
     * Builds a fresh header and an empty property list but no TimeNodeAtom, so a node built this
     * way needs setTimeNodeAtom before its type-dependent fields mean anything.
     */
    public TimeNodeContainer() {
        super();
        header = createContainerHeader(0xF, 1, (int) getRecordType());
        timeProperties = new TimePropertyList();
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * len includes the 8 header bytes, so the child records are searched for in the remaining len
     * - 8 bytes after start + 8.
     */
    protected TimeNodeContainer(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header, 0, 8);

        _children = ChildRecord.findChildRecords(source, start + 8, len - 8);
        parseChildren();
    }

    /**
     * One pass in record order: a later record of a single-valued kind overwrites an earlier one,
     * and record types not listed here are ignored.
     */
    private void parseChildren() {
        for (ChildRecord r : _children) {
            if (RecordTypes.TimeNodeAtom.typeID == r.getRecordType()) {
                timeNodeAtom = (TimeNodeAtom) r;
            } else if (RecordTypes.TimePropertyList.typeID == r.getRecordType()) {
                timeProperties = (TimePropertyList) r;
            } else if (r instanceof AbstractBehaviorContainer) {
                // Reads the TimeNodeAtom assigned by an earlier child record, and skips a behavior
                // container under a node that is not of type BEHAVIOR.
                if (TimeNodeAtom.Type.BEHAVIOR.equals(timeNodeAtom.getType())) {
                    behaviorContainer = (AbstractBehaviorContainer<? extends ReflectiveRecord>) r;
                }
            } else if (RecordTypes.TimeClientVisualElement.typeID == r.getRecordType()) {
                if (TimeNodeAtom.Type.MEDIA.equals(timeNodeAtom.getType())) {
                    clientVisualElement = (TimeClientVisualElement) r;
                }
            } else if (RecordTypes.TimeIterateDataAtom.typeID == r.getRecordType()) {
                iterateDataAtom = (IterateDataAtom) r;
            } else if (RecordTypes.TimeSequenceDataAtom.typeID == r.getRecordType()) {
                if (TimeNodeAtom.Type.SEQUENTIAL.equals(timeNodeAtom.getType())) {
                    sequenceDataAtom = (SequenceDataAtom) r;
                }
            } else if (RecordTypes.TimeConditionContainer.typeID == r.getRecordType()) {
                TimeConditionContainer container = (TimeConditionContainer) r;
                // The record instance in the condition's own header decides which list or field
                // receives it.
                int type = HeaderUtils.getRecordInstance(container.getHeader());
                if (type == TimeConditionContainer.ConditionType.TL_CT_Begin.getValue()
                        || type == TimeConditionContainer.ConditionType.TL_CT_Next.getValue()) {
					beginConditions.add(container);
				} else if (type == TimeConditionContainer.ConditionType.TL_CT_End.getValue()
                        || type == TimeConditionContainer.ConditionType.TL_CT_Previous.getValue()) {
					endConditions.add(container);
                } else if (type == TimeConditionContainer.ConditionType.TL_CT_EndSync.getValue()) {
                    endSyncCondition = container;
                } else if (type == TimeConditionContainer.ConditionType.TL_CT_None.getValue()) {
                    conditions.add(container);
                } else {
                    // A condition of any other instance is only logged and is kept in no list or
                    // field.
                    Log.e("TimeNodeContainer", "Not supported condition node type = " + type
                            + "\ncondition node = " + container.toString(0));
                }
            } else if (RecordTypes.TimeModifierAtom.typeID == r.getRecordType()) {
                modifierAtoms.add((ModifierAtom) r);
            } else if (RecordTypes.ExtTimeNodeContainer.typeID == r.getRecordType()) {
                // A nested record of this same container type, which makes the timing tree
                // recursive.
                childNodes.add((TimeNodeContainer) r);
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExtTimeNodeContainer.typeID;
    }

    @Override
    public int getSize() {
        // Builds _children from the fields only when it is null. Once it exists, later setter or
        // add calls leave it unchanged, so the size reflects the list as it was first built or
        // parsed.
        if (_children == null) {
            collectChildren();
        }
        return getChildrenSize(_children);
    }

    public TimeNodeAtom getTimeNodeAtom() {
        return timeNodeAtom;
    }

    public List<TimeNodeContainer> getChildNodes() {
        return childNodes;
    }

    public AbstractBehaviorContainer<? extends ReflectiveRecord> getBehaviorContainer() {
        return behaviorContainer;
    }

    public void setBehaviorContainer(AbstractBehaviorContainer<? extends ReflectiveRecord> behaviorContainer) {
        this.behaviorContainer = behaviorContainer;
    }

    public IterateDataAtom getIterateDataAtom() {
        return iterateDataAtom;
    }

    public SequenceDataAtom getSequenceDataAtom() {
        return sequenceDataAtom;
    }

    public List<TimeConditionContainer> getBeginConditions() {
		return beginConditions;
	}

	public List<TimeConditionContainer> getEndConditions() {
		return endConditions;
	}

	public TimePropertyList getTimeProperties() {
		return timeProperties;
	}

    public String toString(int indent) {
        String prefix = getIndentString(indent);
        StringBuilder sb = new StringBuilder();
        // A node whose atom is present but not a group gets "-default" after its type, for example
        // "TimeNodeContainer(BEHAVIOR-default)"; a missing atom prints "null" with no postfix.
        String postfix = timeNodeAtom == null || timeNodeAtom.isGroup() ? "" : "-default";
        sb.append(prefix + "TimeNodeContainer(" + (timeNodeAtom == null ? null : timeNodeAtom.getType()) + postfix + ")");
        if (getChildNodes().isEmpty()) {
            sb.append(" [no children]");
        }
        sb.append('\n');
        if (timeNodeAtom != null) {
            sb.append(timeNodeAtom.toString(indent + 1));
        }
        if (timeProperties != null) {
            sb.append(timeProperties.toString(indent + 1, 0));
        }
        if (behaviorContainer != null) {
            sb.append(behaviorContainer.toString(indent + 1));
        }
		if (!beginConditions.isEmpty()) {
			sb.append(getIndentString(indent + 1) + "BeginTimeConditions:\n");
		}
		for (TimeConditionContainer beginCondition : beginConditions) {
            sb.append(beginCondition.toString(indent + 1));
        }
		if (!endConditions.isEmpty()) {
			sb.append(getIndentString(indent + 1) + "EndTimeConditions:\n");
		}
		for (TimeConditionContainer endCondition : endConditions) {
            sb.append(endCondition.toString(indent + 1));
        }
        if (!modifierAtoms.isEmpty()) {
            sb.append(getIndentString(indent + 1) + "TimeModifierAtoms:\n");
        }
        for (ModifierAtom modifierAtom : modifierAtoms) {
            sb.append(modifierAtom.toString(indent + 1));
        }
        if (endSyncCondition != null) {
            sb.append(getIndentString(indent + 1) + "EndSyncTimeCondition:\n");
            sb.append(endSyncCondition.toString(indent + 1));
        }
        if (sequenceDataAtom != null) {
            sb.append(getIndentString(indent + 1) + "TimeSequenceDataAtom: " + sequenceDataAtom.toString());
        }
        if (iterateDataAtom != null) {
            sb.append(getIndentString(indent + 1) + "TimeIterateDataAtom: " + iterateDataAtom.toString());
        }
        if (!conditions.isEmpty()) {
            sb.append(getIndentString(indent + 1) + "TimeConditions:\n");
		}
        for (TimeConditionContainer condition : conditions) {
            sb.append(condition.toString(indent + 1));
        }
        // Each child node starts on a new line and recurses one indent level deeper, so the whole
        // subtree is printed.
        for (TimeNodeContainer child : getChildNodes()) {
            sb.append("\n");
            sb.append(child.toString(indent + 1));
        }
		return sb.toString();
    }

    public List<ModifierAtom> getModifierAtoms() {
        return modifierAtoms;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    // СЕТТЕРЫ
    public void setTimeNodeAtom(TimeNodeAtom timeNodeAtom) {
        this.timeNodeAtom = timeNodeAtom;
    }

    public void addChildNode(TimeNodeContainer timeNode) {
        childNodes.add(timeNode);
    }

    /**
     * Creates the property list on first use, in case this node was parsed without one.
     */
    public void addTimeProperty(TimeVariantAtom timeProperty) {
        if (timeProperties == null) {
            timeProperties = new TimePropertyList();
        }
        timeProperties.addProperty(timeProperty);
    }

    public void addModifierAtom(ModifierAtom modifierAtom) {
        modifierAtoms.add(modifierAtom);
    }

    public void setIterateDataAtom(IterateDataAtom iterateDataAtom) {
        this.iterateDataAtom = iterateDataAtom;
    }

    public void setSequenceDataAtom(SequenceDataAtom sequenceDataAtom) {
        this.sequenceDataAtom = sequenceDataAtom;
    }

    public void addBeginCondition(TimeConditionContainer beginCondition) {
		beginConditions.add(beginCondition);
	}

	public void addEndCondition(TimeConditionContainer endCondition) {
		endConditions.add(endCondition);
	}

    public void setEndSyncCondition(TimeConditionContainer endSyncCondition) {
        this.endSyncCondition = endSyncCondition;
    }

    public void addCondition(TimeConditionContainer condition) {
        conditions.add(condition);
    }

    /**
     * The array order is the order of appended children: atom, properties, behavior, visual
     * element, iterate data, sequence data, begin, end, end-sync, other conditions, modifiers,
     * child nodes. Null entries are skipped, and each list is added one element at a time.
     */
    private void collectChildren() {
        Object[] obs = {timeNodeAtom, timeProperties, behaviorContainer, clientVisualElement,
                iterateDataAtom, sequenceDataAtom, beginConditions, endConditions, endSyncCondition, conditions,
                modifierAtoms, childNodes};
        for (Object o : obs) {
            if (o != null) {
                if (o instanceof ChildRecord) {
                    appendChildRecord((ChildRecord) o);
                } else if (o instanceof List) {
                    for (ChildRecord r : (List<ChildRecord>) o) {
                        appendChildRecord(r);
                    }
                }
            }
        }
    }

    @Override
    public void writeTo(OutputStream out) {
        // Writes _children as it stands; it does not call collectChildren, so on a node built in
        // code getSize must already have filled _children.
        writeOut(header[0], header[1], getRecordType(), _children, out);
    }

    /**
     * A behavior node is visible unless its target is a shape-type element with no shape. Any
     * other node is visible only if at least one child node is visible after that child's own
     * update. For example, a group whose two children both target empty shapes ends up false.
     */
    public void updateVisible() {
        if (behaviorContainer != null) {
            // Assumes the behavior has a target element and that element has a client visual
            // element.
            TimeClientVisualElement el = behaviorContainer.getTimeBehavior().getTargetElement();
            int visualElementType = el.getClientVisualElement().getType();
            // Types 0 and 2 are the ones read as TimeVisualShape here; every other type counts as
            // visible.
            if (visualElementType == 0 || visualElementType == 2) {
                TimeVisualShape shape = (TimeVisualShape) el.getClientVisualElement();
                if (shape.getShape() != null) {
                    visible = true;
                } else {
                    visible = false;
                }
            } else {
                visible = true;
            }
        } else {
            // Every child is updated, with no early exit, so each child's cached flag is
            // refreshed; a node with no children stays false.
            visible = false;
            for (TimeNodeContainer timeNodeContainer : childNodes) {
                timeNodeContainer.updateVisible();
                if (timeNodeContainer.isVisible()) {
                    visible = true;
                }
            }
        }
    }

    public boolean isVisible() {
        return visible;
    }
}
