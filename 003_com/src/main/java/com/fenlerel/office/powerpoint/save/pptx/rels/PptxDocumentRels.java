package com.fenlerel.office.powerpoint.save.pptx.rels;

/**
 * The relationships of the presentation part (ppt/_rels/presentation.xml.rels): its masters,
 * slides, notes master, themes and properties.
 */
public class PptxDocumentRels extends PptxBaseRels
{
    private static final long serialVersionUID = 1L;

    public PptxDocumentRels()
    {
        super("ppt/", "presentation.xml");
    }
}
