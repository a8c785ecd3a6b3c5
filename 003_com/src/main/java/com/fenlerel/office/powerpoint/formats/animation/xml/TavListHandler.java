/*
 * Handles a tavLst. Each tav child is parsed by one shared TavHandler whose callback appends the
 * finished entry to the current behavior, so entries are added in document order.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import java.util.HashMap;

import org.apache.poi.hslf.record.TimeAnimateBehaviorContainer;
import org.apache.poi.hslf.record.TimeAnimationValueList;

public class TavListHandler extends MappedElementHandler {

    private TimingParser timingState;

    public TavListHandler(TimingParser timingState) {
        super("tavLst");
        this.timingState = timingState;

        HashMap<String, ParseState> tavChild = new HashMap<String, ParseState>();
        // The current behavior must be a TimeAnimateBehaviorContainer while tavLst is parsed, or the cast fails.
        tavChild.put("tav", new TavHandler(new TavHandler.TavCallback() {
            @Override
            public void accept(TimeAnimationValueList.ValueEntry value) {
                ((TimeAnimateBehaviorContainer) TavListHandler.this.timingState.getCurrentBehavior()).addValueEntry(value);
            }
        }));
        // The single TavHandler is reused for every tav, which works because it starts a new entry
        // on each open.
        childHandlers.put(-1, tavChild);
    }
}
