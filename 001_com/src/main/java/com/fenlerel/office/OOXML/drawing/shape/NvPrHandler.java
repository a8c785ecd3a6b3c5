/*
 * Reads a shape's non-visual properties into one ShapeInfo. A ph element resolves its type to a
 * numeric id through one of three static tables, picked by the owning slide's kind, and passes
 * that id and the parsed idx to setCrop. The wavAudioFile, audioFile and videoFile elements
 * resolve relationship ids through the document's PartRels and record the media as a ParseState
 * through setFrame. The base handler then gets the element, and it routes extLst children to a
 * MediaExtParser.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ShapeInfo;
import com.fenlerel.office.powerpoint.formats.loader.PartRels;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class NvPrHandler extends MappedElementHandler
{
    /**
     * The shape being filled in; the kind of its slide picks the placeholder table.
     */
    private ShapeInfo slideContext;
    
    /**
     * All three tables hold the same sixteen names with equal ids except for title, body, ctrTitle
     * and subTitle; default and slide body differ only in body, 14 against 12.
     */
    public static HashMap<String, Integer> phIdsDefault;
    public static HashMap<String, Integer> phIdsSlideBody;
    public static HashMap<String, Integer> phIdsLayout;

    /**
     * Looks up phName in the table chosen by type, and any type other than 0 or 2 uses the default
     * table. For example body gives 2, 14 and 12 for types 0, 1 and 2.
     */
    public static int lookupPlaceholderId(String phName, int type) {
        int phIdx = 13;

        try {
            Integer.valueOf(13);
            Integer found;

            switch (type){
                case 0:
                    found = phIdsLayout.get(phName);
                    break;
                case 1:
                    found = phIdsDefault.get(phName);
                    break;
                case 2:
                    found = phIdsSlideBody.get(phName);
                    break;
                default :
                    found = phIdsDefault.get(phName);
            }
            // an unknown name unboxes null and falls back to the default id
            phIdx = found;
        } catch (final Exception e) {
            // Any exception ends here; since title also maps to 13 in the default and slide body
            // tables, a title and an unknown name yield the same id there.
            phIdx = 13;
        }
        return phIdx;
    }

    static {
        (NvPrHandler.phIdsDefault = new HashMap<String, Integer>()).put("title", 13);
        NvPrHandler.phIdsDefault.put("body", 14);
        NvPrHandler.phIdsDefault.put("ctrTitle", 15);
        NvPrHandler.phIdsDefault.put("subTitle", 16);
        NvPrHandler.phIdsDefault.put("dt", 7);
        NvPrHandler.phIdsDefault.put("sldNum", 8);
        NvPrHandler.phIdsDefault.put("ftr", 9);
        NvPrHandler.phIdsDefault.put("hdr", 10);
        NvPrHandler.phIdsDefault.put("obj", 19);
        NvPrHandler.phIdsDefault.put("chart", 23);
        NvPrHandler.phIdsDefault.put("tbl", 21);
        NvPrHandler.phIdsDefault.put("clipArt", 22);
        NvPrHandler.phIdsDefault.put("dgm", 20);
        NvPrHandler.phIdsDefault.put("media", 24);
        NvPrHandler.phIdsDefault.put("sldImg", 11);
        NvPrHandler.phIdsDefault.put("pic", 19);
        (NvPrHandler.phIdsSlideBody = new HashMap<String, Integer>()).put("title", 13);
        NvPrHandler.phIdsSlideBody.put("body", 12);
        NvPrHandler.phIdsSlideBody.put("ctrTitle", 15);
        NvPrHandler.phIdsSlideBody.put("subTitle", 16);
        NvPrHandler.phIdsSlideBody.put("dt", 7);
        NvPrHandler.phIdsSlideBody.put("sldNum", 8);
        NvPrHandler.phIdsSlideBody.put("ftr", 9);
        NvPrHandler.phIdsSlideBody.put("hdr", 10);
        NvPrHandler.phIdsSlideBody.put("obj", 19);
        NvPrHandler.phIdsSlideBody.put("chart", 23);
        NvPrHandler.phIdsSlideBody.put("tbl", 21);
        NvPrHandler.phIdsSlideBody.put("clipArt", 22);
        NvPrHandler.phIdsSlideBody.put("dgm", 20);
        NvPrHandler.phIdsSlideBody.put("media", 24);
        NvPrHandler.phIdsSlideBody.put("sldImg", 11);
        NvPrHandler.phIdsSlideBody.put("pic", 19);
        (NvPrHandler.phIdsLayout = new HashMap<String, Integer>()).put("title", 1);
        NvPrHandler.phIdsLayout.put("body", 2);
        NvPrHandler.phIdsLayout.put("ctrTitle", 3);
        NvPrHandler.phIdsLayout.put("subTitle", 4);
        NvPrHandler.phIdsLayout.put("dt", 7);
        NvPrHandler.phIdsLayout.put("sldNum", 8);
        NvPrHandler.phIdsLayout.put("ftr", 9);
        NvPrHandler.phIdsLayout.put("hdr", 10);
        NvPrHandler.phIdsLayout.put("obj", 19);
        NvPrHandler.phIdsLayout.put("chart", 23);
        NvPrHandler.phIdsLayout.put("tbl", 21);
        NvPrHandler.phIdsLayout.put("clipArt", 22);
        NvPrHandler.phIdsLayout.put("dgm", 20);
        NvPrHandler.phIdsLayout.put("media", 24);
        NvPrHandler.phIdsLayout.put("sldImg", 11);
        NvPrHandler.phIdsLayout.put("pic", 19);
    }

    public NvPrHandler(final ShapeInfo slideContext) {
        super(null);
        this.slideContext = slideContext;
        // Registered under key -1; extLst children go to a MediaExtParser that writes to the same
        // ShapeInfo.
        final HashMap<String, MappedElementHandler> parsers = new HashMap<String, MappedElementHandler>();
        parsers.put("extLst", new MediaExtParser(slideContext));
        this.childParsers.put(-1, parsers);
    }
    
    @Override
    public void startElement(final BaseOoxmlHandler parseContext, final String qName, final Attributes attrs) {
        // selects the placeholder id table: 0 layout, 1 default, 2 slide body
        int mode = 1;
        if (this.getLocalName(qName, parseContext).equals("ph")) {
            final String phType = this.getAttribute(attrs, "type", parseContext);
            final String ph_idx = this.getAttribute(attrs, "idx", parseContext);
            final String phSize = this.getAttribute(attrs, "sz", parseContext);
            // Slide kind is tested first, so a slide reporting both kinds uses the layout table,
            // and one reporting neither keeps the default table.
            if (this.slideContext.getSlide().isSlideKind()) {
                mode = 0;
            }
            else if (this.slideContext.getSlide().isMasterKind()) {
                mode = 2;
            }

            // Stays -1 when both type and sz are absent; with only sz the placeholder counts as
            // body, for example 12 on a master-kind slide.
            int phId = -1;
            if (phType != null)
                phId = lookupPlaceholderId(phType, mode);
            else {
                if (phSize != null) {
                    phId = lookupPlaceholderId("body", mode);
                }
            }

            // A missing or non-numeric idx stays -1 and the error is only printed. Example: type
            // title with idx 3 on a slide-kind slide reaches setCrop as 1 and 3.
            int phIdx = -1;
            if (ph_idx != null)
                try {
                    phIdx = Integer.parseInt(ph_idx);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            this.slideContext.setCrop(phId, phIdx);
        }
        else {
            final String name = this.removePrefix(qName, parseContext.getNamespacePrefix(-1000));
            if ("wavAudioFile".equals(name)) {
                final String fileName = this.getAttribute(attrs, "embed", -200, parseContext);
                final String mediaName = this.getAttribute(attrs, "name", parseContext);

                // Without an embed id or PartRels the method returns at once, which also skips the
                // super.startElement call at its end.
                if (fileName == null) {
                    return;
                }
                final SlideContext context = (SlideContext)parseContext.getDocumentContext();
                final PartRels partRels = context.getPartRels();
                if (partRels == null) {
                    return;
                }
                final String targetURI = partRels.getTarget(fileName);
                final int addPicture = context.addPicture(targetURI, mediaName);
                final ParseState parseState = new ParseState();
                parseState.start = addPicture;

                // A result of -1 stores nothing; any other index becomes the start of the new
                // ParseState.
                if (addPicture != -1) {
                    this.slideContext.setFrame(parseState);
                }
            }
            else if ("audioFile".equals(name)) {
                final String audioLink = this.getAttribute(attrs, "link", -200, parseContext);
                // addAudioFile returns false for a null link, absent PartRels or an addPicture
                // result of -1, and any of these passes true to setHidden.
                final boolean audioAdded = addAudioFile(parseContext, audioLink, this.slideContext);
                this.slideContext.setHidden(!audioAdded);
            }
            else if ("videoFile".equals(name)) {
                final String videoLink = this.getAttribute(attrs, "link", -200, parseContext);
                final boolean videoAdded = addMediaLink(parseContext, videoLink, this.slideContext);
                // Only the ph branch changes mode, so it is 1 here and setLocked gets true exactly
                // when addMediaLink returned false.
                this.slideContext.setLocked(!videoAdded && mode != 0);
            }
        }
        // Runs after the local handling for ph and media elements alike, so children such as
        // extLst are still dispatched.
        super.startElement(parseContext, qName, attrs);
    }
    
    /**
     * Returns false and sets nothing for a null id, absent PartRels or a target ending in NULL. A
     * TargetMode equal to external in any letter case stores the target string as name; otherwise
     * getMediaIndex turns the target into the stored end index.
     */
    public static boolean addMediaLink(final BaseOoxmlHandler parseContext, final String linkId, final ShapeInfo shapeInfo) {
        if (linkId == null) {
            return false;
        }
        final SlideContext slideContext = (SlideContext)parseContext.getDocumentContext();
        final PartRels partRels = slideContext.getPartRels();
        if (partRels == null) {
            return false;
        }
        final String TargetMode = partRels.getTargetMode(linkId);
        final String targetURI = partRels.getTarget(linkId);
        if (targetURI.endsWith("NULL")) {
            return false;
        }
        final ParseState parseState = new ParseState();
        if (TargetMode != null) {
            parseState.flag = "external".equals(TargetMode.toLowerCase());
        }
        if (!parseState.flag) {
            final int index = slideContext.getMediaIndex(targetURI);
            parseState.end = index;
            shapeInfo.setFrame(parseState);
        }
        else {
            parseState.name = targetURI;
            shapeInfo.setFrame(parseState);
        }
        return true;
    }
    
    /**
     * Adds the embedded target through addPicture under the shape's alias, or media.wav when the
     * alias is null, and on success stores the index as the start of a new ParseState.
     */
    public static boolean addAudioFile(final BaseOoxmlHandler parseContext, final String embedId, final ShapeInfo shapeInfo) {
        if (embedId == null) {
            return false;
        }
        final SlideContext slideContext = (SlideContext)parseContext.getDocumentContext();
        final PartRels partRels = slideContext.getPartRels();
        if (partRels == null) {
            return false;
        }
        final String targetURI = partRels.getTarget(embedId);
        final String alias = shapeInfo.getAlias();
        final int addPicture = slideContext.addPicture(targetURI, (alias == null) ? "media.wav" : alias);
        if (addPicture == -1) {
            return false;
        }
        final ParseState parseState = new ParseState();
        parseState.start = addPicture;
        shapeInfo.setFrame(parseState);
        return true;
    }
}
