/*
 * Reads each attrName text child of an attrNameLst element. The text is wrapped in a record and
 * handed to g on the object returned by the current behavior's bqm(), so several names lead to
 * several calls in document order.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.TextElementHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;

import java.util.HashMap;

import org.apache.poi.hslf.record.dj;

public class AttrNameListNode extends MappedElementHandler
{
    private TimingParser animState;
    
    public AttrNameListNode(final TimingParser animState) {
        super("attrNameLst");
        this.animState = animState;
        final HashMap hashMap = new HashMap();
        hashMap.put("attrName", new TextElementHandler("attrName") {
            protected void onText(final String s, final BaseOoxmlHandler parseContext) {
                final dj timeVariantAtom = new dj(3, s);
                AttrNameListNode.this.animState.getBehavior().bqm().g(timeVariantAtom);
            }
        });
        // Registered under key -1, the same key the other handlers pass to LocalLocationFactory.
        this.handlerMaps.put(-1, hashMap);
    }
}
