/*
 * Loads one slide part in steps that depend on each other: it opens the slide's relationships,
 * makes sure its layout or master is loaded, parses the slide twice with different handlers, then
 * loads and attaches its notes. getHandler returns whatever the handler field holds, so each pass
 * sets that field before parsing. As a SlideProvider, its lookups return the texture the shared
 * SlideContext caches for a part name.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.drawing.ShapeRef;
import com.fenlerel.office.OOXML.drawing.SlideProvider;
import com.fenlerel.office.powerpoint.formats.slidemaster.ColorMapping;
import com.fenlerel.office.powerpoint.formats.slidemaster.SlideHandler;

import java.util.zip.ZipFile;

import org.apache.poi.hslf.cache.g;
import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.p;
import org.apache.poi.hslf.model.r;

public class SlideLoader extends PresentationParserBase implements SlideProvider
{
    PartRels slideSource;
    
    @Override
    public ShapeRef findSlideByRel(String id)
    {
        return getSlideByRel(id);
    }

    @Override
    public ShapeRef findSlide(String partName)
    {
        return getSlide(partName);
    }

    /**
     * Set before each parse; getHandler returns it.
     */
    protected ParseState handler;

    /**
     * First pass with a ColorMapping handler for the given object name; reset is called once the
     * parse returns.
     */
    protected void parsePart(String partName, String objectName)
    {
        handler = new ColorMapping(objectName);
        parse(partName);
        reset();
    }

    public SlideLoader(ZipFile zipFile, SlideContext context)
    {
        super(zipFile, context);
    }

    public void load(String partName, ProgressListener2 progressListener)
    {
        SlideContext context = (SlideContext)getContext();
        // setLayoutInfo receives the slide's relationships, and resolveLayout reads slideSource,
        // so both depend on this assignment.
        slideSource = new PartRels(zipFile, partName);
        context.setLayoutInfo(slideSource);
        
        // The parent is resolved before its styles are added and before it is handed to the slide.
        p parent = resolveLayout(context);
        context.getShapeStyles().addSheet(parent);

        parsePart(partName, "sld");

        context.selectSlides(true);
        // Read only after the ColorMapping pass and selectSlides(true); the cast requires an aj.
        aj slide = (aj)context.getCurrentSlide();
        slide.d(parent);

        // Second pass with SlideHandler, through loadPart, which receives the progress listener.
        handler = new SlideHandler("sld");
        loadPart(partName, progressListener);
        context.onSlideIdle();
        
        context.getShapeStyles().finish();
        
        //notes
        r notes = loadNotes(context);
        // notes is null when the slide has no notes relationship and is passed on as is.
        slide.a(notes);
        context.getSlideShow().b(notes);
    }

    /**
     * Prefers the slideLayout relationship and falls back to slideMaster. If the context knows no
     * slide for that target, the matching parser loads it with this same context and the lookup is
     * repeated; null is returned if it still finds nothing.
     */
    protected p resolveLayout(SlideContext context)
    {
        boolean master = false;
        String parentId = slideSource.findTargetByType("officeDocument/2006/relationships/slideLayout");
        if (parentId == null)
        {
            parentId = slideSource.findTargetByType("officeDocument/2006/relationships/slideMaster");
            master = true;
        }

        p parentSlide = context.findShape(parentId);
        if (parentSlide == null)
        {
            PresentationParserBase masterParser = master ? new MasterParser(zipFile, context) : new LayoutParser(zipFile, context);
            masterParser.load(parentId, null);
            parentSlide = context.findShape(parentId);
        }

        return parentSlide;
    }

    protected r loadNotes(SlideContext context)
    {
        String id = slideSource.findTargetByType("officeDocument/2006/relationships/notesSlide");
        r note = null;
        if (id != null)
        {
            NotesParser notesParser = new NotesParser(zipFile, context);
            notesParser.loadNotes(id);
            note = notesParser.getNotes();
        }
        return note;
    }

    public ParseState getHandler()
    {
        return handler;
    }

    /**
     * Null before load has set slideSource or when the id has no target.
     */
    public g getSlideByRel(String id)
    {
        g shape = null;
        if (slideSource != null)
        {
            String partName = slideSource.getTarget(id);
            if (partName != null)
                shape = getSlide(partName);
        }
        return shape;
    }

    /**
     * The PictureSource the context caches for this part name, so repeated calls give the same
     * object.
     */
    public g getSlide(String partName)
    {
        SlideContext context = (SlideContext)getContext();
        g pictureRecord = context.getTexture(partName);
        return pictureRecord;
    }
}
