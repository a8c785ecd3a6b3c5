/*
 * Routes each tav child of a tavLst to a TimeValueHandler. Its sink casts the TimingParser's
 * current behavior to ck and passes the completed cn.a to b. Values are therefore added one by one
 * as they arrive, to whatever getBehavior returns at that moment, and that behavior must be a ck.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import java.util.HashMap;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.apache.poi.hslf.record.ck;
import org.apache.poi.hslf.record.cn;

public class TimeValueListHandler extends MappedElementHandler
{
    private TimingParser context;

    public TimeValueListHandler(TimingParser context) {
        super("tavLst");
        this.context = context;
        HashMap tavLst = new HashMap<>();
        tavLst.put("tav", new TimeValueHandler(new TimeValueHandler.ValueSink() {
            @Override
            public void accept(cn.a value) {
                ck bhv = (ck)TimeValueListHandler.this.context.getBehavior();
                bhv.b(value);
            }
        }));
        handlerMaps.put(-1, tavLst);
    }
}
