/*
 * Holds the state shared while loading one presentation package, on top of PresentationContext.
 * Slide rel ids collected with addSlideRelId become ordered part paths through resolveSlideIds,
 * and indexOfSlideId searches those paths. Loaders record each layout or master path with its
 * slide number through putSlideId. findSlideById maps a path back through that number to the
 * layout or master object of the slide show. getCachedPart keeps one part object per zip path.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.PackageRelationships;
import com.fenlerel.office.OOXML.shape.theme.TableStyle;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.pictures.ZipEntryPicture;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.b.p;

public class SlideShowContext extends PresentationContext {

    Map<String, String> relTargets;
    Map<String, TableStyle> tableStyles;
    Vector<String> slideRelIds = new Vector<String>();
    Vector<String> slideIds = new Vector<String>();
    Vector<String> layoutRelIds = new Vector<String>();
    /**
     * A later putSlideId for the same path replaces the number.
     */
    Map<String, Integer> slideIdMap = new HashMap<String, Integer>();
    Map<String, ZipEntryPicture> partCache = new HashMap<String, ZipEntryPicture>();
    ZipFile zipFile;

    public SlideShowContext(ZipFile zipFile, TempFileManager tempFileManager, AnimationContext animationContext) {
        super(tempFileManager, animationContext);
        this.zipFile = zipFile;
    }

    @Override
    public void createEmptyShow() throws IOException {
        super.createEmptyShow();
        _slideShow.Bd(1);
    }

    public Vector<String> getSlideRelIds() {
        return slideRelIds;
    }

    public Vector<String> getLayoutRelIds() {
        return layoutRelIds;
    }

    /**
     * Ids without a target are skipped, so later paths move up: rel ids r1, r2 and r3 with r2
     * unresolved give two paths, and r3's path then has index 2. Each call appends, so a second
     * call adds the paths again.
     */
    public void resolveSlideIds(PackageRelationships rels) {
        for (int i = 0; i < slideRelIds.size(); i++) {
            String sldPath = rels.getTargetById(slideRelIds.get(i));
            if (sldPath != null) {
                slideIds.add(sldPath);
            }
        }
    }

    /**
     * Returns the 1-based index of the given slide path, or -1 if it is not listed.
     */
    public int indexOfSlideId(String sldId) {
        int i;
        for (i = 0; i < slideIds.size(); i++) {
            if (slideIds.get(i).equals(sldId)) {
                return i + 1;
            }
        }
        return -1;
    }

    public void addSlideRelId(String id) {
        slideRelIds.add(id);
    }

    public void addLayoutRelId(String id) {
        layoutRelIds.add(id);
    }

    /**
     * Layouts are searched before masters, so when a layout and a master carry the same number,
     * the layout is returned. Returns null for an unrecorded path or when no object carries the
     * number.
     */
    public p findSlideById(String path) {
        if (slideIdMap.containsKey(path)) {
            int id = slideIdMap.get(path);
            if (_slideShow.getSlideLayouts() != null) {
               for (int i = 0, size=_slideShow.getSlideLayouts().length; i < size; i++) {
                   if (_slideShow.getSlideLayouts()[i].aJX() == id) {
                       return _slideShow.getSlideLayouts()[i];
                   }
               } 
            }
            for (int i = 0, size=_slideShow.getSlideMasters().length; i < size; i++) {
                if (_slideShow.getSlideMasters()[i].aJX() == id) {
                    return _slideShow.getSlideMasters()[i];
                }
            }
        }
        return null;
    }

    /**
     * Precondition: setRelTargets must have been called first, since relTargets starts null and a
     * lookup before that throws NullPointerException.
     */
    public String getRelTarget(String id) {
        return relTargets.get(id);
    }

    /**
     * The same precondition holds here, with setTableStyles.
     */
    public TableStyle getTableStyle(String id) {
        return tableStyles.get(id);
    }

    /**
     * The first request for a path creates the part with ZipEntryPicture.create and stores it;
     * later requests return the stored object unless create gave null.
     */
    public ZipEntryPicture getCachedPart(String path) {
        ZipEntryPicture atom = partCache.get(path);
        if (atom == null) {
            atom = ZipEntryPicture.create(zipFile, path, null);
            partCache.put(path, atom);
        }
        return atom;
    }

    public void setRelTargets(Map<String, String> relTargets) {
        this.relTargets = relTargets;
    }

    public void setTableStyles(Map<String, TableStyle> tableStyles) {
        this.tableStyles = tableStyles;
    }

    public void putSlideId(String slidePath, int sid) {
        slideIdMap.put(slidePath, sid);
    }
}
