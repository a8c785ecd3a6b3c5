package com.fenlerel.office.powerpoint.save.pptx.rels;

/**
 * The relationships of one part below the presentation (a slide, layout, master or notes part),
 * written to "<part folder>/_rels/<part file>.rels".
 */
public class PptxSubDocumentRels extends PptxBaseRels
{
    private static final long serialVersionUID = 1L;

    public PptxSubDocumentRels(String docummentRoot, String docummentFileName)
    {
        super(docummentRoot, docummentFileName);
    }
}
