/*
 * Builds a tree of timing records from the SAX attributes of animation elements, with one node per
 * element. beginNode and endNode must bracket each element. beginNode creates a node, attaches it
 * to the node on top of nodeStack (or makes it the root when the stack is empty) and pushes it.
 * endNode pops it and moves currentNode back to the parent. readTimingAttributes, readTransition,
 * addCondition and addChildRecord all write to currentNode, so they must run between those two
 * calls, while the static string tables turn attribute values into numeric codes by array
 * position.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import java.util.Stack;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.TimeNodeAtom;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.ck;
import org.apache.poi.hslf.record.cq;
import org.apache.poi.hslf.record.cs;
import org.apache.poi.hslf.record.cu;
import org.apache.poi.hslf.record.cw;
import org.apache.poi.hslf.record.cx;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.da;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dd;
import org.apache.poi.hslf.record.df;
import org.apache.poi.hslf.record.dg;
import org.apache.poi.hslf.record.di;
import org.apache.poi.hslf.record.dj;
import org.xml.sax.Attributes;

public class ViewContext
{
    /**
     * A value's position in its table is the code stored in the record, and position 0 is also
     * what indexOf returns for an unknown value; for example, fill "freeze" becomes 2 and fill
     * "xyz" becomes 0.
     */
    public static String[] fillModes = { "", "remove", "freeze", "hold", "transition" };
    public static String[] nodeTypes = { "", "clickEffect", "withEffect", "afterEffect", "mainSeq", "interactiveSeq", 
        "clickPar", "withGroup", "afterGroup", "tmRoot" };
    public static String[] presetClasses = { "", "entr", "exit", "emph", "path", "verb", "mediacall" };
    /**
     * This table has no empty entry, so an unknown type gets 0, the same code as "el".
     */
    public static String[] transitionSubtypes = { "el", "wd", "lt" };
    public static String[] eventNames = { "", "onBegin", "onEnd", "begin", "end", "onClick", "onDblClick", "onMouseOver", "onMouseOut", "onNext", "onPrev", "onStopAudio" };
    public static String[] restartModes = { "", "always", "whenNotActive", "never" };
            
    /**
     * Holds the open nodes from the root down to the current one, so its size is the number of
     * elements begun but not yet ended.
     */
    private Stack<db> nodeStack = new Stack<db>();
    private db currentNode;
    /**
     * Set only by behavior tags in setNodeType and kept until another behavior tag replaces it, so
     * getBehavior can return the behavior of an earlier node.
     */
    private AbstractBehaviorContainer<?> currentBehavior;
    private db rootNode;
    /**
     * The last condition built by addCondition, whichever of the node's methods received it.
     */
    private TimeConditionContainer currentCondition;
    private cq timeList;
    
    public void beginNode(String tagName)
    {
        currentNode = new db();
        TimeNodeAtom nodeAtom = new TimeNodeAtom();
        currentNode.a(nodeAtom);
        
        // An empty stack means no element is open, so the new node becomes rootNode; a later
        // top-level beginNode replaces rootNode.
        if (nodeStack.isEmpty())
        {
            rootNode = currentNode;
        }
        else
        {
            db parent = nodeStack.peek();
            parent.d(currentNode);
        }
        
        nodeStack.push(currentNode);
        // Runs after the push so that setNodeType works on the new node through currentNode.
        setNodeType(tagName);
    }
    
    private void setNodeType(String name)
    {
        // Container and media tags set only the node type. Each behavior tag also creates a
        // behavior record of its own class, stores it in currentBehavior and passes it to the
        // node. Any other tag name leaves the type unset and currentBehavior unchanged.
        if ("par".equals(name))
        {
            currentNode.bul().a(TimeNodeAtom.Type.PARALEL);
        }
        else if ("seq".equals(name))
        {
            currentNode.bul().a(TimeNodeAtom.Type.SEQUENTIAL);
        }
        else if ("audio".equals(name))
        {
            // Audio and video share the MEDIA type.
            currentNode.bul().a(TimeNodeAtom.Type.MEDIA);
        }
        else if ("video".equals(name))
        {
            currentNode.bul().a(TimeNodeAtom.Type.MEDIA);
        }
        else if ("anim".equals(name))
        {
            currentBehavior = new ck();
            currentNode.bul().a(TimeNodeAtom.Type.BEHAVIOR);
            currentNode.b(currentBehavior);
        }
        else if ("animClr".equals(name))
        {
            currentBehavior = new cs();
            currentNode.bul().a(TimeNodeAtom.Type.BEHAVIOR);
            currentNode.b(currentBehavior);
        }
        else if ("animEffect".equals(name))
        {
            currentBehavior = new cw();
            currentNode.bul().a(TimeNodeAtom.Type.BEHAVIOR);
            currentNode.b(currentBehavior);
        }
        else if ("animMotion".equals(name))
        {
            currentBehavior = new da();
            currentNode.bul().a(TimeNodeAtom.Type.BEHAVIOR);
            currentNode.b(currentBehavior);
        }
        else if ("animRot".equals(name))
        {
            currentBehavior = new dd();
            currentNode.bul().a(TimeNodeAtom.Type.BEHAVIOR);
            currentNode.b(currentBehavior);
        }
        else if ("animScale".equals(name))
        {
            currentBehavior = new df();
            currentNode.bul().a(TimeNodeAtom.Type.BEHAVIOR);
            currentNode.b(currentBehavior);
        }
        else if ("set".equals(name))
        {
            currentBehavior = new di();
            currentNode.bul().a(TimeNodeAtom.Type.BEHAVIOR);
            currentNode.b(currentBehavior);
        }
        else if ("cmd".equals(name))
        {
            currentBehavior = new cu();
            currentNode.bul().a(TimeNodeAtom.Type.BEHAVIOR);
            currentNode.b(currentBehavior);
        }
    }

    public void readTimingAttributes(Attributes attributes)
    {        
        String durationStr = attributes.getValue("dur");
        if (durationStr != null)
        {
            long duration = 0;
            // "indefinite" is stored as -1; any other value must be a decimal integer, or
            // parseLong throws NumberFormatException.
            if ("indefinite".equals(durationStr))
                duration = -1;
            else
                duration = Long.parseLong(durationStr);
        
            currentNode.bul().setDuration(duration);
        }
        
        String fillStr = attributes.getValue("fill");
        if (fillStr != null)
        {
            int fill = indexOf(fillModes, fillStr);
            currentNode.bul().FC(fill);
        }
        
        String nodeTypeStr = attributes.getValue("nodeType");
        if (nodeTypeStr != null)
        {
            int nodeType = indexOf(nodeTypes, nodeTypeStr);
            // The nodeType, presetClass, presetID, presetSubtype and grpId values are each stored
            // as a property keyed by its time-property id, with 1 as the second argument; tmFilter
            // uses 3 and passes a string instead.
            dj property = new dj(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectNodeType.getId(), 1, nodeType);
            currentNode.h(property);
        }
        
        String presetClassStr = attributes.getValue("presetClass");
        if (presetClassStr != null)
        {
            int presetClass = indexOf(presetClasses, presetClassStr);
            dj property = new dj(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectType.getId(), 1, presetClass);
            currentNode.h(property);
        }
        
        String presetIDStr = attributes.getValue("presetID");
        if (presetIDStr != null)
        {
            int presetID = Integer.parseInt(presetIDStr);
            dj property = new dj(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectID.getId(), 1, presetID);
            currentNode.h(property);
        }
        
        String presetSubtypeStr = attributes.getValue("presetSubtype");
        if (presetSubtypeStr != null)
        {
            int presetSubtype = Integer.parseInt(presetSubtypeStr);
            dj property = new dj(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectDir.getId(), 1, presetSubtype);
            currentNode.h(property);
        }
        
        // modifier kinds: 3 = acceleration, 4 = deceleration, 5 = auto-reverse
        String accelStr = attributes.getValue("accel");
        if (accelStr != null)
        {
            // The value is divided by 100000, so accel "50000" gives a modifier value of 0.5.
            float accel = Float.parseFloat(accelStr) / 100000;
            cy modifier = new cy(3, accel);
            currentNode.a(modifier);
        }
            
        String decelStr = attributes.getValue("decel");
        if (decelStr != null)
        {
            float decel = Float.parseFloat(decelStr) / 100000;
            cy modifier = new cy(4, decel);
            currentNode.a(modifier);
        }
            
        String autoRevStr = attributes.getValue("autoRev");
        // Accepts "true" in any letter case, or "1"; "0", "false" and any other text add no
        // auto-reverse modifier.
        if (autoRevStr != null && (Boolean.parseBoolean(autoRevStr) || "1".equals(autoRevStr)))
        {
            cy modifier = new cy(5, 1.0F);
            currentNode.a(modifier);
        }    
        
        String groupStr = attributes.getValue("grpId");
        if (groupStr != null)
        {
            int group = Integer.parseInt(groupStr);
            dj property = new dj(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_GroupID.getId(), 1, group);
            currentNode.h(property);
        }
        
        String restartStr = attributes.getValue("restart");
        if (restartStr != null)
        {
            int restart = indexOf(restartModes, restartStr);
            currentNode.bul().FD(restart);
        }
        
        String filterStr = attributes.getValue("tmFilter");
        if (filterStr != null)
        {
            // The filter text is passed as given, without parsing.
            dj property = new dj(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_TimeFilter.getId(), 3, filterStr);
            currentNode.h(property);
        }
    }
    
    public void endNode()
    {
        // Throws EmptyStackException if called more times than beginNode; when the stack becomes
        // empty, currentNode keeps pointing to the root.
        nodeStack.pop();
        if (!nodeStack.isEmpty())
            currentNode = nodeStack.peek();
    }
    
    public db getRootNode()
    {
        return rootNode;
    }
    
    // returns 0 when the key is not in the array
    private int indexOf(String[] array, String key)
    {
        // Scans from the start and stops at the first match; a null key matches nothing and also
        // gives 0.
        int index = 0;
        for (int i = 0; i < array.length; i++)
        {
            if (array[i].equals(key))
            {
                index = i;
                break;
            }
        }
        
        return index;
    }

    public void readTransition(Attributes attributes)
    {
        // A missing type attribute keeps 0, the same code as "el" or an unknown name.
        int transitionSubtype = 0;
        String subtypeStr = attributes.getValue("type");
        if (subtypeStr != null) 
            transitionSubtype = indexOf(transitionSubtypes, subtypeStr);
        
        // The flag starts at 1 and drops to 0 only when backwards parses as true, so the stored
        // value is the inverse of the attribute.
        int reverse = 1;
        String reverseStr = attributes.getValue("backwards");
        if (reverseStr != null && Boolean.parseBoolean(reverseStr))
            reverse = 0;
        
        cx transition = new cx(transitionSubtype, reverse);
        currentNode.a(transition);
    }

    public cx getTransition()
    {
        // Reads from currentNode, so it answers for the innermost open node.
        return currentNode.buo();
    }
    public void startTimeList() 
    {
        // Each call replaces the previous list; getTimeList returns null before the first call,
        // and the list is not linked into the node tree.
        timeList = new cq();
    }

    public cq getTimeList()
    {
        return timeList;
    }

    public void addCondition(TimeConditionContainer.ConditionType type, Attributes attributes)
    {
        TimeConditionAtom atom = new TimeConditionAtom();
        // Each call builds a new atom and container and overwrites currentCondition.
        currentCondition = new TimeConditionContainer(type);
        currentCondition.a(atom);
        
        String eventStr = attributes.getValue("evt");
        if (eventStr != null)
        {
            int event = indexOf(eventNames, eventStr);
            atom.Fu(event);
        }
        
        String timeStr = attributes.getValue("delay");
        if (timeStr != null)
        {
            int time = 0;
            // delay "indefinite" is stored as -1, as dur is; any other value must parse as an int.
            if ("indefinite".equals(timeStr))
                time = -1;
            else
                time = Integer.parseInt(timeStr);
            
            atom.Ft(time);
        }
        
        // The condition type picks which method of currentNode receives the container: Begin and
        // Next share a, End and Previous share b, None uses d and EndSync uses c. Any other type
        // is kept in currentCondition but attached to no node.
        switch (type)
        {
        case TL_CT_None:
            currentNode.d(currentCondition);
            break;
        case TL_CT_Begin:
        case TL_CT_Next:
            currentNode.a(currentCondition);
            break;
        case TL_CT_End:
        case TL_CT_Previous:
            currentNode.b(currentCondition);
            break;
        case TL_CT_EndSync:
            currentNode.c(currentCondition);
            break;
        }
    }
    
    public TimeConditionContainer getCondition()
    {
        return currentCondition;
    }

    public AbstractBehaviorContainer<?> getBehavior()
    {
        return currentBehavior;
    }

    public void addChildRecord(dg atom)
    {
        // Uses an overload of b, the same name that receives behaviors and End or Previous
        // conditions, on the innermost open node.
        currentNode.b(atom);
    }
}
