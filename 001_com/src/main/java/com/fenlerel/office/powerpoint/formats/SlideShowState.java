/*
 * Keeps the cursor state used while building a slide show. createEmptySlideShow creates the
 * _slideShow object. Each cursor move (resetSlideCursor, selectSlides, nextSlideId,
 * currentSlideId) replaces currentSlide and clears both currentSheet and the custom range flag, so
 * sheet state never carries over from one slide to the next. createEmptySlideShow must run before
 * any cursor method, because all of them dereference _slideShow. Shapes go through setCurrentSheet
 * and getOrCreateView to either the current z sheet or the current slide, and styles are held as
 * one shape style context plus a map of named contexts.
 */
package com.fenlerel.office.powerpoint.formats;

import com.fenlerel.office.OOXML.drawing.SourcePath;
import com.fenlerel.office.OOXML.drawing.styles.XmlParseContext;
import com.fenlerel.office.OOXML.drawing.text.levels.LevelStyle;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.formats.loader.PartRels;
import com.fenlerel.tempFiles.TempFileManager2;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.a.k;
import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.p;
import org.apache.poi.hslf.model.r;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.model.z;
import org.apache.poi.hslf.record.au;

public class SlideShowState {
    private TempFileManager2 tempFiles;
    protected j _slideShow;
    private SlideResourceProvider host;
    
    /**
     * Named style contexts by id; a repeated id replaces the earlier context, and getNamedStyle
     * gives null for an unknown id.
     */
    protected Map<String, XmlParseContext> namedStyles = new HashMap<String, XmlParseContext>();
    
    private boolean customRangeSet;
    private int customRangeIndex;
    
    private PartRels layoutInfo;
    private ag currentSlide;
    
    protected w currentSheet;
    protected XmlParseContext shapeStyles;
    
    /**
     * True until the first nextSlideId call, which reuses the first slide of bwm() instead of
     * calling bwx().
     */
    protected boolean initialSlidePending = true;

    public SlideShowState(TempFileManager2 tempFiles, SlideResourceProvider host) {
        this.tempFiles = tempFiles;
        this.host = host;
    }
    
    public j getSlideShow() {
        return _slideShow;
    }

    public void createEmptySlideShow() {
        _slideShow = new j(host, "empty.ppt", tempFiles, false);
    }
    
    public void resetSlideCursor() {
        _slideShow.bwv();
        currentSlide = _slideShow.a(false, true, null);
        currentSheet = null;
        customRangeSet = false;
    }
    
    public void selectSlides(boolean isSlide) {
        currentSlide = _slideShow.q(isSlide, true);
        currentSheet = null;
        customRangeSet = false;
    }

    /**
     * The first call takes bwm()[0], passes bwu() to a() on its boL() cast to au, and clears
     * initialSlidePending; every later call takes bwx(). Either way it returns boJ() of the chosen
     * slide.
     */
    public int nextSlideId() {
        if (initialSlidePending) {
            currentSlide = _slideShow.bwm()[0];
            ((au) currentSlide.boL()).a(_slideShow.bwu());
            initialSlidePending = false;
        }
        else {
            currentSlide = _slideShow.bwx();
        }
        currentSheet = null;
        customRangeSet = false;
        return currentSlide.boJ();
    }
    
    public int currentSlideId() {
        currentSlide = _slideShow.bwy();
        currentSheet = null;
        customRangeSet = false;
        // Returns boJ() through getCurrentSlide(), so an override of getCurrentSlide decides whose
        // id comes back, not necessarily the slide just taken from bwy().
        return getCurrentSlide().boJ();
    }
    
    public void onSlideIdle() {
        
    }

    /**
     * Does not assign currentSheet. When the current sheet is a z, sheet is passed to its r()
     * unless it is that same object, so a view is never given to itself; otherwise, including a
     * null or non-z current sheet, sheet goes to r() on the current slide.
     */
    public void setCurrentSheet(w sheet) {
        if (currentSheet != null && currentSheet instanceof z) {
            if (currentSheet != sheet) {
                ((z) currentSheet).r(sheet);
            }
        }
        else {
            getCurrentSlide().r(sheet);
        }
    }

    public ag getCurrentSlide() {
        return currentSlide;
    }

    public boolean isSlideKind() {
        return getCurrentSlide() instanceof p;
    }

    public boolean isMasterKind() {
        return getCurrentSlide() instanceof r;
    }
    
    /**
     * With a current sheet, returns a new z wrapping it without storing it. With none, it builds a
     * z from the slide's boO() container and stores it as currentSheet, so the next call wraps
     * this view instead of making another root one.
     */
    public z getOrCreateView() {
        z view;
        if (currentSheet != null) {
            view = new z(currentSheet);
            view.j(getCurrentSlide());
        }
        else {
            k parentContainer = getCurrentSlide().boO();
            view = new z(parentContainer, currentSheet);
            view.j(getCurrentSlide());
            currentSheet = view;
        }
        return view;
    }
    
    /**
     * Returns the previous sheet so a caller can install a sheet for a nested step and restore the
     * old one by swapping back.
     */
    public w swapCurrentSheet(w sheet) {
        w swap = currentSheet;
        currentSheet = sheet;
        return swap;
    }
    
    public w getCurrentSheet() {
        return currentSheet;
    }
    
    public XmlParseContext getShapeStyles() {
        return shapeStyles;
    }

    public void setShapeStyles(XmlParseContext shapeStyles) {
        this.shapeStyles = shapeStyles;
    }
    
    public void putNamedStyle(String id, XmlParseContext style) {
        namedStyles.put(id, style);
    }
    
    public XmlParseContext getNamedStyle(String id) {
        return namedStyles.get(id);
    }
    
    public int findSlideIndex(SourcePath sourcePath) {
        return _slideShow.a(sourcePath);
    }
   
    public void setCustomRange(boolean in, int index) {
        customRangeSet = in;
        customRangeIndex = index;
    }
    
    public boolean isCustomRangeSet() {
        return customRangeSet;
    }
    
    public int getCustomRangeIndex() {
        return customRangeIndex;
    }

    // Fills the level styles missing from the shape styles with the given ones
    public void mergeShapeStyles(LevelStyle[] lvlStyles) {
        // Fills the existing array in place by index, so lvlStyles must be at least as long as it;
        // for example [A, null, C] with [X, Y, Z] becomes [A, Y, C]. With no existing array,
        // lvlStyles itself is stored. shapeStyles must be set before this call.
        LevelStyle[] s = shapeStyles.getLevelStyles();
        if (s != null) {
            for (int i = 0; i < s.length; i++) {
                if (s[i] == null) {
                    s[i] = lvlStyles[i];
                }
            }
            shapeStyles.setLevelStyles(s);
        }
        else {
            shapeStyles.setLevelStyles(lvlStyles);
        }
    }
    
    public SlideResourceProvider getHost() {
        return host;
    }

    public void setLayoutInfo(PartRels partRels) {
        layoutInfo = partRels;
    }
    
    public PartRels getLayoutInfo() {
        return layoutInfo;
    }
}
