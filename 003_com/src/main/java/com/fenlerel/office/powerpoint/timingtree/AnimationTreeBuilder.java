/*
 * Recursively turns a tree of timing records (cy) into animation nodes: PARALEL and SEQUENTIAL
 * records become parallel and sequential containers, and BEHAVIOR records become timed effect
 * nodes that wrap a behavior made by TransformationBuilder. Each record's children are built with
 * that record as their parent and added in order, and a null result drops that child's whole
 * subtree silently. A behavior's target shape is found in the ai collection through the element of
 * its client visual element.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.util.Log;

import com.fenlerel.office.powerpoint.AnimationContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.record.TimeClientVisualElement;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.do_;

public class AnimationTreeBuilder {

    public static IAnimationNode buildNode(cy parent, cy data, ai shapes,
            AnimationContext context) {
        BaseAnimationNode node;
        switch(data.aPs().getNodeType()) {
        default:
            Log.d("Animations TreeBuilder", "Not handled case: " + data.aPs().getNodeType());
            return null;

        case PARALEL:
            node = new ParallelNode(parent, data);
            break;
        case SEQUENTIAL:
            node = new SequentialNode(parent, data);
            break;
        case BEHAVIOR:
            long id = data.aPs().getDurationMillis();
            w shapeInfo = findBehavior(data, shapes);
            if(shapeInfo == null) {
                return null;
            }
            // When the parent record's aPv() is non-null, the effect is kept only if its target is
            // an at whose text has at least one non-whitespace character; a null, empty or blank
            // text drops the node.
            if(parent.aPv() != null) {
                if(!(shapeInfo instanceof at)) {
                    return null;
                }
                at shape = (at) shapeInfo;
                String shapeText = shape.getText();
                if(shapeText == null ||  shapeText.matches("^\\s*$")) {
                    return null;
                }
            }
            // The modifier list puts the parent's entries first and this record's own entries
            // after them, so the parent's entries keep their lead in the combined order.
            List<cv> list = new ArrayList<cv>(parent.aPz());
            list.addAll(data.aPz());

            AnimationNode behavior = TransformationBuilder.createNode(id, data.aPu(),
                    shapeInfo, list, data, parent, context);
            node = new TimedEffectNode(parent, data, behavior, shapeInfo, context);
            break;
        }

        // Children of every handled type, behaviors included, are built with this record as
        // parent, and each is cast to ParentNode when it is added.
        for(cy child : data.aPt()) {
            IAnimationNode childNode = buildNode(data, child, shapes, context);
            if(childNode != null) {
                ((ParentNode) node).addChild(childNode);
            }
        }

        return node;
    }

    /**
     * Walks container, then time behavior, then client visual element, and returns null at the
     * first missing link; otherwise it looks up the shape by aQe() of the element cast to do_, so
     * an element of another type throws.
     */
    private static w findBehavior(cy data, ai shapes) {
        w shapeInfo = null;
        if(data.aPu() == null) {
            return shapeInfo;
        }
        if(data.aPu().getTimeBehavior() == null) {
            return shapeInfo;
        }
        if(data.aPu().getTimeBehavior().getClientVisualElement() == null) {
            return shapeInfo;
        }
        TimeClientVisualElement element = data.aPu().getTimeBehavior().getClientVisualElement();
        if(element.getElement() != null) {
            shapeInfo = shapes.yS(((do_) element.getElement()).aQe());
        }
        return shapeInfo;
    }
}
