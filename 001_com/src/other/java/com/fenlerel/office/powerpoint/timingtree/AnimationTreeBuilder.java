/*
 * Builds an animation node tree from time node records by recursion. A parallel or sequential
 * record becomes a matching node. A behavior record becomes a ShapeAnimationNode wrapping the
 * transformation from TransformationBuilder. Each child record is then built with the current
 * container as its parent, and only non-null results are added. A behavior without a found target,
 * and any unhandled node type, give null, which the parent skips.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.util.Log;

import java.util.ArrayList;

import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.cq;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dr;

import com.fenlerel.office.powerpoint.SlideResourceProvider;

public class AnimationTreeBuilder {

	/**
	 * Returns null when any link of the chain bun, bqm, bth, btj is missing; otherwise it looks up
	 * the shape whose id is buW on the slide.
	 */
	private static w findTargetShape(db tn, aj slide) {
		w targetShape = null;
		if (tn.bun() == null || tn.bun().bqm() == null
		    || tn.bun().bqm().bth() == null) {
			return targetShape;
		}

		// determine the id of the target shape.
		cq tcve = tn.bun().
			bqm().
			bth();
		if (tcve.btj() == null) {
			return targetShape;
		}

		dr tvs = (dr) tcve.btj();
		targetShape = slide.DZ(tvs.buW());

		return targetShape;
	}

	public static IAnimationNode buildNode(db parent, db container, aj slide,
	                                       SlideResourceProvider srp) {
		BaseAnimationNode newNode = null;
		// First we need to create the animation node.
		switch (container.bul().buc()) {
			case PARALEL:
				newNode = new ParallelNode(parent, container);
				break;
			case SEQUENTIAL:
				newNode = new SequentialNode(parent, container);
				break;
			case BEHAVIOR:
				long startTime = container.bul().bug();
				w target = findTargetShape(container, slide);

				if (target == null) {
					return null;
				}

				// When the parent has a buo value, the target must be an at with non-blank text;
				// for example, "  \n" matches ^\s*$, so the node is dropped.
				if (parent.buo() != null) {
					// if no text -> skip
					if (!(target instanceof at)) {
						return null;
					}
					String text = ((at) target).getText();
					if (text == null || text.matches("^\\s*$")) {
						return null;
					}
				}

				// A new list holds the parent's modifiers first, then the container's, so neither
				// record's list is changed.
				ArrayList<cy> modifiers = new ArrayList<cy>(parent.bus());
				modifiers.addAll(container.bus());

				TimingAnimation animTranf = TransformationBuilder.createNode(startTime,
					container.bun(), target, modifiers, container, parent, srp);
				newNode = new ShapeAnimationNode(parent, container, animTranf, target, srp);
				break;
			default:
				Log.d("Animations TreeBuilder", "Not handled case: " + container.bul().buc());
				return null;
		}

		for (db tn : container.bum()) {
			IAnimationNode newChildNode = AnimationTreeBuilder.buildNode(container, tn, slide, srp);

			if (newChildNode != null) {
				((CompositeAnimationNode) newNode).addChild(newChildNode);
			}
		}

		return newNode;
	}
}
