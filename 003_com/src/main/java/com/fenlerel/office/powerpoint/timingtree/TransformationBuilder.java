/*
 * Maps a behavior container's type to a concrete AnimationNode and attaches a keyframe time filter
 * taken from the entry record's property list. Rotation, scale, motion and color behaviors also
 * receive the combined modifier list, while the other types do not.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.util.Log;

import com.fenlerel.office.powerpoint.AnimationContext;

import java.util.List;

import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.VariantAtom;

public class TransformationBuilder {

    public static AnimationNode createNode(long id, AbstractBehaviorContainer<?> behavior, w shapeInfo,
            List<cv> modifiers, cy entryPoint, cy parent,
            AnimationContext context) {
        AnimationNode node;
        // An unknown type is logged and null is returned; AnimationTreeBuilder passes that null on
        // unchanged into its TimedEffectNode.
        switch(behavior.getBehaviorType()) {
        default:
            Log.e("TransformationBuilder",
                    "Unkown behavior type: " + behavior.getBehaviorType());
            return null;
        case ROTATION:
            node = new RotationBehavior(id, behavior, shapeInfo, modifiers, context);
            break;
        case SCALE:
            node = new ScaleBehavior(id, behavior, shapeInfo, modifiers, context);
            break;
        case MOTION:
            node = new MotionBehavior(id, behavior, shapeInfo, modifiers, context);
            break;
        case COLOR:
            node = new ColorBehavior(id, behavior, shapeInfo, modifiers, context);
            break;
        case SET:
            // The same id is passed as targetId, so the resulting SetBehaviorNode is indefinite
            // only when id is -1.
            node = new SetBehaviorNode(id, behavior, shapeInfo, id, context);
            break;
        case ANIMATE:
            node = new AnimateNode(id, behavior, shapeInfo, context);
            break;
        case EFFECT:
            node = new TransitionBehavior(id, behavior, shapeInfo, context);
            break;
        case COMMAND:
            node = new SetBehavior(id, behavior, shapeInfo, context);
            break;
        }

        // The context is set to null when the entry record has no time filter property.
        node.setContext(createTimeFilter(entryPoint));
        return node;
    }

    /**
     * Reads the TL_TPID_TimeFilter property, casts its value to String and builds a KeyframeCurve
     * from it; it returns null when the property is absent.
     */
    private static KeyframeCurve createTimeFilter(cy node) {
        KeyframeCurve value = null;

        VariantAtom timeFilter = node.getPropertyList().a(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_TimeFilter);
        if(timeFilter != null) {
            String filter = (String) timeFilter.getValue();
            value = new KeyframeCurve(filter);
        }

        return value;
    }
}
