/*
 * Per-load state shared by the slide, layout, master and notes parsers, on top of SlideShowState.
 * It maps relationship ids to slide ids and file names to slide-show indexes, so each texture,
 * media file, image and picture from the zip is registered once. It also turns queued relationship
 * ids into targets in a separate list that findResolvedIndex searches. setRelations and setStyles
 * must run before getRelation and getStyle, since those maps start null.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.PartSource;
import com.fenlerel.office.OOXML.ResourceResolver;
import com.fenlerel.office.OOXML.drawing.style.ShapeStyle;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.media.MediaEntry;
import com.fenlerel.office.powerpoint.formats.picture.PictureSource;
import com.fenlerel.tempFiles.TempFileManager2;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.cache.c;
import org.apache.poi.hslf.cache.k;
import org.apache.poi.hslf.cache.l;
import org.apache.poi.hslf.model.p;

public class SlideContext extends SlideShowState
{
    /**
     * Ids queued by addPendingId and turned into targets by resolveIds.
     */
    Vector<String> pendingIds = new Vector<String>();
    /**
     * Targets in the order found; pending ids with no target are left out, so positions here need
     * not match pendingIds.
     */
    Vector<String> resolvedIds = new Vector<String>();
    /**
     * Only collected and returned by getExtraIds.
     */
    Vector<String> extraIds = new Vector<String>();
    ZipFile zipFile;
    /**
     * Relationship id to slide id, filled by putShapeId and read by findShape.
     */
    Map<String, Integer> shapeIds = new HashMap<String, Integer>();
    Map<String, Integer> pictureIds = new HashMap<String, Integer>();
    Map<String, PictureSource> textures = new HashMap<String, PictureSource>();
    Map<String, Integer> mediaIds = new HashMap<String, Integer>();
    Map<String, Integer> imageIds = new HashMap<String, Integer>();
    Map<String, String> relations;
    Map<String, ShapeStyle> styles;
    private ResourceResolver m_resolver;
    private String m_sourceName;

    public SlideContext(ZipFile zipFile, TempFileManager2 tempFileMgr,
            SlideResourceProvider resourceProvider)
    {
        super(tempFileMgr, resourceProvider);
        this.zipFile = zipFile;
    }

    /**
     * Appends without clearing, so calling it twice for the same part adds each target again.
     */
    public void resolveIds(PartSource part)
    {
        for (int i = 0; i < pendingIds.size(); i++)
        {
            String text = part.getTarget((String)pendingIds.get(i));
            if (text != null)
                resolvedIds.add(text);
        }
    }

    /**
     * One-based position of the first equal entry, or -1; with resolvedIds ["a", "b"], "b" gives
     * 2.
     */
    public int findResolvedIndex(String resId)
    {
        for (int i = 0; i < resolvedIds.size(); i++)
        {
            if (((String)resolvedIds.get(i)).equals(resId))
                return i + 1;
        }
        return -1;
    }

    public void addPendingId(String id)
    {
        pendingIds.add(id);
    }

    public void addExtraId(String id)
    {
        extraIds.add(id);
    }

    public Vector<String> getPendingIds()
    {
        return pendingIds;
    }

    public Vector<String> getExtraIds()
    {
        return extraIds;
    }

    /**
     * Turns the id into a slide id, then returns the first object whose boJ() equals it, searching
     * bwo() first when it is non-null and then bwm(); null when the id is unknown or nothing
     * matches.
     */
    public p findShape(String relId)
    {
        if (shapeIds.containsKey(relId))
        {
            int slideId = shapeIds.get(relId);
            if (_slideShow.bwo() != null)
                for (int j = 0, count = _slideShow.bwo().length; j < count; j++)
                {
                    if (_slideShow.bwo()[j].boJ() == slideId)
                        return _slideShow.bwo()[j];
                }
            for (int i = 0, count = _slideShow.bwm().length; i < count; i++)
            {
                if (_slideShow.bwm()[i].boJ() == slideId)
                    return _slideShow.bwm()[i];
            }
        }
        return null;
    }

    public void putShapeId(String relId, int slideId)
    {
        shapeIds.put(relId, slideId);
    }

    @Override
    public void createEmptySlideShow()
    {
        super.createEmptySlideShow();
        // Runs only after the base method has created the show.
        _slideShow.Gq(1);
    }

    public void setRelations(Map<String, String> value)
    {
        relations = value;
    }

    /**
     * Throws NullPointerException until setRelations has supplied a map.
     */
    public String getRelation(String ref)
    {
        return relations.get(ref);
    }

    public void setStyles(Map<String, ShapeStyle> value)
    {
        styles = value;
    }

    public ShapeStyle getStyle(String ref)
    {
        return styles.get(ref);
    }

    /**
     * Created once per file name and cached, so later calls return the same object without calling
     * PictureSource.create again; the resolver passed is whatever setResolver last stored,
     * possibly null.
     */
    public PictureSource getTexture(String fileName)
    {
        PictureSource source = textures.get(fileName);
        if (source == null)
        {
            source = PictureSource.create(zipFile, fileName, null, m_resolver);
            textures.put(fileName, source);
        }
        return source;
    }

    /**
     * The index the slide show returns on the first request is cached per file name. mediaIds and
     * imageIds are separate maps, so a name requested through both methods is added twice.
     */
    public int getMediaIndex(String fileName)
    {
        Integer id = mediaIds.get(fileName);
        if (id == null)
        {
            l info = new l(zipFile, fileName);
            id = getSlideShow().a(info);
            mediaIds.put(fileName, id);
        }
        return id.intValue();
    }

    public int getImageIndex(String fileName)
    {
        Integer id = imageIds.get(fileName);
        if (id == null)
        {
            c info = new c(zipFile, fileName);
            id = getSlideShow().a(info);
            imageIds.put(fileName, id);
        }
        return id.intValue();
    }

    /**
     * When the zip has no such entry, -1 is returned and nothing is cached, so a later call tries
     * again. Otherwise the id from bwG() is used both to build k and to add it.
     */
    public int addPicture(String fileName, String partName)
    {
        Integer id = pictureIds.get(fileName);
        if (id == null)
        {
            MediaEntry entry = MediaEntry.open(zipFile, fileName, partName);
            if (entry == null)
                return -1;
            int newId = getSlideShow().bwG();
            k picture = new k(entry, newId);
            getSlideShow().a(picture, newId);
            id = newId;
            pictureIds.put(fileName, newId);
        }
        return id.intValue();
    }

    public void setSourceName(String value)
    {
        m_sourceName = value;
    }

    public String getSourceName()
    {
        return m_sourceName;
    }

    public void setResolver(ResourceResolver value)
    {
        m_resolver = value; 
    }
}
