/*
 * Container for one TimeConditionAtom and an optional cq child, which is matched by the
 * TimeClientVisualElement record type. A new container passes its ConditionType's number into the
 * header it builds. A parsed one copies the 8-byte header, builds children from the remaining
 * bytes and then picks out the atom and cq by record type. getSize fills a still-null child array
 * from these two fields, and m writes the header bytes, the record type and the children.
 */
package org.apache.poi.hslf.record;

import java.io.OutputStream;

public class TimeConditionContainer extends bm {
    // Children.
    private TimeConditionAtom feK;
    private cq feL;

    private byte[] aAk;

    /**
     * Each constant's number is passed as the second argument of ac when the header is built, e.g.
     * TL_CT_Next passes 3.
     */
    public enum ConditionType {
        TL_CT_None(0), TL_CT_Begin(1), TL_CT_End(2), TL_CT_Next(3), TL_CT_Previous(4), TL_CT_EndSync(5),;

        private int _recordInstance;

        ConditionType(int recordInstance) {
            _recordInstance = recordInstance;
        }

        public int btD() {
            return _recordInstance;
        }
    }

    public TimeConditionContainer(ConditionType conditionType) {
        aAk = ac(
                15, conditionType.btD(), (int) bqu());
    }

    protected TimeConditionContainer(byte[] source, int start, int len) {
        aAk = new byte[8];
        System.arraycopy(source, start, aAk, 0, 8);

        // Grab the rest, and ask the children to find themselves
        fcB = bk.K(source, start + 8, len - 8);
        bqn();
    }

    /**
     * A later child of the same type replaces an earlier one, and children of other types remain
     * only in fcB.
     */
    private void bqn() {
        for (bk child : fcB) {
            if (bn.TimeConditionAtom.fcF == child.bqu()) {
                this.feK = (TimeConditionAtom) child;
            } else if (bn.TimeClientVisualElement.fcF == child.bqu()) {
                this.feL = (cq) child;
            }
        }
    }

    @Override
    public long bqu() {
        return bn.TimeConditionContainer.fcF;
    }

    public TimeConditionAtom btA() {
        return feK;
    }

    public cq btB() {
        return feL;
    }

    @Override
    public void m(OutputStream os) {
        a(aAk[0], aAk[1], bqu(), fcB, os);
    }

    @Override
    public int getSize() {
        // The atom is always passed to g, but cq is optional, so a null one is left out.
        if (fcB == null) {
            g(feK);

            if (feL != null) {
                g(feL);
            }
        }

        return b(fcB);
    }

    public byte[] btC() {
        return aAk;
    }

    /**
     * Only the children are printed, one level deeper; the cq child is printed through its btj
     * result.
     */
    public String toString(int level) {
        String str = "";
        str += feK.toString(level + 1);

        if (feL != null) {
            str += feL.btj().toString(level + 1);
        }

        return str;
    }

    /**
     * The setters change only the fields; once fcB exists, getSize and m keep using it and ignore
     * these values.
     */
    public void a(TimeConditionAtom timeConditionAtom) {
        this.feK = timeConditionAtom;
    }

    public void a(cq clientVisualElement) {
        this.feL = clientVisualElement;
    }
}
