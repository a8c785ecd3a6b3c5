package org.apache.poi.hslf.b;

import android.graphics.RectF;

import java.util.Vector;

public class r extends as {
    public r(int groupId, int type, org.apache.poi.hslf.record.k base, boolean useDefaultMaster) {
        super(new org.apache.poi.hslf.record.at(base, useDefaultMaster), groupId);
        aJZ().zM(type);
    }

    public r(org.apache.poi.hslf.record.at txtRec) {
        super(txtRec, txtRec.aMU().getSlideID());
    }

    @Override
    public p aIO() {
        return null;
    }

    @Override
    public boolean aIV() {
        return false;
    }

    @Override
    public boolean aIW() {
        return false;
    }

    public org.apache.poi.hslf.record.at aIY() {
        return (org.apache.poi.hslf.record.at) aJZ();
    }

    public at[] aIZ() {
        Vector<at> result = new Vector<at>();
        int[] include = {2};
        for (w child : aJE()) {
            a(result, include, child);
        }
        return result.toArray(new at[result.size()]);
    }

    public void aJa() {
        v text = new v();
        text.yZ(SE().aRl());
        text.dB(1);
        text.y(new RectF(54.0f, 48.0f, 612.0f, 90.0f));
        text.getTextRun().zd(2);
        text.setText("\r");
        text.yH(12);
        text.aKs();
        r(text);
    }

    @Override
    public void eQ(boolean on) {
    }

    @Override
    public void eR(boolean on) {
    }

    public void jV(int type) {
        org.apache.poi.hslf.record.at rec = aIY();
        if (rec != null) {
            rec.jV(type);
        }
    }
}
