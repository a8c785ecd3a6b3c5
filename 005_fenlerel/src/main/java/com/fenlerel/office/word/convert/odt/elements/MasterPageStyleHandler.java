/*
 * Builds an OdtNumericProperties record for each master-page element and gives it to the style
 * sheet when the element ends. startElement creates the record and registers the header and footer
 * child handlers, whose callbacks write into it. It then fills in the name and the page layout
 * looked up by page-layout-name. endElement adds the finished record with addMasterPage before the
 * base end processing.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.PageLayout;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtNumericProperties;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class MasterPageStyleHandler extends MappedElementHandler
{
	/**
	 * Recreated on each start; the callbacks read this field through the enclosing instance when
	 * they run, so they write into the current record.
	 */
	protected OdtNumericProperties layoutProperties;
	
	public MasterPageStyleHandler(String name)
	{
		super(name);
	}

	@Override
	public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
	{
		layoutProperties = new OdtNumericProperties();

		OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
		// Done before super.startElement, so the callbacks capture the writer of this document
		// before any child is parsed.
		registerHeaderFooterHandlers(writer);

		super.startElement(uri, atts, context);
				
		StyleSheet styleSheet = writer.getStateManager();
        
        String name = getAttribute(atts, "name", -200, context);
        
        if (name != null)
        {
        	layoutProperties.setName(name);
        }
        
        String pageStyle = getAttribute(atts, "page-layout-name", -200, context);

        if (pageStyle != null)
        {

            // The lookup result is stored as returned, with no null check.
            PageLayout layout = styleSheet.getPageLayout(pageStyle);
            layoutProperties.setPageLayout(layout);
        }
	}

	@Override
	protected void endElement(BaseOoxmlHandler context)
	{
		OdtDocumentWriter writer = (OdtDocumentWriter) context.getConsumer();
		// Added before super.endElement, after every header and footer child has written its value
		// into the record.
		writer.getStateManager().addMasterPage(layoutProperties);

		super.endElement(context);
	}

	/**
	 * All four handlers are CallbackElementHandlers named footer. footer and footer-left call
	 * writer.beginSpan before their children, then store writer.pushElement(null) as the left and
	 * top margin. header and header-left call writer.endSpan first, then store
	 * writer.pushSpan(null) as the right and bottom margin.
	 */
	protected void registerHeaderFooterHandlers(final OdtDocumentWriter writer)
	{
		HashMap elements = new HashMap();
		
		elements.put("footer", 
				new CallbackElementHandler("footer", 
						new CallbackElementHandler.Callback()
				{
					@Override
					public void beforeChildren()
					{
						writer.beginSpan();
					}
					
					@Override
					public void afterChildren()
					{
						layoutProperties.setLeftMargin(writer.pushElement(null));
					}
				}));
		
		elements.put("footer-left", 
				new CallbackElementHandler("footer", 
						new CallbackElementHandler.Callback()
				{
					@Override
					public void beforeChildren()
					{
						writer.beginSpan();
					}
					
					@Override
					public void afterChildren()
					{
						layoutProperties.setTopMargin(writer.pushElement(null));				
					}
				}));

		elements.put("header", 
				new CallbackElementHandler("footer", 
						new CallbackElementHandler.Callback()
				{
					@Override
					public void beforeChildren()
					{
						writer.endSpan();
					}
					
					@Override
					public void afterChildren()
					{
						layoutProperties.setRightMargin(writer.pushSpan(null));
					}
				}));

		elements.put("header-left", 
				new CallbackElementHandler("footer", 
						new CallbackElementHandler.Callback()
				{
					@Override
					public void beforeChildren()
					{
						writer.endSpan();
					}
					
					@Override
					public void afterChildren()
					{
						layoutProperties.setBottomMargin(writer.pushSpan(null));
					}
				}));		
		// All four handlers are registered under key -200, the same key MasterStylesHandler uses
		// for master-page.
		childHandlers.put(-200, elements);
	}
}
