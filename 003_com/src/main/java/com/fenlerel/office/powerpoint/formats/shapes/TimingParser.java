/*
 * Builds a tree of timing nodes from animation XML while a caller walks the elements one at a
 * time. startNode creates a node, links it under the node on top of the stack or makes it the
 * root, and pushes it. The parse and add methods then write conditions, properties and modifiers
 * into that top node, and popNode closes it. The stack, current node, condition, behavior and
 * target list are shared state. startNode must come before any call that writes through
 * currentNode, which is null until then.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import java.util.Stack;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.TimeNodeAtom;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.TimeAnimateBehaviorContainer;
import org.apache.poi.hslf.record.TimeClientVisualElement;
import org.apache.poi.hslf.record.TimeColorBehaviorContainer;
import org.apache.poi.hslf.record.TimeCommandBehaviorContainer;
import org.apache.poi.hslf.record.ct;
import org.apache.poi.hslf.record.cu;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.cx;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.RotationBehaviorContainer;
import org.apache.poi.hslf.record.ScaleBehaviorContainer;
import org.apache.poi.hslf.record.SequenceDataAtom;
import org.apache.poi.hslf.record.SetBehaviorContainer;
import org.apache.poi.hslf.record.VariantAtom;
import org.xml.sax.Attributes;

public class TimingParser
{
	/**
	 * Each array maps an attribute value to its position, and that position is the stored code;
	 * indexOf also returns 0 for an unlisted value, so fill="freeze" gives 2 and an unknown fill
	 * gives 0.
	 */
	public static String[] fillModes = {"", "remove", "freeze", "hold", "transition"};
	public static String[] nodeTypes = {"", "clickEffect", "withEffect", "afterEffect", "mainSeq", "interactiveSeq", "clickPar", "withGroup", "afterGroup", "tmRoot"};
	public static String[] presetClasses = {"", "entr", "exit", "emph", "path", "verb", "mediacall"};
	/**
	 * This array has no empty first entry, so an unknown filter type yields 0, the same code as
	 * "el".
	 */
	public static String[] filterTypes = {"el", "wd", "lt"};
	public static String[] conditionEvents = {"", "onBegin", "onEnd", "begin", "end", "onClick", "onDblClick", "onMouseOver",
		"onMouseOut", "onNext", "onPrev", "onStopAudio"};
	public static String[] restartModes = {"", "always", "whenNotActive", "never"};

	/**
	 * Nodes that have been started and not yet popped; the top is the parent of the next node
	 * started.
	 */
	private Stack<cy> nodeStack = new Stack<cy>();
	/**
	 * Node that the parse and add methods write to; startNode sets it and popNode moves it to the
	 * new top.
	 */
	private cy currentNode;
	private cy rootNode;
	private TimeClientVisualElement targetList;
	private TimeConditionContainer currentCondition;
	private AbstractBehaviorContainer<?> currentBehavior;

	/** Returns the position of s in the array, or 0 when it is not found. */
	private int indexOf(String[] a, String s)
	{
		// Linear scan with equals, so matching is exact and case sensitive; a null s matches
		// nothing and yields 0.
		for (int i = 0; i < a.length; i++)
		{
			if (a[i].equals(s))
				return i;
		}

		return 0;
	}

	/**
	 * Sets the node type, or the behavior (a behavior node), from the element name. Any name not
	 * listed returns with the node left unchanged.
	 */
	private void applyNodeType(String name)
	{
		// audio and video both map to the MEDIA type.
		if ("par".equals(name))
			currentNode.aPs().setNodeType(TimeNodeAtom.Type.PARALEL);
		else if ("seq".equals(name))
			currentNode.aPs().setNodeType(TimeNodeAtom.Type.SEQUENTIAL);
		else if ("audio".equals(name))
			currentNode.aPs().setNodeType(TimeNodeAtom.Type.MEDIA);
		else if ("video".equals(name))
			currentNode.aPs().setNodeType(TimeNodeAtom.Type.MEDIA);
		// a time container keeps its own type; only the behavior elements below make a behavior node
		if (name.matches("par|seq|audio|video"))
			return;
		// Each recognized behavior element creates a fresh container in currentBehavior; an
		// unrecognized name returns before the node type is set, and currentBehavior keeps its
		// previous value.
		if ("anim".equals(name))
			currentBehavior = new TimeAnimateBehaviorContainer();
		else if ("animClr".equals(name))
			currentBehavior = new TimeColorBehaviorContainer();
		else if ("animEffect".equals(name))
			currentBehavior = new ct();
		else if ("animMotion".equals(name))
			currentBehavior = new cx();
		else if ("animRot".equals(name))
			currentBehavior = new RotationBehaviorContainer();
		else if ("animScale".equals(name))
			currentBehavior = new ScaleBehaviorContainer();
		else if ("set".equals(name))
			currentBehavior = new SetBehaviorContainer();
		else if ("cmd".equals(name))
			currentBehavior = new TimeCommandBehaviorContainer();
		else
			return;

		// The node is marked as a behavior node only after a container has been created, and that
		// container is then attached to it.
		currentNode.aPs().setNodeType(TimeNodeAtom.Type.BEHAVIOR);
		currentNode.b(currentBehavior);
	}

	public void popNode()
	{
		// Throws EmptyStackException when called more often than startNode. Once the root is
		// popped the stack is empty and currentNode stays on the root.
		nodeStack.pop();

		if (!nodeStack.isEmpty())
			currentNode = nodeStack.peek();
	}

	public cy getRootNode()
	{
		return rootNode;
	}

	public cu getCurrentNodeList()
	{
		return currentNode.aPv();
	}

	public void startTargetList()
	{
		// Each call replaces the previous list with a new empty one; before the first call,
		// getTargetList returns null.
		targetList = new TimeClientVisualElement();
	}

	public TimeClientVisualElement getTargetList()
	{
		return targetList;
	}

	public TimeConditionContainer getCurrentCondition()
	{
		return currentCondition;
	}

	public AbstractBehaviorContainer<?> getCurrentBehavior()
	{
		return currentBehavior;
	}


	public void parseCondition(TimeConditionContainer.ConditionType conditionType, Attributes attrs)
	{
		TimeConditionAtom conditionAtom = new TimeConditionAtom();
		// Every call replaces currentCondition, so getCurrentCondition sees only the most recent
		// condition.
		currentCondition = new TimeConditionContainer(conditionType);
		currentCondition.setConditionAtom(conditionAtom);

		String evt = attrs.getValue("evt");
		if (evt != null)
		{
			int event = indexOf(conditionEvents, evt);
			conditionAtom.setTriggerEvent(event);
		}

		String delay = attrs.getValue("delay");
		if (delay != null)
		{
			// indefinite becomes -1; any other value must be an integer or parseInt throws
			// NumberFormatException, so delay="500" gives 500.
			int delayTime = "indefinite".equals(delay)? -1 : Integer.parseInt(delay);
			conditionAtom.setDelayTimeMillis(delayTime);
		}

		// The condition type decides which method of the current node receives the condition: None
		// goes to d, Previous and End to b, Next and Begin to a, and EndSync to c; any other type
		// is built but not attached.
		switch (conditionType)
		{
		case TL_CT_None:
			currentNode.d(currentCondition);
			break;
		case TL_CT_Previous:
		case TL_CT_End:
			currentNode.b(currentCondition);
			break;
		case TL_CT_Next:
		case TL_CT_Begin:
			currentNode.a(currentCondition);
			break;
		case TL_CT_EndSync:
			currentNode.c(currentCondition);
			break;
		default:
			break;
		}
	}

	public void addNodeRecord(SequenceDataAtom sequenceAtom)
	{
		currentNode.b(sequenceAtom);
	}

	public void parseNodeAttributes(Attributes attrs)
	{
		String val = attrs.getValue("dur");
		if (val != null)
		{
			long dur;
			if ("indefinite".equals(val))
				dur = -1L;
			else
				dur = Long.parseLong(val);
			
			currentNode.aPs().setDuration(dur);
		}

		val = attrs.getValue("fill");
		if (val != null)
		{
			int fillMode = indexOf(fillModes, val);
			currentNode.aPs().setFill(fillMode);
		}

		val = attrs.getValue("nodeType");
		if (val != null)
		{
			int nodeType = indexOf(nodeTypes, val);
			// Enumerated values such as nodeType go through indexOf, so an unlisted name stores 0
			// instead of failing; numeric ones such as presetID use parseInt and throw on
			// non-numbers.
			VariantAtom propertyAtom = new VariantAtom(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectNodeType.getId(), 1, nodeType);
			currentNode.h(propertyAtom);
		}

		val = attrs.getValue("presetClass");
		if (val != null)
		{
			int presetClass = indexOf(presetClasses, val);
			VariantAtom propertyAtom = new VariantAtom(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectType.getId(), 1, presetClass);
			currentNode.h(propertyAtom);
		}

		val = attrs.getValue("presetID");
		if (val != null)
		{
			int presetId = Integer.parseInt(val);
			VariantAtom propertyAtom = new VariantAtom(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectID.getId(), 1, presetId);
			currentNode.h(propertyAtom);
		}

		val = attrs.getValue("presetSubtype");
		if (val != null)
		{
			int presetSubtype = Integer.parseInt(val);
			VariantAtom propertyAtom = new VariantAtom(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectDir.getId(), 1, presetSubtype);
			currentNode.h(propertyAtom);
		}

		val = attrs.getValue("accel");
		if (val != null)
		{
			// Divides by 100000, so accel="50000" gives 0.5 and accel="100000" gives 1.0.
			float percentage = Float.parseFloat(val) / 100000.0f;
			cv modifierAtom = new cv(3, percentage);
			currentNode.a(modifierAtom);
		}

		val = attrs.getValue("decel");
		if (val != null)
		{
			float percentage = Float.parseFloat(val) / 100000.0f;
			cv modifierAtom = new cv(4, percentage);
			currentNode.a(modifierAtom);
		}

		val = attrs.getValue("autoRev");
		// Accepts true in any case, or "1"; any other value, including "0" and "false", adds
		// nothing.
		if (val != null && (Boolean.parseBoolean(val) || "1".equals(val)))
		{
			cv modifierAtom = new cv(5, 1.0f);
			currentNode.a(modifierAtom);
		}

		val = attrs.getValue("grpId");
		if (val != null)
		{
			int groupId = Integer.parseInt(val);
			VariantAtom propertyAtom = new VariantAtom(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_GroupID.getId(), 1, groupId);
			currentNode.h(propertyAtom);
		}

		val = attrs.getValue("restart");
		if (val != null)
		{
			int restart = indexOf(restartModes, val);
			currentNode.aPs().setRestart(restart);
		}

		val = attrs.getValue("tmFilter");
		if (val != null)
		{
			VariantAtom propertyAtom = new VariantAtom(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_TimeFilter.getId(), 3, val);
			currentNode.h(propertyAtom);
		}
	}

	public void parseFilterAttributes(Attributes attrs)
	{
		String type = attrs.getValue("type");
		// A missing type defaults to 0; backwards is true only for the text true, in any case.
		int filterType = type != null? indexOf(filterTypes, type) : 0;
		String val = attrs.getValue("backwards");
		boolean backwards = val != null && Boolean.parseBoolean(val);
		cu iterateAtom = new cu(filterType, backwards? 0 : 1);
		currentNode.a(iterateAtom);
	}

	public void startNode(String qName)
	{
		currentNode = new cy();
		TimeNodeAtom nodeAtom = new TimeNodeAtom();
		currentNode.a(nodeAtom);
		// The first node started becomes the root; each later node is added under the node on top
		// of the stack.
		if (nodeStack.isEmpty())
			rootNode = currentNode;
		else
			nodeStack.peek().d(currentNode);

		// The node is pushed before applyNodeType runs, and applyNodeType writes through
		// currentNode, which already points at the new node.
		nodeStack.push(currentNode);
		applyNodeType(qName);
	}
}
