/*
 * Loads a slide part into the shared SlideShowContext and serves as the base of the layout, master
 * and notes loaders. loadEntry builds a relationship resolver for the part and resolves its layout
 * or master, loading that on demand through the matching subclass. It parses the part twice, first
 * with a ColorMapHandler and then with a SlideHandler, and then loads and attaches any notes
 * slide. createRootState returns whatever state was last stored in the context field, so each pass
 * sets that field before parsing. As a PictureProvider, it maps relationship ids to part paths and
 * paths to cached parts.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.shape.PictureProvider;
import com.fenlerel.office.powerpoint.formats.slide.background.ColorMapHandler;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.p;
import org.apache.poi.hslf.b.r;
import org.apache.poi.hslf.c.a;
import org.xml.sax.SAXException;

public class SlideLoader extends BaseOoxmlParser implements PictureProvider {

    protected ParseState context;
    /**
     * Set by loadEntry; until then getSlideByRelId returns null for every id.
     */
    RelsResolver relations;

    public SlideLoader(ZipFile input, SlideShowContext context) {
        super(input, context);
    }

    /**
     * Uses the first slideLayout relationship if there is one, else the first slideMaster one.
     * When findSlideById knows no object for that path, a SlideLayoutLoader or SlideMasterLoader
     * loads it and the lookup is repeated.
     */
    protected p resolveLayoutOrMaster(SlideShowContext showContext) throws IOException, ParserConfigurationException, SAXException {
        String relId = relations.getFirstTargetByType("officeDocument/2006/relationships/slideLayout");
        SlideLoader loader;
        boolean layout = relId != null;
        if (relId == null) {
            relId = relations.getFirstTargetByType("officeDocument/2006/relationships/slideMaster");
        }
        p master = showContext.findSlideById(relId);
        if (master == null) {
            if (layout) {
                loader = new SlideLayoutLoader(zipFile, showContext);
            } else {
                loader = new SlideMasterLoader(zipFile, showContext);
            }
            loader.loadEntry(relId, null);
            master = showContext.findSlideById(relId);
        }
        return master;
    }

    public void loadEntry(String entry, ProgressListener2 listener) throws IOException, ParserConfigurationException, SAXException {
        SlideShowContext showContext = (SlideShowContext) getContext();
        relations = new RelsResolver(zipFile, entry);
        showContext.setLoadState(relations);
        // the slide's layout, or its master when it has no layout
        p master = resolveLayoutOrMaster(showContext);
        showContext.getStyleTable().applyStyle(master);

        // First pass, with a ColorMapHandler; parseSection resets the parser after it.
        parseSection(entry, "sld");

        showContext.selectSlide(true);
        // The current slide is taken only after the first pass, and is then linked to the resolved
        // master with d.
        ai shape = (ai) showContext.getCurrentSlide();
        shape.d(master);

        context = new com.fenlerel.office.powerpoint.formats.slide.background.SlideHandler("sld");

        parseEntry(entry, listener);

        showContext.onReset();
        showContext.getStyleTable().applyDefaultStyle();

        // Notes are loaded only after the slide's own passes and the style reset. When there is no
        // notesSlide relationship, null is passed on to a and b.
        r notes = loadNotes(showContext);

        shape.a(notes);
        showContext.getSlideShow().b(notes);
    }

    protected void parseSection(String entry, String root) throws IOException, ParserConfigurationException, SAXException {
        context = new ColorMapHandler(root);
        parse(entry);
        reset();
    }

    protected r loadNotes(SlideShowContext showContext) throws IOException, ParserConfigurationException, SAXException {
        r notes = null;
        String notesPath = relations.getFirstTargetByType("officeDocument/2006/relationships/notesSlide");
        if (notesPath != null) {
            NotesSlideLoader loader = new NotesSlideLoader(zipFile, showContext);
            loader.loadNotesSlide(notesPath);
            notes = loader.getNotes();
        }
        return notes;
    }

    @Override
    public a findByRelId(String rid) {
        return getSlideByRelId(rid);
    }

    @Override
    public a findByPath(String path) {
        return getSlideByPath(path);
    }

    /**
     * Returns null when relations is unset or the id has no target; otherwise the target path is
     * looked up in the context cache.
     */
    public a getSlideByRelId(String id) {
        a slide = null;
        if (relations != null) {
            String slidePath = relations.getTargetById(id);
            if (slidePath != null) {
                slide = getSlideByPath(slidePath);
            }
        }
        return slide;
    }

    public a getSlideByPath(String slidePath) {
        return ((SlideShowContext) getContext()).getCachedPart(slidePath);
    }

    @Override
    public ParseState createRootState() {
        return context;
    }
}
