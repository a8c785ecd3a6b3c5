/*
 * Collects the children of a pPr element into a fresh ParagraphProperties keyed by integer ids. It
 * also keeps the SpanProperties from an rPr child and the SectionProperties from a sectPr child.
 * initChildren maps each child element to a parser or value handler that calls back into one of
 * the listener methods this class implements, or into a nested class that writes through its
 * owner. beginElement must run before any callback, because it creates the object they write into.
 * endElement hands all three results to the ParagraphPropertiesListener.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.properties.StringProperty2;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.convert.docx.values.BooleanValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.values.StringValueHandler;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.TabsProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class ParagraphPropertiesHandler extends MappedElementHandler implements JustificationHandler.JustificationListener, CellMergeHandler.CellMergeListener, RunPropertiesParser.PropertiesListener, SectionPropertiesParser.SectionSink, ShadingParser.ShadingSink, SpacingHandler.SpacingListener, TabsHandler.TabsListener, BorderHandler.BorderListener, IndentHandler.IndentListener
{
    public interface ParagraphPropertiesListener
    {
        void applyProperties( ParagraphProperties pP, SpanProperties spanProps, SectionProperties secP );
    }

    /**
     * paragraphProperties is replaced in every beginElement; the span and section properties stay
     * null unless rPr or sectPr appears.
     */
    protected ParagraphProperties paragraphProperties;
    protected SpanProperties spanProperties;
    protected SectionProperties sectionProperties;
    protected WeakReference< ParagraphPropertiesListener > listener;
    protected WeakReference<DocxIdResolver> converter;

    /**
     * This constructor leaves childElements unfilled; the two pPr constructors below fill it
     * through initChildren.
     */
    public ParagraphPropertiesHandler(String localname, ParagraphPropertiesListener callback, DocxIdResolver cc )
    {
        super( localname );
        assert( cc != null );

        listener = new WeakReference< ParagraphPropertiesListener >( callback );
        converter = new WeakReference<DocxIdResolver>( cc );
    }

    public ParagraphPropertiesHandler(ParagraphPropertiesListener callback, DocxIdResolver cc, CellMergeHandler.CellMergeListener nl )
    {
        this( "pPr", callback, cc );
        // numPr callbacks go to the given listener rather than to this handler, so mergeCells
        // below is not used for them.
        initChildren( nl );
    }

    public ParagraphPropertiesHandler(ParagraphPropertiesListener callback, DocxIdResolver cc )
    {
        this( "pPr", callback, cc );
        // With this constructor the handler itself receives numPr callbacks through mergeCells.
        initChildren( this );
    }

    /**
     * The converter must already be set, as the delegated constructor ensures, because the pBdr,
     * shd, rPr and sectPr handlers are built from converter.get() here.
     */
    protected void initChildren( CellMergeHandler.CellMergeListener nl )
    {
        childElements = new ElementRule[]
            {
             new ElementRule( "pStyle", new StringValueHandler( "pStyle", new StyleHandler( this ) ) ),
             new ElementRule( "keepNext", new BooleanValueHandler( "keepNext", new KeepNextHandler( this ) ) ),
             new ElementRule( "keepLines", new BooleanValueHandler( "keepLines", new KeepLinesHandler( this ) ) ),
             new ElementRule( "pageBreakBefore", new BooleanValueHandler( "pageBreakBefore", new PageBreakBeforeHandler( this ) ) ),
             new ElementRule( "numPr", new CellMergeHandler( nl ) ),
             new ElementRule("pBdr", new BorderPropertiesHandler(this, converter.get().getHost())),
             new ElementRule( "shd", new ShadingParser( this, converter.get().getHost() ) ),
             new ElementRule( "tabs", new TabsHandler( this ) ),
             new ElementRule( "bidi", new BooleanValueHandler( "bidi", new BidiHandler( this ) ) ),
             new ElementRule( "snapToGrid", new BooleanValueHandler( "snapToGrid", new SnapToGridHandler( this ) ) ),
             new ElementRule( "spacing", new SpacingHandler( this ) ),
             new ElementRule( "ind", new IndentHandler( this ) ),
             new ElementRule( "contextualSpacing", new BooleanValueHandler( "contextualSpacing", new ContextualSpacingHandler( this ) ) ),
             new ElementRule( "jc", new JustificationHandler( this ) ),
             new ElementRule("rPr", new RunPropertiesParser(this, converter.get()) ),
             new ElementRule( "sectPr", new SectionPropertiesParser( converter.get(), this ) )
            };
    }

    @Override
    public void beginElement(String namespaceURI, Attributes attributes, BaseOoxmlHandler context )
    {
        // A new ParagraphProperties for each element lets one handler instance parse each pPr on
        // its own.
        super.beginElement( namespaceURI, attributes, context );
        paragraphProperties = new ParagraphProperties();
        spanProperties = null;
        sectionProperties = null;
    }

	@Override
	protected void endElement(BaseOoxmlHandler pc) 
	{
        // spanProperties and sectionProperties are passed as null when the element had no rPr or
        // sectPr.
        listener.get().applyProperties( paragraphProperties, spanProperties, sectionProperties );
    }

	@Override
	public void mergeCells( int ilvl, int numId )
    {
        // A level outside 0 to 8 is dropped, so ilvl 9 stores nothing. A negative numId is
        // ignored, and any other numId goes through converter.toTwips before it is stored under
        // key 209.
        if( ilvl >= 0 && ilvl < 9 )
            paragraphProperties.putProperty( 210, IntProperty.create( ilvl ) );
        if( numId >= 0 )
            paragraphProperties.putProperty( 209, IntProperty.create( converter.get().toTwips( numId ) ) );
    }

	@Override
	public void setSpacingBefore(IntProperty twips)
    {
        paragraphProperties.putProperty( 203, twips );
    }

	@Override
	public void setSpacingAfter(IntProperty twips)
    {
        paragraphProperties.putProperty( 204, twips );
    }

	@Override
	public void setLeft(IntProperty twips)
    {
        paragraphProperties.putProperty( 200, twips );
    }

	@Override
	public void setRight(IntProperty twips)
    {
        paragraphProperties.putProperty( 201, twips );
    }

	@Override
	public void setLineSpacing(IntProperty lines)
    {
        paragraphProperties.putProperty( 206, lines );
    }

	@Override
	public void setLineRule(IntProperty lineRule)
    {
        paragraphProperties.putProperty( 205, lineRule );
    }

	@Override
	public void setHanging(IntProperty twips)
    {
        // setHanging and setFirstLine share key 202, so when both are reported the value from the
        // later call remains.
        paragraphProperties.putProperty( 202, twips );
    }

    @Override
    public void setFirstLine(IntProperty twips)
    {
        paragraphProperties.putProperty( 202, twips );
    }

	@Override
	public void onSectionProperties( BaseOoxmlHandler context, SectionProperties props )
    {
        // Only the most recently reported section properties are kept.
        sectionProperties = props;
    }

	@Override
	public void setJustification(IntProperty justification)
    {
        // ParagraphContentHandler.endElement overwrites this value for a paragraph that holds math
        // but no run.
        paragraphProperties.putProperty( 208, justification );
    }

	@Override
	public void apply(SpanProperties properties)
    {
        // An rPr inside pPr is not merged into the paragraph properties; it is kept and passed on
        // in endElement.
        spanProperties = properties;
    }

	@Override
	public void setColor4( ColorProperty color )
    {
        // Shading from ShadingParser fills keys 211 to 213 through setColor4, setThemeFill and
        // setPattern.
        paragraphProperties.putProperty( 211, color );
    }

	@Override
	public void setThemeFill(ColorProperty color)
    {
        paragraphProperties.putProperty( 212, color );
    }

	@Override
	public void setPattern(IntProperty pattern)
    {
        paragraphProperties.putProperty( 213, pattern );
    }

	@Override
	public void addBorder( String side, BorderProperty border )
    {
        // The side names match the six ElementRule names in BorderPropertiesHandler and map to
        // keys 214 to 219; any other side string is ignored.
        if (side.compareTo("top") == 0)
            paragraphProperties.putProperty( 214, border );
        else if (side.compareTo("bottom") == 0)
            paragraphProperties.putProperty( 215, border );
        else if (side.compareTo("left") == 0)
            paragraphProperties.putProperty( 216, border );
        else if (side.compareTo("right") == 0)
            paragraphProperties.putProperty( 217, border );
        else if (side.compareTo("between") == 0)
            paragraphProperties.putProperty( 218, border );
        else if (side.compareTo("bar") == 0)
            paragraphProperties.putProperty( 219, border );
    }

	@Override
	public void setTabs(TabsProperty tabs)
    {
        paragraphProperties.putProperty( 221, tabs );
    }

    /**
     * Turns a pStyle value into a numeric id and stores it under key 0 of the owner's current
     * properties.
     */
    static class StyleHandler extends ScopedHandler< ParagraphPropertiesHandler > implements StringValueHandler.StringValueListener
    {
        public StyleHandler( ParagraphPropertiesHandler owner )
        {
            super( owner );
        }

        @Override
        public void onStringValue( StringProperty2 prop ) 
        {
            // A pStyle without a value raises OOXMLException.
            if( prop.isNull() )
                throw new OOXMLException();

            DocxIdResolver cc = owner.get().converter.get();
            // The lookup falls back from getStyleId to getNumIdByName with the same name, and then
            // to getNumIdByName("Normal"). If all three return -1, then -1 is stored.
            int styleId = cc.getStyleId( prop.getValue() );
            assert( styleId != -1 );

            if( styleId == -1 )
            {
                styleId = cc.getNumIdByName( prop.getValue() );
            }

            if( styleId == -1 )
            {
                styleId = cc.getNumIdByName( "Normal" );
            }

            IntProperty styleID = IntProperty.create(styleId);
            // Writes into the properties object that the owner's beginElement created for this
            // pPr.
            owner.get().paragraphProperties.putProperty( 0, styleID );
        }
    }

    /**
     * Every boolean child follows this pattern: the parsed flag becomes a BooleanProperty under
     * its own key, which for bidi is 220.
     */
    static class BidiHandler extends ScopedHandler<ParagraphPropertiesHandler> implements BooleanValueHandler.BooleanValueListener
    {
        public BidiHandler(ParagraphPropertiesHandler owner )
        {
            super( owner );
        }

        @Override
        public void onBooleanValue( final BooleanProperty2 prop )
        {
            final BooleanProperty isRtl = BooleanProperty.valueOf(prop.getValue());
            owner.get().paragraphProperties.putProperty( 220, isRtl );
        }
    }

    static class KeepNextHandler extends ScopedHandler<ParagraphPropertiesHandler> implements BooleanValueHandler.BooleanValueListener
    {
        public KeepNextHandler( ParagraphPropertiesHandler owner )
        {
            super( owner );
        }

        @Override
        public void onBooleanValue( final BooleanProperty2 prop )
        {
            final BooleanProperty keepNext = BooleanProperty.valueOf(prop.getValue());
            // keepNext, keepLines, pageBreakBefore, snapToGrid and contextualSpacing use keys 222,
            // 223, 224, 225 and 207 in the same way.
            owner.get().paragraphProperties.putProperty( 222, keepNext );
        }
    }

    static class KeepLinesHandler extends ScopedHandler<ParagraphPropertiesHandler> implements BooleanValueHandler.BooleanValueListener
    {
        public KeepLinesHandler( ParagraphPropertiesHandler owner )
        {
            super( owner );
        }

        @Override
        public void onBooleanValue( final BooleanProperty2 prop )
        {
            final BooleanProperty keepLines = BooleanProperty.valueOf(prop.getValue());
            owner.get().paragraphProperties.putProperty( 223, keepLines );
        }
    }

    static class PageBreakBeforeHandler extends ScopedHandler<ParagraphPropertiesHandler> implements BooleanValueHandler.BooleanValueListener
    {
        public PageBreakBeforeHandler( ParagraphPropertiesHandler owner )
        {
            super( owner );
        }

        @Override
        public void onBooleanValue( final BooleanProperty2 prop )
        {
            final BooleanProperty pageBreakBefore = BooleanProperty.valueOf(prop.getValue());
            owner.get().paragraphProperties.putProperty( 224, pageBreakBefore );
        }
    }

    static class SnapToGridHandler extends ScopedHandler<ParagraphPropertiesHandler> implements BooleanValueHandler.BooleanValueListener
    {
        public SnapToGridHandler( ParagraphPropertiesHandler owner )
        {
            super( owner );
        }

        @Override
        public void onBooleanValue( final BooleanProperty2 prop )
        {
            final BooleanProperty snapToGrid = BooleanProperty.valueOf(prop.getValue());
            owner.get().paragraphProperties.putProperty( 225, snapToGrid );
        }
    }

    static class ContextualSpacingHandler extends ScopedHandler<ParagraphPropertiesHandler> implements BooleanValueHandler.BooleanValueListener
    {
        public ContextualSpacingHandler( ParagraphPropertiesHandler owner )
        {
            super( owner );
        }

        @Override
        public void onBooleanValue( final BooleanProperty2 prop )
        {
            final BooleanProperty contextualSpacing = BooleanProperty.valueOf(prop.getValue());
            owner.get().paragraphProperties.putProperty( 207, contextualSpacing );
        }
    }
}
