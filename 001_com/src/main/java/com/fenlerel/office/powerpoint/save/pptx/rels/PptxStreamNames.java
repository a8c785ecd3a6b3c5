/*
 * Builds the zip entry names of a pptx package and, as a side effect of handing out a part path,
 * registers the part with the presentation's relationships and creates the empty relationship set
 * that the part's own writer later fills. Names come in two forms: relative to "ppt/", as the
 * presentation relationships target them, and full paths made by resolvePath. Sub-part
 * relationship sets are keyed by the full path, so a writer fetches its set with
 * getSubDocumentRels using the path it was given. Relationship ids exist only after the matching
 * path method has run.
 */
package com.fenlerel.office.powerpoint.save.pptx.rels;

import com.fenlerel.office.OOXML.OODocumentRels;
import com.fenlerel.office.OOXML.OOXMLException;

import java.io.Serializable;
import java.util.HashMap;

public class PptxStreamNames implements Serializable
{
    private static final long serialVersionUID = 2746230558329704843L;
    protected String _OfficeDocumentRoot = "ppt/";
    /**
     * Package-level relationships, built for the presentation part and the core properties part.
     */
    protected OODocumentRels _rels;
    /**
     * Relationships of ppt/presentation.xml; targets are stored relative to "ppt/", which is also
     * the key getSlideMasterRelId and getSlideRelId look up.
     */
    protected PptxDocumentRels _DocumentRels;
    /**
     * Keyed by full path, e.g. "ppt/slides/slide1.xml".
     */
    protected HashMap<String, PptxSubDocumentRels> _subDocumentsRels;
    public PptxStreamNames()
    {
        _rels = new OODocumentRels("ppt/presentation.xml", "docProps/core.xml");
        _DocumentRels = new PptxDocumentRels();
        _subDocumentsRels = new HashMap<String, PptxSubDocumentRels>();
    }
    
    public OODocumentRels getRels()
    {
        return _rels;
    }

    public PptxDocumentRels getDocumentRels()
    {
        return _DocumentRels;
    }
    
    public String getDocumentRelsName()
    {
        return _rels.getDocumentRelsName();
    }
    
    public String getCorePropsName()
    {
        return _rels.getCorePropsName();
    }
    
    public String resolveSlidePath(String path)
    {
        return resolvePath(_OfficeDocumentRoot, path);
    }
    
    /**
     * Walks the leading "./" and "../" segments of path, dropping one folder of basePath per
     * "../". For "ppt/slides/" and "../media/a.png", length goes 11 → 10 and back to 4, giving
     * "ppt/" + "media/a.png"; a path with no leading dot is simply appended, so
     * "slides/slide1.xml" becomes "ppt/slides/slide1.xml".
     */
    protected String resolvePath(String basePath, String path)
    {
        // With no base the path is returned as is, even if it starts with "../".
        if (basePath == null || basePath.length() == 0)
        {
            return path;
        }
        if(path == null)
        {
            return null;
        }
        int index = 0;
        int length = basePath.length();
        // A dot followed by anything but "./" or "../", or a "../" once basePath has no trailing
        // '/' left, throws OOXMLException; an empty path or one ending right after a dot fails in
        // charAt.
        while(path.charAt(index) == '.')
        {
            index ++;
            if(path.charAt(index) == '.')
            {
                index ++;
                if(path.charAt(index) == '/')
                {
                    index ++;
                    if(length > 0 && basePath.charAt(length - 1) == '/')
                    {
                        length --;
                        // Step back to just after the previous '/'; from "ppt/" this reaches 0, so
                        // "../x" resolves to "x".
                        while(length > 0 && basePath.charAt(length - 1) != '/')
                        {
                            length --;
                        }
                        continue;
                    }
                }
            }
            else if(path.charAt(index) == '/')
            {
                index ++;
                continue;
            }
            throw new OOXMLException();
        }
        return basePath.substring(0, length) + path.substring(index);
    }
    
    private String getParentDir(String path)
    {
        // Keeps the trailing '/': "ppt/slides/slide1.xml" gives "ppt/slides/"; with no '/' the
        // result is empty.
        int index = path.lastIndexOf('/');
        return path.substring(0, index + 1);
    }

    private String getFileName(String path)
    {
        // With no '/' the whole path is returned.
        int index = path.lastIndexOf('/');
        return path.substring(index + 1);
    }
    
    public PptxSubDocumentRels getSubDocumentRels(String relName)
    {
        // Null unless a path method registered this full path.
        return _subDocumentsRels.get(relName);
    }
    
    /**
     * Each call adds the presentation relationship again and replaces the master's relationship
     * set with a new empty one, so call it once per master, before its writer fills that set.
     */
    public String getSlideMasterPath(int index)
    {
        String partName = getSlideMasterName(index);
        String path = resolvePath(_OfficeDocumentRoot, partName);
        _DocumentRels.addRelationship(partName, "officeDocument/2006/relationships/slideMaster");
        PptxSubDocumentRels rels = new PptxSubDocumentRels(getParentDir(path), getFileName(path));
        _subDocumentsRels.put(path, rels);
        return path;
    }
    
    /**
     * path to slideMaster as used inside _DocumentRels
     */
    public String getSlideMasterName(int index)
    {
        return "slideMasters/slideMaster" + index + ".xml";
    }
    
    public String getSlideLayoutPath(int index)
    {
        String partName = getSlideLayoutName(index);
        String path = resolvePath(_OfficeDocumentRoot, partName);
        // Layouts get their own relationship set but no presentation relationship.
        PptxSubDocumentRels rels = new PptxSubDocumentRels(getParentDir(path), getFileName(path));
        _subDocumentsRels.put(path, rels);
        return path;
    }

    public String getSlideLayoutName(int index)
    {
        return "slideLayouts/slideLayout" + index + ".xml";
    }

    public String getSlidePath(int index)
    {
        String partName = getSlideName(index);
        String path = resolvePath(_OfficeDocumentRoot, partName);
        _DocumentRels.addRelationship(partName, "officeDocument/2006/relationships/slide");
        PptxSubDocumentRels rels = new PptxSubDocumentRels(getParentDir(path), getFileName(path));
        _subDocumentsRels.put(path, rels);
        return path;
    }

    /**
     * path to slide as used inside _DocumentRels
     */
    public String getSlideName(int index)
    {
        return "slides/slide" + index + ".xml";
    }

    public String getSlideFileName(int index)
    {
        return "slide" + index + ".xml";
    }

    public String getSlideMasterRelId(int index)
    {
        // Only set once getSlideMasterPath(index) has run, since that is where the relationship is
        // added under this name.
        String smName = getSlideMasterName(index);
        return _DocumentRels.getRelationshipId(smName);
    }

    public String getSlideRelId(int index)
    {
        String sName = getSlideName(index);
        return _DocumentRels.getRelationshipId(sName);
    }

    public String getPresPropsPath()
    {
        String path = resolvePath(_OfficeDocumentRoot, "presProps.xml");
        _DocumentRels.addRelationship("presProps.xml", "officeDocument/2006/relationships/presProps");
        return path;
    }

    public String getThemePath(int index)
    {
        // A theme gets a presentation relationship but no relationship set of its own.
        String partName = getThemeName(index);
        String path = resolvePath(_OfficeDocumentRoot, partName);
        _DocumentRels.addRelationship(partName, "officeDocument/2006/relationships/theme");
        return path;
    }

    /**
     * path to theme as used inside _DocumentRels
     */
    public String getThemeName(int index)
    {
        return "theme/theme" + index + ".xml";
    }
    public String getMediaPath(String mediaName)
    {
        // For "image1.png" this gives "ppt/media/image1.png"; no relationship is added.
        mediaName = getMediaName(mediaName);
        return resolvePath(_OfficeDocumentRoot, mediaName);
    }
    public String getMediaName(String mediaName)
    {
        return "media/" + mediaName;
    }
    public String getChartName(String chartName)
    {
        return "charts/" + chartName;
    }
    public String getNotesMasterPath()
    {
        String partName = getNotesMasterName();
        String path = resolvePath(_OfficeDocumentRoot, partName);
        _DocumentRels.addRelationship(partName, "officeDocument/2006/relationships/notesMaster");
        PptxSubDocumentRels rels = new PptxSubDocumentRels(getParentDir(path), getFileName(path));
        _subDocumentsRels.put(path, rels);
        return path;
    }
    /**
     * path to notesMaster as used inside _DocumentRels
     */
    public String getNotesMasterName()
    {
        // The name is fixed, so only one notes master part can be named here.
        return "notesMasters/notesMaster1.xml";
    }

    public String getNotesSlidePath(int index)
    {
        String partName = getNotesSlideName(index);
        String path = resolvePath(_OfficeDocumentRoot, partName);
        PptxSubDocumentRels rels = new PptxSubDocumentRels(getParentDir(path), getFileName(path));
        _subDocumentsRels.put(path, rels);
        return path;
    }

    public String getNotesSlideName(int index)
    {
        return "notesSlides/notesSlide" + index + ".xml";
    }

    public OODocumentRels getRootRelations()
    {
        return _rels;
    }

    public String getCorePropertiesName()
    {
        return getCorePropsName();
    }

    public String getPresentationName()
    {
        return resolvePath(_OfficeDocumentRoot, "presentation.xml");
    }

    public String getPresPropsName()
    {
        // Not a pure getter: each call adds the presProps relationship again, as getPresPropsPath
        // does.
        return getPresPropsPath();
    }

    public String getMasterPartName(int index)
    {
        // Not a pure getter: it registers the master exactly as getSlideMasterPath does.
        return getSlideMasterPath(index);
    }

    /**
     * The master as the presentation and the layouts name it, relative to "ppt/".
     */
    public String getMasterRelTarget(int index)
    {
        return getSlideMasterName(index);
    }

    public String getLayoutPartName(int index)
    {
        return getSlideLayoutPath(index);
    }

    public String getLayoutRelTarget(int index)
    {
        return getSlideLayoutName(index);
    }

    /**
     * The part of a layout given by its name relative to "ppt/" (the key of its relationships).
     */
    public String getLayoutRelsPath(String layoutName)
    {
        return resolvePath(_OfficeDocumentRoot, layoutName);
    }

    public String getSlidePartName(int index)
    {
        return getSlidePath(index);
    }

    public String getSlideRelTarget(int index)
    {
        return getSlideName(index);
    }

    /**
     * The target of a jump to the slide with the given 0-based index, seen from another slide.
     */
    public String getSlidePathByIndex(int slideIndex)
    {
        // Index 0 gives "../slides/slide1.xml", which resolves against "ppt/slides/" to the first
        // slide's part.
        return "../" + getSlideName(slideIndex + 1);
    }

    public String getNotesPartName(int index)
    {
        return getNotesSlidePath(index);
    }

    public String getNotesRelTarget(int index)
    {
        return getNotesSlideName(index);
    }

    /**
     * The theme the notes master refers to.
     */
    public String getNotesMasterRelTarget(int index)
    {
        // Returns a theme name, not a notes master name: the index picks the theme.
        return getThemeName(index);
    }

    /**
     * Gives the notes master part its relationships, without a presentation relationship, which
     * getNotesMasterPartName adds once the part is written.
     */
    public void reserveNotesMaster(int index)
    {
        // Together with getNotesMasterPartName this does what getNotesMasterPath does in one step;
        // mixing the two adds the presentation relationship twice, and a later call here replaces
        // any relationships already added to the set.
        String path = resolvePath(_OfficeDocumentRoot, getNotesMasterName());
        _subDocumentsRels.put(path, new PptxSubDocumentRels(getParentDir(path), getFileName(path)));
    }

    public String getNotesMasterPartName()
    {
        String partName = getNotesMasterName();
        _DocumentRels.addRelationship(partName, "officeDocument/2006/relationships/notesMaster");
        return resolvePath(_OfficeDocumentRoot, partName);
    }

    /**
     * Full zip path of an image, while getImageRelTarget gives the same name relative to "ppt/".
     */
    public String getImageStreamName(String imageName)
    {
        return getMediaPath(imageName);
    }

    public String getImageRelTarget(String imageName)
    {
        return getMediaName(imageName);
    }
}
