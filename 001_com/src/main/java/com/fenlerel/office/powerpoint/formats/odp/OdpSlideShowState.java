/*
 * Extends SlideShowState with the lookups an ODF import needs. These are style stacks and sheets,
 * name, id, path and slide-number maps, cached picture sources, list states per shape, layouts per
 * master, and the ManifestDecryptor for encrypted entries. It adds an empty-slide mode:
 * resetSlideCursor creates a slide held in emptySlide and saves the current sheet. Until
 * endEmptySlide restores that sheet, getCurrentSlide and the custom range accessors use the
 * empty-slide fields instead of the base ones. Every cursor move and getOrCreateMaster resets
 * elementId, so nextElementId numbers elements from 0 again after each.
 */
package com.fenlerel.office.powerpoint.formats.odp;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.odf.OdfImportContext;
import com.fenlerel.office.odf.crypto.ManifestDecryptor;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.picture.PictureSource;
import com.fenlerel.office.powerpoint.formats.content.MasterPageHandler;
import com.fenlerel.office.powerpoint.formats.content.PresentationHandler;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.ak;
import org.apache.poi.hslf.model.l;
import org.apache.poi.hslf.model.p;
import org.apache.poi.hslf.model.w;

public class OdpSlideShowState extends SlideShowState implements OdfImportContext<PresentationHandler> {
    private ZipFile zipFile;
    
    private StyleStack styleStack;
    private StyleSheet styleSheet;

    /**
     * Masters created by getOrCreateMaster, keyed by layout name; null is used as a key too.
     */
    private Map<String, l> slideMasters = new HashMap<String, l>();
    /**
     * Layout lists per slide from _slideShow.h, cached so h is not asked again for a slide once it
     * has returned a list.
     */
    private Map<p, List<l>> layoutsByMaster = new HashMap<p, List<l>>();
    private Map<String, String> idLookup = new HashMap<String, String>();
    private Map<String, String> nameLookup = new HashMap<String, String>();
    /**
     * Page names mapped to the boJ() numbers that findSlideByName searches for.
     */
    private Map<String, Integer> slideNumbers = new HashMap<String, Integer>();
    private Map<String, String> pathLookup = new HashMap<String, String>();
    private Map<String, PictureSource> pictureSources = new HashMap<String, PictureSource>();
    private Map<ag, ListState> listStates = new HashMap<ag, ListState>(); 

    private ShapeConverter shapeConverter;
    
    private int counter;
    
    private String pageTitle;

    private ag emptySlide;
    private w savedSheet;
    private boolean emptySlideCustomRange;
    private int emptySlideIndex;
    
    private boolean flag;

    private int elementId;
    
    protected transient ManifestDecryptor manifestDecryptor;

    public OdpSlideShowState(ZipFile zipFile, TempFileManager2 tempFiles, SlideResourceProvider host) {
        super(tempFiles, host);
        this.zipFile = zipFile;
        styleSheet = new StyleSheet();
        styleStack = new StyleStack();
    }

    @Override
    public void createEmptySlideShow() {
        super.createEmptySlideShow();
        _slideShow.Gq(2);
    }

    public ParseState createDocumentHandler() {
        return createPresentationHandler();
    }
    
    public PresentationHandler createPresentationHandler() {
        return new PresentationHandler();
    }
    
    public StyleSheet getStyleSheet() {
        return styleSheet;
    }

    public ShapeConverter getShapeConverter() {
        return shapeConverter;
    }

    public void setShapeConverter(ShapeConverter shapeConverter) {
        this.shapeConverter = shapeConverter;
    }

    public StyleStack getStyleStack() {
        return styleStack;
    }

    /**
     * Caches one PictureSource per entry name, so repeated references to the same entry share one
     * source. It is created with the current manifestDecryptor, so setManifestDecryptor must have
     * run before the first request.
     */
    public PictureSource getPictureSource(String entryName) {
        PictureSource source = pictureSources.get(entryName);
        if (source == null) {
            source = PictureSource.create(zipFile, entryName, null, null, manifestDecryptor);
            pictureSources.put(entryName, source);
        }
        return source;
    }

    public ParseState createMasterPagesHandler() {
        return new MasterPageHandler();
    }

    /**
     * Maps the name to a number through slideNumbers, then scans bwm() for the slide whose boJ()
     * equals it; an unknown name or no matching slide gives null.
     */
    public p findSlideByName(String softPageNumber) {
        if (slideNumbers.containsKey(softPageNumber)) {
            int slideNumber = slideNumbers.get(softPageNumber).intValue();
            for (ak slide : _slideShow.bwm()) {
                if (slide.boJ() == slideNumber) {
                    return slide;
                }
            }
        }
        return null;
    }

    public void putSlideNumber(String name, int slideNumber) {
        slideNumbers.put(name, slideNumber);
    }

    public void setPageTitle(String value) {
        pageTitle = value;
    }
    
    public String getPageTitle() {
        return pageTitle;
    }

    public void setFlag(boolean newValue) {
        flag = newValue;
    }
    
    public boolean isFlag() {
        return flag;
    }

    public void putName(String key, String name) {
        nameLookup.put(key, name);
    }

    public String getName(String key) {
        return nameLookup.get(key);
    }

    @Override
    public void resetSlideCursor() {
        // Unlike the base version, leaves the base currentSlide and custom range untouched and
        // puts the new slide in emptySlide, so endEmptySlide can return to them; the current sheet
        // is saved for the same reason.
        _slideShow.bwv();
        emptySlide = _slideShow.a(false, true, null);

        savedSheet = currentSheet;

        currentSheet = null;
        emptySlideCustomRange = false;
        emptySlideIndex = 0;
    }
    
    /**
     * Meant to follow resetSlideCursor: it restores the sheet saved there, and afterwards
     * getCurrentSlide and the custom range calls fall back to the base fields.
     */
    public void endEmptySlide() {
        emptySlide = null;
        currentSheet = savedSheet;
    }

    @Override
    public int getCustomRangeIndex() {
        return emptySlide != null 
                ? emptySlideIndex
                : super.getCustomRangeIndex();
    }

    @Override
    public boolean isCustomRangeSet() {
        return emptySlide != null
                ? emptySlideCustomRange
                : super.isCustomRangeSet();
    }

    @Override
    public void setCustomRange(boolean in, int index) {
        // The empty-slide fields are written while an empty slide is active; otherwise the base
        // range fields are set.
        if (emptySlide == null) {
            super.setCustomRange(in, index);
            return;
        }
        this.emptySlideCustomRange = in;
        this.emptySlideIndex = index;
    }

    @Override
    public ag getCurrentSlide() {
        // Base methods that call getCurrentSlide, such as currentSlideId, setCurrentSheet and
        // getOrCreateView, therefore act on the empty slide while it is active.
        if (emptySlide != null) {
            return emptySlide;
        }
        return super.getCurrentSlide();
    }

    /**
     * Delegates to manifestDecryptor, which must be set before this or getSizeOrDefault is called.
     */
    public InputStream wrapDecryptingStream(String entryName, InputStream is) {
        return manifestDecryptor.wrapDecryptingStream(entryName, is);
    }

    public long getSizeOrDefault(String path, long defaultSize) {
        return manifestDecryptor.getSizeOrDefault(path, defaultSize);
    }
    
    public void setManifestDecryptor(ManifestDecryptor manifestDecryptor) {
        this.manifestDecryptor = manifestDecryptor;
    }

    /**
     * Caches by layout name. A new non-null name moves the cursor with currentSlideId, casts the
     * resulting slide to l, names it and passes slide to d() before caching it. A null name
     * returns the first layout from _slideShow.h(slide) without caching it in slideMasters. If
     * that list is null or empty, null is stored under the null key and returned.
     */
    public ag getOrCreateMaster(p slide, String layoutName) {
        elementId = 0;
        l master = slideMasters.get(layoutName);
        if (master == null) { 
            if (layoutName != null) {
                currentSlideId();
                master = (l)getCurrentSlide();
                master.setName(layoutName);
                master.d(slide);
            }
            else {
                List<l> layouts = layoutsByMaster.get(slide);
                if (layouts == null) {
                    layouts = _slideShow.h(slide);
                }
                if (layouts != null) {
                    layoutsByMaster.put(slide, layouts);
                    if (layouts.size() > 0) {
                        return layouts.get(0);
                    }
                }
            }
            
            slideMasters.put(layoutName, master);
        }
        return master;
    }

    public void putName2(String pageNumber, String path) {
        pathLookup.put(pageNumber, path);
    }

    public String getPath(String pageNumber) {
        return pathLookup.get(pageNumber);
    }

    public void putId(String styleName, String ordinal) {
        idLookup.put(styleName, ordinal);
    }

    public String getId(String styleName) {
        return idLookup.get(styleName);
    }

    public void putListState(ag shape, ListState listState) {
        listStates.put(shape, listState);
    }

    public ListState getListState(ag shape) {
        return listStates.get(shape);
    }

    public void resetCounter() {
        this.counter = 0;     
    }
    
    public void incrementCounter() {
        this.counter++;
    }
    
    public int getCounter() {
        return counter;
    }

    /**
     * Post-increment, so the first call after a reset returns 0, then 1, 2 and so on.
     */
    public int nextElementId() {
        return elementId++;
    }

    @Override
    public int nextSlideId() {
        elementId = 0;
        return super.nextSlideId();
    }

    @Override
    public void selectSlides(boolean isSlide) {
        elementId = 0;
        super.selectSlides(isSlide);
    }

    @Override
    public int currentSlideId() {
        elementId = 0;
        return super.currentSlideId();
    }
}
