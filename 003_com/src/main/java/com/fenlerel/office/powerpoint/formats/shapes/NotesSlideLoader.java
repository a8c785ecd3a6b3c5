/*
 * Loads one notes slide part through the SlideLoader parse machinery and afterwards keeps the
 * context's current slide, cast to r, for getNotes.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hslf.b.r;
import org.xml.sax.SAXException;

public class NotesSlideLoader extends SlideLoader {
    r notes;

    public NotesSlideLoader(ZipFile input, SlideShowContext context) {
        super(input, context);
    }

    /**
     * Returns null until loadNotesSlide has completed.
     */
    public r getNotes() {
        return notes;
    }

    /**
     * Loads specified notes slide part
     */
    public void loadNotesSlide(String entry) throws IOException, ParserConfigurationException, SAXException {
        // Sets the state that createRootState returns before parse runs, rooted at the name notes.
        context = new com.fenlerel.office.powerpoint.formats.slide.background.SlideHandler("notes");

        SlideShowContext showContext = (SlideShowContext) getContext();
        showContext.resetCurrentSlide();

        parse(entry);

        notes = (r) showContext.getCurrentSlide();

        showContext.onReset();
    }
}
