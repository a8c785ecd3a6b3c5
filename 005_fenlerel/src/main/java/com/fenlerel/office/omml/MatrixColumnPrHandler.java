/*
 * Collects the properties of one matrix column from an mc element and delivers them as a
 * MatrixColumnProperties object when the element ends. The mcPr child is parsed by an McPrParser,
 * which reports the column count and justification through setCount and setColumnJc.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.math.MatrixColumnProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class MatrixColumnPrHandler
    extends MappedElementHandler
    implements McPrParser.Listener {

    public interface MatrixColumnTarget {

        public void setColumnProperties(MatrixColumnProperties mcp);

    }

    protected WeakReference<MatrixColumnTarget> targetRef;
    protected WeakReference<DocxContext> docRef;

    protected McPrParser mcPrParser;

    protected int count;
    protected int columnJc;

    public MatrixColumnPrHandler(MatrixColumnTarget mcPrTarget,
                                                DocxContext doc) {
        super("mc");

        targetRef = new WeakReference<MatrixColumnTarget>(mcPrTarget);
        docRef = new WeakReference<DocxContext>(doc);

        mcPrParser = new McPrParser(this, doc);
    }

    public void parseChild(BaseOoxmlHandler ctx, String qName,
                           Attributes atts) {
        String local = localName(qName, ctx.getNamespace(-9));
        // mcPr is the only child expected; anything else is skipped apart from the assertion.
        if (local.compareTo("mcPr") == 0)
            delegateTo(mcPrParser, ctx, qName, atts);
        else
            assert false;
    }

    @Override
    public void beginElement(String qName, Attributes atts, BaseOoxmlHandler ctx) {
        super.beginElement(qName, atts, ctx);
        // Defaults of 1 apply whenever mcPr omits a setting. Resetting here also keeps values from
        // a previous mc out of this one.
        columnJc = 1;
        count = 1;
    }

    @Override
    protected void endElement(BaseOoxmlHandler ctx) {
        super.endElement(ctx);
        // With no mcPr at all, the target receives MatrixColumnProperties(1, 1).
        targetRef.get().setColumnProperties(
                        new MatrixColumnProperties(count, columnJc));
    }

    // McPrParser.Listener implementation

    @Override
    public void setCount(int val) {
        count = val;
    }

    @Override
    public void setColumnJc(int val) {
        columnJc = val;
    }

}
