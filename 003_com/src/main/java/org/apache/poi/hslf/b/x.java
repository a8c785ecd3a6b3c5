/*
 * Turns escher containers into shape objects. a sends group containers (id -4093) to b and every
 * other container to c. b chooses ak over y from a property on the group's first child, c chooses
 * the class from the shape type in the record header, and ey creates empty placeholder text boxes
 * for new slides.
 */
package org.apache.poi.hslf.b;

import java.util.List;

import org.apache.poi.hslf.record.aw;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.RecordTypes;

public class x {
    protected static org.apache.poi.util.m eeJ = org.apache.poi.util.l.i(x.class);

    public static w a(org.apache.poi.a.k escherParent, w ctx) {
        return escherParent.getRecordId() == -4093 ? b(escherParent, ctx) : c(escherParent, ctx);
    }

    public static y b(org.apache.poi.a.k escherParent, w ctx) {
        y result;
        // The group's first child is cast to a container without a check.
        org.apache.poi.a.k container = (org.apache.poi.a.k) escherParent.xL(0);
        org.apache.poi.a.w cd = w.a(container, -3806);
        if (cd != null) {
            try {
                // Properties are decoded from offset 8 of the -3806 record's bytes; ak is chosen
                // only when the first property has id 927 and value 1, and any exception is logged
                // before falling back to y.
                org.apache.poi.a.aa prop = (org.apache.poi.a.aa) new org.apache.poi.a.t().b(cd.aGA(), 8, cd.afF()).get(0);
                if (prop.aHn() == 927 && prop.aHr() == 1) {
                    result = new ak(escherParent, ctx);
                } 
                else {
                    result = new y(escherParent, ctx);
                }
            } 
            catch (Exception e) {
                eeJ.f(5, e.getMessage());
                result = new y(escherParent, ctx);
            }
        } 
        else {
            result = new y(escherParent, ctx);
        }
        return result;
    }

    // Finds the record with the given id inside the client data of the shape.
    protected static Record b(org.apache.poi.a.k recordGroup, int recordType) {
        for (org.apache.poi.a.w r : (List<org.apache.poi.a.w>) (List) recordGroup.getChildren()) {
            if (r.getRecordId() == -4079) {
                byte[] bytes = r.aGA();
                // Child records are parsed after the 8-byte header of each -4079 record; the first
                // match in child order is returned, and null means no client data record held that
                // type.
                Record[] childs = Record.findChildRecords(bytes, 8, bytes.length - 8);

                for (int i = 0; i < childs.length; ++i) {
                    if (childs[i].getRecordType() == recordType) {
                        return childs[i];
                    }
                }
            }
        }
        return null;
    }

    // Picks the shape class from the shape type stored in the record header.
    public static w c(org.apache.poi.a.k escherParent, w ctx) {
        ah result = null;

        // The type is the header value shifted right by 4, which drops the low four bits; for
        // example 0x04B2 gives 75, the picture case.
        int shapeType = escherParent.Q((short) -4086).akZ() >> 4;

        switch (shapeType) {
            // Types 0 and 100 become e when property 325 is present, and AutoShape otherwise.
            case 100:
            case 0:
                org.apache.poi.a.q opt = (org.apache.poi.a.q) w.a(escherParent, -4085);
                if (w.a(opt, 325) != null) {
                    result = new e(escherParent, ctx);
                } 
                else {
                    eeJ.f(5, "Creating AutoShape for a NotPrimitive shape");
                    result = new AutoShape(escherParent, ctx);
                }
                break;
            case 20:
                result = new n(escherParent, ctx);
                break;
            case 75:
            // Interactive info takes priority over the aw atom: type 5 gives s, type 6 gives q,
            // and any other type gives u even when an atom is present.
            case 201: {
                result = null;
                org.apache.poi.hslf.record.ao iinfo = (org.apache.poi.hslf.record.ao) b(escherParent, RecordTypes.InteractiveInfo.typeID);
                aw oleAtom = (aw) b(escherParent, RecordTypes.OEShapeAtom.typeID);

                if (iinfo != null && iinfo.aMN() != null) {
                    switch (iinfo.aMN().aMP()) {
                        case 5: {
                            result = new s(escherParent, ctx);
                            break;
                        }
                        case 6: {
                            result = new q(escherParent, ctx);
                            break;
                        }
                    }
                } 
                else if (oleAtom != null) {
                    result = new s(escherParent, ctx);
                }

                if (result == null) {
                    result = new u(escherParent, ctx);
                }

                break;
            }
            case 202:
                result = new am(escherParent, ctx);
                break;
            
            default:
                result = new AutoShape(escherParent, ctx);
                break;
        }

        return result;
    }

    /**
     * Creates an empty text box with the given type and style; run type 2 gets zd(1) on its text
     * run and every other type gets zd(0).
     */
    public static at ey(int runType, int runStyle) {
        v res = new v();
        res.yH(runType);
        res.yI(runStyle);
        res.setText("");
        if (runType == 2) {
            res.getTextRun().zd(1);
        } else {
            res.getTextRun().zd(0);
        }
        res.aKs();
        return res;
    }
}
