package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlerel.office.powerpoint.timingtree.AnimationTreeBuilder;
import com.fenlerel.office.powerpoint.timingtree.IAnimationNode;
import com.fenlerel.office.powerpoint.timingtree.IAnimationNode.Status;
import com.fenlerel.office.powerpoint.timingtree.ParentNode;
import com.fenlerel.office.powerpoint.timingtree.ShapeEvent;

import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.TimeNodeAtom;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.cy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * P4: the timing tree of a slide, as a .ppt stores it (written out and read back as records), is
 * built into the nodes the slide show drives: the click effect of the main sequence waits for the
 * tap, then runs and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideShowTimingTest {

    private static cy node(TimeNodeAtom.Type type, TimePropertyList.EffectNodeType role) {
        cy node = new cy();
        TimeNodeAtom atom = new TimeNodeAtom();
        atom.setNodeType(type);
        node.a(atom);
        node.h(new VariantAtom(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectNodeType.getId(), 1,
                Integer.valueOf(role.ordinal())));
        return node;
    }

    @Test
    public void clickEffectRunsAfterTheTap() throws Exception {
        cy root = node(TimeNodeAtom.Type.PARALEL, TimePropertyList.EffectNodeType.ROOT_NODE);
        cy main = node(TimeNodeAtom.Type.SEQUENTIAL, TimePropertyList.EffectNodeType.MAIN_SEQUENCE);
        cy click = node(TimeNodeAtom.Type.PARALEL, TimePropertyList.EffectNodeType.CLICK_EFFECT);
        click.d(node(TimeNodeAtom.Type.PARALEL, TimePropertyList.EffectNodeType.WITH_PREVIOUS));
        main.d(click);
        root.d(main);

        // the save takes the sizes first (that lays out the new nodes), then writes
        root.getSize();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        root.writeOut(bytes);
        cy stored = (cy) Record.buildRecordAtOffset(bytes.toByteArray(), 0);

        // what the show does on a slide: build the tree, start it and tick it as the driver does
        IAnimationNode tree = AnimationTreeBuilder.buildNode(null, stored, null, null);
        tree.start();
        tree.tick(0);
        assertEquals(Status.READY, tree.getStatus());
        tree.startAt(0);
        tree.tick(40);
        IAnimationNode clickNode = ((ParentNode) ((ParentNode) tree).getChild(0)).getChild(0);
        assertEquals(Status.WAITING, clickNode.getStatus());

        assertTrue(tree.handleEvent(80, new ShapeEvent()));
        tree.tick(80);
        assertEquals(Status.IN_PROGRESS, clickNode.getStatus());
        tree.tick(120);
        tree.tick(160);
        assertEquals(Status.FINISHED, clickNode.getStatus());
    }
}
