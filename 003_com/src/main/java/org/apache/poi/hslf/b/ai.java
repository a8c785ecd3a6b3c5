/*
 * Ties one br record to a set of shapes, to a parent found by id among the show's slide layouts,
 * slide masters and title masters, and to an optional r group. Drawing goes through
 * a(ShapeRenderer): root and parent content come either straight from aIX and aIO or from a bitmap
 * that a(AnimationContext, float) caches per zoom, and the own shapes from aJE are drawn last. aKz
 * pulls data from a parent l into this object's records. It stores an id, may copy the parent's
 * aIQ record, merges style properties into -4092 containers, copies parent shapes with fresh ids
 * and mapped anchors, and may swap in the root's group container. The flags read through
 * aKw().aNv() (aIP, aIV, aIW) choose which of these steps run and what gets drawn.
 */
package org.apache.poi.hslf.b;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.util.IntRef;

import java.util.List;
import java.util.Vector;

import org.apache.poi.a.a;
import org.apache.poi.hslf.record.av;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.br;
import org.apache.poi.hslf.record.bs;
import org.apache.poi.hslf.record.bu;
import org.apache.poi.util.LittleEndian;

public class ai extends as
{
    /**
     * Color mode from the constructors or ci. jQ returns it, and a(AnimationContext, float) hands
     * it to the renderer through setAuxValue when the cache is drawn.
     */
    private int eiQ;
    /**
     * Group set by the second constructor or by a(r); the first constructor leaves it null until
     * a(r) runs. aKx returns it.
     */
    private r ciS;
    /**
     * Container kept only to be returned by aKy.
     */
    private bu.a eiR;

    /**
     * Zoom at which eiS was drawn. 0 marks no usable cache: aJd and an out-of-memory failure reset
     * it, so the next nonzero zoom rebuilds.
     */
    private float eiT;
    /**
     * Reciprocal of eiT, set together with it. a(ShapeRenderer) scales by it before drawing the
     * bitmap, so the zoomed pixels land back at unit scale.
     */
    private float eiU;
    /**
     * Cached root and parent drawing. While it is null, a(ShapeRenderer) draws everything
     * directly.
     */
    private Bitmap eiS;
    /**
     * Paint used to blit eiS, created together with the bitmap and cleared by aJd.
     */
    private Paint eiV;

    /**
     * Builds a new br around the given image and passes shapeDataId to zM on the record returned
     * by aJZ.
     */
    public ai(int id, int shapeDataId, int colorMode, org.apache.poi.hslf.record.k image, bu.a container) {
        super(new br(image), id);
        this.eiQ = colorMode;
        this.eiR = container;
        aJZ().zM(shapeDataId);
    }

    /**
     * Wraps an existing br record and stores the group as given. Unlike a(r), it writes no link
     * ids into the record.
     */
    public ai(br record, r group, bu.a container, int id, int colorMode) {
        super(record, id);
        this.ciS = group;
        this.eiR = container;
        this.eiQ = colorMode;
    }

    /**
     * Walks the k children of slideChildren. -4092 ones get style properties merged from
     * parentShape through b, and -4093 ones are searched recursively, so -4092 containers nested
     * under any depth of -4093 are reached. Children that are not k, or that carry other ids, are
     * skipped.
     */
    private void a(org.apache.poi.a.k slideChildren, p parentShape)
    {
        for (org.apache.poi.a_2 child : slideChildren.getChildren()) {
            if (!(child instanceof org.apache.poi.a.k)) {
                continue;
            }
            if (child.getRecordId() == -4092) {
                b((org.apache.poi.a.k) child, parentShape);
            } else if (child.getRecordId() == -4093) {
                a((org.apache.poi.a.k) child, parentShape);
            }
        }
    }


    /**
     * Attaches the first -4092 container to dist only if it holds an ab record, and stamps that
     * record with allocateShapeId() first. It returns false when no such container or record exists.
     */
    private boolean a(org.apache.poi.a.k slideChildren, org.apache.poi.a.k dist)
    {
        boolean shapeAttached = false;
        List<org.apache.poi.a_2> children = slideChildren.getChildren();
        org.apache.poi.a.k shapeContainer = null;
        for (org.apache.poi.a_2 child : children) {
            if (child.getRecordId() == -4092) {
                shapeContainer = (org.apache.poi.a.k) child;
                break;
            }
        }
        if (shapeContainer == null) {
            shapeAttached = false;
        } else {
            List<org.apache.poi.a_2> cc = shapeContainer.getChildren();
            // Only the first -4092 container is examined; if it has no -4086 child, later -4092
            // containers are not tried.
            for (org.apache.poi.a_2 child : cc) {
                if (child.getRecordId() == -4086) {
                    org.apache.poi.a.ab sh = (org.apache.poi.a.ab) child;
                    sh.dD(allocateShapeId());
                    shapeAttached = true;
                    // The id is stamped before attaching, so dist receives the container already
                    // carrying its new id.
                    dist.b(shapeContainer);
                    break;
                }
            }
        }
        return shapeAttached;
    }

    /**
     * Copies the children of slideChildren into groupShapeRef and returns true when at least one
     * shape was copied; a null child list returns false. -4092 children go straight to the
     * per-shape overload with slideChildren as parent. Any other k child gets a fresh -4093
     * container, added to groupShapeRef only when its first shape was attached and the recursive
     * copy (flip off, no count) reports a copy. If that recursion copies nothing, aKA lowers the
     * counters again. A child whose first shape cannot be attached is dropped without calling aKA.
     */
    private boolean
    a(org.apache.poi.a.k slideChildren,
      w[] childBaseShapes,
      org.apache.poi.a.k groupShapeRef,
      boolean flip,
      IntRef shapeCount) {
        List<org.apache.poi.a_2> children = slideChildren.getChildren();
        boolean copied = false;
        if (children != null) {
            for (org.apache.poi.a_2 child : children) {
                if (!(child instanceof org.apache.poi.a.k)) {
                    continue;
                }
                if (child.getRecordId() == -4092) {
                    copied |= a(child, slideChildren,
                      childBaseShapes, groupShapeRef, flip,
                      shapeCount);
                } else {
                    org.apache.poi.a.k newContainer;
                    newContainer = new org.apache.poi.a.k();
                    newContainer.X((short) -4093);
                    newContainer.W((short)0xf);
                    if (a((org.apache.poi.a.k) child, newContainer)) {
                        if (a((org.apache.poi.a.k) child, childBaseShapes, newContainer, false, null)) {
                            groupShapeRef.b(newContainer);
                            copied = true;
                        } else {
                            aKA();
                        }
                    }
                }
            }
        }
        return copied;
    }

    /**
     * Copies one shape container into groupShapeRef. This happens only when slideChild is the very
     * object (compared with ==) held as ehW by one of childBaseShapes and that w passes p.q;
     * otherwise it returns false and changes nothing. With flip set, the first anchor record is
     * replaced by one mapped into the target's coordinates. Calls from g(p) for top-level -4092
     * children and from nested recursion pass flip false, so their anchors stay unchanged.
     */
    private boolean
    a(org.apache.poi.a_2 slideChild,
      org.apache.poi.a_2 parentSlideChild,
      w[] childBaseShapes,
      org.apache.poi.a.k groupShapeRef,
      boolean flip,
      IntRef shapeCount) {
        w shape = null;
        int len = childBaseShapes.length;
        for (int i = 0; i < len; i++) {
            if (childBaseShapes[i].ehW == slideChild) {
                shape = childBaseShapes[i];
                break;
            }
        }

        if (shape == null) {
            return false;
        }

        if (p.q(shape)) {
            boolean isGroupingShape = false;
            if (flip) {
                org.apache.poi.a.ac groupShapeOffset = null;
                org.apache.poi.a.ac groupChildShapeOffset = null;
                // groupShapeOffset is the first ac in the parent's first child.
                // groupChildShapeOffset comes from the target's first child, where a later ac
                // overrides an earlier one because that loop does not break. Any h there marks the
                // target as grouping.
                if (parentSlideChild != null) {
                    org.apache.poi.a_2 pscc = parentSlideChild.getChildren().get(0);
                    if (pscc.getRecordId() == -4092) {
                        for (org.apache.poi.a_2 ppscChild : pscc.getChildren()) {
                            if (ppscChild instanceof org.apache.poi.a.ac) {
                                groupShapeOffset = (org.apache.poi.a.ac) ppscChild;
                                break;
                            }
                        }
                    }
                }
                org.apache.poi.a_2 gscc = groupShapeRef.getChildren().get(0);
                if (gscc.getRecordId() == -4092) {
                    for (org.apache.poi.a_2 gscChild : gscc.getChildren()) {
                        if (gscChild instanceof org.apache.poi.a.ac) {
                            groupChildShapeOffset = (org.apache.poi.a.ac) gscChild;
                        } else if (gscChild instanceof org.apache.poi.a.h) {
                            isGroupingShape = true;
                        }
                    }
                }
                List<org.apache.poi.a_2> children = slideChild.getChildren();
                int clen = children.size();
                // ow and oh are the SE() dimensions both mappings scale through: from the source
                // group's range to these units, then from them to the target group's range.
                int ow = SE().aRq();
                int oh = SE().aRr();
                int rectangleShapeIndex = -1;
                int x1 = 0;
                int y1 = 0;
                int x2 = 0;
                int y2 = 0;
                // take the first anchor of the shape; a child anchor is mapped out of the parent group's coordinates
                for (int i = 0; i < clen; i++) {
                    org.apache.poi.a_2 gsChild = children.get(i);
                    if (gsChild instanceof org.apache.poi.a.h) {
                        org.apache.poi.a.h ga = (org.apache.poi.a.h) gsChild;
                        x1 = ga.aGN();
                        y1 = ga.aGM();
                        x2 = ga.aGO();
                        y2 = ga.aGP();
                        rectangleShapeIndex = i;
                        break;
                    } else if (gsChild instanceof org.apache.poi.a.g) {
                        org.apache.poi.a.g gra = (org.apache.poi.a.g) gsChild;
                        x1 = gra.aGI();
                        y1 = gra.aGJ();
                        x2 = gra.aGK();
                        y2 = gra.aGL();
                        int gsx = 0;
                        int gsy = 0;
                        int gfx = 0;
                        int gfy = 0;
                        if (groupShapeOffset != null) {
                            gsx = groupShapeOffset.aHu(); gsy = groupShapeOffset.aHt();
                            gfx = groupShapeOffset.aHw(); gfy = groupShapeOffset.aHv();
                        }
                        // x uses aHt and aHv while y uses aHu and aHw. If all four values are
                        // zero, or no ac was found, the coordinates stay raw.
                        if (gsx != 0 || gsy != 0 || gfx != 0 || gfy != 0) {
                            if (gfy - gsy != 0) {
                                // Example: gsy 0, gfy 2000, ow 720 and x1 500 give (500 + 0) * 720
                                // / 2000 = 180. Integer division truncates, and a zero span sets
                                // both coordinates of that axis to 0 instead of dividing.
                                x1 = (x1 + gsy) * ow / (gfy - gsy);
                                x2 = (x2 + gsy) * ow / (gfy - gsy);
                            } else {
                                x1 = 0;
                                x2 = 0;
                            }
                            if (gfx - gsx != 0) {
                                y1 = (y1 + gsx) * oh / (gfx - gsx);
                                y2 = (y2 + gsx) * oh / (gfx - gsx);
                            } else {
                                y1 = 0;
                                y2 = 0;
                            }
                        }
                        rectangleShapeIndex = i;
                        break;
                    }
                }

                // -1 means neither an h nor a g anchor was found, so the record list is left
                // untouched.
                if (rectangleShapeIndex > -1) {
                    if (isGroupingShape) {
                        // map the anchor into the target group's coordinates
                        int csx = 0;
                        int csy = 0;
                        int cfx = 0;
                        int cfy = 0;
                        if (groupChildShapeOffset != null) {
                            csx = groupChildShapeOffset.aHu(); csy = groupChildShapeOffset.aHt();
                            cfx = groupChildShapeOffset.aHw(); cfy = groupChildShapeOffset.aHv();
                        }
                        if (csx != 0 || csy != 0 || cfx != 0 || cfy != 0) {
                            // Reverse scaling: with ow 720 and a target span cfy - csy of 1440, x1
                            // 180 becomes 180 * 1440 / 720 = 360. All-zero target offsets leave
                            // the values as mapped above.
                            x1 = x1 * (cfy - csy) / ow;
                            x2 = x2 * (cfy - csy) / ow;
                            y2 = y2 * (cfx - csx) / oh;
                            y1 = (cfx - csx) * y1 / oh;
                        }

                        org.apache.poi.a.g newAnchor = new org.apache.poi.a.g();
                        newAnchor.xT(x1);
                        newAnchor.xU(y1);
                        newAnchor.xV(x2);
                        newAnchor.xW(y2);

                        // The new g takes the old anchor's index, so the record order inside
                        // slideChild is kept.
                        children.set(rectangleShapeIndex, newAnchor);
                    } else {
                        org.apache.poi.a.h newAnchor = new org.apache.poi.a.h();
                        // The h is first parsed from a 16-byte buffer filled by LittleEndian.E and
                        // r at offsets 0, 2 and 4, then its coordinates are overwritten.
                        byte[] bytes = new byte[16];
                        LittleEndian.E(bytes, 0, 0);
                        LittleEndian.E(bytes, 2, 0);
                        LittleEndian.r(bytes, 4, 8);
                        newAnchor.a(bytes, 0, null);

                        // Casting to short keeps only the low 16 bits, so a value such as 40000
                        // would wrap to -25536.
                        newAnchor.I((short) x1);
                        newAnchor.H((short) y1);
                        newAnchor.J((short) x2);
                        newAnchor.K((short) y2);

                        children.set(rectangleShapeIndex, newAnchor);
                    }
                }
            }

            // With a count, slideChild goes to groupShapeRef.a at the running position and the
            // shared IntRef advances, so shapes copied under one count get 1, 2, 3 and so on.
            // Without a count it is handed to b.
            if (shapeCount != null) {
                groupShapeRef.a(slideChild, shapeCount._value);
                shapeCount._value++;
            } else {
                groupShapeRef.b(slideChild);
            }

            List<org.apache.poi.a_2> children = slideChild.getChildren();
            int len2 = children.size();
            for (int i = 0; i < len2; i++) {
                org.apache.poi.a_2 scChild = children.get(i);
                // Only the first ab child is stamped with allocateShapeId(). When flipping, bit 2 of its flags
                // is set for a grouping target and cleared otherwise.
                if (scChild instanceof org.apache.poi.a.ab) {
                    org.apache.poi.a.ab sh = (org.apache.poi.a.ab) scChild;
                    sh.dD(allocateShapeId());
                    if (flip) {
                        int flags = sh.getFlags();
                        if (isGroupingShape) {
                            flags |= 2;
                        } else {
                            flags &= (~2);
                        }
                        sh.setFlags(flags);
                    }
                    break;
                }
            }
            eib = null;
            return true;
        }
        return false;
    }

    /**
     * Lowers by one aGZ and aGX on the m from the drawing group, and aGU and aGV on this object's
     * l. It also calls aHf on the first aHb entry whose aHc equals aGW. This runs only while aGU
     * is above zero; otherwise assert(false) throws only when assertions are enabled, and nothing
     * changes.
     */
    private void aKA()
    {
        org.apache.poi.a.m fileInfo = SE().aRt().getPPDrawingGroup().aNb();
        org.apache.poi.a.l fileContainerInfo = aJY().getEscherDgRecord();
        if (fileContainerInfo.aGU() > 0) {
            fileInfo.ya(fileInfo.aGZ()-1);
            fileContainerInfo.xX(fileContainerInfo.aGU()-1);
            fileContainerInfo.xY(fileContainerInfo.aGV()-1);
            fileInfo.xZ(fileInfo.aGX()-1);
            for(int i=0; i< fileInfo.aHb().length; i++){
                org.apache.poi.a.m.a idclusterInfo = fileInfo.aHb()[i];
                if(idclusterInfo.aHc() == fileContainerInfo.aGW()){
                    idclusterInfo.aHf();
                    break;
                }
            }
        }else{
            assert(false);
        }
    }


    /**
     * Merges style properties into one -4092 container. The last -4085 child and the last -4079
     * child that is a w are taken; if either is missing, nothing changes. The first av among the
     * records parsed from aGQ then selects the parent style.
     */
    private void b(org.apache.poi.a.k picture, p parentShape)
    {
        List<org.apache.poi.a_2> children;
        av shapeRecords = null;
        org.apache.poi.a.w styleInfo = null;
        org.apache.poi.a.q shapeProperties = null;
        children = picture.getChildren();
        for(org.apache.poi.a_2 child: children){
            if(child.getRecordId() == -4085){
                shapeProperties = (org.apache.poi.a.q)child;
            } else if(child.getRecordId() == -4079 &&
                      child instanceof org.apache.poi.a.w){
                styleInfo = (org.apache.poi.a.w)child;
            }
        }
        if(styleInfo == null ||
           shapeProperties == null){
            return;
        }
        // A -4079 record that is not yet an i is rebuilt as one from its aGA bytes. Only the local
        // variable is replaced; the entry in children stays as it was.
        if (!(styleInfo instanceof org.apache.poi.a.i)) {
            byte[] remainder = styleInfo.aGA();
            styleInfo = new org.apache.poi.a.i();
            styleInfo.a(remainder, 0, new a());
        }
        byte[] data = ((org.apache.poi.a.i)styleInfo).aGQ();
        if(data != null)
            {
                Record[] records = Record.findChildRecords(data, 0, data.length);
                if(records != null){
                    for(Record r: records){
                        if(r instanceof av) {
                            shapeRecords = (av) r;
                            break;
                        }
                    }
                }
                if(shapeRecords != null){
                    // find a style according to the flag
                    org.apache.poi.a.s flags = shapeProperties.T((short)0x0301);
                    // parentId stays 0 when 0x0301 is absent or is not an aa.
                    int parentId = 0;
                    if(flags != null && flags instanceof org.apache.poi.a.aa) {
                        org.apache.poi.a.aa sflags = (org.apache.poi.a.aa)flags;
                        parentId = sflags.aHr();
                    }
                    int idx = shapeRecords.aMW();
                    // If ez finds nothing for the av's aMW value, av.zI(idx) gives a second key,
                    // tried only when it differs from the first.
                    at parentStyle = parentShape.ez(parentId, idx);
                    if(parentStyle == null) {
                        idx = av.zI(idx);
                        if(idx != shapeRecords.aMW()) {
                            parentStyle = parentShape.ez(parentId, idx);
                        }
                    }

                    if(parentStyle != null){
                        org.apache.poi.a.q eqp = parentStyle.aLe();
                        // With a nonzero parentId, the shape's own 0x0301 entry is removed and
                        // replaced by the parent style's value when that style holds it as an aa.
                        // Otherwise the shape ends up without a 0x0301 entry.
                        if(parentId != 0){
                            shapeProperties.S((short)0x0301);
                            if(eqp != null){
                                org.apache.poi.a.s pf = eqp.T((short)0x0301);
                                if(pf != null && pf instanceof org.apache.poi.a.aa) {
                                    org.apache.poi.a.aa sp = (org.apache.poi.a.aa)pf;
                                    int nflags = sp.aHr();
                                    org.apache.poi.a.aa lsp = new org.apache.poi.a.aa((short)0x0301, nflags);
                                    shapeProperties.a(lsp);
                                }
                            }
                        }
                        // Each parent property whose aHn key is absent from shapeProperties is
                        // added, so values the shape already has take precedence.
                        if(eqp != null){
                            for (org.apache.poi.a.s pp : eqp.aHh()) {
                                org.apache.poi.a.s cp = shapeProperties.T(pp.aHn());
                                if(cp == null){
                                    shapeProperties.a(pp);
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * Scales the page size and truncates toward zero: 720 x 540 at 1.5 gives 1080 x 810.
     */
    private Point bf(float scale)
    {
        Point size = _slideShow.getPageSize();
        return new Point((int)(size.x * scale), (int) (size.y * scale));
    }

    /**
     * Merges styles from shape into the -4092 containers reachable through -4093 nesting in this
     * object's container. A null container skips the work.
     */
    private void e(p shape)
    {
        org.apache.poi.a.k slideContainer = aKg();
        if(slideContainer != null)
            a(slideContainer, shape);
    }

    /**
     * Draws the shapes that pass p.q from the parent. The parent's own parent is drawn first, so
     * underneath, when it exists and the parent's aIW is true.
     */
    private void f(ShapeRenderer renderer)
    {
        p shape = aIO();
        p shape2 = shape.aIO();
        if (shape2 != null && shape.aIW()){
            a(renderer, shape2);
        }
        a(renderer, shape);
    }

    /**
     * Replaces the first -4092 child of this object's container with the container that shape's
     * root returns from aJv. That container's first ab then gets the id read from the replaced
     * container's first ab, or -1 when it has none. Nothing happens when the root or this
     * container is null or no -4092 child exists. On a swap, eib is reset and the hidden flag is
     * cleared through eQ(false).
     */
    private void f(p shape)
    {
        c root = shape.aIX();
        if (root != null) {
            org.apache.poi.a.k groupShapeContainer = root.aJv();
            org.apache.poi.a.k slideContainer = aKg();
            if(slideContainer != null){
                List<org.apache.poi.a_2> children = slideContainer.getChildren();
                int len = children.size();
                boolean shapeFound = false;
                org.apache.poi.a.k replaceContainer = null;
                for (int i = 0; i < len && !shapeFound; i++) {
                    org.apache.poi.a_2 child = children.get(i);
                    if (child.getRecordId() == -4092) {
                        replaceContainer = (org.apache.poi.a.k) child;
                        children.set(i, groupShapeContainer);
                        shapeFound = true;
                    }
                }
                if(shapeFound){
                    int shapeId = -1;
                    children = replaceContainer.getChildren();
                    len = children.size();
                    for (int i = 0; i < len; i++) {
                        org.apache.poi.a_2 child = children.get(i);
                        if(child instanceof org.apache.poi.a.ab) {
                            shapeId = ((org.apache.poi.a.ab)child).sf();
                            break;
                        }
                    }

                    children = groupShapeContainer.getChildren();
                    len = children.size();
                    for (int i = 0; i < len; i++) {
                        org.apache.poi.a_2 child = children.get(i);
                        if(child instanceof org.apache.poi.a.ab) {
                            ((org.apache.poi.a.ab)child).dD(shapeId);
                            break;
                        }
                    }

                    eib = null;

                    eQ(false);
                }
            }
        }
    }

    /**
     * Draws each visible shape from aJE, calling d, a and e in that order on one shape before
     * moving to the next.
     */
    private void g(ShapeRenderer renderer)
    {
        for (w shapeBox : aJE()) {
            if (shapeBox.isVisible()) {
                shapeBox.d(renderer);
                shapeBox.a(renderer);
                shapeBox.e(renderer);
            }

        }
    }

    /**
     * Copies shape's shapes into this object's container and needs both shape's aJE array and its
     * container. -4092 children are copied directly without anchor mapping. Other k children take
     * the flip path into the first -4093 child of this container, with a count starting at 1, or
     * into the container itself without a count when no -4093 child exists.
     */
    private void g(p shape)
    {
        w[] box = shape.aJE();
        org.apache.poi.a.k shapeContainer = shape.aKg();
        if (box != null && shapeContainer != null) {
            org.apache.poi.a.k slideContainer = aKg();
            if (slideContainer != null) {
                List<org.apache.poi.a_2> shapes = shapeContainer.getChildren();
                for (org.apache.poi.a_2 child : shapes) {
                    if (!(child instanceof org.apache.poi.a.k)) {
                        continue;
                    }
                    if (child.getRecordId() == -4092) {
                        a(child, shapeContainer, box, slideContainer, false, null);
                    } else {
                        org.apache.poi.a.k groupShapeRef = slideContainer;
                        // A fresh IntRef per child means each non -4092 child starts again at
                        // position 1.
                        IntRef shapeCount = null;
                        if (slideContainer.getChildren() != null) {
                            for (org.apache.poi.a_2 ch : slideContainer.getChildren()) {
                                org.apache.poi.a.w record = (org.apache.poi.a.w) ch;
                                if (record.getRecordId() == -4093) {
                                    groupShapeRef = (org.apache.poi.a.k) record;
                                    shapeCount = new IntRef();
                                    shapeCount._value = 1;
                                    break;
                                }
                            }
                        }
                        a((org.apache.poi.a.k) child, box, groupShapeRef, true, shapeCount);
                    }

                }
            }
        }
    }

    /**
     * Without an owner on the renderer or without a cache, it draws the root, the parent shapes
     * (when aIW) and the own shapes directly. With a cache, the bitmap already holds the root when
     * aIV is true and the parent shapes when aIW is true. So only a root not baked in is drawn
     * before the bitmap, and own shapes follow on top.
     */
    @Override
    public void a(ShapeRenderer r) {

        if (r.getOwner() == null || eiS == null) {
            c root = aIX();
            if (root != null) {
                root.a(r);
            }
            if (aIW()) {
                f(r);
            }
            g(r);
        } else {
            if (!aIV()) {
                c root = aIX();
                if (root != null) {
                    root.a(r);
                }
            }
            Canvas cv = r.canvas;
            // Scaling by eiU and then eiT multiplies back to 1. At zoom 2 the bitmap, drawn at
            // twice the size, is shrunk by 0.5 to fit, then 2 restores the previous scale for g.
            cv.scale(eiU, eiU);
            cv.drawBitmap(eiS, 0, 0, eiV);
            cv.scale(eiT, eiT);

            g(r);
        }
    }

    /**
     * Unlike g(ShapeRenderer), it ignores isVisible and calls only a on each shape, using p.q as
     * the filter.
     */
    protected void a(ShapeRenderer renderer,
                     p spw){
        for(w shapeBox : spw.aJE()){
            if(p.q(shapeBox)){
                shapeBox.a(renderer);
            }
        }
    }


    /**
     * Rebuilds the cache only when zoom differs from eiT by at least 0.0001, so repeated calls at
     * the same zoom cost only the check. The superclass gets the new zoom before the bitmap is
     * allocated.
     */
    @Override
    public void a(AnimationContext player, float zoom) {
        if (!(Math.abs(zoom - eiT) < 0.0001f)) {
            eiT = zoom;
            eiU = 1.0f / eiT;

            super.a(player, eiT);
            Point size = null;
            Bitmap b2 = null;

            try {
                // An ARGB_8888 bitmap takes 4 bytes per pixel, so 1080 x 810 needs about 3.5 MB.
                // On OutOfMemoryError the cache is dropped and eiT set to 0, so a later call with
                // the same zoom tries again.
                size = bf(eiT);
                b2 = Bitmap.createBitmap(size.x, size.y,
                                         Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError og) {
                eiS = null;
                eiT = 0.0f;
                return;
            }

            Canvas cv = new Canvas(b2);
            // Drawing at scale eiT into a bitmap of the scaled page size fills it at the zoomed
            // resolution.
            cv.scale(eiT, eiT);

            ShapeRenderer r = new ShapeRenderer(player);
            r.canvas = cv;
            r.paint = new Paint(Paint.FILTER_BITMAP_FLAG |
                                Paint.ANTI_ALIAS_FLAG);
            r.scale = eiT;
            r.setAuxValue(eiQ);

            // Only root and parent content go into the bitmap; own shapes are left for
            // a(ShapeRenderer) to draw on every call.
            if (aIV()) {
                c root = aIX();
                if (root != null) {
                    root.a(r);
                }
            }
            if (aIW()) {
                f(r);
            }

            eiS = b2;
            eiV = new Paint(Paint.FILTER_BITMAP_FLAG |
                            Paint.ANTI_ALIAS_FLAG);
        }
    }

    /**
     * Stores the group and records the link both ways: zT receives the group's aJX, or 0 when
     * clearing, and the group receives this object's aJX through jV. Clearing does not notify the
     * former group.
     */
    public void a(r group) {
        this.ciS = group;
        bs rec = aKw().aNv();
        if (group == null) {
            rec.zT(0);
        } else {
            rec.zT(group.aJX());
            group.jV(aJX());
        }
    }

    /**
     * Resolves the parent by the id from aNr, searching slide layouts, then slide masters, then
     * title masters. The first aJX match wins, and null means no match. Null layout or
     * title-master arrays are skipped.
     */
    @Override
    public p aIO() {
        int shapeMasterId = aKw().aNv().aNr();
        l[] masters = SE().getSlideLayouts();
        if(masters != null){
            for(int i=0; i<masters.length; i++){
                if(shapeMasterId == masters[i].aJX()){
                    return masters[i];
                }
            }
        }
        aj[] slides = SE().getSlideMasters();
        for(int i=0; i<slides.length; i++){
            if(shapeMasterId == slides[i].aJX()){
                return slides[i];
            }
        }
        au[] notes = SE().getTitleMasters();
        if(notes != null){
            for(int i=0; i<notes.length; i++){
                if(shapeMasterId == notes[i].aJX()){
                    return notes[i];
                }
            }
        }
        return null;
    }

    public boolean aIP() {
        return aKw().aNv().aIP();
    }

    /**
     * When aIP is set, the record comes from the parent found by aIO rather than from this object.
     */
    @Override
    public org.apache.poi.hslf.record.g aIQ() {
        org.apache.poi.hslf.record.g record = null;
        if (aIP()) {
            record = aIO().aIQ();
        } else {
            record = super.aIQ();
        }
        return record;
    }

    @Override
    public boolean aIV() {
        return aKw().aNv().aIV();
    }

    @Override
    public boolean aIW() {
        return aKw().aNv().aIW();
    }

    /**
     * When aIV is set, walks up the aIO chain past every parent that also has aIV and returns the
     * root of the first one that doesn't, or null if the chain ends. Example: this object and its
     * layout both have it set and the layout's parent does not, so that parent's aIX is returned.
     */
    @Override
    public c aIX() {
        c shape = null;
        if (aIV()) {
            p sw = aIO();
            while (sw != null && sw.aIV()) {
                sw = sw.aIO();
            }
            shape = sw == null ? null : sw.aIX();
        } else {
            shape = super.aIX();
        }
        return shape;
    }

    @Override
    public void aJd() {
        // Dropping the cache and zeroing eiT makes the next a(AnimationContext, float) with a
        // nonzero zoom rebuild it.
        eiS = null;
        eiT = 0.0f;
        eiV = null;
        super.aJd();
    }

    /**
     * Collects matches through a(ah, ax, node) over every shape in aJE, with ax holding the values
     * 6 and 0. Returns the first match, or null if there is none.
     */
    public at aKu() {
        Vector<at> ah = new Vector<at>();
        int ax[] = new int[] { 6,
                               0,
        };

        {
            w[] shapeNodes = aJE();
            for (w node : shapeNodes) {
                a(ah, ax, node);
            }
        }
        if (ah.size() > 0) {
            return ah.get(0);
        }
        return null;
    }

    /**
     * Same collection as aKu but with the values 1, 5, 7 and 8, returning every match in order as
     * an array.
     */
    public at[] aKv() {
        Vector ah = new Vector();
        int ax[] = new int[] {  1,
                                5,
                                7,
                                8,
        };
        {
            w[] shapeNodes = aJE();
            for (w node : shapeNodes) {
                a(ah, ax, node);
            }
        }
        return (at[]) ah.toArray(new at[ah.size()]);
    }

    /**
     * Casts the record from aJZ; both constructors hand the superclass a br. The flag and id
     * accessors in this class go through its aNv().
     */
    public br aKw() {
        return (br) aJZ();
    }

    public r aKx() {
        return this.ciS;
    }

    protected bu.a aKy() {
        return this.eiR;
    }

    /**
     * Applies data from the parent, and only when that parent is an l. First d stores the id of
     * the parent's own aIO result. If this object has aIP and the parent does not, the parent's
     * aIQ record is copied in via a and the dirty flag cleared. Then e merges styles, and g copies
     * shapes when aIW is set. Last, f swaps in the root's group container when this object has aIV
     * and the parent does not.
     */
    public void aKz() {
        p parent = aIO();
        if (parent instanceof l) {
            p gp = parent.aIO();
            d(gp);
            if (aIP()) {
                if (!((l)parent).aIP()) {
                    org.apache.poi.hslf.record.g record = parent.aIQ();
                    if (record != null) {
                        a(record);
                        eW(false);
                    }
                }
            }
            e(parent);
            if (aIW()) {
                g(parent);
            }
            if (aIV()) {
                if (!((l)parent).aIV()) {
                    f(parent);
                }
            }
        }
    }

    /**
     * Empty override, so the superclass body does not run for dup on this class.
     */
    @Override
    protected void c(at dup) {
    }

    public void ci(int colorMode) {
        this.eiQ = colorMode;
    }

    /**
     * Writes the parent's aJX through zS, or 0 when parent is null.
     */
    public void d(p parent) {
        bs rec = aKw().aNv();
        rec.zS(parent != null ? parent.aJX() : 0);
    }

    /**
     * The hidden, locked and dirty flags live on the aNv record rather than in fields of this
     * object.
     */
    @Override
    public void eQ(boolean hidden) {
        bs rec = aKw().aNv();
        rec.eQ(hidden);
    }

    @Override
    public void eR(boolean locked) {
        bs rec = aKw().aNv();
        rec.eR(locked);
    }

    public void eW(boolean dirty) {
        bs rec = aKw().aNv();
        rec.eW(dirty);
    }

    public int jQ() {
        return eiQ;
    }
}
