/*
 * Writes a slide master on top of the common slide output. writeCommonData runs the base writing,
 * then clrMap, sldLayoutIdLst and txStyles, in the order the sldMaster schema expects. Layouts
 * come from the exporter's findSlidesUsing and getLayoutName. Each written layout adds a
 * relationship to masterRels and takes a fresh id from nextId(), so the relationships part and the
 * ids fill up while the master is written. writeColorMap is static so that NotesMasterWriter can
 * share it.
 */
package com.fenlerel.office.powerpoint.save.pptx.background;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.save.pptx.PptxExporter;
import com.fenlerel.office.powerpoint.save.pptx.rels.PptxSubDocumentRels;

import java.io.IOException;

import org.apache.poi.hslf.b.aj;
import org.apache.poi.hslf.b.p;
import org.apache.poi.hslf.record.TxMasterStyleAtom;

/**
 * Writes a sldMaster part: the common slide data, the color map, the layouts that use this master
 * (each related from the master's relationships) and the text styles of titles, bodies and other
 * text.
 */
public class MasterWriter extends CommonSlideWriter {
    /**
     * The scheme colors of the theme, in the order the color map names them.
     */
    static final String[] COLOR_MAP = {
        "bg1", "lt1", "tx1", "dk1", "bg2", "lt2", "tx2", "dk2",
        "accent1", "accent1", "accent2", "accent2", "accent3", "accent3", "accent4", "accent4",
        "accent5", "accent5", "accent6", "accent6", "hlink", "hlink", "folHlink", "folHlink"
    };

    private PptxSubDocumentRels masterRels;

    public MasterWriter(PptxExporter exporter, aj master, PptxSubDocumentRels masterRels) {
        super("sldMaster".getBytes(), exporter, master);
        this.masterRels = masterRels;
    }

    /**
     * Reads COLOR_MAP as name/value pairs: i=0 writes bg1="lt1", and i=8 writes accent1="accent1".
     * The 24 entries give 12 attributes, so the array length must stay even.
     */
    static void writeColorMap(XmlWriter xml, byte[] tagName) throws IOException {
        // The start tag is left open for the attributes, and writeEmptyTagEnd closes it as an
        // empty element.
        xml.writeOpenTagName(tagName);
        for (int i = 0; i < COLOR_MAP.length; i += 2) {
            xml.writeStringAttr(COLOR_MAP[i].getBytes(), COLOR_MAP[i + 1]);
        }
        xml.writeEmptyTagEnd();
    }

    private void writeLayoutIds(XmlWriter xml) throws IOException {
        xml.writeStartTag("sldLayoutIdLst".getBytes());
        for (p layout : presentation.findSlidesUsing((p) slide)) {
            String layoutName = presentation.getLayoutName(layout);
            // A layout with no name is skipped entirely: it gets no relationship and no id.
            if (layoutName == null) {
                continue;
            }
            // The target is resolved one folder above the master part.
            XMLRelationship rel = masterRels.addRelationship("../" + layoutName,
                    "officeDocument/2006/relationships/slideLayout");
            xml.writeOpenTagName("sldLayoutId".getBytes());
            // Ids come from the exporter's shared counter, so each layout entry gets the next
            // unused value.
            xml.writeStringAttr("id".getBytes(), Long.toString(presentation.nextId()));
            // The r:id points at the relationship created just above, which links this entry to
            // its layout part.
            xml.writeAttribute("r".getBytes(), "id".getBytes(), rel._Id.getBytes());
            xml.writeEmptyTagEnd();
        }
        xml.writeClosingTag("sldLayoutIdLst".getBytes());
    }

    private void writeTextStyles(XmlWriter xml) throws IOException {
        TxMasterStyleAtom[] styles = ((aj) slide).aKB();
        xml.writeStartTag("txStyles".getBytes());
        // text types: 0 title, 1 body, 4 other
        int[] types = {0, 1, 4};
        String[] names = {"titleStyle", "bodyStyle", "otherStyle"};
        for (int i = 0; i < types.length; i++) {
            // A null array or a type past its end skips that style. A length of 2, for example,
            // writes titleStyle and bodyStyle but no otherStyle.
            TxMasterStyleAtom style = (styles != null && types[i] < styles.length) ? styles[types[i]] : null;
            if (style != null) {
                presentation.writeListStyles(xml, names[i].getBytes(), style, slide, types[i]);
            }
        }
        xml.writeClosingTag("txStyles".getBytes());
    }

    @Override
    public void writeCommonData(XmlWriter xml) throws OOXMLCanceledException, IOException {
        super.writeCommonData(xml);
        writeColorMap(xml, "clrMap".getBytes());
        writeLayoutIds(xml);
        writeTextStyles(xml);
    }
}
