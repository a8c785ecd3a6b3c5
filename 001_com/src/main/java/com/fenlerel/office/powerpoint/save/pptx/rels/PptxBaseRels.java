/*
 * Holds the relationships of one package part and remembers, for every target added, the id its
 * relationship got, so writers can later look up the rId of a part they already linked. The
 * two-argument constructor derives where these relationships are stored from the part's folder and
 * file name.
 */
package com.fenlerel.office.powerpoint.save.pptx.rels;

import com.fenlerel.office.OOXML.PackageRelationships;
import com.fenlerel.office.OOXML.XMLRelationship;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PptxBaseRels extends PackageRelationships implements Serializable
{
    private static final long serialVersionUID = 3098098508151205774L;
    
    protected String _streamName;
    protected String _docummentRoot;
    protected String _docummentFileName;
    protected Map<String, String> _streamNameToRIdMap;

    public PptxBaseRels()
    {
        init();
    }

    public PptxBaseRels(String docummentRoot, String docummentFileName)
    {
        _docummentRoot = docummentRoot;
        _docummentFileName = docummentFileName;
        // For root "ppt/slides/" and file "slide1.xml" this gives
        // "ppt/slides/_rels/slide1.xml.rels"; the no-argument constructor leaves it null.
        _streamName = new String(docummentRoot);
        _streamName += "_rels/";
        _streamName += docummentFileName;
        _streamName += ".rels";
        init();
    }
    
    protected void init()
    {
        _streamNameToRIdMap = new HashMap<String, String>();
    }
    
    public String getStreamName()
    {
        return _streamName;
    }

    /**
     * The zip entry that holds these relationships.
     */
    public String getPartName()
    {
        return _streamName;
    }
    
    public XMLRelationship addRelationship(String streamName, String type)
    {
        XMLRelationship rel = addRelationship(type, streamName, null);
        // A target added twice keeps only the id of the later relationship.
        _streamNameToRIdMap.put(streamName, rel._Id);
        return rel;
    }
    
    public XMLRelationship addExternalRelationship(String target, String type, String targetMode)
    {
        XMLRelationship rel = addRelationship(type, target, targetMode);
        _streamNameToRIdMap.put(target, rel._Id);
        return rel;
    }
    
    public String getRelationshipId(String streamName)
    {
        // Null for a target never passed to either add method.
        return _streamNameToRIdMap.get(streamName);
    }
}
