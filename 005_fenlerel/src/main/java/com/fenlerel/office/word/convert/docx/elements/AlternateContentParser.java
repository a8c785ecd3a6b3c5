package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

// Only the Fallback child is parsed; all other children are skipped.

public class AlternateContentParser extends MappedElementHandler {

    protected WeakReference<DocxContext> docContext;
    protected WeakReference<RunListener> runBuilder;

    /**
     * This class parses the AlternateContent element.  The argument should be the listener
     * for the parent run element.
     *
     * @param _runBuilder
     */
    public AlternateContentParser(RunListener _runBuilder,
            DocxContext _docContext) {
        // The element and its children are named in namespace -8, not the namespace the other
        // parsers here use.
        super(-8, "AlternateContent");

        assert (_docContext != null);
        docContext = new WeakReference<DocxContext>(_docContext);

        assert (_runBuilder != null);
        runBuilder = new WeakReference<RunListener>(_runBuilder);
    }

    public void startChildElement(BaseOoxmlHandler context, String uri,
            Attributes atts) {
        // Child names are matched in the same namespace -8 given to the superclass.
        String name = getLocalNameInNamespace(uri,
                context.getNamespace(-8));

        if (name.compareTo("Fallback") == 0) {
            // Fallback content gets the parent run's listener and the document context.
            startChildHandler(new FallbackElement(
                    runBuilder.get(), docContext.get()),
                    context, uri, atts);
        } else {
            context.skipElement();
            return;
        }
    }

}
