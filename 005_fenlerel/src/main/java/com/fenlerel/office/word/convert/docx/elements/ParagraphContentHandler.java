/*
 * Parses the children of a p element into the target model of a DocxWriterContext.
 * ParagraphStartHandler takes the first child and handles an optional pPr, then switches dispatch
 * to ContentChildHandler for every later child. Runs, math, bookmarks, comment ranges, simple
 * fields and hyperlinks each go to their own handlers. Wrappers such as ins, del or sdt only push
 * end handlers, so their children are read as ordinary content. Properties from pPr arrive through
 * applyProperties and are applied at endElement, along with an alignment taken from math
 * justification in paragraphs that have math but no run.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementEndHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ElementStartHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.ooxml.math.MathElementHandler;
import com.fenlerel.office.ooxml.math.OMathHandler;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.OMath;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class ParagraphContentHandler extends MappedElementHandler implements MathContainerListener, ParagraphPropertiesHandler.ParagraphPropertiesListener
{
    /**
     * These end handlers for wrapper elements are built once in the constructor and reused for
     * every paragraph this instance parses.
     */
    protected ElementEndHandler insElementHandler;
    protected ElementEndHandler delElementHandler;
    protected ElementEndHandler moveToElementHandler;
    protected ElementEndHandler smartTagHandler;
    protected ElementEndHandler customXmlHandler;
    protected ElementEndHandler sdtContentHandler;
    protected ElementEndHandler sdtHandler;
    protected ElementEndHandler fieldEndHandler;
    protected ElementStartHandler sdtStartHandler;
    protected ContentChildHandler contentHandler;
    protected ParagraphPropertiesHandler paragraphHandler;
    protected HyperlinkEndHandler hyperlinkEndHandler;
    protected RunParser runHandler;
    protected MathElementHandler oMathHandler;
    protected OMathHandler oMathParaHandler;
    protected SpanProperties spanProperties;
    protected SectionProperties sectionProperties;
    /**
     * The converter is held weakly, as are the owner references in the nested handlers; every use
     * calls get() and relies on the referent still being reachable.
     */
    protected WeakReference<DocxWriterContext> converter;
    /**
     * Only an r child clears this flag, so it stays true for a paragraph made only of math,
     * bookmarks or fields, and that is what lets endElement apply math justification.
     */
    protected boolean atParagraphStart = true;
    /**
     * The value -1 means setContainer has not run for this paragraph; setContainer sets it to 0 or
     * to the math PARA_JC value.
     */
    protected int mathJustification = -1;
    /**
     * This holds the properties from pPr, or null; endElement creates an object here when it must
     * store an alignment and none came from pPr.
     */
    protected ParagraphProperties paragraphProperties = null;

    public ParagraphContentHandler(DocxWriterContext converter )
    {
        super( "p" );

        this.converter = new WeakReference<DocxWriterContext>( converter );
        insElementHandler = new PassThroughEndHandler( this, "ins" );
        delElementHandler = new PassThroughEndHandler( this, "del" );
        moveToElementHandler = new PassThroughEndHandler( this, "moveTo" );
        smartTagHandler = new PassThroughEndHandler( this, "smartTag" );
        customXmlHandler = new PassThroughEndHandler( this, "customXml" );
        sdtContentHandler = new ScopeEndHandler( this, "sdtContent" );
        sdtHandler = new ScopeEndHandler( this, "sdt" );
        fieldEndHandler = new FieldEndHandler( this );
        sdtStartHandler = new SdtContentStartHandler( this );
        contentHandler = new ContentChildHandler(this);
        hyperlinkEndHandler = new HyperlinkEndHandler(this);
        // The run and math handlers are shared across paragraphs, while handleBookmark creates a
        // new bookmark or comment-range handler for each element.
        runHandler = new RunParser(converter);
        oMathHandler = new MathElementHandler( "oMath", this, converter );
        oMathParaHandler = new OMathHandler( this, converter );
    }

    @Override
    public void beginElement( String namespaceURI, Attributes attributes, final BaseOoxmlHandler context )
    {
        // Resets all per-paragraph state so that one instance can parse paragraph after paragraph.
        // Setting startHandler back to ParagraphStartHandler means only the first child can be
        // taken as pPr.
        super.beginElement( namespaceURI, attributes, context );
        paragraphHandler = null;
        startHandler = new ParagraphStartHandler( this );
        spanProperties = null;
        sectionProperties = null;
        atParagraphStart = true;
        mathJustification = -1;
        paragraphProperties = null;
    }

    boolean handleContentChild( BaseOoxmlHandler context, String namespaceURI, Attributes attributes )
    {
        // Paragraph children are tried first, then bookmarks and comment ranges; if both return
        // false, ContentChildHandler falls back to handleField.
        return handleParagraphChild( context, namespaceURI, attributes ) || handleBookmark( context, namespaceURI, attributes );
    }

    public boolean handleParagraphChild( BaseOoxmlHandler context, String namespaceURI, Attributes attributes )
    {
        String localname = getLocalName(namespaceURI, context);

        // Only r clears atParagraphStart. The wrappers below push an end handler but leave the
        // start handler alone, so their children are dispatched as if they sat directly in the
        // paragraph.
        if( localname.compareTo( "r" ) == 0 )
        {
            startChild(runHandler, context, namespaceURI, attributes);
            atParagraphStart = false;
        }
        else if( localname.compareTo( "ins" ) == 0 )
            pushEndHandler(insElementHandler);
        else if( localname.compareTo( "del" ) == 0 )
            pushEndHandler(delElementHandler);
        else if( localname.compareTo( "moveTo" ) == 0 )
            pushEndHandler(moveToElementHandler);
        else if( localname.compareTo( "smartTag" ) == 0 )
            pushEndHandler(smartTagHandler);
        else if( localname.compareTo( "customXml" ) == 0 )
            pushEndHandler(customXmlHandler);
        else if( localname.compareTo( "sdt" ) == 0 )
        {
            // sdt also replaces the start handler, so its children go through
            // SdtContentStartHandler, which accepts only sdtContent.
            pushEndHandler(sdtHandler);
            pushStartHandler(sdtStartHandler);
        }
        else
        {
            // A name not matched above is checked again against the namespace the context returns
            // for id -9, where oMath and oMathPara are matched; anything else returns false.
            final String mathLocalName = localName(namespaceURI, context.getNamespace( -9 ));
            if( mathLocalName.compareTo( "oMath" ) == 0 )
                startChild(oMathHandler, context, namespaceURI, attributes);
            else if (mathLocalName.compareTo("oMathPara") == 0)
                startChild(oMathParaHandler, context, namespaceURI, attributes);
            else
                return false;
        }

        return true;
    }

    boolean handleBookmark(BaseOoxmlHandler context, String namespaceURI, Attributes attributes)
    {
        String localname = getLocalName(namespaceURI, context);
        // Each recognised element gets a new handler built from the converter's current referent.
        ElementHandler eh = null;

        if( localname.compareTo( "bookmarkStart" ) == 0 )
            eh = new BookmarkStartHandler( converter.get() );
        else if( localname.compareTo( "bookmarkEnd" ) == 0 )
            eh = new BookmarkEndHandler( converter.get() );
        else if( localname.compareTo( "commentRangeStart" ) == 0 )
            eh = new CommentRangeStartHandler( converter.get() );
        else if( localname.compareTo( "commentRangeEnd" ) == 0 )
            eh = new CommentRangeEndHandler( converter.get() );
        else
            return false;

        startChild(eh, context, namespaceURI, attributes);
        return true;
    }

    void handleField(BaseOoxmlHandler context, String namespaceURI, Attributes attributes)
    {
        String localname = getLocalName(namespaceURI, context);

        // A simple field ends the current text box, starts a paragraph style from its instr
        // attribute when that attribute is present, and begins a hyperlink. When fldSimple closes,
        // FieldEndHandler reverses the text box step with beginTextBox.
        if( localname.compareTo( "fldSimple" ) == 0 )
        {
            String instr = getAttributeValue(attributes, "instr", context);

            converter.get().endTextBox();

            if( instr != null )
                converter.get().startParagraphStyle( instr );

            converter.get().beginHyperlink();
            pushEndHandler(fieldEndHandler);
        }
        else if( localname.compareTo( "hyperlink" ) == 0 )
        {
            handleHyperlink( context, namespaceURI, attributes );
        }
        else
            context.skipElement();
    }

    @Override
    public void endElement(BaseOoxmlHandler context)
    {
        // This applies only when setContainer has run and no r was seen. For example, PARA_JC 3
        // maps to 2 and PARA_JC 2 maps to 0, while a missing PARA_JC leaves 0, which falls to the
        // default case and gives 1.
        if (atParagraphStart && (mathJustification != -1))
        {
            int justification;

            // Translate the math justification into a paragraph alignment
            switch (mathJustification)
            {
                case 2:
                    justification = 0;
                    break;
                case 3:
                    justification = 2;
                    break;
                default:
                    justification = 1;
                    break;
            }

            // Without a pPr child there is no properties object yet, so one is created and
            // registered with the target model before the alignment is stored in it.
            if (paragraphProperties == null)
            {
                paragraphProperties = new ParagraphProperties();
                converter.get().getTargetModel().setParagraphProperties(paragraphProperties);
            }

            // Key 208 is the key that setJustification in ParagraphPropertiesHandler writes from
            // jc, so this replaces any jc value.
            paragraphProperties.putProperty(208, IntProperty.create(justification));
        }

        // This runs for every paragraph. spanProperties and sectionProperties are null when pPr
        // had no rPr or sectPr, or when there was no pPr at all.
        converter.get().applySpanProperties( spanProperties, sectionProperties );
    }

    @Override
    public void applyProperties(ParagraphProperties pP, SpanProperties spanProps, SectionProperties secP)
    {
        // ParagraphPropertiesHandler calls this when pPr ends. The paragraph properties are
        // registered with the target model at once, before any later child is parsed, while the
        // span and section properties wait for endElement.
        paragraphProperties = pP;
        converter.get().getTargetModel().setParagraphProperties(pP);
        spanProperties = spanProps;
        sectionProperties = secP;
    }

    void handleHyperlink( BaseOoxmlHandler context, String namespaceURI, Attributes attributes )
    {
        // The end handler is pushed first so that HyperlinkEndHandler can pop it when the
        // hyperlink closes and then call endHyperlink.
        pushEndHandler(hyperlinkEndHandler);

        // The relationship id is read by qualified name, using the prefix of the namespace for id
        // -200; either value is null when its attribute is absent.
        String relationID = attributes.getValue( context.getNamespace( -200 ).getPrefix() + "id" );
        String anchor = getAttributeValue(attributes, "anchor", context);

        converter.get().addRelationship(relationID, anchor);
    }

    static class ParagraphStartHandler implements ElementStartHandler
    {
        WeakReference<ParagraphContentHandler> owner;

        public ParagraphStartHandler( ParagraphContentHandler owner )
        {
            this.owner = new WeakReference<ParagraphContentHandler>( owner );
        }

        @Override
        public void onElementStart(BaseOoxmlHandler context, String namespaceURI, Attributes attributes)
        {
            ParagraphContentHandler o = owner.get();
            // Dispatch switches to ContentChildHandler before anything else, so a pPr that appears
            // after the first child is not treated as properties.
            o.startHandler = o.contentHandler;

            if( o.getLocalName(namespaceURI, context).compareTo( "pPr" ) == 0 )
            {
                // beginElement clears paragraphHandler, so this holds for the first pPr of each
                // paragraph.
                assert( o.paragraphHandler == null );
                o.paragraphHandler = new ParagraphPropertiesHandler( o, o.converter.get() );
                o.startChild(o.paragraphHandler, context, namespaceURI, attributes);
            }
            else
            {
                // A first child that is not pPr is forwarded to the content handler just
                // installed, so it is still processed.
                o.startHandler.onElementStart(context, namespaceURI, attributes);
            }
        }
    }

    static class ContentChildHandler implements ElementStartHandler
    {
        WeakReference<ParagraphContentHandler> owner;

        public ContentChildHandler(ParagraphContentHandler owner)
        {
            this.owner = new WeakReference<ParagraphContentHandler>( owner );
        }

        @Override
        public void onElementStart(BaseOoxmlHandler context, String namespaceURI, Attributes attributes)
        {
            // A child recognised by neither handleContentChild nor handleField ends in
            // context.skipElement inside handleField.
            if( !owner.get().handleContentChild( context, namespaceURI, attributes ) )
                owner.get().handleField( context, namespaceURI, attributes );
        }
    }

    static class FieldEndHandler implements ElementEndHandler
    {
        WeakReference<ParagraphContentHandler> owner;

        public FieldEndHandler( ParagraphContentHandler owner )
        {
            this.owner = new WeakReference<ParagraphContentHandler>( owner );
        }

        public void onElementEnd(BaseOoxmlHandler context, String namespaceURI)
        {
            ParagraphContentHandler o = owner.get();

            // The closing element must be the fldSimple this handler was pushed for; any other
            // element raises OOXMLException.
            if( o.getLocalName(namespaceURI, context).compareTo( "fldSimple" ) != 0 )
                throw new OOXMLException();

            // Restores the end handler that was active before fldSimple, then reopens the text box
            // that was closed when the field began.
            o.endHandler = o.endHandlerStack.pop();
            o.converter.get().beginTextBox();
        }
    }
    
    static class SdtContentStartHandler implements ElementStartHandler
    {
        WeakReference<ParagraphContentHandler> owner;

        public SdtContentStartHandler( ParagraphContentHandler owner )
        {
            this.owner = new WeakReference<ParagraphContentHandler>( owner );
        }

        @Override
        public void onElementStart(BaseOoxmlHandler context, String namespaceURI, Attributes attributes)
        {
            ParagraphContentHandler o = owner.get();

            // Only sdtContent is parsed and other sdt children are skipped. sdtContent gets a
            // ScopeEndHandler, and its own children get the normal content dispatch.
            if( o.getLocalName(namespaceURI, context).compareTo( "sdtContent" ) == 0 )
            {
                o.pushEndHandler(o.sdtContentHandler);
                o.pushStartHandler(o.contentHandler);
            }
            else
                context.skipElement();
        }
    }

    static class HyperlinkEndHandler implements ElementEndHandler
    {
        WeakReference<ParagraphContentHandler> owner;

        public HyperlinkEndHandler( ParagraphContentHandler owner )
        {
            this.owner = new WeakReference<ParagraphContentHandler>( owner );
        }

        public void onElementEnd(BaseOoxmlHandler context, String namespaceURI)
        {
            ParagraphContentHandler o = owner.get();

            // The check is the same as in FieldEndHandler: a closing element other than hyperlink
            // raises OOXMLException.
            if( o.getLocalName(namespaceURI, context).compareTo( "hyperlink" ) != 0 )
                throw new OOXMLException();

            // Pops back to the previous end handler before ending the hyperlink in the converter.
            o.endHandler = o.endHandlerStack.pop();
            o.converter.get().endHyperlink();
        }
    }

    @Override
    public void setContainer(HorizontalMathContainer mathContainer, String paragraphText)
    {
        assert( mathContainer instanceof OMath );

        // The math object is registered with the converter, and the id that addMath returns is
        // stored on a new SpanProperties under MATH_ID.
        SpanProperties sp = new SpanProperties();
        int textEffect = converter.get().addMath( mathContainer);
        sp.putProperty( SpanProperties.MATH_ID, IntProperty.create(textEffect) );
        // Setting 0 marks the paragraph as holding math; when PARA_JC is absent, endElement maps
        // this 0 to the default alignment 1.
        mathJustification = 0;

        IntProperty mathJustificationProperty = (IntProperty) mathContainer.getProperties().getProperty( MathProperties.PARA_JC );
        if (mathJustificationProperty != null) {
            mathJustification = mathJustificationProperty.getValue();
        }

        // One marker character stands in the text for the math object. Its span properties carry
        // the math id, and ending the run keeps the marker in a run of its own.
        converter.get().getTargetModel().appendText( "\ue00d" );
        converter.get().getTargetModel().setSpanProperties( sp );

        converter.get().getTargetModel().endRun();
    }
}
