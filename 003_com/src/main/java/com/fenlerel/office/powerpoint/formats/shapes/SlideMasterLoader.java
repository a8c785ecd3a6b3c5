/*
 * Loads a slide master part. It runs a ColorMapHandler pass over the sldMaster root, then takes a
 * new slide number from nextSlide and registers the master in the style table. It links the theme,
 * copies the style table's level formats onto the master, and runs a SlideHandler pass. Unlike the
 * slide and layout loaders, it resolves no master of its own.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.util.FileUtils;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hslf.b.aj;
import org.xml.sax.SAXException;

public class SlideMasterLoader extends SlideLoader {

    public SlideMasterLoader(ZipFile input, SlideShowContext context) {
        super(input, context);
    }

    @Override
    public void loadEntry(String entry, ProgressListener2 listener) throws IOException, ParserConfigurationException, SAXException {
        parseSection(entry, "sldMaster");

        relations = new RelsResolver(zipFile, entry);
        SlideShowContext showContext = (SlideShowContext) getContext();

        int sid = showContext.nextSlide();
        aj shape = (aj) showContext.getCurrentSlide();
        showContext.getStyleTable().addStyle(shape);


        String relId = relations.getFirstTargetByType("officeDocument/2006/relationships/theme");
        String theme = FileUtils.id(relId);
        shape.lM(theme);

        // When the context knows the theme part, its name also becomes the master's name;
        // otherwise the master only gets the theme id through lM.
        ThemeBase base = showContext.getPart(theme);
        if (base != null) {
            theme = base.getName();
            shape.setName(theme);
        }

        LevelStyle[] formats = showContext.getStyleTable().getFormats();
        if (formats != null) {
            // Null slots are skipped and k stays the array index: with three formats and slot 1
            // null, a is called for k equal to 0 and 2.
            for (int k = 0; k < formats.length; k++) {
                if (formats[k] != null) {
                    shape.a(4, k, formats[k], true, showContext);
                }
            }
        }

        context = new com.fenlerel.office.powerpoint.formats.slide.background.SlideHandler("sldMaster");

        parseEntry(entry, listener);

        showContext.onReset();
        showContext.putSlideId(entry, sid);
    }
}
