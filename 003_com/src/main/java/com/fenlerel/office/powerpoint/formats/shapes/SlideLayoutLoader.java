/*
 * Loads a slide layout part in several steps. It first resolves the layout's master through the
 * inherited lookup, loading that master when it is not yet known, and applies the master's style.
 * It then runs a ColorMapHandler pass over the sldLayout root. Next it takes a new slide number,
 * links the current slide to the master with d and registers it in the style table. Last it runs a
 * SlideHandler pass.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.ProgressListener2;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hslf.b.l;
import org.apache.poi.hslf.b.p;
import org.xml.sax.SAXException;

public class SlideLayoutLoader extends SlideLoader {

    public SlideLayoutLoader(ZipFile input, SlideShowContext context) {
        super(input, context);
    }

    @Override
    public void loadEntry(String entry, ProgressListener2 listener) throws IOException, ParserConfigurationException, SAXException {
        SlideShowContext showContext = ((SlideShowContext) getContext());
        relations = new RelsResolver(zipFile, entry);
        p master = resolveLayoutOrMaster(showContext);
        showContext.getStyleTable().applyStyle(master);

        parseSection(entry, "sldLayout");

        int sid = showContext.advanceSlide();
        l bl = (l) showContext.getCurrentSlide();
        bl.d(master);
        showContext.getStyleTable().addStyle(bl);
        context = new com.fenlerel.office.powerpoint.formats.slide.background.SlideHandler("sldLayout");

        parseEntry(entry, listener);

        showContext.onReset();
        showContext.getStyleTable().applyDefaultStyle();

        // Done last, after both passes, so that findSlideById can then find this layout by its
        // path.
        showContext.putSlideId(entry, sid);
    }
}
